/*
 * Wraps one native elliptic-curve key handle for key agreement. setAsymmetricKey loads it,
 * keyAgreement passes it to CRYPT_ECDHKeyAgreement, and destroyKey frees it. Only codes 543, 544
 * and 546 pass either check.
 */
package com.fendetra.ust.crypto;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

public class ECDHKeyAgreement {

	/**
	 * 0 means no key is loaded. Nonzero handles are freed by destroyKey or replaced by
	 * setAsymmetricKey.
	 */
	private long asymmHandle = 0;
	
	public ECDHKeyAgreement() throws InitializeException {
		if(justoolkit.oJustoolkit == null)
			throw new InitializeException();
	}
	
	public void setAsymmetricKey(int eccAlgoType, byte[] publicKey, byte[] privateKey) throws Exception,java.lang.NullPointerException
	{
		if(eccAlgoType != 543)
			if(eccAlgoType != 544)
				if(eccAlgoType != 546)
					throw new NoSuchAlgorithmException(String.valueOf(eccAlgoType));
		
		// The old handle is freed only after the new one is assigned, so a throwing native call
		// leaves the earlier key in place.
		long lOldHandle = asymmHandle;
		asymmHandle = justoolkit.oJustoolkit.CRYPT_SetAsymmetricKey(eccAlgoType, publicKey, privateKey);		
		if(lOldHandle != 0)
			justoolkit.oJustoolkit.CRYPT_DestroyKey(lOldHandle);
	}
	
	public byte[] keyAgreement(int eccAlgoType) throws Exception,java.lang.NullPointerException
	{
		
		// The handle check comes before the code check, so an unset key reports USToolkitException
		// even for a bad code.
		if(asymmHandle == 0)
			throw new USToolkitException("키 분배시에 사용할 비대칭키가 존재하지 않습니다.");
		
		if(eccAlgoType != 543)
			if(eccAlgoType != 544)
				if(eccAlgoType != 546)
					throw new NoSuchAlgorithmException(String.valueOf(eccAlgoType));
		
		return justoolkit.oJustoolkit.CRYPT_ECDHKeyAgreement(asymmHandle, eccAlgoType);
	}
	
	public void destroyKey() throws Exception
	{	
		if(asymmHandle != 0){
			justoolkit.oJustoolkit.CRYPT_DestroyKey(asymmHandle);
			asymmHandle = 0;
		}
	}
	
	public int getErrorCode(){
		return justoolkit.oJustoolkit.API_GetLastErrorCode();
	}
	
	public String getErrorMSG() throws Exception{
		return justoolkit.oJustoolkit.API_GetLastError();
	}
	
	public String getDebugErrorMSG() throws Exception{
		return justoolkit.oJustoolkit.API_GetLastDebugError();
	}
}

/*
 * Holds one native asymmetric key handle and encrypts or decrypts through the static
 * justoolkit.oJustoolkit object. setAsymmetricKey must run before asymmEncrypt or asymmDecrypt,
 * which throw USToolkitException while the handle is 0. destroyKey frees the handle and returns
 * the object to that state. The WithCert methods ignore the handle and pass certificate and key
 * bytes straight to the toolkit.
 */
package com.fendetra.ust.crypto;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

public class ASymmetricKey {

	/**
	 * 0 means no key is loaded. A nonzero value is a toolkit handle, freed by destroyKey or by the
	 * next setAsymmetricKey.
	 */
	private long asymmHandle = 0;
	
	/**
	 * Every method dereferences the toolkit object without a check, so construction is refused
	 * while it is null.
	 */
	public ASymmetricKey() throws InitializeException {
		if(justoolkit.oJustoolkit == null)
			throw new InitializeException();
	}
	
	public void setAsymmetricKey(int asymmKeyType, byte[] publicKey, byte[] privateKey) throws Exception,java.lang.NullPointerException
	{
		// Only the twelve listed codes pass. Any other value throws NoSuchAlgorithmException
		// carrying the code, before any native call. The key arrays go to the toolkit unchecked.
		if(asymmKeyType != 511){			
			if(asymmKeyType != 512)
				if(asymmKeyType != 513)
					if(asymmKeyType != 514)
						if(asymmKeyType != 531)
							if(asymmKeyType != 532)
								if(asymmKeyType != 533)
									if(asymmKeyType != 543) 
										if(asymmKeyType != 544) 
											if(asymmKeyType != 562) 
												if(asymmKeyType != 552) 
													if(asymmKeyType != 546) 
														throw new NoSuchAlgorithmException(String.valueOf(asymmKeyType));
		}
				
		// The new handle is taken before the old one is freed. So if CRYPT_SetAsymmetricKey
		// throws, asymmHandle is never reassigned and keeps the earlier key.
		long lOldHandle = asymmHandle;
		asymmHandle = justoolkit.oJustoolkit.CRYPT_SetAsymmetricKey(asymmKeyType, publicKey, privateKey);		
		if(lOldHandle != 0)
			justoolkit.oJustoolkit.CRYPT_DestroyKey(lOldHandle);
	}
	
	public byte[] asymmEncrypt(int pubkeyEncMode, byte[] srcdata) throws Exception,java.lang.NullPointerException
	{
		if(asymmHandle == 0)
			throw new USToolkitException("암호화에 사용할 비대칭키가 존재하지 않습니다.");
		
		// The key check runs first, so with no key and a bad mode the caller gets
		// USToolkitException rather than NoSuchAlgorithmException.
		if(pubkeyEncMode != 32)
			if(pubkeyEncMode != 33)
				if(pubkeyEncMode != 31)
					throw new NoSuchAlgorithmException(String.valueOf(pubkeyEncMode));
		
		if(srcdata == null)
			throw new NullPointerException("plain data to encrypt is null - 암호화 대상 원문 값이 null 입니다.");
		
		return justoolkit.oJustoolkit.CRYPT_AsymmEncrypt(asymmHandle, pubkeyEncMode, srcdata);
	}
	
	public byte[] asymmDecrypt(int pubkeyEncAlg, byte[] srcdata) throws Exception,java.lang.NullPointerException
	{
		if(asymmHandle == 0)
			throw new USToolkitException("복호화에 사용할 비대칭키가 존재하지 않습니다.");
		
		if(pubkeyEncAlg != 31)
			if(pubkeyEncAlg != 33)
				if(pubkeyEncAlg != 32)
					throw new NoSuchAlgorithmException(String.valueOf(pubkeyEncAlg));
		
		if(srcdata == null)
			throw new NullPointerException("encrypted data to decrypt is null - 암호화 대상 원문 값이 null 입니다.");
		
		return justoolkit.oJustoolkit.CRYPT_AsymmDecrypt(asymmHandle, pubkeyEncAlg, srcdata);
	}
	
	public void destroyKey() throws Exception
	{	
		// The 0 guard makes repeat calls harmless. The reset stops later calls from using or
		// freeing the released handle.
		if(asymmHandle != 0){
			justoolkit.oJustoolkit.CRYPT_DestroyKey(asymmHandle);
			asymmHandle = 0;
		}
	}
	
	/*
	 * 인증서를 사용한 암복호화
	 * */
	
	public byte[] asymmEncryptWithCert(int pubkeyEncMode, byte[] kmcert, byte[] srcdata) throws Exception,java.lang.NullPointerException
	{		
		// Accepts 32, 33 and 31, as asymmEncrypt does. This uses kmcert instead of the stored
		// handle, so it works without setAsymmetricKey.
		if(pubkeyEncMode != 32)
			if(pubkeyEncMode != 33)
				if(pubkeyEncMode != 31)
					throw new NoSuchAlgorithmException(String.valueOf(pubkeyEncMode));
		
		if(srcdata == null)
			throw new NullPointerException("plain data to encrypt is null - 암호화 대상 원문 값이 null 입니다.");
		
		if(kmcert == null)
			throw new NullPointerException("kmCert is null - 암호화용 인증서 값이 null 입니다.");
		
		return justoolkit.oJustoolkit.CRYPT_AsymmEncryptWithCert(pubkeyEncMode, kmcert, srcdata);
	}
	
	/**
	 * Needs no stored key. The arrays are checked in the order pwd, kmcert, kmprikey, srcdata, so
	 * the first null one names the exception.
	 */
	public byte[] asymmDecryptWithCert(int pubkeyEncAlg, byte[] pwd, byte[] kmcert, byte[] kmprikey, byte[] srcdata) throws Exception,java.lang.NullPointerException
	{		
		if(pubkeyEncAlg != 31)
			if(pubkeyEncAlg != 33)
				if(pubkeyEncAlg != 32)
					throw new NoSuchAlgorithmException(String.valueOf(pubkeyEncAlg));
		
		if(pwd == null)
			throw new NullPointerException("password is null - 암호화용 인증서 비밀번호 값이 null 입니다.");
		
		if(kmcert == null)
			throw new NullPointerException("kmCert is null - 암호화용 인증서 값이 null 입니다.");
		
		if(kmprikey == null)
			throw new NullPointerException("kmPrikey is null - 암호화용 개인키 값이 null 입니다.");
		
		if(srcdata == null)
			throw new NullPointerException("encrypted data to decrypt is null - 암호화 대상 원문 값이 null 입니다.");
		
		return justoolkit.oJustoolkit.CRYPT_AsymmDecryptWithCert(pubkeyEncAlg, pwd, kmcert, kmprikey, srcdata);
	}
	
	/**
	 * Reads the static toolkit object, not any state of this instance.
	 */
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

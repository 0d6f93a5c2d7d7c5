/*
 * Generates symmetric keys with IVs, or asymmetric key pairs, through the static toolkit, and
 * keeps the extracted bytes in fields for the getters. Each generate call creates a temporary
 * native handle, copies the parts out with CRYPT_GetKey, then destroys the handle. Each getter
 * throws USToolkitException until the matching generate call has filled its field.
 */
package com.fendetra.ust.crypto;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

public class KeyGenerator {

	/**
	 * generateKey sets the symmetric key and IV together. generateKeyPair sets the public and
	 * private keys together. The two pairs are independent of each other.
	 */
	private byte[] baSymmKey = null;
	private byte[] baSymmIV = null;
	private byte[] baPubKey = null;
	private byte[] baPriKey = null;
	
	public KeyGenerator() throws InitializeException {
		if(justoolkit.oJustoolkit == null)
			throw new InitializeException();
	}
	
	public void generateKey(int encAlg, int paddingType) throws Exception
	{
		// Twenty-four codes are accepted. paddingType is passed on to the toolkit without a check.
		if(encAlg != 1011)
			if(encAlg != 1012)
				if(encAlg != 1013)
					if(encAlg != 1014)
						if(encAlg != 1021)
							if(encAlg != 1022)
								if(encAlg != 1023)
									if(encAlg != 1024)
										if(encAlg != 1025)
											if(encAlg != 1035)
												if(encAlg != 1031)
													if(encAlg != 1032)
														if(encAlg != 1033)
															if(encAlg != 1034)
																if(encAlg != 1041)
																	if(encAlg != 1042)
																		if(encAlg != 1043)
																			if(encAlg != 1044)
																				if(encAlg != 1053)
																					if(encAlg != 1055)
																						if(encAlg != 1049)
																							if(encAlg != 1050)
																								if(encAlg != 1051)
																									if(encAlg != 1052)
																										throw new NoSuchAlgorithmException(String.valueOf(encAlg));
		
		// Cleared first so that if generation throws, getKey and getIV fail instead of returning
		// the previous key.
		baSymmKey = null;
		baSymmIV = null;
		
		long lKey = justoolkit.oJustoolkit.CRYPT_GenerateKey(encAlg, paddingType);
		
		// 81: symmetric key, 82: IV
		baSymmKey = justoolkit.oJustoolkit.CRYPT_GetKey(lKey, 81);
		baSymmIV = justoolkit.oJustoolkit.CRYPT_GetKey(lKey, 82);
		
		justoolkit.oJustoolkit.CRYPT_DestroyKey(lKey);
	}
	
	public byte[] getKey() throws USToolkitException {
		if( this.baSymmKey == null) {
			throw new USToolkitException("Symmetric key does not exist.");
		}
		
		// Returns the stored array itself, so a caller who changes it changes what later getKey
		// calls return.
		return baSymmKey;
	}
	
	public byte[] getIV() throws USToolkitException {
		if( this.baSymmIV == null) {
			throw new USToolkitException("The initial vector(IV) does not exist.");
		}
		
		return baSymmIV;
	}
	
	public void generateKeyPair(int pubkeyAlg) throws Exception
	{
		// Accepts the same twelve codes as ASymmetricKey.setAsymmetricKey, in a different order.
		if(pubkeyAlg != 511)
			if(pubkeyAlg != 512)
				if(pubkeyAlg != 513)
					if(pubkeyAlg != 514)
						if(pubkeyAlg != 531)
							if(pubkeyAlg != 532)
								if(pubkeyAlg != 533)
									if(pubkeyAlg != 543) 
										if(pubkeyAlg != 544) 
											if(pubkeyAlg != 546) 
												if(pubkeyAlg != 562) 
													if(pubkeyAlg != 552) 
														throw new NoSuchAlgorithmException(String.valueOf(pubkeyAlg));
	
		// Cleared so that a failed generation leaves both getters throwing rather than returning
		// an older pair.
		baPubKey = null;
		baPriKey = null;
		
		long handle = justoolkit.oJustoolkit.CRYPT_GenerateKeyPair(pubkeyAlg);
		
		// 84: public key, 83: private key
		baPubKey = justoolkit.oJustoolkit.CRYPT_GetKey(handle, 84);
		baPriKey = justoolkit.oJustoolkit.CRYPT_GetKey(handle, 83);
		
		justoolkit.oJustoolkit.CRYPT_DestroyKey(handle);
	}

	public byte[] getPublicKey() throws USToolkitException {
		if(this.baPubKey == null) {
			throw new USToolkitException("PublicKey does not exist.");
		}

		return this.baPubKey;
	}
	
	public byte[] getPrivateKey() throws USToolkitException {
		if(this.baPriKey == null) {
			throw new USToolkitException("PrivateKey does not exist.");
		}

		return this.baPriKey;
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

/*
 * Computes and checks hashes over byte arrays or a file path by passing them to the static toolkit
 * after local checks. It keeps no state of its own. All three methods accept the same six
 * algorithm codes: 210, 220, 221, 222, 223 and 230.
 */
package com.fendetra.ust.crypto;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

public class MessageDigest {

	public MessageDigest() throws InitializeException {
		if(justoolkit.oJustoolkit == null)
			throw new InitializeException();
	}
	
	public byte[] generateHASH(int HASHalg, byte[] srcdata) throws Exception,java.lang.NullPointerException
	{		
		// The ifs are nested, so the throw runs only when the code matches none of the six. For
		// 230, the last test is false and nothing is thrown.
		if(HASHalg != 220)
			if(HASHalg != 221)		
			if(HASHalg != 222)		
			if(HASHalg != 223)		
			if(HASHalg != 210)		
			if(HASHalg != 230)		
				throw new NoSuchAlgorithmException(String.valueOf(HASHalg));
		
		if(srcdata == null)
			throw new NullPointerException("plain data to Hash is null - Hash 대상 원문 값이 null 입니다.");

		return justoolkit.oJustoolkit.CRYPT_GenerateHASH(HASHalg, srcdata);
	}
	
	public boolean verifyHASH(int hashAlg, byte[] plaindata, byte[] hashdata) throws USToolkitException,java.lang.NullPointerException
	{
		if(hashAlg != 220)
			if(hashAlg != 221)		
			if(hashAlg != 222)		
			if(hashAlg != 223)		
			if(hashAlg != 210)		
			if(hashAlg != 230)	
				throw new NoSuchAlgorithmException(String.valueOf(hashAlg));
		
		// plaindata is checked before hashdata, so when both are null the message names the plain
		// data.
		if(plaindata == null)
			throw new NullPointerException("plain data to Hash is null - Hash 대상 원문 값이 null 입니다.");

		if(hashdata == null)
			throw new NullPointerException("Hashed data is null - Hash 값이 null 입니다.");

		return justoolkit.oJustoolkit.CRYPT_VerifyHASH(hashAlg, plaindata, hashdata);
	}
	
	public byte[] generateHASHFile(int HASHalg, String srcFile) throws Exception,java.lang.NullPointerException
	{		

		if(HASHalg != 220)
			if(HASHalg != 221)		
			if(HASHalg != 222)		
			if(HASHalg != 223)		
			if(HASHalg != 210)		
			if(HASHalg != 230)	
				throw new NoSuchAlgorithmException(String.valueOf(HASHalg));
		
		// A path that is empty or only whitespace is rejected like null. The path itself is passed
		// on untrimmed, and whether the file exists is left to the toolkit.
		if(srcFile == null || srcFile.trim().equals(""))
			throw new NullPointerException("FilePath is null - Hash 대상 원문 파일경로가 null 입니다.");

		return justoolkit.oJustoolkit.CRYPT_GenerateHASHFile(HASHalg, srcFile);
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

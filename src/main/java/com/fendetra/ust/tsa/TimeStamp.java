/*
 * Sends time-stamp requests to a TSA server through the shared justoolkit.oJustoolkit instance,
 * which must be set before a TimeStamp is constructed. Each request method checks its arguments in
 * Java, then delegates to the toolkit unchanged. The error accessors read the same shared toolkit,
 * not state held by this object.
 */
package com.fendetra.ust.tsa;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

public class TimeStamp
{

	/**
	 * Only checks the instance at construction; later calls read justoolkit.oJustoolkit again, so
	 * it must stay set.
	 */
	public TimeStamp() throws InitializeException
	{
		if( justoolkit.oJustoolkit == null){
			throw new InitializeException();
		}
	}

	public byte[] requestTimeStamp(int hashAlg, String TSAIPAddr, int TSAPort, byte[] signCert, byte[] plaindata) throws USToolkitException
	{
		
		// Checks stop at the first failure, so with a null address and port 0 only the address
		// message is thrown.
		if (TSAIPAddr == null) {
			throw new NullPointerException("CAIP is null. - CA IP 값이 null 입니다.");
		} else if (TSAPort == 0) {
			throw new NullPointerException("CAPort is null. - CA Port 값이 유효한 값이 아닙니다.");
		} else if (signCert == null) {
			throw new NullPointerException("signCert is null. - 서명용 인증서 값이 null 입니다.");
		} else if (plaindata == null) {
			throw new NullPointerException("plaindata is null. - 요청 원문이 null 입니다.");
		} else if ( (hashAlg != 220) &&
			    (hashAlg != 221) &&
			    (hashAlg != 222) &&
			    (hashAlg != 223) &&
			    (hashAlg != 210) &&
			    (hashAlg != 230)) {
			// only the toolkit's supported hash algorithm ids are accepted
			throw new  NoSuchAlgorithmException(String.valueOf(hashAlg));
		}
		
		
		return justoolkit.oJustoolkit.TSA_RequestTimeStamp(hashAlg, TSAIPAddr, TSAPort, signCert, plaindata);
	}

	/**
	 * No algorithm id is taken or checked here, and hashValue is passed on without a length check.
	 */
	public byte[] requestTimeStampWithHash(String TSAIPAddr, int TSAPort, byte[] signCert, byte[] hashValue) throws USToolkitException
	{
		
		if (TSAIPAddr == null) {
			throw new NullPointerException("CAIP is null. - CA IP 값이 null 입니다.");
		} else if (TSAPort == 0) {
			throw new NullPointerException("CAPort is null. - CA Port 값이 유효한 값이 아닙니다.");
		} else if (signCert == null) {
			throw new NullPointerException("signCert is null. - 서명용 인증서 값이 null 입니다.");
		} else if (hashValue == null) {
			throw new NullPointerException("hashValue is null. - 해시값이 null 입니다.");
		}
		

		return justoolkit.oJustoolkit.TSA_RequestTimeStampWithHash(TSAIPAddr, TSAPort, signCert, hashValue);
	}

	/**
	 * Reads toolkit-wide state, so it is not tied to this object's own calls.
	 */
	public int getErrorCode()
	{
		return justoolkit.oJustoolkit.API_GetLastErrorCode();
	}

	public String getErrorMSG() throws Exception
	{
		return justoolkit.oJustoolkit.API_GetLastError();
	}

	public String getDebugErrorMSG() throws Exception
	{
		return justoolkit.oJustoolkit.API_GetLastDebugError();
	}
}

package com.fendetra.ust.util;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.MalformedDataException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

import java.security.cert.CertificateException;

import javax.naming.NamingException;

/**
 * UTILITY 툴킷 클래스
 * <br><br>
 * <b>역할 : </b>데이터 받기 또는 일부 데이터에 대한 인/디코딩 수행<br>
 * (UTILITY 툴킷 생성시 반드시 Toolkit 인스턴스가 생성된 후에 수행해야함)
 * <br>
 * <b>UTIL_BinToHexString</b> : 바이너리 데이터를 Hex 코드로 변환<br>
 * <b>UTIL_HexStringToBin</b> : Hex 코드를 바이너리 데이터로 변환<br>
 * <b>UTIL_HPPTDownloadFile</b> : HTTP를 통해 데이터를 요청 및 데이터 받음<br>
 * <b>UTIL_GetDataFromLDAP</b> : LDAP에서 데이터를 요청 및 데이터 받음<br>
 * <br>
 *
 */
public class Utility
{

	public Utility() throws InitializeException
	{
		if( justoolkit.oJustoolkit == null){
			throw new InitializeException();
		}
	}

	/**
	 * Static, so the constructor's check never runs and the shared toolkit instance must already
	 * be set before calling.
	 */
	public static String binToHexString(byte[] inputData) throws USToolkitException,NullPointerException
	{
		
		if (inputData == null) {
			throw new NullPointerException("Inputdata is null.");
		}
		

		return justoolkit.oJustoolkit.UTIL_BinToHexString(inputData);
	}

	/**
	 * The same precondition as binToHexString applies.
	 */
	public static byte[] hexStringToBin(String inputData) throws USToolkitException,NullPointerException
	{
		
		if (inputData == null) {
			throw new NullPointerException("InputData is null.");
		}

		
		return justoolkit.oJustoolkit.UTIL_HexStringToBin(inputData);
	}

	public byte[] httpDownloadFile(String strURL) throws USToolkitException,NullPointerException
	{

		if (strURL == null) {
			throw new NullPointerException("strURL is null.");
		}

		return justoolkit.oJustoolkit.UTIL_HPPTDownloadFile(strURL);
	}

	public byte[] getDataFromLDAP(String LDAPIPAddr, int LDAPPort, int searchType, String searchStr)throws USToolkitException,NullPointerException, CertificateException,NamingException
	{

		// Checks run in order and the first failure decides the exception, so an unknown
		// searchType with a null searchStr is reported as a MalformedDataException.
		if (LDAPIPAddr == null) {
			throw new NullPointerException("LDAPIPAddr is null.");
		} else if (LDAPPort == 0) {
			throw new MalformedDataException("LDAPPort is invalid.");
		} else if (searchType != 91 && searchType != 92 
				&& searchType != 93 && searchType != 94
				&& searchType != 95 ) {
			// only the toolkit's supported LDAP search type ids are accepted
			throw new MalformedDataException("unknown searchType - " + searchType);
		}

		else if (searchStr == null) {
			throw new NullPointerException("searchStr is null.");
		}
		

		return justoolkit.oJustoolkit.UTIL_GetDataFromLDAP(LDAPIPAddr, LDAPPort, searchType, searchStr);
	}

	/**
	 * Reads the shared toolkit instance's last error, which any later toolkit call may replace.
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

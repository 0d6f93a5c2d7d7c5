package com.fendetra.ust.cert;

import com.fendetra.exception.CertPathValidateException;
import com.fendetra.exception.InitializeException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

import java.security.cert.CertificateException;

/**
 * 인증서 경로검증 및 수행에 대한 API를 제공하는 CertPathValidator 클래스
 *
 */
public class CertPathValidator {

	/**
	 * 기본 생성자
	 * @throws InitializeException
	 */
	public CertPathValidator() throws InitializeException
	{
		// The toolkit instance must already exist when a validator is created. This is checked
		// only here; every later call uses justoolkit.oJustoolkit without checking it again.
		if(justoolkit.oJustoolkit == null)
			throw new InitializeException();
	}
	
	/**
	 * 공개키 인증서검증에 필요한 서명용CA인증서(하위) 설정
	 *
	 * @param trustRootCACert	서명용CA인증서(하위)
	 * @return true
	 * @throws USToolkitException
	 * @throws NullPointerException
	 * @throws CertificateException
	 */
	public boolean setTrustRootCACert(byte[] trustRootCACert) throws USToolkitException, NullPointerException, CertificateException {

		// Only null is rejected, and the message names the argument. An empty array is passed to
		// the toolkit as given.
		if (trustRootCACert == null)
			throw new NullPointerException("trustRootCACert is null."
					+ " - trustRootCACert 값이 null 입니다.");

		return justoolkit.oJustoolkit.CERT_SetTrustRootCACert(trustRootCACert);
	}

	/**
	 * 공개키 인증서검증에 필요한 공인인증서 설정
	 *
	 * @param CACert	기본 CA인증서(Root)
	 * @return	true
	 * @throws USToolkitException
	 * @throws NullPointerException
	 * @throws CertificateException
	 */
	public boolean setCACert(byte[] CACert) throws USToolkitException, NullPointerException, CertificateException {

		if (CACert == null)
			throw new NullPointerException("CACert is null."
					+ " - CACert 값이 null 입니다.");

		return justoolkit.oJustoolkit.CERT_SetCACert(CACert);
	}
	
	/**
	 * 인증서 경로검증 수행
	 *
	 * @param certVerifyFlag	인증서 경로검증 범위
	 * @param certificate	X.509 인증서
	 * @return	true
	 * @throws Exception	
	 */
	public boolean verifyCertificate(int certVerifyFlag, byte[] certificate) throws Exception {

		// Accepts the six codes allowed by setCertVerifyEnv plus the three allowed by
		// setCertVerifyEnvExternal. Any other value is rejected before the toolkit is called.
		if((certVerifyFlag != 1202) && (certVerifyFlag != 1205)
				&& (certVerifyFlag != 1203) && (certVerifyFlag != 1204)
				&& (certVerifyFlag != 1201) && (certVerifyFlag != 1206)
				&& (certVerifyFlag != 1212) && (certVerifyFlag != 1215)
				&& (certVerifyFlag != 1213))
			throw new CertPathValidateException("Invalid cert path validate scope"
					+ " - 잘못된 인증서 검증 범위 입니다. - " + certVerifyFlag);

		// This runs after the flag check, so a bad flag with a null certificate reports the flag
		// error, not the null.
		if(certificate == null)
			throw new NullPointerException("certificate is null."
					+ " - Cert 값이 null 입니다.");

		return justoolkit.oJustoolkit.CERT_VerifyCertificate(certVerifyFlag, certificate);
	}

	/**
	 * 공개키 인증서 경로 검증 시 필요한 환경 정보를 설정
	 *
	 * @param certVerifyFlag	인증서 경로 검증 설정 범위(1202, 1205, 1203, 1204, 1201, 1206만 가능)
	 * @param flagData		값 설정 범위(w_CRL, CRL, LDAP, LDAP_SLAVE이면 LDAP 정보, OCSP이면 OCSP 서버 정보(OCSP 응답자 공개키 인증서))
	 * @return	true
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean setCertVerifyEnv(int certVerifyFlag, byte[] flagData) throws USToolkitException, NullPointerException {

		// Only the six codes listed in the javadoc are allowed. 1212, 1213 and 1215 are rejected
		// here and are accepted by setCertVerifyEnvExternal instead.
		if((certVerifyFlag != 1202) && (certVerifyFlag != 1205)
				&& (certVerifyFlag != 1203) && (certVerifyFlag != 1204)
				&& (certVerifyFlag != 1201) && (certVerifyFlag != 1206))
			throw new CertPathValidateException("Invalid cert path validate scope"
					+ " - 잘못된 인증서 검증 범위 입니다. - " + certVerifyFlag);

		if(flagData == null)
			throw new NullPointerException("flagData is null."
					+ " - flagData 값이 null 입니다.");

		return justoolkit.oJustoolkit.CERT_SetCertVerifyEnv(certVerifyFlag, flagData);
	}
	
	/**
	 * OCSP 인증서 경로 검증 시 필요한 환경 정보를 설정
	 *
	 * @param certVerifyFlag	인증서 경로 검증 설정 범위(1202, 1205, 1203, 1204, 1201, 1206만 가능)
	 * @param reqCertPassword	OCSP 요청자 공인 인증서 패스워드
	 * @param ocspSignCert		OCSP 요청자 공인 인증서
	 * @param ocspSignEncPrikey	OCSP 요청자 인증서 개인키
	 * @param ocspSvrIP			OCSP 서버 IP
	 * @param ocspPort			OCSP 서버 포트
	 * @return	true
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean setCertVerifyEnvOCSP(int certVerifyFlag, byte[] reqCertPassword, byte[] ocspSignCert, 
				byte[] ocspSignEncPrikey, String ocspSvrIP, int ocspPort) throws USToolkitException, NullPointerException {

		// Allows the same six codes as setCertVerifyEnv.
		if((certVerifyFlag != 1202) && (certVerifyFlag != 1205)
				&& (certVerifyFlag != 1203) && (certVerifyFlag != 1204)
				&& (certVerifyFlag != 1201) && (certVerifyFlag != 1206))
			throw new CertPathValidateException("Invalid cert path validate scope"
					+ " - 잘못된 인증서 검증 범위 입니다. - " + certVerifyFlag);
		
		// Only the three byte arrays are checked for null. ocspSvrIP and ocspPort reach the
		// toolkit as given.
		if(reqCertPassword == null)
			throw new NullPointerException("reqCertPassword is null."
				+ " - OCSP 요청자 인증서 패스워드 값이 null 입니다.");
		
		if(ocspSignCert == null)
			throw new NullPointerException("ocspSignCert is null."
				+ " - OCSP 요청자 인증서 값이 null 입니다.");
		
		if(ocspSignEncPrikey == null)
			throw new NullPointerException("ocspSignEncPrikey is null."
				+ " - OCSP 요청자 인증서개인키 값이 null 입니다.");
		
		return justoolkit.oJustoolkit.CERT_SetCertVerifyEnvOCSP(certVerifyFlag, reqCertPassword, ocspSignCert, ocspSignEncPrikey, ocspSvrIP, ocspPort);
	}
	
	/**
	 * 외부 인증서해지 검증기 정보 설정
	 *
	 * @param certVerifyFlag	인증서 경로 검증 설정 범위(1212, 1213, 1215만 가능)
	 * @param externalSvrIP		외부 인증서해지 검증기 IP
	 * @param externalPort		외부 인증서해지 검증기 Port
	 * @return	true
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean setCertVerifyEnvExternal(int certVerifyFlag, String externalSvrIP, int externalPort) throws USToolkitException, NullPointerException {
		
		// Allows only the three codes that setCertVerifyEnv rejects. The address and port are not
		// checked here.
		if((certVerifyFlag != 1212) && (certVerifyFlag != 1215)
				&& (certVerifyFlag != 1213))
			throw new CertPathValidateException("Invalid cert path validate scope"
					+ " - 잘못된 인증서 검증 범위 입니다. - " + certVerifyFlag);
		
		return justoolkit.oJustoolkit.CERT_SetCertVerifyEnvExternal(certVerifyFlag, externalSvrIP, externalPort);
	}
	
	/**
	 * 마지막API의 에러 코드 조회
	 * 
	 * @return 에러 코드 값
	 */
	public int getErrorCode(){
		// The code is read from the shared toolkit instance, so it reflects the latest toolkit
		// call made from anywhere, not only calls made through this object.
		return justoolkit.oJustoolkit.API_GetLastErrorCode();
	}
	
	/**
	 * 마지막 API의 에러 문자열 조회
	 * 
	 * @return 에러 문자열
	 * @throws Exception
	 */
	public String getErrorMSG() throws Exception{
		return justoolkit.oJustoolkit.API_GetLastError();
	}
	
	/**
	 * 마지막 API Debug 에러 문자열 조회
	 * 
	 * @return Debug 에러 문자열
	 * @throws Exception
	 */
	public String getDebugErrorMSG() throws Exception {
		return justoolkit.oJustoolkit.API_GetLastDebugError();
	}
}

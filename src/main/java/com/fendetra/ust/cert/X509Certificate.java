package com.fendetra.ust.cert;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

import javax.security.cert.CertificateException;

/**
 * X509 인증서 관련 API를 제공하는 X509Certificate 클래스 / 하나의 인증서에 대해 해당 클래스를 재사용하는 구조임
 * 
 *
 */
public class X509Certificate {

	/**
	 * Zero means no toolkit handle is held. Finalize relies on this to decide whether there is
	 * anything to release.
	 */
	private long lCertHandle = 0;
	/**
	 * Holds the bytes last passed in, kept as the same array.
	 */
	private byte[] baCert = null;
	
    /**
     * 기본 생성자
     * @throws Exception
     */
	public X509Certificate() throws Exception {
		// This form leaves the handle at zero, so setX509Certificate must run before any getter
		// that reads the handle.
		if(justoolkit.oJustoolkit == null)
			throw new InitializeException();
	}

	/**
	 * 생성자로 X509 인증서를 파라미터로 생성 초기화
	 * 
     * @param cert 		X509 DER encoded 바이트스트림
     * @throws Exception
	 */
	public X509Certificate(byte[] cert) throws Exception {
		if(justoolkit.oJustoolkit == null)
			throw new InitializeException();
		
		// The array is stored without copying. Later changes made by the caller show through
		// getCertificate and getX509Certificate.
		baCert = cert;
		lCertHandle = justoolkit.oJustoolkit.CERT_Init(cert);
	}

	/**
	 * X509 인증서를 직접 설정. 기본생성자로 초기화한 후 사용할 것.
	 *
	 * @param cert	X509 DER encoded 바이트스트림
	 * @throws Exception
	 */
	public void setX509Certificate(byte[] cert) throws Exception {
		if(justoolkit.oJustoolkit == null)
			throw new InitializeException();
		
		// Both fields are replaced together, so the stored bytes and the handle always describe
		// the same certificate. A handle held before is released once the new one is made.
		baCert = cert;
		long lOldHandle = lCertHandle;
		lCertHandle = justoolkit.oJustoolkit.CERT_Init(cert);
		if(lOldHandle != 0)
			justoolkit.oJustoolkit.CERT_Finalize(lOldHandle);
	}

	/**
	 * X509 인증서 객체의 정보를 javax.security.cert.X509Certificate 형태로 반환
	 *
	 * @return javax.security.cert.X509Certificate 형식의 X509 인증서
	 * @throws CertificateException
	 */
	public javax.security.cert.X509Certificate getX509Certificate() throws CertificateException {
		// The certificate is parsed again from the stored bytes on every call, without using the
		// toolkit handle.
		return javax.security.cert.X509Certificate.getInstance(baCert);
	}
	
	/**
	 * X509 인증서 객체의 바이트스트림을 반환
	 *
	 * @return X509 인증서 객체의 바이트스트림
	 */
	public byte[] getCertificate() {
		// Returns the stored array itself. It is null when only the default constructor has run,
		// and again after Finalize.
		return baCert;
	}

	/**
	 * X509 인증서 버전 정보 조회
	 * @return X509 인증서 버전
	 * @throws Exception
	 */
	public String getVersion() throws Exception {

		// Each getter passes the current handle, so it reads whichever certificate was set most
		// recently through the constructor or setX509Certificate.
		return justoolkit.oJustoolkit.CERT_GetVersion(lCertHandle);
	}

	/**
	 * X509 인증서 시리얼 번호 조회
	 * @return X509 인증서 시리얼 번호
	 * @throws Exception
	 */
	public String getSerial() throws Exception {

		return justoolkit.oJustoolkit.CERT_GetSerial(lCertHandle);
	}

	/**
	 * X509 인증서 서명알고리즘 정보 조회
	 * @return X509 인증서 서명 알고리즘
	 * @throws Exception
	 */
	public String getSignatureAlgorithm() throws Exception {

		return justoolkit.oJustoolkit.CERT_GetSignatureAlgorithm(lCertHandle);
	}

	/**
	 * X509 인증서 발급자 이름 정보 조회 
	 * @return X509 인증서 발급자 이름
	 * @throws Exception
	 */
	public String getIssuerDN() throws Exception {

		return justoolkit.oJustoolkit.CERT_GetIssuerDN(lCertHandle);
	}

	/**
	 * X509 인증서 발급일 정보 조회 
	 * @return X509 인증서 발급일
	 * @throws Exception
	 */
	public String getCertValidityNotBefore() throws Exception {

		return justoolkit.oJustoolkit.CERT_GetCertValidityNotBefore(lCertHandle);
	}
	
	/**
	 * X509 인증서 만기일 정보 조회 
	 * @return X509 인증서 만기일
	 * @throws Exception
	 */
	public String getCertValidityNotAfter() throws Exception {

		return justoolkit.oJustoolkit.CERT_GetCertValidityNotAfter(lCertHandle);
	}
	
	/**
	 * X509 인증서 사용자 이름 조회 
	 * @return X509 인증서 사용자 이름
	 * @throws Exception
	 */
	public String getSubjectDN() throws Exception {

		return justoolkit.oJustoolkit.CERT_GetSubjectDN(lCertHandle);
	}
	
	/**
	 * X509 인증서의 공개키 알고리즘 조회
	 * @return X509 인증서의 공개키 알고리즘
	 * @throws Exception
	 */
	public String getPublicKeyAlgorithm() throws Exception{
		return justoolkit.oJustoolkit.CERT_GetPublicKeyAlgorithm(lCertHandle);
	}
	
	/**
	 * X509 인증서의 공개키 정보 조회
	 * @return X509 인증서의 공개키 정보
	 * @throws Exception
	 */
	public String getPublicKeyInfo() throws Exception{
		return justoolkit.oJustoolkit.CERT_GetPublicKeyInfo(lCertHandle);
	}
	
	/**
	 * X509 인증서의 Authority Key Identifier 추출 
	 * @return X509 인증서의 Authority Key Identifier 확장 필드 정보
	 * @throws Exception
	 */
	public String getAuthorityKeyIdentifierInfo() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetAuthorityKeyIdentifierInfo(lCertHandle);
	}
	
	/**
	 * X509 인증서의 Authority Key Identifier 추출 (Hex 값만 추출)
	 * @return X509 인증서의 Authority Key Identifier 확장 필드 Hex 값
	 * @throws Exception
	 */
	public String getAuthorityKeyIdentifier() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetAuthorityKeyIdentifier(lCertHandle);
	}
	
	/**
	 * X509 인증서의 Subject Key Identifier 추출 
	 * @return X509 인증서의 Subject Key Identifier 확장 필드 값
	 * @throws Exception
	 */
	public String getSubjectKeyIdentifier() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetSubjectKeyIdentifier(lCertHandle);
	}
	
	/**
	 * X509 인증서의 Subject Alternative Name 추출 
	 * @return X509 인증서의 Subject Alternative Name 값
	 * @throws Exception
	 */
	public String getSubjectAltName() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetSubjectAltName(lCertHandle);
	}
	
	/**
	 * X509 인증서의 Subject Alternative Name 중 RealName 추출
	 * @return RealName 값
	 * @throws Exception
	 */
	public String getSubjectAltName_RealName() throws Exception {
		return justoolkit.oJustoolkit.CERT_GetSubjectAltName_RealName(lCertHandle);
	}
	
	/**
	 * X509 인증서의 CRL Distribution Points 추출 
	 * @return X509 인증서의 CRL Distribution Points 확장 필드 값
	 * @throws Exception
	 */
	public String getCRLDP() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetCRLDP(lCertHandle);
	}
	
	/**
	 * X509 인증서의 Key Usage 추출 
	 * @return X509 인증서의 Key Usage 확장 필드 값
	 * @throws Exception
	 */
	public String getKeyUsage() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetKeyUsage(lCertHandle);
	}
	
	/**
	 * X509 인증서의 Certificate Policy 추출 
	 * @return X509 인증서의 Certificate Policy 확장 필드 값
	 * @throws Exception
	 */
	public String getCertPolicy() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetCertPolicy(lCertHandle);
	}
	
	/**
	 * X509 인증서의 CPS URI 추출  - Certificate Policy 추출됨 
	 * @return X509 인증서의 Certificate Policy 확장 필드 중 CPS URI 값
	 * @throws Exception
	 */
	public String getCertCPS() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetCertCPS(lCertHandle);
	}
	
	/**
	 * X509 인증서의 UserNotice 추출  - Certificate Policy 추출됨 
	 * @return X509 인증서의 Certificate Policy 확장 필드 중 UserNotice 값
	 * @throws Exception
	 */
	public String getCertUserNotice() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetCertUserNotice(lCertHandle);
	}
	
	/**
	 * X509 인증서의 Authority Information Access 추출 
	 * @return X509 인증서의 Authority Information Access 확장 필드 값
	 * @throws Exception
	 */
	public String getAuthorityInformationAccess() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetAuthorityInformationAccess(lCertHandle);
	}
	
	/**
	 * X509 인증서의 OCSP주소 추출  - Authority Information Access 추출됨 
	 * @return X509 인증서의 Authority Information Access 확장 필드 중 OCSP 주소 값
	 * @throws Exception
	 */
	public String getOCSPAddr() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetOCSPAddr(lCertHandle);
	}
	
	/**
	 * X509 인증서의 Basic Constraints 추출 
	 * @return X509 인증서의 Basic Constraints 확장 필드 값
	 * @throws Exception
	 */
	public String getBasicConstraints() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetBasicConstraints(lCertHandle);
	}
	
	/**
	 * X509 인증서의 CA여부 return - getBasicConstraints에 종속 
	 * @return X509 인증서의 CA여부
	 * @throws Exception
	 */
	public boolean getIsCA() throws Exception {
		
		// Only a result of exactly 1 means CA. Every other value, including any error result, maps
		// to false.
		if(justoolkit.oJustoolkit.CERT_GetIsCA(lCertHandle) == 1)
			return true;
		else
			return false;
	}
	
	/**
	 * X509 인증서의 pathLength return
	 * @return X509 인증서의 pathLength
	 * @throws Exception
	 */
	public int getPathLength() throws Exception {
		
		return justoolkit.oJustoolkit.CERT_GetPathLength(lCertHandle);
	}
	
	/**
	 * X509 인증서의 공개키 알고리즘 타입
	 * @return X509 인증서의 공개키 알고리즘 타입
	 * @throws Exception
	 */
	public int getPublicKeyAlgorithmType() throws Exception{
		return justoolkit.oJustoolkit.CERT_GetPublicKeyAlgorithmType(lCertHandle);
	}
	
	/**
	 * X509 인증서의 공개키 값
	 * @return X509 인증서의 공개키 값
	 * @throws Exception
	 */
	public byte[] getPublicKey() throws Exception
	{
		return justoolkit.oJustoolkit.CERT_GetPublicKey(lCertHandle);
	}

	/**
	 * VID기반 개인고유번호 인증서의 적합성 확인
	 * 
	 * @param certificate		인증서
	 * @param vidRandom		VID Random 값
	 * @param IDNumber		개인 신원 확인 정보
	 * @return	true
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean verifyVID(byte[] certificate, byte[] vidRandom, String IDNumber) throws USToolkitException, NullPointerException {
		
		// Works on the certificate passed in, not on the one this object holds. Empty input is
		// rejected along with null, and both cases throw NullPointerException.
		if((certificate == null) || (certificate.length == 0))
			throw new NullPointerException("certificate is null. - 인증서가 "
					+ " null 이거나 길이가 0 입니다.");
		
		if((vidRandom == null) || (vidRandom.length == 0))
			throw new NullPointerException("vid random is null. - 개인키 Random 값이 "
					+ " null 이거나 길이가 0 입니다.");
		
		if((IDNumber == null) || (IDNumber.length() == 0))
			throw new NullPointerException("IDNumber random is null. - 개인 신원 확인 값이 "
					+ " null 이거나 길이가 0 입니다.");
		
		return justoolkit.oJustoolkit.CERT_VerifyVID(certificate, vidRandom, IDNumber);
	}
	
	/**
	 * Envelope VID 기반 개인고유번호 인증서의 적합성 확인
	 * 
	 * @param kmCert			KM 인증서
	 * @param kmPrikey			KM 개인키
	 * @param kmPriKeyPassword	KM 개인키 패스워드
	 * @param certificate		인증서
	 * @param vidRandom			VID Random 값
	 * @param IDNumber			개인 신원 확인 정보
	 * @return	true
	 * @throws USToolkitException
	 * @throws NullPointerException
	 */
	public boolean verifyEnvelopeVID(byte[] kmCert, byte[] kmPrikey, byte[] kmPriKeyPassword,
			byte[] certificate, byte[] vidRandom, String IDNumber) throws USToolkitException, NullPointerException {
		
		// Only these three arguments are checked. The KM certificate, key and password go to the
		// toolkit as given. Like verifyVID, this ignores the certificate held by this object.
		if((certificate == null) || (certificate.length == 0))
			throw new NullPointerException("certificate is null. - 인증서가 "
					+ " null 이거나 길이가 0 입니다.");
		
		if((vidRandom == null) || (vidRandom.length == 0))
			throw new NullPointerException("vid random is null. - 개인키 Random 값이 "
					+ " null 이거나 길이가 0 입니다.");
		
		if((IDNumber == null) || (IDNumber.length() == 0))
			throw new NullPointerException("IDNumber random is null. - 개인 신원 확인 값이 "
					+ " null 이거나 길이가 0 입니다.");
		
		return justoolkit.oJustoolkit.CERT_VerifyEnvelopeVID(kmCert, kmPrikey, kmPriKeyPassword,
				certificate, vidRandom, IDNumber);
	}
	
	
	/** 일반적인 종료 수행
	 *
	 * @throws Exception
	 */
	public void Finalize() throws Exception {
		 // The zero check makes a repeated call do nothing. Resetting the handle afterwards stops
		 // the same handle from being released twice.
		 if(lCertHandle != 0){
			 justoolkit.oJustoolkit.CERT_Finalize(lCertHandle);
			 lCertHandle = 0;
			 // Clearing the bytes keeps getCertificate consistent with the released handle.
			 baCert = null;
		 }
	}
	
	/**
	 * 마지막API의 에러 코드 조회
	 * 
	 * @return 에러 코드 값
	 */
	public int getErrorCode(){
		// Reads the shared toolkit's last error, which may come from a call made through another
		// object or another class.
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

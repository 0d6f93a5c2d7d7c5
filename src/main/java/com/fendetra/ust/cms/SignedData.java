package com.fendetra.ust.cms;

import com.fendetra.exception.CMSException;
import com.fendetra.exception.InitializeException;
import com.fendetra.exception.MalformedDataException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.justoolkit;

/**
 * 이 클래스는 PKCS#7 표준스펙에 따른 SignedData 프로파일을 처리하는 클래스<br>
 * <p>
 *
 */
public class SignedData {

    /**
     * 이 클래스는 PKCS#7 표준스펙에 따른 SignedData 프로파일을 처리하는 클래스<br>
     * @exception InitializeException
     */
    public SignedData() throws InitializeException {
        if (justoolkit.oJustoolkit == null) {
            throw new InitializeException();
        }
    }

    /**
     * 
     * PKCS#7 표준스펙에 따른 SignedData 프로파일을 생성하기 위한 메소드<br>
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 생성된 signeddata구조를 Binary 형태로 반환한다.
     *
     * @param signAlg 전자서명 생성에 사용된 알고리즘(RSA_SHA1 : 1111, RSA_SHA256 : 1112, RSA_SHA384 : 1113,RSA_SHA512 : 1114, RSA_MD5 : 707, ECDSA_SHA1 : 1121, ECDSA_SHA256 : 1122, ECDSA_SHA384 : 1123,&nbsp;<br>
     *                ECDSA_SHA512 : 1124, ECDSA_RIPEMD160 : 1125, GOST3411_2012_256 : 732, GOST3411_2012_512 : 734)
     * @param signedDataType
     *                서명 데이터 타입(70, 71, 72)
     * @param nPKCS7Version PKCS#7 버전 지정(0, 2, 3)
     * @param password
     *                개인키를 보호하기 위한 패스워드(서명)
     * @param signCert 서명용 인증서
     * @param signPrikey 서명용 개인키
     * @param inputdata 원문데이터
     * 
     * @return signeddata 구조를 리턴한다.
     * @exception NoSuchAlgorithmException , NullPointerException, MalformedDataException
     */
    public byte[] genSignedData(int signAlg, int signedDataType, int nPKCS7Version, byte[] password, byte[] signCert, byte[] signPrikey, byte[] inputdata) throws Exception, NullPointerException {

        // 알고리즘 검사
        if (!(signAlg == 1111
                || signAlg == 1100
                || signAlg == 1112
                || signAlg == 1113
                || signAlg == 1114
                || signAlg == 1115
                || signAlg == 1121
                || signAlg == 1122
                || signAlg == 1123
                || signAlg == 1124
                || signAlg == 1125
                || signAlg == 707
                || signAlg == 702
                || signAlg == 704
                || signAlg == 732
                || signAlg == 734)) {
            throw new NoSuchAlgorithmException(String.valueOf(signAlg));
        }

        // signedData타입 검사
        if (!(signedDataType == 70
                || signedDataType == 71
                || signedDataType == 72)) {
            throw new MalformedDataException("unknown signedDatatype - " + signedDataType);
        }
        
        // PKCS#7 버전 검사
        if (!(nPKCS7Version == 0
                || nPKCS7Version == 2
                || nPKCS7Version == 3
        )) {
            throw new NoSuchAlgorithmException(String.valueOf(nPKCS7Version));
        }

        if (password == null) {
            throw new NullPointerException(
                    "password is null. - password 가 null 입니다.");
        }

        if (signCert == null) {
            throw new NullPointerException(
                    "signCert is null. - 서명용 인증서가  null 입니다.");
        }

        if (signPrikey == null) {
            throw new NullPointerException(
                    "signPrikey is null. - 서명용 개인키가 null 입니다.");
        }

        if (inputdata == null) {
            throw new NullPointerException(
                    "inputdata is null. - 서명 대상 원문 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_SignedData2(signAlg, signedDataType, nPKCS7Version, password, signCert, signPrikey, inputdata);
    }

    /**
     * 
     * PKCS#7 표준스펙에 따른 SignedData 프로파일을 외부에서 서명하여 생성하기 위한 메소드<br>
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 외부서명기를 이용해서 생성된 signeddata구조를 Binary 형태로 반환한다.
     *
     * @param signAlg 전자서명 생성에 사용된 알고리즘(RSA_SHA1 : 1111, RSA_SHA256 : 1112, RSA_SHA384 : 1113,RSA_SHA512 : 1114, RSA_MD5 : 707, ECDSA_SHA1 : 1121, ECDSA_SHA256 : 1122, ECDSA_SHA384 : 1123,&nbsp;<br>
     *                ECDSA_SHA512 : 1124, ECDSA_RIPEMD160 : 1125, GOST3411_2012_256 : 732, GOST3411_2012_512 : 734)
     * @param signedDataType  서명 데이터 타입(70, 71, 72)
     * @param signCert   서명용 인증서
     * @param pubkeysign  외부에서 생성된 서명데이터
     * @param inputdata  원문데이터
     * 
     * @return 생성된 signeddata 구조를 리턴한다.
     * @exception NoSuchAlgorithmException , NullPointerException
     */
    public byte[] genSignedDataWithSign(int signAlg, int signedDataType, byte[] signCert, byte[] pubkeysign, byte[] inputdata) throws Exception, NullPointerException {

        // 알고리즘 검사
        if (!(signAlg == 1111
                || signAlg == 1100
                || signAlg == 1112
                || signAlg == 1113
                || signAlg == 1114
                || signAlg == 1115
                || signAlg == 1121
                || signAlg == 1122
                || signAlg == 1123
                || signAlg == 1124
                || signAlg == 1125
                || signAlg == 707
                || signAlg == 702
                || signAlg == 704
                || signAlg == 732
                || signAlg == 734))
        {
            throw new NoSuchAlgorithmException(String.valueOf(signAlg));
        }

        // signedData타입 검사
        if (!(signedDataType == 70
                || signedDataType == 71
                || signedDataType == 72))
        {
            throw new MalformedDataException("unknown signedDatatype - " + signedDataType);
        }

        if (pubkeysign == null) {
            throw new NullPointerException(
                    "pubkeysign is null. - 외부에서 서명된 데이터가 null 입니다.");
        }

        if (signCert == null) {
            throw new NullPointerException(
                    "signCert is null. - 서명용 인증서가  null 입니다.");
        }

        if (inputdata == null) {
            throw new NullPointerException(
                    "inputdata is null. - 서명 대상 원문 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_SignedDataWithSign(signAlg, signedDataType, signCert, pubkeysign, inputdata);
    }

    /**
     * 
     * SignedData 프로파일에 서명자를 추가하기위한 메소드<br>
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 생성된 SignedData를 Binary 형태로 반환한다.
     *
     * @param preSignedData 서명하고자 하는 본문 signeddata
     * @param password 개인키를 보호하기 위한 패스워드(서명용 인증서)
     * @param signCert 서명용 인증서
     * @param signPrikey  서명용 개인키
     * 
     * @return preSignedData에 서명자가 추가된 signeddata 구조를 리턴한다.
     * @exception NullPointerException
     */
    public byte[] addSigner(byte[] preSignedData, byte[] password, byte[] signCert, byte[] signPrikey) throws Exception, NullPointerException {

        if (signCert == null) {
            throw new NullPointerException(
                    "signCert is null. - 서명용 인증서가  null 입니다.");
        }
        if (password == null) {
            throw new NullPointerException(
                    "password is null. - 서명용 개인키 암호 값이 null 입니다.");
        }

        if (signPrikey == null) {
            throw new NullPointerException(
                    "signPrikey is null. - 서명용 개인키 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_AddSigner(preSignedData, password, signCert, signPrikey);
    }

    /**
     * PKCS#7 표준스펙에 따라 저장된 Signeddata 구조의 전자서명을 검증하기 위한 메소드
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 저장된 signeddata 구조를 검증하여 그 결과를 반환한다.
     *
     * @param signedData 전자서명을 검증하고자 하는 signeddata
     * 
     * @return 서명검증 결과
     * @exception Exception, NullPointerException
     */
    public byte[] verifySignedData(byte[] signedData) throws Exception, NullPointerException {

        if (signedData == null) {
            throw new NullPointerException(
                    "signedData is null. - 검증을 위한 SignedData 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_VerifySignedData(signedData);
    }

    /**
     * 
     * PKCS#7 표준스펙에 따라 저장된 Signeddata 구조의 전자서명을 원문을 포함하여 검증하기 위한 메소드<br>
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 저장된 signeddata 구조와 원문을 검증하여 반환한다.
     *
     * @param inputdata 전자서명 검증 대상 원문
     * @param signedData 전자서명을 검증하고자 하는 signeddata
     * 
     * @return 검증결과(true, false)
     * @exception Exception, NullPointerException
     */
    public boolean verifySignedDataWithContent(byte[] inputdata, byte[] signedData) throws Exception, NullPointerException {

        if (inputdata == null) {
            throw new NullPointerException(
                    "inputdata is null. - 검증을 위한 원문 값이 null 입니다.");
        }

        if (signedData == null) {
            throw new NullPointerException(
                    "signedData is null. - 검증을 위한 SignedData 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_VerifySignedDataWithContent(inputdata, signedData);
    }

    /**
     * 
     * signedData에서 포함된 인증서 개수를 확인하기 위한 메소드<br>
     * <p>
     * 서명당시에 포함된 전자서명자 인증서 목록의 개수를 반환한다.
     * 
     * @param signedData
     *            인증서개수를 확인하고자 하는 signeddata
     * 
     * @return 인증서개수
     * @exception Exception, NullPointerException
     */
    public int getCertCountWithSignedData(byte[] signedData) throws Exception, NullPointerException {

        if (signedData == null) {
            throw new NullPointerException(
                    "signedData is null. - 검증을 위한 SignedData 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_GetCertCountWithSignedData(signedData);
    }

    /**
     * 
     * signedData에서 서명자 인증서 추출하기 위한 메소드<br>
     * <p>
     * 해당 인덱스에 전자서명자의 인증서를 추출하기 위한 메소드이다.&nbsp;<br>
     * signedData에서 서명자 인증서 추출하기 위한 메소드
     *
     * @param certindex
     *            서명자 DN에 대한 인증서의 순서 값
     * @param signedData
     *            서명자의 인증서를 추출하고자 하는 signeddata
     * 
     * @return 해당 인덱스에 해당하는 Certificate 정보
     * @exception CMSException, NullPointerException
     */
    public byte[] getCertWithSignedData(int certindex, byte[] signedData) throws Exception, NullPointerException {

        if (certindex < 0) {
            throw new CMSException("The index of the certificate has been entered incorrectly.");
        }

        if (signedData == null) {
            throw new NullPointerException("signedData is null. - 검증을 위한 SignedData 값이 null 입니다.");
        }
        return justoolkit.oJustoolkit.CMS_GetCertWithSignedData(certindex, signedData);
    }

    /**
     * ERROR CODE반환 API
     * 
     * @return ERROR CODE 반환
     */
    public int getErrorCode() {
        return justoolkit.oJustoolkit.API_GetLastErrorCode();
    }

    /**
     * ERROR MSG반환 API
     * 
     * @return ERROR MSG 반환
     * @exception Exception
     */
    public String getErrorMSG() throws Exception {
        return justoolkit.oJustoolkit.API_GetLastError();
    }

    /**
     * DEBUG ERROR MSG반환 API
     * 
     * @return DEBUG ERROR MSG 반환
     * @exception Exception
     */
    public String getDebugErrorMSG() throws Exception {
        return justoolkit.oJustoolkit.API_GetLastDebugError();
    }
}

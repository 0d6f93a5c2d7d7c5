package com.fendetra.ust.cms;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.justoolkit;

/**
 * 이 클래스는 PKCS#7 표준스펙에 따른 SignedAndEnvelopedData 프로파일을 처리하는 클래스<br>
 * <p>
 *
 */
public class SignedAndEnvelopedData
{
    /**
     * 이 클래스는 PKCS#7 표준스펙에 따른 SignedAndEnvelopedData 프로파일을 처리하는 클래스<br>
     * @exception InitializeException
     */
    public SignedAndEnvelopedData() throws InitializeException
    {
        if (justoolkit.oJustoolkit == null)
        {
            throw new InitializeException();
        }
    }

    /**
     * 
     * PKCS#7 표준스펙에 따른 SignedAndEnvelopedData 프로파일을 생성하기 위한 메소드<br>
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 생성된 SignedAndEnvelopedData구조를 Binary 형태로 반환한다.
     * 
     * @param signAlg 전자서명 생성에 사용된 알고리즘(RSA_SHA1 : 1111, RSA_SHA256 : 1112, RSA_SHA384 : 1113,RSA_SHA512 : 1114, RSA_MD5 : 707, ECDSA_SHA1 : 1121, ECDSA_SHA256 : 1122, ECDSA_SHA384 : 1123,&nbsp;<br>
     *                ECDSA_SHA512 : 1124, ECDSA_RIPEMD160 : 1125, GOST3411_2012_256 : 732, GOST3411_2012_512 : 734)
     * @param encAlg EnvelopedData 생성에 사용될 대칭 암호화 알고리즘(AESkey.ALG_128_CBC_PAD_PKCS5 : 1011, AESkey.ALG_192_CBC_PAD_PKCS5 : 1012, AESkey.ALG_256_CBC_PAD_PKCS5 : 1013, AESkey.ALG_128_ECB_PAD_PKCS5 : 1014,&nbsp;<br>
     *                SEEDkey.ALG_128_CBC_PAD_PKCS5 : 1021, SEEDkey.ALG_128_ECB_PAD_PKCS5 : 1022, SEEDkey.ALG_128_CBC_PAD_PADDING : 1023, SEEDkey.ALG_128_ECB_PAD_PADDING : 1024,&nbsp;<br>
     *                DESkey.ALG_DES_CBC_PAD_PKCS5 : 1031, DESkey.ALG_DES_ECB_PAD_PKCS5 : 1032, DESkey.ALG_DES_CBC_PAD_PADDING : 1033, DESkey.ALG_DES_ECB_PAD_PADDING : 1034,&nbsp;<br>
     *                DES3key.ALG_DES3_CBC_PAD_PKCS5 : 1041, DES3key.ALG_DES3_ECB_PAD_PKCS5 : 1042, DES3key.ALG_DES3_CBC_PAD_PADDING : 1043, DES3key.ALG_DES3_ECB_PAD_PADDING : 1044)
     * @param kmCert 수신자 측 인증서        
     * @param password 개인키를 보호하기 위한 패스워드
     * @param signCert 서명용 인증서       
     * @param signPrikey 서명용 개인키        
     * @param inputdata 원문데이터 
     *      
     * @return 생성된 signedandenvelopeddata를 리턴한다.
     * @exception NoSuchAlgorithmException , NullPointerException
     */
    public byte[] genSignedAndEnvelopedData(int signAlg, int encAlg, byte[] kmCert, byte[] password, byte[] signCert, byte[] signPrikey, byte[] inputdata) throws Exception, NullPointerException
    {

        // 알고리즘 검사
        if (!(signAlg == 1100
                || signAlg == 1111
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
        // 알고리즘 검사
        if (!(encAlg == 1011
                || encAlg == 1012
                || encAlg == 1013
                || encAlg == 1014
                || encAlg == 1021
                || encAlg == 1022
                || encAlg == 1023
                || encAlg == 1024
                || encAlg == 1031
                || encAlg == 1032
                || encAlg == 1033
                || encAlg == 1034
                || encAlg == 1041
                || encAlg == 1042
                || encAlg == 1043
                || encAlg == 1044))
        {
            throw new NoSuchAlgorithmException(String.valueOf(encAlg));
        }

        if (kmCert == null)
        {
            throw new NullPointerException(
                    "kmCert is null. - 암호용 인증서 값이 null 입니다.");
        }

        if (password == null)
        {
            throw new NullPointerException(
                    "password is null. - 개인키 패스워드 값이 null 입니다.");
        }

        if (signCert == null)
        {
            throw new NullPointerException(
                    "signCert is null. - 서명용 인증서 값이 null 입니다.");
        }

        if (signPrikey == null)
        {
            throw new NullPointerException(
                    "signPrikey is null. - 서명용 개인키 값이 null 입니다.");
        }

        if (inputdata == null)
        {
            throw new NullPointerException(
                    "inputdata is null. - 원문 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_SignedAndEnvelopedData(signAlg, encAlg, kmCert, password, signCert, signPrikey, inputdata);
    }

    /**
     * 
     * PKCS#7 표준스펙에 따라 저장된 Signedandenvelopeddata 구조로부터 저장된 원문을 추출하기 위한 메소드
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 저장된 signedandenvelopeddata 구조로부터 저장된 원문을 반환한다.
     * 
     * @param signedAndEnvelopedData 저장된 원문을 추출하고자 하는 signedandenvelopeddata
     * @param password 개인키를 보호하기 위한 패스워드
     * @param kmCert 수신자 측 인증서
     * @param kmEncPrikey  수신자 측 암호용 인증서에 대한 개인키
     * 
     * @return decSignedandenvelopeddata로 구성된 byte형태의 원문을 반환한다.
     * @exception NullPointerException
     */
    public byte[] decSignedAndEnvelopedData(byte[] signedAndEnvelopedData, byte[] password, byte[] kmCert, byte[] kmEncPrikey) throws Exception, NullPointerException
    {
        if (kmCert == null)
        {
            throw new NullPointerException("kmCert is null. - 암호용 인증서 값이 null 입니다.");
        }

        if (kmEncPrikey == null)
        {
            throw new NullPointerException("kmEncPrikey is null. - 암호용 개인키 값이 null 입니다.");
        }

        if (password == null)
        {
            throw new NullPointerException("password is null. - 개인키 패스워드 값이 null 입니다.");
        }

        if (signedAndEnvelopedData == null)
        {
            throw new NullPointerException("signedAndEnvelopedData is null. - signedAndEnvelopedData 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_DecSignedAndEnvelopedData(signedAndEnvelopedData, password, kmCert, kmEncPrikey);
    }

    /**
     * ERROR CODE반환 API
     * 
     * @return ERROR CODE 반환
     */
    public int getErrorCode()
    {
        return justoolkit.oJustoolkit.API_GetLastErrorCode();
    }

    /**
     * ERROR MSG반환 API
     * 
     * @return ERROR MSG 반환
     * @exception Exception
     */
    public String getErrorMSG() throws Exception
    {
        return justoolkit.oJustoolkit.API_GetLastError();
    }

    /**
     * DEBUG ERROR MSG반환 API
     * 
     * @return DEBUG ERROR MSG 반환
     * @exception Exception
     */
    public String getDebugErrorMSG() throws Exception
    {
        return justoolkit.oJustoolkit.API_GetLastDebugError();
    }
}

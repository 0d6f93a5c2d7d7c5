package com.fendetra.ust.cms;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.justoolkit;

/**
 * 이 클래스는 PKCS#7 표준스펙에 따른 EnvelopedData 프로파일을 처리하는 클래스<br>
 * <p>
 *
 */
public class EnvelopedData
{
    /**
     * 이 클래스는 PKCS#7 표준스펙에 따른 EnvelopedData 프로파일을 처리하는 클래스<br>
     * @exception InitializeException
     */
    public EnvelopedData() throws InitializeException
    {

        if (justoolkit.oJustoolkit == null)
        {
            throw new InitializeException();
        }
    }

    /**
     * PKCS#7 표준스펙에 따른 Envelopeddata구조를 생성하기 위한 메소드<br>
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 생성된 Envelopeddata구조를 Binary 형태로 반환한다.
     * @param encAlg  EnvelopedData 생성에 사용될 대칭 암호화 알고리즘(AESkey.ALG_128_CBC_PAD_PKCS5 : 1011, AESkey.ALG_192_CBC_PAD_PKCS5 : 1012, AESkey.ALG_256_CBC_PAD_PKCS5 : 1013, AESkey.ALG_128_ECB_PAD_PKCS5 : 1014,&nbsp;<br>
     *                SEEDkey.ALG_128_CBC_PAD_PKCS5 : 1021, SEEDkey.ALG_128_ECB_PAD_PKCS5 : 1022, SEEDkey.ALG_128_CBC_PAD_PADDING : 1023, SEEDkey.ALG_128_ECB_PAD_PADDING : 1024,&nbsp;<br>
     *                DESkey.ALG_DES_CBC_PAD_PKCS5 : 1031, DESkey.ALG_DES_ECB_PAD_PKCS5 : 1032, DESkey.ALG_DES_CBC_PAD_PADDING : 1033, DESkey.ALG_DES_ECB_PAD_PADDING : 1034,&nbsp;<br>
     *                DES3key.ALG_DES3_CBC_PAD_PKCS5 : 1041, DES3key.ALG_DES3_ECB_PAD_PKCS5 : 1042, DES3key.ALG_DES3_CBC_PAD_PADDING : 1043, DES3key.ALG_DES3_ECB_PAD_PADDING : 1044)
     * @param nPKCS7Version PKCS#7 버전 지정(0, 2, 3)
     * @param kmCert  수신자 측 인증서
     * @param inputdata  저장하고자 하는 원문 데이터
     * 
     * @return 생성된 envelopeddata를 리턴한다.
     * @exception NoSuchAlgorithmException , NullPointerException
     */
    public byte[] genEnvelopedData(int encAlg, int nPKCS7Version, byte[] kmCert, byte[] inputdata) throws Exception, NullPointerException
    {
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

        // PKCS#7 버전 검사
        if (!(nPKCS7Version == 0
                || nPKCS7Version == 2
                || nPKCS7Version == 3
        ))
        {
            throw new NoSuchAlgorithmException(String.valueOf(nPKCS7Version));
        }

        if (kmCert == null)
        {
            throw new NullPointerException(
                    "kmCert is null. - 수신자 측 암호용 인증서 값이 null 입니다.");
        }
        if (inputdata == null)
        {
            throw new NullPointerException(
                    "inputdata is null. - 원문 데이터  값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_EnvelopedData2(encAlg, nPKCS7Version, kmCert, inputdata);
    }

    /**
     * PKCS#7 표준스펙에 따라 저장된 Envelopeddata 구조로부터 저장된 원문을 추출하기 위한 메소드
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 저장된 Envelopeddata 구조로부터 저장된 원문을 반환한다.
     * @param password 개인키를 보호하기 위한 패스워드
     * @param kmCert  수신자 측 암호용 인증서
     * @param kmPrikey  수신자 측 암호용 인증서에 대한 개인키
     * @param envelopedData 저장된 원문을 추출하고자 하는 EnvelopedData
     * 
     * @return 저장된 원문 값 (byte[])
     * @exception NullPointerException
     */
    public byte[] decEnvelopedData(byte[] password, byte[] kmCert, byte[] kmPrikey, byte[] envelopedData) throws Exception, NullPointerException
    {
        if (password == null)
        {
            throw new NullPointerException("password is null. - 암호용 인증서 개인키 비밀번호 값이 null 입니다.");
        }
        if (kmCert == null)
        {
            throw new NullPointerException("kmCert is null. - 수신자 측 암호용 인증서 값이 null 입니다.");
        }
        if (kmPrikey == null)
        {
            throw new NullPointerException("kmPrikey is null. - 수신자 측 암호용 인증서 개인키 값이 null 입니다.");
        }
        if (envelopedData == null)
        {
            throw new NullPointerException("envelopedData is null. - EnvelopedData 데이터  값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_DecEnvelopedData(password, kmCert, kmPrikey, envelopedData);
    }

    /**
     * 복호화 했을때 취득할 수 있는 EncryptKey Data를 추출하기 위한 메소드<br>
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 저장된 Envelopeddata 구조로부터 저장된 대칭키 데이터를 반환한다.
     * @param envelopedData 저장된 원문을 추출하고자 하는 EnvelopedData
     * @return 저장된 대칭키 데이터 값 (byte[])
     * @exception NullPointerException
     */
    public byte[] getPubEncryptKeyWithEnvelopedData(byte[] envelopedData) throws Exception, NullPointerException
    {
        if (envelopedData == null)
        {
            throw new NullPointerException("envelopedData is null. - EnvelopedData 데이터  값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_PubEncryptKeyWithEnvelopedData2(envelopedData);
    }

    /**
     * 대칭키 IV데이터 확인 메소드<br>
     * <p>
     * 이 메소드는 대칭키 IV데이터 확인해 준다.
     * @return 대칭키 IV데이터
     */
    public byte[] getSymmIV()
    {
        return justoolkit.oJustoolkit.GetSymmIV();
    }

    /**
     * 대칭키 알고리즘 확인 메소드<br>
     * <p>
     * 이 메소드는 대칭키 알고리즘 확인해 준다.
     * @return 대칭키 알고리즘 식별값
     */
    public int getSymmAlgorithm()
    {
        return justoolkit.oJustoolkit.GetSymmAlgorithm();
    }

    /**
     * PKCS#7 표준스펙에 따라 저장된 Envelopeddata 구조로부터 대칭키 데이터를 이용하여 저장된 원문을 추출하기 위한 메소드<br>
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 저장된 Envelopeddata 구조로부터 저장된 원문을 반환한다.
     * @param envelopedData 저장된 원문을 추출하고자 하는 EnvelopedData
     * @param symmKeyData  대칭키 데이터(Hex)
     * @return 저장된 원문 값 (byte[])
     * @exception NullPointerException
     */
    public byte[] decEnvelopedDataWithEncryptKey(byte[] envelopedData, byte[] symmKeyData) throws Exception, NullPointerException
    {
        if (envelopedData == null)
        {
            throw new NullPointerException("envelopedData is null. - EnvelopedData 데이터  값이 null 입니다.");
        }
        if (symmKeyData == null)
        {
            throw new NullPointerException("symmKeyData is null. - 대칭키 데이터  값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_DecEnvelopedDataWithEncryptKey2(envelopedData, symmKeyData);
    }

    /**
     * PKCS#7 표준스펙에 따른 Envelopeddata구조를 지정한 대칭키로 생성하기 위한 메소드<br>
     * <p>
     * 이 메소드는 PKCS#7 표준스펙에 따라 생성된 Envelopeddata구조를 Binary 형태로 반환한다.
     * @param encAlg  EnvelopedData 생성에 사용될 대칭 암호화 알고리즘(AESkey.ALG_128_CBC_PAD_PKCS5 : 1011, AESkey.ALG_192_CBC_PAD_PKCS5 : 1012, AESkey.ALG_256_CBC_PAD_PKCS5 : 1013, AESkey.ALG_128_ECB_PAD_PKCS5 : 1014,&nbsp;<br>
     *                SEEDkey.ALG_128_CBC_PAD_PKCS5 : 1021, SEEDkey.ALG_128_ECB_PAD_PKCS5 : 1022, SEEDkey.ALG_128_CBC_PAD_PADDING : 1023, SEEDkey.ALG_128_ECB_PAD_PADDING : 1024,&nbsp;<br>
     *                DESkey.ALG_DES_CBC_PAD_PKCS5 : 1031, DESkey.ALG_DES_ECB_PAD_PKCS5 : 1032, DESkey.ALG_DES_CBC_PAD_PADDING : 1033, DESkey.ALG_DES_ECB_PAD_PADDING : 1034,&nbsp;<br>
     *                DES3key.ALG_DES3_CBC_PAD_PKCS5 : 1041, DES3key.ALG_DES3_ECB_PAD_PKCS5 : 1042, DES3key.ALG_DES3_CBC_PAD_PADDING : 1043, DES3key.ALG_DES3_ECB_PAD_PADDING : 1044)
     * @param nPKCS7Version PKCS#7 버전 지정(0, 2, 3)
     * @param kmCert  수신자 측 인증서
     * @param inputdata  저장하고자 하는 원문 데이터
     * @param symmKeyData  대칭키 데이터(Hex)
     * @param symmIVData  대칭키 IV데이터(Hex)
     * 
     * @return 생성된 envelopeddata를 리턴한다.
     * @exception NoSuchAlgorithmException , NullPointerException
     */
    public byte[] genEnvelopedDataWithEncryptKey(int encAlg, int nPKCS7Version, byte[] kmCert, byte[] inputdata, byte[] symmKeyData, byte[] symmIVData) throws Exception, NullPointerException
    {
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

        // PKCS#7 버전 검사
        if (!(nPKCS7Version == 0
                || nPKCS7Version == 2
                || nPKCS7Version == 3
        ))
        {
            throw new NoSuchAlgorithmException(String.valueOf(nPKCS7Version));
        }

        if (kmCert == null)
        {
            throw new NullPointerException(
                    "kmCert is null. - 수신자 측 암호용 인증서 값이 null 입니다.");
        }
        if (inputdata == null)
        {
            throw new NullPointerException(
                    "inputdata is null. - 원문 데이터  값이 null 입니다.");
        }
        if (symmKeyData == null)
        {
            throw new NullPointerException(
                    "symmKeyData is null. - 대칭키 데이터  값이 null 입니다.");
        }
        if (symmIVData == null)
        {
            throw new NullPointerException(
                    "symmIVData is null. - 대칭키 데이터  값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_EnvelopedDataWithEncryptKey2(encAlg, nPKCS7Version, kmCert, inputdata, symmKeyData, symmIVData);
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

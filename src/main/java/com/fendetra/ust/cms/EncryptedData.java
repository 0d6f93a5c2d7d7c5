package com.fendetra.ust.cms;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.justoolkit;

/**
 * 이 클래스는 PKCS#7 표준스펙에 따른 EncryptedData 프로파일을 처리하는 클래스<br>
 * <p>
 * 대칭키 암호화 알고리즘을 통해서 EncryptedData를 생성하고 복호화할 수 있다.
 *
 */
public class EncryptedData
{
    /**
     * 이 클래스는 PKCS#7 표준스펙에 따른 EncryptedData 프로파일을 처리하는 클래스<br>
     * @exception InitializeException
     */
    public EncryptedData() throws InitializeException
    {
        if (justoolkit.oJustoolkit == null)
        {
            throw new InitializeException();
        }
    }

    /**
     * 대칭키 암호화 알고리즘을 통해서 EncryptedData를 생성하기 위한 메소드<br>
     * <p>
     * @param encAlg  EncryptedData 생성에 사용될 대칭 암호화 알고리즘(AESkey.ALG_128_CBC_PAD_PKCS5 : 1011, AESkey.ALG_192_CBC_PAD_PKCS5 : 1012, AESkey.ALG_256_CBC_PAD_PKCS5 : 1013, AESkey.ALG_128_ECB_PAD_PKCS5 : 1014,&nbsp;<br>
     *                SEEDkey.ALG_128_CBC_PAD_PKCS5 : 1021, SEEDkey.ALG_128_ECB_PAD_PKCS5 : 1022, SEEDkey.ALG_128_CBC_PAD_PADDING : 1023, SEEDkey.ALG_128_ECB_PAD_PADDING : 1024,&nbsp;<br>
     *                DESkey.ALG_DES_CBC_PAD_PKCS5 : 1031, DESkey.ALG_DES_ECB_PAD_PKCS5 : 1032, DESkey.ALG_DES_CBC_PAD_PADDING : 1033, DESkey.ALG_DES_ECB_PAD_PADDING : 1034,&nbsp;<br>
     *                DES3key.ALG_DES3_CBC_PAD_PKCS5 : 1041, DES3key.ALG_DES3_ECB_PAD_PKCS5 : 1042, DES3key.ALG_DES3_CBC_PAD_PADDING : 1043, DES3key.ALG_DES3_ECB_PAD_PADDING : 1044)
     * @param password 개인키를 보호하기 위한 패스워드
     * @param plaindata  EncryptedData를 생성하기위한 원문데이터
     * 
     * @return EncryptedData 리턴한다.
     * @exception NoSuchAlgorithmException , NullPointerException
     */
    public byte[] genEncryptedData(int encAlg, byte[] password, byte[] plaindata) throws Exception, NullPointerException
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

        if (password == null)
        {
            throw new NullPointerException(
                    "password is null. - 개인키 패스워드 값이 null 입니다.");
        }
        if (plaindata == null)
        {
            throw new NullPointerException(
                    "plaindata is null. - 원문이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_EncryptedData(encAlg, password, plaindata);
    }

    /**
     * 대칭키 암호화 알고리즘을 통해서 EncryptedData를 생성하기 위한 메소드<br>
     * <p>
     * @param encAlg  EncryptedData 생성에 사용될 대칭 암호화 알고리즘(AESkey.ALG_128_CBC_PAD_PKCS5 : 1011, AESkey.ALG_192_CBC_PAD_PKCS5 : 1012, AESkey.ALG_256_CBC_PAD_PKCS5 : 1013, AESkey.ALG_128_ECB_PAD_PKCS5 : 1014,&nbsp;<br>
     *                SEEDkey.ALG_128_CBC_PAD_PKCS5 : 1021, SEEDkey.ALG_128_ECB_PAD_PKCS5 : 1022, SEEDkey.ALG_128_CBC_PAD_PADDING : 1023, SEEDkey.ALG_128_ECB_PAD_PADDING : 1024,&nbsp;<br>
     *                DESkey.ALG_DES_CBC_PAD_PKCS5 : 1031, DESkey.ALG_DES_ECB_PAD_PKCS5 : 1032, DESkey.ALG_DES_CBC_PAD_PADDING : 1033, DESkey.ALG_DES_ECB_PAD_PADDING : 1034,&nbsp;<br>
     *                DES3key.ALG_DES3_CBC_PAD_PKCS5 : 1041, DES3key.ALG_DES3_ECB_PAD_PKCS5 : 1042, DES3key.ALG_DES3_CBC_PAD_PADDING : 1043, DES3key.ALG_DES3_ECB_PAD_PADDING : 1044)
     * @param nPKCS7Version PKCS#7 버전 지정(0, 2, 3)
     * @param symmKeyData 원문 암호화에 사용될 대칭키 데이터(Hex)
     * @param symmIVData 원문 암호화에 사용될 대칭키의 IV데이터(Hex)
     * @param plaindata  원문데이터
     * 
     * @return EncryptedData 를 리턴한다.
     * @exception NoSuchAlgorithmException , NullPointerException
     */
    public byte[] genEncryptedDataWithEncryptKey(int encAlg, int nPKCS7Version, byte[] symmKeyData, byte[] symmIVData, byte[] plaindata) throws Exception, NullPointerException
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

        if (symmKeyData == null)
        {
            throw new NullPointerException(
                    "symmKeyData is null. - 대칭키 값이 null 입니다.");
        }
        if (symmIVData == null)
        {
            throw new NullPointerException(
                    "symmIVData is null. - 대칭키 iv  값이 null 입니다.");
        }
        if (plaindata == null)
        {
            throw new NullPointerException(
                    "plaindata is null. - 원문이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_EncryptedDataWithEncryptKey(encAlg, nPKCS7Version, symmKeyData, symmIVData, plaindata);
    }

    /**
     * 대칭키 암호화 알고리즘을 통해서 EncryptedData를 복호화 하기 위한 메소드<br>
     * <p>
     * @param password 개인키를 보호하기 위한 패스워드
     * @param encryptedData EncryptedData 구조를 가진 데이터
     * 
     * @return 복호화된 데이터를 리턴한다.
     * @exception NullPointerException
     */
    public byte[] decEncryptedData(byte[] password, byte[] encryptedData) throws Exception, NullPointerException
    {

        if (password == null)
        {
            throw new NullPointerException("password is null. - 개인키 패스워드 값이 null 입니다.");
        }
        if (encryptedData == null)
        {
            throw new NullPointerException("encryptedData is null. - encryptedData 가  null 입니다.");
        }

        return justoolkit.oJustoolkit.CMS_DecEncryptedData(password, encryptedData);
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

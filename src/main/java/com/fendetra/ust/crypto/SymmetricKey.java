/*
 * Encrypts and decrypts data through the shared justoolkit.oJustoolkit instance, using a toolkit
 * key handle kept in symmHandle. setSymmetricKey checks the key type, padding type, key and iv,
 * obtains a new handle and then releases any previous one. encrypt and decrypt pass that handle
 * along with the data and throw USToolkitException until a key has been set. destroyKey releases
 * the handle and resets it to 0.
 */
package com.fendetra.ust.crypto;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.exception.NoSuchPaddingTypeException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

/**
 * 대칭키 클래스
 */
public class SymmetricKey {

    /**
     * A value of 0 means no key is set; encrypt and decrypt refuse to run while it is 0.
     */
    private long symmHandle;  // 대칭키 핸들 (0 이면 키 미설정)


    /**
     * Constructs a <code>SymmetricKey</code> object.
     *
     * @throws InitializeException 라이브러리가 초기화되지 않았을 때 발생.
     */
    public SymmetricKey() throws InitializeException {
        this.symmHandle = 0;

        // Construction fails when the toolkit instance is null, so the later methods can call it
        // without checking.
        if (justoolkit.oJustoolkit == null) {
            throw new InitializeException();
        }
    }


    /**
     * 암/복호화에 사용할 대칭키를 설정하고 키 핸들을 보관
     */
    public void setSymmetricKey(int keyType, int paddingType, byte[] key, byte[] iv) throws Exception, NullPointerException {
        // Twenty-four key type codes are accepted; any other value raises NoSuchAlgorithmException
        // with the code as its message.
        if (keyType != 1011 && keyType != 1012 && keyType != 1013 && keyType != 1014 && keyType != 1021
                && keyType != 1022 && keyType != 1023 && keyType != 1024 && keyType != 1025 && keyType != 1035
                && keyType != 1031 && keyType != 1032 && keyType != 1033 && keyType != 1034 && keyType != 1041
                && keyType != 1042 && keyType != 1043 && keyType != 1044 && keyType != 1053 && keyType != 1055
                && keyType != 1049 && keyType != 1050 && keyType != 1051 && keyType != 1052) {
            throw new NoSuchAlgorithmException(String.valueOf(keyType));
        }
        // Only four padding codes pass, and a bad one raises NoSuchPaddingTypeException, a
        // different exception from the one for a bad key type.
        if (paddingType != 21 && paddingType != 23 && paddingType != 24 && paddingType != 26) {
            throw new NoSuchPaddingTypeException(String.valueOf(paddingType));
        }
        if (key == null) {
            throw new NullPointerException("key is null - 키 값이 null 입니다.");
        }
        if (iv == null) {
            throw new NullPointerException("iv is null - 초기 벡터 값이 null 입니다.");
        }

        // A handle already held is released once the new key is set.
        long oldHandle = this.symmHandle;
        // The new handle is stored before the old one is destroyed. If CRYPT_SetSymmetricKey
        // throws, symmHandle still holds the old, usable key.
        this.symmHandle = justoolkit.oJustoolkit.CRYPT_SetSymmetricKey(keyType, paddingType, key, iv);
        if (oldHandle != 0) {
            justoolkit.oJustoolkit.CRYPT_DestroyKey(oldHandle);
        }
    }


    /**
     * 설정된 대칭키를 해제
     */
    public void destroyKey() throws USToolkitException {
        // Calling this with no key set returns quietly, so repeated calls are harmless.
        if (this.symmHandle == 0) {
            return;
        }

        justoolkit.oJustoolkit.CRYPT_DestroyKey(symmHandle);
        this.symmHandle = 0;
    }


    /**
     * 설정된 대칭키로 원문을 암호화
     */
    public byte[] encrypt(byte[] plaindata) throws Exception, NullPointerException {
        if (this.symmHandle == 0) {
            throw new USToolkitException("데이터 암호화에 사용할 키가 설정되지 않았습니다.");
        }

        if (plaindata == null) {
            throw new NullPointerException("plain data to encrypt is null - 암호회 대상 원문 값이 null 입니다.");
        }

        // The key, padding and iv were fixed when the handle was made, so only the handle and the
        // data are passed here.
        return justoolkit.oJustoolkit.CRYPT_Encrypt(symmHandle, plaindata);
    }


    /**
     * 설정된 대칭키로 암호문을 복호화
     */
    public byte[] decrypt(byte[] encryptdata) throws Exception, NullPointerException {
        if (this.symmHandle == 0) {
            throw new USToolkitException("데이터 암호화에 사용할 키가 설정되지 않았습니다.");
        }

        if (encryptdata == null) {
            throw new NullPointerException("encrypted data to decrypt is null -  암호문 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CRYPT_Decrypt(this.symmHandle, encryptdata);
    }


    /**
     * These accessors report the shared toolkit's last error state, so read them right after the
     * failing call.
     */
    public int getErrorCode() {
        return justoolkit.oJustoolkit.API_GetLastErrorCode();
    }


    public String getErrorMSG() throws Exception {
        return justoolkit.oJustoolkit.API_GetLastError();
    }


    public String getDebugErrorMSG() throws Exception {
        return justoolkit.oJustoolkit.API_GetLastDebugError();
    }

}

/*
 * Wraps the shared justoolkit.oJustoolkit instance to create and verify digital signatures,
 * checking every argument before handing it to the toolkit. There are two ways to use it. The
 * one-shot methods take certificate, private key and password bytes on each call. The handle-based
 * methods sign, signEX, verifySign and verifySignEX need setSignatureKey to run first: it stores
 * the toolkit's key handle in signKeyHandle, and destroyKey releases that handle and resets it to
 * 0. Each method checks its algorithm codes against a fixed allowed set and rejects null arrays
 * before delegating.
 */
package com.fendetra.ust.crypto;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.NoSuchAlgorithmException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;

/**
 * 전자서명 클래스
 */
public class Signature {

    /**
     * Holds the handle returned by CRYPT_SetAsymmetricKey. A value of 0 means no key is held, and
     * the four handle-based methods throw USToolkitException when they see it.
     */
    private long signKeyHandle;  // 비대칭키 핸들 (0 이면 키 미설정)

    /**
     * Constructs a <code>Signature</code> object.
     *
     * @throws InitializeException 라이브러리가 초기화되지 않았을 때 발생.
     */
    public Signature() throws InitializeException {
        signKeyHandle = 0;

        // The constructor fails at once when the shared toolkit instance is null, so the methods
        // below can dereference justoolkit.oJustoolkit without checking it again.
        if (justoolkit.oJustoolkit == null) {
            throw new InitializeException();
        }
    }


    /**
     * 인증서, 개인키, 비밀번호를 이용하여 서명생성 대상 원문에 대한 전자서명을 생성
     *
     * @param signAlg    전자서명 생성용 알고리즘
     * @param password   개인키 비밀번호
     * @param signCert   전자서명용 인증서 (byte Array 형태)
     * @param signPrikey 전자서명용 개인키 (byte Array 형태)
     * @param plaindata  서명생성 대상 원문
     * @return 전자서명 값 (byte array)
     * @throws Exception 모든 예외 사항
     */
    public byte[] genSignatureValue(int signAlg, byte[] password, byte[] signCert, byte[] signPrikey, byte[] plaindata)
            throws Exception, NullPointerException {
        // parameter 에 대한 예외 처리
        if (signAlg != 1100 && signAlg != 1111 && signAlg != 1112 && signAlg != 1113 && signAlg != 1114
                && signAlg != 1115 && signAlg != 1121 && signAlg != 1122 && signAlg != 1123 && signAlg != 1124
                && signAlg != 1125 && signAlg != 707 && signAlg != 702 && signAlg != 704 && signAlg != 732
                && signAlg != 734) {
            // An unknown code raises NoSuchAlgorithmException with the code as its message; for
            // example, signAlg 999 gives the message "999". The algorithm check runs before the
            // null checks, so a bad code passed with null arrays reports the algorithm error
            // first.
            throw new NoSuchAlgorithmException(String.valueOf(signAlg));
        }
        // Nulls are checked in parameter order and only the first one is reported. Empty arrays
        // are not rejected here and go to the toolkit unchanged.
        if (password == null) {
            throw new NullPointerException("password is null - 서명용 인증서 비밀번호 값이 null 입니다.");
        }
        if (signCert == null) {
            throw new NullPointerException("signCert is null - 서명용 인증서 값이 null 입니다.");
        }
        if (signPrikey == null) {
            throw new NullPointerException("signPrikey is null - 서명용 개인키 값이 null 입니다.");
        }
        if (plaindata == null) {
            throw new NullPointerException("plain data to sign is null - 서명 대상 원문 값이 null 입니다.");
        }

        // The certificate, key and password are sent with every call and no handle is created, so
        // this path never needs destroyKey.
        return justoolkit.oJustoolkit.CRYPT_GenSignatureValue(signAlg, password, signCert, signPrikey, plaindata);
    }


    /**
     * 인증서, 개인키, 비밀번호를 이용하여 서명생성 대상 해쉬 값에 대한 전자서명을 생성
     *
     * @param password   개인키 비밀번호
     * @param signCert   전자서명용 인증서 (byte Array 형태)
     * @param signPrikey 전자서명용 개인키 (byte Array 형태)
     * @param hashAlg    해쉬 값 생성에 사용된 알고리즘
     * @param hashdata   서명생성 대상 해쉬값
     * @return 전자서명값 (byte array)
     * @throws Exception 모든 예외 사항
     */
    public byte[] genSignatureValueWithDigest(byte[] password, byte[] signCert, byte[] signPrikey, int hashAlg, byte[] hashdata)
            throws Exception, NullPointerException {
        // parameter 에 대한 예외 처리
        if (hashAlg != 220 && hashAlg != 221 && hashAlg != 222 && hashAlg != 223
                && hashAlg != 210 && hashAlg != 230) {
            // Hash algorithm codes form a separate set of six from the signature codes. hashdata
            // is passed on unchanged, and this method computes no digest itself.
            throw new NoSuchAlgorithmException(String.valueOf(hashAlg));
        }
        if (password == null) {
            throw new NullPointerException("password is null - 서명용 인증서 비밀번호 값이 null 입니다.");
        }
        if (signCert == null) {
            throw new NullPointerException("signCert is null - 서명용 인증서 값이 null 입니다.");
        }
        if (signPrikey == null) {
            throw new NullPointerException("signPrikey is null - 서명용 개인키 값이 null 입니다.");
        }
        if (hashdata == null) {
            throw new NullPointerException("hash data to sign is null - 서명 대상 해쉬 값이 null 입니다.");
        }

        // The argument order differs from genSignatureValue: hashAlg comes after the key, not
        // first.
        return justoolkit.oJustoolkit.CRYPT_GenSignatureValueWithDigest(password, signCert, signPrikey, hashAlg, hashdata);
    }


    /**
     * 인증서를 이용하여 원문에 대한 전자서명 값을 검증
     */
    public boolean verifySignatureValue(int signAlg, byte[] signCert, byte[] plaindata, byte[] signdata)
            throws USToolkitException, NullPointerException {
        // These are the same sixteen codes genSignatureValue accepts, so a value that signs
        // through that method passes this check too.
        if (signAlg != 1100 && signAlg != 1111 && signAlg != 1112 && signAlg != 1113 && signAlg != 1114
                && signAlg != 1115 && signAlg != 1121 && signAlg != 1122 && signAlg != 1123 && signAlg != 1124
                && signAlg != 1125 && signAlg != 707 && signAlg != 702 && signAlg != 704 && signAlg != 732
                && signAlg != 734) {
            throw new NoSuchAlgorithmException(String.valueOf(signAlg));
        }
        if (signCert == null) {
            throw new NullPointerException("signCert is null - 서명용 인증서 값이 null 입니다.");
        }
        if (plaindata == null) {
            throw new NullPointerException("plain data to sign is null - 서명 대상 원문 값이 null 입니다.");
        }
        if (signdata == null) {
            throw new NullPointerException("sign data is null - 서명 값이 null 입니다.");
        }

        // The boolean comes straight from the toolkit. Only the argument checks above throw from
        // this method itself.
        return justoolkit.oJustoolkit.CRYPT_VerifySignatureValue(signAlg, signCert, plaindata, signdata);
    }


    /**
     * 알고리즘 지정 없이 인증서를 이용하여 원문에 대한 전자서명 값을 검증
     */
    public boolean verifySignatureValue_NoAlgorithmInfo(byte[] signCert, byte[] plaindata, byte[] signdata) throws USToolkitException, NullPointerException {
        // No algorithm code is taken or checked here, so only the three null checks guard this
        // call.
        if (signCert == null) {
            throw new NullPointerException("signCert is null - 서명용 인증서 값이 null 입니다.");
        }
        if (plaindata == null) {
            throw new NullPointerException("plain data to sign is null - 서명 대상 원문 값이 null 입니다.");
        }
        if (signdata == null) {
            throw new NullPointerException("sign data is null - 서명 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CRYPT_VerifySignatureValue_NoAlgorithmInfo(signCert, plaindata, signdata);
    }


    /**
     * 서명/검증에 사용할 비대칭키를 설정하고 키 핸들을 보관
     */
    public void setSignatureKey(int asymmKeyType, byte[] publicKey, byte[] privateKey) throws Exception, NullPointerException {
        // Twelve asymmetric key type codes are accepted. publicKey and privateKey get no null
        // check here and are passed to the toolkit as given.
        if (asymmKeyType != 511 && asymmKeyType != 512 && asymmKeyType != 513 && asymmKeyType != 514
                && asymmKeyType != 531 && asymmKeyType != 532 && asymmKeyType != 533 && asymmKeyType != 543
                && asymmKeyType != 544 && asymmKeyType != 546 && asymmKeyType != 562 && asymmKeyType != 552) {
            throw new NoSuchAlgorithmException(String.valueOf(asymmKeyType));
        }

        // The new handle overwrites whatever signKeyHandle held before. It is the value that sign,
        // signEX, verifySign and verifySignEX later pass to the toolkit.
        this.signKeyHandle = justoolkit.oJustoolkit.CRYPT_SetAsymmetricKey(asymmKeyType, publicKey, privateKey);
    }


    /**
     * 설정된 비대칭키로 원문에 대한 전자서명을 생성
     */
    public byte[] sign(int signAlg, byte[] plaindata) throws Exception, NullPointerException {
        // Key presence is checked first. Without a prior setSignatureKey call, even a valid code
        // with non-null data fails with USToolkitException.
        if (this.signKeyHandle == 0) {
            throw new USToolkitException("전자서명에 사용할 비대칭키가 존재하지 않습니다.");
        }

        // This is the genSignatureValue set minus 1100, fifteen codes in all, so 1100 is rejected
        // whenever the stored key is used.
        if (signAlg != 1111 && signAlg != 1112 && signAlg != 1113 && signAlg != 1114 && signAlg != 1115
                && signAlg != 1121 && signAlg != 1122 && signAlg != 1123 && signAlg != 1124 && signAlg != 1125
                && signAlg != 707 && signAlg != 702 && signAlg != 704 && signAlg != 732 && signAlg != 734) {
            throw new NoSuchAlgorithmException(String.valueOf(signAlg));
        }

        if (plaindata == null) {
            throw new NullPointerException("plain data to sign is null - 서명 대상 원문 값이 null 입니다.");
        }

        // Only the handle, the code and the data go to the toolkit; the key bytes themselves were
        // given once, in setSignatureKey.
        return justoolkit.oJustoolkit.CRYPT_Sign(this.signKeyHandle, signAlg, plaindata);
    }


    /**
     * 설정된 비대칭키로 서명 형식(signType)을 지정하여 전자서명을 생성
     */
    public byte[] signEX(int signAlg, int signType, byte[] plaindata) throws Exception, NullPointerException {
        if (this.signKeyHandle == 0) {
            throw new USToolkitException("전자서명에 사용할 비대칭키가 존재하지 않습니다.");
        }

        if (signAlg != 1111 && signAlg != 1112 && signAlg != 1113 && signAlg != 1114 && signAlg != 1115
                && signAlg != 1121 && signAlg != 1122 && signAlg != 1123 && signAlg != 1124 && signAlg != 1125
                && signAlg != 707 && signAlg != 702 && signAlg != 704 && signAlg != 732 && signAlg != 734) {
            throw new NoSuchAlgorithmException(String.valueOf(signAlg));
        }

        // signType accepts only 1101 or 1102. Any other value also raises
        // NoSuchAlgorithmException, with the signType value as its message.
        if (signType != 1101 && signType != 1102) {
            throw new NoSuchAlgorithmException(String.valueOf(signType));
        }

        if (plaindata == null) {
            throw new NullPointerException("plain data to sign is null - 서명 대상 원문 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CRYPT_SignEX(this.signKeyHandle, signAlg, signType, plaindata);
    }


    /**
     * 설정된 비대칭키로 원문에 대한 전자서명을 검증
     */
    public boolean verifySign(int signAlg, byte[] plaindata, byte[] signdata) throws USToolkitException, NullPointerException {
        // The missing-key message differs from sign's, but the rule is the same: no handle, no
        // call to the toolkit.
        if (this.signKeyHandle == 0) {
            throw new USToolkitException("전자서명 검증에 사용할 비대칭키가 존재하지 않습니다.");
        }

        // Same fifteen codes as sign, so a signature made with the stored key can be checked with
        // the same signAlg.
        if (signAlg != 1111 && signAlg != 1112 && signAlg != 1113 && signAlg != 1114 && signAlg != 1115
                && signAlg != 1121 && signAlg != 1122 && signAlg != 1123 && signAlg != 1124 && signAlg != 1125
                && signAlg != 707 && signAlg != 702 && signAlg != 704 && signAlg != 732 && signAlg != 734) {
            throw new NoSuchAlgorithmException(String.valueOf(signAlg));
        }
        if (plaindata == null) {
            throw new NullPointerException("plain data to sign is null - 서명 대상 원문 값이 null 입니다.");
        }
        if (signdata == null) {
            throw new NullPointerException("sign data is null - 서명 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CRYPT_VerifySign(this.signKeyHandle, signAlg, plaindata, signdata);
    }


    /**
     * 설정된 비대칭키로 서명 형식(signType)을 지정하여 전자서명을 검증
     */
    public boolean verifySignEX(int signAlg, int signType, byte[] plaindata, byte[] signdata) throws USToolkitException, NullPointerException {
        if (this.signKeyHandle == 0) {
            throw new USToolkitException("전자서명 검증에 사용할 비대칭키가 존재하지 않습니다.");
        }

        if (signAlg != 1111 && signAlg != 1112 && signAlg != 1113 && signAlg != 1114 && signAlg != 1115
                && signAlg != 1121 && signAlg != 1122 && signAlg != 1123 && signAlg != 1124 && signAlg != 1125
                && signAlg != 707 && signAlg != 702 && signAlg != 704 && signAlg != 732 && signAlg != 734) {
            throw new NoSuchAlgorithmException(String.valueOf(signAlg));
        }
        // Must match the signType used in signEX; only 1101 and 1102 pass.
        if (signType != 1101 && signType != 1102) {
            throw new NoSuchAlgorithmException(String.valueOf(signType));
        }
        if (plaindata == null) {
            throw new NullPointerException("plain data to sign is null - 서명 대상 원문 값이 null 입니다.");
        }
        if (signdata == null) {
            throw new NullPointerException("sign data is null - 서명 값이 null 입니다.");
        }

        return justoolkit.oJustoolkit.CRYPT_VerifySignEX(this.signKeyHandle, signAlg, signType, plaindata, signdata);
    }


    /**
     * 설정된 비대칭키를 해제
     */
    public void destroyKey() throws Exception {
        // With no key set this returns quietly, so calling destroyKey twice in a row releases the
        // handle only once.
        if (this.signKeyHandle == 0) {
            return;
        }

        justoolkit.oJustoolkit.CRYPT_DestroyKey(this.signKeyHandle);
        // The handle is reset after release, so later handle-based calls fail with
        // USToolkitException instead of passing a released handle to the toolkit.
        this.signKeyHandle = 0;
    }


    /**
     * The error accessors read state from the shared oJustoolkit instance, not from this object,
     * so read them right after the call that failed.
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

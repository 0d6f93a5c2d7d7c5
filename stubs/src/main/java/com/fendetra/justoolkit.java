/*
 * Implements the toolkit calls on Bouncy Castle and the JDK: hashes, symmetric and RSA encryption,
 * signatures over messages or ready digests, certificate field reading, chain checks with CRL or
 * OCSP, CMP issuance and revocation, time stamps and CMS structures. Work wrapped in call turns an
 * unrecorded exception into the given code, but lets an already recorded USToolkitException pass
 * unchanged. Some results stay in instance fields that later getters read: the last CMP issuance
 * or rr build for GetSignCert through GetCmpRetunrnValue, and the last enveloped IV and algorithm
 * for GetSymmIV and GetSymmAlgorithm. CERT_VerifyCertificate fails with error 1 unless
 * CERT_SetTrustRootCACert, CERT_SetCACert and the settings its flag reads were called first.
 */
package com.fendetra;

import com.fendetra.exception.USToolkitException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertConfirmContent;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertStatus;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.crmf.CertTemplateBuilder;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.ProtectedPKIMessageBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.DSAEncoding;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.ECGOST3410_2012Signer;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Hex;

/**
 * STAND-IN: a working replacement for the native toolkit binding that the com.fendetra.ust
 * classes call, written on Bouncy Castle and the JDK. It is not the original toolkit. It holds
 * only the members those classes call.
 * <br>
 * The caller creates it first: <code>justoolkit.oJustoolkit = new justoolkit();</code>
 * <br>
 * Handles: every long handle is a key into one map of live objects; 0 is never a live handle.
 * Errors: a failing call records a code, a message and a debug message (the cause) and throws
 * USToolkitException. Codes: 0 none, 1 bad input, 2 algorithm not done here, 3 check failed,
 * 4 server unreachable, 5 server refused.
 */
public class justoolkit {

	public static final int E_NONE = 0, E_INPUT = 1, E_ALG = 2, E_CHECK = 3, E_UNREACHABLE = 4, E_REFUSED = 5;

	/** The toolkit instance. It stays null until the caller creates the toolkit. */
	public static justoolkit oJustoolkit = null;

	/** Registered CA addresses (name=address), read from fendetraCA.properties on the classpath. */
	public static final Properties oFendetraCA = new Properties();

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		try (InputStream in = justoolkit.class.getResourceAsStream("/fendetraCA.properties")) {
			if (in != null) {
				oFendetraCA.load(in);
			}
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final Map<Long, Object> handles = new ConcurrentHashMap<>();
	private final AtomicLong lastHandle = new AtomicLong();

	private int lastErrorCode = E_NONE;
	private String lastError = "";
	private String lastDebugError = "";

	/* ------------------------------------------------------------------ */
	/* Errors and handles                                                   */
	/* ------------------------------------------------------------------ */

	/** Records the error and returns the exception for the caller to throw. */
	USToolkitException fail(int code, String message, Throwable cause) {
		lastErrorCode = code;
		lastError = message;
		lastDebugError = cause == null ? message : cause.toString();
		return new USToolkitException(message);
	}

	interface Job<T> {
		T run() throws Exception;
	}

	/** Runs job; a failure not yet recorded is recorded with code and message, its cause as the debug message. */
	<T> T call(int code, String message, Job<T> job) throws USToolkitException {
		try {
			return job.run();
		} catch (USToolkitException e) {
			throw e;
		} catch (Exception e) {
			throw fail(code, message, e);
		}
	}

	/** The table's entry for code, or error 2. */
	<T> T alg(Map<Integer, T> table, int code) throws USToolkitException {
		T value = table.get(code);
		if (value == null) {
			throw fail(E_ALG, "지원하지 않는 알고리즘입니다. - unsupported algorithm " + code, null);
		}
		return value;
	}

	long put(Object value) {
		long handle = lastHandle.incrementAndGet();
		handles.put(handle, value);
		return handle;
	}

	<T> T get(long handle, Class<T> type) throws USToolkitException {
		Object value = handles.get(handle);
		if (!type.isInstance(value)) {
			throw fail(E_INPUT, "유효하지 않은 핸들입니다. - invalid handle " + handle, null);
		}
		return type.cast(value);
	}

	void remove(long handle) {
		handles.remove(handle);
	}

	public int API_GetLastErrorCode() {
		return lastErrorCode;
	}

	public String API_GetLastError() {
		return lastError;
	}

	public String API_GetLastDebugError() {
		return lastDebugError;
	}

	/* ------------------------------------------------------------------ */
	/* Shared crypto: algorithm tables, keys, certificates                  */
	/* ------------------------------------------------------------------ */

	static final Map<Integer, String> HASH = Map.of(210, "MD5", 220, "SHA-1", 221, "SHA-256", 222, "SHA-384",
			223, "SHA-512", 230, "RIPEMD160");

	static final Map<Integer, String> SIGN = Map.ofEntries(Map.entry(1111, "SHA1withRSA"),
			Map.entry(1112, "SHA256withRSA"), Map.entry(1113, "SHA384withRSA"), Map.entry(1114, "SHA512withRSA"),
			Map.entry(1115, "RIPEMD160withRSA"), Map.entry(707, "MD5withRSA"), Map.entry(702, "MD2withRSA"),
			Map.entry(704, "MD4withRSA"), Map.entry(1121, "SHA1withECDSA"), Map.entry(1122, "SHA256withECDSA"),
			Map.entry(1123, "SHA384withECDSA"), Map.entry(1124, "SHA512withECDSA"),
			Map.entry(1125, "RIPEMD160withECDSA"), Map.entry(732, "GOST3411-2012-256withECGOST3410-2012-256"),
			Map.entry(734, "GOST3411-2012-512withECGOST3410-2012-512"));

	/** Symmetric algorithm: JCE name, mode, key and IV sizes, whether paddingType applies, OID in CMS. */
	record Symm(String name, String mode, int keySize, int ivSize, boolean padByType, String oid) {
	}

	static final Map<Integer, Symm> SYMM = Map.ofEntries(
			Map.entry(1011, new Symm("AES", "CBC", 16, 16, false, "2.16.840.1.101.3.4.1.2")),
			Map.entry(1012, new Symm("AES", "CBC", 24, 16, false, "2.16.840.1.101.3.4.1.22")),
			Map.entry(1013, new Symm("AES", "CBC", 32, 16, false, "2.16.840.1.101.3.4.1.42")),
			Map.entry(1014, new Symm("AES", "ECB", 16, 16, false, "2.16.840.1.101.3.4.1.1")),
			Map.entry(1021, new Symm("SEED", "CBC", 16, 16, false, "1.2.410.200004.1.4")),
			Map.entry(1023, new Symm("SEED", "CBC", 16, 16, true, "1.2.410.200004.1.4")),
			Map.entry(1022, new Symm("SEED", "ECB", 16, 16, false, "1.2.410.200004.1.3")),
			Map.entry(1024, new Symm("SEED", "ECB", 16, 16, true, "1.2.410.200004.1.3")),
			Map.entry(1031, new Symm("DES", "CBC", 8, 8, false, "1.3.14.3.2.7")),
			Map.entry(1033, new Symm("DES", "CBC", 8, 8, true, "1.3.14.3.2.7")),
			Map.entry(1032, new Symm("DES", "ECB", 8, 8, false, "1.3.14.3.2.6")),
			Map.entry(1034, new Symm("DES", "ECB", 8, 8, true, "1.3.14.3.2.6")),
			Map.entry(1041, new Symm("DESede", "CBC", 24, 8, false, "1.2.840.113549.3.7")),
			Map.entry(1043, new Symm("DESede", "CBC", 24, 8, true, "1.2.840.113549.3.7")),
			Map.entry(1042, new Symm("DESede", "ECB", 24, 8, false, "1.3.14.3.2.17")),
			Map.entry(1044, new Symm("DESede", "ECB", 24, 8, true, "1.3.14.3.2.17")));

	static final Map<Integer, String> PADDING = Map.of(21, "PKCS5Padding", 23, "NoPadding", 24, "ISO10126Padding",
			26, "ZeroBytePadding");

	/** Private-key encryption (encPriKeyAlg): the PBES2 cipher. */
	static final Map<Integer, ASN1ObjectIdentifier> KEY_ENC = Map.of(430, KISAObjectIdentifiers.id_seedCBC,
			440, PKCSObjectIdentifiers.des_EDE3_CBC, 460, NISTObjectIdentifiers.id_aes128_CBC,
			461, NISTObjectIdentifiers.id_aes256_CBC);

	/** Key type: generator algorithm and its size in bits or its curve. */
	record KeyType(String algorithm, int bits, String curve) {
	}

	static final Map<Integer, KeyType> KEY_TYPE = Map.ofEntries(Map.entry(511, new KeyType("RSA", 1024, null)),
			Map.entry(512, new KeyType("RSA", 2048, null)), Map.entry(513, new KeyType("RSA", 3072, null)),
			Map.entry(514, new KeyType("RSA", 4096, null)), Map.entry(531, new KeyType("DSA", 1024, null)),
			Map.entry(532, new KeyType("DSA", 2048, null)), Map.entry(533, new KeyType("DSA", 3072, null)),
			Map.entry(543, new KeyType("EC", 256, "P-256")), Map.entry(544, new KeyType("EC", 384, "P-384")),
			Map.entry(546, new KeyType("EC", 521, "P-521")),
			Map.entry(552, new KeyType("ECGOST3410-2012", 256, "Tc26-Gost-3410-12-256-paramSetA")),
			Map.entry(562, new KeyType("ECGOST3410-2012", 512, "Tc26-Gost-3410-12-512-paramSetA")));

	/** A new key pair of keyType. */
	KeyPair keyPair(int keyType) throws USToolkitException {
		KeyType type = alg(KEY_TYPE, keyType);
		return call(E_ALG, "키 쌍을 생성할 수 없습니다. - cannot generate key pair " + keyType, () -> {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(type.algorithm(), "BC");
			if (type.curve() == null) {
				generator.initialize(type.bits());
			} else {
				generator.initialize(new ECGenParameterSpec(type.curve()));
			}
			return generator.generateKeyPair();
		});
	}

	/** A JCE cipher for encAlg; paddingType applies to the PAD_PADDING codes, PKCS#5 to the others. */
	Cipher cipher(int encAlg, int paddingType, int mode, byte[] key, byte[] iv) throws Exception {
		Symm symm = alg(SYMM, encAlg);
		String padding = symm.padByType() ? alg(PADDING, paddingType) : "PKCS5Padding";
		Cipher cipher = Cipher.getInstance(symm.name() + "/" + symm.mode() + "/" + padding, "BC");
		SecretKeySpec keySpec = new SecretKeySpec(key, symm.name());
		if (symm.mode().equals("ECB")) {
			cipher.init(mode, keySpec);
		} else {
			cipher.init(mode, keySpec, new IvParameterSpec(iv));
		}
		return cipher;
	}

	/** The JCE signature name for signAlg; 1100 is SHA-256 with the key's own algorithm. */
	String signName(int signAlg, Key key) throws USToolkitException {
		if (signAlg != 1100) {
			return alg(SIGN, signAlg);
		}
		String keyAlg = key.getAlgorithm().toUpperCase();
		if (isGost(key)) {
			return SIGN.get(((ECKey) key).getParams().getOrder().bitLength() > 256 ? 734 : 732);
		}
		return keyAlg.startsWith("EC") ? "SHA256withECDSA" : "SHA256with" + keyAlg;
	}

	static byte[] sign(String name, PrivateKey key, byte[] data) throws Exception {
		java.security.Signature signature = java.security.Signature.getInstance(name, "BC");
		signature.initSign(key);
		signature.update(data);
		return isGost(key) ? gost(key, signature.sign(), true) : signature.sign();
	}

	/** False when the signature does not match, or is not even a signature of that kind. */
	static boolean verify(String name, PublicKey key, byte[] data, byte[] signatureValue) throws Exception {
		java.security.Signature signature = java.security.Signature.getInstance(name, "BC");
		signature.initVerify(key);
		signature.update(data);
		try {
			return signature.verify(isGost(key) ? gost(key, signatureValue, false) : signatureValue);
		} catch (SignatureException | IllegalArgumentException e) {
			return false;
		}
	}

	static boolean isGost(Key key) {
		return key.getAlgorithm().toUpperCase().contains("GOST");
	}

	/** A GOST signature value: the JCE's s then r to DER r,s (toDer), or back. */
	static byte[] gost(Key key, byte[] value, boolean toDer) throws IOException {
		BigInteger order = ((ECKey) key).getParams().getOrder();
		DSAEncoding from = toDer ? PlainDSAEncoding.INSTANCE : StandardDSAEncoding.INSTANCE;
		DSAEncoding to = toDer ? StandardDSAEncoding.INSTANCE : PlainDSAEncoding.INSTANCE;
		BigInteger[] pair = from.decode(order, value);
		return to.encode(order, pair[1], pair[0]);
	}

	/** DER SubjectPublicKeyInfo to a key. */
	static PublicKey publicKey(byte[] der) throws IOException {
		return BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(der));
	}

	/** DER PKCS#8 PrivateKeyInfo to a key. */
	static PrivateKey privateKey(byte[] der) throws IOException {
		return BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(der));
	}

	/** A DER X.509 certificate; one that does not parse is error 1. */
	X509Certificate cert(byte[] der) throws USToolkitException {
		return call(E_INPUT, "인증서 형식이 잘못되었습니다. - malformed certificate", () -> (X509Certificate) CertificateFactory
				.getInstance("X.509", "BC").generateCertificate(new ByteArrayInputStream(der)));
	}

	static char[] chars(byte[] password) {
		return new String(password, StandardCharsets.UTF_8).toCharArray();
	}

	/** Opens a DER EncryptedPrivateKeyInfo with the password; a wrong password is error 1. */
	PrivateKey openKey(byte[] encryptedKey, byte[] password) throws USToolkitException {
		return call(E_INPUT, "개인키 비밀번호가 틀렸거나 개인키가 잘못되었습니다. - wrong password or malformed private key",
				() -> BouncyCastleProvider.getPrivateKey(new PKCS8EncryptedPrivateKeyInfo(encryptedKey)
						.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider("BC")
								.build(chars(password)))));
	}

	/** Encrypts a private key with the password: DER EncryptedPrivateKeyInfo, PBES2 under encPriKeyAlg. */
	byte[] sealKey(PrivateKey key, byte[] password, int encPriKeyAlg) throws USToolkitException {
		ASN1ObjectIdentifier cipherOid = alg(KEY_ENC, encPriKeyAlg);
		return call(E_INPUT, "개인키 암호화에 실패했습니다. - private key encryption failed",
				() -> new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(key.getEncoded()))
						.build(new JcePKCSPBEOutputEncryptorBuilder(cipherOid).setProvider("BC").build(chars(password)))
						.getEncoded());
	}

	/* ------------------------------------------------------------------ */
	/* Transport: HTTP and LDAP                                             */
	/* ------------------------------------------------------------------ */

	/**
	 * GET (body null) or POST of body to url; the answer's body. No answer is error 4, an answer
	 * other than 2xx error 5.
	 */
	byte[] http(String url, String contentType, byte[] body) throws USToolkitException {
		int status;
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			status = connection.getResponseCode();
			try (InputStream in = status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null) {
					in.transferTo(answer);
				}
			}
		} catch (IOException e) {
			throw fail(E_UNREACHABLE, "서버에 연결할 수 없습니다. - no answer from " + url, e);
		}
		if (status / 100 != 2) {
			throw fail(E_REFUSED, "서버가 요청을 거부했습니다. - " + url + " answered " + status + " "
					+ answer.toString(StandardCharsets.UTF_8), null);
		}
		return answer.toByteArray();
	}

	/** POST of DER to http://ip:port/ with the content type that tells the stand-in's services apart. */
	byte[] post(String ip, int port, String contentType, byte[] body) throws USToolkitException {
		return http("http://" + ip + ":" + port + "/", contentType, body);
	}

	static final Map<Integer, String> LDAP_ATTRIBUTE = Map.of(91, "userCertificate;binary", 92,
			"cACertificate;binary", 93, "certificateRevocationList;binary", 94, "authorityRevocationList;binary", 95,
			"crossCertificatePair;binary");

	/* ------------------------------------------------------------------ */
	/* UTIL                                                                 */
	/* ------------------------------------------------------------------ */

	public String UTIL_BinToHexString(byte[] data) {
		return Hex.toHexString(data).toUpperCase();
	}

	public byte[] UTIL_HexStringToBin(String hex) throws USToolkitException {
		if (hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
			throw fail(E_INPUT, "잘못된 Hex 문자열입니다. - malformed hex string", null);
		}
		return Hex.decode(hex);
	}

	public byte[] UTIL_HPPTDownloadFile(String url) throws USToolkitException {
		return http(url, null, null);
	}

	/** The first value of searchType's attribute at the entry whose DN is searchStr. */
	public byte[] UTIL_GetDataFromLDAP(String ip, int port, int searchType, String searchStr)
			throws USToolkitException {
		String attributeName = alg(LDAP_ATTRIBUTE, searchType);
		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, "ldap://" + ip + ":" + port);
		environment.put("com.sun.jndi.ldap.connect.timeout", "10000");
		try {
			InitialDirContext context = new InitialDirContext(environment);
			try {
				Attribute attribute = context.getAttributes(searchStr, new String[] { attributeName })
						.get(attributeName);
				if (attribute == null || attribute.size() == 0) {
					throw fail(E_INPUT, "LDAP 항목에 값이 없습니다. - no " + attributeName + " at " + searchStr, null);
				}
				return (byte[]) attribute.get(0);
			} finally {
				context.close();
			}
		} catch (CommunicationException e) {
			throw fail(E_UNREACHABLE, "LDAP 서버에 연결할 수 없습니다. - no answer from " + ip + ":" + port, e);
		} catch (NamingException e) {
			throw fail(E_INPUT, "LDAP 항목을 찾을 수 없습니다. - cannot read " + searchStr, e);
		}
	}

	/* ------------------------------------------------------------------ */
	/* CRYPT                                                                */
	/* ------------------------------------------------------------------ */

	public byte[] CRYPT_GenerateHASH(int hashAlg, byte[] data) throws USToolkitException {
		String name = alg(HASH, hashAlg);
		return call(E_ALG, "해시 생성에 실패했습니다. - hashing failed",
				() -> MessageDigest.getInstance(name, "BC").digest(data));
	}

	public boolean CRYPT_VerifyHASH(int hashAlg, byte[] data, byte[] hash) throws USToolkitException {
		return MessageDigest.isEqual(CRYPT_GenerateHASH(hashAlg, data), hash);
	}

	/** A file that cannot be read is error 1. */
	public byte[] CRYPT_GenerateHASHFile(int hashAlg, String file) throws USToolkitException {
		return CRYPT_GenerateHASH(hashAlg, call(E_INPUT, "파일을 읽을 수 없습니다. - cannot read file " + file,
				() -> Files.readAllBytes(Path.of(file))));
	}

	/** A random key and IV of encAlg's sizes. */
	public long CRYPT_GenerateKey(int encAlg, int paddingType) throws USToolkitException {
		Symm symm = alg(SYMM, encAlg);
		return CRYPT_SetSymmetricKey(encAlg, paddingType, random(symm.keySize()), random(symm.ivSize()));
	}

	private static byte[] random(int size) {
		byte[] bytes = new byte[size];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}

	/** A symmetric key handle's object. */
	record SymmKey(int encAlg, int paddingType, byte[] key, byte[] iv) {
	}

	public long CRYPT_GenerateKeyPair(int keyType) throws USToolkitException {
		return put(keyPair(keyType));
	}

	/** 81 key, 82 IV of a symmetric key; 83 private key (DER PKCS#8), 84 public key (DER SubjectPublicKeyInfo). */
	public byte[] CRYPT_GetKey(long handle, int part) throws USToolkitException {
		if (part == 81 || part == 82) {
			SymmKey symmKey = get(handle, SymmKey.class);
			return part == 81 ? symmKey.key() : symmKey.iv();
		}
		KeyPair pair = get(handle, KeyPair.class);
		Key key = part == 83 ? pair.getPrivate() : part == 84 ? pair.getPublic() : null;
		if (key == null) {
			throw fail(E_INPUT, "요청한 키가 없습니다. - no key part " + part, null);
		}
		return key.getEncoded();
	}

	public void CRYPT_DestroyKey(long handle) throws USToolkitException {
		remove(handle);
	}

	public long CRYPT_SetSymmetricKey(int encAlg, int paddingType, byte[] key, byte[] iv) throws USToolkitException {
		alg(SYMM, encAlg);
		return put(new SymmKey(encAlg, paddingType, key, iv));
	}

	public byte[] CRYPT_Encrypt(long handle, byte[] data) throws USToolkitException {
		return symmetric(handle, Cipher.ENCRYPT_MODE, data);
	}

	public byte[] CRYPT_Decrypt(long handle, byte[] data) throws USToolkitException {
		return symmetric(handle, Cipher.DECRYPT_MODE, data);
	}

	private byte[] symmetric(long handle, int mode, byte[] data) throws USToolkitException {
		SymmKey key = get(handle, SymmKey.class);
		return doFinal(mode, () -> cipher(key.encAlg(), key.paddingType(), mode, key.key(), key.iv()), data);
	}

	/** The cipher's doFinal over data; a failure is error 1 when encrypting, 3 (undecryptable) when decrypting. */
	private byte[] doFinal(int mode, Job<Cipher> cipher, byte[] data) throws USToolkitException {
		return mode == Cipher.ENCRYPT_MODE
				? call(E_INPUT, "암호화에 실패했습니다. - encryption failed", () -> cipher.run().doFinal(data))
				: call(E_CHECK, "복호화에 실패했습니다. - decryption failed", () -> cipher.run().doFinal(data));
	}

	/** Either half may be null. */
	public long CRYPT_SetAsymmetricKey(int keyType, byte[] publicKey, byte[] privateKey) throws USToolkitException {
		alg(KEY_TYPE, keyType);
		return put(call(E_INPUT, "키 형식이 잘못되었습니다. - malformed key", () -> new KeyPair(
				publicKey == null ? null : publicKey(publicKey), privateKey == null ? null : privateKey(privateKey))));
	}

	public byte[] CRYPT_AsymmEncrypt(long handle, int encMode, byte[] data) throws USToolkitException {
		return asymmetric(encMode, Cipher.ENCRYPT_MODE, get(handle, KeyPair.class).getPublic(), data);
	}

	public byte[] CRYPT_AsymmDecrypt(long handle, int encMode, byte[] data) throws USToolkitException {
		return asymmetric(encMode, Cipher.DECRYPT_MODE, get(handle, KeyPair.class).getPrivate(), data);
	}

	public byte[] CRYPT_AsymmEncryptWithCert(int encMode, byte[] kmCert, byte[] data) throws USToolkitException {
		return asymmetric(encMode, Cipher.ENCRYPT_MODE, cert(kmCert).getPublicKey(), data);
	}

	public byte[] CRYPT_AsymmDecryptWithCert(int encMode, byte[] password, byte[] kmCert, byte[] kmPrikey,
			byte[] data) throws USToolkitException {
		return asymmetric(encMode, Cipher.DECRYPT_MODE, openKey(kmPrikey, password), data);
	}

	/** Public-key encryption mode: the JCE cipher. */
	static final Map<Integer, String> ASYMM = Map.of(31, "RSA/NONE/PKCS1Padding", 32,
			"RSA/NONE/OAEPWithSHA1AndMGF1Padding", 33, "RSA/NONE/OAEPWithSHA256AndMGF1Padding");

	/** Encrypts or decrypts under encMode with an RSA key; other keys are error 2. */
	private byte[] asymmetric(int encMode, int mode, Key key, byte[] data) throws USToolkitException {
		String name = alg(ASYMM, encMode);
		if (key != null && !key.getAlgorithm().equals("RSA")) {
			throw fail(E_ALG, "RSA 키로만 암호화할 수 있습니다. - public-key encryption needs an RSA key", null);
		}
		return doFinal(mode, () -> {
			Cipher cipher = Cipher.getInstance(name, "BC");
			cipher.init(mode, key);
			return cipher;
		}, data);
	}

	/** The handle holds the peer's public key and one's own private key. */
	public byte[] CRYPT_ECDHKeyAgreement(long handle, int keyType) throws USToolkitException {
		KeyPair pair = get(handle, KeyPair.class);
		return call(E_INPUT, "키 분배에 실패했습니다. - key agreement failed", () -> {
			KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "BC");
			agreement.init(pair.getPrivate());
			agreement.doPhase(pair.getPublic(), true);
			return agreement.generateSecret();
		});
	}

	public byte[] CRYPT_GenSignatureValue(int signAlg, byte[] password, byte[] signCert, byte[] signPrikey,
			byte[] data) throws USToolkitException {
		PrivateKey key = openKey(signPrikey, password);
		return signWith(signName(signAlg, key), key, data, false);
	}

	/** Signs hash, the message's digest under hashAlg, with the key's algorithm. */
	public byte[] CRYPT_GenSignatureValueWithDigest(byte[] password, byte[] signCert, byte[] signPrikey, int hashAlg,
			byte[] hash) throws USToolkitException {
		PrivateKey key = openKey(signPrikey, password);
		String own = signName(1100, key);
		return signWith(alg(HASH, hashAlg).replace("-", "") + own.substring(own.indexOf("with")), key, hash, true);
	}

	public boolean CRYPT_VerifySignatureValue(int signAlg, byte[] signCert, byte[] data, byte[] signatureValue)
			throws USToolkitException {
		PublicKey key = cert(signCert).getPublicKey();
		return verifyWith(signName(signAlg, key), key, data, false, signatureValue);
	}

	/** True when the signature is one of the certificate key's family (RSA, ECDSA, GOST, ...) with any hash. */
	public boolean CRYPT_VerifySignatureValue_NoAlgorithmInfo(byte[] signCert, byte[] data, byte[] signatureValue)
			throws USToolkitException {
		PublicKey key = cert(signCert).getPublicKey();
		String own = signName(1100, key), family = own.substring(own.indexOf("with"));
		for (String name : SIGN.values()) {
			if (name.endsWith(family) && verifyWith(name, key, data, false, signatureValue)) {
				return true;
			}
		}
		return verifyWith(own, key, data, false, signatureValue);
	}

	public byte[] CRYPT_Sign(long handle, int signAlg, byte[] data) throws USToolkitException {
		return CRYPT_SignEX(handle, signAlg, 1101, data);
	}

	/** signType 1101: data is the message; 1102: data is its digest under signAlg's hash. */
	public byte[] CRYPT_SignEX(long handle, int signAlg, int signType, byte[] data) throws USToolkitException {
		PrivateKey key = get(handle, KeyPair.class).getPrivate();
		return signWith(signName(signAlg, key), key, data, signType == 1102);
	}

	public boolean CRYPT_VerifySign(long handle, int signAlg, byte[] data, byte[] signatureValue)
			throws USToolkitException {
		return CRYPT_VerifySignEX(handle, signAlg, 1101, data, signatureValue);
	}

	public boolean CRYPT_VerifySignEX(long handle, int signAlg, int signType, byte[] data, byte[] signatureValue)
			throws USToolkitException {
		PublicKey key = get(handle, KeyPair.class).getPublic();
		return verifyWith(signName(signAlg, key), key, data, signType == 1102, signatureValue);
	}

	/** name's signature of data; with digest, data is already the message's digest under name's hash. */
	private byte[] signWith(String name, PrivateKey key, byte[] data, boolean digest) throws USToolkitException {
		return call(E_INPUT, "서명에 실패했습니다. - signing failed",
				() -> digest ? digestSigner(name, key, data).generateSignature() : sign(name, key, data));
	}

	/** Whether signatureValue is name's signature of data (of the message data is the digest of, with digest). */
	private boolean verifyWith(String name, PublicKey key, byte[] data, boolean digest, byte[] signatureValue)
			throws USToolkitException {
		return call(E_INPUT, "서명을 검증할 수 없습니다. - cannot verify signature",
				() -> digest ? digestSigner(name, key, data).verifySignature(signatureValue)
						: verify(name, key, data, signatureValue));
	}

	/**
	 * A signer fed with digest, a message's hash under name's hash, whose signature is name's signature of
	 * that message: RSA PKCS#1 v1.5 over the DigestInfo, ECDSA and GOST DER r,s.
	 */
	private Signer digestSigner(String name, Key key, byte[] digest) throws Exception {
		String hash = name.substring(0, name.indexOf("with"));
		Signer signer;
		if (name.endsWith("withRSA")) {
			signer = new RSADigestSigner(new NullDigest(),
					new DefaultDigestAlgorithmIdentifierFinder().find(hash).getAlgorithm());
		} else if (name.endsWith("withECDSA")) {
			signer = new DSADigestSigner(new ECDSASigner(), new NullDigest());
		} else if (hash.startsWith("GOST3411")) {
			signer = new DSADigestSigner(new ECGOST3410_2012Signer(), new NullDigest());
		} else {
			throw fail(E_ALG, "해시 값 서명을 지원하지 않는 알고리즘입니다. - no digest signing for " + name, null);
		}
		boolean signing = key instanceof PrivateKey;
		signer.init(signing, signing ? PrivateKeyFactory.createKey(key.getEncoded())
				: PublicKeyFactory.createKey(key.getEncoded()));
		signer.update(digest, 0, digest.length);
		return signer;
	}

	/* ------------------------------------------------------------------ */
	/* CERT                                                                 */
	/* ------------------------------------------------------------------ */

	public long CERT_Init(byte[] cert) throws USToolkitException {
		return put(cert(cert));
	}

	public void CERT_Finalize(long handle) throws USToolkitException {
		remove(handle);
	}

	/** The certificate held under handle. */
	X509Certificate cert(long handle) throws USToolkitException {
		return get(handle, X509Certificate.class);
	}

	public String CERT_GetVersion(long handle) throws USToolkitException {
		return "V" + cert(handle).getVersion();
	}

	public String CERT_GetSerial(long handle) throws USToolkitException {
		return cert(handle).getSerialNumber().toString(16).toUpperCase();
	}

	public String CERT_GetSignatureAlgorithm(long handle) throws USToolkitException {
		return cert(handle).getSigAlgName();
	}

	public String CERT_GetIssuerDN(long handle) throws USToolkitException {
		return cert(handle).getIssuerX500Principal().getName();
	}

	static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

	public String CERT_GetCertValidityNotBefore(long handle) throws USToolkitException {
		return UTC.format(cert(handle).getNotBefore().toInstant());
	}

	public String CERT_GetCertValidityNotAfter(long handle) throws USToolkitException {
		return UTC.format(cert(handle).getNotAfter().toInstant());
	}

	public String CERT_GetSubjectDN(long handle) throws USToolkitException {
		return cert(handle).getSubjectX500Principal().getName();
	}

	public String CERT_GetPublicKeyAlgorithm(long handle) throws USToolkitException {
		return cert(handle).getPublicKey().getAlgorithm();
	}

	/** The subjectPublicKey itself (the RSAPublicKey or the point), in hex. */
	public String CERT_GetPublicKeyInfo(long handle) throws USToolkitException {
		return UTIL_BinToHexString(
				SubjectPublicKeyInfo.getInstance(CERT_GetPublicKey(handle)).getPublicKeyData().getBytes());
	}

	/** KeyID=hex, and where the extension has them Issuer=names, Serial=hex. */
	public String CERT_GetAuthorityKeyIdentifierInfo(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.authorityKeyIdentifier, value -> {
			AuthorityKeyIdentifier aki = AuthorityKeyIdentifier.getInstance(value);
			return "KeyID=" + UTIL_BinToHexString(aki.getKeyIdentifier()) + (aki.getAuthorityCertIssuer() == null ? ""
					: ", Issuer=" + names(aki.getAuthorityCertIssuer()) + ", Serial="
							+ aki.getAuthorityCertSerialNumber().toString(16).toUpperCase());
		}, "");
	}

	public String CERT_GetAuthorityKeyIdentifier(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.authorityKeyIdentifier,
				value -> UTIL_BinToHexString(AuthorityKeyIdentifier.getInstance(value).getKeyIdentifier()), "");
	}

	public String CERT_GetSubjectKeyIdentifier(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.subjectKeyIdentifier,
				value -> UTIL_BinToHexString(ASN1OctetString.getInstance(value).getOctets()), "");
	}

	public String CERT_GetSubjectAltName(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.subjectAlternativeName, value -> names(GeneralNames.getInstance(value)), "");
	}

	public String CERT_GetSubjectAltName_RealName(long handle) throws USToolkitException {
		ASN1Sequence vid = vid(cert(handle));
		return vid == null ? "" : ((ASN1String) vid.getObjectAt(0)).getString();
	}

	public String CERT_GetCRLDP(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.cRLDistributionPoints, justoolkit::crlDP, "");
	}

	/** The full names of the distribution points. */
	static String crlDP(ASN1Encodable value) throws Exception {
		StringJoiner text = new StringJoiner(", ");
		for (DistributionPoint point : CRLDistPoint.getInstance(value).getDistributionPoints()) {
			DistributionPointName name = point.getDistributionPoint();
			if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
				text.add(names(GeneralNames.getInstance(name.getName())));
			}
		}
		return text.toString();
	}

	static final String[] KEY_USAGE = { "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
			"keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	public String CERT_GetKeyUsage(long handle) throws USToolkitException {
		boolean[] bits = cert(handle).getKeyUsage();
		return bits == null ? ""
				: IntStream.range(0, bits.length).filter(i -> bits[i]).mapToObj(i -> KEY_USAGE[i])
						.collect(Collectors.joining(", "));
	}

	public String CERT_GetCertPolicy(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.certificatePolicies, value -> policies(value, null), "");
	}

	public String CERT_GetCertCPS(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.certificatePolicies,
				value -> policies(value, PolicyQualifierId.id_qt_cps), "");
	}

	public String CERT_GetCertUserNotice(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.certificatePolicies,
				value -> policies(value, PolicyQualifierId.id_qt_unotice), "");
	}

	/** The policies' OIDs (qualifier null), or the text of their qualifiers of that kind (CPS URI, notice text). */
	static String policies(ASN1Encodable value, ASN1ObjectIdentifier qualifier) {
		StringJoiner text = new StringJoiner(", ");
		for (PolicyInformation policy : CertificatePolicies.getInstance(value).getPolicyInformation()) {
			if (qualifier == null) {
				text.add(policy.getPolicyIdentifier().getId());
			} else if (policy.getPolicyQualifiers() != null) {
				for (ASN1Encodable item : policy.getPolicyQualifiers()) {
					PolicyQualifierInfo info = PolicyQualifierInfo.getInstance(item);
					if (info.getPolicyQualifierId().equals(qualifier)) {
						text.add(info.getQualifier() instanceof ASN1String uri ? uri.getString()
								: UserNotice.getInstance(info.getQualifier()).getExplicitText().getString());
					}
				}
			}
		}
		return text.toString();
	}

	public String CERT_GetAuthorityInformationAccess(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.authorityInfoAccess, value -> access(value, false), "");
	}

	public String CERT_GetOCSPAddr(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.authorityInfoAccess, value -> access(value, true), "");
	}

	/** The access descriptions as OCSP=location or caIssuers=location, or only the OCSP locations. */
	static String access(ASN1Encodable value, boolean ocspOnly) throws Exception {
		StringJoiner text = new StringJoiner(", ");
		for (AccessDescription access : AuthorityInformationAccess.getInstance(value).getAccessDescriptions()) {
			boolean ocsp = access.getAccessMethod().equals(AccessDescription.id_ad_ocsp);
			if (ocsp || !ocspOnly) {
				text.add((ocspOnly ? "" : ocsp ? "OCSP=" : "caIssuers=")
						+ names(new GeneralNames(access.getAccessLocation())));
			}
		}
		return text.toString();
	}

	/** The names joined by ", ": URIs as written, directory names RFC 2253, an otherName as OID=its first value. */
	static String names(GeneralNames names) throws Exception {
		StringJoiner text = new StringJoiner(", ");
		for (GeneralName name : names.getNames()) {
			if (name.getTagNo() == GeneralName.otherName) {
				OtherName other = OtherName.getInstance(name.getName());
				text.add(other.getTypeID() + "=" + (other.getValue() instanceof ASN1Sequence sequence
						? sequence.getObjectAt(0) : other.getValue()));
			} else {
				text.add(name.getTagNo() == GeneralName.directoryName
						? new X500Principal(name.getName().toASN1Primitive().getEncoded()).getName()
						: name.getName().toString());
			}
		}
		return text.toString();
	}

	public String CERT_GetBasicConstraints(long handle) throws USToolkitException {
		return ext(cert(handle), Extension.basicConstraints, value -> {
			BasicConstraints constraints = BasicConstraints.getInstance(value);
			return "CA=" + constraints.isCA() + (constraints.getPathLenConstraint() == null ? ""
					: ", PathLength=" + constraints.getPathLenConstraint());
		}, "");
	}

	public int CERT_GetIsCA(long handle) throws USToolkitException {
		return cert(handle).getBasicConstraints() >= 0 ? 1 : 0;
	}

	public int CERT_GetPathLength(long handle) throws USToolkitException {
		int pathLength = cert(handle).getBasicConstraints();
		return pathLength == Integer.MAX_VALUE ? -1 : pathLength;
	}

	/** The KEY_TYPE code of the key's algorithm and size (modulus, p, or curve order); none is error 2. */
	public int CERT_GetPublicKeyAlgorithmType(long handle) throws USToolkitException {
		PublicKey key = cert(handle).getPublicKey();
		int bits = key instanceof RSAKey rsa ? rsa.getModulus().bitLength()
				: key instanceof DSAKey dsa ? dsa.getParams().getP().bitLength()
				: key instanceof ECKey ec ? ec.getParams().getOrder().bitLength() : 0;
		for (Map.Entry<Integer, KeyType> type : KEY_TYPE.entrySet()) {
			if (type.getValue().algorithm().equals(key.getAlgorithm()) && type.getValue().bits() == bits) {
				return type.getKey();
			}
		}
		throw fail(E_ALG, "지원하지 않는 공개키 알고리즘입니다. - unsupported key " + key.getAlgorithm() + " " + bits, null);
	}

	public byte[] CERT_GetPublicKey(long handle) throws USToolkitException {
		return cert(handle).getPublicKey().getEncoded();
	}

	interface Parse<T> {
		T of(ASN1Encodable value) throws Exception;
	}

	/** parse of the certificate's extension oid, or absent where it lacks it; one that does not parse is error 1. */
	<T> T ext(X509Certificate cert, ASN1ObjectIdentifier oid, Parse<T> parse, T absent) throws USToolkitException {
		return call(E_INPUT, "인증서 확장 필드 형식이 잘못되었습니다. - malformed extension " + oid, () -> {
			Extension extension = new JcaX509CertificateHolder(cert).getExtension(oid);
			return extension == null ? absent : parse.of(extension.getParsedValue());
		});
	}

	/** The VID otherName's value, SEQUENCE { realName, SEQUENCE OF SEQUENCE { hashAlg, virtualID } }, or null. */
	ASN1Sequence vid(X509Certificate cert) throws USToolkitException {
		return ext(cert, Extension.subjectAlternativeName, value -> Arrays.stream(GeneralNames.getInstance(value).getNames())
				.filter(name -> name.getTagNo() == GeneralName.otherName)
				.map(name -> OtherName.getInstance(name.getName()))
				.filter(other -> other.getTypeID().getId().equals("1.2.410.200004.10.1.1"))
				.map(other -> ASN1Sequence.getInstance(other.getValue())).findFirst().orElse(null), null);
	}

	/** True where a virtualID equals hashAlg(hashAlg(IDNumber || R)); a certificate without VID is error 1. */
	public boolean CERT_VerifyVID(byte[] cert, byte[] vidRandom, String IDNumber) throws USToolkitException {
		ASN1Sequence vid = vid(cert(cert));
		if (vid == null) {
			throw fail(E_INPUT, "인증서에 VID가 없습니다. - no VID in the certificate", null);
		}
		return call(E_INPUT, "VID 형식이 잘못되었습니다. - malformed VID", () -> {
			for (ASN1Encodable item : ASN1Sequence.getInstance(vid.getObjectAt(1))) {
				ASN1Sequence virtualID = ASN1Sequence.getInstance(item);
				MessageDigest digest = MessageDigest.getInstance(
						AlgorithmIdentifier.getInstance(virtualID.getObjectAt(0)).getAlgorithm().getId(), "BC");
				digest.update(IDNumber.getBytes(StandardCharsets.UTF_8));
				digest.update(vidRandom);
				if (Arrays.equals(digest.digest(digest.digest()),
						ASN1BitString.getInstance(virtualID.getObjectAt(1)).getOctets())) {
					return true;
				}
			}
			return false;
		});
	}

	/** CERT_VerifyVID with R taken out of vidRandom, an EnvelopedData to the KM certificate. */
	public boolean CERT_VerifyEnvelopeVID(byte[] kmCert, byte[] kmPrikey, byte[] kmPriKeyPassword, byte[] cert,
			byte[] vidRandom, String IDNumber) throws USToolkitException {
		return CERT_VerifyVID(cert, CMS_DecEnvelopedData(kmPriKeyPassword, kmCert, kmPrikey, vidRandom), IDNumber);
	}

	/** Path validation settings: the root, the issuing CA under it, flagData by flag. */
	private X509Certificate rootCA, issuingCA;
	private final Map<Integer, byte[]> verifyEnv = new ConcurrentHashMap<>();
	/** OCSP servers by flag: { ip, port } or, for a signed request, { ip, port, cert, encrypted key, password }. */
	private final Map<Integer, Object[]> ocspServers = new ConcurrentHashMap<>();

	public boolean CERT_SetTrustRootCACert(byte[] trustRootCACert) throws USToolkitException {
		issuingCA = cert(trustRootCACert);
		return true;
	}

	public boolean CERT_SetCACert(byte[] caCert) throws USToolkitException {
		rootCA = cert(caCert);
		return true;
	}

	public boolean CERT_SetCertVerifyEnv(int certVerifyFlag, byte[] flagData) throws USToolkitException {
		verifyEnv.put(certVerifyFlag, flagData);
		return true;
	}

	public boolean CERT_SetCertVerifyEnvOCSP(int certVerifyFlag, byte[] reqCertPassword, byte[] ocspSignCert,
			byte[] ocspSignEncPrikey, String ocspSvrIP, int ocspPort) throws USToolkitException {
		ocspServers.put(certVerifyFlag,
				new Object[] { ocspSvrIP, ocspPort, ocspSignCert, ocspSignEncPrikey, reqCertPassword });
		return true;
	}

	public boolean CERT_SetCertVerifyEnvExternal(int certVerifyFlag, String externalSvrIP, int externalPort)
			throws USToolkitException {
		ocspServers.put(certVerifyFlag, new Object[] { externalSvrIP, externalPort });
		return true;
	}

	/** A setting the flag needs; one nobody set is error 1. */
	<T> T setting(T value, String name) throws USToolkitException {
		if (value == null) {
			throw fail(E_INPUT, "인증서 검증 환경이 설정되지 않았습니다. - not set: " + name, null);
		}
		return value;
	}

	/**
	 * Chain and validity, then the CRL (1202/1203/1204/1206) or OCSP (1205 signed, 1212/1213/1215 the external
	 * checker). A failed check is error 3 and gives false.
	 */
	public boolean CERT_VerifyCertificate(int certVerifyFlag, byte[] cert) throws USToolkitException {
		X509Certificate target = cert(cert), ca = setting(issuingCA, "TrustRootCACert"),
				root = setting(rootCA, "CACert");
		boolean ocsp = certVerifyFlag == 1205 || certVerifyFlag > 1210;
		byte[] env = certVerifyFlag == 1201 || certVerifyFlag > 1210 ? null
				: setting(verifyEnv.get(certVerifyFlag), "CertVerifyEnv " + certVerifyFlag);
		Object[] server = ocsp ? setting(ocspServers.get(certVerifyFlag), "CertVerifyEnvOCSP " + certVerifyFlag) : null;
		X509Certificate responder = certVerifyFlag == 1205 ? cert(env) : ca;
		try {
			for (X509Certificate[] link : new X509Certificate[][] { { target, ca }, { ca, root } }) {
				link[0].checkValidity();
				link[0].verify(link[1].getPublicKey(), "BC");
			}
			if (ocsp) {
				ocsp(server, target, ca, responder);
			} else if (env != null) {
				crl(new String(env, StandardCharsets.UTF_8).split(":"), target, ca);
			}
			return true;
		} catch (USToolkitException e) {
			throw e;
		} catch (Exception e) {
			fail(E_CHECK, "인증서 검증에 실패했습니다. - certificate validation failed: " + e.getMessage(), e);
			return false;
		}
	}

	/** Throws where the CRL at target's distribution point (ldap://host:port/DN), read from ldap { host, port }, lists it. */
	private void crl(String[] ldap, X509Certificate target, X509Certificate ca) throws Exception {
		String url = ext(target, Extension.cRLDistributionPoints, justoolkit::crlDP, "").split(", ")[0];
		String dn = URLDecoder.decode(url.substring(url.indexOf('/', "ldap://".length()) + 1).replace("+", "%2B"),
				StandardCharsets.UTF_8);
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509", "BC").generateCRL(
				new ByteArrayInputStream(UTIL_GetDataFromLDAP(ldap[0], Integer.parseInt(ldap[1]), 93, dn)));
		crl.verify(ca.getPublicKey(), "BC");
		X509CRLEntry entry = crl.getRevokedCertificate(target);
		if (entry != null) {
			throw new CertificateException("revoked (CRL), reason " + entry.getRevocationReason());
		}
	}

	/** Throws unless the OCSP server says good for target in a response that responder signed. */
	private void ocsp(Object[] server, X509Certificate target, X509Certificate ca, X509Certificate responder)
			throws Exception {
		OCSPReqBuilder builder = new OCSPReqBuilder().addRequest(new JcaCertificateID(new JcaDigestCalculatorProviderBuilder()
				.build().get(CertificateID.HASH_SHA1), ca, target.getSerialNumber()));
		OCSPReq request;
		if (server.length > 2) {
			X509CertificateHolder requester = new X509CertificateHolder((byte[]) server[2]);
			PrivateKey key = openKey((byte[]) server[3], (byte[]) server[4]);
			request = builder.setRequestorName(requester.getSubject()).build(
					new JcaContentSignerBuilder(signName(1100, key)).setProvider("BC").build(key),
					new X509CertificateHolder[] { requester });
		} else {
			request = builder.build();
		}
		OCSPResp response = new OCSPResp(
				post((String) server[0], (Integer) server[1], "application/ocsp-request", request.getEncoded()));
		BasicOCSPResp basic = (BasicOCSPResp) response.getResponseObject();
		if (basic == null
				|| !basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(responder))) {
			throw new CertificateException("OCSP response " + response.getStatus() + " not signed by the responder");
		}
		Object status = basic.getResponses()[0].getCertStatus();
		if (status != CertificateStatus.GOOD) {
			throw new CertificateException(status instanceof RevokedStatus ? "revoked (OCSP)" : "unknown (OCSP)");
		}
	}

	/* ------------------------------------------------------------------ */
	/* CMP and TSA                                                          */
	/* ------------------------------------------------------------------ */

	private static final String CMP_TYPE = "application/pkixcmp";

	/** R in the ir's regInfo (KISA randomNum) and the time-stamp request extension carrying signCert (id-at-userCertificate). */
	private static final ASN1ObjectIdentifier CMP_R = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"),
			TSA_SIGN_CERT = new ASN1ObjectIdentifier("2.5.4.36");

	private static final GeneralName NULL_DN = new GeneralName(new X500Name(new RDN[0]));

	/** What the last issuance got (GetSignCert … GetCAPubs) and what the last rr build made (GetCmpRetunrnValue). */
	private byte[] cmpSignCert, cmpSignPrikey, cmpKMCert, cmpKMPrikey, cmpR, cmpCAPubs, cmpReturn;

	/** An issuance session: the CA, the subscriber, the transaction, the POPO form and the ip's answers to confirm. */
	private static final class CmpSession {
		final String caIP, refNumber, authcode;
		final int caPort;
		byte[] transactionID = random(16);
		boolean signingInput;
		String addInfo;
		CertResponse[] responses;

		CmpSession(String caIP, int caPort, String refNumber, String authcode) {
			this.caIP = caIP;
			this.caPort = caPort;
			this.refNumber = refNumber;
			this.authcode = authcode;
		}
	}

	public long CMP_IssueCertificate_NoConf(String caIP, int caPort, String refNumber, String authcode,
			boolean lowMedia, int encPriKeyAlg, byte[] password) throws USToolkitException {
		CmpSession session = new CmpSession(caIP, caPort, refNumber, authcode);
		KeyPair[] pairs = { keyPair(512), keyPair(512) };
		byte[] r = random(20);
		CertReqMsg[] requests = new CertReqMsg[2];
		for (int id = 0; id < 2; id++) {
			PrivateKey key = pairs[id].getPrivate();
			SubjectPublicKeyInfo publicKey = SubjectPublicKeyInfo.getInstance(pairs[id].getPublic().getEncoded());
			int certReqId = id;
			requests[id] = call(E_INPUT, "발급 요청을 만들 수 없습니다. - cannot build the certificate request",
					() -> certReqMsg(certReqId, publicKey, false,
							sign(signName(1100, key), key, certRequest(certReqId, publicKey).getEncoded()), r, null));
		}
		if (!irIp(session, r, requests)) {
			return 0;
		}
		cmpSignPrikey = sealKey(pairs[0].getPrivate(), password, encPriKeyAlg);
		cmpKMPrikey = sealKey(pairs[1].getPrivate(), password, encPriKeyAlg);
		return put(session);
	}

	/** The ir's request for key (sign certificate 0, KM certificate 1) with no subject: the CA names it. */
	private static CertRequest certRequest(int certReqId, SubjectPublicKeyInfo key) {
		return new CertRequest(certReqId, new CertTemplateBuilder().setPublicKey(key).build(), null);
	}

	/** The request with its POPO signature (over the POPOSigningKeyInput when signingInput), R and any additional info. */
	private CertReqMsg certReqMsg(int certReqId, SubjectPublicKeyInfo key, boolean signingInput, byte[] popoSigned,
			byte[] r, String addInfo) throws Exception {
		List<AttributeTypeAndValue> regInfo = new ArrayList<>(List.of(new AttributeTypeAndValue(CMP_R, new DEROctetString(r))));
		if (addInfo != null) {
			regInfo.add(new AttributeTypeAndValue(CRMFObjectIdentifiers.id_regInfo_utf8Pairs, new DERUTF8String(addInfo)));
		}
		return new CertReqMsg(certRequest(certReqId, key), new ProofOfPossession(new POPOSigningKey(
				signingInput ? new POPOSigningKeyInput(NULL_DN, key) : null,
				new DefaultSignatureAlgorithmIdentifierFinder().find(signName(1100, publicKey(key.getEncoded()))),
				new DERBitString(popoSigned))), regInfo.toArray(new AttributeTypeAndValue[0]));
	}

	/** Sends the ir and reads the ip, whose certificates and R replace the last issuance's; false when the CA refuses. */
	private boolean irIp(CmpSession session, byte[] r, CertReqMsg... requests) throws USToolkitException {
		return refused(false, () -> {
			session.transactionID = random(16);
			CertRepMessage ip = CertRepMessage.getInstance(
					cmp(session, new PKIBody(PKIBody.TYPE_INIT_REQ, new CertReqMessages(requests))).getContent());
			session.responses = ip.getResponse();
			cmpSignCert = issuedCert(session.responses[0]);
			cmpKMCert = session.responses.length < 2 ? null : issuedCert(session.responses[1]);
			cmpSignPrikey = null;
			cmpKMPrikey = null;
			cmpR = r;
			cmpCAPubs = new DERSequence(ip.getCaPubs()).getEncoded();
			return true;
		});
	}

	private static byte[] issuedCert(CertResponse response) throws IOException {
		return response.getCertifiedKeyPair().getCertOrEncCert().getCertificate().getEncoded();
	}

	/** A CMP exchange; when the CA refuses (error 5) that error stays recorded and value is returned. */
	private <T> T refused(T value, Job<T> job) throws USToolkitException {
		try {
			return call(E_INPUT, "CMP 메시지를 처리할 수 없습니다. - cannot process the CMP message", job);
		} catch (USToolkitException e) {
			if (lastErrorCode == E_REFUSED) {
				return value;
			}
			throw e;
		}
	}

	/** Sends body in the session's transaction, MAC-protected with the authcode under the refNumber; the answer's body. */
	private PKIBody cmp(CmpSession session, PKIBody body) throws Exception {
		return answer(session.caIP, session.caPort, new ProtectedPKIMessageBuilder(NULL_DN, NULL_DN)
				.setSenderKID(session.refNumber.getBytes(StandardCharsets.UTF_8)).setTransactionID(session.transactionID)
				.setSenderNonce(random(16)).setBody(body)
				.build(new PKMACBuilder(new JcePKMACValuesCalculator().setProvider("BC")).build(session.authcode.toCharArray()))
				.toASN1Structure());
	}

	/** Posts message to the CA and returns the answer's body; an error message is error 5 with the CA's reason. */
	private PKIBody answer(String caIP, int caPort, PKIMessage message) throws Exception {
		PKIBody body = PKIMessage.getInstance(post(caIP, caPort, CMP_TYPE, message.getEncoded())).getBody();
		if (body.getType() == PKIBody.TYPE_ERROR) {
			throw fail(E_REFUSED, "CA가 요청을 거부했습니다. - CA refused: " + ErrorMsgContent.getInstance(body.getContent())
					.getPKIStatusInfo().getStatusString().getStringAtUTF8(0).getString(), null);
		}
		return body;
	}

	public boolean CMP_IssueCertificate_SendConf(long handle) throws USToolkitException {
		CmpSession session = get(handle, CmpSession.class);
		return refused(false, () -> {
			List<CertStatus> statuses = new ArrayList<>();
			for (CertResponse response : session.responses) {
				statuses.add(new CertStatus(MessageDigest.getInstance("SHA-256").digest(issuedCert(response)),
						response.getCertReqId().getValue()));
			}
			cmp(session, new PKIBody(PKIBody.TYPE_CERT_CONFIRM, CertConfirmContent.getInstance(new DERSequence(
					statuses.toArray(new CertStatus[0])))));
			return true;
		});
	}

	public byte[] GetSignCert() {
		return cmpSignCert;
	}

	public byte[] GetSignPrikey() {
		return cmpSignPrikey;
	}

	public byte[] GetKMCert() {
		return cmpKMCert;
	}

	public byte[] GetKMPrikey() {
		return cmpKMPrikey;
	}

	public byte[] GetCmpRValue() {
		return cmpR;
	}

	public byte[] GetCAPubs() {
		return cmpCAPubs;
	}

	public long CMP_Issue_GenmGenp(String caIP, int caPort, String refNumber, String authcode, boolean lowMedia)
			throws USToolkitException {
		CmpSession session = new CmpSession(caIP, caPort, refNumber, authcode);
		return refused(0L, () -> {
			PKIBody genp = cmp(session, new PKIBody(PKIBody.TYPE_GEN_MSG,
					new GenMsgContent(new InfoTypeAndValue(CMPObjectIdentifiers.id_it_caCerts))));
			cmpCAPubs = GenRepContent.getInstance(genp.getContent()).toInfoTypeAndValueArray()[0].getInfoValue()
					.toASN1Primitive().getEncoded();
			return put(session);
		});
	}

	public byte[] CMP_Issue_MakePOPOSigningInputMsg(long handle, byte[] signPubkey) throws USToolkitException {
		return popoTbs(handle, signPubkey, true);
	}

	public byte[] CMP_Issue_MakePOPOTbsMsg(long handle, byte[] signPubkey) throws USToolkitException {
		return popoTbs(handle, signPubkey, false);
	}

	/** What the caller's POPO signature covers: the DER POPOSigningKeyInput, or the DER CertRequest. */
	private byte[] popoTbs(long handle, byte[] signPubkey, boolean signingInput) throws USToolkitException {
		get(handle, CmpSession.class).signingInput = signingInput;
		return call(E_INPUT, "공개키 형식이 잘못되었습니다. - malformed public key", () -> {
			SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(signPubkey);
			return (signingInput ? new POPOSigningKeyInput(NULL_DN, key) : certRequest(0, key)).getEncoded();
		});
	}

	public boolean CMP_Issue_AdditionalInfo(long handle, String addCardInfo) throws USToolkitException {
		get(handle, CmpSession.class).addInfo = addCardInfo;
		return true;
	}

	public boolean CMP_Issue_IrIp(long handle, byte[] signPubkey, byte[] popoSigned) throws USToolkitException {
		return CMP_Issue_IrIpWithVIDR(handle, signPubkey, popoSigned, random(20));
	}

	public boolean CMP_Issue_IrIpWithVIDR(long handle, byte[] signPubkey, byte[] popoSigned, byte[] vidR)
			throws USToolkitException {
		CmpSession session = get(handle, CmpSession.class);
		CertReqMsg request = call(E_INPUT, "발급 요청을 만들 수 없습니다. - cannot build the certificate request",
				() -> certReqMsg(0, SubjectPublicKeyInfo.getInstance(signPubkey), session.signingInput, popoSigned, vidR,
						session.addInfo));
		return irIp(session, vidR, request);
	}

	public boolean CMP_RevokeCertificate(String caIP, int caPort, byte[] password, byte[] signCert,
			byte[] signEncPrikey, byte[] kmCert, int revokeReason) throws USToolkitException {
		PrivateKey key = openKey(signEncPrikey, password);
		ProtectedPart rr = rr(signCert, kmCert, revokeReason);
		byte[] signature = call(E_INPUT, "서명할 수 없습니다. - cannot sign", () -> sign(signName(1100, key), key, rr.getEncoded()));
		return rp(rr, caIP, caPort, signCert, signature);
	}

	/** The rr for signCert (and kmCert) to be signed with signCert's key: SHA-256 with its algorithm. */
	private ProtectedPart rr(byte[] signCert, byte[] kmCert, int revokeReason) throws USToolkitException {
		X509Certificate sign = cert(signCert);
		List<X509Certificate> certs = kmCert == null ? List.of(sign) : List.of(sign, cert(kmCert));
		return call(E_INPUT, "폐기 요청을 만들 수 없습니다. - cannot build the revocation request", () -> {
			List<RevDetails> details = new ArrayList<>();
			for (X509Certificate cert : certs) {
				details.add(new RevDetails(new CertTemplateBuilder().setSerialNumber(new ASN1Integer(cert.getSerialNumber()))
						.setIssuer(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded())).build(),
						new Extensions(new Extension(Extension.reasonCode, false,
								CRLReason.lookup(revokeReason == 1308 ? 9 : revokeReason - 1301).getEncoded()))));
			}
			PKIHeader header = new PKIHeaderBuilder(PKIHeader.CMP_2000,
					new GeneralName(X500Name.getInstance(sign.getSubjectX500Principal().getEncoded())),
					new GeneralName(X500Name.getInstance(sign.getIssuerX500Principal().getEncoded())))
					.setProtectionAlg(new DefaultSignatureAlgorithmIdentifierFinder().find(signName(1100, sign.getPublicKey())))
					.setTransactionID(random(16)).setSenderNonce(random(16)).build();
			return new ProtectedPart(header, new PKIBody(PKIBody.TYPE_REVOCATION_REQ,
					new RevReqContent(details.toArray(new RevDetails[0]))));
		});
	}

	/** Sends the rr with the signature as its protection and reads the rp; false when the CA refuses. */
	private boolean rp(ProtectedPart rr, String caIP, int caPort, byte[] signCert, byte[] signature)
			throws USToolkitException {
		return refused(false, () -> {
			answer(caIP, caPort, new PKIMessage(rr.getHeader(), rr.getBody(), new DERBitString(signature),
					new CMPCertificate[] { CMPCertificate.getInstance(signCert) }));
			return true;
		});
	}

	public long CMP_Revoke_Rr(byte[] signCert, byte[] kmCert, int revokeReason) throws USToolkitException {
		return makeRr(signCert, kmCert, revokeReason, false);
	}

	public long CMP_Revoke_MakeRrContent(byte[] signCert, byte[] kmCert, int revokeReason) throws USToolkitException {
		return makeRr(signCert, kmCert, revokeReason, true);
	}

	/** An rr handle; GetCmpRetunrnValue then gives its DER ProtectedPart, or the SHA-256 digest of it. */
	private long makeRr(byte[] signCert, byte[] kmCert, int revokeReason, boolean digest) throws USToolkitException {
		ProtectedPart rr = rr(signCert, kmCert, revokeReason);
		cmpReturn = call(E_INPUT, "폐기 요청을 만들 수 없습니다. - cannot build the revocation request",
				() -> digest ? MessageDigest.getInstance("SHA-256").digest(rr.getEncoded()) : rr.getEncoded());
		return put(rr);
	}

	public byte[] GetCmpRetunrnValue() {
		return cmpReturn;
	}

	public boolean CMP_Revoke_Rp(long handle, String caIP, int caPort, byte[] signCert, byte[] kmCert,
			int revokeReason, byte[] protectionSigned) throws USToolkitException {
		return rp(get(handle, ProtectedPart.class), caIP, caPort, signCert, protectionSigned);
	}

	public byte[] TSA_RequestTimeStamp(int hashAlg, String tsaIP, int tsaPort, byte[] signCert, byte[] data)
			throws USToolkitException {
		String hashName = alg(HASH, hashAlg);
		return timeStamp(hashName, tsaIP, tsaPort, signCert, call(E_ALG, "해시를 만들 수 없습니다. - cannot hash",
				() -> MessageDigest.getInstance(hashName, "BC").digest(data)));
	}

	public byte[] TSA_RequestTimeStampWithHash(String tsaIP, int tsaPort, byte[] signCert, byte[] hash)
			throws USToolkitException {
		return timeStamp(alg(HASH, alg(HASH_BY_LENGTH, hash.length)), tsaIP, tsaPort, signCert, hash);
	}

	/** A time stamp with only a hash: the hash algorithm by the hash's length. */
	private static final Map<Integer, Integer> HASH_BY_LENGTH = Map.of(16, 210, 20, 220, 32, 221, 48, 222, 64, 223);

	/** The DER TimeStampToken the TSA gives for hash; signCert goes in the request's extension TSA_SIGN_CERT. */
	private byte[] timeStamp(String hashName, String tsaIP, int tsaPort, byte[] signCert, byte[] hash)
			throws USToolkitException {
		return call(E_INPUT, "타임스탬프를 받을 수 없습니다. - cannot get a time stamp", () -> {
			TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
			generator.setCertReq(true);
			generator.addExtension(TSA_SIGN_CERT, false, Certificate.getInstance(signCert));
			TimeStampRequest request = generator.generate(new DefaultDigestAlgorithmIdentifierFinder().find(hashName), hash,
					new BigInteger(1, random(8)));
			TimeStampResponse response = new TimeStampResponse(
					post(tsaIP, tsaPort, "application/timestamp-query", request.getEncoded()));
			if (response.getTimeStampToken() == null) {
				throw fail(E_REFUSED, "TSA가 요청을 거부했습니다. - TSA refused: " + response.getStatusString(), null);
			}
			response.validate(request);
			return response.getTimeStampToken().getEncoded(ASN1Encoding.DER);
		});
	}

	/* ------------------------------------------------------------------ */
	/* CMS                                                                  */
	/* ------------------------------------------------------------------ */

	static final String CMS_BUILD = "CMS 데이터를 생성할 수 없습니다. - cannot build CMS data",
			CMS_MALFORMED = "CMS 데이터 형식이 잘못되었습니다. - malformed CMS data",
			CMS_VERIFY = "서명 검증에 실패했습니다. - signature verification failed";

	public byte[] CMS_SignedData2(int signAlg, int signedDataType, int version, byte[] password, byte[] signCert,
			byte[] signPrikey, byte[] data) throws USToolkitException {
		return signedData(version, signedDataType, signAlg, signCert, openKey(signPrikey, password), null, data);
	}

	public byte[] CMS_SignedDataWithSign(int signAlg, int signedDataType, byte[] signCert, byte[] signatureValue,
			byte[] data) throws USToolkitException {
		return signedData(1, signedDataType, signAlg, signCert, null, signatureValue, data);
	}

	/** A SignedData with one signer; signed attributes when signed here and type is not 72; type 71 leaves data out. */
	byte[] signedData(int version, int type, int signAlg, byte[] signCert, PrivateKey key, byte[] signatureValue,
			byte[] data) throws USToolkitException {
		return call(E_INPUT, CMS_BUILD, () -> {
			SignerInfo signer = signerInfo(signAlg, signCert, key, signatureValue, data, key != null && type != 72, null);
			return contentInfo(CMSObjectIdentifiers.signedData, version, new SignedData(
					new DERSet(signer.getDigestAlgorithm()),
					new ContentInfo(CMSObjectIdentifiers.data, type == 71 ? null : new DEROctetString(data)),
					new DERSet(Certificate.getInstance(signCert)), null, new DERSet(signer)));
		});
	}

	/** DER ContentInfo of type around structure, whose first element, the version, is set to version. */
	static byte[] contentInfo(ASN1ObjectIdentifier type, int version, ASN1Encodable structure) throws IOException {
		ASN1Sequence sequence = ASN1Sequence.getInstance(structure);
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(new ASN1Integer(version));
		for (int i = 1; i < sequence.size(); i++) {
			vector.add(sequence.getObjectAt(i));
		}
		return new ContentInfo(type, new DERSequence(vector)).getEncoded(ASN1Encoding.DER);
	}

	/** Signature algorithms BC's finder does not name. */
	static final Map<String, ASN1ObjectIdentifier> SIGN_OID = Map.of(SIGN.get(704),
			PKCSObjectIdentifiers.md4WithRSAEncryption, SIGN.get(1125), TeleTrusTObjectIdentifiers.ecSignWithRipemd160);

	/**
	 * The SignerInfo of signCert's holder, signed here with key or given as signatureValue, over the signed attributes
	 * (contentType, messageDigest of content) when attributes, else over content; the value encrypted by digestCipher
	 * when given (SignedAndEnvelopedData).
	 */
	SignerInfo signerInfo(int signAlg, byte[] signCert, PrivateKey key, byte[] signatureValue, byte[] content,
			boolean attributes, Cipher digestCipher) throws Exception {
		String name = signName(signAlg, cert(signCert).getPublicKey());
		AlgorithmIdentifier signAlgorithm = SIGN_OID.containsKey(name) ? new AlgorithmIdentifier(SIGN_OID.get(name))
				: new DefaultSignatureAlgorithmIdentifierFinder().find(name);
		AlgorithmIdentifier digestAlgorithm = new DefaultDigestAlgorithmIdentifierFinder()
				.find(name.substring(0, name.indexOf("with")));
		ASN1Set signed = !attributes ? null
				: new DERSet(new AttributeTable(new ASN1EncodableVector()).add(CMSAttributes.contentType, CMSObjectIdentifiers.data)
						.add(CMSAttributes.messageDigest, new DEROctetString(digestOf(digestAlgorithm, content)))
						.toASN1EncodableVector());
		byte[] value = key == null ? signatureValue
				: sign(name, key, signed == null ? content : signed.getEncoded(ASN1Encoding.DER));
		return new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(Certificate.getInstance(signCert))),
				digestAlgorithm, signed, signAlgorithm,
				new DEROctetString(digestCipher == null ? value : digestCipher.doFinal(value)), null);
	}

	static byte[] digestOf(AlgorithmIdentifier algorithm, byte[] data) throws Exception {
		return MessageDigest.getInstance(algorithm.getAlgorithm().getId(), "BC").digest(data);
	}

	/** One more signer (signAlg 1100) over the content, with signed attributes when the first signer has them. */
	public byte[] CMS_AddSigner(byte[] signedData, byte[] password, byte[] signCert, byte[] signPrikey)
			throws USToolkitException {
		SignedData signed = readContent(signedData, SignedData::getInstance);
		PrivateKey key = openKey(signPrikey, password);
		return call(E_INPUT, CMS_BUILD, () -> {
			boolean attributes = SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0))
					.getAuthenticatedAttributes() != null;
			byte[] content = ASN1OctetString.getInstance(signed.getEncapContentInfo().getContent()).getOctets();
			SignerInfo signer = signerInfo(1100, signCert, key, null, content, attributes, null);
			return contentInfo(CMSObjectIdentifiers.signedData, signed.getVersion().intValueExact(), new SignedData(
					withElement(signed.getDigestAlgorithms(), signer.getDigestAlgorithm()), signed.getEncapContentInfo(),
					withElement(signed.getCertificates(), Certificate.getInstance(signCert)), signed.getCRLs(),
					withElement(signed.getSignerInfos(), signer)));
		});
	}

	/** The content of a DER ContentInfo read by getInstance; one that does not parse is error 1. */
	<T> T readContent(byte[] der, Function<Object, T> getInstance) throws USToolkitException {
		return call(E_INPUT, CMS_MALFORMED, () -> getInstance.apply(ContentInfo.getInstance(der).getContent()));
	}

	/** The set with element added (once). */
	static ASN1Set withElement(ASN1Set set, ASN1Encodable element) {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (ASN1Encodable old : set) {
			if (!old.equals(element)) {
				vector.add(old);
			}
		}
		vector.add(element);
		return new DERSet(vector);
	}

	public byte[] CMS_VerifySignedData(byte[] signedData) throws USToolkitException {
		SignedData signed = readContent(signedData, SignedData::getInstance);
		byte[] content = call(E_INPUT, CMS_MALFORMED,
				() -> ASN1OctetString.getInstance(signed.getEncapContentInfo().getContent()).getOctets());
		return verified(verifySigners(signed.getSignerInfos(), signed.getCertificates(), content, null), content);
	}

	/** content when verified, else error 3. */
	byte[] verified(boolean verified, byte[] content) throws USToolkitException {
		if (!verified) {
			throw fail(E_CHECK, CMS_VERIFY, null);
		}
		return content;
	}

	public boolean CMS_VerifySignedDataWithContent(byte[] data, byte[] signedData) throws USToolkitException {
		SignedData signed = readContent(signedData, SignedData::getInstance);
		return verifySigners(signed.getSignerInfos(), signed.getCertificates(), data, null);
	}

	/**
	 * Whether each signer's signature verifies with its certificate (found among certificates by issuer and serial)
	 * over content, or over its signed attributes whose messageDigest matches content; the value decrypted first by
	 * digestCipher when given.
	 */
	boolean verifySigners(ASN1Set signerInfos, ASN1Set certificates, byte[] content, Cipher digestCipher)
			throws USToolkitException {
		return call(E_CHECK, CMS_VERIFY, () -> {
			for (ASN1Encodable element : signerInfos) {
				SignerInfo signer = SignerInfo.getInstance(element);
				ASN1Set attributes = signer.getAuthenticatedAttributes();
				byte[] signed = content, value = signer.getEncryptedDigest().getOctets();
				if (attributes != null) {
					ASN1Encodable messageDigest = new AttributeTable(attributes).get(CMSAttributes.messageDigest)
							.getAttrValues().getObjectAt(0);
					if (!MessageDigest.isEqual(digestOf(signer.getDigestAlgorithm(), content),
							ASN1OctetString.getInstance(messageDigest).getOctets())) {
						return false;
					}
					signed = attributes.getEncoded(ASN1Encoding.DER);
				}
				Certificate cert = null;
				for (ASN1Encodable candidate : certificates) {
					if (new IssuerAndSerialNumber(Certificate.getInstance(candidate)).equals(signer.getSID().getId())) {
						cert = Certificate.getInstance(candidate);
					}
				}
				if (cert == null || !verify(signer.getDigestEncryptionAlgorithm().getAlgorithm().getId(),
						publicKey(cert.getSubjectPublicKeyInfo().getEncoded()), signed,
						digestCipher == null ? value : digestCipher.doFinal(value))) {
					return false;
				}
			}
			return true;
		});
	}

	public int CMS_GetCertCountWithSignedData(byte[] signedData) throws USToolkitException {
		ASN1Set certificates = readContent(signedData, SignedData::getInstance).getCertificates();
		return certificates == null ? 0 : certificates.size();
	}

	/** The certificate at index; none there is error 1. */
	public byte[] CMS_GetCertWithSignedData(int index, byte[] signedData) throws USToolkitException {
		ASN1Set certificates = readContent(signedData, SignedData::getInstance).getCertificates();
		return call(E_INPUT, "해당 순서의 인증서가 없습니다. - no certificate at index " + index,
				() -> certificates.getObjectAt(index).toASN1Primitive().getEncoded(ASN1Encoding.DER));
	}

	public byte[] CMS_EnvelopedData2(int encAlg, int version, byte[] kmCert, byte[] data) throws USToolkitException {
		Symm symm = alg(SYMM, encAlg);
		return CMS_EnvelopedDataWithEncryptKey2(encAlg, version, kmCert, data, random(symm.keySize()),
				random(symm.ivSize()));
	}

	public byte[] CMS_DecEnvelopedData(byte[] password, byte[] kmCert, byte[] kmPrikey, byte[] envelopedData)
			throws USToolkitException {
		return CMS_DecEnvelopedDataWithEncryptKey2(envelopedData, CRYPT_AsymmDecryptWithCert(31, password, kmCert,
				kmPrikey, recipientKey(envelopedData, kmCert)));
	}

	public byte[] CMS_EnvelopedDataWithEncryptKey2(int encAlg, int version, byte[] kmCert, byte[] data,
			byte[] symmKey, byte[] symmIV) throws USToolkitException {
		ASN1Set recipients = recipients(kmCert, symmKey);
		return call(E_INPUT, CMS_BUILD, () -> contentInfo(CMSObjectIdentifiers.envelopedData, version,
				new EnvelopedData(null, recipients, encryptContent(encAlg, symmKey, symmIV, data), (ASN1Set) null)));
	}

	/** The recipient infos: kmCert's holder, the content key encrypted to it with RSA PKCS#1 v1.5. */
	ASN1Set recipients(byte[] kmCert, byte[] symmKey) throws USToolkitException {
		byte[] encryptedKey = CRYPT_AsymmEncryptWithCert(31, kmCert, symmKey);
		return new DERSet(new RecipientInfo(new KeyTransRecipientInfo(
				new RecipientIdentifier(new IssuerAndSerialNumber(Certificate.getInstance(kmCert))),
				new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
				new DEROctetString(encryptedKey))));
	}

	/**
	 * data encrypted under encAlg with key and iv (PKCS#5 padding): the algorithm is encAlg's OID, with the IV as an
	 * OCTET STRING for CBC codes.
	 */
	EncryptedContentInfo encryptContent(int encAlg, byte[] key, byte[] iv, byte[] data) throws Exception {
		Symm symm = alg(SYMM, encAlg);
		return new EncryptedContentInfo(CMSObjectIdentifiers.data,
				new AlgorithmIdentifier(new ASN1ObjectIdentifier(symm.oid()),
						symm.mode().equals("CBC") ? new DEROctetString(iv) : null),
				new DEROctetString(cipher(encAlg, 21, Cipher.ENCRYPT_MODE, key, iv).doFinal(data)));
	}

	private byte[] symmIV;
	private int symmAlgorithm;

	/** The first recipient's encrypted key; keeps the content-encryption IV and algorithm code. */
	public byte[] CMS_PubEncryptKeyWithEnvelopedData2(byte[] envelopedData) throws USToolkitException {
		return recipientKey(envelopedData, null);
	}

	/** kmCert's encrypted key (the first recipient's for null); keeps the content-encryption IV and algorithm code. */
	byte[] recipientKey(byte[] envelopedData, byte[] kmCert) throws USToolkitException {
		EnvelopedData enveloped = readContent(envelopedData, EnvelopedData::getInstance);
		return call(E_INPUT, CMS_MALFORMED, () -> {
			AlgorithmIdentifier algorithm = enveloped.getEncryptedContentInfo().getContentEncryptionAlgorithm();
			symmAlgorithm = symmCode(algorithm);
			symmIV = ivOf(algorithm);
			return encryptedKey(enveloped.getRecipientInfos(), kmCert);
		});
	}

	/** The PKCS#5 SYMM code of a content-encryption algorithm; another is error 2. */
	int symmCode(AlgorithmIdentifier algorithm) throws USToolkitException {
		for (Map.Entry<Integer, Symm> entry : SYMM.entrySet()) {
			if (!entry.getValue().padByType() && entry.getValue().oid().equals(algorithm.getAlgorithm().getId())) {
				return entry.getKey();
			}
		}
		throw fail(E_ALG, "지원하지 않는 알고리즘입니다. - unsupported algorithm " + algorithm.getAlgorithm(), null);
	}

	/** The IV a content-encryption algorithm carries (null for ECB). */
	static byte[] ivOf(AlgorithmIdentifier algorithm) {
		ASN1Encodable parameters = algorithm.getParameters();
		return parameters == null ? null : ASN1OctetString.getInstance(parameters).getOctets();
	}

	/** The encrypted key of the recipient info naming kmCert's issuer and serial (the first's for null); none is error 1. */
	byte[] encryptedKey(ASN1Encodable recipientInfos, byte[] kmCert) throws USToolkitException {
		IssuerAndSerialNumber id = kmCert == null ? null : new IssuerAndSerialNumber(Certificate.getInstance(kmCert));
		for (ASN1Encodable info : ASN1Set.getInstance(recipientInfos)) {
			KeyTransRecipientInfo recipient = KeyTransRecipientInfo.getInstance(RecipientInfo.getInstance(info).getInfo());
			if (id == null || id.equals(recipient.getRecipientIdentifier().getId())) {
				return recipient.getEncryptedKey().getOctets();
			}
		}
		throw fail(E_INPUT, "kmCert에 해당하는 수신자가 없습니다. - no recipient for kmCert", null);
	}

	public byte[] GetSymmIV() {
		return symmIV;
	}

	public int GetSymmAlgorithm() {
		return symmAlgorithm;
	}

	public byte[] CMS_DecEnvelopedDataWithEncryptKey2(byte[] envelopedData, byte[] symmKey) throws USToolkitException {
		return decryptContent(readContent(envelopedData, EnvelopedData::getInstance).getEncryptedContentInfo(), symmKey);
	}

	/** The content decrypted with key; a wrong key is error 3. */
	byte[] decryptContent(EncryptedContentInfo info, byte[] key) throws USToolkitException {
		return doFinal(Cipher.DECRYPT_MODE, () -> contentCipher(Cipher.DECRYPT_MODE, info.getContentEncryptionAlgorithm(),
				key), info.getEncryptedContent().getOctets());
	}

	/** A cipher for a content-encryption algorithm with key: PKCS#5 padding, the IV it carries. */
	Cipher contentCipher(int mode, AlgorithmIdentifier algorithm, byte[] key) throws Exception {
		return cipher(symmCode(algorithm), 21, mode, key, ivOf(algorithm));
	}

	/** RFC 2315 SignedAndEnvelopedData: content and the signer's encryptedDigest encrypted with the content key. */
	public byte[] CMS_SignedAndEnvelopedData(int signAlg, int encAlg, byte[] kmCert, byte[] password,
			byte[] signCert, byte[] signPrikey, byte[] data) throws USToolkitException {
		Symm symm = alg(SYMM, encAlg);
		PrivateKey key = openKey(signPrikey, password);
		byte[] symmKey = random(symm.keySize()), iv = random(symm.ivSize());
		ASN1Set recipients = recipients(kmCert, symmKey);
		return call(E_INPUT, CMS_BUILD, () -> {
			SignerInfo signer = signerInfo(signAlg, signCert, key, null, data, false,
					cipher(encAlg, 21, Cipher.ENCRYPT_MODE, symmKey, iv));
			return contentInfo(PKCSObjectIdentifiers.signedAndEnvelopedData, 1, new DERSequence(new ASN1Encodable[] {
					new ASN1Integer(1), recipients, new DERSet(signer.getDigestAlgorithm()),
					encryptContent(encAlg, symmKey, iv, data),
					new DERTaggedObject(false, 0, new DERSet(Certificate.getInstance(signCert))), new DERSet(signer) }));
		});
	}

	/** Opens an RFC 2315 SignedAndEnvelopedData and checks its signature (error 3). */
	public byte[] CMS_DecSignedAndEnvelopedData(byte[] signedAndEnvelopedData, byte[] password, byte[] kmCert,
			byte[] kmEncPrikey) throws USToolkitException {
		ASN1Sequence sequence = readContent(signedAndEnvelopedData, ASN1Sequence::getInstance);
		return call(E_INPUT, CMS_MALFORMED, () -> {
			byte[] symmKey = CRYPT_AsymmDecryptWithCert(31, password, kmCert, kmEncPrikey,
					encryptedKey(sequence.getObjectAt(1), kmCert));
			EncryptedContentInfo info = EncryptedContentInfo.getInstance(sequence.getObjectAt(3));
			byte[] content = decryptContent(info, symmKey);
			Cipher digestCipher = contentCipher(Cipher.DECRYPT_MODE, info.getContentEncryptionAlgorithm(), symmKey);
			return verified(verifySigners(ASN1Set.getInstance(sequence.getObjectAt(sequence.size() - 1)),
					ASN1Set.getInstance((ASN1TaggedObject) sequence.getObjectAt(4), false), content, digestCipher),
					content);
		});
	}

	/** PBES2 (PBKDF2-HMAC-SHA1, random salt, 2048 iterations) with encAlg's cipher. */
	public byte[] CMS_EncryptedData(int encAlg, byte[] password, byte[] data) throws USToolkitException {
		Symm symm = alg(SYMM, encAlg);
		byte[] salt = random(16);
		return call(E_INPUT, CMS_BUILD, () -> {
			EncryptedContentInfo info = encryptContent(encAlg, pbkdf2(password, salt, 2048, symm.keySize()),
					random(symm.ivSize()), data);
			AlgorithmIdentifier pbes2 = new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, new PBES2Parameters(
					new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, new PBKDF2Params(salt, 2048)),
					EncryptionScheme.getInstance(info.getContentEncryptionAlgorithm())));
			return contentInfo(CMSObjectIdentifiers.encryptedData, 0,
					new EncryptedData(new EncryptedContentInfo(info.getContentType(), pbes2, info.getEncryptedContent())));
		});
	}

	static byte[] pbkdf2(byte[] password, byte[] salt, int iterations, int size) throws Exception {
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(chars(password), salt, iterations, size * 8)).getEncoded();
	}

	/** Opens a password EncryptedData; a wrong password is a decryption failure (error 3) when the padding shows it. */
	public byte[] CMS_DecEncryptedData(byte[] password, byte[] encryptedData) throws USToolkitException {
		EncryptedContentInfo info = readContent(encryptedData, EncryptedData::getInstance).getEncryptedContentInfo();
		return call(E_INPUT, CMS_MALFORMED, () -> {
			PBES2Parameters pbes2 = PBES2Parameters.getInstance(info.getContentEncryptionAlgorithm().getParameters());
			PBKDF2Params kdf = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
			AlgorithmIdentifier scheme = AlgorithmIdentifier.getInstance(pbes2.getEncryptionScheme());
			byte[] key = pbkdf2(password, kdf.getSalt(), kdf.getIterationCount().intValueExact(),
					alg(SYMM, symmCode(scheme)).keySize());
			return decryptContent(new EncryptedContentInfo(info.getContentType(), scheme, info.getEncryptedContent()), key);
		});
	}

	public byte[] CMS_EncryptedDataWithEncryptKey(int encAlg, int version, byte[] symmKey, byte[] symmIV,
			byte[] data) throws USToolkitException {
		return call(E_INPUT, CMS_BUILD, () -> contentInfo(CMSObjectIdentifiers.encryptedData, version,
				new EncryptedData(encryptContent(encAlg, symmKey, symmIV, data))));
	}
}

package com.fendetra;

import com.fendetra.exception.USToolkitException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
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
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;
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

	/** The member a later part of this replacement fills in. */
	private USToolkitException notDone(String member) {
		return fail(E_ALG, "지원하지 않는 기능입니다. - not supported: " + member, null);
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
		if (keyAlg.contains("GOST")) {
			return SIGN.get(732);
		}
		return keyAlg.startsWith("EC") ? "SHA256withECDSA" : "SHA256with" + keyAlg;
	}

	static byte[] sign(String name, PrivateKey key, byte[] data) throws Exception {
		java.security.Signature signature = java.security.Signature.getInstance(name, "BC");
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	/** False when the signature does not match, or is not even a signature of that kind. */
	static boolean verify(String name, PublicKey key, byte[] data, byte[] signatureValue) throws Exception {
		java.security.Signature signature = java.security.Signature.getInstance(name, "BC");
		signature.initVerify(key);
		signature.update(data);
		try {
			return signature.verify(signatureValue);
		} catch (SignatureException e) {
			return false;
		}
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
		throw notDone("CRYPT_GenerateHASH");
	}

	public boolean CRYPT_VerifyHASH(int hashAlg, byte[] data, byte[] hash) throws USToolkitException {
		throw notDone("CRYPT_VerifyHASH");
	}

	public byte[] CRYPT_GenerateHASHFile(int hashAlg, String file) throws USToolkitException {
		throw notDone("CRYPT_GenerateHASHFile");
	}

	public long CRYPT_GenerateKey(int encAlg, int paddingType) throws USToolkitException {
		throw notDone("CRYPT_GenerateKey");
	}

	public long CRYPT_GenerateKeyPair(int keyType) throws USToolkitException {
		throw notDone("CRYPT_GenerateKeyPair");
	}

	public byte[] CRYPT_GetKey(long handle, int part) throws USToolkitException {
		throw notDone("CRYPT_GetKey");
	}

	public void CRYPT_DestroyKey(long handle) throws USToolkitException {
		throw notDone("CRYPT_DestroyKey");
	}

	public long CRYPT_SetSymmetricKey(int encAlg, int paddingType, byte[] key, byte[] iv) throws USToolkitException {
		throw notDone("CRYPT_SetSymmetricKey");
	}

	public byte[] CRYPT_Encrypt(long handle, byte[] data) throws USToolkitException {
		throw notDone("CRYPT_Encrypt");
	}

	public byte[] CRYPT_Decrypt(long handle, byte[] data) throws USToolkitException {
		throw notDone("CRYPT_Decrypt");
	}

	public long CRYPT_SetAsymmetricKey(int keyType, byte[] publicKey, byte[] privateKey) throws USToolkitException {
		throw notDone("CRYPT_SetAsymmetricKey");
	}

	public byte[] CRYPT_AsymmEncrypt(long handle, int encMode, byte[] data) throws USToolkitException {
		throw notDone("CRYPT_AsymmEncrypt");
	}

	public byte[] CRYPT_AsymmDecrypt(long handle, int encMode, byte[] data) throws USToolkitException {
		throw notDone("CRYPT_AsymmDecrypt");
	}

	public byte[] CRYPT_AsymmEncryptWithCert(int encMode, byte[] kmCert, byte[] data) throws USToolkitException {
		throw notDone("CRYPT_AsymmEncryptWithCert");
	}

	public byte[] CRYPT_AsymmDecryptWithCert(int encMode, byte[] password, byte[] kmCert, byte[] kmPrikey,
			byte[] data) throws USToolkitException {
		throw notDone("CRYPT_AsymmDecryptWithCert");
	}

	public byte[] CRYPT_ECDHKeyAgreement(long handle, int keyType) throws USToolkitException {
		throw notDone("CRYPT_ECDHKeyAgreement");
	}

	public byte[] CRYPT_GenSignatureValue(int signAlg, byte[] password, byte[] signCert, byte[] signPrikey,
			byte[] data) throws USToolkitException {
		throw notDone("CRYPT_GenSignatureValue");
	}

	public byte[] CRYPT_GenSignatureValueWithDigest(byte[] password, byte[] signCert, byte[] signPrikey, int hashAlg,
			byte[] hash) throws USToolkitException {
		throw notDone("CRYPT_GenSignatureValueWithDigest");
	}

	public boolean CRYPT_VerifySignatureValue(int signAlg, byte[] signCert, byte[] data, byte[] signatureValue)
			throws USToolkitException {
		throw notDone("CRYPT_VerifySignatureValue");
	}

	public boolean CRYPT_VerifySignatureValue_NoAlgorithmInfo(byte[] signCert, byte[] data, byte[] signatureValue)
			throws USToolkitException {
		throw notDone("CRYPT_VerifySignatureValue_NoAlgorithmInfo");
	}

	public byte[] CRYPT_Sign(long handle, int signAlg, byte[] data) throws USToolkitException {
		throw notDone("CRYPT_Sign");
	}

	public byte[] CRYPT_SignEX(long handle, int signAlg, int signType, byte[] data) throws USToolkitException {
		throw notDone("CRYPT_SignEX");
	}

	public boolean CRYPT_VerifySign(long handle, int signAlg, byte[] data, byte[] signatureValue)
			throws USToolkitException {
		throw notDone("CRYPT_VerifySign");
	}

	public boolean CRYPT_VerifySignEX(long handle, int signAlg, int signType, byte[] data, byte[] signatureValue)
			throws USToolkitException {
		throw notDone("CRYPT_VerifySignEX");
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
		return ext(cert(handle), Extension.certificatePolicies, value -> policies(value, PolicyQualifierId.id_qt_cps), "");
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
				text.add((ocspOnly ? "" : ocsp ? "OCSP=" : "caIssuers=") + names(new GeneralNames(access.getAccessLocation())));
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
		return ext(cert, Extension.subjectAlternativeName, value -> Arrays
				.stream(GeneralNames.getInstance(value).getNames()).filter(name -> name.getTagNo() == GeneralName.otherName)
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
		ocspServers.put(certVerifyFlag, new Object[] { ocspSvrIP, ocspPort, ocspSignCert, ocspSignEncPrikey, reqCertPassword });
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
		X509Certificate target = cert(cert), ca = setting(issuingCA, "TrustRootCACert"), root = setting(rootCA, "CACert");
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

	/** Throws where the CRL at target's distribution point (ldap://host:port/DN), read from ldap = { host, port }, lists it. */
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
		OCSPReqBuilder builder = new OCSPReqBuilder().addRequest(new JcaCertificateID(
				new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1), ca, target.getSerialNumber()));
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
		if (basic == null || !basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(responder))) {
			throw new CertificateException("OCSP response status " + response.getStatus() + " not signed by the responder");
		}
		Object status = basic.getResponses()[0].getCertStatus();
		if (status != CertificateStatus.GOOD) {
			throw new CertificateException(status instanceof RevokedStatus ? "revoked (OCSP)" : "unknown (OCSP)");
		}
	}

	/* ------------------------------------------------------------------ */
	/* CMP and TSA                                                          */
	/* ------------------------------------------------------------------ */

	public long CMP_IssueCertificate_NoConf(String caIP, int caPort, String refNumber, String authcode,
			boolean lowMedia, int encPriKeyAlg, byte[] password) throws USToolkitException {
		throw notDone("CMP_IssueCertificate_NoConf");
	}

	public boolean CMP_IssueCertificate_SendConf(long handle) throws USToolkitException {
		throw notDone("CMP_IssueCertificate_SendConf");
	}

	public byte[] GetSignCert() throws USToolkitException {
		throw notDone("GetSignCert");
	}

	public byte[] GetSignPrikey() throws USToolkitException {
		throw notDone("GetSignPrikey");
	}

	public byte[] GetKMCert() throws USToolkitException {
		throw notDone("GetKMCert");
	}

	public byte[] GetKMPrikey() throws USToolkitException {
		throw notDone("GetKMPrikey");
	}

	public byte[] GetCmpRValue() throws USToolkitException {
		throw notDone("GetCmpRValue");
	}

	public byte[] GetCAPubs() throws USToolkitException {
		throw notDone("GetCAPubs");
	}

	public long CMP_Issue_GenmGenp(String caIP, int caPort, String refNumber, String authcode, boolean lowMedia)
			throws USToolkitException {
		throw notDone("CMP_Issue_GenmGenp");
	}

	public byte[] CMP_Issue_MakePOPOSigningInputMsg(long handle, byte[] signPubkey) throws USToolkitException {
		throw notDone("CMP_Issue_MakePOPOSigningInputMsg");
	}

	public byte[] CMP_Issue_MakePOPOTbsMsg(long handle, byte[] signPubkey) throws USToolkitException {
		throw notDone("CMP_Issue_MakePOPOTbsMsg");
	}

	public boolean CMP_Issue_AdditionalInfo(long handle, String addCardInfo) throws USToolkitException {
		throw notDone("CMP_Issue_AdditionalInfo");
	}

	public boolean CMP_Issue_IrIp(long handle, byte[] signPubkey, byte[] popoSigned) throws USToolkitException {
		throw notDone("CMP_Issue_IrIp");
	}

	public boolean CMP_Issue_IrIpWithVIDR(long handle, byte[] signPubkey, byte[] popoSigned, byte[] vidR)
			throws USToolkitException {
		throw notDone("CMP_Issue_IrIpWithVIDR");
	}

	public boolean CMP_RevokeCertificate(String caIP, int caPort, byte[] password, byte[] signCert,
			byte[] signEncPrikey, byte[] kmCert, int revokeReason) throws USToolkitException {
		throw notDone("CMP_RevokeCertificate");
	}

	public long CMP_Revoke_Rr(byte[] signCert, byte[] kmCert, int revokeReason) throws USToolkitException {
		throw notDone("CMP_Revoke_Rr");
	}

	public long CMP_Revoke_MakeRrContent(byte[] signCert, byte[] kmCert, int revokeReason) throws USToolkitException {
		throw notDone("CMP_Revoke_MakeRrContent");
	}

	public byte[] GetCmpRetunrnValue() throws USToolkitException {
		throw notDone("GetCmpRetunrnValue");
	}

	public boolean CMP_Revoke_Rp(long handle, String caIP, int caPort, byte[] signCert, byte[] kmCert,
			int revokeReason, byte[] protectionSigned) throws USToolkitException {
		throw notDone("CMP_Revoke_Rp");
	}

	public byte[] TSA_RequestTimeStamp(int hashAlg, String tsaIP, int tsaPort, byte[] signCert, byte[] data)
			throws USToolkitException {
		throw notDone("TSA_RequestTimeStamp");
	}

	public byte[] TSA_RequestTimeStampWithHash(String tsaIP, int tsaPort, byte[] signCert, byte[] hash)
			throws USToolkitException {
		throw notDone("TSA_RequestTimeStampWithHash");
	}

	/* ------------------------------------------------------------------ */
	/* CMS                                                                  */
	/* ------------------------------------------------------------------ */

	public byte[] CMS_SignedData2(int signAlg, int signedDataType, int version, byte[] password, byte[] signCert,
			byte[] signPrikey, byte[] data) throws USToolkitException {
		throw notDone("CMS_SignedData2");
	}

	public byte[] CMS_SignedDataWithSign(int signAlg, int signedDataType, byte[] signCert, byte[] signatureValue,
			byte[] data) throws USToolkitException {
		throw notDone("CMS_SignedDataWithSign");
	}

	public byte[] CMS_AddSigner(byte[] signedData, byte[] password, byte[] signCert, byte[] signPrikey)
			throws USToolkitException {
		throw notDone("CMS_AddSigner");
	}

	public byte[] CMS_VerifySignedData(byte[] signedData) throws USToolkitException {
		throw notDone("CMS_VerifySignedData");
	}

	public boolean CMS_VerifySignedDataWithContent(byte[] data, byte[] signedData) throws USToolkitException {
		throw notDone("CMS_VerifySignedDataWithContent");
	}

	public int CMS_GetCertCountWithSignedData(byte[] signedData) throws USToolkitException {
		throw notDone("CMS_GetCertCountWithSignedData");
	}

	public byte[] CMS_GetCertWithSignedData(int index, byte[] signedData) throws USToolkitException {
		throw notDone("CMS_GetCertWithSignedData");
	}

	public byte[] CMS_EnvelopedData2(int encAlg, int version, byte[] kmCert, byte[] data) throws USToolkitException {
		throw notDone("CMS_EnvelopedData2");
	}

	public byte[] CMS_DecEnvelopedData(byte[] password, byte[] kmCert, byte[] kmPrikey, byte[] envelopedData)
			throws USToolkitException {
		throw notDone("CMS_DecEnvelopedData");
	}

	public byte[] CMS_EnvelopedDataWithEncryptKey2(int encAlg, int version, byte[] kmCert, byte[] data,
			byte[] symmKey, byte[] symmIV) throws USToolkitException {
		throw notDone("CMS_EnvelopedDataWithEncryptKey2");
	}

	public byte[] CMS_PubEncryptKeyWithEnvelopedData2(byte[] envelopedData) throws USToolkitException {
		throw notDone("CMS_PubEncryptKeyWithEnvelopedData2");
	}

	public byte[] GetSymmIV() {
		return null;
	}

	public int GetSymmAlgorithm() {
		return 0;
	}

	public byte[] CMS_DecEnvelopedDataWithEncryptKey2(byte[] envelopedData, byte[] symmKey) throws USToolkitException {
		throw notDone("CMS_DecEnvelopedDataWithEncryptKey2");
	}

	public byte[] CMS_SignedAndEnvelopedData(int signAlg, int encAlg, byte[] kmCert, byte[] password,
			byte[] signCert, byte[] signPrikey, byte[] data) throws USToolkitException {
		throw notDone("CMS_SignedAndEnvelopedData");
	}

	public byte[] CMS_DecSignedAndEnvelopedData(byte[] signedAndEnvelopedData, byte[] password, byte[] kmCert,
			byte[] kmEncPrikey) throws USToolkitException {
		throw notDone("CMS_DecSignedAndEnvelopedData");
	}

	public byte[] CMS_EncryptedData(int encAlg, byte[] password, byte[] data) throws USToolkitException {
		throw notDone("CMS_EncryptedData");
	}

	public byte[] CMS_DecEncryptedData(byte[] password, byte[] encryptedData) throws USToolkitException {
		throw notDone("CMS_DecEncryptedData");
	}

	public byte[] CMS_EncryptedDataWithEncryptKey(int encAlg, int version, byte[] symmKey, byte[] symmIV,
			byte[] data) throws USToolkitException {
		throw notDone("CMS_EncryptedDataWithEncryptKey");
	}
}

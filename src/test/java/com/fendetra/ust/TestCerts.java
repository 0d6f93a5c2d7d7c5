/*
 * Builds a fresh key pair and a self-signed X.509 certificate for tests with Bouncy Castle. It
 * exposes the certificate, the password-encrypted private key and both plain key encodings as
 * final byte arrays. Loading the class runs toolkit(), so any test that touches this class also
 * has justoolkit.oJustoolkit set before it uses the toolkit classes.
 */
package com.fendetra.ust;

import com.fendetra.justoolkit;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * Test helper: a self-signed certificate and its private key (DER PKCS#8 EncryptedPrivateKeyInfo
 * under PASSWORD), made on Bouncy Castle alone. Loading it also creates the toolkit.
 */
public final class TestCerts {

	public static final byte[] PASSWORD = "test-password".getBytes(StandardCharsets.UTF_8);

	static {
		toolkit();
	}

	/** Creates the toolkit once, as the first line of a program using the API does. */
	public static void toolkit() {
		// The null check keeps a single shared instance: the static block and CmpTest.start both
		// call this, and only the first call creates it.
		if (justoolkit.oJustoolkit == null) {
			justoolkit.oJustoolkit = new justoolkit();
		}
	}

	public final byte[] cert;
	public final byte[] encPrikey;
	public final byte[] publicKey;
	public final byte[] privateKey;

	/** keyAlg "RSA" (2048 bits) or "EC" (P-256). */
	public TestCerts(String keyAlg, String commonName) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(keyAlg, "BC");
		// Any keyAlg other than "EC" falls into the 2048-bit branch and later signs with
		// SHA256withRSA.
		if (keyAlg.equals("EC")) {
			generator.initialize(new ECGenParameterSpec("P-256"));
		} else {
			generator.initialize(2048);
		}
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=" + commonName + ",O=Test,C=KR");
		long now = System.currentTimeMillis();
		// Issuer and subject are the same name and the serial is the current time in milliseconds.
		// Validity runs from 60000 ms before now to 86400000 ms (24 hours) after now, so the
		// certificate is valid at once.
		cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
				new Date(now + 86400000L), name, pair.getPublic())
				.build(new JcaContentSignerBuilder(keyAlg.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA")
						.setProvider("BC").build(pair.getPrivate()))
				.getEncoded();
		encPrikey = new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded()))
				.build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC).setProvider("BC")
						.build(new String(PASSWORD, StandardCharsets.UTF_8).toCharArray()))
				.getEncoded();
		// These are the standard JCA encodings: X.509 SubjectPublicKeyInfo for the public key and
		// unencrypted PKCS#8 for the private key.
		publicKey = pair.getPublic().getEncoded();
		privateKey = pair.getPrivate().getEncoded();
	}
}

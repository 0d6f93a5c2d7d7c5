/*
 * Exercises certificate issuance and revocation through IssueCertificate and RevokeCertificate
 * against a StandIn instance. Results are checked through the LDAP directory and the CRL it
 * serves. CertTest and TimeStampTest reuse start. Certificates come either from the one-call path
 * (issueCertificate_NoConf, then issueCertificate_SendConf) or from the step-by-step path, where
 * the caller generates the key and signs the proof of possession itself. Refused requests return
 * false and leave E_REFUSED as the error code.
 */
package com.fendetra.ust.cmp;

import static com.fendetra.justoolkit.E_REFUSED;
import static com.fendetra.ust.TestCerts.PASSWORD;
import static org.junit.jupiter.api.Assertions.*;

import com.fendetra.justoolkit;
import com.fendetra.ust.TestCerts;
import com.fendetra.ust.crypto.KeyGenerator;
import com.fendetra.ust.crypto.Signature;
import com.fendetra.ust.util.Utility;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

public class CmpTest {

	static final String CA = justoolkit.oFendetraCA.getProperty("StandIn");

	@TempDir
	static Path folder;
	static StandIn pki;

	/** The stand-in on ephemeral ports with subscribers 1001 (authcode code-1) and 1002 (code-2) in folder. */
	public static StandIn start(Path folder) throws Exception {
		TestCerts.toolkit();
		// Each line holds a reference number, authcode, name and ID. Subscriber 1001 is therefore
		// named Tester with ID 8001011000001, the values that CertTest expects in its issued
		// certificate.
		Files.writeString(folder.resolve("subscribers.txt"), "1001 code-1 Tester 8001011000001\n1002 code-2 Other 8001011000002\n");
		return StandIn.start(0, 0, folder);
	}

	@BeforeAll
	static void start() throws Exception {
		pki = start(folder);
	}

	@AfterAll
	static void stop() {
		pki.stop();
	}

	static X509Certificate x509(byte[] cert) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
	}

	static IssueCertificate issue() throws Exception {
		return issue("1001", "code-1");
	}

	static IssueCertificate issue(String refNumber, String authcode) throws Exception {
		IssueCertificate issue = new IssueCertificate();
		assertTrue(issue.issueCertificate_NoConf(CA, pki.httpPort(), refNumber, authcode, false, 461, PASSWORD));
		assertTrue(issue.issueCertificate_SendConf());
		return issue;
	}

	/** Step-by-step issuance for a KeyGenerator key pair: {signCert, publicKey, privateKey}. */
	static byte[][] issueStepByStep(boolean signingInput, byte[] r) throws Exception {
		IssueCertificate issue = new IssueCertificate();
		// The steps run in this order on one IssueCertificate: makeGenmGenp, building the
		// proof-of-possession input, additionalInfo, makeIrIp or makeIrIpWithVIDR, and
		// makeConfirm.
		assertTrue(issue.makeGenmGenp(CA, pki.httpPort(), "1001", "code-1", false));
		KeyGenerator keys = new KeyGenerator();
		keys.generateKeyPair(512);
		Signature signature = new Signature();
		signature.setSignatureKey(512, keys.getPublicKey(), keys.getPrivateKey());
		// signingInput chooses which message is signed as proof of possession, either the
		// signing-input form or the TBS form; both are built from the caller's public key.
		byte[] popo = signature.sign(1112, signingInput ? issue.makePOPOSigningInputMsg(keys.getPublicKey())
				: issue.makePOPOTbsMsg(keys.getPublicKey()));
		assertTrue(issue.additionalInfo("card=1"));
		// With r given, makeIrIpWithVIDR sends the caller's own R, and getRValue must return it
		// unchanged.
		assertTrue(r == null ? issue.makeIrIp(popo) : issue.makeIrIpWithVIDR(popo, r));
		assertTrue(issue.makeConfirm());
		// The private key is generated and used outside IssueCertificate here, so getSignPrikey
		// stays null.
		assertNull(issue.getSignPrikey());
		if (r != null) {
			assertArrayEquals(r, issue.getRValue());
		}
		return new byte[][] { issue.getSignCert(), keys.getPublicKey(), keys.getPrivateKey() };
	}

	static boolean revoked(byte[] cert) throws Exception {
		// With 93, the LDAP read returns the CRL stored at StandIn.CA_DN, which the JDK parses to
		// test the certificate.
		byte[] crl = new Utility().getDataFromLDAP(CA, pki.ldapPort(), 93, StandIn.CA_DN);
		return ((X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl)))
				.isRevoked(x509(cert));
	}

	@Test
	void issueInOneCallAndConfirm() throws Exception {
		IssueCertificate issue = issue();
		byte[] signCert = issue.getSignCert();
		String dn = x509(signCert).getSubjectX500Principal().getName();
		// With 91, the read returns the certificate published under the subject DN, which must
		// equal the issued one byte for byte.
		assertArrayEquals(signCert, new Utility().getDataFromLDAP(CA, pki.ldapPort(), 91, dn));
		assertNotNull(x509(issue.getKMCert()));
		for (byte[] key : new byte[][] { issue.getSignPrikey(), issue.getKMPrikey() }) {
			// Both returned private keys must decrypt as PKCS#8 EncryptedPrivateKeyInfo under
			// PASSWORD, the password given at issuance.
			assertNotNull(new PKCS8EncryptedPrivateKeyInfo(key).decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder()
					.setProvider("BC").build(new String(PASSWORD, StandardCharsets.UTF_8).toCharArray())));
		}
	}

	@Test
	void issueStepByStep() throws Exception {
		assertNotNull(x509(issueStepByStep(true, null)[0]));
		// The caller's R string is 20 UTF-8 bytes.
		assertNotNull(x509(issueStepByStep(false, "R of the caller 20 b".getBytes(StandardCharsets.UTF_8))[0]));
	}

	@Test
	void revokeInOneCall() throws Exception {
		IssueCertificate issue = issue();
		// Revoking with 1302 and the KM certificate must put both the signing and the KM
		// certificate on the CRL.
		assertTrue(new RevokeCertificate().revokeCertificate(CA, pki.httpPort(), PASSWORD, issue.getSignCert(),
				issue.getSignPrikey(), issue.getKMCert(), 1302));
		assertTrue(revoked(issue.getSignCert()));
		assertTrue(revoked(issue.getKMCert()));
	}

	@Test
	void revokeStepByStep() throws Exception {
		// The first pass signs makeRr's output with sign. The second hands makeRrContent's output
		// to signEX with 1102, the mode CryptoTest uses for a precomputed digest. Either way,
		// makeRrRp sends the signed request.
		for (boolean digest : new boolean[] { false, true }) {
			byte[][] issued = issueStepByStep(true, null);
			Signature signature = new Signature();
			signature.setSignatureKey(512, issued[1], issued[2]);
			RevokeCertificate revoke = new RevokeCertificate();
			byte[] signed = digest ? signature.signEX(1112, 1102, revoke.makeRrContent(issued[0], null, 1301))
					: signature.sign(1112, revoke.makeRr(issued[0], null, 1301));
			assertTrue(revoke.makeRrRp(CA, pki.httpPort(), signed));
			assertTrue(revoked(issued[0]));
		}
	}

	@Test
	void wrongAuthcode() throws Exception {
		IssueCertificate issue = new IssueCertificate();
		assertFalse(issue.issueCertificate_NoConf(CA, pki.httpPort(), "1001", "wrong", false, 461, PASSWORD));
		assertEquals(E_REFUSED, issue.getErrorCode());
		assertTrue(issue.getErrorMSG().contains("authcode"));
	}

	@Test
	void unregisteredCAAddress() throws Exception {
		assertThrows(NullPointerException.class,
				() -> new IssueCertificate().makeGenmGenp("localhost", pki.httpPort(), "1001", "code-1", false));
	}

	@Test
	void revocationSignedWithAnotherKey() throws Exception {
		IssueCertificate issue = issue();
		RevokeCertificate revoke = new RevokeCertificate();
		// The foreign key decrypts under the same PASSWORD, so the call gets as far as the CA. The
		// CA refuses a signature that does not match the certificate.
		assertFalse(revoke.revokeCertificate(CA, pki.httpPort(), PASSWORD, issue.getSignCert(),
				new TestCerts("RSA", "Other").encPrikey, null, 1301));
		assertEquals(E_REFUSED, revoke.getErrorCode());
	}

	@Test
	void revocationOfAnotherSubscribersCertificate() throws Exception {
		byte[] victim = issue().getSignCert();
		IssueCertificate other = issue("1002", "code-2");
		RevokeCertificate revoke = new RevokeCertificate();
		// Subscriber 1002 signs with its own valid key but names 1001's certificate in the KM
		// position. The CA must refuse, and the CRL must not list that certificate.
		assertFalse(revoke.revokeCertificate(CA, pki.httpPort(), PASSWORD, other.getSignCert(), other.getSignPrikey(),
				victim, 1302));
		assertEquals(E_REFUSED, revoke.getErrorCode());
		assertFalse(revoked(victim));
	}
}

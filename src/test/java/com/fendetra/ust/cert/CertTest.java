/*
 * Tests certificate field parsing, VID checks and path validation against a certificate issued by
 * the StandIn instance that CmpTest.start sets up in a temporary folder. start issues one
 * certificate for subscriber 1001 once for the whole class, and every test reads it from the
 * shared issued object. validateBeforeAndAfterRevocation revokes that shared certificate. The
 * validator helper loads the root.der and ca.der files found in the same folder.
 */
package com.fendetra.ust.cert;

import static com.fendetra.justoolkit.E_CHECK;
import static com.fendetra.justoolkit.E_INPUT;
import static com.fendetra.ust.TestCerts.PASSWORD;
import static org.junit.jupiter.api.Assertions.*;

import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;
import com.fendetra.ust.TestCerts;
import com.fendetra.ust.cmp.CmpTest;
import com.fendetra.ust.cmp.IssueCertificate;
import com.fendetra.ust.cmp.RevokeCertificate;
import com.fendetra.ust.cms.EnvelopedData;
import com.fendetra.ust.util.Utility;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

class CertTest {

	/**
	 * ID is the number registered for subscriber 1001 in the subscribers file written by
	 * CmpTest.start; subscriber 1002's number, 8001011000002, serves as the mismatch in verifyVID.
	 */
	static final String CA = justoolkit.oFendetraCA.getProperty("StandIn"), ID = "8001011000001";

	@TempDir
	static Path folder;
	static StandIn pki;
	static IssueCertificate issued;

	@BeforeAll
	static void start() throws Exception {
		pki = CmpTest.start(folder);
		issued = new IssueCertificate();
		// Issuance takes two calls: issueCertificate_NoConf obtains the certificates and keys, and
		// issueCertificate_SendConf confirms them. The tests then read every certificate, key and
		// R value from this object.
		assertTrue(issued.issueCertificate_NoConf(CA, pki.httpPort(), "1001", "code-1", false, 461, PASSWORD));
		assertTrue(issued.issueCertificate_SendConf());
	}

	@AfterAll
	static void stop() {
		pki.stop();
	}

	static String utc(Date date) {
		// Formats a Date the way the validity getters are compared: it truncates to whole seconds,
		// replaces the ISO 'T' with a space and drops the trailing 'Z', giving yyyy-MM-dd
		// HH:mm:ss.
		return date.toInstant().truncatedTo(ChronoUnit.SECONDS).toString().replace('T', ' ').replace("Z", "");
	}

	@Test
	void readFields() throws Exception {
		byte[] der = issued.getSignCert();
		// The JDK parser supplies independent reference values for the subject, serial, dates and
		// public key.
		java.security.cert.X509Certificate jdk = (java.security.cert.X509Certificate) CertificateFactory
				.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		X509Certificate cert = new X509Certificate(der), ca = new X509Certificate(Files.readAllBytes(folder.resolve("ca.der")));
		String http = "http://" + CA + ":" + pki.httpPort() + "/";
		assertEquals(jdk.getSubjectX500Principal(), cert.getX509Certificate().getSubjectDN());
		assertEquals("V3", cert.getVersion());
		// getSerial is expected as uppercase hex with no prefix, the form that
		// BigInteger.toString(16) followed by toUpperCase gives.
		assertEquals(jdk.getSerialNumber().toString(16).toUpperCase(), cert.getSerial());
		assertEquals("SHA256WITHRSA", cert.getSignatureAlgorithm());
		assertEquals("CN=StandInCA,O=StandIn,C=KR", cert.getIssuerDN());
		assertEquals("CN=Tester,OU=users,O=StandIn,C=KR", cert.getSubjectDN());
		assertEquals(utc(jdk.getNotBefore()), cert.getCertValidityNotBefore());
		assertEquals(utc(jdk.getNotAfter()), cert.getCertValidityNotAfter());
		assertEquals("RSA", cert.getPublicKeyAlgorithm());
		assertEquals(512, cert.getPublicKeyAlgorithmType());
		assertArrayEquals(jdk.getPublicKey().getEncoded(), cert.getPublicKey());
		assertTrue(Utility.binToHexString(cert.getPublicKey()).endsWith(cert.getPublicKeyInfo()));
		// The issued certificate's authority key identifier must equal ca.der's subject key
		// identifier, which ties it to that CA. The info string adds that CA's own issuer and
		// serial.
		assertEquals(ca.getSubjectKeyIdentifier(), cert.getAuthorityKeyIdentifier());
		assertEquals("KeyID=" + ca.getSubjectKeyIdentifier() + ", Issuer=CN=StandInRoot,O=StandIn,C=KR, Serial="
				+ ca.getSerial(), cert.getAuthorityKeyIdentifierInfo());
		// 40 uppercase hex digits, so the identifier is 20 bytes.
		assertTrue(cert.getSubjectKeyIdentifier().matches("[0-9A-F]{40}"));
		assertEquals("1.2.410.200004.10.1.1=Tester", cert.getSubjectAltName());
		assertEquals("Tester", cert.getSubjectAltName_RealName());
		assertEquals("ldap://" + CA + ":" + pki.ldapPort() + "/" + StandIn.CA_DN, cert.getCRLDP());
		assertEquals("digitalSignature, nonRepudiation", cert.getKeyUsage());
		assertEquals("1.3.6.1.4.1.32473.1.1", cert.getCertPolicy());
		assertEquals(http + "cps", cert.getCertCPS());
		assertEquals("시험용 인증서입니다. - stand-in test certificate", cert.getCertUserNotice());
		assertEquals("OCSP=" + http, cert.getAuthorityInformationAccess());
		assertEquals(http, cert.getOCSPAddr());
		assertEquals("CA=false", cert.getBasicConstraints());
		assertFalse(cert.getIsCA());
		assertEquals(-1, cert.getPathLength());
		assertEquals("CA=true", ca.getBasicConstraints());
		assertTrue(ca.getIsCA());
		assertEquals("", ca.getCRLDP());
		// Reads the private lCertHandle by reflection so the old value can be tried after
		// setX509Certificate replaces the certificate; CERT_GetVersion on that value must then
		// throw.
		java.lang.reflect.Field handle = X509Certificate.class.getDeclaredField("lCertHandle");
		handle.setAccessible(true);
		long held = handle.getLong(cert);
		cert.setX509Certificate(ca.getCertificate());
		assertTrue(cert.getIsCA());
		assertThrows(USToolkitException.class, () -> justoolkit.oJustoolkit.CERT_GetVersion(held));
		cert.Finalize();
		// 0x30 0x00 is an empty DER SEQUENCE, which cannot parse as a certificate, so the
		// constructor throws.
		assertThrows(USToolkitException.class, () -> new X509Certificate(new byte[] { 0x30, 0x00 }));
		// The code is read from ca, not from the object whose construction failed, so this relies
		// on the error code being visible across instances.
		assertEquals(E_INPUT, ca.getErrorCode());
	}

	@Test
	void verifyVID() throws Exception {
		X509Certificate cert = new X509Certificate();
		// The check takes the certificate, the R value from issuance and an ID. The same
		// certificate and R with subscriber 1002's ID must fail.
		assertTrue(cert.verifyVID(issued.getSignCert(), issued.getRValue(), ID));
		assertFalse(cert.verifyVID(issued.getSignCert(), issued.getRValue(), "8001011000002"));
	}

	@Test
	void verifyEnvelopeVID() throws Exception {
		// R is first enveloped to the KM certificate. verifyEnvelopeVID then opens it with the KM
		// private key and PASSWORD and checks the result against the signing certificate and ID.
		byte[] vidRandom = new EnvelopedData().genEnvelopedData(1011, 0, issued.getKMCert(), issued.getRValue());
		assertTrue(new X509Certificate().verifyEnvelopeVID(issued.getKMCert(), issued.getKMPrikey(), PASSWORD,
				issued.getSignCert(), vidRandom, ID));
	}

	/**
	 * Each caller gets a new validator loaded from root.der and ca.der, read from the folder given
	 * to StandIn.start.
	 */
	static CertPathValidator validator() throws Exception {
		CertPathValidator validator = new CertPathValidator();
		assertTrue(validator.setCACert(Files.readAllBytes(folder.resolve("root.der"))));
		assertTrue(validator.setTrustRootCACert(Files.readAllBytes(folder.resolve("ca.der"))));
		return validator;
	}

	@Test
	void validateBeforeAndAfterRevocation() throws Exception {
		byte[] cert = issued.getSignCert();
		CertPathValidator validator = validator();
		// Each check number gets its own setup. 1202 gets an LDAP host:port, and 1205 gets the CA
		// certificate and then OCSP request signing with the subscriber's own key. 1212 gets an
		// HTTP address, and 1201 gets none.
		assertTrue(validator.setCertVerifyEnv(1202, (CA + ":" + pki.ldapPort()).getBytes()));
		assertTrue(validator.setCertVerifyEnv(1205, Files.readAllBytes(folder.resolve("ca.der"))));
		assertTrue(validator.setCertVerifyEnvOCSP(1205, PASSWORD, cert, issued.getSignPrikey(), CA, pki.httpPort()));
		assertTrue(validator.setCertVerifyEnvExternal(1212, CA, pki.httpPort()));
		for (int flag : new int[] { 1201, 1202, 1205, 1212 }) {
			assertTrue(validator.verifyCertificate(flag, cert), validator.getErrorMSG());
		}
		assertTrue(new RevokeCertificate().revokeCertificate(CA, pki.httpPort(), PASSWORD, cert, issued.getSignPrikey(),
				issued.getKMCert(), 1302));
		// The result for 1201 does not change with revocation. The other three checks must each
		// fail with E_CHECK and a message mentioning "revoked".
		assertTrue(validator.verifyCertificate(1201, cert));
		for (int flag : new int[] { 1202, 1205, 1212 }) {
			assertFalse(validator.verifyCertificate(flag, cert));
			assertEquals(E_CHECK, validator.getErrorCode());
			assertTrue(validator.getErrorMSG().contains("revoked"), validator.getErrorMSG());
		}
	}

	@Test
	void certificateUnderAnotherRoot() throws Exception {
		CertPathValidator validator = validator();
		// A self-signed EC certificate from TestCerts does not chain to the loaded CAs. The
		// validator returns false with E_CHECK rather than throwing.
		assertFalse(validator.verifyCertificate(1201, new TestCerts("EC", "Foreign").cert));
		assertEquals(E_CHECK, validator.getErrorCode());
	}

	@Test
	void settingNobodySet() throws Exception {
		// 1203 was never configured, so verifyCertificate throws instead of returning false.
		// E_INPUT is then read from a brand-new validator.
		assertThrows(USToolkitException.class, () -> validator().verifyCertificate(1203, issued.getSignCert()));
		assertEquals(E_INPUT, new CertPathValidator().getErrorCode());
	}
}

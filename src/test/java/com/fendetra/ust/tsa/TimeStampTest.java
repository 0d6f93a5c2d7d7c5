/*
 * Requests time-stamp tokens from the StandIn instance, using a signing certificate that instance
 * issued, and parses each token with Bouncy Castle to compare its message imprint. The certificate
 * comes from issueCertificate_NoConf alone, without the confirmation step. A certificate the CA
 * never issued is refused.
 */
package com.fendetra.ust.tsa;

import static com.fendetra.justoolkit.E_REFUSED;
import static org.junit.jupiter.api.Assertions.*;

import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;
import com.fendetra.ust.TestCerts;
import com.fendetra.ust.cmp.CmpTest;
import com.fendetra.ust.cmp.IssueCertificate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

class TimeStampTest {

	static final String TSA = justoolkit.oFendetraCA.getProperty("StandIn");
	static final byte[] DATA = "document".getBytes(StandardCharsets.UTF_8);

	@TempDir
	static Path folder;
	static StandIn pki;

	@BeforeAll
	static void start() throws Exception {
		pki = CmpTest.start(folder);
	}

	@AfterAll
	static void stop() {
		pki.stop();
	}

	@Test
	void timeStampForDataAndForHash() throws Exception {
		IssueCertificate issue = new IssueCertificate();
		assertTrue(issue.issueCertificate_NoConf(TSA, pki.httpPort(), "1001", "code-1", false, 461, TestCerts.PASSWORD));
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
		TimeStamp timeStamp = new TimeStamp();
		// One token is requested over DATA with 221 and one over a SHA-256 hash computed by the
		// caller; both imprints must equal that hash.
		for (byte[] token : new byte[][] { timeStamp.requestTimeStamp(221, TSA, pki.httpPort(), issue.getSignCert(), DATA),
				timeStamp.requestTimeStampWithHash(TSA, pki.httpPort(), issue.getSignCert(), hash) }) {
			assertArrayEquals(hash, new TimeStampToken(new CMSSignedData(token)).getTimeStampInfo().getMessageImprintDigest());
		}
	}

	@Test
	void signCertTheCADidNotIssue() throws Exception {
		TimeStamp timeStamp = new TimeStamp();
		byte[] cert = new TestCerts("RSA", "Other").cert;
		// A self-signed TestCerts certificate that the CA never issued makes the request throw
		// with E_REFUSED.
		assertThrows(USToolkitException.class, () -> timeStamp.requestTimeStamp(221, TSA, pki.httpPort(), cert, DATA));
		assertEquals(E_REFUSED, timeStamp.getErrorCode());
	}
}

/*
 * Round-trips DATA through the CMS wrappers SignedData, EnvelopedData, SignedAndEnvelopedData and
 * EncryptedData using TestCerts keys, and checks the error code on each failure path. Certificates
 * are created once per class: rsa and ec sign, km receives envelopes, and other acts as the wrong
 * or the extra recipient. Two tests build or unpack CMS with Bouncy Castle directly, showing that
 * the toolkit reads and writes the standard structures.
 */
package com.fendetra.ust.cms;

import static com.fendetra.justoolkit.E_CHECK;
import static com.fendetra.justoolkit.E_INPUT;
import static org.junit.jupiter.api.Assertions.*;

import com.fendetra.exception.USToolkitException;
import com.fendetra.ust.TestCerts;
import com.fendetra.ust.crypto.ASymmetricKey;
import com.fendetra.ust.crypto.Signature;
import com.fendetra.ust.crypto.SymmetricKey;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CmsTest {

	static final byte[] DATA = "CMS 원문 - content".getBytes(StandardCharsets.UTF_8);
	static final byte[] PW = TestCerts.PASSWORD;
	static TestCerts rsa, ec, km, other;

	@BeforeAll
	static void certs() throws Exception {
		rsa = new TestCerts("RSA", "Signer");
		ec = new TestCerts("EC", "Second");
		km = new TestCerts("RSA", "KM");
		other = new TestCerts("RSA", "Other");
	}

	@Test
	void signAttachedAddSignerAndReadCerts() throws Exception {
		SignedData signed = new SignedData();
		// verifySignedData returns the embedded content, so the match shows that DATA travels
		// inside sd.
		byte[] sd = signed.genSignedData(1100, 70, 3, PW, rsa.cert, rsa.encPrikey, DATA);
		assertArrayEquals(DATA, signed.verifySignedData(sd));
		// addSigner appends an EC signer to existing signed data. Verification must still return
		// DATA, and two certificates are carried.
		byte[] two = signed.addSigner(sd, PW, ec.cert, ec.encPrikey);
		assertArrayEquals(DATA, signed.verifySignedData(two));
		assertEquals(2, signed.getCertCountWithSignedData(two));
		byte[] first = signed.getCertWithSignedData(0, two);
		// Certificate order in the output is not fixed, so index 0 may be either signer.
		assertTrue(Arrays.equals(first, rsa.cert) || Arrays.equals(first, ec.cert));
		// Index 2 is past the two carried certificates; the failure sets E_INPUT.
		assertThrows(USToolkitException.class, () -> signed.getCertWithSignedData(2, two));
		assertEquals(E_INPUT, signed.getErrorCode());
	}

	@Test
	void signDetachedAndTampered() throws Exception {
		SignedData signed = new SignedData();
		byte[] sd = signed.genSignedData(1122, 71, 2, PW, ec.cert, ec.encPrikey, DATA);
		// This output must be verified with the content supplied separately; verifySignedData,
		// which returns embedded content, throws for it.
		assertTrue(signed.verifySignedDataWithContent(DATA, sd));
		assertFalse(signed.verifySignedDataWithContent("tampered".getBytes(), sd));
		assertThrows(USToolkitException.class, () -> signed.verifySignedData(sd));
	}

	@Test
	void signWithExternalSignatureAndTamperedSignature() throws Exception {
		byte[] value = new Signature().genSignatureValue(1112, PW, rsa.cert, rsa.encPrikey, DATA);
		SignedData signed = new SignedData();
		// A signature value made separately by Signature is wrapped into signed data. Flipping one
		// bit of that value must make verification throw with E_CHECK.
		byte[] sd = signed.genSignedDataWithSign(1112, 72, rsa.cert, value, DATA);
		assertArrayEquals(DATA, signed.verifySignedData(sd));
		value[0] ^= 1;
		byte[] bad = signed.genSignedDataWithSign(1112, 72, rsa.cert, value, DATA);
		assertThrows(USToolkitException.class, () -> signed.verifySignedData(bad));
		assertEquals(E_CHECK, signed.getErrorCode());
	}

	@Test
	void envelopeAndOpenAndWrongRecipient() throws Exception {
		EnvelopedData enveloped = new EnvelopedData();
		byte[] env = enveloped.genEnvelopedData(1044, 0, km.cert, DATA);
		assertArrayEquals(DATA, enveloped.decEnvelopedData(PW, km.cert, km.encPrikey, env));
		// A different recipient's certificate and key fail with E_INPUT, not E_CHECK.
		assertThrows(USToolkitException.class, () -> enveloped.decEnvelopedData(PW, other.cert, other.encPrikey, env));
		assertEquals(E_INPUT, enveloped.getErrorCode());
	}

	@Test
	void envelopeToTwoOpenedByEach() throws Exception {
		CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
		for (TestCerts to : new TestCerts[] { other, km }) {
			// Bouncy Castle builds a two-recipient AES-128-CBC envelope, so decEnvelopedData must
			// find its own recipient among several.
			generator.addRecipientInfoGenerator(new BcRSAKeyTransRecipientInfoGenerator(new X509CertificateHolder(to.cert)));
		}
		byte[] env = generator.generate(new CMSProcessableByteArray(DATA),
				new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
		for (TestCerts to : new TestCerts[] { other, km }) { // the DER SET sorts them: one is second
			assertArrayEquals(DATA, new EnvelopedData().decEnvelopedData(PW, to.cert, to.encPrikey, env));
		}
	}

	@Test
	void envelopeWithKeyAndOpenByEncryptedKey() throws Exception {
		// A known 16-byte key and an all-zero IV let the values recovered from env be compared
		// exactly.
		byte[] key = new byte[16], iv = new byte[16];
		key[0] = 7;
		EnvelopedData enveloped = new EnvelopedData();
		byte[] env = enveloped.genEnvelopedDataWithEncryptKey(1023, 2, km.cert, DATA, key, iv);
		// getSymmAlgorithm and getSymmIV are read after this call has parsed env on the same
		// object.
		byte[] encryptedKey = enveloped.getPubEncryptKeyWithEnvelopedData(env);
		assertEquals(1021, enveloped.getSymmAlgorithm());
		assertArrayEquals(iv, enveloped.getSymmIV());
		// The extracted key is decrypted with the KM private key in mode 31 and must equal key.
		// decEnvelopedDataWithEncryptKey then opens env with it.
		byte[] opened = new ASymmetricKey().asymmDecryptWithCert(31, PW, km.cert, km.encPrikey, encryptedKey);
		assertArrayEquals(key, opened);
		assertArrayEquals(DATA, enveloped.decEnvelopedDataWithEncryptKey(env, opened));
	}

	@Test
	void signAndEnvelopeAndOpen() throws Exception {
		SignedAndEnvelopedData sae = new SignedAndEnvelopedData();
		// ec signs and km receives; opening needs only the recipient's certificate, encrypted key
		// and password.
		byte[] data = sae.genSignedAndEnvelopedData(1100, 1041, km.cert, PW, ec.cert, ec.encPrikey, DATA);
		assertArrayEquals(DATA, sae.decSignedAndEnvelopedData(data, PW, km.cert, km.encPrikey));
	}

	@Test
	void passwordEncryptedDataAndWrongPassword() throws Exception {
		EncryptedData encrypted = new EncryptedData();
		byte[] ed = encrypted.genEncryptedData(1013, PW, DATA);
		assertArrayEquals(DATA, encrypted.decEncryptedData(PW, ed));
		byte[] opened;
		// A wrong password may throw, leaving E_CHECK, or may return some other bytes; either way,
		// DATA must not come back.
		try {
			opened = encrypted.decEncryptedData("wrong".getBytes(), ed);
		} catch (USToolkitException e) {
			opened = null;
			assertEquals(E_CHECK, encrypted.getErrorCode());
		}
		assertFalse(Arrays.equals(DATA, opened));
	}

	@Test
	void encryptedDataWithKeyOpenedBySymmetricKey() throws Exception {
		byte[] key = new byte[24], iv = new byte[8];
		key[0] = 1;
		byte[] ed = new EncryptedData().genEncryptedDataWithEncryptKey(1041, 0, key, iv, DATA);
		// Pulls the raw encrypted octets out of the ContentInfo with Bouncy Castle. SymmetricKey
		// with the same algorithm, mode, key and IV must decrypt them, so both classes use the
		// same ciphertext form.
		byte[] content = org.bouncycastle.asn1.cms.EncryptedData.getInstance(ContentInfo.getInstance(ed).getContent())
				.getEncryptedContentInfo().getEncryptedContent().getOctets();
		SymmetricKey symmetric = new SymmetricKey();
		symmetric.setSymmetricKey(1041, 21, key, iv);
		assertArrayEquals(DATA, symmetric.decrypt(content));
	}
}

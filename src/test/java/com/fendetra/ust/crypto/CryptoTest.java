/*
 * Tests hashing, key generation, symmetric and asymmetric encryption, ECDH agreement and
 * signatures, with Bouncy Castle digests as the reference. Keys come from KeyGenerator or from a
 * TestCerts RSA certificate made once per class. Each toolkit object is loaded through a setter
 * before use, and errorBranches shows that calling it without one throws. Failures are checked by
 * the exception plus the error code left on the object.
 */
package com.fendetra.ust.crypto;

import static com.fendetra.justoolkit.E_ALG;
import static com.fendetra.justoolkit.E_CHECK;
import static com.fendetra.justoolkit.E_INPUT;
import static org.junit.jupiter.api.Assertions.*;

import com.fendetra.exception.USToolkitException;
import com.fendetra.ust.TestCerts;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoTest {

	static final byte[] MESSAGE = "crypto test message".getBytes(StandardCharsets.UTF_8);
	static final byte[] WRONG = "wrong".getBytes(StandardCharsets.UTF_8);
	static TestCerts rsa;

	@BeforeAll
	static void certs() throws Exception {
		rsa = new TestCerts("RSA", "crypto");
	}

	static byte[] digest(String name, byte[] data) throws Exception {
		// Reference digests come from the BC provider; the first test shows that code 221 matches
		// its SHA-256.
		return java.security.MessageDigest.getInstance(name, "BC").digest(data);
	}

	@Test
	void hashVerifyAndHashFile(@TempDir Path dir) throws Exception {
		MessageDigest md = new MessageDigest();
		byte[] hash = md.generateHASH(221, MESSAGE);
		assertArrayEquals(digest("SHA-256", MESSAGE), hash);
		assertTrue(md.verifyHASH(221, MESSAGE, hash));
		assertFalse(md.verifyHASH(221, WRONG, hash));
		Path file = Files.write(dir.resolve("data"), MESSAGE);
		assertArrayEquals(hash, md.generateHASHFile(221, file.toString()));
		// A file that does not exist makes generateHASHFile throw and sets E_INPUT.
		assertThrows(USToolkitException.class, () -> md.generateHASHFile(221, dir.resolve("none").toString()));
		assertEquals(E_INPUT, md.getErrorCode());
	}

	@Test
	void generatedSymmetricKeyRoundTrip() throws Exception {
		KeyGenerator generator = new KeyGenerator();
		generator.generateKey(1013, 21);
		SymmetricKey key = new SymmetricKey();
		// The same algorithm and mode numbers used for generation go to setSymmetricKey with the
		// generated key and IV.
		key.setSymmetricKey(1013, 21, generator.getKey(), generator.getIV());
		assertArrayEquals(MESSAGE, key.decrypt(key.encrypt(MESSAGE)));
	}

	@Test
	void generatedKeyPairRoundTrip() throws Exception {
		KeyGenerator generator = new KeyGenerator();
		generator.generateKeyPair(511);
		ASymmetricKey key = new ASymmetricKey();
		key.setAsymmetricKey(511, generator.getPublicKey(), generator.getPrivateKey());
		assertArrayEquals(MESSAGE, key.asymmDecrypt(33, key.asymmEncrypt(33, MESSAGE)));
		// 128 zero bytes do not decrypt under this key, so asymmDecrypt throws with E_CHECK.
		assertThrows(USToolkitException.class, () -> key.asymmDecrypt(33, new byte[128]));
		assertEquals(E_CHECK, key.getErrorCode());
	}

	@Test
	void certificateRoundTrip() throws Exception {
		ASymmetricKey key = new ASymmetricKey();
		for (int mode : new int[] { 31, 32 }) {
			// Modes 31 and 32 each encrypt to the certificate's public key and decrypt with its
			// encrypted private key under PASSWORD.
			byte[] encrypted = key.asymmEncryptWithCert(mode, rsa.cert, MESSAGE);
			assertArrayEquals(MESSAGE,
					key.asymmDecryptWithCert(mode, TestCerts.PASSWORD, rsa.cert, rsa.encPrikey, encrypted));
		}
	}

	@Test
	void ecdhBothPartiesAgree() throws Exception {
		KeyGenerator a = new KeyGenerator(), b = new KeyGenerator();
		a.generateKeyPair(546);
		b.generateKeyPair(546);
		ECDHKeyAgreement alice = new ECDHKeyAgreement(), bob = new ECDHKeyAgreement();
		// Each side pairs its own private key with the other's public key, so both must derive the
		// same 66-byte secret.
		alice.setAsymmetricKey(546, b.getPublicKey(), a.getPrivateKey());
		bob.setAsymmetricKey(546, a.getPublicKey(), b.getPrivateKey());
		byte[] secret = alice.keyAgreement(546);
		assertEquals(66, secret.length);
		assertArrayEquals(secret, bob.keyAgreement(546));
	}

	@Test
	void certificateSignAndVerify() throws Exception {
		Signature signature = new Signature();
		// A value made with 1100 verifies under 1112. A value over a caller-supplied SHA-384
		// digest verifies under 1113 and also without algorithm information, both against the full
		// message.
		byte[] value = signature.genSignatureValue(1100, TestCerts.PASSWORD, rsa.cert, rsa.encPrikey, MESSAGE);
		assertTrue(signature.verifySignatureValue(1112, rsa.cert, MESSAGE, value));
		byte[] withDigest = signature.genSignatureValueWithDigest(TestCerts.PASSWORD, rsa.cert, rsa.encPrikey, 222,
				digest("SHA-384", MESSAGE));
		assertTrue(signature.verifySignatureValue(1113, rsa.cert, MESSAGE, withDigest));
		assertTrue(signature.verifySignatureValue_NoAlgorithmInfo(rsa.cert, MESSAGE, withDigest));
		assertFalse(signature.verifySignatureValue_NoAlgorithmInfo(rsa.cert, WRONG, withDigest));
		value[5] ^= 1;
		// Flipping one bit of the signature makes verification return false rather than throw.
		assertFalse(signature.verifySignatureValue(1112, rsa.cert, MESSAGE, value));
	}

	@Test
	void handleSignAndDigestSignature() throws Exception {
		// key type, sign code, hash: RSA, ECDSA and GOST each sign a digest as their 1101 signature
		Object[][] cases = { { 511, 1112, "SHA-256" }, { 543, 1122, "SHA-256" }, { 552, 732, "GOST3411-2012-256" } };
		for (Object[] c : cases) {
			KeyGenerator generator = new KeyGenerator();
			generator.generateKeyPair((Integer) c[0]);
			Signature signature = new Signature();
			signature.setSignatureKey((Integer) c[0], generator.getPublicKey(), generator.getPrivateKey());
			int signAlg = (Integer) c[1];
			assertTrue(signature.verifySign(signAlg, MESSAGE, signature.sign(signAlg, MESSAGE)));
			// signEX with 1102 signs a digest the caller computed, and verifySignEX with 1101
			// checks it against the full message, so the hash in each case must match the one the
			// key type uses.
			byte[] value = signature.signEX(signAlg, 1102, digest((String) c[2], MESSAGE));
			assertTrue(signature.verifySignEX(signAlg, 1101, MESSAGE, value));
			assertFalse(signature.verifySign(signAlg, WRONG, value));
		}
	}

	@Test
	void errorBranches() throws Exception {
		Signature signature = new Signature();
		// A password that does not decrypt the private key throws and sets E_INPUT.
		assertThrows(USToolkitException.class,
				() -> signature.genSignatureValue(1112, WRONG, rsa.cert, rsa.encPrikey, MESSAGE));
		assertEquals(E_INPUT, signature.getErrorCode());
		// Calling sign before setSignatureKey throws.
		assertThrows(USToolkitException.class, () -> signature.sign(1112, MESSAGE));

		SymmetricKey key = new SymmetricKey();
		assertThrows(USToolkitException.class, () -> key.encrypt(MESSAGE));
		key.setSymmetricKey(1023, 23, new byte[16], new byte[16]);
		// Mode 23 with this 16-byte key and IV is rejected, leaving E_INPUT.
		assertThrows(USToolkitException.class, () -> key.encrypt(MESSAGE));
		assertEquals(E_INPUT, key.getErrorCode());

		KeyGenerator generator = new KeyGenerator();
		generator.generateKeyPair(546);
		ASymmetricKey ec = new ASymmetricKey();
		ec.setAsymmetricKey(546, generator.getPublicKey(), null);
		// An EC key used with asymmetric encryption mode 31 fails with E_ALG.
		assertThrows(USToolkitException.class, () -> ec.asymmEncrypt(31, MESSAGE));
		assertEquals(E_ALG, ec.getErrorCode());
	}
}

/*
 * Shows the usage order in one run: bytes go to hex and back, are hashed with code 221, and are
 * then signed and verified with a freshly generated key pair.
 */
import com.fendetra.justoolkit;
import com.fendetra.ust.crypto.KeyGenerator;
import com.fendetra.ust.crypto.MessageDigest;
import com.fendetra.ust.crypto.Signature;
import com.fendetra.ust.util.Utility;

/** The API in a few lines: create the toolkit first, then use the classes. */
public class Example {
	public static void main(String[] args) throws Exception {
		justoolkit.oJustoolkit = new justoolkit();

		byte[] message = "Security".getBytes("UTF-8");
		String hex = Utility.binToHexString(message);
		System.out.println("hex: " + hex + " -> " + new String(Utility.hexStringToBin(hex), "UTF-8"));
		System.out.println("SHA-256: " + Utility.binToHexString(new MessageDigest().generateHASH(221, message)));

		KeyGenerator keys = new KeyGenerator();
		// The key type code 543 given to generateKeyPair is given again to setSignatureKey with
		// the same two keys.
		keys.generateKeyPair(543);
		Signature signature = new Signature();
		signature.setSignatureKey(543, keys.getPublicKey(), keys.getPrivateKey());
		System.out.println("ECDSA signature verifies: " + signature.verifySign(1122, message, signature.sign(1122, message)));
	}
}

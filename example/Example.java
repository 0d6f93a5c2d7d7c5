import com.fendetra.justoolkit;
import com.fendetra.ust.util.Utility;

/** The API in a few lines: create the toolkit first, then use the classes. */
public class Example {
	public static void main(String[] args) throws Exception {
		justoolkit.oJustoolkit = new justoolkit();

		String hex = Utility.binToHexString("Security".getBytes("UTF-8"));
		System.out.println("hex: " + hex + " -> " + new String(Utility.hexStringToBin(hex), "UTF-8"));
	}
}

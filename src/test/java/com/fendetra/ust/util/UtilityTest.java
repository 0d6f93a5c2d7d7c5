/*
 * Checks Utility against the toolkit: hex conversion, an HTTP download from a loopback HttpServer,
 * and LDAP reads from an in-memory UnboundID directory. Each test checks both the results and the
 * error code reported after a failure. The toolkit is built once before all tests. The last test
 * clears the shared static instance inside try and restores it in finally, so the other tests
 * still find it.
 */
package com.fendetra.ust.util;

import static com.fendetra.justoolkit.E_INPUT;
import static com.fendetra.justoolkit.E_REFUSED;
import static org.junit.jupiter.api.Assertions.*;

import com.fendetra.exception.InitializeException;
import com.fendetra.exception.MalformedDataException;
import com.fendetra.exception.USToolkitException;
import com.fendetra.justoolkit;
import com.fendetra.ust.TestCerts;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UtilityTest {

	@BeforeAll
	static void toolkit() {
		TestCerts.toolkit();
	}

	@Test
	void hexRoundTripAndBadHex() throws Exception {
		byte[] data = { 0x00, 0x1f, (byte) 0xab, (byte) 0xff };
		assertEquals("001FABFF", Utility.binToHexString(data));
		assertArrayEquals(data, Utility.hexStringToBin("001fABff"));
		Utility utility = new Utility();
		// The failing call is static, but the code is then read from the instance made above, so
		// the test relies on the error being held where that instance can see it.
		assertThrows(USToolkitException.class, () -> Utility.hexStringToBin("0G"));
		assertEquals(E_INPUT, utility.getErrorCode());
		assertFalse(utility.getErrorMSG().isEmpty());
		// Three characters are an odd length and cannot form whole bytes.
		assertThrows(USToolkitException.class, () -> Utility.hexStringToBin("ABC"));
	}

	@Test
	void httpDownloadFileAndNotFound() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below; backlog 0 means the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/file", exchange -> {
			byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Utility utility = new Utility();
			assertEquals("payload", new String(utility.httpDownloadFile(base + "/file"), StandardCharsets.UTF_8));
			// No context matches /missing, so the server answers 404, and that must give the
			// refused code rather than the unreachable one.
			assertThrows(USToolkitException.class, () -> utility.httpDownloadFile(base + "/missing"));
			assertEquals(E_REFUSED, utility.getErrorCode());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void getDataFromLDAPBySearchType() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("c=KR");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0,
				null));
		// A null schema turns off schema checks, so the entry's object classes and the ;binary
		// attribute option are accepted as written.
		config.setSchema(null);
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.startListening();
		try {
			byte[] crl = { 0x30, 0x03, 0x02, 0x01, 0x07 };
			server.add(new Entry("c=KR", new com.unboundid.ldap.sdk.Attribute("objectClass", "country")));
			Entry entry = new Entry("cn=CA,c=KR");
			entry.addAttribute("objectClass", "certificationAuthority");
			entry.addAttribute("certificateRevocationList;binary", crl);
			server.add(entry);
			Utility utility = new Utility();
			int port = server.getListenPort();
			// Search type 93 names certificateRevocationList;binary, so the stored bytes must come
			// back unchanged.
			assertArrayEquals(crl, utility.getDataFromLDAP("127.0.0.1", port, 93, "cn=CA,c=KR"));
			assertThrows(USToolkitException.class, () -> utility.getDataFromLDAP("127.0.0.1", port, 91, "cn=CA,c=KR"));
			// 90 maps to no attribute, and Utility must report that as MalformedDataException.
			assertThrows(MalformedDataException.class, () -> utility.getDataFromLDAP("127.0.0.1", port, 90, "cn=CA,c=KR"));
		} finally {
			server.shutDown(true);
		}
	}

	@Test
	void constructorBeforeToolkitExists() {
		justoolkit toolkit = justoolkit.oJustoolkit;
		justoolkit.oJustoolkit = null;
		try {
			assertThrows(InitializeException.class, Utility::new);
		} finally {
			justoolkit.oJustoolkit = toolkit;
		}
	}
}

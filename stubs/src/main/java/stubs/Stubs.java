// Stand-ins for the two servers the library talks to: the platform API (PlatformApiStub) and the
// push gateway (PushGatewayStub). One process runs both, with one record of what was issued.
package stubs;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Settings are system properties: stub.secret, stub.otp, stub.mlbdomain, stub.sessionexpiry and
 * stub.tokenexpiry (ms), stub.version, stub.jsurl, stub.cssurl, stub.keystore.
 */
public class Stubs {

	/** Issued api key -> its refresh token and activation key. */
	public static final Map<String, String[]> INSTALLATIONS = new ConcurrentHashMap<String, String[]>();
	/** Issued access token -> its api key and expiry time (epoch ms). */
	public static final Map<String, Object[]> ACCESS_TOKENS = new ConcurrentHashMap<String, Object[]>();
	/** Issued session key -> its api key. */
	public static final Map<String, String> SESSION_KEYS = new ConcurrentHashMap<String, String>();

	private static PlatformApiStub api;
	private static PushGatewayStub gateway;

	private static final Properties DEFAULTS = new Properties();
	static {
		DEFAULTS.setProperty("secret", "stub-secret");
		DEFAULTS.setProperty("otp", "482913");
		DEFAULTS.setProperty("mlbdomain", "mlb.rtcp.test");
		DEFAULTS.setProperty("sessionexpiry", "3600000");
		DEFAULTS.setProperty("tokenexpiry", "3600000");
		DEFAULTS.setProperty("version", "v2");
		DEFAULTS.setProperty("jsurl", "https://static.rtcp.test/js");
		DEFAULTS.setProperty("cssurl", "https://static.rtcp.test/css");
		DEFAULTS.setProperty("keystore", "stubs/stub.p12");
	}

	/** Read when used, so a test may change one between calls. */
	public static String setting(String name) {
		return System.getProperty("stub." + name, DEFAULTS.getProperty(name));
	}

	/** Starts both stand-ins once in this JVM. */
	public static synchronized void start() throws Exception {
		if (api == null) {
			SSLContext ssl = sslContext();
			gateway = new PushGatewayStub(ssl);
			api = new PlatformApiStub(ssl);
		}
	}

	public static PushGatewayStub gateway() throws Exception {
		start();
		return gateway;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(setting("keystore"))) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		return ssl;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins ready: secret=" + setting("secret") + " otp=" + setting("otp"));
		Thread.currentThread().join();
	}
}

// Stand-in for the platform API server: an HTTPS server at Region.LOCAL's domain, port 443, with
// the four calls the library makes. Form-encoded POSTs, JSON answers; a refusal is status 400
// with the error code as the whole body.
package stubs;

import com.garrinix.onpremise.rtcplatform.api.Region;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public class PlatformApiStub {

	PlatformApiStub(SSLContext ssl) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(Region.LOCAL.getRTCPDomain()), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "PlatformApiStub");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) {
		try {
			Map<String, String> params = params(exchange.getRequestBody());
			String path = exchange.getRequestURI().getPath().trim();
			JSONObject answer = new JSONObject();
			String error = null;
			if (path.equals("/me/createinstallation.api")) {
				error = createInstallation(exchange, params, answer);
			} else if (path.equals("/me/serveraccesskey.api")) {
				error = serverAccessKey(exchange, params, answer);
			} else if (path.equals("/me/sessionkey.api")) {
				error = sessionKey(exchange, params, answer);
			} else if (path.equals("/getrtcpconfig.api")) {
				error = "staticconfig".equals(params.get("opr")) ? null : "RTC_1005";
				answer.put("jsurl", Stubs.setting("jsurl")).put("cssurl", Stubs.setting("cssurl")).put("version", Stubs.setting("version"));
			} else {
				error = "RTC_1005";
			}
			// A caller whose config version is not this one's is told to refresh it.
			int status = error != null ? 400 : Stubs.setting("version").equals(exchange.getRequestHeaders().getFirst("x-rtcp-configversion")) ? 200 : 205;
			byte[] body = (error != null ? error : answer.toString()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private String createInstallation(HttpExchange exchange, Map<String, String> params, JSONObject answer) {
		if (!Stubs.setting("secret").equals(exchange.getRequestHeaders().getFirst("token"))) {
			return "RTC_1000";
		}
		if (!Stubs.setting("otp").equals(params.get("otp"))) {
			return "RTC_1001";
		}
		String apiKey = UUID.randomUUID().toString();
		String[] keys = { UUID.randomUUID().toString(), UUID.randomUUID().toString() };
		Stubs.INSTALLATIONS.put(apiKey, keys);
		answer.put("apikey", apiKey).put("refreshtoken", keys[0]).put("activationkey", keys[1]);
		return null;
	}

	private String serverAccessKey(HttpExchange exchange, Map<String, String> params, JSONObject answer) {
		String error = checkKeys(exchange, params, 0, "refreshtoken", "RTC_1000", "generate");
		if (error != null) {
			return error;
		}
		String token = UUID.randomUUID().toString();
		long expiryTime = System.currentTimeMillis() + Long.parseLong(Stubs.setting("tokenexpiry"));
		Stubs.ACCESS_TOKENS.put(token, new Object[] { exchange.getRequestHeaders().getFirst("apikey"), expiryTime });
		answer.put("authtoken", token).put("expirytime", expiryTime);
		return null;
	}

	private String sessionKey(HttpExchange exchange, Map<String, String> params, JSONObject answer) {
		String error = checkKeys(exchange, params, 1, "activationkey", "RTC_1004", "create");
		if (error != null) {
			return error;
		}
		String apiKey = exchange.getRequestHeaders().getFirst("apikey");
		String token = exchange.getRequestHeaders().getFirst("x-rtcp-acctoken");
		Object[] issued = token == null ? null : Stubs.ACCESS_TOKENS.get(token);
		if (issued == null || !apiKey.equals(issued[0]) || System.currentTimeMillis() > (Long) issued[1]) {
			return "RTC_1000";
		}
		String sessionKey = UUID.randomUUID().toString();
		Stubs.SESSION_KEYS.put(sessionKey, apiKey);
		answer.put("sessionkey", sessionKey).put("sessionexpirytime", Stubs.setting("sessionexpiry")).put("mlbdomain", Stubs.setting("mlbdomain"));
		return null;
	}

	/**
	 * The refusal for an api key not issued, a param that is not that api key's refresh token (0)
	 * or activation key (1), or another operation; null when all match.
	 */
	private static String checkKeys(HttpExchange exchange, Map<String, String> params, int key, String param, String error, String opr) {
		String[] keys = Stubs.INSTALLATIONS.get(String.valueOf(exchange.getRequestHeaders().getFirst("apikey")));
		if (keys == null) {
			return "RTC_1003";
		}
		if (!keys[key].equals(params.get(param))) {
			return error;
		}
		return opr.equals(params.get("opr")) ? null : "RTC_1005";
	}

	private static Map<String, String> params(InputStream body) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = body.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				params.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
			}
		}
		return params;
	}
}

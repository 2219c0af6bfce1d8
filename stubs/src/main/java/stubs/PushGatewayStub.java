// Stand-in for the push gateway: a WebSocket server over TLS at the gateway's name (stub.mlbdomain),
// port 443, speaking WCP packets. It takes a connection only with a session key and access token
// that the platform API stand-in issued to one api key, prints each notification it would push,
// and answers as the WCP client expects.
package stubs;

import com.zoho.wms.wcp.common.util.WCPPacket;
import com.zoho.wms.wcp.common.util.WCPPacketizer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

public class PushGatewayStub extends WebSocketServer {

	private final List<WCPPacket> received = new CopyOnWriteArrayList<WCPPacket>();
	private final List<String> accepted = new CopyOnWriteArrayList<String>();
	private final AtomicLong packetId = new AtomicLong();
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception failure;

	PushGatewayStub(SSLContext ssl) throws Exception {
		super(new InetSocketAddress(InetAddress.getByName(Stubs.setting("mlbdomain")), 443));
		setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
		setReuseAddr(true);
		setDaemon(true);
		start();
		started.await();
		if (failure != null) {
			throw failure;
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		try {
			URI uri = new URI(handshake.getResourceDescriptor());
			String authToken = null;
			for (String pair : uri.getRawQuery().split("&")) {
				if (pair.startsWith("authtoken=")) {
					authToken = URLDecoder.decode(pair.substring(10), "UTF-8");
				}
			}
			JSONObject access = new JSONObject(new JSONObject(authToken).getString("accessToken"));
			String apiKey = access.getString("apikey");
			Object[] token = Stubs.ACCESS_TOKENS.get(access.getString("accesstoken"));
			if (uri.getPath().equals("/rtcpproxy") && apiKey.equals(Stubs.SESSION_KEYS.get(access.getString("sessionkey"))) && token != null && apiKey.equals(token[0])) {
				accepted.add(uri.getPath() + "?" + uri.getQuery().replaceAll("&authtoken=[^&]*", ""));
				System.out.println("gateway: connection " + accepted.get(accepted.size() - 1));
				return;
			}
		} catch (Exception e) {
			// refused below
		}
		System.out.println("gateway: connection refused");
		conn.close();
	}

	@Override
	public void onMessage(WebSocket conn, ByteBuffer message) {
		byte[] data = new byte[message.remaining()];
		message.get(data);
		WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
		if (packet == null) {
			return;
		}
		received.add(packet);
		String payLoad = new String(packet.getPayLoadData(), StandardCharsets.UTF_8);
		if (packet.getPacketType() == 1) {
			conn.send(WCPPacketizer.getPacketFromData(packet.getPacketId(), 2, 1).getCompletePacketData());
			try {
				notification(conn, new JSONObject(payLoad));
			} catch (JSONException e) {
				System.out.println("gateway: data " + packet.getHeaderAsTable() + " " + payLoad);
			}
		} else if (packet.getPacketType() == 7) {
			JSONObject request = new JSONObject(payLoad).getJSONObject("request");
			JSONObject answer = request.has("uri") ? new JSONObject().put("code", 200).put("response", request.toString()) : new JSONObject().put("code", 400).put("response", "NoURI");
			conn.send(packet(8, 0, header("reqid", packet.getHeader("reqid")), answer.toString()));
		} else if (packet.getPacketType() == 15) {
			System.out.println("gateway: callback response reqid=" + packet.getHeader("reqid") + " " + payLoad);
		}
	}

	/** Prints a line per device token; a token that begins with "expired" is answered as expired. */
	private void notification(WebSocket conn, JSONObject data) {
		String nfid = data.getString("nfid");
		JSONArray tokens = "true".equals(data.optString("ismultipletoken")) ? new JSONArray(nfid) : new JSONArray().put(nfid);
		String message = new JSONObject(data.getString("payload")).optString("msg");
		for (int i = 0; i < tokens.length(); i++) {
			String token = tokens.getString(i);
			System.out.println("gateway: push os=" + data.getString("os") + " appid=" + data.getString("appid") + " token=" + token + " message=" + message + " reqid=" + data.getString("reqid"));
			if (token.startsWith("expired")) {
				JSONObject expired = new JSONObject().put("oscode", data.getString("os")).put("appid", data.getString("appid")).put("nfid", token);
				expired.put("apnsmode", data.opt("apns-mode")).put("service-provider", data.opt("service-provider"));
				conn.send(packet(4, 0, header("source", "pushgateway"), expired.toString()));
			}
		}
	}

	/** A packet of this gateway's, numbered, as bytes to send. */
	private byte[] packet(int packetType, int payLoadType, Hashtable<String, String> headers, String data) {
		return WCPPacketizer.getPacketFromData(packetId.incrementAndGet(), packetType, payLoadType, headers, -1, data).getCompletePacketData();
	}

	private static Hashtable<String, String> header(String name, String value) {
		Hashtable<String, String> headers = new Hashtable<String, String>();
		if (value != null) {
			headers.put(name, value);
		}
		return headers;
	}

	/** Sends a meta packet of that type to every open connection. */
	public void sendMeta(int metaType, String data) {
		broadcast(packet(3, metaType, null, data));
	}

	/** Sends a control packet (4 reconnect, 5 redirect, 6 add connection) to every open connection. */
	public void sendControl(int payLoadType, String redirectIp) {
		broadcast(packet(5, payLoadType, header("redirectip", redirectIp), ""));
	}

	/** Sends a callback request, the request table as its data, to every open connection. */
	public void sendCallbackRequest(String reqid, Hashtable<String, String> request) {
		broadcast(packet(14, 0, header("reqid", reqid), new JSONObject(request).toString()));
	}

	/** The path and query (without the authtoken) of every connection taken, oldest first. */
	public List<String> getAccepted() {
		return accepted;
	}

	/** Every packet received, acks included, oldest first. */
	public List<WCPPacket> getReceived() {
		return received;
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("gateway: error " + ex);
		if (conn == null) {
			// The server itself failed, e.g. to bind.
			failure = ex;
			started.countDown();
		}
	}
}

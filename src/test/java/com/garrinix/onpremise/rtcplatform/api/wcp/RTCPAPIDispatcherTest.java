package com.garrinix.onpremise.rtcplatform.api.wcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrinix.onpremise.rtcplatform.api.PushFixture;
import com.garrinix.onpremise.rtcplatform.api.PushNotification;
import com.garrinix.onpremise.rtcplatform.api.NotificationPayloadBuilder;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPException;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPModule;
import com.zoho.wms.wcp.common.callback.WCPMetaListener;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPFuture;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;
import com.zoho.wms.wcp.common.util.WCPPacket;
import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.Test;
import stubs.PushGatewayStub;
import stubs.Stubs;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class RTCPAPIDispatcherTest {

	/**
	 * Reads its arguments as key and value pairs, so the count must be even. An odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Hashtable<String, String> table(String... pairs) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			table.put(pairs[i], pairs[i + 1]);
		}
		return table;
	}

	/**
	 * Rebuilds the id the dispatcher tracks a request under: "rtcp@", the x-wcp-reqid header from
	 * the request's JSON, "@" and the expiry time. It is used only after sendRequest has been
	 * called on the request.
	 */
	private static String trackerId(WCPRequest req) {
		return "rtcp@" + new JSONObject(req.getReqAsData()).getJSONObject("headers").getString("x-wcp-reqid") + "@" + req.getExpiryTime();
	}

	@Test
	public void servingModesAreReadWriteOrBoth() {
		RTCPAPIDispatcher.initialize();
		// Only "r", "w" or "rw" style modes are taken, and a null API name is refused. An API that
		// was never set reads as "rw".
		assertTrue(RTCPAPIDispatcher.setServingMode("api-modes", "r"));
		assertFalse(RTCPAPIDispatcher.setServingMode("api-modes", "x"));
		assertFalse(RTCPAPIDispatcher.setServingMode(null, "w"));
		assertEquals("r", RTCPAPIDispatcher.getServingMode("api-modes"));
		assertEquals("rw", RTCPAPIDispatcher.getServingMode("api-unset"));
	}

	@Test
	public void dataOverTheSizeLimitOrForAnUnknownPoolIsRefused() throws Exception {
		RTCPAPIDispatcher.initialize();
		// 512001 characters must be refused with RTC_2003. Any pool name that is not registered
		// gives RTC_2004.
		char[] data = new char[512001];
		try {
			RTCPAPIDispatcher.sendData("rtcp", new String(data));
			fail();
		} catch (RTCPException e) {
			assertEquals("RTCPERROR:RTC_2003:DATA_SIZE_EXCEEDED", e.getMessage());
		}
		try {
			RTCPAPIDispatcher.sendData("unknown", "x");
			fail();
		} catch (RTCPException e) {
			assertEquals("RTCPERROR:RTC_2004:WCP_CONNPOOL_NOT_INITIALIZED", e.getMessage());
		}
	}

	@Test
	public void rawSendsCarryTheirRoutingKeysAndHeaders() throws Exception {
		PushFixture.push();
		// Data type 3 is carried through unchanged. The last argument becomes an rkey header for a
		// single string, an rkeys JSON array for a list, and separate headers for a Hashtable.
		RTCPAPIDispatcher.sendData("rtcp", 3, "raw-rkey", "key1");
		RTCPAPIDispatcher.sendData("rtcp", 3, "raw-rkeys", new ArrayList<String>(Arrays.asList("key1", "key2")));
		RTCPAPIDispatcher.sendData("rtcp", 3, "raw-header", table("x-trace", "t1"));
		WCPPacket packet = PushFixture.received(1, "raw-rkey");
		assertEquals("key1", packet.getHeader("rkey"));
		assertEquals(3, packet.getDataType());
		assertEquals("[\"key1\",\"key2\"]", PushFixture.received(1, "raw-rkeys").getHeader("rkeys"));
		assertEquals("t1", PushFixture.received(1, "raw-header").getHeader("x-trace"));
	}

	/** Records "response:" or "error:" with the code of each answer. */
	private static class Recorder implements WCPResponseCBListener {
		/**
		 * Callbacks arrive on connection threads while the test thread reads, hence a concurrent
		 * list.
		 */
		final List<String> answers = new CopyOnWriteArrayList<String>();

		@Override
		public void onError(WCPRequest req, WCPResponse res) {
			answers.add("error:" + res.getResponseCode());
		}

		@Override
		public void onResponse(WCPRequest req, WCPResponse res) {
			answers.add("response:" + res.getResponseCode());
		}
	}

	@Test
	public void aRequestCompletesWithTheGatewaysAnswer() throws Exception {
		PushFixture.push();
		Recorder recorder = new Recorder();
		// A request with uri and rkey is answered 200 with its item echoed. One with neither is
		// answered 400, and its future still completes normally with that response instead of
		// throwing. The listener gets onResponse for the first and onError for the second, in that
		// order.
		WCPFuture future = RTCPAPIDispatcher.sendRequest("rtcp", new WCPRequest(table("uri", "/orders", "rkey", "r1", "item", "42")), recorder);
		WCPResponse res = future.get(10, TimeUnit.SECONDS);
		assertEquals(200, res.getResponseCode());
		assertEquals("42", new JSONObject(res.getResponseData()).get("item"));
		WCPResponse refused = RTCPAPIDispatcher.sendRequest("rtcp", new WCPRequest(table("item", "43")), recorder).get(10, TimeUnit.SECONDS);
		assertEquals(400, refused.getResponseCode());
		assertTrue(PushFixture.waitFor(() -> recorder.answers.size() == 2));
		assertEquals(Arrays.asList("response:200", "error:400"), recorder.answers);
	}

	@Test
	public void pendingRequestsWaitForTheReconnectAndExpiredOnesAreInvalidated() throws Exception {
		PushGatewayStub gateway = PushFixture.gateway();
		RTCPAPIConnPool pool = RTCPAPIDispatcher.getConnPoolMap().get("rtcp");
		int connections = gateway.getAccepted().size();
		// Closing every gateway socket, then waiting until the pool holds none, makes the requests
		// below wait for a reconnect.
		for (WebSocket conn : gateway.getConnections()) {
			conn.close();
		}
		assertTrue(PushFixture.waitFor(() -> gateway.getConnections().isEmpty() && !pool.hasConnections()));
		WCPRequest live = new WCPRequest(table("uri", "/live", "rkey", "r"));
		// While no connection is open, the live request is still tracked as valid and not expired.
		// The one with timeout "1" expires, which cancels its future and makes its id invalid.
		WCPFuture liveFuture = RTCPAPIDispatcher.sendRequest("rtcp", live, null);
		WCPRequest expiring = new WCPRequest(table("uri", "/expiring", "rkey", "r", "timeout", "1"));
		WCPFuture expiringFuture = RTCPAPIDispatcher.sendRequest("rtcp", expiring, null);
		assertTrue(RTCPAPIDispatcher.isValidRequest(trackerId(live)));
		assertFalse(RTCPAPIDispatcher.isWCPReqExpired(trackerId(live)));
		assertTrue(PushFixture.waitFor(expiringFuture::isCancelled));
		assertFalse(RTCPAPIDispatcher.isValidRequest(trackerId(expiring)));
		assertTrue(RTCPAPIDispatcher.isWCPReqExpired(trackerId(expiring)));
		// An id under an unknown pool, or one with no expiry part, is invalid. A non-numeric
		// expiry counts as expired.
		assertFalse(RTCPAPIDispatcher.isValidRequest(trackerId(live).replace("rtcp@", "unknown@")));
		assertFalse(RTCPAPIDispatcher.isValidRequest("rtcp@1"));
		assertTrue(RTCPAPIDispatcher.isWCPReqExpired("rtcp@1@soon"));
		// The held request is sent after the pool reconnects and must get its 200 within 20 s.
		assertEquals(200, liveFuture.get(20, TimeUnit.SECONDS).getResponseCode());
		assertTrue(gateway.getAccepted().size() > connections);
	}

	@Test
	public void metaPacketsReachTheApisOneListener() throws Exception {
		PushGatewayStub gateway = PushFixture.gateway();
		List<Object[]> notifications = new CopyOnWriteArrayList<Object[]>();
		WCPMetaListener listener = new WCPMetaListener() {
			@Override
			public void onNotification(String context, String poolName, int metaType, String data) {
				notifications.add(new Object[] { context, poolName, metaType, data });
			}

			@Override
			public String getISCSecuritySign() {
				return "sign";
			}
		};
		// Only one listener per API name is taken, so a second registration returns false. The
		// pool gets its sign from that listener. A type-12 meta packet reaches it with the pool's
		// context, the pool name, the type and the data unchanged.
		assertTrue(RTCPAPIDispatcher.registerMetaListener("rtcpapi", listener));
		assertFalse(RTCPAPIDispatcher.registerMetaListener("rtcpapi", listener));
		assertEquals("sign", RTCPAPIConnPool.getISCSign("rtcpapi"));
		gateway.sendMeta(12, "{\"state\":\"busy\"}");
		assertTrue(PushFixture.waitFor(() -> !notifications.isEmpty()));
		assertArrayEquals(new Object[] { "rtcp-default", "rtcp", 12, "{\"state\":\"busy\"}" }, notifications.get(0));
	}

	@Test
	public void callbackRequestsAreAnsweredByTheMappedServlet() throws Exception {
		PushGatewayStub gateway = PushFixture.gateway();
		// Callback requests from the gateway go to the servlet mapped to their uri. The answer
		// comes back as a type-15 packet whose reqid header is the callback's id and whose JSON
		// holds the code. The remote IP seen is the gateway's configured domain.
		WCPServletMapper.addServlet("/echo", new WCPServlet() {
			@Override
			public void wcpService(WCPRequest req, WCPResponse res) throws Exception {
				res.setResponseCode(200);
				res.setResponseStr("served " + req.getURI() + " from " + req.getRemoteIp());
				res.sendResponse();
			}
		});
		gateway.sendCallbackRequest("cb-echo", table("uri", "/echo"));
		WCPPacket answer = PushFixture.received(15, "served /echo from " + Stubs.setting("mlbdomain"));
		assertEquals("cb-echo", answer.getHeader("reqid"));
		assertEquals(200, new JSONObject(PushFixture.text(answer)).get("code"));
		// An unmapped uri is answered with ServletNotFound and code 404 under the same reqid.
		gateway.sendCallbackRequest("cb-none", table("uri", "/none"));
		WCPPacket notFound = PushFixture.received(15, "ServletNotFound");
		assertEquals("cb-none", notFound.getHeader("reqid"));
		assertEquals(404, new JSONObject(PushFixture.text(notFound)).get("code"));
	}

	@Test
	public void addConnectionAndRedirectOpenFurtherConnectionsAndRedirectedOnesLeaveWhenIdle() throws Exception {
		PushGatewayStub gateway = PushFixture.gateway();
		RTCPAPIConnPool pool = RTCPAPIDispatcher.getConnPoolMap().get("rtcp");
		int connections = pool.getConnectionCount();
		int accepted = gateway.getAccepted().size();
		// After control 6 the pool must hold more connections and the gateway must have accepted
		// more. After control 5 the count must reach twice that larger figure, and sends must
		// still get through.
		gateway.sendControl(6, Stubs.setting("mlbdomain"));
		assertTrue(PushFixture.waitFor(() -> pool.getConnectionCount() > connections && gateway.getAccepted().size() > accepted));
		int added = pool.getConnectionCount();
		gateway.sendControl(5, Stubs.setting("mlbdomain"));
		assertTrue(PushFixture.waitFor(() -> pool.getConnectionCount() == 2 * added));
		PushFixture.push().sendNotification("after-redirect", "app5", PushNotification.NotificationConfig.FCM, new NotificationPayloadBuilder("x"));
		assertNotNull(PushFixture.received(1, "after-redirect"));
		// The redirected connections close after 30 s idle and leave the pool.
		assertTrue(PushFixture.waitFor(45000, () -> pool.getConnectionCount() == added));
	}

	@Test
	public void aPoolThatCannotBeBuiltThrows() throws Exception {
		PushFixture.push();
		try {
			// This overload with the numeric arguments 0 and 80 throws IllegalArgumentException,
			// and the name is left unregistered.
			RTCPAPIDispatcher.createWCPConnPool("no-queue", "ctx", "prd1", "api1", 0, 80, RTCPModule.Module.PUSHNOTIFICATION);
			fail();
		} catch (IllegalArgumentException e) {
			assertNull(RTCPAPIDispatcher.getApiName("no-queue"));
		}
		// setDomain returns the config, so it chains. The space in "bad uri" is invalid URI
		// syntax, so create throws URISyntaxException and registers nothing under the name.
		RTCPAPIConnPoolConfig conf = new RTCPAPIConnPoolConfig("api1", "bad-uri", "ctx").setDomain(Stubs.setting("mlbdomain"));
		conf.setUri("bad uri");
		try {
			conf.create(RTCPModule.Module.PUSHNOTIFICATION);
			fail();
		} catch (URISyntaxException e) {
			assertNull(RTCPAPIDispatcher.getApiName("bad-uri"));
		}
	}

	@Test
	public void poolsAreListedWithTheirSettings() throws Exception {
		PushFixture.push();
		// The fixture's pool has no product, so getPrd is null. The response-queue sizes are keyed
		// by domain. Lookups for an unknown pool give null, or -1 for the queue stats.
		assertEquals("rtcpapi", RTCPAPIDispatcher.getApiName("rtcp"));
		assertNull(RTCPAPIDispatcher.getPrd("rtcp"));
		assertTrue(RTCPAPIDispatcher.getWCPQStats("rtcp") >= 0);
		assertEquals(Integer.valueOf(0), RTCPAPIDispatcher.getWCPResponseQueueSize("rtcp").get(Stubs.setting("mlbdomain")));
		RTCPAPIConnPoolConfig conf = RTCPAPIDispatcher.getConnPoolConfig("rtcp");
		assertEquals(Stubs.setting("mlbdomain"), conf.getDomain());
		assertEquals("rtcpproxy", conf.getUri());
		assertNull(RTCPAPIDispatcher.getApiName("unknown"));
		assertNull(RTCPAPIDispatcher.getPrd("unknown"));
		assertEquals(-1, RTCPAPIDispatcher.getWCPQStats("unknown"));
		assertNull(RTCPAPIDispatcher.getWCPResponseQueueSize("unknown"));
		assertNull(RTCPAPIDispatcher.getConnPoolConfig("unknown"));

		// A pool created from names alone is registered with an empty queue but no config. Sending
		// on it fails with RTC_2006.
		RTCPAPIDispatcher.createWCPConnPool("explicit", "ctx", "prd1", "api1", RTCPModule.Module.PUSHNOTIFICATION);
		assertEquals("api1", RTCPAPIDispatcher.getApiName("explicit"));
		assertEquals("prd1", RTCPAPIDispatcher.getPrd("explicit"));
		assertEquals(0, RTCPAPIDispatcher.getWCPQStats("explicit"));
		assertNull(RTCPAPIDispatcher.getConnPoolConfig("explicit"));
		try {
			RTCPAPIDispatcher.sendData("explicit", "x");
			fail();
		} catch (RTCPException e) {
			assertEquals("RTCPERROR:RTC_2006:EMPTY_SEEDS", e.getMessage());
		}

		RTCPAPIConnPool pool = RTCPAPIDispatcher.getConnPoolMap().get("rtcp");
		// The config object returned by getConnPoolConfig is the one the pool reads, so toggling
		// SSL on it changes isSSLBased at once. SSL is enabled again at the end so that other
		// tests see it on.
		conf.disableSSL();
		assertFalse(pool.isSSLBased());
		conf.enableSSL();
		assertTrue(pool.isSSLBased());
	}
}

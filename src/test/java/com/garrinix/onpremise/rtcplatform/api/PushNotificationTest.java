package com.garrinix.onpremise.rtcplatform.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrinix.onpremise.rtcplatform.api.common.DataWraper;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPException;
import com.zoho.wms.wcp.common.util.WCPPacket;
import org.json.JSONObject;
import org.junit.Test;
import stubs.PushGatewayStub;
import stubs.Stubs;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushNotificationTest {

	@Test
	public void createNewInstallationReturnsTheKeysTheAPIIssued() throws Exception {
		PushFixture.push();
		RTCPConfig config = RTCP.createNewInstallation(Stubs.setting("secret"), Stubs.setting("otp"));
		assertArrayEquals(new String[] { config.getRefreshToken(), config.getActivationKey() }, Stubs.INSTALLATIONS.get(config.getApiKey()));
		assertEquals(config.getHash(), new RTCPConfig(config.getHash()).getHash());
		try {
			// A refused OTP throws RTCPException, with the message built as "RTCPERROR:code:name".
			RTCP.createNewInstallation(Stubs.setting("secret"), "wrong-otp");
			fail();
		} catch (RTCPException e) {
			assertEquals("RTCPERROR:RTC_1001:INVALID_OTP", e.getMessage());
		}
	}

	@Test
	public void pushNotificationConnectsToTheGatewayWithAValidAuthToken() throws Exception {
		PushFixture.push();
		// The first accepted connection is the one the fixture's PushNotification opened. The
		// middle of the path carries a session id, so only the start and the end are compared.
		String connection = PushFixture.gateway().getAccepted().get(0);
		assertTrue(connection, connection.startsWith("/rtcpproxy?source=rtcp-rtcpapi&sid="));
		assertTrue(connection, connection.endsWith("&context=rtcp-default&pname=rtcp&apiname=rtcpapi"));
	}

	@Test
	public void sendNotificationDeliversTheBuiltPayload() throws Exception {
		NotificationPayloadBuilder payload = new NotificationPayloadBuilder("hello");
		payload.new IOS().setAlertTitle("title");
		// VSBX sends os "IOS" and the mode name. The flag is the string "false", the reqid matches
		// the one returned, and the payload travels as JSON text that parses back to exactly
		// getHash().
		String reqid = PushFixture.push().sendNotification("ios-single", "app1", PushNotification.NotificationConfig.VSBX, payload);
		JSONObject data = new JSONObject(PushFixture.text(PushFixture.received(1, "ios-single")));
		assertEquals("IOS", data.get("os"));
		assertEquals("app1", data.get("appid"));
		assertEquals("VSBX", data.get("apns-mode"));
		assertEquals("false", data.get("ismultipletoken"));
		assertEquals(reqid, data.get("reqid"));
		assertEquals(payload.getHash(), DataWraper.getObject(data.getString("payload")));

		// BAIDU is sent as service-provider "baidu" instead of an iOS mode.
		PushFixture.push().sendNotification("and-single", "app1", PushNotification.NotificationConfig.BAIDU, payload);
		assertEquals("baidu", new JSONObject(PushFixture.text(PushFixture.received(1, "and-single"))).get("service-provider"));

		Set<String> reqids = new HashSet<String>();
		// Five single sends and five bulk sends must give 10 distinct reqids, so no id is reused
		// across the two methods.
		for (int i = 0; i < 5; i++) {
			reqids.add(PushFixture.push().sendNotification("loop-" + i, "app1", PushNotification.NotificationConfig.FCM, payload));
			reqids.add(PushFixture.push().sendBulkNotification(Arrays.asList("loop-list-" + i), "app1", PushNotification.NotificationConfig.FCM, payload));
		}
		assertEquals(10, reqids.size());
	}

	@Test
	public void sendBulkNotificationDeliversEveryToken() throws Exception {
		List<String> tokens = Arrays.asList("bulk-1", "bulk-2", "bulk-3");
		PushFixture.push().sendBulkNotification(tokens, "app2", PushNotification.NotificationConfig.FCM, new NotificationPayloadBuilder("all"));
		JSONObject data = new JSONObject(PushFixture.text(PushFixture.received(1, "bulk-1")));
		// One packet carries the whole list: ismultipletoken is "true", and nfid holds the tokens
		// as a JSON array in order.
		assertEquals("true", data.get("ismultipletoken"));
		assertEquals(tokens, DataWraper.getObject(data.getString("nfid")));
	}

	@Test
	public void expiredTokensReachTheRegisteredHandler() throws Exception {
		PushNotification push = PushFixture.push();
		// Expired tokens come back asynchronously, so the test polls. EXPIRED is shared with other
		// tests, so it uses anyMatch and does not check positions. The third argument is the
		// config name as sent: "PRD" for iOS and "fcm" for FCM.
		push.sendNotification("expired-ios", "app3", PushNotification.NotificationConfig.PRD, new NotificationPayloadBuilder("x"));
		push.sendNotification("expired-and", "app3", PushNotification.NotificationConfig.FCM, new NotificationPayloadBuilder("x"));
		assertTrue(PushFixture.waitFor(() -> PushFixture.EXPIRED.size() >= 2));
		assertTrue(PushFixture.EXPIRED.stream().anyMatch(e -> Arrays.equals(e, new String[] { "expired-ios", "app3", "PRD" })));
		assertTrue(PushFixture.EXPIRED.stream().anyMatch(e -> Arrays.equals(e, new String[] { "expired-and", "app3", "fcm" })));
	}

	@Test
	public void aReconnectRenewsTheExpiredSessionKeyAndAccessToken() throws Exception {
		PushGatewayStub gateway = PushFixture.gateway();
		// Waiting 2.5 s outlasts the 2000 ms lifetimes that the fixture sets, so the current
		// session key and access token have already expired.
		Thread.sleep(2500);
		int sessionKeys = Stubs.SESSION_KEYS.size();
		int accessTokens = Stubs.ACCESS_TOKENS.size();
		int connections = gateway.getAccepted().size();
		int open = gateway.getConnections().size();
		// After this control packet the test expects a new accepted connection. It then expects
		// the count of open sockets to return to its earlier value, since the connections being
		// replaced are closed.
		gateway.sendControl(4, null);
		assertTrue(PushFixture.waitFor(() -> gateway.getAccepted().size() > connections));
		// The replaced websockets close.
		assertTrue(PushFixture.waitFor(() -> gateway.getConnections().size() == open));
		// More session keys and access tokens issued means the reconnect fetched fresh ones
		// instead of reusing the expired ones.
		assertTrue(Stubs.SESSION_KEYS.size() > sessionKeys);
		assertTrue(Stubs.ACCESS_TOKENS.size() > accessTokens);
		PushFixture.push().sendNotification("after-reconnect", "app4", PushNotification.NotificationConfig.FCM, new NotificationPayloadBuilder("x"));
		assertNotNull(PushFixture.received(1, "after-reconnect"));
	}

	@Test
	public void aSecondPushNotificationIsRefused() throws Exception {
		try {
			// The fixture already made a PushNotification in this JVM, so another one with the
			// same config fails with RTC_1010.
			new PushNotification(PushFixture.config());
			fail();
		} catch (RTCPException e) {
			assertEquals("RTCPERROR:RTC_1010:CONFMANAGER_INIT_FAILED", e.getMessage());
		}
	}
}

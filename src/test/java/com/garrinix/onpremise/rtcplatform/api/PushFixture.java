package com.garrinix.onpremise.rtcplatform.api;

import com.zoho.wms.wcp.common.util.WCPPacket;
import stubs.PushGatewayStub;
import stubs.Stubs;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * One push service for the whole test JVM, as a calling program sets it up: the stand-ins, an
 * installation, and the PushNotification that opens pool "rtcp" to the gateway, with a handler
 * that records expired tokens. Session keys and access tokens live 2 s, so reconnects renew them.
 */
public class PushFixture {

	/** callbackToken, appId and the third argument of each expired-token callback. */
	public static final List<String[]> EXPIRED = new CopyOnWriteArrayList<String[]>();
	private static RTCPConfig config;
	private static PushNotification push;

	public static synchronized PushNotification push() throws Exception {
		if (push == null) {
			System.setProperty("stub.sessionexpiry", "2000");
			System.setProperty("stub.tokenexpiry", "2000");
			Stubs.start();
			RTCP.initialize(Region.LOCAL, "test-prd", Stubs.setting("secret"));
			config = RTCP.createNewInstallation(Stubs.setting("secret"), Stubs.setting("otp"));
			push = new PushNotification(config);
			push.registerPushNotificationHandler(new PushNotificationHandler() {
				@Override
				public void handleExpiredIOSToken(String callbackToken, String appId, String nfid) {
					EXPIRED.add(new String[] { callbackToken, appId, nfid });
				}

				@Override
				public void handleExpiredAndroidToken(String callbackToken, String appId, String nfid) {
					EXPIRED.add(new String[] { callbackToken, appId, nfid });
				}
			});
		}
		return push;
	}

	public static RTCPConfig config() throws Exception {
		push();
		return config;
	}

	public static PushGatewayStub gateway() throws Exception {
		push();
		return Stubs.gateway();
	}

	/** Waits up to 15 s for the condition. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		return waitFor(15000, condition);
	}

	public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return condition.getAsBoolean();
	}

	/** The first packet of that type the gateway received whose data contains the text. */
	public static WCPPacket received(int packetType, String text) throws Exception {
		Predicate<WCPPacket> match = packet -> packet.getPacketType() == packetType && text(packet).contains(text);
		List<WCPPacket> received = gateway().getReceived();
		waitFor(() -> received.stream().anyMatch(match));
		return received.stream().filter(match).findFirst().orElse(null);
	}

	public static String text(WCPPacket packet) {
		return new String(packet.getPayLoadData(), StandardCharsets.UTF_8);
	}
}

// The library's one short example, run by example/run against the stand-ins that stubs/serve
// starts: an installation, push notifications with an expired-token callback, static resource
// URLs and a landing URL. Arguments: the stand-in's secret and OTP.
import com.garrinix.onpremise.rtcplatform.api.NotificationPayloadBuilder;
import com.garrinix.onpremise.rtcplatform.api.PushNotification;
import com.garrinix.onpremise.rtcplatform.api.PushNotificationHandler;
import com.garrinix.onpremise.rtcplatform.api.RTCP;
import com.garrinix.onpremise.rtcplatform.api.RTCPConfig;
import com.garrinix.onpremise.rtcplatform.api.Region;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPException;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPModule;

import java.util.Arrays;

public class Example {

	public static void main(String[] args) throws Exception {
		String secret = args.length > 0 ? args[0] : "stub-secret";
		String otp = args.length > 1 ? args[1] : "482913";
		// initialize must come first, because installation and the landing URL below both use the
		// region, the product and the secret it stores.
		RTCP.initialize(Region.LOCAL, "example-prd", secret);

		try {
			// A refused OTP makes createNewInstallation throw RTCPException. The catch prints it
			// so the run goes on to the real installation.
			RTCP.createNewInstallation(secret, "000000");
		} catch (RTCPException e) {
			System.out.println("wrong OTP: " + e.getMessage());
		}
		// The config returned here holds the issued keys that PushNotification needs, and it is
		// the one shared below.
		RTCPConfig config = RTCP.createNewInstallation(secret, otp);
		System.out.println("installation: apikey=" + config.getApiKey());

		// Only one PushNotification is allowed per JVM: a second one fails with RTC_1010.
		PushNotification push = new PushNotification(config);
		// The handler is called asynchronously, after the send that found the token expired. Its
		// third argument is the notification config name as sent.
		push.registerPushNotificationHandler(new PushNotificationHandler() {
			@Override
			public void handleExpiredIOSToken(String callbackToken, String appId, String nfid) {
				System.out.println("expired iOS token: " + callbackToken + " appid=" + appId + " " + nfid);
			}

			@Override
			public void handleExpiredAndroidToken(String callbackToken, String appId, String nfid) {
				System.out.println("expired Android token: " + callbackToken + " appid=" + appId + " " + nfid);
			}
		});

		NotificationPayloadBuilder payload = new NotificationPayloadBuilder("Your order has shipped");
		// payload.new ties each platform object to this payload, so its setters write prefixed
		// keys into the same table.
		payload.new IOS().setAlertTitle("Orders");
		payload.new Android().setTitle("Orders");
		// The returned int is not checked here. The two-string list is far below the 3072-byte
		// limit, so it is stored.
		payload.setAdditionalInfo(Arrays.asList("order", "1042"));
		// The NotificationPayloadBuilder is reused unchanged for every send. Each call returns a
		// new reqid, and the config value picks the target platform.
		System.out.println("sent iOS: reqid=" + push.sendNotification("ios-token-1", "shop", PushNotification.NotificationConfig.SBX, payload));
		System.out.println("sent Android: reqid=" + push.sendNotification("android-token-1", "shop", PushNotification.NotificationConfig.FCM, payload));
		System.out.println("sent expired: reqid=" + push.sendNotification("expired-ios-token", "shop", PushNotification.NotificationConfig.PRD, payload));
		// One packet carries the whole list of tokens and returns a single reqid.
		System.out.println("sent bulk: reqid=" + push.sendBulkNotification(Arrays.asList("android-token-2", "android-token-3", "expired-android-token"), "shop", PushNotification.NotificationConfig.FCM, payload));

		// The fully qualified name is needed because the imported api.RTCPConfig has the same
		// simple name. initialise fetches the static settings in the background, so the sleep
		// gives it time before the getters are read.
		com.garrinix.onpremise.rtcplatform.api.common.RTCPConfig.initialise();
		Thread.sleep(3000);
		System.out.println("js: " + com.garrinix.onpremise.rtcplatform.api.common.RTCPConfig.getJSURL("client.js"));
		System.out.println("css: " + com.garrinix.onpremise.rtcplatform.api.common.RTCPConfig.getCSSURL("client.css"));
		System.out.println("static version: " + com.garrinix.onpremise.rtcplatform.api.common.RTCPConfig.getStaticVersion());
		// The empty group is left out and the other parts are form-encoded. "Acme Inc" becomes
		// orgname=Acme+Inc and "main desk" becomes insname=main+desk, appended after module=pns.
		System.out.println("landing URL: " + RTCP.getLandingURL(RTCPModule.Module.PUSHNOTIFICATION, "Acme Inc", "", "main desk"));
		// System.exit ends the JVM at once, whatever threads are still running.
		System.exit(0);
	}
}

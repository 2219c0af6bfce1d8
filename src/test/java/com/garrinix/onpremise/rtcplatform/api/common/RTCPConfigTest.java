/*
 * Tests the static-resource settings in the common RTCPConfig. initialise fills them in
 * asynchronously, so each test polls until the version and URLs appear. Each URL is the served
 * base, then the version, then the file name.
 */
package com.garrinix.onpremise.rtcplatform.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrinix.onpremise.rtcplatform.api.PushFixture;
import com.garrinix.onpremise.rtcplatform.api.RTCP;
import org.junit.Test;
import stubs.Stubs;

public class RTCPConfigTest {

	@Test
	public void staticConfigGivesTheServedURLsUnderItsVersion() throws Exception {
		PushFixture.push();
		RTCPConfig.initialise();
		// Both the version and a non-null URL are awaited, because one can appear before the
		// other.
		assertTrue(PushFixture.waitFor(() -> Stubs.setting("version").equals(RTCPConfig.getStaticVersion()) && RTCPConfig.getJSURL("a.js") != null));
		assertEquals(Stubs.setting("jsurl") + "/" + Stubs.setting("version") + "/a.js", RTCPConfig.getJSURL("a.js"));
		assertEquals(Stubs.setting("cssurl") + "/" + Stubs.setting("version") + "/b.css", RTCPConfig.getCSSURL("b.css"));
	}

	@Test
	public void aChangedConfigVersionMakesTheLibraryRefresh() throws Exception {
		PushFixture.push();
		System.setProperty("stub.version", "v9");
		try {
			RTCP.createNewInstallation(Stubs.setting("secret"), Stubs.setting("otp"));
			assertTrue(PushFixture.waitFor(() -> "v9".equals(RTCPConfig.getStaticVersion())));
			assertEquals(Stubs.setting("jsurl") + "/v9/a.js", RTCPConfig.getJSURL("a.js"));
		} finally {
			System.clearProperty("stub.version");
		}
	}
}

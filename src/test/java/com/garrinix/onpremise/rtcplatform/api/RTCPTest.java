/*
 * Checks how RTCP.getLandingURL is built from the region's domain, the secret as token, the
 * product and the module key. The region is static state shared with other tests, so @After puts
 * it back to LOCAL.
 */
package com.garrinix.onpremise.rtcplatform.api;

import static org.junit.Assert.assertEquals;

import com.garrinix.onpremise.rtcplatform.api.common.RTCPModule;
import org.junit.After;
import org.junit.Test;

public class RTCPTest {

	@After
	public void backToTheLocalRegion() {
		RTCP.setRegion(Region.LOCAL);
	}

	@Test
	public void landingURLCarriesRegionDomainTokenPrdAndModuleKey() throws Exception {
		RTCP.initialize(Region.INDIA, "prd1", "secret1");
		// CHAT maps to the key "chat", and with no optional parts the URL ends right after the
		// module.
		assertEquals("https://" + Region.INDIA.getRTCPDomain() + "/me/index.do?token=secret1&prd=prd1&module=chat", RTCP.getLandingURL(RTCPModule.Module.CHAT));
		RTCP.setRegion(Region.JAPAN);
		// setRegion changes only the domain. A null, a space-only and an empty part are all left
		// out.
		assertEquals("https://" + Region.JAPAN.getRTCPDomain() + "/me/index.do?token=secret1&prd=prd1&module=pns", RTCP.getLandingURL(RTCPModule.Module.PUSHNOTIFICATION, null, " ", ""));
	}

	@Test
	public void landingURLAddsOnlyNonBlankPartsURLEncoded() throws Exception {
		RTCP.initialize(Region.EUROPE, "prd2", "secret2");
		String base = "https://" + Region.EUROPE.getRTCPDomain() + "/me/index.do?token=secret2&prd=prd2&module=avcalls";
		// Parts are form-encoded: "A & B" becomes A+%26+B and "/" becomes %2F, and whitespace-only
		// insgrp is skipped. "gé" is encoded as UTF-8, which gives %C3%A9.
		assertEquals(base + "&orgname=A+%26+B&insname=desk%2F1", RTCP.getLandingURL(RTCPModule.Module.AVCALLS, "A & B", "  ", "desk/1"));
		assertEquals(base + "&insgrp=g%C3%A9", RTCP.getLandingURL(RTCPModule.Module.AVCALLS, null, "gé", null));
	}
}

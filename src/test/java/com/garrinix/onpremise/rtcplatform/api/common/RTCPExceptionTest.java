/*
 * Checks that RTCPException builds "RTCPERROR:code:NAME" from a known code, and that its
 * constructor itself throws RTC_3000 for a code it does not know.
 */
package com.garrinix.onpremise.rtcplatform.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class RTCPExceptionTest {

	@Test
	public void aKnownCodeGivesItsMessage() throws Exception {
		assertEquals("RTCPERROR:RTC_1004:INVALID_ACT_KEY", new RTCPException("RTC_1004").getMessage());
	}

	@Test
	public void anUnknownCodeRaisesRTC3000() {
		try {
			new RTCPException("RTC_9999");
			fail();
		} catch (RTCPException e) {
			assertEquals("RTCPERROR:RTC_3000: UNKNOWN EXCEPTION", e.getMessage());
		}
	}
}

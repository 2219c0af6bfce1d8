/*
 * Tests RTCPModule's bit codes for sets of subscribed modules, in which each display name sets one
 * bit, and the lookups by display name, ordinal and short key. One test loads a fresh copy of the
 * class to check that its name lookup does not depend on other classes having been loaded first.
 */
package com.garrinix.onpremise.rtcplatform.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

public class RTCPModuleTest {

	@Test
	public void moduleCodesSetOneBitPerSubscribedModule() {
		// "AV Calls" sets the bit of value 1 and "Chat" the bit of value 8, so together they give
		// 9. getSubscribedModules(9) gives the same names back in that order.
		assertEquals(9, RTCPModule.formModuleCode(Arrays.asList("AV Calls", "Chat")));
		assertEquals(Arrays.asList("AV Calls", "Chat"), RTCPModule.getSubscribedModules(9));
		assertTrue(RTCPModule.isSubscribedModule(9, RTCPModule.Module.CHAT));
		assertFalse(RTCPModule.isSubscribedModule(9, RTCPModule.Module.PUSHNOTIFICATION));
		// A null list gives code 0.
		assertEquals(0, RTCPModule.formModuleCode(null));
	}

	@Test
	public void displayNamesAreFoundBeforeTheModulesAreLoaded() throws Exception {
		// A null parent makes this loader read RTCPModule again from the same jar or directory, so
		// nothing is initialized yet. "Chat" must still give 8, returned boxed as a Long.
		URLClassLoader loader = new URLClassLoader(new URL[] { RTCPModule.class.getProtectionDomain().getCodeSource().getLocation() }, null);
		Class<?> fresh = Class.forName(RTCPModule.class.getName(), true, loader);
		assertEquals(8L, fresh.getMethod("formModuleCode", List.class).invoke(null, Arrays.asList("Chat")));
	}

	@Test
	public void anUnknownNameKeepsOnlyTheBitsBeforeIt() {
		// "Push Notifications" sets the bit of value 2. The lowercase "chat" is not a display name
		// and stops the scan, so the "Chat" after it is never added and the result is 2, not 10.
		assertEquals(2, RTCPModule.formModuleCode(Arrays.asList("Push Notifications", "chat", "Chat")));
	}

	@Test
	public void modulesAreFoundByNameOrdinalAndKey() {
		// getModule(String) matches display names only, so the key "wpns" gives null.
		// getModule(long) returns the display name at that ordinal, so 3 gives "Chat" and 7 has
		// none. getModuleWithKey matches short keys only.
		assertEquals(RTCPModule.Module.WEBNOTIFICATION, RTCPModule.getModule("Web Notifications"));
		assertNull(RTCPModule.getModule("wpns"));
		assertEquals("Chat", RTCPModule.getModule(3L));
		assertNull(RTCPModule.getModule(7L));
		assertEquals(RTCPModule.Module.PUSHNOTIFICATION, RTCPModule.getModuleWithKey("pns"));
		assertNull(RTCPModule.getModuleWithKey("Push Notifications"));
	}
}

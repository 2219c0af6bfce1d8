/*
 * Tests NotificationPayloadBuilder by reading back its getHash table. The IOS, Android and Windows
 * objects are created with payload.new, so each one writes prefixed keys into that same flat
 * table. The tests cover message trimming by UTF-8 byte count, the 3072-byte limit on additional
 * info, how filters are grouped, and the byte range of a collapse id.
 */
package com.garrinix.onpremise.rtcplatform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

public class NotificationPayloadBuilderTest {

	/**
	 * Builds strings of an exact length, so the tests can land exactly on or just past a byte
	 * limit.
	 */
	private static String repeat(String text, int times) {
		return String.join("", Collections.nCopies(times, text));
	}

	@Test
	public void platformSettersWriteTheirKeysIntoOnePayload() {
		NotificationPayloadBuilder payload = new NotificationPayloadBuilder("hi");
		payload.setReferenceID("ref");
		// Numbers and booleans are stored as strings, so 3600 becomes "3600" and the flag below
		// becomes "true".
		payload.setExpiry(3600);
		payload.new IOS().setAlertTitle("title");
		// A count of 0 adds no key, and the expected table has no entry for it.
		payload.new IOS().setSummaryArgumentCount(0);
		payload.new Android().setNotificationMessage();
		payload.new Windows().setToastData("toast");
		// The null first argument writes nothing, while the tag and the delete flag each get their
		// own WIN key.
		payload.new Windows().deleteNotification(null, "tag", false);
		Hashtable<String, Object> expected = new Hashtable<String, Object>();
		expected.put("msg", "hi");
		expected.put("rfid", "ref");
		expected.put("expiryTime", "3600");
		expected.put("IOS.alertTitle", "title");
		expected.put("isnotificationmessage", "true");
		// Toast data is stored as a one-element list, not as a bare string.
		expected.put("WIN.toastData", Arrays.asList("toast"));
		expected.put("WIN.tag", "tag");
		expected.put("WIN.isDeleteToastNtfn", "true");
		assertEquals(expected, payload.getHash());
	}

	@Test
	public void aMessageOver250BytesIsTrimmedWithAnEllipsis() {
		String message = (String) new NotificationPayloadBuilder(repeat("a", 300)).getHash().get("msg");
		// 300 ASCII bytes are cut to the first 250 bytes, and "..." is added for 253 in all.
		assertEquals(repeat("a", 250) + "...", message);
		// 200 'a' plus 50 'é' at two bytes each makes 300 bytes, so trimming is needed. The test
		// requires only the ellipsis and at most 253 bytes, which means the cut must not split an
		// 'é'.
		String mixed = (String) new NotificationPayloadBuilder(repeat("a", 200) + repeat("é", 50)).getHash().get("msg");
		assertTrue(mixed, mixed.endsWith("...") && mixed.getBytes(StandardCharsets.UTF_8).length <= 253);
		// 125 'é' is exactly 250 bytes and is kept whole, so the limit includes 250.
		assertEquals(repeat("é", 125), new NotificationPayloadBuilder(repeat("é", 125)).getHash().get("msg"));
	}

	@Test
	public void additionalInfoIsStoredOnlyWithinTheLimit() {
		NotificationPayloadBuilder payload = new NotificationPayloadBuilder("hi");
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("id", 7L);
		// null returns 0 and stores nothing. A small map returns 1 and is stored. A 3100-character
		// string is 3102 bytes of JSON once quoted, so the call returns 3072 − 3102 = −30 and the
		// earlier map stays in place.
		assertEquals(0, payload.setAdditionalInfo(null));
		assertEquals(1, payload.setAdditionalInfo(info));
		assertEquals(3072 - 3102, payload.setAdditionalInfo(repeat("a", 3100)));
		assertEquals(info, payload.getAdditionalInfo());
		// checkAdditionalInfoSize only measures: 3002 bytes leaves 3072 − 3002 = 70, and nothing
		// is stored.
		assertEquals(3072 - 3002, payload.checkAdditionalInfoSize(repeat("a", 3000)));
		// The platform setters follow the same rule. The iOS value is stored as the JSON text
		// "[1]", and the oversized Android value leaves AND.addInfo absent.
		assertEquals(1, payload.new IOS().setAdditionalInfo(Arrays.asList(1L)));
		assertEquals(3072 - 3102, payload.new Android().setAdditionalInfo(repeat("a", 3100)));
		assertEquals("[1]", payload.getHash().get("IOS.addInfo"));
		assertNull(payload.getHash().get("AND.addInfo"));
	}

	@Test
	public void filtersAndStrictFilteringAreSentOnlyWithFilters() {
		NotificationPayloadBuilder payload = new NotificationPayloadBuilder("hi");
		// Strict filtering asked for before any filter exists adds no key yet. It appears as
		// "true" only once a filter has been added.
		payload.applyStrictFiltering();
		assertNull(payload.getHash().get("pnsfilter"));
		assertNull(payload.getHash().get("applyStrictFiltering"));
		// An empty value is refused. A filter added on the builder itself goes into both iosFilter
		// and andFilter, while an IOS filter goes into iosFilter only.
		assertFalse(payload.addFilter("k", ""));
		assertTrue(payload.addFilter("k", "v"));
		assertTrue(payload.new IOS().addFilter("ios", "only"));
		Hashtable<String, Object> filters = new Hashtable<String, Object>();
		filters.put("iosFilter", new Hashtable<String, String>() {{ put("k", "v"); put("ios", "only"); }});
		filters.put("andFilter", new Hashtable<String, String>() {{ put("k", "v"); }});
		assertEquals(filters, payload.getHash().get("pnsfilter"));
		assertEquals("true", payload.getHash().get("applyStrictFiltering"));
	}

	@Test
	public void collapseIdTakesOneTo64Bytes() {
		NotificationPayloadBuilder payload = new NotificationPayloadBuilder("hi");
		NotificationPayloadBuilder.IOS ios = payload.new IOS();
		// 64 one-byte characters are accepted. 33 'é' is 66 bytes and an empty string is 0, and
		// both are refused without replacing the stored 64-character id.
		assertTrue(ios.setCollapseId(repeat("c", 64)));
		assertFalse(ios.setCollapseId(repeat("é", 33)));
		assertFalse(ios.setCollapseId(""));
		assertEquals(repeat("c", 64), payload.getHash().get("IOS.collapseId"));
	}
}

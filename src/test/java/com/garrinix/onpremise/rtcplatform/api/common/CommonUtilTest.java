/*
 * Tests the static helpers in CommonUtil for paths through nested maps, splitting, joining and
 * empty checks. It also tests DataWraper turning values into JSON text and back into Hashtable,
 * ArrayList and Long.
 */
package com.garrinix.onpremise.rtcplatform.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;

public class CommonUtilTest {

	@Test
	public void nestedMapsAreReadAndWrittenByKeyPath() {
		Map<String, Object> inner = new HashMap<String, Object>();
		inner.put("c", "value");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("a", new HashMap<String, Object>(Collections.singletonMap("b", inner)));
		assertEquals("value", CommonUtil.getFromNestedMap(map, "a", "b", "c"));
		// A missing level on the path gives null instead of throwing.
		assertNull(CommonUtil.getFromNestedMap(map, "a", "x", "c"));
		// The write goes into the existing innermost map object, which is why inner itself gains
		// "d". A missing level, or a path of only one key as in the "top" case, returns false.
		assertTrue(CommonUtil.putInNestedMap(map, "new", "a", "b", "d"));
		assertEquals("new", inner.get("d"));
		assertFalse(CommonUtil.putInNestedMap(map, "new", "a", "x", "d"));
		assertFalse(CommonUtil.putInNestedMap(map, "new", "top"));
	}

	@Test
	public void splitJoinAndEmptyChecks() {
		// The default separators split on both comma and newline, trim the pieces and drop empty
		// ones, so ",," leaves no blank entry.
		assertEquals(Arrays.asList("a", "b", "c"), CommonUtil.split("a, b,,\nc"));
		assertEquals(Arrays.asList("a", "b"), CommonUtil.split("a;b", ";"));
		assertEquals("a-b-c", CommonUtil.join("-", new ArrayList<String>(Arrays.asList("a", "b", "c"))));
		assertEquals("1,2", CommonUtil.join(",", new LinkedHashSet<Integer>(Arrays.asList(1, 2))));
		// A null collection joins to the empty string instead of throwing.
		assertEquals("", CommonUtil.join(",", (LinkedHashSet<Integer>) null));
		assertTrue(CommonUtil.isEmpty((Object) "  "));
		assertTrue(CommonUtil.isEmpty((Object) new Hashtable<String, String>()));
		// Blank strings and empty maps count as empty, but an empty array does not. isNull is true
		// for the text "null" and false for a blank string.
		assertFalse(CommonUtil.isEmpty((Object) new String[0]));
		assertTrue(CommonUtil.isNull("null"));
		assertFalse(CommonUtil.isNull(" "));
	}

	@Test
	public void dataWraperTurnsValuesIntoJSONAndBack() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("list", Arrays.asList("x", 2));
		map.put("none", null);
		// Null map values are dropped from the JSON output, and a bare String is written quoted.
		assertEquals("{\"list\":[\"x\",2]}", DataWraper.getString(map));
		assertEquals("\"text\"", DataWraper.getString("text"));
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("list", Arrays.asList("x", 2L));
		table.put("inner", new Hashtable<String, Object>(Collections.singletonMap("flag", true)));
		// Integers come back as Long (2L), a nested object becomes a Hashtable and a null member
		// such as "gone" is dropped. An unquoted word or trailing text yields null.
		assertEquals(table, DataWraper.getObject("{\"list\":[\"x\",2],\"inner\":{\"flag\":true,\"gone\":null}}"));
		assertEquals("text", DataWraper.getObject("\"text\""));
		assertNull(DataWraper.getObject("RTC_1001"));
		assertNull(DataWraper.getObject("{\"a\":1} trailing"));
		assertEquals(table, DataWraper.clone(table));
	}
}

// Stand-in for the WCP client library: session ids.
package com.zoho.wms.wcp.common.util;

import java.util.concurrent.atomic.AtomicLong;

public class WCPSessionIDGenerator {

	private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis());

	/** A new id on every call in this JVM. */
	public static long getUniqueId() {
		return LAST_ID.incrementAndGet();
	}
}

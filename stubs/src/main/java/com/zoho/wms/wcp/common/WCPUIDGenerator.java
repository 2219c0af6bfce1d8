// Stand-in for the WCP client library: a plain stand-in, since session ids come from
// util.WCPSessionIDGenerator here.
package com.zoho.wms.wcp.common;

public class WCPUIDGenerator {

	public static boolean initialize(long timeslice, long timefactor) {
		return true;
	}
}

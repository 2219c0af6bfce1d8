// Stand-in for the WCP client library: checks of its settings.
package com.zoho.wms.wcp.common.util;

public class WCPUtil {

	/** Read, write or both. */
	public static boolean isValidServingMode(String servingMode) {
		return "r".equals(servingMode) || "w".equals(servingMode) || "rw".equals(servingMode);
	}
}

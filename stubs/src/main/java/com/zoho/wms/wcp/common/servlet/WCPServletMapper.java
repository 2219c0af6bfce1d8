// Stand-in for the WCP client library: the servlets by uri.
package com.zoho.wms.wcp.common.servlet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class WCPServletMapper {

	private static final Map<String, WCPServlet> SERVLETS = Collections.synchronizedMap(new HashMap<String, WCPServlet>());

	/** A caller maps each of its servlets here. */
	public static void addServlet(String uri, WCPServlet servlet) {
		SERVLETS.put(uri, servlet);
	}

	/** null for an unmapped uri. */
	public static WCPServlet getServlet(String uri) {
		return SERVLETS.get(uri);
	}
}

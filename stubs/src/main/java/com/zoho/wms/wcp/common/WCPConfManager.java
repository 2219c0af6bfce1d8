// Stand-in for the WCP client library: its fixed default settings.
package com.zoho.wms.wcp.common;

public class WCPConfManager {

	public static int getWCPIPQueueSize() {
		return 1000;
	}

	public static int getNewConnectionThreshold() {
		return 80;
	}

	public static String getWCPURI() {
		return "wcp";
	}

	public static int getWCPPort() {
		return 80;
	}

	public static int getWCPMaxDataPerConn() {
		return 800;
	}

	public static int getWCPMaxDataAddRetryCount() {
		return 3;
	}

	/** In bytes. */
	public static int getWcpMaxAcceptableDataSize() {
		return 512000;
	}

	public static boolean isCBRequestLogsEnabled() {
		return false;
	}

	/** In milliseconds. */
	public static long getWCPMaxConnIdelTime() {
		return 300000;
	}

	/** In milliseconds. */
	public static long getWCPMaxRetryTime() {
		return 60000;
	}
}

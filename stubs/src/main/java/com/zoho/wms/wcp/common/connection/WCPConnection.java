// Stand-in for the WCP client library: one connection of a pool.
package com.zoho.wms.wcp.common.connection;

public interface WCPConnection {

	boolean isAlive();
}

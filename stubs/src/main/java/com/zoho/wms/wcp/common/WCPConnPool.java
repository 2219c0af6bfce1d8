// Stand-in for the WCP client library: the base of a connection pool, as its handlers use it.
package com.zoho.wms.wcp.common;

import com.zoho.wms.wcp.common.servlet.WCPFuture;

import java.util.Hashtable;

public abstract class WCPConnPool {

	protected String poolName;
	protected String context;
	/** Pending requests by request id. */
	protected Hashtable<String, WCPFuture> wcpRequestMap;

	public WCPConnPool(String poolName, String context) {
		this.poolName = poolName;
		this.context = context;
	}

	/** Takes a pending request out of the pool, null for an unknown id. */
	public WCPFuture removeWCPRequest(String reqId) {
		return wcpRequestMap.remove(reqId);
	}

	public abstract String getApiName();

	public abstract String getContext();

	public abstract void processNotifyPackets(String context, String source, String ip, String data) throws Exception;

	public abstract void processMetaPackets(String apiName, String context, String poolName, int metaType, String data) throws Exception;
}

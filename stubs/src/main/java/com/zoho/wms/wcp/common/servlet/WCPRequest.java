// Stand-in for the WCP client library: a request sent through a pool, or a callback request
// received from the gateway.
package com.zoho.wms.wcp.common.servlet;

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * The table is the request: "uri", "rkey", "timeout" in milliseconds (30000 when missing) and
 * the request's data.
 */
public class WCPRequest {

	private final Hashtable<String, String> request;
	private final Hashtable<String, String> headers = new Hashtable<String, String>();
	private final long creationTime = System.currentTimeMillis();
	private String reqId;
	private long originTime;
	private String remoteIp;

	public WCPRequest(Hashtable<String, String> request) {
		this.request = request;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public String getURI() {
		return request.get("uri");
	}

	public String getRKey() {
		return request.get("rkey");
	}

	public long getTimeOutInMillis() {
		String timeout = request.get("timeout");
		return timeout == null ? 30000 : Long.parseLong(timeout);
	}

	public long getExpiryTime() {
		return creationTime + getTimeOutInMillis();
	}

	public void setOriginTime(long originTime) {
		this.originTime = originTime;
	}

	/** JSON of the request table and the headers. */
	public String getReqAsData() {
		return new JSONObject().put("request", request).put("headers", headers).toString();
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}

	public String getRemoteIp() {
		return remoteIp;
	}
}

// Stand-in for the WCP client library: the answer to a request.
package com.zoho.wms.wcp.common.servlet;

import com.garrinix.onpremise.rtcplatform.api.wcp.RTCPAPIConnPool;
import org.json.JSONObject;

public class WCPResponse {

	private final String reqid;
	/** Where a callback response goes back to, as remoteIp@poolName. */
	private final String resId;
	private String responseStr;
	private int responseCode;

	public WCPResponse(String reqid, String resId) {
		this.reqid = reqid;
		this.resId = resId;
	}

	public void setResponseStr(String responseStr) {
		this.responseStr = responseStr;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseData() {
		return responseStr;
	}

	/** JSON of the code and the response. */
	public String getResAsData() {
		return new JSONObject().put("code", responseCode).put("response", responseStr).toString();
	}

	/** Sends the answer to a callback request back through the pool it came from. */
	public void sendResponse() throws Exception {
		RTCPAPIConnPool.sendCBResponsePacket(resId, reqid, getResAsData());
	}
}

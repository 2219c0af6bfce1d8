// Stand-in for the WCP client library: completes the pending request that a response packet
// answers and calls its listener.
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.servlet.WCPFuture;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.timeoutlistener.WCPReqTimeOutListener;
import com.zoho.wms.wcp.common.util.WCPPacket;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class WCPResponseHandler extends WCPPacketHandler {

	public WCPResponseHandler(WCPConnPool pool, int queueSize) {
		super(pool, queueSize);
	}

	@Override
	void handle(String poolName, String ip, WCPPacket packet) {
		String[] ids = packet.getHeader("reqid").split("@");
		String reqId = ids[ids.length - 1];
		WCPFuture future = pool.removeWCPRequest(reqId);
		if (future == null) {
			return;
		}
		JSONObject payLoad = new JSONObject(new String(packet.getPayLoadData(), StandardCharsets.UTF_8));
		WCPResponse res = new WCPResponse(reqId, null);
		res.setResponseCode(payLoad.getInt("code"));
		res.setResponseStr(payLoad.optString("response", null));
		WCPRequest req = future.getRequest();
		future.complete(res);
		WCPReqTimeOutListener.TRACKER.remove(req.getExpiryTime(), poolName + "@" + reqId + "@" + req.getExpiryTime());
		WCPResponseCBListener listener = future.getListener();
		if (listener == null) {
			return;
		}
		if (res.getResponseCode() < 400) {
			listener.onResponse(req, res);
		} else {
			listener.onError(req, res);
		}
	}
}

// Stand-in for the WCP client library: a caller's listener for notifications of one context.
package com.zoho.wms.wcp.common.callback;

public interface WCPCBListener {

	void onNotify(String source, String ip, String data);

	void onError(String poolName, int dataType, String data, String reason);
}

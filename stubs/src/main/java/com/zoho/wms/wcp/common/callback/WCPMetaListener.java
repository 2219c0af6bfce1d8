// Stand-in for the WCP client library: a caller's listener for meta packets of one api.
package com.zoho.wms.wcp.common.callback;

public interface WCPMetaListener {

	void onNotification(String context, String poolName, int metaType, String data);

	String getISCSecuritySign();
}

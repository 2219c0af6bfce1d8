// Stand-in for the WCP client library: a caller's listener for the answer to one request.
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;

public interface WCPResponseCBListener {

	void onError(WCPRequest req, WCPResponse res);

	void onResponse(WCPRequest req, WCPResponse res);
}

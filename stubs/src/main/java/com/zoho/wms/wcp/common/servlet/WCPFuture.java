// Stand-in for the WCP client library: a pending request, completed with its response.
package com.zoho.wms.wcp.common.servlet;

import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;

import java.util.concurrent.CompletableFuture;

public class WCPFuture extends CompletableFuture<WCPResponse> {

	private final WCPRequest request;
	private final WCPResponseCBListener listener;

	public WCPFuture(WCPRequest request, WCPResponse response, WCPResponseCBListener listener, String poolName) {
		this.request = request;
		this.listener = listener;
	}

	public WCPRequest getRequest() {
		return request;
	}

	public WCPResponseCBListener getListener() {
		return listener;
	}
}

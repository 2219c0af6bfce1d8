// Stand-in for the WCP client library: a caller's handler of callback requests for one uri.
package com.zoho.wms.wcp.common.servlet;

public abstract class WCPServlet {

	public abstract void wcpService(WCPRequest req, WCPResponse res) throws Exception;
}

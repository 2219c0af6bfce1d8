// Stand-in for the WCP client library: what a pool asks of its credentials.
package com.zoho.wms.wcp.common.util;

public abstract class AuthHandler {

	public abstract String getAccessToken();

	public abstract String getRefreshToken();

	public abstract String getAccessToken(String param);

	public abstract String getDomain();
}

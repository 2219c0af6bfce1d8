// Stand-in for the WCP client library: the settings of one connection pool.
package com.zoho.wms.wcp.common;

public class WCPConnPoolConfig {

	protected WCPConnPool connPool;
	private String poolName;
	private String uri = WCPConfManager.getWCPURI();

	public WCPConnPoolConfig(String poolName) {
		this.poolName = poolName;
	}

	public String getPoolName() {
		return poolName;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public int getPort() {
		return WCPConfManager.getWCPPort();
	}

	public int getMaxDataPerConn() {
		return WCPConfManager.getWCPMaxDataPerConn();
	}

	public int getIpQueueSize() {
		return WCPConfManager.getWCPIPQueueSize();
	}

	public int getNotifyCorePoolSize() {
		return 2;
	}

	public int getNotifyMaxPoolSize() {
		return 10;
	}

	public int getResponseCorePoolSize() {
		return 2;
	}

	public int getResponseMaxPoolSize() {
		return 10;
	}

	public void setConnPool(WCPConnPool connPool) {
		this.connPool = connPool;
	}
}

// Stand-in for the WCP client library: the base of a client connection, driven by
// WCPWebSocketV13 (onConnect, onMessage, poll, onClose, storeFailedPacket).
package com.zoho.wms.wcp.common.connection;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.util.WCPPacket;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public abstract class WCPBIOClientConn implements WCPConnection {

	protected String prd;
	protected String apiName;
	protected String remoteIp;
	protected String sid;
	protected String reason;
	protected String remoteServerType;
	protected long connectionTime;
	/** Numbers the packets this connection sends. */
	protected AtomicLong packetId = new AtomicLong();

	public WCPBIOClientConn(String prd, String apiName, String poolName, String remoteIp, String sid, WCPConnPool connPool, ArrayBlockingQueue<WCPPacket> dataQueue, LinkedBlockingQueue<WCPPacket> cbResponseQueue, int connNum) {
		this.prd = prd;
		this.apiName = apiName;
		this.remoteIp = remoteIp;
		this.sid = sid;
	}

	public String getRemoteIP() {
		return remoteIp;
	}

	public abstract void onConnect();

	public abstract void onMessage(byte[] data);

	/** The next bytes to send, waiting up to the given milliseconds; null when there are none. */
	public abstract byte[] poll(long value);

	public abstract void onClose();

	public abstract void close() throws Exception;

	public abstract void add(byte[] bytes);

	public abstract String getPoolName();

	public abstract String getcontext();

	/** 0 connecting, 1 open, -1 closed. */
	public abstract int getConnectionStatus();

	public abstract void storeFailedPacket(byte[] data, long actualSize, Exception e);
}

// Stand-in for the WCP client library: hands meta packets to the pool, in order, on one thread.
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.util.WCPPacket;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WCPCBMetaHandler extends Thread {

	private static final Logger LOGGER = Logger.getLogger(WCPCBMetaHandler.class.getName());
	private final WCPConnPool pool;
	private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

	public WCPCBMetaHandler(WCPConnPool pool) {
		super("WCPCBMetaHandler");
		this.pool = pool;
		setDaemon(true);
	}

	public void putData(String poolName, String ip, WCPPacket packet) {
		queue.add(new Object[] { poolName, packet });
	}

	@Override
	public void run() {
		while (true) {
			try {
				Object[] entry = queue.take();
				WCPPacket packet = (WCPPacket) entry[1];
				pool.processMetaPackets(pool.getApiName(), pool.getContext(), (String) entry[0], packet.getPayLoadType(), new String(packet.getPayLoadData(), StandardCharsets.UTF_8));
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "WCPERR--> WCPCBMetaHandler", e);
			}
		}
	}
}

// Stand-in for the WCP client library: handles the packets a pool receives on a thread pool.
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.util.WCPPacket;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class WCPPacketHandler {

	private static final Logger LOGGER = Logger.getLogger(WCPPacketHandler.class.getName());
	protected final WCPConnPool pool;
	private final ThreadPoolExecutor executor;

	WCPPacketHandler(WCPConnPool pool, int queueSize) {
		this.pool = pool;
		this.executor = new ThreadPoolExecutor(2, 10, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize), runnable -> {
			Thread thread = new Thread(runnable, getClass().getSimpleName());
			thread.setDaemon(true);
			return thread;
		});
	}

	public void putData(String poolName, String ip, WCPPacket packet) {
		executor.execute(() -> {
			try {
				handle(poolName, ip, packet);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "WCPERR--> " + getClass().getSimpleName() + " poolName=" + poolName + " ip=" + ip, e);
			}
		});
	}

	public void setPoolSize(int corePoolSize, int maximumPoolSize) {
		executor.setCorePoolSize(Math.min(corePoolSize, executor.getMaximumPoolSize()));
		executor.setMaximumPoolSize(maximumPoolSize);
		executor.setCorePoolSize(corePoolSize);
	}

	abstract void handle(String poolName, String ip, WCPPacket packet) throws Exception;
}

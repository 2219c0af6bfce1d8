// Stand-in for the WCP client library: tracks pending request ids by expiry time and hands the
// expired ones to the dispatcher once a second.
package com.zoho.wms.wcp.common.timeoutlistener;

import com.garrinix.onpremise.rtcplatform.api.wcp.RTCPAPIDispatcher;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class WCPReqTimeOutListener {

	public static final WCPReqTimeOutListener TRACKER = new WCPReqTimeOutListener();
	private final ConcurrentSkipListMap<Long, Set<String>> idsByExpiry = new ConcurrentSkipListMap<Long, Set<String>>();

	private WCPReqTimeOutListener() {
		Thread sweep = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(1000);
					ArrayList<String> expired = new ArrayList<String>();
					for (Set<String> ids : idsByExpiry.headMap(System.currentTimeMillis()).values()) {
						expired.addAll(ids);
					}
					if (!expired.isEmpty()) {
						// It removes the ids of known pools and touches the others again.
						RTCPAPIDispatcher.invalidateWCPRequest(expired);
					}
				}
			} catch (InterruptedException e) {
			}
		}, "WCPReqTimeOutListener");
		sweep.setDaemon(true);
		sweep.start();
	}

	public void touch(long expiryTime, String id) {
		idsByExpiry.computeIfAbsent(expiryTime, time -> ConcurrentHashMap.newKeySet()).add(id);
	}

	public void remove(long expiryTime, String id) {
		idsByExpiry.computeIfPresent(expiryTime, (time, ids) -> ids.remove(id) && ids.isEmpty() ? null : ids);
	}
}

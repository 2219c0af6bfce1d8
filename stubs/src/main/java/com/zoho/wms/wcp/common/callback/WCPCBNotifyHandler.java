// Stand-in for the WCP client library: hands notify packets to the pool's listener.
package com.zoho.wms.wcp.common.callback;

import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.util.WCPPacket;

import java.nio.charset.StandardCharsets;

public class WCPCBNotifyHandler extends WCPPacketHandler {

	public WCPCBNotifyHandler(WCPConnPool pool, int queueSize) {
		super(pool, queueSize);
	}

	@Override
	void handle(String poolName, String ip, WCPPacket packet) throws Exception {
		pool.processNotifyPackets(pool.getContext(), packet.getHeader("source"), ip, new String(packet.getPayLoadData(), StandardCharsets.UTF_8));
	}
}

// Stand-in for the WCP client library: one packet of the WCP protocol.
package com.zoho.wms.wcp.common.util;

import java.util.Hashtable;

/**
 * Packet types: 1 data, 2 ack (payload type = acked type), 3 meta (payload type = meta type),
 * 4 notify, 5 control (payload type 4 reconnect, 5 redirect, 6 add connection), 7 request,
 * 8 response, 14 callback request, 15 callback response.
 */
public class WCPPacket {

	private long packetId;
	private int packetType;
	private int payLoadType;
	private int dataType;
	private Hashtable<String, String> headers;
	private byte[] payLoadData;
	/** Local times, not sent. */
	private long queueInTime;
	private long qTime;
	private long netInTime;

	WCPPacket(long packetId, int packetType, int payLoadType, Hashtable<String, String> headers, int dataType, byte[] payLoadData) {
		this.packetId = packetId;
		this.packetType = packetType;
		this.payLoadType = payLoadType;
		this.headers = headers == null ? new Hashtable<String, String>() : headers;
		this.dataType = dataType;
		this.payLoadData = payLoadData == null ? new byte[0] : payLoadData;
	}

	public long getPacketId() {
		return packetId;
	}

	public void setPacketId(long packetId) {
		this.packetId = packetId;
	}

	public int getPacketType() {
		return packetType;
	}

	public int getPayLoadType() {
		return payLoadType;
	}

	public int getDataType() {
		return dataType;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public Hashtable<String, String> getHeaderAsTable() {
		return headers;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public byte[] getPayLoadData() {
		return payLoadData;
	}

	public long getQueueInTime() {
		return queueInTime;
	}

	public void setQueueInTime(long queueInTime) {
		this.queueInTime = queueInTime;
	}

	public void setQTime(long qTime) {
		this.qTime = qTime;
	}

	public void setNetInTime(long netInTime) {
		this.netInTime = netInTime;
	}

	/** The packet as sent: id, types, headers as JSON and payload. */
	public byte[] getCompletePacketData() {
		return WCPPacketizer.write(this);
	}
}

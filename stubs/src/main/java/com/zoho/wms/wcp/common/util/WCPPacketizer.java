// Stand-in for the WCP client library: builds packets and turns them into bytes and back.
package com.zoho.wms.wcp.common.util;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class WCPPacketizer {

	public static WCPPacket getPacketFromData(long packetId, int packetType, int payLoadType, Hashtable<String, String> headers, int dataType, byte[] data) {
		return new WCPPacket(packetId, packetType, payLoadType, headers, dataType, data);
	}

	public static WCPPacket getPacketFromData(long packetId, int packetType, int payLoadType, Hashtable<String, String> headers, int dataType, String data) {
		return getPacketFromData(packetId, packetType, payLoadType, headers, dataType, data.getBytes(StandardCharsets.UTF_8));
	}

	/** An ack, with no header or data. */
	public static WCPPacket getPacketFromData(long packetId, int packetType, int payLoadType) {
		return getPacketFromData(packetId, packetType, payLoadType, null, -1, (byte[]) null);
	}

	/** Reads what getCompletePacketData wrote; null when the bytes are no whole packet. */
	public static WCPPacket getDataFromPacket(byte[] data) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			long packetId = in.readLong();
			int packetType = in.readInt();
			int payLoadType = in.readInt();
			int dataType = in.readInt();
			JSONObject json = new JSONObject(new String(readBytes(in), StandardCharsets.UTF_8));
			Hashtable<String, String> headers = new Hashtable<String, String>();
			for (String name : json.keySet()) {
				headers.put(name, json.getString(name));
			}
			byte[] payLoad = readBytes(in);
			return in.available() == 0 ? new WCPPacket(packetId, packetType, payLoadType, headers, dataType, payLoad) : null;
		} catch (Exception e) {
			return null;
		}
	}

	static byte[] write(WCPPacket packet) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeLong(packet.getPacketId());
			out.writeInt(packet.getPacketType());
			out.writeInt(packet.getPayLoadType());
			out.writeInt(packet.getDataType());
			byte[] headers = new JSONObject(packet.getHeaderAsTable()).toString().getBytes(StandardCharsets.UTF_8);
			out.writeInt(headers.length);
			out.write(headers);
			out.writeInt(packet.getPayLoadData().length);
			out.write(packet.getPayLoadData());
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0 || length > in.available()) {
			throw new IOException("Malformed packet");
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}
}

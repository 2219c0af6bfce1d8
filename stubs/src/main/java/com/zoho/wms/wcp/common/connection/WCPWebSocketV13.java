// Stand-in for the WCP client library: the WebSocket of one client connection, on Java-WebSocket.
package com.zoho.wms.wcp.common.connection;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.ConnectException;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * Once open, a writer thread sends what the connection's poll returns as binary frames; each
 * binary frame received goes to the connection's onMessage.
 */
public class WCPWebSocketV13 extends WebSocketClient {

	private final WCPBIOClientConn conn;
	private volatile int status = 0;
	private volatile boolean connectException = false;
	private Thread writeThread;

	public WCPWebSocketV13(String url, WCPBIOClientConn conn) throws Exception {
		super(new URI(url));
		this.conn = conn;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		status = 1;
		conn.onConnect();
		writeThread = new Thread(() -> {
			while (isOpen()) {
				byte[] data = conn.poll(1000);
				if (data != null) {
					try {
						send(data);
					} catch (Exception e) {
						conn.storeFailedPacket(data, data.length, e);
					}
				}
			}
		}, "WCPWriter-" + getURI().getHost());
		writeThread.setDaemon(true);
		writeThread.start();
	}

	@Override
	public void onMessage(ByteBuffer bytes) {
		byte[] data = new byte[bytes.remaining()];
		bytes.get(data);
		conn.onMessage(data);
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		status = -1;
		conn.onClose();
	}

	@Override
	public void onError(Exception ex) {
		connectException = ex instanceof ConnectException;
	}

	/** Whether the last attempt failed to connect at all. */
	public boolean isConnectException() {
		return connectException;
	}

	/** 0 connecting, 1 open, -1 closed. */
	public int getConnectionStaus() {
		return status;
	}

	public void interruptWriteThread() {
		if (writeThread != null) {
			writeThread.interrupt();
		}
	}
}

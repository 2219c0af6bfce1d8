/*
 * Keeps one websocket link from a connection pool to a remote server, logging in with an access
 * and refresh token pair. Incoming packets go through onMessage, which hands metadata,
 * notifications, responses and callback requests to the pool and queues an acknowledgement for
 * each. poll supplies the next outgoing bytes in a fixed order: acknowledgements, then a stored
 * failed packet, then callback responses and pooled data in turn. close() only raises a flag that
 * the next poll acts on, and onClose then either drops the connection from the pool or waits and
 * reconnects. These methods share the timing, retry and redirect fields below.
 */
package com.garrinix.onpremise.rtcplatform.api.wcp.connection;

import com.zoho.wms.wcp.common.WCPConfManager;
import com.zoho.wms.wcp.common.connection.WCPBIOClientConn;
import com.zoho.wms.wcp.common.connection.WCPWebSocketV13;
import com.garrinix.onpremise.rtcplatform.api.common.DataWraper;
import com.zoho.wms.wcp.common.util.WCPPacket;
import com.zoho.wms.wcp.common.util.WCPPacketizer;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPAuthHandler;
import com.garrinix.onpremise.rtcplatform.api.wcp.RTCPAPIConnPool;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTCPAPIBIOClientConn extends WCPBIOClientConn 
{
	private Logger logger=Logger.getLogger(RTCPAPIBIOClientConn.class.getName());
	private WCPWebSocketV13 websocket;
	private String poolName=null;
	private String context=null;
	private String accessToken=null;
	private String refreshToken=null;
	private RTCPAuthHandler  authHandler=null;
	private RTCPAPIConnPool connPool;
	/**
	 * Outgoing data shared with the pool; it is the queue passed to the constructor.
	 */
	private ArrayBlockingQueue<WCPPacket> dataQueue;
	private LinkedBlockingQueue<WCPPacket> ackQueue=new LinkedBlockingQueue<WCPPacket>();
	/**
	 * The constructor replaces this initial queue with the one the caller passes in.
	 */
	private LinkedBlockingQueue<WCPPacket> cbResponseQueue=new LinkedBlockingQueue<WCPPacket>();
	/**
	 * Counts packets sent from the data and callback queues; an even value gives the callback
	 * queue first claim in poll.
	 */
	private AtomicInteger rr_index = new AtomicInteger(0);
	/**
	 * Set by close(); the next poll closes the websocket, and onClose then removes this connection
	 * instead of reconnecting.
	 */
	private boolean manualClose=false;
	/**
	 * Start of the current reconnect window, or -1 when none is running; any incoming message
	 * resets it.
	 */
	private long retryTime=-1;
	private long recentPacketSentTime;
	private byte[] failedPacket=null;
	private boolean retryFailedPacket=false;
	private int retryFailedPacketCount=0;
	/**
	 * Once set by a redirect, poll stops taking from the data queue and closes the connection
	 * after 30 seconds without sending.
	 */
	private boolean isRedirectEnabled=false;
	/**
	 * True only while poll blocks on the data queue, so interruptWriteThread interrupts only that
	 * wait.
	 */
	private boolean isPolling=false;
	/**
	 * Consecutive failed connects; onConnect resets it, and three of them mark the IP as refused.
	 */
	private AtomicInteger connRefusedRetryAttempt=new AtomicInteger(0);
	
	/**
	 * Connects at once, so a constructed object already has an open or connecting websocket.
	 */
	public RTCPAPIBIOClientConn(String apiName,String poolName,String context,String remoteIp,String sid,RTCPAPIConnPool connPool,ArrayBlockingQueue<WCPPacket> bq,LinkedBlockingQueue<WCPPacket> cbResponseQueue,int connNum,RTCPAuthHandler authHandler) throws Exception
	{
		super(null, apiName, poolName, remoteIp, sid, connPool, bq, cbResponseQueue, connNum);
		this.authHandler=authHandler;
		this.connPool=connPool;
		this.dataQueue=bq;
		this.context=context;
		this.poolName=poolName;
		this.cbResponseQueue=cbResponseQueue;
		this.retryTime=-1;
		this.recentPacketSentTime = System.currentTimeMillis();
		connect();
	}
	
	public void connect() throws Exception{
		connectionTime=System.currentTimeMillis();
		String protocol="ws://";
		int port=connPool.getPort();
		// SSL pools always use port 443, whatever port the pool reports.
		if(connPool.isSSLBased()){
			protocol="wss://";
			port=443;	
		}
		String uri=connPool.getURI();
		// This local shadows the field, so the query carries the pool's context, not the one given
		// to the constructor.
		String context=connPool.getContext();
		String pname="&pname="+connPool.getPoolName();
		String source = "";
		String cntx="";
		String prdId="";
		if(context!=null){
			cntx="&context="+context;
		}
		if(prd!=null){
			prdId="&prd="+prd;
		}
		if(apiName!=null){
			source="rtcp-" + apiName;
		}
		// Tokens are read on every connect, so a reconnect uses whatever the auth handler holds at
		// that moment.
		accessToken = authHandler.getAccessToken();
		refreshToken = authHandler.getRefreshToken();
		Hashtable<String, String> authTokens = new Hashtable<>();
		authTokens.put("accessToken", accessToken);
		authTokens.put("refreshToken", refreshToken);
		String authValues = DataWraper.getString(authTokens);
		// Clears the close reason left by the previous link.
		reason=null;
		// The token pair is serialized and URL-encoded so it travels as a single query parameter.
		websocket=new WCPWebSocketV13(""+protocol+this.remoteIp+":"+port+"/"+uri+"?source="+source+"&sid="+this.sid.trim()+ cntx + pname+ "&authtoken=" + URLEncoder.encode(authValues, "UTF-8")+"&apiname=" + apiName,this);
		// Cleared before connecting, so a raised close flag cannot make poll close the new
		// websocket.
		manualClose=false;
		websocket.connect();
	}

	@Override
	public void onConnect() 
	{
		connRefusedRetryAttempt.set(0);
		this.recentPacketSentTime = System.currentTimeMillis();
		logger.info("[WCP][New Client Connection Established]["+this.poolName+"]["+this.remoteIp+"]["+this.sid+"]");
	}

	@Override
	public void onMessage(byte[] data) 
	{
		// Any message from the server ends the reconnect window, so a later close starts a new
		// one.
		if(retryTime!=-1)
        {
        	retryTime=-1;
        } 
		try
        {
            WCPPacket packet = WCPPacketizer.getDataFromPacket(data);
            if(packet==null) return;
            int packetType = packet.getPacketType();
            switch (packetType)
	        {              
	            // Acknowledgements from the server are never acknowledged back; only payload types
	            // 1 and 7 return early.
	            case 2: // acknowledgement
	            {
	            	try{
	            		int payLoadType = packet.getPayLoadType();
			            switch (payLoadType)
			            {
			                case 1:
			                case 7:
			                    return;
			            }
	            	}catch(Exception e){}		            
		            break;
	            }
	            // Metadata and notifications go to the pool; the acknowledgement is only queued
	            // here and goes out on the next poll.
	            case 3:
	            	connPool.processWCPMetaData(this.remoteIp, packet);	    
            		sendAck(packet.getPacketId(), packetType);
	            	break;
	            case 4:
	            	connPool.processWCPNotifyData(this.remoteIp, packet);	 
		            sendAck(packet.getPacketId(), packetType);
	            	break;
	            case 5: // control data
	            	if(packet.getPayLoadType() == 5){ // redirect
	            		// The pool opens a connection to the given IP; this one keeps running but
	            		// stops taking new data.
	            		connPool.createConnection(packet.getHeader("redirectip"));
	            		logger.info("ARBINFO--> REDIRECT poolName="+this.poolName+" rediectIp="+packet.getHeader("redirectip")+" currentIp="+this.remoteIp+" sid="+this.sid);
	            		isRedirectEnabled=true;
	            	}
	            	else if(packet.getPayLoadType() == 6){ // add connection
	            		connPool.createConnection(packet.getHeader("redirectip"));
	            		logger.info("ARBINFO--> ADDCONN poolName="+this.poolName+" rediectIp="+packet.getHeader("redirectip")+" currentIp="+this.remoteIp+" sid="+this.sid);
	            	}
	            	else if(packet.getPayLoadType()==4){ // reconnect
	            		// A new websocket takes the place of the current one, which is closed
	            		// here: connect() would clear a manualClose before poll() saw it.
	            		WCPWebSocketV13 replaced = this.websocket;
	            		this.connect();
	            		replaced.close();
	            	}
	            	sendAck(packet.getPacketId(), packetType);
	            	break;
	            // Responses are matched by the reqid header, which poll prefixed when the request
	            // went out.
	            case 8:
	            {
	            	Hashtable headerTable = packet.getHeaderAsTable();
	                String id = (String) headerTable.get("reqid");
	                connPool.receiveResponse(id, packet);
	                sendAck(packet.getPacketId(), packetType);
	                return;
	            }
	            case 14:
	            {
	            	RTCPAPIConnPool.handleWCPCBRequest(poolName,remoteServerType,remoteIp,packet.getHeaderAsTable(),sid,packet.getPayLoadData());
	            	sendAck(packet.getPacketId(), packetType);
	            	return;
	            }
	            // Unknown types land in the catch below and are logged, and no acknowledgement is
	            // sent.
	            default: throw new Exception("Invalid PacketType = "+packetType);
	        }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WCPERR--> ["+poolName+"]["+remoteIp+"]["+sid+"]", e);
        }
    
	}

	/**
	 * Returns the bytes to send next, or null when there is nothing; value is the longest wait on
	 * the data queue in milliseconds.
	 */
	@Override
	public byte[] poll(long value) 
	{
		WCPPacket packet = null;
		try
        {
            packet = ackQueue.poll(); // pending acknowledgements go out first
            if (packet != null)
            {
            	this.recentPacketSentTime = System.currentTimeMillis();
                int payLoadType = packet.getPayLoadType();
                // An acknowledgement's payload type holds the type it answers, so only answers to
                // 3, 4, 5, 8 and 14 go out, matching the packets onMessage acknowledges.
                switch (payLoadType)
                {
                    case 3: 
                    case 4:
                    case 5:
                    case 8: 
                    case 14: 
                    	return packet.getCompletePacketData();
                    
                    default: 
                    	logger.info("WCPBIOCLientConn.poll="+this.poolName+", INVALID_ACK_PACKET_TYPE_SENT_FROM_CLIENT");
                    	return null;
                }
            }
            
           
            // A packet whose send failed goes out again before any new data.
            if (retryFailedPacket && failedPacket != null)
            {
            	byte[] data=failedPacket;
                retryFailedPacket = false;
                failedPacket = null;
                logger.info("[WCPBIOClientConn - Retrying FailedPacket]["+this.poolName+"]["+this.remoteIp+"]["+this.sid+"]");
                return data;
            }
            // Reaching here means no retry is pending, so the failure count only tracks
            // consecutive failures of one packet.
            retryFailedPacketCount = 0;
            // The close happens here and not in close(), so it runs after any pending
            // acknowledgement or retry has been sent.
            if(manualClose){
        		websocket.close();
        		return null;
        	}
            // Alternates the two queues: with rr_index 0 a callback response is taken; after
            // sending, rr_index is 1, so a non-empty data queue is served next.
            if (dataQueue.isEmpty() || rr_index.get() % 2 == 0)
            {
                packet = cbResponseQueue.poll();
            }
            // A redirected connection never blocks on the data queue, so this sleep keeps the loop
            // from spinning while nothing is pending.
            if(isRedirectEnabled&&cbResponseQueue.size()==0&&ackQueue.size()==0){
            	Thread.sleep(2000);
            }
            if (!isRedirectEnabled && packet == null)
            {
            	isPolling=true;
            	packet = dataQueue.poll(value, TimeUnit.MILLISECONDS);
            	isPolling=false;
            }
            if (packet != null)
            {
            	rr_index.incrementAndGet();
    			long currTime = System.currentTimeMillis();
    			long pcktId = packetId.incrementAndGet();
    			// Stamps how long the packet sat in its queue, in milliseconds.
    			packet.addHeader("x-bq-intime", Long.toString(currTime - packet.getQueueInTime()));
    			packet.setPacketId(pcktId);
    			packet.setQTime(System.currentTimeMillis() - packet.getQueueInTime());
    			this.recentPacketSentTime = System.currentTimeMillis();
    			packet.addHeader("time", Long.toString(currTime));
    			packet.addHeader("x-rtcp-idb-sid", this.sid);
    			packet.setNetInTime(System.currentTimeMillis());
                int packetType = packet.getPacketType();
                // Only types 1, 7 and 15 are sent; any other type has already used a packet id but
                // returns null.
                switch (packetType)
                {
                
                    case 1:
                    case 15: break;
                    case 7:
                    {
                    	String reqId=packet.getHeader("reqid");
                    	reqId=this.poolName+"@"+this.remoteIp+"@"+this.sid+"@"+reqId;
                    	packet.addHeader("reqid", reqId);
                    	this.connPool.setRemoteip(reqId, this.remoteIp);
                    	break;
                    }
                    
                    default: return null;

                }

                return packet.getCompletePacketData();
            }
            if(packet==null){
            	// close() only sets the flag, so the actual close happens on a later poll.
            	if(isRedirectEnabled&& System.currentTimeMillis()-this.recentPacketSentTime>30000){
            		logger.info("HB--> ARB Close. queueSize="+dataQueue.size()+" connectionCount="+ connPool.getConnectionCount() +" sid="+sid);
            		reason="ConnIdle";
        			this.close();
            	}
            	if(System.currentTimeMillis()-this.recentPacketSentTime > WCPConfManager.getWCPMaxConnIdelTime() && !this.connPool.isLastConnection()) // isLastConnection is not thread safe when a sid has multiple connections
            	{
        			if(!this.connPool.isLastConnection()){
            			logger.info("HB--> Idle Connection CLose. queueSize="+dataQueue.size()+" connectionCount="+ connPool.getConnectionCount()+" sid="+sid+" isARBClose="+isRedirectEnabled);
            			reason="ConnIdle";
                		this.close();
                	}
            	}
            }
        }
        catch (InterruptedException interrex) {
        	// An interrupt ends the wait early; null is returned and the next poll starts over.
        	isPolling=false;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "WCPERR-- Error inside poll ["+poolName+"]["+remoteIp+"]["+sid+"]", e);
        }
        return null;
	}

	@Override
	public void onClose() 
	{
		try{
			// A websocket replaced by a reconnect closes while the new one is open or connecting.
			if(this.getConnectionStatus() != -1){
				return;
			}
			// The first close of an outage starts the retry window; later closes keep that start
			// until a message arrives.
			if (retryTime == -1)
	        {
	            retryTime = System.currentTimeMillis();
	        }
			if(this.websocket.isConnectException()){
				connRefusedRetryAttempt.incrementAndGet();
			}
			// Domain-based pools never mark an IP as refused; they fall through to the time-based
			// rule.
			if(connRefusedRetryAttempt.get()>=3 &&!connPool.isDomainBased()){
				this.connPool.addConnRefusedIP(remoteIp);
				this.connPool.removeConnFromPool(remoteIp,sid);
			}
			else{
				// Removes the connection after a close() or once the retry window passes the
				// configured maximum; otherwise it waits and reconnects.
				if (manualClose || System.currentTimeMillis() - retryTime >= WCPConfManager.getWCPMaxRetryTime())
		        {	
					this.connPool.removeConnFromPool(remoteIp, sid);
		        }
		        else
		        {
		            try
		            {	
		            	try{
		            		// Waits five seconds so a failing server is not retried in a tight
		            		// loop.
		            		Thread.sleep(5000);
		            	}catch(Exception e){
		            		
		            	}
		            	logger.info("[WCPBIOClientConn - Reconnecting]["+this.poolName+"]["+this.remoteIp+"]["+this.sid+"]");
		            	this.connect();
		                
		            }
		            catch (Exception e)
		            {
		                
		            }
		        }
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"WCPBIOClientConn - onClose poolName="+this.getPoolName() + " ip="+this.getRemoteIP(),e);
		}
	      
	}

	/**
	 * Returns at once; the socket closes on the next poll, up to the poll timeout later.
	 */
	@Override
	public void close() throws Exception {
		this.manualClose=true;
	}

	@Override
	public void add(byte[] bytes) {
		logger.info("SB--> add(byte[]) is empty no defs");
	}

	@Override
	public String getPoolName() {
		return this.poolName;
	}
	
	@Override
	public String getcontext()
	{
		return this.context;
	}

	@Override
	public boolean isAlive() {
		return websocket.isOpen();
	}
	
	/**
	 * Builds a type-2 packet whose payload type is the type being acknowledged; poll sends queued
	 * acknowledgements before any data.
	 */
	public void sendAck(long packetId, int packetType) throws Exception
    {
        WCPPacket ackPacket = WCPPacketizer.getPacketFromData(packetId, 2, packetType);
        this.ackQueue.put(ackPacket);
    }

	/**
	 * Keeps one packet for poll to resend: the first failure stores it with count 1, and two more
	 * failed retries raise it to 3, so the next failure drops it, for four sends in all.
	 */
	public void storeFailedPacket(byte[] data, long actual_size, Exception e)
	{
		if (retryFailedPacketCount >= 3)
		{
			logger.info("[Exception][WCPBIOClientConn - WebSocketV13][Dropping FailedPacket]["+this.poolName+"]["+this.remoteIp+"]["+this.sid+"]["+e.getMessage()+"]["+data.length+"]");
			retryFailedPacket = false;
			failedPacket = null;
			retryFailedPacketCount = 0;
			return;
		}
		logger.info("[Exception][WCPBIOClientConn - WebSocketV13][Storing FailedPacket]["+this.poolName+"]["+this.remoteIp+"]["+this.sid+"]["+e.getMessage()+"]");
		failedPacket = data;
		retryFailedPacket = true;
		retryFailedPacketCount++;
	}
	
	/**
	 * Added to the queue poll shares with the pool, so it competes with data in the alternating
	 * order.
	 */
	public void addCBResponsePacket(WCPPacket packet)
	{
		this.cbResponseQueue.add(packet);
	}
	/**
	 * onClose treats -1 as closed; any other value means a replacing websocket is live.
	 */
	@Override
	public int getConnectionStatus() {
		return this.websocket.getConnectionStaus();
	}
	/**
	 * Only interrupts while poll is blocked on the data queue, so a send already in progress is
	 * not cut off.
	 */
	public void interruptWriteThread(){
		if(isPolling){
			this.websocket.interruptWriteThread();
		}	
	}

}

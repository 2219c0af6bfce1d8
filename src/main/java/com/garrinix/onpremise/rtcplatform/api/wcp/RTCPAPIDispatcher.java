/*
 * Keeps a static registry of named connection pools, keyed by pool name, plus a serving mode per
 * API name, and routes sends, requests and request-id checks to the pool each names. initialize
 * must run first, since it creates both maps; sendData and sendRequest check the initialized flag,
 * while the other methods read the maps directly. Pools are created under a lock, and the first
 * creation for a name wins. Request ids are split on "@" as pool name, per-pool request key and
 * expiry in epoch milliseconds, and the expiry is compared with the current time.
 */
package com.garrinix.onpremise.rtcplatform.api.wcp;

import com.zoho.wms.wcp.common.WCPConfManager;
import com.zoho.wms.wcp.common.WCPUIDGenerator;
import com.zoho.wms.wcp.common.callback.WCPCBListener;
import com.zoho.wms.wcp.common.callback.WCPMetaListener;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPFuture;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.timeoutlistener.WCPReqTimeOutListener;
import com.garrinix.onpremise.rtcplatform.api.common.CommonUtil;
import com.garrinix.onpremise.rtcplatform.api.common.DataWraper;
import com.zoho.wms.wcp.common.util.WCPPacket;
import com.zoho.wms.wcp.common.util.WCPPacketizer;
import com.zoho.wms.wcp.common.util.WCPUtil;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPException;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPModule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTCPAPIDispatcher 
{
	private static final Logger LOGGER = Logger.getLogger(RTCPAPIDispatcher.class.getName());
	/**
	 * Set once by the first initialize call and never cleared in this class.
	 */
	private static boolean initialized = false;
	/**
	 * Null until initialize runs; Hashtable makes single get/put calls synchronized, but
	 * create-if-absent also needs connPoolLock.
	 */
	private static Hashtable<String,RTCPAPIConnPool> connPoolMap; 
	/**
	 * Maps an API name to its serving mode; getServingMode answers "rw" for names with no entry.
	 */
	private static Hashtable<String,String> servingModeMap;
	/**
	 * Makes the check-then-put in both createWCPConnPool bodies atomic, so two callers racing on
	 * one name cannot both build and register a pool.
	 */
	private static ReentrantLock connPoolLock = new ReentrantLock();
	
	/**
	 * A repeated call only logs a warning and returns true, so the maps and their pools are not
	 * replaced; the first call also starts the monitor thread and returns true.
	 */
	public static boolean initialize()
	{
		if(initialized)
		{
			LOGGER.warning("[WCP] WCPApiDispatcher already initialised prd");
			return true;
		}
		try
		{
			// Any failure here is swallowed and initialization carries on.
			WCPUIDGenerator.initialize(100, 2);
		}
		catch(Exception ex){}

		//Logs connection pools that stay without sessions.
		new SessionMonitor().start();

		connPoolMap = new Hashtable<String, RTCPAPIConnPool>();
		servingModeMap = new Hashtable<String, String>();
		initialized = true;
		LOGGER.info("[RTCPAPIDispatcher - Initialized!!]");
		RTCPAPIConnPool.initializeSessionManager();
		return initialized;
	}
	
	/**
	 * Needs initialize first, because servingModeMap is created there. It returns false for a null
	 * apiName or a mode WCPUtil rejects, and otherwise overwrites any earlier mode for that name.
	 */
	public static boolean setServingMode(String apiName, String servingMode)
	{
		if(!WCPUtil.isValidServingMode(servingMode) || apiName == null)
		{
			LOGGER.severe("Invalid apiName or servingMode. apiName="+apiName+" servingMode="+servingMode);
			return false;
		}
		servingModeMap.put(apiName, servingMode);
		return true;
	}

	public static boolean registerCBListener(String context, WCPCBListener listnr)
	{
		return RTCPAPIConnPool.registerCBListener(context, listnr);
	}

	public static boolean registerMetaListener(String apiName, WCPMetaListener listnr)
	{
		return RTCPAPIConnPool.registerMetaListener(apiName, listnr);
	}
	
	/**
	 * Each overload fills its missing arguments (adminURL null, buildLog "Unknown", sizes, URI,
	 * port and data limits from WCPConfManager) and passes them on, until the thirteen-argument
	 * version builds the pool.
	 */
	public static void createWCPConnPool(String poolName, String context, String prd, String apiName, RTCPModule.Module module) throws Exception
	{
		createWCPConnPool(poolName, context, prd, apiName, null, "Unknown", module);
	}
	
	public static void createWCPConnPool(String poolName, String context, String prd, String apiName, String adminURL, String buildLog, RTCPModule.Module module) throws Exception
	{
		createWCPConnPool(poolName, context, prd, apiName, adminURL, buildLog, WCPConfManager.getWCPIPQueueSize(), WCPConfManager.getNewConnectionThreshold(), module);
	}
	
	public static void createWCPConnPool(String poolName, String context, String prd, String apiName, int queueSize, int newConnThreshold, RTCPModule.Module module) throws Exception
	{
		createWCPConnPool(poolName, context, prd, apiName, null, "Unknown", queueSize, newConnThreshold, module);
	}
	
	public static void createWCPConnPool(String poolName, String context, String prd, String apiName, String adminURL, String buildLog, int queueSize, int newConnThreshold, RTCPModule.Module module) throws Exception
	{
		createWCPConnPool(poolName, context, prd, apiName, adminURL, buildLog, queueSize, newConnThreshold, WCPConfManager.getWCPURI(), WCPConfManager.getWCPPort(), WCPConfManager.getWCPMaxDataPerConn(), WCPConfManager.getWCPMaxDataAddRetryCount(), module);
	}
	
	public static void createWCPConnPool(String poolName, String context, String prd, String apiName, int queueSize, int newConnThreshold, String uri, int port, int maxDataPerConn, int maxDataAddRetryCount, RTCPModule.Module module) throws Exception
	{
		createWCPConnPool(poolName, context, prd, apiName, null, "Unknown", queueSize, newConnThreshold, uri, port, maxDataPerConn, maxDataAddRetryCount, module);
	}
	
	/**
	 * If a pool with this name already exists, nothing happens and the new arguments are ignored
	 * without error. A constructor failure is logged and rethrown, and the finally block releases
	 * the lock on every path.
	 */
	public static void createWCPConnPool(String poolName, String context, String prd, String apiName, String adminURL, String buildLog, int ipQueueSize, int newConnThreshold, String uri, int port, int maxDataPerConn, int maxDataAddRetryCount, RTCPModule.Module module) throws Exception
	{		
		connPoolLock.lock();
		try
		{	
			if(connPoolMap.get(poolName) == null)
			{
				RTCPAPIConnPool connPool = new RTCPAPIConnPool(poolName, context, prd, apiName,  ipQueueSize, newConnThreshold,uri, port, maxDataPerConn, maxDataAddRetryCount, module);
				connPoolMap.put(poolName, connPool);
				LOGGER.info("[WCP][New ConnectionPool Created] poolName=" + poolName + " context=" + context + " prd=" + prd + " apiName=" + apiName + " queueSize=" + ipQueueSize);
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"Error while creating connection poolName="+poolName+"context="+context+" prd="+ prd+" apiName="+apiName+" queueSize="+ipQueueSize,ex);
			throw ex;
		}
		finally
		{
			connPoolLock.unlock();
		}
	}

	/**
	 * Same create-if-absent rule as the argument form, with every setting taken from the config
	 * object.
	 */
	protected static void createWCPConnPool(RTCPAPIConnPoolConfig conf,RTCPModule.Module module) throws Exception
	{
		connPoolLock.lock();
		try {
			if (connPoolMap.get(conf.getPoolName()) == null) {
				RTCPAPIConnPool connPool = new RTCPAPIConnPool(conf, module);
				connPoolMap.put(conf.getPoolName(), connPool);
				LOGGER.info("[WCP][New ConnectionPool Created] poolName=" + conf.getPoolName() + " context=" + conf.getContext() + " apiName=" + conf.getApiName() + " queueSize=" + conf.getIpQueueSize());
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error while creating connection poolName=" + conf.getPoolName() + "context=" + conf.getContext() + " apiName=" + conf.getApiName() + " queueSize=" + conf.getIpQueueSize(), ex);
			throw ex;
		} finally {
			connPoolLock.unlock();
		}
	}
	
	/**
	 * Requires a pool already registered under poolName, because the lookup result is used with no
	 * null check.
	 */
	@Deprecated
	public static void setNotifyHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize)
	{
		connPoolMap.get(poolName).setNotifyHandlerPoolSize(corePoolSize,maximumPoolSize);
	}
	
	@Deprecated
	public static void setResponseHandlerPoolSize(String poolName, int corePoolSize, int maximumPoolSize)
	{
		connPoolMap.get(poolName).setResponseHandlerPoolSize(corePoolSize,maximumPoolSize);
	}
	
	/**
	 * Sends with dataType 0; the String overloads encode as UTF-8 and fill in only the routing
	 * value each one takes.
	 */
	public static void sendData(String poolName, String data) throws Exception
	{
		sendData(poolName, 0, data);
	}

	public static void sendData(String poolName, int dataType, String data) throws Exception
	{
		sendData(poolName, dataType, data.getBytes("UTF-8"),null,null,null);
	}

	public static void sendData(String poolName, int dataType, String data,String rkey) throws Exception
	{
		sendData(poolName, dataType, data.getBytes("UTF-8"),null, rkey,null);
	}
	
	public static void sendData(String poolName, int dataType, String data,ArrayList<String> rkeys) throws Exception
	{
		sendData(poolName, dataType, data.getBytes("UTF-8"),null,null,rkeys);
	}

	public static void sendData(String poolName, int dataType, String data, Hashtable<String,String> header) throws Exception
	{
		sendData(poolName, dataType, data.getBytes("UTF-8"),header,null,null);
	}
		
	/**
	 * Checks run in this order: not initialized (RTC_2001), null data (RTC_2002), data over
	 * WcpMaxAcceptableDataSize (RTC_2003), then unknown pool (RTC_2004). A false result from the
	 * pool, which is logged as empty seeds, becomes RTC_2006.
	 */
	private static void sendData(String poolName, int dataType, byte[] data, Hashtable<String,String> header,String rkey, ArrayList<String> rkeys ) throws Exception
	{
		if(!initialized)
		{
			throw new RTCPException(RTCPException.ErrorResponse.RTC_2001);
		}
		if(data == null)
		{
			throw new RTCPException(RTCPException.ErrorResponse.RTC_2002);
		}
		if(data.length > WCPConfManager.getWcpMaxAcceptableDataSize())
		{
			throw new RTCPException(RTCPException.ErrorResponse.RTC_2003);
		}
		// A header the caller passes in is changed in place by the routing entries below.
		if(header == null) {
			header=new Hashtable<String, String>();
		}
		// A non-empty rkeys list wins over rkey; for example, rkeys ["a","b"] with rkey "x" adds
		// only the "rkeys" header.
		if(!CommonUtil.isEmpty(rkeys))
		{
			header.put("rkeys",DataWraper.getString(rkeys));
		}
		else if(!CommonUtil.isEmpty(rkey))
		{
			header.put("rkey", rkey);
		}	
		boolean sendPacketStatus = false;
		WCPPacket packet = null;
		RTCPAPIConnPool connPool = connPoolMap.get(poolName); 
		try
		{	
			if(connPool == null)
			{
				throw new RTCPException(RTCPException.ErrorResponse.RTC_2004);
			}
			packet = WCPPacketizer.getPacketFromData(-1, 1, 0, header, dataType, data);
			sendPacketStatus = connPool.sendPacket(packet);			
		}
		catch(RTCPException e)
		{
			throw e;
		}
		catch(Exception ex)
		{
			// Any other failure is logged, reported through returnErrorMsg with the pool's API
			// name, context and payload, and then surfaced as RTC_2005.
			LOGGER.log(Level.SEVERE,"WCPERR--> poolName="+poolName, ex);
			RTCPAPIConnPool.returnErrorMsg(connPool.getApiName(), connPool.getContext(), poolName, packet.getPacketType(), new String(packet.getPayLoadData(),"UTF-8"), ex.getMessage());
			throw new RTCPException(RTCPException.ErrorResponse.RTC_2005);
		}
		if(!sendPacketStatus)
		{
			LOGGER.info("SendData failed due to empty seeds. poolName="+poolName);
			throw new RTCPException(RTCPException.ErrorResponse.RTC_2006);
		}
	}
	
			
	/**
	 * Passes a null ip, which only shows up in the error log.
	 */
	public static WCPFuture sendRequest(String poolName, WCPRequest req, WCPResponseCBListener listener) throws Exception
	{
		return RTCPAPIDispatcher.sendRequest(poolName, null, req, listener);
	}
	
	/**
	 * Unlike sendData, this reports failures as plain Exceptions. Any exception is logged with the
	 * pool name and request URI and rethrown unchanged; on success it returns the future from the
	 * pool.
	 */
	private static WCPFuture sendRequest(String poolName, String ip, WCPRequest req, WCPResponseCBListener listener) throws Exception
	{
		if(!initialized)
		{
			throw new Exception("WCP not Initialized");
		}
		if(req == null)
		{
			throw new Exception("Invalid WCPRequest");
		}
		WCPFuture future = null;	
		try
		{	
			RTCPAPIConnPool connPool = connPoolMap.get(poolName); 
			if(connPool == null)
			{
				throw new Exception("WCPConnPool Not Initialized");
			}
			future = connPool.sendRequest(req,listener);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.SEVERE,"WCPERR--> poolname="+poolName+" ip="+ip+" reqUri="+req.getURI(), ex);
			throw ex;
		}
		return future;
	}

	/**
	 * Returns false for an unknown pool instead of throwing, and does not check the initialized
	 * flag.
	 */
	public static boolean sendPacket(String poolName,String remoteIp, WCPPacket packet) throws Exception
	{	
		if(connPoolMap.containsKey(poolName)){
			return connPoolMap.get(poolName).sendPacket(packet,remoteIp);
		}
		return false;
	}
	
	/**
	 * The id's third "@" part is the expiry time in milliseconds. For "p1@42@1000" checked at time
	 * 2000 it returns true; an id with fewer than three parts or a non-numeric expiry also counts
	 * as expired.
	 */
	public static boolean isWCPReqExpired(String reqId)
	{
		try
		{
			String[] splt = reqId.split("@");
		
			long expTime = Long.parseLong(splt[2]);
			if(System.currentTimeMillis() > expTime)
			{
				return true;
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.WARNING,"[WCP] Error inside isWCPReqExpired reqid="+reqId,ex);
			return true;
		}
		return false;
	}
	/**
	 * Acts only on ids whose expiry has passed. It invalidates the request in its pool by the
	 * middle part and removes the id from the tracker, or only touches the tracker entry when the
	 * pool is unknown. Because one try wraps the whole loop, a malformed id stops the remaining
	 * ids from being handled, and the method returns true either way.
	 */
	public static boolean invalidateWCPRequest(ArrayList<String> list)
	{
		try
		{	
			for(Iterator<String> itr = list.iterator();itr.hasNext();)
			{
				String id = itr.next();

				String[] splt = id.split("@");
				long expTime = Long.parseLong(splt[2]);
				if(System.currentTimeMillis() > expTime)
				{
					if(connPoolMap.get(splt[0]) != null)
					{
						connPoolMap.get(splt[0]).invalidateWCPRequest(splt[1]);
						WCPReqTimeOutListener.TRACKER.remove(expTime, id);
					}
					else
					{
						WCPReqTimeOutListener.TRACKER.touch(expTime, id);
					}
				}
			}	
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.WARNING,"[WCP] Error while invalidating WCPRequest",ex);
		}
		return true;
	}
	
	public static boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Returns false for an expired id, an unknown pool or an id that fails to parse; otherwise the
	 * pool's answer for the middle part decides.
	 */
	public static boolean isValidRequest(String reqId)
	{
		try
		{
			String[] splt = reqId.split("@");
			long expTime = Long.parseLong(splt[2]);
			if((System.currentTimeMillis() > expTime) || (connPoolMap.get(splt[0]) == null))
			{
				return false;
			}
			return connPoolMap.get(splt[0]).isValidRequest(splt[1]);
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.WARNING,"[WCP] Error inside isValidRequest reqId="+reqId,ex);
		}
		return false;
	}

	public static String getServingMode(String apiName)
	{
		if(servingModeMap.containsKey(apiName))
		{
			return servingModeMap.get(apiName);
		}
		return "rw";
	}
	
	public static String getApiName(String poolName)
	{
		if(connPoolMap.containsKey(poolName))
		{
			return connPoolMap.get(poolName).getApiName();
		}
		return null;
	}
	
	public static String getPrd(String poolName)
	{
		if(connPoolMap.containsKey(poolName))
		{
			return connPoolMap.get(poolName).getPrd();
		}
		return null;
	}
	
	/**
	 * Returns -1 for an unknown pool so callers can tell it apart from a real queue size.
	 */
	public static long getWCPQStats(String poolName)
	{
		if(connPoolMap.containsKey(poolName))
		{
			return connPoolMap.get(poolName).getLiveBQSize();
		}
		return -1;
	}
	
	public static Hashtable<String,Integer> getWCPResponseQueueSize(String poolName)
	{
		if(connPoolMap.containsKey(poolName))
		{
			return connPoolMap.get(poolName).getResponseQueueSize();
		}
		return null;
	}

	/**
	 * Returns the live map itself, which SessionMonitor walks through.
	 */
	protected static Hashtable<String,RTCPAPIConnPool>  getConnPoolMap() {
		return connPoolMap;
	}

	/**
	 * Logs a warning and returns null when no pool has that name; SessionMonitor depends on that
	 * null check.
	 */
	public static RTCPAPIConnPoolConfig getConnPoolConfig(String poolName)
	{
		if(!connPoolMap.containsKey(poolName))
		{
			LOGGER.warning("WCPWARN--> Connection pool not created; PoolName="+poolName);
			return null;
		}
		return connPoolMap.get(poolName).getConnPoolConfig();
	}	
}

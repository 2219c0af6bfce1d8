/*
 * Keeps a pool of client connections for one API and feeds them from a single bounded packet
 * queue. sendPacket puts each packet on dataQueue, which is handed to every connection the pool
 * builds, and opens one more connection when the queue outgrows the current connections.
 * sendRequest registers a WCPFuture under a counter id before queueing the request packet.
 * receiveResponse passes replies to the response handler only while that id is still registered.
 * The static half keeps callback and meta listeners shared by all pools; initializeSessionManager
 * must run before any of them is registered or used. handleWCPCBRequest serves incoming callback
 * requests through mapped servlets, and sendCBResponsePacket returns their answers.
 */
package com.garrinix.onpremise.rtcplatform.api.wcp;

import com.zoho.wms.wcp.common.WCPConfManager;
import com.zoho.wms.wcp.common.WCPConnPool;
import com.zoho.wms.wcp.common.callback.WCPCBListener;
import com.zoho.wms.wcp.common.callback.WCPCBMetaHandler;
import com.zoho.wms.wcp.common.callback.WCPCBNotifyHandler;
import com.zoho.wms.wcp.common.callback.WCPMetaListener;
import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.callback.WCPResponseHandler;
import com.zoho.wms.wcp.common.connection.WCPConnection;
import com.zoho.wms.wcp.common.servlet.WCPFuture;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;
import com.zoho.wms.wcp.common.servlet.WCPServlet;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;
import com.zoho.wms.wcp.common.timeoutlistener.WCPReqTimeOutListener;
import com.garrinix.onpremise.rtcplatform.api.common.CommonUtil;
import com.garrinix.onpremise.rtcplatform.api.common.DataWraper;
import com.zoho.wms.wcp.common.util.WCPPacket;
import com.zoho.wms.wcp.common.util.WCPPacketizer;
import com.zoho.wms.wcp.common.util.WCPSessionIDGenerator;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPAuthHandler;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPModule;
import com.garrinix.onpremise.rtcplatform.api.wcp.connection.RTCPAPIBIOClientConn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTCPAPIConnPool extends WCPConnPool {

  private static Logger logger = Logger.getLogger(RTCPAPIConnPool.class.getName());
  private long maxRatePerConn = -1;
  /**
   * Maps session id to connection; its size is the connection count read by sendPacket,
   * isLastConnection and getConnectionCount.
   */
  private Hashtable<String, WCPConnection> sidConnMap;

  private WCPCBMetaHandler metaHandler;
  private WCPCBNotifyHandler notifyHandler;
  private WCPResponseHandler responseHandler;

  /**
   * One response queue per ip, created once and shared by every connection opened to that ip.
   */
  private Hashtable<String, LinkedBlockingQueue<WCPPacket>> cbResponseQueue;
  /**
   * Index given to each new connection; it is only ever incremented, so indexes are not reused
   * after removal.
   */
  private int connCount = 0;

  private String apiName=null;
  private String prd =null;

  private String uri=null;
  private String domain = null;
  private boolean isDomainBased = false;
  private int port = 0;
  /**
   * Queue length each connection is expected to absorb before another one is opened.
   */
  private int maxDataPerConn = 0;

  /**
   * Request id counter; the first sendRequest gets id "1", the second "2".
   */
  private AtomicLong wcpRequestId = new AtomicLong(0);
  private ArrayBlockingQueue<WCPPacket> dataQueue;
  /**
   * Counts packets queued since the last getBqStats, which resets it to zero.
   */
  private AtomicLong bqRate;
  private RTCPAPIConnPoolConfig conf =null;
  RTCPAuthHandler authHandler = null;
  private Map<String, Long> connRefusedIPS = new Hashtable<String, Long>();
  /**
   * Session ids of open connections, kept in step with sidConnMap under the pool lock; its size is
   * compared with getMaxConn and scales the send threshold.
   */
  private ArrayList<String> domainSidList;
  private boolean isSSLBased;
  
  /**
   * Builds a pool without a config: conf stays null and isDomainBased stays false, so
   * createConnections never opens a connection for it and connections come only from
   * createConnection.
   */
  public RTCPAPIConnPool(String poolName, String context, String prd, String apiName, int ipQueueSize,int newConnThreshold,String uri, int port, int maxDataPerConn,int maxDataAddRetryCount, RTCPModule.Module module) throws Exception {
    super(poolName,context);
    this.apiName = apiName;
    this.prd = prd;
    this.uri = uri;
    this.context=context;
    this.port = port;
    // The threshold is a percentage of the queue size, with integer division: 80 percent of 1000
    // gives 800, while 1 percent of 50 gives 0.
    this.maxDataPerConn = (newConnThreshold*ipQueueSize)/100;

    this.bqRate = new AtomicLong();

    this.authHandler = new RTCPAuthHandler(this.poolName, module); 

    this.dataQueue = new ArrayBlockingQueue<WCPPacket>(ipQueueSize);
    this.sidConnMap = new Hashtable<String, WCPConnection>();
    this.wcpRequestMap = new Hashtable<>();
    this.cbResponseQueue = new Hashtable<String, LinkedBlockingQueue<WCPPacket>>();

    this.domainSidList = new ArrayList<String>();

    this.metaHandler = new WCPCBMetaHandler(this);
    this.metaHandler.start();
    this.notifyHandler = new WCPCBNotifyHandler(this, ipQueueSize);
    this.responseHandler = new WCPResponseHandler(this, ipQueueSize);

    logger.info("[WCP - New WCPConnPool Created] poolname="+this.poolName+" context="+context+" api="+this.apiName+" prd="+this.prd+" port="+this.port);
  }

  /**
   * Takes every setting from conf and applies the handler pool sizes only after both handlers
   * exist.
   */
  public RTCPAPIConnPool(RTCPAPIConnPoolConfig conf, RTCPModule.Module module) throws Exception {
    super(conf.getPoolName(), conf.getContext());

    this.conf = conf;
    this.uri = conf.getUri();
    this.isSSLBased = conf.isSSLBased();
    // Registering the pool in its config lets later enableSSL or disableSSL calls on the config
    // reach this pool.
    this.conf.setConnPool(this);

    this.port = conf.getPort();
    this.domain = conf.getDomain();
    this.isDomainBased = conf.isDomainBased();
    this.maxDataPerConn = conf.getMaxDataPerConn();

    this.bqRate = new AtomicLong();

    this.authHandler = new RTCPAuthHandler(this.poolName, module); 

    this.apiName= conf.getApiName();

    this.dataQueue = new ArrayBlockingQueue<WCPPacket>(conf.getIpQueueSize());
    this.sidConnMap = new Hashtable<String, WCPConnection>();
    this.wcpRequestMap = new Hashtable<>();
    this.cbResponseQueue = new Hashtable<String, LinkedBlockingQueue<WCPPacket>>();

    this.domainSidList = new ArrayList<String>();

    this.metaHandler = new WCPCBMetaHandler(this);
    this.metaHandler.start();
    this.notifyHandler = new WCPCBNotifyHandler(this, conf.getIpQueueSize());
    this.responseHandler = new WCPResponseHandler(this, conf.getIpQueueSize());

    this.setNotifyHandlerPoolSize();
    this.setResponseHandlerPoolSize();
    // Domain-based pools open their first connection right away; other pools have no domain to
    // connect to.
    if(this.isDomainBased){
      this.createConnections(); 
    }
    logger.info("[WCP - New WCPConnPool Created] poolname="+this.poolName+" context="+context+" api="+this.apiName+" port="+this.port+" domain="+this.domain+" isDomainBased="+this.isDomainBased);
  }
  
  /**
   * Overrides the response handler thread counts; the no-argument overload takes them from conf.
   */
  public synchronized void setResponseHandlerPoolSize( int corePoolSize, int maximumPoolSize) {
    this.responseHandler.setPoolSize( corePoolSize, maximumPoolSize);
  }

  public synchronized void setNotifyHandlerPoolSize( int corePoolSize, int maximumPoolSize) {
    this.notifyHandler.setPoolSize( corePoolSize, maximumPoolSize);
  }

  public synchronized void setResponseHandlerPoolSize() {
    this.responseHandler.setPoolSize( conf.getResponseCorePoolSize(), conf.getResponseMaxPoolSize());
  }

  public synchronized void setNotifyHandlerPoolSize() {
    this.notifyHandler.setPoolSize( conf.getNotifyCorePoolSize(), conf.getNotifyMaxPoolSize());
  }

  public void manageConnections(List<String> newSeeds) throws Exception{
  }
  private synchronized void  createConnections()throws Exception {
    // Opens at most one connection per call and stops at conf.getMaxConn() (10 by default). Only
    // domain-based pools, which always have a conf, have a domain to open it to.
    if (this.isDomainBased && this.domainSidList.size()<conf.getMaxConn()) {
      this.createConnection(this.domain);
    }
  }
  /**
   * Creates a session id, builds one connection to ip and polls its status every 100 ms. The
   * connection is registered even if it never reached status 1 or 2 within the 30 polls, so it
   * still counts toward getMaxConn and the send threshold while the method returns false.
   * Exceptions are logged and rethrown.
   */
  public synchronized boolean createConnection(String ip)throws Exception{
    boolean isConnectionMade=false;
    try {
      String sid = Long.toString(WCPSessionIDGenerator.getUniqueId());
      // putIfAbsent keeps the existing queue when a second connection goes to the same ip.
      this.cbResponseQueue.putIfAbsent(ip, new LinkedBlockingQueue<WCPPacket>());
      RTCPAPIBIOClientConn conn = new RTCPAPIBIOClientConn(this.apiName, this.poolName, this.context, ip, sid, this, this.dataQueue, this.cbResponseQueue.get(ip), this.connCount++, this.authHandler);
      // wait up to 3 seconds for the connection to be established (status 1 or 2)
      for (int i = 0; i < 30; i++) {
        int connStatus = conn.getConnectionStatus();
        if (connStatus == 1 || connStatus == 2) {
          isConnectionMade=true;
          break;
        } else {
          Thread.sleep(100);
        }
      }
      this.domainSidList.add(sid);
      sidConnMap.put(sid, conn);
      logger.info("HB--> ConnectionCreated. poolName="+this.poolName+" domain="+this.domain+" connectionCount="+this.sidConnMap.size());
      return isConnectionMade;
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "WCPERR--> Error while creating connection. domain="+this.domain+" poolanme="+this.poolName, ex);
      throw ex;
    }
  }

  /**
   * Drops the session from both the map and the id list under the same lock that createConnection
   * takes; the ip's response queue stays in cbResponseQueue.
   */
  public synchronized void removeConnFromPool(String ip, String sid) {
    this.sidConnMap.remove(sid);
    this.domainSidList.remove(sid);
    logger.info("HB--> ConnectionRemoved. poolName="+this.poolName+" ip="+ip+" sid="+sid+" connectionCount="+this.sidConnMap.size());
  }

  public String getPrd() {
    return prd;
  }  

  public String getApiName(){
    return this.apiName;
  }

  public String getURI(){
    return  this.uri;
  }

  public int getPort() {
    return this.port;
  }

  /**
   * Locks the map itself rather than the pool, so this check does not wait behind a
   * createConnection that is still polling.
   */
  public boolean isLastConnection() {
    synchronized (this.sidConnMap) {
      return this.sidConnMap.size() == 1;
    }
  }

  public void addConnRefusedIP(String remoteIp) {
  }

  public boolean isDomainBased(){
    return this.isDomainBased;
  }

  public int getConnectionCount() {
    return this.sidConnMap.size();
  }

  public boolean sendPacket(WCPPacket packet) throws Exception {
    return this.sendPacket(packet, null);
  }
  /**
   * With no connections it first tries createConnections; a pool that is not domain-based only
   * gets past this if createConnection was called directly. ArrayBlockingQueue.add throws
   * IllegalStateException when the queue is full. After queueing, one extra connection is
   * requested when the queue exceeds connections times maxDataPerConn. For example, with 2
   * connections and a threshold of 800 the third opens at 1601 queued packets, still capped by
   * getMaxConn.
   */
  public boolean sendPacket(WCPPacket packet, String remoteIp) throws Exception {

    if (this.sidConnMap.size() == 0) {
      logger.info("HB--> first connection creation. poolName="+this.poolName);
      this.createConnections();
      // A pool with no domain has no seeds to connect to, so the packet cannot be sent.
      if (this.sidConnMap.size() == 0) {
        return false;
      }
    }
    // Stamped before queueing, so the time covers the whole wait in the queue.
    packet.setQueueInTime(System.currentTimeMillis());
    this.dataQueue.add(packet);
    setBqStats();

    if (this.dataQueue.size() > (this.domainSidList.size() *this.maxDataPerConn) ) {              
      logger.info("HB--> creating additional connection. queueSize reached maxDataPerConn. queueSize="+this.dataQueue.size()+" poolName="+this.poolName+" sidConnMapSize= "+this.sidConnMap);
      this.createConnections();
    }

    // Returns true once queued; a full queue or a failed connection throws instead.
    return true;
  }

  private void setBqStats() {
    try {
      this.bqRate.incrementAndGet();
    } catch (Exception e) {
      logger.log(Level.FINE, "setBqStats", e);
    }
  }

  /**
   * True only while the future is registered; invalidateWCPRequest or a failed send removes it.
   */
  public boolean isValidRequest(String reqid){
    return this.wcpRequestMap.containsKey(reqid);
  }

  /**
   * Removes and cancels the pending future; an unknown id does nothing.
   */
  public void invalidateWCPRequest(String reqId){
    WCPFuture future = this.wcpRequestMap.remove(reqId);
    if (future != null) {
      future.cancel(true);
    }
  }

  /**
   * Returns a new table of current queue lengths per ip, so callers cannot change the pool's
   * queues through it.
   */
  public Hashtable<String,Integer> getResponseQueueSize(){
    Hashtable<String,Integer> ht =  new Hashtable<>();
    if(this.cbResponseQueue != null){
      for(String ip: this.cbResponseQueue.keySet()){
        ht.put(ip, this.cbResponseQueue.get(ip).size());
      }
      return ht;
    }
    return ht;
  }
  

  /**
   * True if any connection reports alive; once one does, the short-circuit skips isAlive on the
   * rest. An empty map gives false.
   */
  public boolean hasConnections() {
    boolean hasConnections=false;
    if(!CommonUtil.isEmpty(this.sidConnMap)){
      for (String sid:this.sidConnMap.keySet()) {
        hasConnections = hasConnections || this.sidConnMap.get(sid).isAlive();
      }
    }
    return hasConnections;
  }

  public long getLiveBQSize() {
    if (this.dataQueue != null) {
      return this.dataQueue.size();
    }
    return 0;
  }

  /**
   * Reads and zeroes the counter in one atomic step, so each call returns the packets queued since
   * the previous call.
   */
  private long getBqStats() {
    try {
      return this.bqRate.getAndSet(0L);
    } catch (Exception e) {
      return 0;
    }
  }
  /**
   * Forwards every non-null packet except type 1 to the meta handler; exceptions are logged and
   * not rethrown.
   */
  public void processWCPMetaData(String ip, WCPPacket packet) {
    try {
      if (packet != null) {
        if (packet.getPacketType() != 1) {
          this.metaHandler.putData(this.poolName, ip, packet);
        }
      }
    } catch (Exception ex) {
      logger.log(Level.WARNING, "WCPWARN--> processWCPMetaData poolName=" + poolName + " ip=" + ip, ex);
    }
  }

  /**
   * Only type 4 packets reach the notify handler; all others are ignored.
   */
  public void processWCPNotifyData(String ip, WCPPacket packet) {
    try {
      if (packet != null) {
        if (packet.getPacketType() == 4) {
          this.notifyHandler.putData(this.poolName, ip, packet);
        }
      }
    } catch (Exception ex) {
      logger.log(Level.WARNING, "WCPWARN--> processWCPNotifyData poolName=" + poolName + " ip=" + ip, ex);
    }
  }
  /**
   * The request id goes into both the request header and the packet headers. Routing headers
   * (rkey, uri, start time, timeout, expiry) are added only when both the rkey and the URI are
   * non-empty. The future is registered before the packet is queued, so a fast reply can find it.
   * The packet is sent as type 7. If sendPacket returns false, the future is removed and cancelled
   * and the caller gets null.
   */
  public WCPFuture sendRequest(WCPRequest req, WCPResponseCBListener listener) throws Exception {
    String reqId = Long.toString(wcpRequestId.incrementAndGet());

    Hashtable<String, String> ht = new Hashtable<String, String>();
    ht.put("reqid", reqId);
    WCPFuture future = new WCPFuture(req, null, listener, this.poolName);
    req.addHeader("x-wcp-reqid", reqId);
    req.setReqId(reqId);
    if (CommonUtil.isEmpty(req.getRKey()) == false && CommonUtil.isEmpty(req.getURI()) == false) {
      ht.put("rkey", req.getRKey());
      ht.put("uri", req.getURI());
      ht.put("startime",System.currentTimeMillis()+"");
      ht.put("requestimeout", String.valueOf(req.getTimeOutInMillis()));
      ht.put("expirytime", String.valueOf(req.getExpiryTime()));
    }
    this.wcpRequestMap.put(reqId, future);
    req.setOriginTime(System.currentTimeMillis());
    // The timeout tracker key joins pool name, request id and expiry with '@', for example
    // "pool@3@<expiry>".
    WCPReqTimeOutListener.TRACKER.touch(req.getExpiryTime(), this.poolName + "@" +reqId+"@"+req.getExpiryTime());
    
    WCPPacket packet = WCPPacketizer.getPacketFromData(-1L, 7, 0, ht, -1, req.getReqAsData());
    boolean result = this.sendPacket(packet);
    if (result == false) {
      future = this.wcpRequestMap.remove(reqId);
      future.cancel(true);
      future = null;
    }
    
    return future;
  }
  /**
   * For an id "p@h@s@42", ip is "h", sid is "s" and reqid is "42". Only type 8 packets for a
   * registered request go to the response handler. A reply whose request was already removed is
   * only logged.
   */
  public void receiveResponse(String id, WCPPacket packet){
    // id is '@'-separated; the second part is the ip, the third the session id, the last the request id
    String[] data = id.split("@");  
    String ip = data[1];
    String sid = data[2];
    int len = data.length;  
    String reqid= data[len-1];
    if (this.wcpRequestMap.get(reqid) != null) {
      try {  
        if (packet != null) {
          if (packet.getPacketType() == 8) {
            // The header is rebuilt from the first three parts and the last one, so "p@h@s@x@42"
            // becomes "p@h@s@42".
            packet.addHeader("reqid", (data[0] +"@"+ ip +"@"+ sid +"@"+ reqid));
            this.responseHandler.putData(this.poolName, ip, packet);
          }
        }
      } catch (Exception ex) {
        logger.log(Level.SEVERE, "[Exception - processWCPData][" + poolName + "][" + ip + "][" + ex.getMessage() + "]", ex);
      }
    } else {
      logger.info("[WCP][No WCPFutureObject][" + poolName + "][" + ip + "][" + sid + "][" +reqid + "]");
    }
  }

  /**
   * Only sets the flag; RTCPAPIConnPoolConfig.enableSSL and disableSSL call these when a pool is
   * attached.
   */
  public void enableSSL(){
    this.isSSLBased = true;
  }
  
  public void disableSSL(){
    this.isSSLBased = false;
  }

  public boolean isSSLBased(){
    return this.isSSLBased;
  }

//////////////////////// WCP CallBack Related Codes //////////////////////////

  private static Hashtable<String, WCPCBListener> cbListenerMap = null;
  /**
   * Maps a callback request id to "remoteIp@poolName" from handleWCPCBRequest until
   * sendCBResponsePacket removes it. Like the other static maps, it is shared by every pool in the
   * JVM and stays null until initializeSessionManager runs.
   */
  private static Hashtable<String, String> cbRequestIdMap = null;
  private static Hashtable<String, WCPMetaListener> metaListenerMap = null;
  /**
   * Every static listener operation returns or does nothing until this is true.
   */
  private static boolean sessionManagerInitialized = false;
  
  /**
   * Repeat calls keep the existing maps and listeners; the result is always true.
   */
  public static boolean initializeSessionManager(){
    if(!sessionManagerInitialized){
      cbListenerMap = new Hashtable<String, WCPCBListener>();
      metaListenerMap = new Hashtable<String, WCPMetaListener>();
      cbRequestIdMap = new Hashtable<String, String>();
      sessionManagerInitialized=true;
    }
    logger.info("[WCPSessionManager - Initilized!!]");
    return sessionManagerInitialized;
  }  

  /**
   * The first listener for a context wins; a later one, a null argument or a call made before
   * initialization returns false.
   */
  public static boolean registerCBListener(String context,WCPCBListener listnr){
    if (!sessionManagerInitialized) {
      return false;
    }
    if (listnr != null  && context != null) {
      if (!cbListenerMap.containsKey(context)) {
        cbListenerMap.put(context, listnr);
        logger.info("[WCPSessionManager][NewListener Registered][" + context + "]");
        return true;
      } else {
        logger.info("HB_ERR--> CBListener already registered for context=" + context);
      }
    }
    return false;
  }

  /**
   * Keyed by apiName; as with callback listeners, the first registration wins.
   */
  public static boolean registerMetaListener(String apiName,WCPMetaListener listnr){ 
     if (!sessionManagerInitialized) {
      return false;
    }
     if(listnr != null){
       if (!metaListenerMap.containsKey(apiName)) {
         metaListenerMap.put(apiName, listnr);
         return true;
       } else {
         logger.info("HB_ERR--> metaListener already registered for apiName=" + apiName);
       }
     }
    return false;
  }

  /**
   * Decodes the bytes as UTF-8 and delegates; any failure, including one thrown by the listener,
   * is swallowed.
   */
  public static void returnErrorMsg(String apiName,String context,String cluster,int dataType,byte[] data,String reason) {
    try{
       returnErrorMsg(apiName, context, cluster, dataType, new String(data, "UTF-8"), reason);
    }catch(Exception e){
    
    }   
  }
  /**
   * Sends the error to the context's callback listener; a missing listener is only logged.
   */
  public static void returnErrorMsg(String apiName,String context,String poolName,int dataType,String data,String reason) {
    if (!sessionManagerInitialized) {
      return;
    }
    if(!cbListenerMap.containsKey(context)) {
      logger.info("HB_ERR--> cbListener not found. apiName="+apiName+ " context="+context);
      return;
    } 
    cbListenerMap.get(context).onError( poolName, dataType, data, reason);
  } 
  
  /**
   * Unlike returnErrorMsg, a missing listener throws here, so the caller sees the failure.
   */
  public void processNotifyPackets(String context,String source,String ip,String data) throws Exception{
    if (!sessionManagerInitialized) {
      return;
    }
    if(!cbListenerMap.containsKey(context)) {
      throw new Exception("CBListener Not Found");
    }
    cbListenerMap.get(context).onNotify(source,ip,data);
  }

  /**
   * Every metaType falls through to the default branch and reaches the listener's onNotification.
   */
  public void processMetaPackets(String apiName,String context,String poolName,int metaType,String data) throws Exception {
    if (!sessionManagerInitialized) {
      return;
    }
    if(!metaListenerMap.containsKey(apiName)){
      throw new Exception("Meta Listener Not Found");
    }

    switch (metaType) {

    default:
      metaListenerMap.get(apiName).onNotification(context, poolName, metaType, data);
      break;
    }
  }

  /**
   * Returns null when no meta listener is registered for apiName.
   */
  public static String getISCSign(String apiName){
    if(metaListenerMap.containsKey(apiName)){
      return metaListenerMap.get(apiName).getISCSecuritySign();
    }else{
      return null;
    }
  }

  /**
   * resid has the form "remoteIp@poolName" built by handleWCPCBRequest. The pending entry is
   * removed first, then a type 15 packet carrying reqid is sent through RTCPAPIDispatcher to that
   * pool and ip. Send failures are logged and not thrown.
   */
  public static void sendCBResponsePacket(String resid,String reqid,String data) throws Exception {
    if (!sessionManagerInitialized) {
      return;
    }
    cbRequestIdMap.remove(reqid);
    String[] splt = resid.split("@");
    String remoteIp=splt[0];
    String poolName = splt[1];
    if(poolName != null){
      Hashtable<String,String> ht = new Hashtable<String,String>();
      ht.put("reqid", reqid);
      WCPPacket packet = WCPPacketizer.getPacketFromData(-1L, 15, 0, ht, -1, data);

          try {
            boolean isSent = RTCPAPIDispatcher.sendPacket(poolName, remoteIp, packet);
            if (!isSent) {
              logger.log(Level.INFO, "Send CBResponse Packet failed");
            }

            if(WCPConfManager.isCBRequestLogsEnabled()){
              logger.log(Level.INFO, "WCPCB--> CBRespose sent. reqid={0} resid={1} poolName={2} remoteIp={3}", new Object[]{reqid,resid,poolName,remoteIp});
            }
          } catch (Exception e) {
            logger.log(Level.SEVERE, "WCPERR--> Exception while sending CBResponse. reqId=" + reqid+ " resId="+resid, e);
          }
    }else{
      throw new Exception("PoolName is null. poolName="+poolName);
    }    
  }


  /**
   * Decodes the payload as UTF-8 and unwraps it into the header table of a WCPRequest. The caller
   * is recorded as "remoteIp@poolName" under reqid, and the servlet is then chosen by request URI.
   * With no servlet, a 404 "ServletNotFound" reply is sent right here. If the servlet throws, the
   * exception is logged and no reply is sent from this method.
   */
  public static void handleWCPCBRequest(String poolName, String remoteServerType, String remoteIp, Hashtable<String, String> packetHeaders, String sid, byte[] byteArray) {
    // reqid is read before the initialization check, so it is available for the log lines below.
    String reqid = packetHeaders.get("reqid");
    if (!sessionManagerInitialized) {
      logger.log(Level.WARNING, "WCP Not Initialised");
      return;
    }

    String data = null;
    try {
      data = new String(byteArray, "UTF-8");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "WCPERR--> Error while converting byte array to String. reqid="+reqid+" remoteip="+remoteIp+" remoteservertype="+remoteServerType, e);
      return;
    }

    Hashtable<String, String> ht = (Hashtable<String, String>) DataWraper.getObject(data);
    WCPRequest req = new WCPRequest(ht);
    req.setRemoteIp(remoteIp);
    String resId = remoteIp + "@" + poolName;
    WCPResponse res = new WCPResponse(reqid, resId);
    cbRequestIdMap.put(reqid, resId);
    String status=null;
    WCPServlet servlet = null;
    try{
      servlet = WCPServletMapper.getServlet(req.getURI());
	      if(servlet!=null){
		     try{
		      servlet.wcpService(req,res);
		      status="Success";
		      }
		     catch(Exception e){
		       status = "ServletException";
		       logger.log(Level.SEVERE, "WCPERR--> Exception in wcpService. reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType, e);
		     }
	     }else{
		       status="ServletNotFound";
		       res.setResponseStr(status);
		       res.setResponseCode(404);
		       res.sendResponse();
	           }
    }catch(Exception ex){
       logger.log(Level.SEVERE, "WCPERR--> Error while checking servlet mapping; poolName=" + poolName + " reqid=" + reqid + " remoteip=" + remoteIp + " remoteservertype=" + remoteServerType + " sid=" + sid, ex);
    }finally{
       logger.info("entered Finally of handleWCPRequest PoolName="+poolName);
     }
    return;
  }
//////////////////////// WCP API Related Codes //////////////////////////

  public void setRemoteip(String reqId,String remoteIp){
    // Updates the remote ip of a pending request; unknown ids are ignored and exceptions are
    // swallowed.
    try{
      if(this.wcpRequestMap.containsKey(reqId)){
        this.wcpRequestMap.get(reqId).getRequest().setRemoteIp(remoteIp);
      }
    }catch(Exception e){
    
    }
    
  }
   
  
  public String getPoolName(){
    return poolName;
  }

  public String getContext(){
    return context;
  }

  public RTCPAuthHandler getAuthHandler(){
    return this.authHandler;
  }

  /**
   * Null for pools built with the first constructor.
   */
  public RTCPAPIConnPoolConfig getConnPoolConfig(){
    return this.conf;
  }
}

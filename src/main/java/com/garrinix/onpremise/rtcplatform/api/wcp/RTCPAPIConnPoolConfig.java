/*
 * Holds the settings for one pool, with chainable setters, and create passes them to
 * RTCPAPIDispatcher.createWCPConnPool. The pool reads the values in its constructor and attaches
 * itself through setConnPool, after which enableSSL and disableSSL also update the live pool.
 */
package com.garrinix.onpremise.rtcplatform.api.wcp;

import com.zoho.wms.wcp.common.WCPConnPoolConfig;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPModule;

public class RTCPAPIConnPoolConfig extends WCPConnPoolConfig {

  private String apiName;
  private boolean isDomainBased = false;
  private String context = null;
  private String domain;
  private String accessToken = null;
  /**
   * SSL is on unless disableSSL is called.
   */
  private boolean isSSLBased = true;
  /**
   * Upper limit on connections a domain-based pool opens through createConnections.
   */
  private int maxConn=10;
  public RTCPAPIConnPoolConfig(String apiName, String poolName, String context) {
    super(poolName);
    this.context = context;
    this.apiName= apiName;
  }

  public void create(RTCPModule.Module module) throws Exception {
    RTCPAPIDispatcher.createWCPConnPool(this, module);
  }

  public String getContext() {
    return this.context;
  }
  
  public void setContext(String context) {
    this.context = context;
  }

  /**
   * Also marks the pool as domain-based, so it opens its first connection when constructed.
   */
  public RTCPAPIConnPoolConfig setDomain(String domain){
    this.isDomainBased=true;
    this.domain=domain;
    return this;
  }

  public String getDomain(){
    return domain;
  }

  public boolean isDomainBased(){
    return this.isDomainBased;
  }
  public RTCPAPIConnPoolConfig setMaxConn(int maxConn){
    this.maxConn=maxConn;
    return this;
  }

  public int getMaxConn(){
    return this.maxConn;
  }

  public String getApiName(){
    return this.apiName;
  }

  public String getAdminURL() {
    return null;
  }

  public String getBuildLog() {
    return null;
  }
  
  /**
   * Updates the attached pool, if any, as well as this config.
   */
  public RTCPAPIConnPoolConfig disableSSL(){
    if (this.connPool != null) {
      ((RTCPAPIConnPool)this.connPool).disableSSL();
    }
    this.isSSLBased =false;
    return this;
  }

  public RTCPAPIConnPoolConfig enableSSL(){
    if (this.connPool != null) {
      ((RTCPAPIConnPool)this.connPool).enableSSL();
    }
    this.isSSLBased =true;
    return this;
  }

  public boolean isSSLBased(){
    return this.isSSLBased;
  }   
}

package com.garrinix.onpremise.rtcplatform.api.common;

import com.zoho.wms.wcp.common.util.AuthHandler;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends AuthHandler to provide the access token used with the RTC cluster.
 * 
 */
public class RTCPAuthHandler extends AuthHandler{
	
	private String poolName = null;
	private String accessToken = null;
	/**
	 * An expiryDuration of 0 marks that no session duration has been read yet. An expiry time of 0
	 * makes the first call take the refresh branch.
	 */
	private long expiryDuration = 0L;
	private long expiryTimeInMillis = 0L ;
	private RTCPModule.Module module;
	private static final Logger LOGGER = Logger.getLogger(RTCPAuthHandler.class.getName());
	
	/**
	 * Constructor 
	 * @param poolName
	 * @param module
	 */
	public RTCPAuthHandler (String poolName, RTCPModule.Module module) {
		super();
		this.poolName = poolName;
		this.module = module;
		
	}

	/**
     * <pre>
     *      Used to get access token 
     * </pre>
     @see com.zoho.wms.wcp.common.util.AuthHandler
	 * @return access token
	 */
	
	@Override
	public String getAccessToken() {
		try{
			if (System.currentTimeMillis() > expiryTimeInMillis) {
				// Clearing the cached token forces it to be rebuilt below with the current session
				// key.
				accessToken = null;
				// The first call only reads the duration already stored by RTCPConnectionHandler.
				// Later expiries request a new session key before reading it.
				if (expiryDuration!=0) { //this is not the first time the key is being invoked. so refresh the session
				 RTCPConnectionHandler.regenrateSessionConfigTable(module);
				}
				expiryDuration = RTCPConnectionHandler.getSessionKeyExpiryDuration();
				// The duration is added to the current time in milliseconds. Example: 3600000 read
				// at time T keeps the token until T + 3600000.
				expiryTimeInMillis = System.currentTimeMillis() + expiryDuration;
			}
			if (accessToken == null) {
				Hashtable<String,String> table = new Hashtable<String,String>();
				table.put("accesstoken", RTCPSecurityUtil.getAccessToken(this.module));
				table.put("sessionkey", RTCPConnectionHandler.getSessionKey());
				table.put("apikey", RTCPSecurityUtil.getAPIKey());
				// The token given out is the serialized table of access token, session key and API
				// key.
				accessToken = DataWraper.getString(table);
			}
		} catch(Exception ex) {
			// Failures are logged, not thrown, so the caller may get null. The next call retries,
			// because either the old expiry or the null token is still in place.
			LOGGER.log(Level.SEVERE,"Exception in RTCPAuthHandler",ex);
		}
		return accessToken;
	}

	/**
     * <pre>
     *      Used to get getRefreshToken
     * </pre>
     @see com.zoho.wms.wcp.common.util.AuthHandler
	 *
	 * @return refresh token
	 */
	@Override 
	public String getRefreshToken(){
		return RTCPSecurityUtil.getRefreshToken(this.module. getModuleName());
	}
    
	@Override
	public String getAccessToken(String param){
		return null;
	}
	
	@Override
	public String getDomain(){
		return null;
	}
	
	
	
}

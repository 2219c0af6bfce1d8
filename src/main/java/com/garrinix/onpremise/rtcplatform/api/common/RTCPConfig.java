package com.garrinix.onpremise.rtcplatform.api.common;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>RTCPConfig</code> class holds the necessary 
 * informations to instantiate the RTCP services.
 * 
 *
 */
public class RTCPConfig {
	
	private static Logger logger = Logger.getLogger(RTCPConfig.class.getName());
	
	private static final String STATIC_DETAILS_URI = "/getrtcpconfig.api";
	
	private static final RTCPModule.Module AVCALLSMODULE = RTCPModule.Module.AVCALLS;
	
	/**
	 * "v1" is used until a successful fetch replaces it.
	 */
	private static volatile String version = "v1";
	
	private static volatile String jsURL = null;
	
	private static volatile String cssURL = null;
	
	/**
	 * Prevents a second fetch thread from starting while one runs. The fetch thread resets it when
	 * it finishes, whether or not the fetch succeeded.
	 */
	private static volatile boolean isStaticRefreshing = false;
	
	private static final String OPR_STATICCONFIG = "staticconfig";

	
	/**
	 *  Initialising the static details (CDN URL and Version of the resources) 
	 *
	 */
	public static void initialise() {
		
		// The fetch runs on its own thread, so jsURL and cssURL may still be null when this
		// returns.
		refreshStaticConfig();
		
		try {
			if(!RTCPUIDGenerator.initialize()) {
				logger.severe("RTCPConfig -> RTCPUIDGenerator initialization failed");
			}
		} catch (RTCPException e) {
		}
	}
	
	/**
	 * Used to get JS URL of given file
	 * @param fileName
	 * @return jsURL paths of given file
	 */
	public static String getJSURL(String fileName) {
		// Until a fetch succeeds, callers get null and each call asks for another fetch. That
		// request is ignored while a fetch is already running.
		if(jsURL == null) {
			refreshStaticConfig();
			return null;
		}
		// Example: jsURL "B", version "v2" and fileName "a.js" give "B/v2/a.js".
		return jsURL + "/" + version + "/" + fileName;
	}
	
	/**
	 * Used to get CSS URL of given file
	 * @param fileName
	 * @return cssURL of given file
	 */
	public static String getCSSURL(String fileName) {
		if(cssURL == null) {
			refreshStaticConfig();
			return null;
		}
		return cssURL + "/" + version + "/" + fileName;
	}
	
	/**
	 * Used to get static version of given files
	 * @return version of RTCP static files
	 */
	public static String getStaticVersion() {
		return version;
	}
	
	/**
	 * synchronized method which is called for getting static configuration.
	 */
	public static synchronized void refreshStaticConfig() {
		// Being synchronized makes this check and the set below atomic across callers.
		if(isStaticRefreshing) {
			return;
		}
		isStaticRefreshing = true;
		new RTCPConfigFetcherThread(OPR_STATICCONFIG).start();
	}
	
	/**
	 * Private class for getting static details as Thread. 
	 *
	 */
	private static class RTCPConfigFetcherThread extends Thread {
		
		private String opr = null;
		
		RTCPConfigFetcherThread(String opr) {
			this.opr = opr;
		}
		
		@Override
		public void run() {
			switch(opr) {
			case OPR_STATICCONFIG:
				if(!fetchStaticConfig()) {
					logger.severe("Unable to Fetch Static Configuration .");
				} 
				// Reset even after a failed fetch, so a later call can try again.
				isStaticRefreshing = false;
				break;
			}
		}
	}
	
	/**
	 * Used to fetch static configuration details.
	 * @return true if getting static configuration details was success, else false.
	 */
	@SuppressWarnings("unchecked")
	private static boolean fetchStaticConfig() {
		
		try {
			
			RTCSecuredConnection rtc = HttpConnection.getRTCSecuredConnection(STATIC_DETAILS_URI, AVCALLSMODULE);
			rtc.setParam("opr", OPR_STATICCONFIG);
			Object responseObj = rtc.post();
			if(!(responseObj instanceof Hashtable<?, ?>)) {
				logger.info("Instance of the response object is  "+responseObj.getClass());
				return false;
			}
			Hashtable<String, String> response = (Hashtable<String, String>)responseObj;
			// All three values must be present. Otherwise none is updated and the previous values
			// stay.
			if(response.get("jsurl") == null || response.get("cssurl") == null || response.get("version") == null) {
				return false;
			}
			
			jsURL = response.get("jsurl");
			cssURL = response.get("cssurl");
			version = response.get("version");
			return true;
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting static details", e);
		}
		return false;
	}
	
}

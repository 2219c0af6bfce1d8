package com.garrinix.onpremise.rtcplatform.api.common;

import java.util.Hashtable;

/**
 *  Consumes RTC Platform API call for creating new installation for given credentials
 * 
 */
public class RTCPConnectionHandler {

	/**
	 * Shared static state for the JVM, holding the values from whichever session request succeeded
	 * last.
	 */
	private static String sessionKey;
	private static long sessionKeyExpiryDuration;
	/**
	 * Set by getSessionConfigTable and reused by regenrateSessionConfigTable, so the first must
	 * run before the second.
	 */
	private static com.garrinix.onpremise.rtcplatform.api.RTCPConfig config;
	private static String mlbdomain;

	/**
	 *Creates new installation for secret Key and otp of Module.
	 * @param secretKey - unique key of api service
	 * @param otp 
	 * @return Hashtable - values from response
	 * @throws RTCPException
	 */
	public static Hashtable createNewInstallation(String secretKey, String otp)throws RTCPException {
		
		RTCSecuredConnection connection = HttpConnection.getRTCSecuredConnection("/me/createinstallation.api",RTCPModule.Module.PUSHNOTIFICATION);
		
		// The secret key goes in the "token" header and the OTP goes as a request parameter.
		connection.setHeader("token", secretKey);
		connection.setParam("otp",otp);

		Object responseObj = connection.post();
		if (responseObj instanceof Hashtable<?, ?>) {
			return (Hashtable) responseObj;
		}
		// Any non-Hashtable response yields null rather than an exception.
		return null;
	}

	/**
	 * Create a new session key with RTC Platform API
	 * 
	 * @param rtcpconfig
	 * @param module
	 * @return Hashtable - values from response
	 * @throws RTCPException
	 */
	public static Hashtable getSessionConfigTable(com.garrinix.onpremise.rtcplatform.api.RTCPConfig rtcpconfig, RTCPModule.Module module) throws RTCPException {

		config = rtcpconfig;
		RTCSecuredConnection connection = HttpConnection.getRTCSecuredConnection("/me/sessionkey.api ", RTCPModule.Module.PUSHNOTIFICATION);

		// API key header
		connection.setHeader("apikey", config.getApiKey());

		// Addding params
		connection.setParam("activationkey", config.getActivationKey()); //No I18N
		connection.setParam("opr","create");
		connection.setParam("module", module.getKeyName());

		
		Object responseObj = connection.post();
		if (responseObj instanceof Hashtable) {
			Hashtable table = (Hashtable) responseObj;
			sessionKey = (String) table.get("sessionkey");
			// The value must be a decimal string; a missing one makes parseLong throw
			// NumberFormatException. RTCPAuthHandler adds it to currentTimeMillis, so it is read
			// as milliseconds.
			sessionKeyExpiryDuration = Long.parseLong((String) table.get("sessionexpirytime"));
			mlbdomain = (String)table.get("mlbdomain");
			return table;
		}
		return null;
	}

	/**
	 * Generates the session configuration table
	 * @param RTCPModule - Module module
	 * @return hash table 
	 */
	public static Hashtable regenrateSessionConfigTable(RTCPModule.Module module) throws RTCPException{
		// Sends the same request as getSessionConfigTable, using the stored config, and always
		// with opr "create".
		RTCSecuredConnection connection = HttpConnection.getRTCSecuredConnection("/me/sessionkey.api ",RTCPModule.Module.PUSHNOTIFICATION);

		// API key header
		connection.setHeader("apikey", config.getApiKey());

		// Addding params
		connection.setParam("activationkey", config.getActivationKey());
		connection.setParam("opr","create");
		connection.setParam("module", module.getKeyName());

		// Sending request
		Object responseObj = connection.post();
		if(responseObj instanceof Hashtable) {
			Hashtable<String,String> table = (Hashtable)responseObj;
			// Overwrites the shared values that RTCPAuthHandler reads right after this call
			// returns.
			sessionKey = table.get("sessionkey");
			sessionKeyExpiryDuration = Long.parseLong(table.get("sessionexpirytime"));
			mlbdomain = table.get("mlbdomain");
			return table;
		}
		return null;
	}

	/**
	 * returns the session key 
	 * @return session key
	 */
	protected static String getSessionKey() {
		return sessionKey;
	}

	/**
	 * returns the session key duration 
	 * @return session key duration
	 */
	protected static long getSessionKeyExpiryDuration() {
		return sessionKeyExpiryDuration;
	}
	
	/**
	 * used to get mlb domain url 
	 * @return mlb domain url
	 */
	public static String getMLBDomain(){
		return mlbdomain;
	}
}

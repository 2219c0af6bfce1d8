package com.garrinix.onpremise.rtcplatform.api.common;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <b>RTCPSecurityUtil</b>
 * <p>
 * This class has necessary information about the security concepts of RTC
 * Platform.
 */
public class RTCPSecurityUtil {

	private static final Logger LOGGER = Logger.getLogger(RTCPSecurityUtil.class.getName());
	private static String apiKey = null;
	/**
	 * Keyed by module display name, because getAccessToken looks tokens up with getModuleName().
	 */
	private static Map<String, String> refreshTokens = null;
	
	private static String accessToken = null;
	private static long accessTokenExpiryTime = 0;
	private static String idbDomain = null;
	private static String idbDomainList = null;

	/**
	 * Per-module token cache. Expiry values are epoch milliseconds, compared against
	 * System.currentTimeMillis().
	 */
	private static Map<RTCPModule.Module, String> accessTokenMap = new ConcurrentHashMap<RTCPModule.Module, String>();
	private static Map<RTCPModule.Module, Long> accessTokenExpiryMap = new ConcurrentHashMap<RTCPModule.Module, Long>();
	/**
	 * Serialises token fetches across all modules.
	 */
	private static ReentrantLock accessLock = new ReentrantLock();
	
	protected static final String CREATE_NEW_INSTALLATION_URL = "/me/createinstallation.api";	
	protected static final String GET_ACCESS_KEY_URL = "/me/serveraccesskey.api";
	protected static final String GET_SESSION_KEY_URL = "/me/sessionkey.api ";
	
	/**
	 * Headers used in RTC Platform
	 */
	static public class HEADERS {
		public static final String SERVER_ACCESS_TOKEN = "x-server-access-token";
	}
	
	private static boolean isInitialised=false;
	/**
	 * Only the first call takes effect. Later calls return false and keep the earlier apiKey and
	 * tokens.
	 */
	public static boolean initialise(String apiKey, Map<String, String> tokens) {
		if(isInitialised) {
			LOGGER.info("[RTCP] SecurityUtil already initialised.");
			return false;
		}
		RTCPSecurityUtil.apiKey = apiKey;
		refreshTokens = tokens;
		LOGGER.info("[RTCP] SecurityUtil initiailised successfully.");
		isInitialised = true;
		
		return true;
	}
	
	/**
	 * This method is used to get API Key.
	 * 
	 * @return APIKey
	 */
	protected static String getAPIKey() {
		return apiKey;
	}
	
	/**
	 * This method is used to get Refresh Token.
	 * 
	 * @return RefreshToken
	 */
	protected static String getRefreshToken(String tokenKey) {
		// Requires initialise first, since refreshTokens stays null until then.
		return refreshTokens.get(tokenKey);
	}

	/**
	 * This method is used to get Access Token for the given module.
	 * 
	 * @param module
	 *            to be passed in the header
	 * 
	 * @return Access Token
	 */
	protected static String getAccessToken(RTCPModule.Module module) {
		// Fast path without the lock while a cached token has not expired.
		if(accessTokenMap.containsKey(module) && accessTokenExpiryMap.containsKey(module) && System.currentTimeMillis() < accessTokenExpiryMap.get(module)) {
			return accessTokenMap.get(module);
		} else {
			accessLock.lock();
			
			try {
				// Checked again under the lock, so threads that waited reuse the token fetched by
				// the first thread.
				if(accessTokenMap.containsKey(module) && accessTokenExpiryMap.containsKey(module) && System.currentTimeMillis() < accessTokenExpiryMap.get(module)) {
					return accessTokenMap.get(module);
				}
				
				// post() skips token headers for this URL, so this request does not call back into
				// getAccessToken.
				RTCSecuredConnection rtc = HttpConnection.getRTCSecuredConnection(GET_ACCESS_KEY_URL, module);
				rtc.setParam("refreshtoken", getRefreshToken(module.getModuleName()));
				rtc.setParam("opr", "generate");
				rtc.setHeader("apikey", getAPIKey());

				Object response = rtc.post();

				// Nothing is cached on a null response, so the next call tries again.
				if(response == null) {
					return null;
				}

				@SuppressWarnings("unchecked")
				Hashtable<String, Object> authTokenInfo = (Hashtable<String, Object>) response;

				accessToken = (String) authTokenInfo.get("authtoken");
				// The response must hold a Long under "expirytime". Any cast failure is caught
				// below and yields null.
				accessTokenExpiryTime = (long) authTokenInfo.get("expirytime");

				// These fields are shared by all modules, so the last response that carries them
				// wins.
				if(authTokenInfo.containsKey("idbdomain")) {
					idbDomain = (String) authTokenInfo.get("idbdomain");
				}
				if(authTokenInfo.containsKey("idbdomainlist")) {
					idbDomainList = (String) authTokenInfo.get("idbdomainlist");
				}
				
				accessTokenMap.put(module, accessToken);
				accessTokenExpiryMap.put(module, accessTokenExpiryTime);
				
				return accessToken;

			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Error while getting Access token from URL : " + GET_ACCESS_KEY_URL, e);
				return null;
			} finally {
				if(accessLock.isLocked()) {
					accessLock.unlock();
				}
			}
		}
	}

	/**
	 * This method is used to get IDBDomain.
	 * 
	 * @return IDBDomain
	 */
	public static String getIDBDomain() {
		return idbDomain;
	}

	/**
	 * This method is used to get IDBDomain List.
	 * 
	 * @return IDBDomain List
	 */
	public static String getIDBDomainList() {
		return idbDomainList;
	}

}

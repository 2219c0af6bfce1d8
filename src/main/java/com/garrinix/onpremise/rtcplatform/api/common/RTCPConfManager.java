package com.garrinix.onpremise.rtcplatform.api.common;

import com.garrinix.onpremise.rtcplatform.api.RTCP;
import com.garrinix.onpremise.rtcplatform.api.Region;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The <code>RTCPConfManager </code> sets up RTCP module security and provides the RTCP domain.
 *
 */
public class RTCPConfManager {

	private static final Logger LOGGER = Logger.getLogger(RTCPConfManager.class.getName());
	
	/**
	 * Initial setup regarding RTCP module security . 
	 * This initialize APIKey and refreshtoken pairs for each product against one API key  
	 * 
	 * @param module
	 * @param configuration
	 * @return true on success
	 * @throws RTCPException
	 */
	public static boolean initialize(RTCPModule.Module module, com.garrinix.onpremise.rtcplatform.api.RTCPConfig configuration) throws RTCPException {
		try {
			// Only this module's refresh token is registered, keyed by its module name, together
			// with the API key.
			Map<String, String> refreshTokens = new HashMap<String, String>();
			refreshTokens.put(module.getModuleName(), configuration.getRefreshToken());
			if (!RTCPSecurityUtil.initialise(configuration.getApiKey(), refreshTokens)) {
				throw new RTCPException(RTCPException.ErrorResponse.RTC_1010);
			}
			return true;
		} catch (RTCPException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"[RTCP] Unable to initialise module : "+module.getModuleName(), e);
			throw new RTCPException(RTCPException.ErrorResponse.RTC_1010);
		}
	}
	
	/**
	 * Get RTCP client domain url for a region 
	 * @return
	 */
	public static String getDomain() {
		// The region is read at call time. The result has no trailing slash, so appended paths
		// must start with "/".
		Region region = RTCP.getRegion();
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append("https://").append(region.getRTCPDomain());
		return strBuffer.toString();
	}
}

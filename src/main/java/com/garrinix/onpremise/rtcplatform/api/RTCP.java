package com.garrinix.onpremise.rtcplatform.api;

import com.garrinix.onpremise.rtcplatform.api.common.CommonUtil;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPConnectionHandler;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPException;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPModule;

import java.net.URLEncoder;
import java.util.Hashtable;

/**
 * This is the RTCP top level class
 * 
*/
public class RTCP{
	
	/**
	 * Default region until initialize or setRegion replaces it. Every URL built here reads it at
	 * call time, so a later setRegion changes URLs built afterwards.
	 */
	private static Region region = Region.UNITES_STATES;
	
	private static String prd;
    	
	private static String secretKey;
		
	/**
	 * Initialise RTCP with region specific details
	 * @param region
	 * @param prd
	 * @param secretKey
	 */
	public static void initialize(Region region, String prd, String secretKey) {
		// Overwrites all three values for the whole JVM. Until this runs, prd and secretKey are
		// null, and StringBuffer appends a null String as the text "null".
		RTCP.region = region;
		RTCP.prd = prd;
		RTCP.secretKey = secretKey;
	}

	/**
	 * Get the region
	 * @return region
	 */
	public static Region getRegion() {
		return region;
	}
	
	/**
	 * to set the region
	 * @param region
	 */
	public static void setRegion(Region region) {
		RTCP.region = region;
	}

	
	/**
	 * Method to get the landing URL for the specific module.
	 * @param module
	 * @return
	 */
	public static String getLandingURL(RTCPModule.Module module) {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer
		.append("https://")
		.append(region.getRTCPDomain())
		.append("/me/index.do?token=")
		.append(secretKey)
		.append("&prd=")
		.append(prd)
		.append("&module=")
		.append(module.getKeyName());
		return strBuffer.toString();
	}
	
	
	/**
	 * Method to get the landing URL for the specific module.
	 * @param module, orgname, insgrp and insname
	 * @return
	 */	
	public static String getLandingURL(RTCPModule.Module module, String orgname, String insgrp, String insname) throws Exception {
		StringBuffer strBuffer = new StringBuffer();
		strBuffer
		.append("https://")
		.append(region.getRTCPDomain())
		.append("/me/index.do?token=")
		.append(secretKey)
		.append("&prd=")
		.append(prd)
		.append("&module=")
		.append(module.getKeyName());
		// Each optional parameter is added only when it has non-blank text, and only its value is
		// URL-encoded as UTF-8. URLEncoder.encode declares a checked exception, which is why this
		// method throws Exception.
		if (!CommonUtil.isEmpty(orgname)) {
			strBuffer.append("&orgname=");
			strBuffer.append(URLEncoder.encode(orgname,"UTF-8"));
		}
		if (!CommonUtil.isEmpty(insgrp)) {
			strBuffer.append("&insgrp=");
			strBuffer.append(URLEncoder.encode(insgrp,"UTF-8"));			
		}
		if (!CommonUtil.isEmpty(insname)) {
			strBuffer.append("&insname=");
			strBuffer.append(URLEncoder.encode(insname,"UTF-8"));			
		}
		return strBuffer.toString();
	}
	
	
	/**
	 * Method which calls create installation API if Otp is valid.
	 *
	 * @param secretKey and otp
	 * @return and RTCPConfig object which encapsulates fields of RTCPConfig(apiKey,refreshToken, activationKey).
	 */
	
	public static RTCPConfig createNewInstallation(String secretKey,String otp)throws RTCPException {
		// The secretKey passed here is used for this call only. The static value set by initialize
		// stays unchanged.
		Hashtable<String, String> table=RTCPConnectionHandler.createNewInstallation(secretKey,otp);
		return new RTCPConfig(table);
	}
	
}

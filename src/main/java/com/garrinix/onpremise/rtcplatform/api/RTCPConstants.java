/*
 * Keys shared across the client, mostly by RTCPConfig, which reads and writes its Hashtable with
 * API_KEY, REFRESH_TOKEN and ACTVITATION_KEY, so changing a value breaks lookups in response
 * tables.
 */
package com.garrinix.onpremise.rtcplatform.api;

public class RTCPConstants {
	public static final String APINAME = "rtcpapi";
	public static final String POOLNAME = "rtcp";
	public static final String CONTEXT="rtcp-default";
	public static final String API_KEY="apikey";
	public static final String REFRESH_TOKEN="refreshtoken";
	public static final String ACTVITATION_KEY="activationkey";
	public static final String OTP = "otp";
	/**
	 * Holds "token", the same name sent as the secret-key header when creating an installation.
	 */
	public static final String SECRET_KEY = "token";
	public static final String SESSION_KEY = "sessionkey";
	public static final String MLB_DOMAIN = "mlbdomain";
	public static final String EXPIRY_TIME = "sessionexpirytime";
	public static final String ACCESS_TOKEN = "accesstoken";
	public static final String OPERATION = "opr";
	public static final String MODULE = "module";
}

package com.garrinix.onpremise.rtcplatform.api;

/**
*  This  class contains call back methods which are use to receive call back events from RTCP server.   
*  
*/
public abstract class PushNotificationHandler 
{
	
	
	/**
	 * RTCP call this call back method to notify that the APNS callback token is expired
	 * @param callbackToken : The callback token which is expired
	 * @param appId		:	The application id of the device
	 * @param nfid		:	The notification id of the call back 
	 */
	public abstract void handleExpiredIOSToken(String callbackToken, String appId, String nfid);
	
	
	/**
	 * RTCP call this call back method to notify that the GCM callback token is expired
	 * @param callbackToken : The callback token which is expired
	 * @param appId		:	The application id of the device
	 * @param nfid		:	The notification id of the call back 
	 */
	public abstract void handleExpiredAndroidToken(String callbackToken, String appId, String nfid);
	
}

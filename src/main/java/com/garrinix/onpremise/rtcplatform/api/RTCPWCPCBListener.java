/*
 * Receives callback notifications, decodes each payload into a Hashtable and passes expired push
 * tokens to the PushNotificationHandler, choosing the iOS or Android handler by the oscode entry.
 * Any exception from decoding or handling is logged and not rethrown.
 */
package com.garrinix.onpremise.rtcplatform.api;

import com.zoho.wms.wcp.common.callback.WCPCBListener;
import com.garrinix.onpremise.rtcplatform.api.common.DataWraper;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * NotificationMgr Call back listener implementation
 *
 */
public class RTCPWCPCBListener implements WCPCBListener {
	private static Logger logger = Logger.getLogger(RTCPWCPCBListener.class.getName());
	PushNotificationHandler handler;
	
	/**
	 * 
	 * @param handler
	 */
	RTCPWCPCBListener(PushNotificationHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * This is onNotify method of WCPCBListener API
	 */
	@Override
	public void onNotify(String source, String ip, String data) {
		
		try {
			Hashtable device = (Hashtable) DataWraper.getObject(data);
			String os = (String)device.get("oscode");
			String appid = (String)device.get("appid");
			String nfid = (String)device.get("nfid");
			
			// A missing oscode makes this switch throw NullPointerException, which the catch below
			// logs as SEVERE.
			switch(os) {
			case "IOS":
				String apnsMode = (String)device.get("apnsmode");
				handler.handleExpiredIOSToken(nfid,appid,apnsMode);
				break;
				
			case "AND":
				String serviceProvider = (String)device.get("service-provider");
				handler.handleExpiredAndroidToken(nfid,appid,serviceProvider);
				break;
				
			// Codes other than IOS and AND are ignored without logging.
			default:
				break;
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"RTCP --> RTCPWCPCBListener Exception ",e);
		}
	}
	
	/**
	 * This is onError method of WCPCBListener API
	 */
	@Override
	public void onError(String poolName, int dataType, String data, String reason) {
		// Errors are only logged; nothing is retried or passed to the handler.
		logger.info("RTCP --> RTCPWCPCBListener onError  reason = "+reason);
	}
}

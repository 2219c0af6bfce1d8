package com.garrinix.onpremise.rtcplatform.api;

import com.garrinix.onpremise.rtcplatform.api.common.DataWraper;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPConfManager;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPConnectionHandler;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPException;
import com.garrinix.onpremise.rtcplatform.api.common.RTCPModule;
import com.garrinix.onpremise.rtcplatform.api.wcp.RTCPAPIConnPoolConfig;
import com.garrinix.onpremise.rtcplatform.api.wcp.RTCPAPIDispatcher;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushNotification 
{
	
	RTCPConfig config;
	/**
	 * The last request id given out, so that sends within one millisecond still get unique ids.
	 */
	private static final AtomicLong lastReqId = new AtomicLong();
	/**
	 * Logger for PushNotification.
	 */
	private static final Logger LOGGER = Logger.getLogger(PushNotification.class.getName());
	
	/**
	 * Initialises the dispatcher and the connection pool for push notifications
	 * @param config : RTCP configuration
	 * @throws RTCPException
	 */
	public PushNotification(RTCPConfig config)
			throws RTCPException
	{
		try 
		{
			// Later steps rely on the dispatcher and config manager being initialised first, and
			// the pool is created last using the resolved domain.
			this.config = config;
			RTCPAPIDispatcher.initialize();  
			RTCPConfManager.initialize(RTCPModule.Module.PUSHNOTIFICATION ,config);
			RTCPConnectionHandler.getSessionConfigTable(config,RTCPModule.Module.PUSHNOTIFICATION);

			// "rtcp-default" must match the name passed to registerCBListener, or callbacks are
			// not routed to handlers.
			RTCPAPIConnPoolConfig conf = new RTCPAPIConnPoolConfig("rtcpapi" ,"rtcp" ,"rtcp-default"); 
			conf.setDomain(RTCPConnectionHandler.getMLBDomain());
			conf.setUri("rtcpproxy");
			conf.create(RTCPModule.Module.PUSHNOTIFICATION);
		}
		catch (RTCPException e)
		{
			// RTCPExceptions keep their own error code. Any other failure is logged and reported
			// as RTC_3000.
			throw e;
		}
		catch (Exception e) 
		{
			 LOGGER.log(Level.SEVERE,"[RTCP] Unable to initialise PushNotification : ",e);
			 throw new RTCPException(RTCPException.ErrorResponse.RTC_3000);
		}
	}
	
	/**
	 * To push notification to GCM/APNS/WNS
	 * @param nfid : The notification id
	 * @param appid : Id of the apllication to which the notification has to be send
	 * @param config : NotificationConfig object
	 * @param payload : NotificationPayloadBuilder object
	 * @return reqid : Request id of the notification
	 * @throws RTCPException
	 */
	public String sendNotification(String nfid , String appid, NotificationConfig config, NotificationPayloadBuilder payload)
			throws RTCPException
	{
		try
		{
			// Every value must be a non-null String. A null appid or nfid throws
			// NullPointerException, which becomes RTC_3000.
			Hashtable<String, String>table = new Hashtable<String, String>();
			table.put("os", config.getOS());
			table.put("appid", appid);
			// Only iOS gets apns-mode and only Android gets service-provider. Windows sends
			// neither, so the WPNS config value is not sent.
			if(OS.IOS.getOS().equals(config.getOS()))
			{
				table.put("apns-mode", config.getNotificationConfig());
			}
			else if(OS.ANDROID.getOS().equals(config.getOS()))
			{
				table.put("service-provider", config.getNotificationConfig());
			}
			table.put("nfid", nfid);
			table.put("ismultipletoken", "false");
			
			//set Payload data
			table.put("payload", DataWraper.getString(payload.getHash()));
			// The request id is the current epoch milliseconds as a string, or one more than the
			// last id when that is not later, returned so callbacks can be matched to this send.
			String reqid = Long.toString(lastReqId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
			table.put("reqid", reqid);
			RTCPAPIDispatcher.sendData("rtcp",DataWraper.getString(table));
			return reqid;
		}
		catch (RTCPException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"[RTCP] Unable to sendNotification : ",e);
			throw new RTCPException(RTCPException.ErrorResponse.RTC_3000);
		}
		
		
	}
	
	/**
	 * To push bulk notification list to GCM/APNS/WNS
	 * @param nfidList : List of notifications that needs to be send
	 * @param appid : Id of the apllication to which the notification has to be send
	 * @param config : NotificationConfig object
	 * @param payload : NotificationPayloadBuilder object
	 * @return reqid : Request id of the notification
	 * @throws RTCPException
	 */
	public String sendBulkNotification(List<String> nfidList, String appid, NotificationConfig config, NotificationPayloadBuilder payload)
			throws RTCPException 
	{
		try
		{
			Hashtable<String, String>table = new Hashtable<String, String>();
			table.put("os", config.getOS());
			table.put("appid", appid);
			if(OS.IOS.getOS().equals(config.getOS()))
			{
				table.put("apns-mode", config.getNotificationConfig());
			}
			else if(OS.ANDROID.getOS().equals(config.getOS()))
			{
				table.put("service-provider", config.getNotificationConfig());
			}
			// The token list is serialised to one string, with ismultipletoken "true" telling the
			// receiver to expect a list.
			table.put("nfid", DataWraper.getString(nfidList));
			table.put("ismultipletoken", "true");
			
			//set Payload data
			table.put("payload", DataWraper.getString(payload.getHash()));
			String reqid = Long.toString(lastReqId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
			table.put("reqid", reqid);
			RTCPAPIDispatcher.sendData("rtcp",DataWraper.getString(table));
			return reqid;
		}
		catch (RTCPException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"[RTCP] Unable to sendNotification : ",e);
			throw new RTCPException(RTCPException.ErrorResponse.RTC_3000);
		}
	}
	
	/**
	 * User can register for callbacks using this,
	 * any callbacks received will be notified to all registered callbacks
	 * @param wcpCallBack
	 */
	public void registerPushNotificationHandler(PushNotificationHandler wcpCallBack) 
	{
		RTCPAPIDispatcher.registerCBListener( "rtcp-default" ,  new RTCPWCPCBListener ( wcpCallBack) );
	}
	
	
	/**
	 * Enum with operating system and notification specific config
	 * 
	 * eg :
	 * For sending IOS notification SandBox certificate mode, use SBX or VSBX
	 * To send Android GCM notification use FCM,
	 * To Send push notification to windows devices , use WPNS,
	 *
	 */
	public enum NotificationConfig {
		
		/**
		 * For sending FCM notification
		 */
		FCM (OS.ANDROID.getOS() ,"fcm"),
		/**
		 * For sending WPNS notification
		 */
		WPNS (OS.WINDOWS.getOS() ,"wpns"),
		/**
		 * For sending Baidu notification
		 */
		BAIDU (OS.ANDROID.getOS() ,"baidu"),
		/**
		 * For sending PushyMe notification
		 */		
		PUSHY_ME (OS.ANDROID.getOS() ,"pushyme"),
		/**
		 * For sending SandBox based notification certificate
		 */
		SBX (OS.IOS.getOS() ,"SBX"),
		/**
		 * For sending Production based notification certificate 
		 */
		PRD (OS.IOS.getOS() ,"PRD"),
		/**
		 * For sending verbose SandBox based notification certificate 
		 */
		VSBX (OS.IOS.getOS() ,"VSBX"),
		/**
		 * For sending verbose Production based notification certificate 
		 */
		VPRD (OS.IOS.getOS() ,"VPRD")
		;
		
		/**
		 * The notification service to be used
		 */
		private String notificationConfig;
		
		/**
		 * Respective operation system
		 */
		private String os;
		
		private NotificationConfig(String os, String notificationConfig) 
		{
			this.os = os;
			this.notificationConfig = notificationConfig;
		}
		
		/**
		 * This value is sent as apns-mode for iOS or service-provider for Android.
		 */
		public String getNotificationConfig() {
			return notificationConfig;
		}
		public String getOS() {
			return this.os;
		}
	}

	private enum OS {
		
		/**
		 * These codes are what NotificationConfig.getOS returns and what is sent as "os".
		 */
		IOS ("IOS"),
		ANDROID ("AND"),
		WINDOWS ("WIN");
		
		
		
		private String os;
		
		private OS(String os) {
			this.os = os;
		}
		
		public String getOS() {
			return this.os;
		}
	}
}

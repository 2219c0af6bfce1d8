package com.garrinix.onpremise.rtcplatform.api;

import com.garrinix.onpremise.rtcplatform.api.common.DataWraper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * This class holds the notification payload for push notification
 * 
 *
 */
public class NotificationPayloadBuilder 
{
	private static Logger logger = Logger.getLogger(NotificationPayloadBuilder.class.getName());
	//Max message length
	private static final int MAX_ALERT_LENGTH = 250;
	
	//Max additional Info length
	private static final int MAX_ADDINFO_LENGTH_COMMON = 3072;
	private static final int MAX_ADDINFO_LENGTH_IOS = 3072;
	private static final int MAX_ADDINFO_LENGTH_ANDROID = 3072;
	
	private Hashtable data = new Hashtable();
	
	private Hashtable<String,Object> pnsfilter = new Hashtable<String,Object>();
	private Hashtable<String,String> iosPnsFilter = new Hashtable<String,String>();
	private Hashtable<String,String> andPnsFilter = new Hashtable<String,String>();
	
	private boolean applyStrictFiltering = false;

	
	
	/**
	 * This constructor will set the notification message
	 * @param msg : Message which needs to be sent in the push notification
	 */
	public NotificationPayloadBuilder(String msg)
	{
		try
		{
			// Size is measured in UTF-8 bytes, not chars. A null msg throws here, is caught and
			// logged, and leaves no "msg" key in the payload.
			int mlen = msg.getBytes("UTF-8").length;
			// Example: a 300-byte message is over 250, so it is trimmed, and the trim appends
			// "...". The stored text can therefore end up slightly longer than 250 bytes.
			if(mlen>MAX_ALERT_LENGTH)
			{
				msg = trimStringToSpecifiedBytes(msg,MAX_ALERT_LENGTH);
			}
			data.put("msg", msg);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception inside UnsPush constructor",e);
		}
	}
	
	
	/**
	 * This method is used to set a reference id for the push notification. 
	 * Reference id is used to identify callbacks for this notification
	 * @param rfid : Reference id of the notification
	 */
	public void setReferenceID(String rfid)
	{
		// A null id is ignored, so any earlier reference id stays in place.
		if(rfid!=null)
			data.put("rfid", rfid);
	}
	
	/**
	 * This method is used to get the reference id set in the notification object
	 * 
	 * @return Reference id of the notification 
	 */
	public String getReferenceID()
	{
		return (String) data.get("rfid");	
	}
	
	
	/**
	 * Type of the notification
	 * @param type
	 */
	public void setType(String type)
	{
		data.put("type", type);
	}
	
	
	/**
	 * This method is used to set the expiry time of the push notification
	 * @param expiryTime : time in seconds
	 */
	public void setExpiry(int expiryTime)
	{
		// Stored as a decimal string, e.g. 3600 becomes "3600".
		data.put("expiryTime", expiryTime+"");
	}
	
	/**
	 * This method is used to set the additional info in the push notification
	 * @param info : Additional info
	 * @return 1 if additional info is set
	 * 		   0 if exception occour or additional info is null
	 * 		   or the number of bytes by which the additional info exceeds
	 */
	public int setAdditionalInfo(Object info)
	{
		String strInfo;
		try
		{
			// Return codes: 1 means stored, and 0 means null input or an exception. A negative
			// value is the overflow, e.g. 3100 bytes gives 3072-3100 = -28. Only a return of 1
			// replaces the stored value.
			if(info==null)
				return 0;
			strInfo = DataWraper.getString(info);
			int mlen = strInfo.getBytes("UTF-8").length;
			if(mlen>MAX_ADDINFO_LENGTH_COMMON)
			{
				return (MAX_ADDINFO_LENGTH_COMMON-mlen);
			}
			else
			{
				data.put("addInfoCommon", strInfo);
				return 1;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception inside UnsPush setAdditionalInfo",e);
			return 0;
		}
	}
	
	/**
	 * This method is used to check how many bytes the additional info exceeds 
	 * the permitted limit(3KB). If this value is return 0 or greater, then its safe to send the notification.
	 * If this value is negative, the notification may be rejected when it is send;
	 * @param info
	 * @return -ve value or 0 or +ve value 
	 */
	public int checkAdditionalInfoSize(Object info)
	{
		String strInfo;
		try
		{
			// Returns the bytes left under the limit, e.g. 3000 bytes gives 72. The -1 from the
			// catch matches the result for a 3073-byte input.
			strInfo = DataWraper.getString(info);
			int mlen = strInfo.getBytes("UTF-8").length;
			return (MAX_ADDINFO_LENGTH_COMMON-mlen);
		}
		catch(Exception e)
		{
			return -1;
		}
	}
	
	//trim the string to the specified no of bytes
	public String trimStringToSpecifiedBytes(String message, int bytesLength)
	{
		// A null message throws NullPointerException here, outside the try, so it reaches the
		// caller. An empty message is thrown and caught inside and yields just "...".
		StringBuffer msgBuffer = new StringBuffer(message);
		StringBuffer trimmedMsg = new StringBuffer();
		try
		{
			if(message == null || message.length()<=0)
			{
				throw new Exception("message cannot be null");
			}
			int totalBytes = String.valueOf(msgBuffer).getBytes("UTF-8").length;
			int stringLength = msgBuffer.length();
			// Cut point is estimated from the average bytes per char. Example: 100 chars in 300
			// bytes gives 3 bytes per char, and a 250-byte limit gives index round(83.3) = 83. The
			// result is approximate, not an exact byte bound.
			float averageCharBytes = (float)totalBytes/stringLength;	// to get average byte length of each character 
			int index = (int) Math.round((double)bytesLength/averageCharBytes);	// to determine approximate array index 
			// When the estimate reaches past the end, the whole string comes back with no "..."
			// appended.
			if(index>stringLength)	// returning same string if its length is less than index 
			{
				trimmedMsg.append(msgBuffer,0,stringLength);
				return String.valueOf(trimmedMsg);
			}
			int currentBytesUsed = String.valueOf(msgBuffer).getBytes("UTF-8").length;	// to get current byte used by message
			if(currentBytesUsed == bytesLength)	// if exact bytes then return the trimmed message without ellipsis
			{
				trimmedMsg.append(msgBuffer,0,index);
				return  String.valueOf(trimmedMsg);
			}
			
			// Usual path: first index chars, then "..." is appended below.
			trimmedMsg.append(msgBuffer,0,index);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception inside UnsPush trimStringToSpecifiedBytes ",e);		
		}
		return String.valueOf(trimmedMsg.append("..."));
	}
	
	
	/**
	 * This API is to add custom filter
	 * @param filterKey
	 * @param filterValue
	 * @return
	 */
	public boolean addFilter(String filterKey,String filterValue)
	{
		// Adds the same filter to both the iOS and Android maps. Null or empty key or value is
		// rejected with false. An existing key is overwritten.
		if( filterKey!=null && !filterKey.isEmpty() && filterValue!=null && !filterValue.isEmpty())
		{
			iosPnsFilter.put(filterKey, filterValue);
			andPnsFilter.put(filterKey, filterValue);
			return true;
		}
		else
			return false;
	}
	
	
	/**
	 * This API is used to enable strict filtering , so that the iOS and Android environment can be segregated.
	 */
	public void applyStrictFiltering()
	{
		// The flag is sent only when at least one filter exists (see getHash).
		applyStrictFiltering = true;
	}
	
	
	
	/**
	 * IOS Class
	 *
	 * setAlertTitle(String alertTitle)
	 * setAlertSubTitle(String alertSubTitle)
	 * setMultiMediaInfo(String mediaUrl)
	 * setAdditionalInfo(Object info)
	 * checkAdditionalInfoSize(Object info)
	 * overRideWithLargeMessage(String msg)
	 * setMsgTitle(String msgTitle)
	 * enableBackgroundAppRefresh()
	 * setCategory(String categoryId)
	 * setTitle(String title)
	 * playCustomSound(String fileName)
	 * setMutableContent()
	 * setThreadId(String threadId)
	 * setI18nMessage(String i18nMsgKey, ArrayList<String> i18nMsgValues)
	 * setI18nAlertTitle(String i18nAlertTitleKey, ArrayList<String> i18nAlertTitleValues)
	 * setI18nAlertSubTitle(String i18nAlertSubTitleKey, ArrayList<String> i18nAlertSubTitleValues)
	 * setLaunchImage(String launchImage)
	 * setSummaryArgument(String summaryArg)
	 * setSummaryArgumentCount(int summaryArgCount)
	 * setCollapseId(String collapseId)
	 * setTargetContentId(String targetContentId)
	 * suppressBadge()
	 * suppressSound()
	 * silentPush()
	 * addFilter(String filterKey,String filterValue)
	 */
	public class IOS
	{
		
		/**
		 * Inner platform classes write into the outer builder's data table, with keys prefixed
		 * "IOS.", "AND." or "WIN.".
		 */
		public void setAlertTitle(String alertTitle)
		{
			if(alertTitle!=null)
				data.put("IOS.alertTitle", alertTitle);
		}
		
		public void setAlertSubTitle(String alertSubTitle)
		{
			if(alertSubTitle!=null)
				data.put("IOS.alertSubTitle", alertSubTitle);
		}
		
		public void setMultiMediaInfo(String mediaUrl)
		{
			if(mediaUrl!=null)
				data.put("IOS.mmInfo", mediaUrl);
		}
		
		public void setMsgTitle(String msgTitle)
		{
			if(msgTitle!=null)
				data.put("IOS.msgTitle", msgTitle);
		}
		
		public void overRideWithLargeMessage(String msg)
		{
			if(msg!=null)
				data.put("IOS.bigMsg", msg);
		}
		
		public int setAdditionalInfo(Object info)
		{
			String strInfo;
			try
			{
				if(info==null)
					return 0;
				strInfo = DataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				// The common limit decides storing, while checkAdditionalInfoSize uses the iOS
				// constant. Both are 3072, so they agree.
				if(mlen>MAX_ADDINFO_LENGTH_COMMON)
				{
					return (MAX_ADDINFO_LENGTH_COMMON-mlen);
				}
				else
				{
					data.put("IOS.addInfo", strInfo);
					return 1;
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception inside UnsPush IOS setAdditionalInfo",e);
				return 0;
			}
		}
		
		public int checkAdditionalInfoSize(Object info)
		{
			String strInfo;
			try
			{
				strInfo = DataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				return (MAX_ADDINFO_LENGTH_IOS-mlen);
			}
			catch(Exception e)
			{
				return -1;
			}
		}
		
		public void enableBackgroundAppRefresh()
		{
			data.put("IOS.bgAppRefresh", "true");
		}
		
		public void setCategory(String categoryId)
		{
			// Setters without a null check throw NullPointerException for null, because Hashtable
			// rejects null values.
			data.put("IOS.category", categoryId);
		}
		
		public void setTitle(String title)
		{
			data.put("IOS.title", title);
		}
		
		public void playCustomSound(String fileName)
		{
			data.put("IOS.soundfile", fileName);
		}
		
		public void setMutableContent()
		{
			data.put("IOS.mutableContent", "true");
		}
		
		public void setThreadId(String threadId)
		{
			data.put("IOS.threadId", threadId);
		}
		
		public void setI18nMessage(String i18nMsgKey , ArrayList<String> i18nMsgValues)
		{
			if(i18nMsgKey!=null && !i18nMsgKey.isEmpty())
			{
				data.put("IOS.I18nMsgKey", i18nMsgKey);
				// Values are stored only when non-empty. Setting a new key with empty values
				// leaves earlier values under the values key.
				if( i18nMsgValues!=null && i18nMsgValues.size()!=0)
				{
					data.put("IOS.I18nMsgValues", i18nMsgValues);
				}
			}
		}
		
		public void setI18nAlertTitle(String i18nAlertTitleKey , ArrayList<String> i18nAlertTitleValues)
		{
			if(i18nAlertTitleKey!=null && !i18nAlertTitleKey.isEmpty())
			{
				data.put("IOS.i18nAlertTitleKey", i18nAlertTitleKey);
				if(i18nAlertTitleValues!=null && i18nAlertTitleValues.size()>0)
					data.put("IOS.i18nAlertTitleValues", i18nAlertTitleValues);
			}
		}
		
		public void setI18nAlertSubTitle(String i18nAlertSubTitleKey , ArrayList<String> i18nAlertSubTitleValues)
		{
			if( i18nAlertSubTitleKey!=null && !i18nAlertSubTitleKey.isEmpty())
			{
				data.put("IOS.i18nAlertSubTitleKey", i18nAlertSubTitleKey);
				if( i18nAlertSubTitleValues!=null && i18nAlertSubTitleValues.size()>0)
					data.put("IOS.i18nAlertSubTitleValues", i18nAlertSubTitleValues);
			}
		}
		
		public void setLaunchImage(String launchImage)
		{
			if( launchImage!=null && !launchImage.isEmpty())
				data.put("IOS.launchImage", launchImage);
		}
		
		public void setSummaryArgument(String summaryArg)
		{
			if (summaryArg!=null && !summaryArg.isEmpty())
				data.put("IOS.summaryArg", summaryArg);
		}
		
		public void setSummaryArgumentCount(int summaryArgCount)
		{
			// Zero or negative counts are ignored. Accepted counts are stored as strings.
			if( summaryArgCount>0 )
				data.put("IOS.summaryArgCount", summaryArgCount+"");
		}
		
		public boolean setCollapseId(String collapseId)
		{
			try
			{
				// Accepts 1 to 64 UTF-8 bytes. On false, any earlier collapse id stays.
				if(collapseId!=null && !collapseId.isEmpty() && collapseId.getBytes("UTF-8").length<65)
				{
					data.put("IOS.collapseId", collapseId);
					return true;
				}
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE,"Exception inside UnsPush IOS setCollapseId",e);
			}
			return false;
		}
		
		public void setTargetContentId(String targetContentId)
		{
			if( targetContentId!=null && !targetContentId.isEmpty())
				data.put("IOS.targetContentId", targetContentId);
		}
		
		public void suppressBadge()
		{
			data.put("IOS.suppressBadge", "true");
		}
		
		public void suppressSound()
		{
			data.put("IOS.disableSound", "true");
		}
		
		public void silentPush()
		{
			data.put("IOS.isSilentPush", "true");
		}
		
		public boolean addFilter(String filterKey,String filterValue)
		{
			if( filterKey!=null && !filterKey.isEmpty() && filterValue!=null && !filterValue.isEmpty())
			{
				// iOS-only filter. The outer addFilter writes to both platforms.
				iosPnsFilter.put(filterKey, filterValue);
				return true;
			}
			else
				return false;
		}
	}
	
	/**
	 * Android Class
	 *
	 * setAdditionalInfo(Object info)
	 * checkAdditionalInfoSize(Object info)
	 * setNotificationMessage()
	 * setTitle(String title)
	 * setColor(String color)
	 * setIcon(String icon)
	 * setSound(String sound)
	 * setClickAction(String clickAction)
	 * setBaiduMsgType(int msgType)
	 * setBaiduNotificationBuilderID(int ntfnBuilderId)
	 * setBaiduNotificationBasicStyle(int ntfnBasicStyle)
	 * setBaiduNotificationOpenStyle(int openType)
	 * setBaiduOpenUrl(String openUrl)
	 * setBaiduPackageContent(String pkgContent)
	 * setBaiduTitle(String baiduTitle)
	 * addFilter(String filterKey,String filterValue)
	 */
	public class Android
	{
		public int setAdditionalInfo(Object info)
		{
			String strInfo;
			try
			{
				if(info==null)
					return 0;
				strInfo = DataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				if(mlen>MAX_ADDINFO_LENGTH_COMMON)
				{
					return (MAX_ADDINFO_LENGTH_COMMON-mlen);
				}
				else
				{
					data.put("AND.addInfo", strInfo);
					return 1;
				}
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception inside UnsPush AND setAdditionalInfo",e);
				return 0;
			}
		}
		
		public int checkAdditionalInfoSize(Object info)
		{
			String strInfo;
			try
			{
				strInfo = DataWraper.getString(info);
				int mlen = strInfo.getBytes("UTF-8").length;
				return (MAX_ADDINFO_LENGTH_ANDROID-mlen);
			}
			catch(Exception e)
			{
				return -1;
			}
		}
		
		public void setNotificationMessage()
		{
			// This key has no "AND." prefix, unlike the other Android keys.
			data.put("isnotificationmessage", "true");
		}
		
		public void setTitle(String title)
		{
			data.put("AND.title", title);
		}
		
		public void setColor(String color)
		{
			data.put("AND.color", color);
		}
		
		public void setIcon(String icon)
		{
			data.put("AND.icon", icon);
		}
		
		public void setSound(String sound)
		{
			data.put("AND.sound", sound);
		}
		
		public void setClickAction(String clickAction)
		{
			data.put("AND.clickaction", clickAction);
		}

		public void setBaiduMsgType(int msgType)
		{
			data.put("baidu.msgType", msgType+"");
		}
				
		public void setBaiduNotificationBuilderID(int ntfnBuilderId)
		{
			data.put("baidu.notification_builder_id", ntfnBuilderId+"");
		}

		public void setBaiduNotificationBasicStyle(int ntfnBasicStyle)
		{
			data.put("baidu.notification_basic_style", ntfnBasicStyle+"");
		}

		public void setBaiduNotificationOpenStyle(int openType)
		{
			data.put("baidu.open_type", openType+"");
		}

		public void setBaiduOpenUrl(String openUrl)
		{
			data.put("baidu.openurl", openUrl);
		}


		public void setBaiduPackageContent(String pkgContent)
		{
			data.put("baidu.pkg_content", pkgContent);
		}
		
		public void setBaiduTitle(String baiduTitle)
		{
			data.put("baidu.title", baiduTitle);
		}
		
		public boolean addFilter(String filterKey,String filterValue)
		{
			if( filterKey!=null && !filterKey.isEmpty() && filterValue!=null && !filterValue.isEmpty())
			{
				andPnsFilter.put(filterKey, filterValue);
				return true;
			}
			return false;
		}
				
	}
	
	/**
	 * Windows Class
	 * 
	setBadge(String value)
	setRawData(Object rawNotiData)
	disableToast()
	setSilentNotification(boolean isSilent)
	suppressPopup(boolean suppress)
	setTitle(String title)
	setToastTemplate(String toastTemplate)
	setToastImage(String toastImage)
	setToastData(String toastData)
	setToastData(ArrayList<String> toastData)
	setTag(String tag)
	setGroup(String group)
	deleteNotification(String group, String tag, boolean deleteAll)
	setTileVersion(int tileVersion)
	setTileTemplate(ArrayList<String> tileTemplateList)
	setTileData(ArrayList<String> tileText)
	setTileData(String tileText)
	setTileImage(ArrayList<String> tileImage)
	setTileImage(String tileImage)

	 */
	public class Windows
	{
		public void setBadge(String value)
		{
			data.put("WIN.badge", value);
		}
		public void setRawData(Object rawNotiData)
		{
			data.put("WIN.raw", DataWraper.getString(rawNotiData));
		}
		public void disableToast()
		{
			data.put("WIN.disableToast", "true");
		}
		public void setSilentNotification(boolean isSilent)
		{
			data.put("WIN.silent", isSilent+"");
		}
		public void suppressPopup(boolean suppress)
		{
			data.put("WIN.suppressPopup", suppress+"");
		}
		public void setTitle(String title)
		{
			data.put("WIN.title", title);
		}
		public void setToastTemplate(String toastTemplate)
		{
			data.put("WIN.toastTemplate", toastTemplate);
		}
		public void setToastImage(String toastImage)
		{
			data.put("WIN.toastImage", toastImage);
		}
		public void setToastData(String toastData)
		{
			// Both overloads store a list under "WIN.toastData", so a single string becomes a
			// one-element list.
			ArrayList<String> tdata = new ArrayList<>();
			tdata.add(toastData);
			data.put("WIN.toastData", tdata);
		}
		public void setToastData(ArrayList<String> toastData)
		{
			data.put("WIN.toastData", toastData);
		}
		public void setTag(String tag)
		{
			data.put("WIN.tag", tag);
		}public void setGroup(String group)
		{
			data.put("WIN.group", group);
		}
		public void deleteNotification(String group, String tag, boolean deleteAll)
		{
			// Group and tag are only overwritten when non-null. They share keys with setGroup and
			// setTag.
			if(group!=null)
				data.put("WIN.group", group);
			if(tag!=null)
				data.put("WIN.tag", tag);
			// Only a true deleteAll is stored. False leaves any earlier value.
			if(deleteAll)
				data.put("WIN.deleteAllToastNtfn", deleteAll+"");
			data.put("WIN.isDeleteToastNtfn","true");
		}
		public void setTileVersion(int tileVersion)
		{
			data.put("WIN.tileVersion", tileVersion+"");
		}
		public void setTileTemplate(ArrayList<String> tileTemplateList)
		{
			data.put("WIN.tileTemplate", tileTemplateList);
		}
		public void setTileData(String tileText)
		{
			ArrayList<String> tdata = new ArrayList<>();
			tdata.add(tileText);
			data.put("WIN.tileText", tdata);
		}
		public void setTileData(ArrayList<String> tileText)
		{
			data.put("WIN.tileText", tileText);
		}
		public void setTileImage(String tileImage)
		{
			ArrayList<String> timage = new ArrayList<>();
			timage.add(tileImage);
			data.put("WIN.tileImage", timage);
		}
		public void setTileImage(ArrayList<String> tileImage)
		{
			data.put("WIN.tileImage", tileImage);
		}
		
	}

	/**
	 * returns the additional info set for this payload
	 * @return addInfo
	 */
	public Object getAdditionalInfo()
	{
		// Returns only the common additional info, parsed back from its stored string.
		// Platform-specific info is not covered.
		if(data.get("addInfoCommon")!=null )
			return DataWraper.getObject((String)data.get("addInfoCommon"));
		else
			return null;
	}
	
	/**
	 * Returns the builder's own data table, so later setter calls change what was returned. The
	 * filter maps are put by reference into it on each call.
	 */
	public Hashtable getHash()
	{
		if(!iosPnsFilter.isEmpty())
			pnsfilter.put("iosFilter", iosPnsFilter);
		if(!andPnsFilter.isEmpty())
			pnsfilter.put("andFilter", andPnsFilter);
		// applyStrictFiltering is only sent together with filters. With no filters neither key is
		// added.
		if(!pnsfilter.isEmpty())
		{
			data.put("applyStrictFiltering", applyStrictFiltering+"");
			data.put("pnsfilter", pnsfilter);
		}
		return data;
	}
	
}

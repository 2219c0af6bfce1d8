/*
 * Response callback that only logs: onError logs the response's getResAsData, and onResponse logs
 * its getResponseData. Neither method reads the request.
 */
package com.garrinix.onpremise.rtcplatform.api.wcp;

import com.zoho.wms.wcp.common.callback.WCPResponseCBListener;
import com.zoho.wms.wcp.common.servlet.WCPRequest;
import com.zoho.wms.wcp.common.servlet.WCPResponse;

import java.util.logging.Logger;

public class RTCPAPIListener implements WCPResponseCBListener
{
	private Logger logger = Logger.getLogger(RTCPAPIListener.class.getName());

	@Override
	public void onError(WCPRequest req, WCPResponse res)
	{
		logger.info("SB--> Rtcp onError: "+res.getResAsData());
	}
	@Override
	public void onResponse(WCPRequest req, WCPResponse res)
	{
		logger.info("SB-->RTCP onMsg: "+res.getResponseData());
	}
}

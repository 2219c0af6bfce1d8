/*
 * Checked exception carrying a code and message taken from the ErrorResponse enum. The String
 * constructor resolves a constant name through getErrorCode, which itself throws an RTC_3000
 * exception for an unknown name, so building from an unrecognised string throws instead of
 * returning. getMessage joins prefix, code and message.
 */
package com.garrinix.onpremise.rtcplatform.api.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RTCPException extends Exception{
	private static Logger logger = Logger.getLogger(RTCPException.class.getName());
	private String errCode;
	private String errMsg;

	/**
	 * 
	 * @param errorCode
	 * @throws RTCPException
	 */
	public RTCPException(String errorCode) throws RTCPException {
		// Example: "RTC_1004" gives code RTC_1004 with message INVALID_ACT_KEY; "RTC_9" makes
		// getErrorCode throw.
		this(getErrorCode(errorCode));
	}
	
	/**
	 * 
	 * @param errorResponse
	 */
	public RTCPException (ErrorResponse errorResponse) {
		super(errorResponse.getErrorMsg());
		this.errCode = errorResponse.getErrorCode();
		this.errMsg = errorResponse.getErrorMsg();
	}
	
	@Override
	public String getMessage() {
		StringBuffer str = new StringBuffer();
		// For RTC_1010 this yields RTCPERROR:RTC_1010:CONFMANAGER_INIT_FAILED.
		str.append("RTCPERROR:").append(errCode).append(":").append(errMsg);
		return str.toString();
	}
	
	
	
	public static enum ErrorResponse{
		
		RTC_1000("INVALID_TOKEN"),
		RTC_1001("INVALID_OTP"),
		RTC_1002("INVALID_ORGID"),
		RTC_1003("INVALID_APIKEY"),
		RTC_1004("INVALID_ACT_KEY"),
		RTC_1005("INVALID_OPERATION"),
		RTC_1006("INVALID_SESSION_KEY"),
		RTC_1007("SESSION_KEY_EXPIRED"),
		RTC_1008("ORG_CREATION_FAILED"),
		RTC_1009("TOKEN_CREATION_FAILED"),
		RTC_1010("CONFMANAGER_INIT_FAILED"),
		RTC_2000("RTCPUIDGENERATOR_ERROR"),
		RTC_2001("WCP_NOT_INITIALIZED"),
		RTC_2002("INVALID_DATA"),
		RTC_2003("DATA_SIZE_EXCEEDED"),
		RTC_2004("WCP_CONNPOOL_NOT_INITIALIZED"),
		RTC_2005("UNKNOWN_WCP_EXCEPTION"),
		RTC_2006("EMPTY_SEEDS"),
		RTC_3000(" UNKNOWN EXCEPTION");
		
		private final String message;
		ErrorResponse(String message){
			this.message=message;
		}
		
		public String getErrorCode(){
			// The code is the constant's own name, so getErrorCode accepts exactly these names.
			return name();
		}
		
		public String getErrorMsg(){
			return message;
		}
	}
	
	/**
	 * 
	 * @param str
	 * @return RTCP error code
	 * @throws RTCPException
	 */
	public static ErrorResponse getErrorCode(String str) throws RTCPException{
		ErrorResponse errorCode = null;
		try {
			// valueOf throws for unknown names and for null; both cases are caught below.
			errorCode = ErrorResponse.valueOf(str);
		} catch(Exception e){
			logger.log(Level.SEVERE, "RTCP --> unknown exception : Invalid/No Such Error Code - "+str, e);
			throw new RTCPException(ErrorResponse.RTC_3000);
		}
		return errorCode;
	}
	
}

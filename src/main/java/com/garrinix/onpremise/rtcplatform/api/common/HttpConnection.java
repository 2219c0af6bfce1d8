/*
 * Factory that builds a new RTCSecuredConnection on each call.
 */
package com.garrinix.onpremise.rtcplatform.api.common;

public class HttpConnection {
	public static RTCSecuredConnection getRTCSecuredConnection(String url, RTCPModule.Module module) {
		return new RTCSecuredConnection(url, module);
	}
}

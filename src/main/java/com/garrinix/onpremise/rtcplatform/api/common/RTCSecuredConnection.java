/*
 * Collects query parameters and headers for one request to a path under
 * RTCPConfManager.getDomain(). It then sends them with get(), in the query string, or with post(),
 * as a form body. Both methods add the access and refresh token headers from RTCPSecurityUtil and
 * the static config version, and they read the response body as UTF-8. They return DataWraper's
 * parsed object, or the raw text when parsing yields null. A 205 status triggers
 * RTCPConfig.refreshStaticConfig() and is then handled as 200. Any status of 400 or above throws
 * an RTCPException built from the error body, and any other failure becomes RTC_3000.
 */
package com.garrinix.onpremise.rtcplatform.api.common;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * <b>RTCSecuredConnection</b>
 * <p>
 * This is the reciver used to set parameters and headers to make secured
 * connection.
 * </p>
 */
class RTCSecuredConnection {

	private static Logger logger = Logger.getLogger(RTCSecuredConnection.class.getName());

	/**
	 * url is the full address, with the domain prefixed once in the constructor. context keeps the
	 * path exactly as passed.
	 */
	protected String url;
	protected String context;

	protected RTCPModule.Module module;
	
	/**
	 * Hashtable rejects null keys and values, so setParam or setHeader with null throws
	 * NullPointerException. getParamString and setHeaders cast every entry to String.
	 */
	protected Hashtable params = new Hashtable();
	protected Hashtable headers = new Hashtable();
	/**
	 * Timeouts are in milliseconds: 3 seconds to connect, 20 seconds to read.
	 */
	protected int connectTimeOut = 3 * 1000;
	protected int readTimeOut = 20 * 1000;

	protected int statuscode = 0;
	private String trackingId;
	private static AtomicLong counter = new AtomicLong();

	/**
	 * While noproxy is true, openConnection bypasses every proxy and ignores the proxy field.
	 */
	private boolean noproxy = true;
	private Proxy proxy = null;
	private String postStringBody = "";
	private byte[] postByteBody = new byte[0];

	/**
	 * Header names in this list are left out of toString output, so the api key set on token
	 * requests is not printed.
	 */
	String[] skipHeaderNames = { "apikey" };
	
	List<String> apiKeyURIs = new ArrayList<String>();

	/**
	 * Initializes the {@link RTCSecuredConnection} reciver using url.
	 * 
	 * @param url
	 *            to pass in the request
	 * @param module
	 *            to be passed in the header
	 */
	RTCSecuredConnection(String url, RTCPModule.Module module) {
		this.context = url;
		this.url = RTCPConfManager.getDomain() + url;
		this.module = module;
		
	}

	void setParams(Hashtable params) {
		this.params.putAll(params);
	}

	void setParam(String key, Object value) {
		params.put(key, value);
	}

	@Override
	public String toString() {
		// Copies are taken so that removing the skipped headers does not strip them from the real
		// request.
		Hashtable params = new Hashtable();
		Hashtable headers = new Hashtable();
		params.putAll(this.params);
		headers.putAll(this.headers);
		for (String headerNames : skipHeaderNames) {
			headers.remove(headerNames);
		}
		StringBuilder builder = new StringBuilder();
		builder.append("Params : " + DataWraper.getString(params));
		builder.append("\n");
		builder.append("Headers : " + DataWraper.getString(headers));
		return builder.toString();
	}

	void setHeader(String key, Object value) {
		headers.put(key, value);
	}

	void setHeaders(Hashtable headers) {
		this.headers.putAll(headers);
	}

	Object get() throws RTCPException {
		StringBuilder response = new StringBuilder();

		BufferedReader reader = null;
		HttpURLConnection uc = null;
		try {
			String paramstring = getParamString();
			
			// Unlike post, get always requests an access token. That request may itself run a POST
			// to the access key endpoint.
			String serverAccessToken = RTCPSecurityUtil.getAccessToken(module);
			
			if(serverAccessToken != null) {
				// The refresh token header is sent only when an access token was obtained.
				headers.put("x-rtcp-rftoken", RTCPSecurityUtil.getRefreshToken(module.getModuleName()));
				headers.put("x-rtcp-acctoken", serverAccessToken);
			}
			headers.put("x-rtcp-configversion", RTCPConfig.getStaticVersion());

			if (CommonUtil.isEmpty(paramstring)) {
				uc = openConnection(url);
			} else {
				uc = openConnection(url + "?" + paramstring);
			}
			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			setHeaders(uc);
			// getResponseCode sends the request. setHeaders(uc) must run before it, because
			// request properties cannot be set once the connection is open.
			statuscode = uc.getResponseCode();
			if (statuscode == 205) {
				// The server signals a changed static configuration
				RTCPConfig.refreshStaticConfig();
				statuscode = 200;
			}
			if (statuscode >= 400) {
				reader = new BufferedReader(new InputStreamReader(uc.getErrorStream(), "UTF-8"));

				String line = null;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				// The error body, with its lines joined, is handed to RTCPException.getErrorCode
				// to choose the error.
				throw new RTCPException(RTCPException.getErrorCode(response.toString()));
			} else {
				uc.connect();
				reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));

				String line = null;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
			}
		} catch (RTCPException exp) {
			// Rethrown unchanged, so server errors are not turned into the generic RTC_3000 by the
			// next catch.
			throw exp;
		} catch (Exception exp) {
			logger.info(
					"Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new RTCPException(RTCPException.ErrorResponse.RTC_3000.getErrorMsg());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}

		// readLine drops line breaks, so a multi-line body reaches DataWraper as one joined
		// string.
		Object data = DataWraper.getObject(response.toString());
		return data != null ? data : response.toString();

	}

	Object post() throws RTCPException {
		StringBuilder response = new StringBuilder();

		BufferedReader reader = null;
		HttpURLConnection uc = null;
		try {
			
			// Token endpoints themselves are called without access token headers
			if(!url.contains(RTCPSecurityUtil.GET_ACCESS_KEY_URL) && !url.contains(RTCPSecurityUtil.CREATE_NEW_INSTALLATION_URL)) {
				String serverAccessToken = RTCPSecurityUtil.getAccessToken(module);
				
				if(serverAccessToken != null) {
					headers.put("x-rtcp-rftoken", RTCPSecurityUtil.getRefreshToken(module.getModuleName()));
					headers.put("x-rtcp-acctoken", serverAccessToken);
				}
			}
			
			headers.put("x-rtcp-configversion", RTCPConfig.getStaticVersion());
			uc = openConnection(url);
			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches(false);
			setHeaders(uc);
			uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The writer uses the platform charset. This does not matter here, because
			// getParamString returns only percent-encoded ASCII.
			OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
			writer.write(getParamString());
			writer.flush();
			writer.close();
			// The status is read only after the body is flushed and the writer is closed.
			statuscode = uc.getResponseCode();
			if (statuscode == 205) {
				// The server signals a changed static configuration
				RTCPConfig.refreshStaticConfig();
				statuscode = 200;
			}
			if (statuscode >= 400) {
				reader = new BufferedReader(new InputStreamReader(uc.getErrorStream(), "UTF-8"));

				String line = null;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
				throw new RTCPException(RTCPException.getErrorCode(response.toString()));
			} else {
				reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));

				String line = null;
				while ((line = reader.readLine()) != null) {
					response.append(line);
				}
			}
		} catch (RTCPException exp) {
			throw exp;
		} catch (Exception exp) {
			logger.info(
					"Communication Error : doPost : " + getRestrainedURL(url) + " : " + getExceptionCause(exp));
			throw new RTCPException(RTCPException.ErrorResponse.RTC_3000);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception exp) {
					disconnect(uc);
				}
			} else {
				disconnect(uc);
			}
		}
		Object data = DataWraper.getObject(response.toString());
		return data != null ? data : response.toString();
	}

	protected String getParamString() throws RTCPException {

		StringBuffer pstr = new StringBuffer();

		if (params == null) {
			return "";
		}

		Enumeration e = params.keys();
		String key = null;
		String value = null;
		try {
			// The first pair is written without a leading "&" and each later pair with one. For
			// example, {a=1, b="x y"} becomes "a=1&b=x+y". Pair order follows Hashtable
			// enumeration, not insertion order.
			if (e.hasMoreElements()) {
				key = (String) e.nextElement();
				value = (String) params.get(key);

				pstr.append(URLEncoder.encode(key, "UTF-8"));
				pstr.append("=");
				pstr.append(URLEncoder.encode(value, "UTF-8"));
			}
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				value = (String) params.get(key);

				pstr.append("&");
				pstr.append(URLEncoder.encode(key, "UTF-8"));
				pstr.append("=");
				pstr.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (Exception exp) {
			// Non-String keys or values, and any encoding failure, end up here as an RTCPException
			// that names the offending key and value.
			throw new RTCPException("Invalid param / value [" + key + "]=" + value);
		}

		return pstr.toString();
	}

	/**
	 * There are three cases: a direct connection, the JVM default proxy selection when proxy is
	 * null, or the configured proxy.
	 */
	protected HttpURLConnection openConnection(String url) throws Exception {
		if (noproxy) {
			return (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		} else if (proxy == null) {
			return (HttpURLConnection) new URL(url).openConnection();
		} else {
			return (HttpURLConnection) new URL(url).openConnection(proxy);
		}
	}

	private void setHeaders(URLConnection uc) {
		Enumeration e = headers.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = (String) headers.get(key);
			uc.setRequestProperty(key, value);
		}
	}

	private InputStream getErrorStream(HttpURLConnection uc) {
		try {
			StringBuilder error_response = new StringBuilder();
			InputStream stream = uc.getErrorStream();

			BufferedReader err_reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));

			String line = null;
			while ((line = err_reader.readLine()) != null) {
				error_response.append(line);
			}
			return new ByteArrayInputStream(error_response.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			return new ByteArrayInputStream(new byte[0]);
		}
	}

	protected String getRestrainedURL(String url) {
		return eraseURI(url);
	}

	// Strips the query string so parameters do not end up in logs
	private String eraseURI(String url) {
		try {
			return url.replaceAll("[?][-a-zA-Z0-9+&@#?/%=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", "");
		} catch (Exception e) {
			return "";
		}
	}

	protected String getExceptionCause(Exception ex) {
		// Exception text can contain the request URL, so the query string is stripped from it
		// before logging.
		return eraseURI("" + ex);
	}

	// Intentionally does nothing; the connection is not closed explicitly.
	private void disconnect(HttpURLConnection uc) {
	}

	private void streamData(InputStream is, OutputStream os, int streamSize) throws Exception {
		if (is == null || os == null)
			throw new NullPointerException();
		if (streamSize < 1)
			throw new Exception("invalid streamSize");
		int length;
		byte buffer[] = new byte[streamSize];
		try {
			while ((length = is.read(buffer)) > -1) {
				os.write(buffer, 0, length);
				os.flush();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				is.close();
			} catch (Exception e) {

			}
			try {
				os.close();
			} catch (Exception e) {

			}
		}
	}

}

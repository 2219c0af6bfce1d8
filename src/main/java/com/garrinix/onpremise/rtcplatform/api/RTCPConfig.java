package com.garrinix.onpremise.rtcplatform.api;

import java.util.Hashtable;

/**
 * The <code>RTCPConfig</code> class represents the fields of RTCPConfig(apiKey,refreshToken, activationKey)
 * 
 * 
 */
public class RTCPConfig{
	
	/**
	 * getHash and the Hashtable constructor use the same constant keys, so the output of getHash
	 * can be passed back to that constructor.
	 */
	private String apiKey = null;
	private String refreshToken = null;
	private String activationKey = null;
	
	/**  This is used when the user explicitly wants to initialise manually.
	 */ 
	public RTCPConfig(String apiKey,String refreshToken, String activationKey){
		this.apiKey = apiKey;
		this.refreshToken = refreshToken;
		this.activationKey = activationKey;
	}
	/**  This is used when the user have  initialised using Create installation API.
	 */ 
	public RTCPConfig(Hashtable<String, String> config) {
		// A key missing from the table leaves the matching field null.
		this.apiKey = config.get(RTCPConstants.API_KEY);
		this.refreshToken = config.get(RTCPConstants.REFRESH_TOKEN);
		this.activationKey = config.get(RTCPConstants.ACTVITATION_KEY);
	}
	
	/** 
	 * returns api key
	 * @return api key
	 **/
	public String getApiKey() {
		return this.apiKey;
	}
	
	/** 
	 * returns refresh token
	 * @return refresh token
	 **/
	public String getRefreshToken() {
		return this.refreshToken;
	}
	
	/** 
	 * returns activation key
	 * @return activation key
	 **/
	public String getActivationKey() {
		return this.activationKey;
	}
	
	/**
	 * Returns Hashtable Object containing Name and value of the Object.
	 * @return Name and value pair of the Object
	 */
	public Hashtable<String, String> getHash(){
		// All three fields must be non-null here, because Hashtable.put throws
		// NullPointerException on a null value.
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put(RTCPConstants.API_KEY, this.apiKey);
		table.put(RTCPConstants.REFRESH_TOKEN, this.refreshToken);
		table.put(RTCPConstants.ACTVITATION_KEY, this.activationKey);
		return table;
	}

}

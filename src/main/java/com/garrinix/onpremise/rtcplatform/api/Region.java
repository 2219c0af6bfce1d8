package com.garrinix.onpremise.rtcplatform.api;

/**
 * This class provides the region specific client url
 *
 */
public enum Region {
	
	LOCAL ("local","rtcplatform.localzoho.com"),
	INDIA("in","rtcplatform.zoho.in"),
	JAPAN("jp","rtcplatform.zoho.jp"),
	EUROPE("eu","rtcplatform.zoho.eu"),
	CHINA("cn","rtcplatform.zoho.com.cn"),
	AUSTRALIA("au","rtcplatform.zoho.com.au"),
	/**
	 * RTCP starts with UNITES_STATES until initialize or setRegion is called.
	 */
	UNITES_STATES("us","rtcplatform.zoho.com");
    private String rtcpDomain;
    @SuppressWarnings("unused")
	private String mlbPrimaryDomain;
    @SuppressWarnings("unused")
	private String mlbSecDomain;
    private String region;
    
    private Region(String region, String rtcpDomain) 
    {
      this.region = region;
      this.rtcpDomain = rtcpDomain;
    }
    	
	/**
	 * Method to get the RTCP region
	 * @return region
	 */
	public String getRegion() {
		return this.region;
	}
	
	/**
	 * 
	 * @return It will return site url
	 */
	public String getRTCPDomain() {
		return rtcpDomain;
	}
}

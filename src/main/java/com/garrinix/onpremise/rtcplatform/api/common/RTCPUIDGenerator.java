/*
 * Builds 64-bit ids from three parts: the last two octets of the local IPv4 address in bits 44 and
 * up, the current time divided by timeslice in bits 12 to 43, and a sequence counter in the low 12
 * bits. initialize must run first, because getUniqueId throws until it has. All entry points are
 * synchronized on the class, so the shared seed and counter change under one lock.
 */
package com.garrinix.onpremise.rtcplatform.api.common;

import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RTCPUIDGenerator
{
	private static Logger logger= Logger.getLogger(RTCPUIDGenerator.class.getName());
	private static boolean initialized=false;
	private static long ipframe=-1;
	private static long timeseed=-1;
	private static long gridUID=-1;
	private static long seqCounter=0;
	
	private static long timeslice=1000;	//Default Seconds
	private static long timefactor=1;  	//Default 1 slice for seeding
	
	public static synchronized boolean initialize() throws RTCPException
	{
		try
		{
			String ip=InetAddress.getLocalHost().getHostAddress();
			String[] sub=ip.split("\\.");
			// Last two octets of the local IPv4 address form the top bits of every id
			ipframe=((Long.parseLong(sub[2])<<8) | (Long.parseLong(sub[3]))) << 44;
			setupSeed();
			initialized=true;
			return true;
		}
		catch(Exception exp)
		{
			logger.log(Level.SEVERE,"RTCP --> RTCPUIDGenerator initialization faliled",exp);
			throw new RTCPException(RTCPException.ErrorResponse.RTC_2000);
		}
	}
	
	public static synchronized boolean initialize(long ts, long tf)throws RTCPException
	{
		timeslice=ts;
		timefactor=tf;
		return initialize();
	}
	
	private static synchronized void setupSeed() throws RTCPException
	{
		long ti=System.currentTimeMillis();
		ti=ti/timeslice;
		// Reseeding within the same time slice would repeat gridUID, so the code waits timefactor
		// slices once and fails with RTC_2000 if the slice still has not moved on.
		if(timeseed == ti)
		{
			try
			{
				Thread.sleep(timefactor*timeslice);
			}
			catch(Exception e){}
			ti=System.currentTimeMillis();
			ti=ti/timeslice;
			if(timeseed == ti)
			{
				logger.severe("RTCP --> RTCPUIDGenerator Timeseed is same Unable to generate unique id");
				throw new RTCPException(RTCPException.ErrorResponse.RTC_2000);
			}
		}
		timeseed=ti;
		// With timeseed 5, the shift gives 5 << 12 = 20480, so the low 12 bits stay free for the
		// counter.
		gridUID=ipframe | ((timeseed & 0xFFFFFFFFL ) << 12);
		seqCounter=0;
		logger.fine("New gridUID "+gridUID+" "+Long.toHexString(gridUID));
	}
	
	protected static synchronized Long getUniqueId() throws RTCPException
	{
		if(!initialized)
		{
			throw new RTCPException(RTCPException.ErrorResponse.RTC_2000);
		}
		// The counter climbs to 3001, which fits in 12 bits. The next call reseeds and returns the
		// new gridUID plus 0.
		if(seqCounter>3000)
		{
			setupSeed();
		}
		else
		{
			seqCounter++;
		}
		return new Long(gridUID+seqCounter);
	}
	
}

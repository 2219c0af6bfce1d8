/*
 * Background thread that waits 45 seconds, then checks every pool that is not domain-based again
 * and again, counting the checks that find no connections. It logs a pool when that count reaches
 * retryLimit within one round of checks. It reads the dispatcher's live pool map on every check.
 */
package com.garrinix.onpremise.rtcplatform.api.wcp;

import com.garrinix.onpremise.rtcplatform.api.common.CommonUtil;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

class SessionMonitor extends Thread
{
	private static final Logger LOGGER = Logger.getLogger(SessionMonitor.class.getName());

	/**
	 * One round is retryLimit checks, each followed by a monitorInterval sleep, so 4 × 20 s = 80 s
	 * per round.
	 */
	int retryLimit = 4;
	long monitorInterval = 20 *1000;
	long initialInterval = 45 *1000;

	@Override
	public void run()
	{
		LOGGER.info("WCP--> SessionMonitor Started.");
		try
		{
			Thread.sleep(initialInterval);
			while(true)
			{
				// Counts start again each round, so only a pool that lacks connections in all four
				// checks of one round reaches the limit. For example, a pool missing connections
				// in checks 1 to 4 is logged once, at retryCount 4, as "80secs".
				Hashtable<String,AtomicInteger> connPoolRetryCount = new Hashtable<>();
				//Log pools that had no session in retryLimit consecutive checks.
				for(int retryCount=1; retryCount <= retryLimit; retryCount++)
				{
					Hashtable<String,RTCPAPIConnPool> connPoolMap = RTCPAPIDispatcher.getConnPoolMap();
					if(!CommonUtil.isEmpty(connPoolMap))
					{
						for(String poolName : connPoolMap.keySet())
						{
							// Domain-based pools are never counted; getConnPoolConfig returns null
							// for a name missing from the map.
							if((RTCPAPIDispatcher.getConnPoolConfig(poolName) != null) && RTCPAPIDispatcher.getConnPoolConfig(poolName).isDomainBased())
							{
								continue;
							}
							connPoolRetryCount.putIfAbsent(poolName,new AtomicInteger(0));
							if(connPoolMap.get(poolName).hasConnections() == false)
							{
								if(connPoolRetryCount.get(poolName).incrementAndGet() == retryLimit)
								{
									LOGGER.info("WCP--> SessionMonitor found that no sessions available for past "+retryCount*monitorInterval/1000+"secs. poolName="+poolName);
								}
							}
						}
					}
					Thread.sleep(monitorInterval);
				}
			}
		}
		catch(InterruptedException e){ }
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while monitoring sessions.", e);
		}
	}
}

// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.logging;

public class WMSLoggerFactory
{
	// null gives the server's own logger
	public static WMSLogger getLogger(Class<?> owner)
	{
		return new WMSLogger(owner == null ? "server" : owner.getSimpleName());
	}
}

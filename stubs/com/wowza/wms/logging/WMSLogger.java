// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.logging;

public class WMSLogger
{
	private final String name;

	WMSLogger(String name) { this.name = name; }

	public void info(String message) { System.out.println("INFO " + name + ": " + message); }

	public void error(String message) { System.err.println("ERROR " + name + ": " + message); }
}

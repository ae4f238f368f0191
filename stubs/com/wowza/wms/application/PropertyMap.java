// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.application;

import java.util.HashMap;
import java.util.Map;

// The named properties of an application instance or of a client.
public class PropertyMap
{
	private final Map<String, Object> values = new HashMap<>();

	public void setProperty(String name, Object value) { values.put(name, value); }

	public Object getProperty(String name) { return values.get(name); }

	public String getPropertyStr(String name)
	{
		Object value = values.get(name);
		return value == null ? null : value.toString();
	}
}

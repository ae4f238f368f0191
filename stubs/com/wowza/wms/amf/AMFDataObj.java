// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.amf;

import java.util.LinkedHashMap;
import java.util.Map;

// An object of named values, as a client sends it and receives it.
public class AMFDataObj
{
	private final Map<String, Object> values = new LinkedHashMap<>();

	public void put(String key, String value) { values.put(key, value); }

	public void put(String key, int value) { values.put(key, value); }

	public String getString(String key)
	{
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	// a missing or non-numeric value reads as 0
	public int getInt(String key)
	{
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	public void remove(String key) { values.remove(key); }

	public String toString() { return values.toString(); }
}

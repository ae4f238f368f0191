// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.sharedobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A shared object: its slots, and each message sent through it as [handler, args...].
public class SharedObject implements ISharedObject
{
	public final Map<String, Object> slots = new LinkedHashMap<>();
	public final List<List<Object>> sent = new ArrayList<>();

	public void setProperty(String name, Object value) { slots.put(name, value); }

	public Object getProperty(String name) { return slots.get(name); }

	public void deleteSlot(String name) { slots.remove(name); }

	public void send(String handler, Object... args)
	{
		List<Object> message = new ArrayList<>(Arrays.asList(args));
		message.add(0, handler);
		sent.add(message);
	}
}

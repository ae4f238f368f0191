// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.sharedobject;

import java.util.HashMap;
import java.util.Map;

// An application instance's shared objects by name.
public class SharedObjects
{
	private final Map<String, SharedObject> byName = new HashMap<>();

	public SharedObject getOrCreate(String name) { return byName.computeIfAbsent(name, n -> new SharedObject()); }
}

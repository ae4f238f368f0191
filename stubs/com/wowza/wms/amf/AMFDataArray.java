// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.amf;

import java.util.ArrayList;
import java.util.List;

public class AMFDataArray
{
	private final List<Object> items = new ArrayList<>();

	public void add(Object item) { items.add(item); }

	public Object get(int index) { return items.get(index); }

	public int size() { return items.size(); }

	public void remove(int index) { items.remove(index); }

	public String toString() { return items.toString(); }
}

// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.sharedobject;

public interface ISharedObject
{
	void setProperty(String name, Object value);

	Object getProperty(String name);

	void deleteSlot(String name);

	void send(String handler, Object... args);
}

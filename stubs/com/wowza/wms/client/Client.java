// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.client;

import com.wowza.wms.amf.AMFDataObj;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.PropertyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// A connected client: what the server called on it as [handler, args...], and whether it was accepted,
// rejected (with the reason) or shut down.
public class Client implements IClient
{
	private final IApplicationInstance appInstance;
	private final String ip;
	private final PropertyMap properties = new PropertyMap();
	public final List<List<Object>> calls = new ArrayList<>();
	public boolean accepted;
	public AMFDataObj rejection;
	public boolean shutdown;

	public Client(IApplicationInstance appInstance, String ip)
	{
		this.appInstance = appInstance;
		this.ip = ip;
	}

	public String getIp() { return ip; }

	public void acceptConnection() { accepted = true; }

	public void rejectConnection(AMFDataObj reason) { rejection = reason; }

	public void call(String handler, Object result, Object... args)
	{
		List<Object> call = new ArrayList<>(Arrays.asList(args));
		call.add(0, handler);
		calls.add(call);
	}

	public PropertyMap getProperties() { return properties; }

	public IApplicationInstance getAppInstance() { return appInstance; }

	public IApplication getApplication() { return appInstance.getApplication(); }

	// the server disconnects the client once the call in progress has returned
	public void shutdownClient() { shutdown = true; }
}

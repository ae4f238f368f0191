// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.application;

import com.wowza.wms.client.Client;
import com.wowza.wms.client.IClient;
import com.wowza.wms.sharedobject.SharedObjects;

import java.util.ArrayList;
import java.util.List;

// An application instance: its properties, its module object, its connected clients in order and its shared objects.
public class ApplicationInstance implements IApplicationInstance
{
	private final Application application;
	private final String name;
	private final PropertyMap properties = new PropertyMap();
	private final SharedObjects sharedObjects = new SharedObjects();
	final List<Client> clients = new ArrayList<>();
	public final Object module;

	ApplicationInstance(Application application, String name, Object module)
	{
		this.application = application;
		this.name = name;
		this.module = module;
	}

	public String getName() { return name; }

	public PropertyMap getProperties() { return properties; }

	public IApplication getApplication() { return application; }

	public int getClientCount() { return clients.size(); }

	public IClient getClient(int index) { return clients.get(index); }

	// this stand-in keeps no persistent shared objects
	public SharedObjects getSharedObjects(boolean persistent) { return sharedObjects; }
}

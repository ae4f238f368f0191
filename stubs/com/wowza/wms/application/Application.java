// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.application;

import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.amf.AMFDataObj;
import com.wowza.wms.client.Client;
import com.wowza.wms.request.RequestFunction;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

// An application and the server's part in it: it holds the named instances, creates one module object for each,
// and hands the server's events and the clients' calls to that module by method name.
public class Application implements IApplication
{
	private final Class<?> moduleClass;
	private final Map<String, ApplicationInstance> instances = new LinkedHashMap<>();

	public Application(Class<?> moduleClass) { this.moduleClass = moduleClass; }

	public List<String> getAppInstanceNames() { return new ArrayList<>(instances.keySet()); }

	public IApplicationInstance getAppInstance(String name) { return instances.get(name); }

	// the instance, with the properties of conf/module.properties, is listed before onAppStart
	public ApplicationInstance startInstance(String name) throws ReflectiveOperationException, IOException
	{
		ApplicationInstance instance = new ApplicationInstance(this, name, moduleClass.getConstructor().newInstance());
		Properties settings = new Properties();
		try (Reader in = new FileReader("conf/module.properties"))
		{
			settings.load(in);
		}
		for (String key : settings.stringPropertyNames())
		{
			instance.getProperties().setProperty(key, settings.getProperty(key));
		}
		instances.put(name, instance);
		dispatch(instance, "onAppStart", instance);
		return instance;
	}

	public void stop()
	{
		for (ApplicationInstance instance : instances.values())
		{
			dispatch(instance, "onAppStop", instance);
		}
		instances.clear();
	}

	// the client counts among the instance's clients from before onConnect; a client that is not accepted leaves
	public Client connect(ApplicationInstance instance, String ip, Object... args)
	{
		Client client = new Client(instance, ip);
		instance.clients.add(client);
		call(client, "onConnect", args);
		if (client.accepted)
		{
			dispatch(instance, "onConnectAccept", client);
		}
		else
		{
			disconnect(client);
		}
		return client;
	}

	// a client's call of a module method; the clients shut down during it are disconnected after it
	public void call(Client client, String method, Object... args)
	{
		ApplicationInstance instance = (ApplicationInstance) client.getAppInstance();
		AMFDataList params = new AMFDataList();
		params.add(method);
		params.add(0);
		params.add(new AMFDataObj());
		for (Object arg : args)
		{
			params.add(arg);
		}
		dispatch(instance, method, client, new RequestFunction(), params);
		for (Client shutDown : new ArrayList<>(instance.clients))
		{
			if (shutDown.shutdown)
			{
				disconnect(shutDown);
			}
		}
	}

	// the client counts among the instance's clients until after onDisconnect
	public void disconnect(Client client)
	{
		ApplicationInstance instance = (ApplicationInstance) client.getAppInstance();
		dispatch(instance, "onDisconnect", client);
		instance.clients.remove(client);
	}

	// a module without a method of that name and arity does not handle the event
	private static void dispatch(ApplicationInstance instance, String name, Object... args)
	{
		for (Method method : instance.module.getClass().getMethods())
		{
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
			{
				try
				{
					method.invoke(instance.module, args);
				}
				catch (InvocationTargetException e)
				{
					throw new RuntimeException(e.getCause());
				}
				catch (IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
				return;
			}
		}
	}
}

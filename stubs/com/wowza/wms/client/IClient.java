// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.client;

import com.wowza.wms.amf.AMFDataObj;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.PropertyMap;

public interface IClient
{
	String getIp();

	void acceptConnection();

	void rejectConnection(AMFDataObj reason);

	// calls the handler on the client's side; result is where its answer would go
	void call(String handler, Object result, Object... args);

	PropertyMap getProperties();

	IApplicationInstance getAppInstance();

	IApplication getApplication();

	void shutdownClient();
}

// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.application;

import com.wowza.wms.client.IClient;
import com.wowza.wms.sharedobject.SharedObjects;

public interface IApplicationInstance
{
	String getName();

	PropertyMap getProperties();

	IApplication getApplication();

	int getClientCount();

	IClient getClient(int index);

	SharedObjects getSharedObjects(boolean persistent);
}

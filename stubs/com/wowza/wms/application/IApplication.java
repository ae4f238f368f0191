// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.application;

import java.util.List;

public interface IApplication
{
	List<String> getAppInstanceNames();

	IApplicationInstance getAppInstance(String name);
}

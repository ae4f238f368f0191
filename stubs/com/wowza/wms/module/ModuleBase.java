// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.module;

import com.wowza.wms.amf.AMFDataList;
import com.wowza.wms.amf.AMFDataObj;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;

// The base of a module: its logger and the readers of a client call's arguments (see AMFDataList).
public class ModuleBase
{
	private final WMSLogger logger = WMSLoggerFactory.getLogger(getClass());

	public WMSLogger getLogger() { return logger; }

	public AMFDataObj getParamObj(AMFDataList params, int index) { return (AMFDataObj) params.get(index); }

	public String getParamString(AMFDataList params, int index) { return (String) params.get(index); }

	public int getParamInt(AMFDataList params, int index) { return ((Number) params.get(index)).intValue(); }

	public boolean getParamBoolean(AMFDataList params, int index) { return (Boolean) params.get(index); }
}

// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.amf;

// A client call's arguments: 0 the method's name, 1 a call id, 2 a command object, 3 on the client's own.
public class AMFDataList extends AMFDataArray
{
}

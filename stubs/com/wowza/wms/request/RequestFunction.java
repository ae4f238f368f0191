// Stand-in for the media server's API (not the real server): only what the module, the example and the tests call.
package com.wowza.wms.request;

// The call in progress, handed to a module's handler; the module here does not use it.
public class RequestFunction
{
}

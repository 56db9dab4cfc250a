package com.lanvebex.i3dx.engineadapter.itf;

import com.lanvebex.i3dx.engineadapter.base.I3DXRequestHeader;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequestParam;

/**
 * Interface Request, associe aux protocoles http, implementée par 
 * http servlet request
 */
public interface I3DXIRequest
{
	/**
	 * Headers, arguments and method of the incoming request.
	 */
	public I3DXRequestHeader		getHeader();
	public I3DXRequestParam			getArgs();
	public String					getMethod();
}

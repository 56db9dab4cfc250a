/*
 * Contract for an engine that builds a request runner from a context, request and response, and
 * answers a ping for a context.
 */
package com.lanvebex.i3dx.engineadapter.itf;

import com.lanvebex.i3dx.engineadapter.base.I3DXContext;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequest;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;

/**
 * Interface  Engine
 */
public interface I3DXIEngine
{
	public I3DXIRequestRunner	buildRequestRunner(I3DXContext context, I3DXRequest request, I3DXResponse response);
	public boolean				ping(I3DXContext context);
}

package com.lanvebex.i3dx.xmql.engine;

import com.lanvebex.i3dx.engineadapter.base.I3DXContext;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequest;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIEngine;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequestRunner;

/**
 * Stateless engine: every request gets its own runner, and ping always reports the engine as
 * alive.
 */
public class XMQLEngine implements I3DXIEngine
{
    /**
     * This method is responsible to build a requestRunner in charge of executing the current request and containing internal data that you may need
     * for that purpose.
     *
     * @param context
     * @param request
     * @param response
     *
     * @return
     */
    @Override
    public I3DXIRequestRunner buildRequestRunner(I3DXContext context, I3DXRequest request, I3DXResponse response)
    {
        // A new runner per request keeps per-request state, such as the chosen writer, from being
        // shared.
        return new XMQLRequestRunner(context, request, response);
    }

    /**
     * Test the status of this engine.
     *
     * @param context
     *
     * @return
     */
    @Override
    public boolean ping(I3DXContext context)
    {
        // Performs no check, so it returns true even when the backing context is unusable.
        return true;
    }
}

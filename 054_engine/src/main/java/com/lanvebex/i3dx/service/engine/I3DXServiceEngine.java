/*
 * Engine entry point that always reports itself reachable and hands each request to a new
 * I3DXServiceRequestRunner built from that request's context, request and response.
 */
package com.lanvebex.i3dx.service.engine;

import com.lanvebex.i3dx.engineadapter.base.I3DXContext;
import com.lanvebex.i3dx.engineadapter.base.I3DXRequest;
import com.lanvebex.i3dx.engineadapter.base.I3DXResponse;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIEngine;
import com.lanvebex.i3dx.engineadapter.itf.I3DXIRequestRunner;

public class I3DXServiceEngine implements I3DXIEngine
{
  public I3DXServiceEngine()
  {
    
  }
  
  public boolean ping(I3DXContext context)
  {
    return(true);
  }
  
  /**
   * A fresh runner per call keeps each request's state separate.
   */
  public I3DXIRequestRunner buildRequestRunner(I3DXContext context, I3DXRequest request, I3DXResponse response)
  {
    return(new I3DXServiceRequestRunner(context, request,response));
  }

}

/*
 * Forwards major order, minor order and revision writes to the parameters of the given business
 * object proxy, fetched through get() on each call.
 */
package com.lanvebex.i3dx.kwe;

/***
 * 
 * Lifecycle setters delegating to a Business Object proxy
 * 
 */
public class I3DXLifecycleProxyImpl {

	private I3DXBOProxy _proxy;
	
	// Lifecycle
	I3DXLifecycleProxyImpl(I3DXBOProxy proxy){
		this._proxy = proxy;
	}

	public void setMajorOrder(int orderMajor){
		_proxy.get().setMajorOrder(orderMajor);
	}		
	
	public void setRevision(String revision){
		_proxy.get().setRevision(revision);
	}

	public void setMinorOrder(int orderMinor){
		_proxy.get().setMinorOrder(orderMinor);
	}

}

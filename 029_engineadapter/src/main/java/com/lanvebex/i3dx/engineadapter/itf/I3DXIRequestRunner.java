/*
 * Request runner contract adding execute and cancel, both allowed to throw any exception.
 */
package com.lanvebex.i3dx.engineadapter.itf;

import com.lanvebex.m1sidlserver.m1sidlservlet.itf.IRequestRunner;

/**
 * Interface Request runner
 */
public interface I3DXIRequestRunner extends IRequestRunner
{
	abstract void execute() throws Exception;
	abstract void cancel() throws Exception;
}

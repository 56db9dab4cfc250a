/*
 * Holds a file path together with a matrix.db Context, both fixed at construction and returned
 * unchanged by the getters.
 */
package com.lanvebex.i3dx.engineadapter.base;

import java.io.File;

import matrix.db.Context;

public class I3DXContext {
	private final File _path;
	private final Context _m1Context;
	
	public I3DXContext(File f, Context contex)
	{
		_path = f;
		_m1Context = contex;
	}
	
	public File getPath() { return _path; }
	public Context getM1Context() { return _m1Context; }
}

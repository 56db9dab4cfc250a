/*
 * Gives callers access to the database Context an object holds.
 */
package com.lanvebex.i3dx.mql.scripting;

import matrix.db.Context;

public interface ContextWrapper {

	public Context getContext();

}

/*
 * Serves as the script-side constructor for queries. With no arguments it wraps an empty Query;
 * otherwise it builds the query from the first argument as a parameter map, reusing the context
 * given here. Failures are logged and produce null.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.Context;
import matrix.db.Query;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSQueryPrototype extends AbstractJSObject
{
	final Context                 _context;
	private final static XLogger LOGGER = XLoggerFactory.getXLogger(JSQueryPrototype.class);

	public JSQueryPrototype(Context context)
	{
		super();
		_context = context;
	}

	@Override
	public JSQuery newObject(Object... args)
	{
		try
		{
			if (null == args || args.length <= 0)
				return new JSQuery(_context, new Query());
			return new JSQuery(_context, args[0]);
		}
		catch (MatrixException e)
		{
			LOGGER.catching(e);
			return null;
		}
	}
}

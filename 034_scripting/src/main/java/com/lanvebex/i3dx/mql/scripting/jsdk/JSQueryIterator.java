/*
 * Lets a script walk query results one object at a time. hasNext and next delegate to the wrapped
 * QueryIterator, and each result is wrapped as a JSBusinessObjectWithSelect that shares this
 * iterator's context and list-select flag. Scripts reach these methods through getMember, which
 * returns callables for hasNext, next and close; close is passed straight to the underlying
 * iterator.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@SuppressWarnings("unchecked")
public class JSQueryIterator extends AbstractJSObject
{
	private final QueryIterator              _iter;
	/**
	 * Passed unchanged to every wrapped result; JSQuery creates its iterators with this set to
	 * false.
	 */
	private boolean                          _boolIsListSelect;
	private Context                   _context;
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSQueryIterator.class);

	JSQueryIterator(Context context, QueryIterator iter, boolean boolIsListSelect)
	{
		_iter = iter;
		_boolIsListSelect = boolIsListSelect;
		_context = context;
	}

	public boolean hasNext()
	{
		return _iter.hasNext();
	}

	public JSBusinessObjectWithSelect next() throws MatrixException
	{
		BusinessObjectWithSelect bows = _iter.next();
		// A new prototype is built for each result rather than shared between them.
		return new JSBusinessObjectWithSelect(_context, bows, _boolIsListSelect, new JSBusinessObjectPrototype(_context));
	}

	public void close()
	{
		_iter.close();
	}

	@Override
	public Object getMember(String name)
	{
		try
		{
			switch (name)
			{
			case "hasNext":
				// Each callable casts thiz, so it must be invoked on a JSQueryIterator; a null
				// receiver is logged and yields null.
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null)
								throw new MatrixException("Input object is null");
							return ((JSQueryIterator) thiz).hasNext();
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			case "next":
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null)
								throw new MatrixException("Input object is null");
							return ((JSQueryIterator) thiz).next();
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			case "close":
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null)
								throw new MatrixException("Input object is null");
							((JSQueryIterator) thiz).close();
							// close has no result, so the script sees null.
							return null;
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			default:
				return super.getMember(name);
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			return null;
		}
	}
}

/*
 * Exposes a path that carries selected data to Nashorn scripts as a JS object. A property read
 * first looks for select data under that name and falls back to the base JSPath lookup only when
 * there is none. keySet merges the select keys with the base keys, and hasMember answers from that
 * merged set.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.Context;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSPathWithSelect extends JSPath<PathWithSelect>
{
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSPathWithSelect.class);

	JSPathWithSelect(Context context, PathWithSelect path, JSPathPrototype proto) 
	{
		super(context, path, proto);
	}

	@Override
	public Object getMember(String name)
	{
		try
		{
			switch (name)
			{
			case "keySet":
				// Returned as a callable so that a script call such as p.keySet() reaches the Java
				// method with the path as thiz; a null receiver is logged and yields null.
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null)
								throw new MatrixException("Input object is null");
							return ((JSPathWithSelect) thiz).keySet();
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			default:
				@SuppressWarnings("rawtypes")
				StringList sl = this.getMatrixPath().getSelectDataList(name);
				if (null == sl)
					return super.getMember(name);
				// A single value is unwrapped to its string, so a one-value select reads as a
				// scalar; two or more values come back as the whole StringList.
				return sl.size() == 1 ? sl.firstElement() : sl;
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Set<String> keySet()
	{
		Vector selectKeys = this.getMatrixPath().getSelectKeys();
		Set superKeys = super.keySet();
		// Sized for both sets; a key found in both collapses to one entry.
		Set allKeys = new HashSet(selectKeys.size() + superKeys.size());
		allKeys.addAll(superKeys);
		allKeys.addAll(selectKeys);
		return allKeys;
	}

	@Override
	public boolean hasMember(String name)
	{
		return keySet().contains(name);
	}
}

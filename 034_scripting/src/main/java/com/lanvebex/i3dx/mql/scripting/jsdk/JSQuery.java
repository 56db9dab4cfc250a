/*
 * Wraps a query definition for scripts. It is built either around an existing Query or from a
 * script map of patterns, and its pattern properties can be read and written as JS members. The
 * case-sensitive flag is mirrored in a field, because reads of that member return the field rather
 * than asking the query. getIterator runs the query with a map of selectables and sort keys and
 * returns a JSQueryIterator that walks the results.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSQuery extends AbstractJSObject
{
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSQuery.class);

	private final Context _context;
	private final Query   _query;
	/**
	 * Set in the map constructor and in setMember. The constructor that takes a ready Query leaves
	 * it false, whatever that query holds.
	 */
	private boolean       _boolCaseSensitiveOverride = false;

	protected Query getQuery()
	{
		return _query;
	}

	JSQuery(Context context, Query query) throws MatrixException 
	{
		if (null == context || null == query)
		{
			LOGGER.error("input object is null");
			throw new MatrixException("input object is null");
		}
		
		_context = context;
		_query = query;
	}

	/**
	 * Missing keys take defaults: "*" for every pattern, an empty where clause, type expansion on,
	 * a limit of 0 and no case override. For example, {namePattern: "A*"} gives type "*", name
	 * "A*", revision "*", owner "*" and vault "*".
	 */
	JSQuery(Context context, Object object) throws MatrixException
	{
		@SuppressWarnings("unchecked")
		Map<String, Object> mapInParam = (Map<String, Object>) ScriptUtils.convert(object, Map.class);
		String typePattern = Util.getMember(mapInParam, "typePattern", "*"); 
		String namePattern = Util.getMember(mapInParam, "namePattern", "*");
		String revisionPattern = Util.getMember(mapInParam, "revisionPattern", "*");
		String ownerPattern = Util.getMember(mapInParam, "ownerPattern", "*");
		String vaultPattern = Util.getMember(mapInParam, "vaultPattern", "*");
		String whereExpression = Util.getMember(mapInParam, "whereExpression", ""); 
		boolean expandTypes = Util.getMember(mapInParam, "expandTypes", true);
		// Narrowed to a short, so only values up to 32767 keep their value; larger ones wrap.
		short findLimit = Util.getMember(mapInParam, "findLimit", 0).shortValue();
		_boolCaseSensitiveOverride = Util.getMember(mapInParam, "caseSensitiveOverride", false);

		_query = new Query();
		_query.setBusinessObjectName(namePattern);
		_query.setBusinessObjectRevision(revisionPattern);
		_query.setBusinessObjectType(typePattern);
		_query.setCaseSensitiveOverride(_boolCaseSensitiveOverride);
		_query.setExpandType(expandTypes);
		_query.setObjectLimit(findLimit);
		_query.setOwnerPattern(ownerPattern);
		_query.setVaultPattern(vaultPattern);
		_query.setWhereExpression(whereExpression);
		
		_context = context;
	}

	/**
	 * Reads the "selectables" and "orderbys" lists, "pageSize" (defaulting to
	 * Util.DEFAULT_PAGE_SIZE) and "substitute" (defaulting to true), then opens the iterator with
	 * the stored context.
	 */
	public JSQueryIterator getIterator(Object object) throws MatrixException 
	{
		if (null == object)
		{
			throw new MatrixException("Input object is null");
		}
		
		@SuppressWarnings("unchecked")
		Map<String, Object> mapInParam = (Map<String, Object>) ScriptUtils.convert(object, Map.class);
		StringList selectables = Util.getStringList(mapInParam, "selectables");
		StringList orderbys = Util.getStringList(mapInParam, "orderbys");
		short pageSize = Util.getMember(mapInParam, "pageSize", (int) Util.DEFAULT_PAGE_SIZE).shortValue();
		boolean substitute = Util.getMember(mapInParam, "substitute", true);
		QueryIterator qi = _query.getIterator(_context, selectables, pageSize, orderbys, substitute);
		// false turns list-select off for every result this iterator wraps.
		return new JSQueryIterator(_context, qi, false);
	}

	@Override
	public Object getMember(String name)
	{
		try
		{
			if (null == name)
			{
				throw new MatrixException("Input object is null");
			}
			
			switch (name)
			{
			case "getIterator":
				// Only the first argument is used. A call with no arguments, or any
				// MatrixException from the query, is logged and the script receives null.
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null || null == args || args.length <= 0)
							{
								throw new MatrixException("Input object, query or context object are null");
							}
							
							Object object = args[0];
							return ((JSQuery) thiz).getIterator(object);
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			case "typePattern":
				return _query.getBusinessObjectType();
			case "namePattern":
				return _query.getBusinessObjectName();
			case "revisionPattern":
				return _query.getBusinessObjectRevision();
			case "ownerPattern":
				return _query.getOwnerPattern();
			case "vaultPattern":
				return _query.getVaultPattern();
			case "whereExpression":
				return _query.getWhereExpression();
			case "expandTypes":
				return _query.getExpandTypes();
			case "findLimit":
				return _query.getObjectLimit();
			case "caseSensitiveOverride":
				// Answered from the mirrored field, not from the query.
				return _boolCaseSensitiveOverride;
			case "keySet":
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null)
							{
								throw new MatrixException("Input object is null");
							}
							
							return ((JSQuery) thiz).keySet();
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

	/**
	 * A null name or value is logged and ignored, leaving the query unchanged. Pattern values are
	 * stored via toString. expandTypes must be a Boolean and findLimit an Integer, or the cast
	 * fails and is logged the same way. Any other name goes to the base AbstractJSObject setter.
	 */
	@Override
	public void setMember(final String name, final Object value)
	{
		try
		{
			if (null == name || null == value)
			{
				throw new MatrixException("Input object or query is null");
			}
			
			switch (name)
			{
			case "typePattern":
				_query.setBusinessObjectType(value.toString());
				break;
			case "namePattern":
				_query.setBusinessObjectName(value.toString());
				break;
			case "revisionPattern":
				_query.setBusinessObjectRevision(value.toString());
				break;
			case "ownerPattern":
				_query.setOwnerPattern(value.toString());
				break;
			case "vaultPattern":
				_query.setVaultPattern(value.toString());
				break;
			case "whereExpression":
				_query.setWhereExpression(value.toString());
				break;
			case "expandTypes":
				_query.setExpandType((Boolean) value);
				break;
			case "findLimit":
				_query.setObjectLimit(((Integer) value).shortValue());
				break;
			case "caseSensitiveOverride":
				// The field is updated together with the query, so later reads of
				// caseSensitiveOverride match what was sent.
				_boolCaseSensitiveOverride = (Boolean) value;
				_query.setCaseSensitiveOverride(_boolCaseSensitiveOverride);
				break;
			default:
				super.setMember(name, value);
				break;
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
		}
	}

	/**
	 * Lists the ten script-visible members; hasMember uses this set, so names missing from it
	 * report false.
	 */
	@Override
	public Set<String> keySet()
	{
		final Set<String> names = new HashSet<>(10);
		names.add("getIterator");
		names.add("typePattern");
		names.add("namePattern");
		names.add("revisionPattern");
		names.add("ownerPattern");
		names.add("vaultPattern");
		names.add("whereExpression");
		names.add("expandTypes");
		names.add("findLimit");
		names.add("caseSensitiveOverride");
		return names;
	}
	
	@Override
	public boolean hasMember(String name)
	{
		return keySet().contains(name);
	}
}

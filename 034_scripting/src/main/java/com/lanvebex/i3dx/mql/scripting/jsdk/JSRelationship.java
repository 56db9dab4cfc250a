/*
 * Exposes a relationship to scripts as a JS object. getMember answers the navigation names (from,
 * to, origin, level) directly, returns callables for the operations, and sends any other name to
 * the shared prototype; keySet merges the prototype's names with these. Changes go through the
 * stored context: attributes through setAttributes and update, interfaces through parameterised
 * MQL commands, and deletion through remove. select fetches chosen values for this one
 * relationship and wraps them as a JSRelationshipWithSelect.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSRelationship<T extends Relationship> extends AbstractJSObject
{
	private final T    _rel;
	private final Context   _context;
	/**
	 * Consulted for every name not handled in getMember and merged into keySet.
	 */
	private final JSRelationshipPrototype _proto;

	private final static XLogger LOGGER = XLoggerFactory.getXLogger(JSRelationship.class);

	protected T getMatrixRel()
	{
		return this._rel;
	}

	JSRelationship(Context context, T rel, JSRelationshipPrototype proto) throws MatrixException
	{
		if (null == rel || null == context)
		{
			LOGGER.error("input objects are null");
			throw new MatrixException("input objects are null");
		}
		_rel = rel;
		_context = context;
		_proto = proto;
	}

	public void addBusinessInterface(String strName) throws MatrixException
	{
		// The value from getName fills $1 and the interface name fills $2, both passed as
		// parameters to Util.runMQL rather than joined into the command text.
		String strMQL = "mod connection $1 add interface $2";
		List<String> v = Arrays.asList(_rel.getName(), strName);
		Util.runMQL(_context, strMQL, v);		
	}

	/**
	 * Creates a wrapper from an id string, and throws on a null id or context before any
	 * Relationship is made.
	 */
	static JSRelationship<Relationship> build(Context context, String relId, JSRelationshipPrototype proto) throws MatrixException
	{
		if (null == relId || null == context)
		{
			LOGGER.error("input objects are null");
			throw new MatrixException("input objects are null");
		}
		Relationship rel = new Relationship(relId);
		return new JSRelationship<Relationship>(context, rel, proto);
	}

	protected Context getContext()
	{
		return this._context;
	}

	@Override
	public Object getMember(String name)
	{
		try
		{
			if (null == name || null == _rel)
			{
				throw new MatrixException("Input object or relationship are null");
			}
			
			switch (name)
			{
			case "from":
				// An end with no object, or with a null or empty id, yields null, so a script can
				// test rel.from directly. Each read builds a fresh wrapper with its own prototype.
				if (null == getMatrixRel().getFrom() || null == getMatrixRel().getFrom().getObjectId() || getMatrixRel().getFrom().getObjectId().isEmpty())
					return null;
				return new JSBusinessObject<BusinessObject>(getContext(), getMatrixRel().getFrom(), new JSBusinessObjectPrototype(getContext()));
			case "to":
				if (null == getMatrixRel().getTo() || null == getMatrixRel().getTo().getObjectId() || getMatrixRel().getTo().getObjectId().isEmpty())
					return null;
				return new JSBusinessObject<BusinessObject>(getContext(), getMatrixRel().getTo(), new JSBusinessObjectPrototype(getContext()));
			case "origin":
				if (null == getMatrixRel().getOrigin() || null == getMatrixRel().getOrigin().getObjectId() || getMatrixRel().getOrigin().getObjectId().isEmpty())
					return null;
				return new JSBusinessObject<BusinessObject>(getContext(), getMatrixRel().getOrigin(), new JSBusinessObjectPrototype(getContext()));
			case "level":
				// Returned as a string, so level 1 comes back as "1".
				return Short.toString(getMatrixRel().getLevel());
			case "select":
				// Like the callables below, this reads only args[0]. A missing argument or a
				// MatrixException is logged and the script gets null instead of an exception.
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
							return ((JSRelationship<?>) thiz).select(object);
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			case "keySet":
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null)
								throw new MatrixException("Input object is null");
							return ((JSRelationship<?>) thiz).keySet();
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			case "remove":
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null)
								throw new MatrixException("Input object is null");
							((JSRelationship<?>) thiz).remove();;
							return null;
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			case "addBusinessInterface":
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null || null == args || args.length <= 0)
							{
								throw new MatrixException("Input object, query or context object is null");
							}
							
							Object object = args[0];
							((JSRelationship<?>) thiz).addBusinessInterface(object.toString());
							return null;
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			case "removeBusinessInterface":
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null || null == args || args.length <= 0)
							{
								throw new MatrixException("Input object, query or context object is null");
							}
							
							Object object = args[0];
							((JSRelationship<?>) thiz).removeBusinessInterface(object.toString());
							return null;
						}
						catch (MatrixException e)
						{
							LOGGER.catching(e);
							return null;
						}
					}
				};
			case "setProperties":
				return new AbstractJSObject()
				{
					@Override
					public Object call(Object thiz, Object... args)
					{
						try
						{
							if (thiz == null || null == args || args.length <= 0)
							{
								throw new MatrixException("Input object, query or context object is null");
							}
							
							Object object = args[0];
							((JSRelationship<?>) thiz).setProperties(object);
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
				// Any other name is looked up on the prototype, so functions shared there appear
				// as members of every relationship.
				return _proto.getMember(name);
			}
		}
		catch (MatrixException e)
		{
			LOGGER.catching(e);
			return null;
		}
	}

	/**
	 * Deletes through the stored context. A failure is logged and rethrown, so the script-facing
	 * callable logs it again and returns null.
	 */
	public void remove() throws MatrixException
	{
		try
		{
			if (null != _rel)
			{
				T rel = getMatrixRel();
				rel.remove(this._context);
			}
		}
		catch (Exception e)
		{
			LOGGER.catching(e);
			throw e;
		}
	}

	public void removeBusinessInterface(String strName) throws MatrixException
	{
		String strMQL = "mod connection $1 remove interface $2";
		List<String> v = Arrays.asList(_rel.getName(), strName);
		Util.runMQL(_context, strMQL, v);
	}
	
	/**
	 * The script value is converted to a string array, and an empty array throws. For
	 * ["attribute[Weight]"], one selection is fetched for this relationship's id, and the first
	 * and only entry is wrapped with list-select off.
	 */
	public JSRelationshipWithSelect select(Object object) throws MatrixException
	{
		if (null == object)
		{
			LOGGER.error("Input object is null");
			throw new MatrixException("object or context are null");
		}
		
		String[] selectables = (String[]) ScriptUtils.convert(object, String[].class);
		if (null != selectables && selectables.length > 0)
		{
			StringList sl = new StringList(selectables);
			String relId = getMatrixRel().getName();
			RelationshipWithSelectList rl = Relationship.getSelectRelationshipData(_context, new String[] { relId }, sl);
			return new JSRelationshipWithSelect(_context, (RelationshipWithSelect) rl.firstElement(), false, _proto);
		}
		LOGGER.error("input object is null or empty");
		throw new MatrixException("input object is null or empty");
	}
	
	/**
	 * Each string value becomes a single-valued attribute, and any other value is read as a list
	 * of strings under the same key. The relationship is written and updated only when at least
	 * one entry was built, so an empty map changes nothing.
	 */
	public void setProperties(Object object) throws MatrixException
	{
		if (null == object)
		{
			LOGGER.error("Input object is null");
			throw new MatrixException("Input object, query or context object are null");
		}
		
		@SuppressWarnings({ "unchecked" })
		Map<String, Object> m = (Map<String, Object>) ScriptUtils.convert(object, Map.class);
		AttributeList al = new AttributeList();
		for (Entry<String, Object> entry : m.entrySet())
		{
			String strName = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String)
			{
				al.addElement(new Attribute(new AttributeType(strName), (String) value));
			}
			else
			{
				// The whole map is converted back to a script object so that Util.getStringList
				// can read the entry under this key.
				StringList sl = Util.getStringList((ScriptObjectMirror) ScriptUtils.convert(m, ScriptObjectMirror.class), strName);
				al.addElement(new Attribute(new AttributeType(strName), sl));
			}
		}
		if (!al.isEmpty())
		{
			_rel.setAttributes(_context, al);
			_rel.update(_context);
		}
	}

	/**
	 * Copies the prototype's names into a new set sized for them plus the nine local names, so
	 * adding names here leaves the prototype's own set untouched.
	 */
	@Override
	public Set<String> keySet()
	{
		Set<String> names = _proto.keySet();
		final Set<String> allNames = new HashSet<>(names.size() + 9);
		allNames.addAll(names);
		allNames.add("from");
		allNames.add("to");
		allNames.add("origin");
		allNames.add("level");
		allNames.add("select");
		allNames.add("remove");
		allNames.add("addBusinessInterface");
		allNames.add("removeBusinessInterface");
		allNames.add("setProperties");
		return allNames;
	}

	@Override
	public boolean hasMember(String name)
	{
		return keySet().contains(name);
	}
}

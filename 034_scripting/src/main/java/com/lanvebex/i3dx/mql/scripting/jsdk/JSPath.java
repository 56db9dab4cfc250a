/*
 * Exposes a database Path to Nashorn scripts as an object with the methods select, remove,
 * addBusinessInterface, removeBusinessInterface, setProperties and keySet. getMember returns each
 * of these names as a small callable. The callable casts the self it is called with to JSPath and
 * forwards to the matching Java method. Any other name is looked up on the shared JSPathPrototype.
 * The context and prototype given at construction stay fixed, and every database call made here
 * uses that context. A MatrixException inside a callable is logged and becomes a null result for
 * the script instead of being thrown.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * T lets a wrapper hold a Path subtype and still get it back with that type from getMatrixPath.
 */
public class JSPath<T extends Path> extends AbstractJSObject{

	/**
	 * Final. Every operation reads the path name from it or writes attributes through it.
	 */
	private final T _path;
	private final Context _context;
	/**
	 * Answers member names this wrapper does not define itself, and is passed on to the wrappers
	 * that select returns.
	 */
	private final JSPathPrototype _proto;

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSPath.class);

	protected T getMatrixPath() {
		return _path;
	}

	/**
	 * Package-private. For plain paths, build is the entry point that checks its input.
	 */
	JSPath(Context context, T path, JSPathPrototype prototype) {
		this._path = path;
		this._context = context;
		this._proto = prototype;
	}

	/**
	 * A null path name or context is rejected before any Path is created. The prototype is passed
	 * through without a check.
	 */
	static JSPath<Path> build(Context context, String path, JSPathPrototype prototype) throws MatrixException {

		if ( null == path || null == context){
			LOGGER.error("input objects are null");
			throw new MatrixException("input objects are null");
		}

		return new JSPath<Path>(context,
				new Path(path), prototype);
	}

	/**
	 * Runs an MQL modify on this path. $1 is filled with the path name and $2 with the interface
	 * name.
	 */
	public void addBusinessInterface(String businessInterface) throws MatrixException {
		Util.runMQL( getContext(),
				"mod path $1 add interface $2",
				Arrays.asList( getMatrixPath().getName(), businessInterface ) );
	}

	protected Context getContext() {
		return _context;
	}

	@Override
	public Object getMember(String name) {
		// Each case builds a new callable on every lookup. Because the callable works on the self
		// it is invoked with, not on the object that produced it, a callable taken from one path
		// acts on whichever path a script calls it on.
		try {

			if (null == name || null == this._path) {
				throw new MatrixException("Input object or Path are null");
			}

			switch (name) {
				case "select":
					return new AbstractJSObject() {

						@Override
						public Object call(Object self, Object... args) {
							try {

								// At least one argument is required. Only the first is used, as
								// the list of selectables.
								if (self == null || null == args || args.length <= 0) {
									throw new MatrixException("Input object, query or context object are null");
								}
								Object query = args[0];

								return ((JSPath<?>) self).select(query);
							} catch (MatrixException e) {
								LOGGER.catching(e);
								return null;
							}
						}
					};
				case "keySet":
					return new AbstractJSObject() {

						@Override
						public Object call(Object self, Object... args) {
							try {

								if (self == null) {
									throw new MatrixException("Input object is null");
								}

								return ((JSPath<?>) self).keySet();
							} catch (MatrixException e) {
								LOGGER.catching(e);
								return null;
							}
						}
					};
				case "remove":
					return new AbstractJSObject() {

						@Override
						public Object call(Object self, Object... args) {
							try {

								if (self == null) {
									throw new MatrixException("Input object is null");
								}

								((JSPath<?>) self).remove();
								return null;
							} catch (MatrixException e) {
								LOGGER.catching(e);
								return null;
							}
						}
					};
				case "addBusinessInterface":
					return new AbstractJSObject() {

						@Override
						public Object call(Object self, Object... args) {
							try {

								// The first argument goes through toString, so a number or other
								// script value is used as its string form.
								if (self == null || null == args || args.length <= 0) {
									throw new MatrixException("Input object, query or context object is null");
								}
								Object query = args[0];

								((JSPath<?>) self).addBusinessInterface(query.toString());

								return null;
							} catch (MatrixException e) {
								LOGGER.catching(e);
								return null;
							}
						}
					};
				case "removeBusinessInterface":
					return new AbstractJSObject() {

						@Override
						public Object call(Object self, Object... args) {
							try {

								if (self == null || null == args || args.length <= 0) {
									throw new MatrixException("Input object, query or context object is null");
								}
								Object query = args[0];

								((JSPath<?>) self).removeBusinessInterface(query.toString());
								return null;
							} catch (MatrixException e) {
								LOGGER.catching(e);
								return null;
							}
						}
					};
				case "setProperties":
					return new AbstractJSObject() {

						@Override
						public Object call(Object self, Object... args) {
							try {

								if (self == null || null == args || args.length <= 0) {
									throw new MatrixException("Input object, query or context object is null");
								}
								// Expected to be a script object whose keys are attribute names.
								Object properties = args[0];

								((JSPath<?>) self).setProperties(properties);

								return null;
							} catch (MatrixException e) {
								LOGGER.catching(e);
								return null;
							}
						}
					};
				// Unknown names fall through to the prototype, so a path instance also answers
				// fetch.
				default:
					return _proto.getMember(name);
			}
		} catch (MatrixException e) {
			LOGGER.catching(e);
			return null;
		}
	}


	/**
	 * Deletes the path with the stored context. When no path is held, nothing happens. An
	 * exception is logged and rethrown unchanged, so when a script calls remove, the callable logs
	 * a MatrixException a second time and returns null.
	 */
	public void remove() throws MatrixException {

		try {
			if (null != this._path) {
				this._path.remove(_context);
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw e;
		}
	}

	public void removeBusinessInterface(String businessInterface) throws MatrixException {
		Util.runMQL(_context,
				"mod path $1 remove interface $2",
				Arrays.asList(
						this._path.getName(),
						businessInterface));
	}

	/**
	 * Converts the query into a String array of selectables and fetches them for this single path.
	 * The first element of the result is wrapped with the same context and prototype. Example:
	 * select(['a','b']) makes one getSelectPathData call with one path name and two selectables.
	 */
	public JSPathWithSelect select(Object query) throws MatrixException {

		if (null == query) {
			LOGGER.error("Input object is null");
			throw new MatrixException("object or context are null");
		}

		// A JS array becomes a String[]. An empty array is rejected just below, and so is a failed
		// conversion, which gives null.
		String[] names = (String[]) ScriptUtils.convert(query, String[].class);

		if (null == names || names.length <= 0) {
			LOGGER.error("input object is null or empty");
			throw new MatrixException("input object is null or empty");
		}

		StringList stringList = new StringList(names);
		final String name = getMatrixPath().getName();
		// The lookup takes an array of path names. Here it holds only this path's name, so only
		// the first element of the list is used.
		PathWithSelectList selectPathData = Path.getSelectPathData(_context, new String[]{name}, stringList);

		return new JSPathWithSelect(_context, (PathWithSelect) selectPathData.firstElement(), _proto);
	}


	/**
	 * Turns the script object into one AttributeList and writes it in a single setAttributes call.
	 */
	@SuppressWarnings("unchecked")
	public void setProperties(Object properties) throws MatrixException {

		if (null == properties) {
			LOGGER.error("Input object is null");
			throw new MatrixException("Input object, query or context object are null");
		}

		// Use convert to map
		Map<Object, Object> property = (Map<Object, Object>) ScriptUtils.convert(properties, Map.class);
		AttributeList attrList = new AttributeList();

		for (Map.Entry<Object, Object> entry : property.entrySet()) {
			// Keys must be strings because each one names an attribute type.
			String key = (String) entry.getKey();
			Object value = entry.getValue();

			// A string value makes a single-valued attribute. Any other value, such as an array,
			// is read as a list of strings under the same key. Example: {a:'x', b:['y','z']} gives
			// attribute a = "x" and attribute b = [y, z].
			if (value instanceof  String) {
				attrList.addElement(
						new Attribute(new AttributeType(key),
								(String) value));
			}
			else {
				// Use raw JS object to get arrays of values
				ScriptObjectMirror propertiesMirror =
						(ScriptObjectMirror) ScriptUtils.convert(property, ScriptObjectMirror.class);

				// The map is viewed again as a ScriptObjectMirror so that Util.getStringList can
				// collect the values stored under this key.
				StringList strList = Util.getStringList(propertiesMirror, key);
				attrList.addElement(
						new Attribute(new AttributeType(key),
								strList));
			}

		}

		// An empty script object leaves the path untouched and makes no database call.
		if (!attrList.isEmpty()) {
			_path.setAttributes(_context, attrList);
		}
	}


	/**
	 * Joins the prototype's names with the five method names this wrapper adds. The set is sized
	 * for those five extras.
	 */
	@Override
	public Set<String> keySet() {

		Set<String> protoKeys = _proto.keySet();

		HashSet<String> keySet = new HashSet<>(protoKeys.size()+5);
		keySet.addAll(protoKeys);
		keySet.add("select");
		keySet.add("remove");
		keySet.add("addBusinessInterface");
		keySet.add("removeBusinessInterface");
		keySet.add("setProperties");

		return keySet;
	}

	/**
	 * Answered from keySet, so only names in that set report true. keySet itself is reachable
	 * through getMember but is not listed.
	 */
	@Override
	public boolean hasMember(String name) {

		return keySet().contains(name);

	}

}

/*
 * Works as the script-side constructor and shared prototype for path wrappers. newObject builds a
 * JSPath from a path name string. fetch loads selectable values for several paths in one database
 * call. The stored context goes to every wrapper created here. Each wrapper keeps this prototype,
 * so member names a wrapper does not know are looked up here. Errors are logged, and newObject and
 * the script-facing fetch return null instead of throwing.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.HashSet;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.Context;
import matrix.db.Path;
import matrix.db.PathWithSelect;
import matrix.db.PathWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSPathPrototype extends AbstractJSObject {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSPathPrototype.class);

	/**
	 * Context handed to every JSPath and JSPathWithSelect created by this prototype.
	 */
	final Context _context;

	public JSPathPrototype(Context context) {
		this._context = context;
	}

	/**
	 * Runs when a script uses the prototype with new. The first argument must be a String path
	 * name. Any other type ends in a logged ClassCastException and a null result.
	 */
	@Override
	public JSPath<Path> newObject(Object... args) {

		JSPath<Path> path = null;

		try {

			if ( null == args || args.length <= 0 ){
				LOGGER.error("object is null or empty");
				throw new Exception("object is null or empty");
			}

			path = JSPath.build(_context, (String) args[0], this);

		} catch(Exception e) {
			LOGGER.catching(e);
		}

		return path;
	}
	
	
	/**
	 * Both arguments are converted to String arrays, the first as path names and the second as
	 * selectables. The result array has one slot per requested path name and is filled in the
	 * order of the returned list. Example: fetch(['p1','p2'], ['name']) gives two wrappers from
	 * one call.
	 */
	public JSPathWithSelect[] fetch(Object path,
			Object selectables) throws MatrixException {
		
		if (null == selectables) {
			LOGGER.error("Input object is null");
			throw new MatrixException("object or context are null");
		}

		PathWithSelectList pathSelectRelList = null;
		
		String[] pathIds = (String[]) ScriptUtils.convert(path, String[].class);

		String[] selects = (String[]) ScriptUtils.convert(selectables, String[].class);

		if ( null == selects || selects.length <= 0 ||
				null == pathIds || pathIds.length <= 0){
			LOGGER.error("input object is null or empty");
			throw new MatrixException("input object is null or empty");
		}

		StringList selectable = new StringList(selects);
		
		JSPathWithSelect[] selPaths = new JSPathWithSelect[pathIds.length];

		// One database round trip covers all paths instead of one call per path.
		pathSelectRelList = Path.getSelectPathData(_context, 
				pathIds, selectable);
		
		for (int i = 0; i < pathSelectRelList.size(); i++) {
			selPaths[i] = new JSPathWithSelect(_context, 
					(PathWithSelect) pathSelectRelList.getElement(i), 
					this);
		}

		return selPaths;
	}

	@Override
	public Set<String> keySet() {
		Set<String> keySet = new HashSet<String>(1);

		keySet.add("fetch");

		return keySet;
	}

	@Override
	public boolean hasMember(String name) {
		return keySet().contains(name);
	}
	
	@Override
	public Object getMember(String name) {
		try {

			switch (name) {
				case "fetch":
					return new AbstractJSObject() {
						@Override
						public Object call(Object self, Object... args) {
							try {

								// Needs two arguments. self is checked, but the call runs on the
								// enclosing prototype through JSPathPrototype.this.
								if (self == null || null == args || args.length <= 1) {
									throw new MatrixException("Input object, query or context object are null");
								}
								Object arg0 = args[0];
								Object arg1 = args[1];

								return JSPathPrototype.this.fetch(arg0, arg1);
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

								return ((JSPathPrototype) self).keySet();
							} catch (MatrixException e) {
								LOGGER.catching(e);
								return null;
							}
						}
					};
				default:
					// Names not handled here go to AbstractJSObject's default lookup.
					return super.getMember(name);
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			return null;
		}
	}
}

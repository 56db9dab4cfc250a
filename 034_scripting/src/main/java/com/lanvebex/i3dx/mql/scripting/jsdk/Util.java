/*
 * Shared helpers for the script wrappers. Holds the path-condition names and the default page
 * size, runs an MQL command and turns a failed run into a MatrixException, and reads option values
 * and lists out of maps converted from script objects.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Util {
	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(Util.class);
	/**
	 * Used by JSRelationshipQuery.getIterator when a script gives no pageSize.
	 */
	static final short DEFAULT_PAGE_SIZE = 60;
	
	public static final String STARTS_WITH_ANY = "startswithany";
	public static final String STARTS_WITH_SEQUENCE = "startswithsequence";
	public static final String STARTS_WITH_BUS_TYPE = "startswithbustype";
	public static final String STARTS_WITH_REL_TYPE = "startswithreltype";
	
	public static final String CONTAINS_ANY = "containsany";
	public static final String CONTAINS_SEQUENCE = "containssequence";
	
	public static final String ENDS_WITH_ANY = "endswithany";
	public static final String ENDS_WITH_SEQUENCE = "endswithsequence";
	public static final String ENDS_WITH_BUS_TYPE = "endswithbustype";
	public static final String ENDS_WITH_REL_TYPE = "endswithreltype";
	
	public static  String SELECT_PHYSICALID  = "physicalid";
	
	/**
	 * Holds the same ten strings as the constants above, for checking membership by value.
	 */
	public static Set<String> PATH_CONDITIONS =  new HashSet<>(
			Arrays.asList("startswithany","startswithsequence","startswithbustype",
					      "startswithreltype","containsany","containssequence",
					      "endswithany","endswithsequence","endswithbustype","endswithreltype"	  
	));

	
	public static void    runMQL(final Context c, final String cm, final List<String> args) throws MatrixException 
	{
		try {
			final MQLCommand mql = new MQLCommand();
			// A false return from executeCommand becomes a MatrixException that carries MQL's
			// error text. It is logged and rethrown.
			if (!mql.executeCommand(c, cm, args)) {
				throw new MatrixException(mql.getError());
			}
		} catch(Exception e) {
		  LOGGER.catching(e);	
		  throw  e;
		}
	}
	
	
	/**
	 * Returns defaultValue when the key is absent or mapped to null. The cast is unchecked, so a
	 * value of the wrong type fails only where the caller uses it.
	 */
	public static  <T> T   getMember(final Map<?, ?> cri, final String name,final T  defaultValue)
	{
		if (cri.containsKey(name)) {
			 final  T  value = (T)cri.get(name);
			 if (value == null) {
				 return defaultValue;
			 }
			 return value;
		 }
		return defaultValue;
	}
	
	/**
	 * An absent or null entry gives an empty list. A present value must be an AbstractJSObject,
	 * such as a script array, and each of its values is added through String.valueOf; ["a","b"]
	 * gives a two-element StringList.
	 */
	public static  StringList   getStringList(final Map<?, ?> cri, final String name)
	{
		final StringList  result = new StringList();
		if (cri.containsKey(name)) {
			 final  Object val =  cri.get(name);
			 if (null != val) {
				final Collection<Object> list = ((AbstractJSObject)(val)).values();
			    list.forEach(v -> result.add(String.valueOf(v)));
			 }
		}
		return result;
	}

}

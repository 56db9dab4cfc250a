/*
 * Wraps a RelationshipQuery so scripts can configure it and iterate it. The query is built either
 * empty or from a criteria object whose missing keys take defaults. getMember and setMember map
 * typePattern, vaultPattern, whereExpression, findLimit and caseSensitiveOverride straight onto
 * the underlying query, so reads reflect earlier writes. getIterator runs the query with a
 * parameter object and wraps the result in JSRelationshipQueryIterator. Errors during property
 * access are logged and swallowed, and failed reads yield null.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSRelationshipQuery extends AbstractJSObject {
	
	private final Context _context;
 	private final  RelationshipQuery _relQuery;
 	/**
 	 * Mirrors the flag set on _relQuery. getMember returns this field rather than asking the
 	 * query, so every path that changes the flag must set both, as the constructor and setMember
 	 * do.
 	 */
 	private boolean  _boolcaseSensitiveOverride = false;
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSRelationshipQuery.class);
	
	
	/**
	 * Produces a query whose patterns are left at RelationshipQuery's own defaults.
	 */
	static JSRelationshipQuery  build(Context c) throws MatrixException {
 
		if (null == c ) {
			LOGGER.error("input object is null");
			throw new  MatrixException("input object is null");
		}
		return new   JSRelationshipQuery(c,new RelationshipQuery());
	}
	
	static JSRelationshipQuery  build(Context c, Object obj1) throws MatrixException {
		 if (null == c || null == obj1 ) {
			 LOGGER.error("input object is null");
				throw new  MatrixException("input object is null");
		 }
		 return new JSRelationshipQuery(c,obj1);
	}
	
	JSRelationshipQuery(Context c,RelationshipQuery r) throws MatrixException  {
	
		_context = c;
		_relQuery = r;
	}
	
	/**
	 * The script object is converted to a Map. Absent or null keys fall back to "*" for the type
	 * and vault patterns, "" for the where clause, 0 for findLimit and false for the case flag.
	 * findLimit is narrowed to short, so 70000 becomes 4464.
	 */
	JSRelationshipQuery(Context c,Object obj1) throws MatrixException  {
		
		@SuppressWarnings("unchecked")
        final Map<String, Object> _cri =(Map<String, Object>)ScriptUtils.convert(obj1, Map.class);
		 
		final String  typePattern = Util.getMember(_cri,"typePattern","*");
		final String  vaultPattern = Util.getMember(_cri,"vaultPattern","*");
		final String  whereExpression = Util.getMember(_cri,"whereExpression","");
	    final  short findLimit = Util.getMember(_cri,"findLimit",0).shortValue();
	    _boolcaseSensitiveOverride = Util.getMember(_cri,"caseSensitiveOverride",false);
		_relQuery = new RelationshipQuery();
	    _relQuery.setRelationshipType(typePattern);
	    _relQuery.setCaseSensitiveOverride(_boolcaseSensitiveOverride);
	    _relQuery.setObjectLimit(findLimit);
	    _relQuery.setVaultPattern(vaultPattern);
	    _relQuery.setWhereExpression(whereExpression );	
	    _context = c;
	}
	
	protected RelationshipQuery getRelQuery(){
		return _relQuery;
	}
	
	/**
	 * Reads "selectables" and "orderbys" as lists, "pageSize" with a default of DEFAULT_PAGE_SIZE
	 * (60), and "substitute" with a default of true. The iterator is built with the list flag off,
	 * so selects that hold a single value reach scripts as plain strings.
	 */
	public JSRelationshipQueryIterator  getIterator(Object params) throws MatrixException {
	 
		if (null == params ) { 
			throw  new MatrixException("Input object, query or context object is null");		
		}
		@SuppressWarnings("unchecked")
		final Map<String, Object> pms =(Map<String, Object>)ScriptUtils.convert(params, Map.class);
		final  StringList selectables = Util.getStringList(pms,"selectables");
		final  StringList orderbys = Util.getStringList(pms,"orderbys");
		// The default is widened to int so that it has the same boxed type as the numbers scripts
		// supply; the result is then narrowed back to short.
		final  short pageSize = Util.getMember(pms,"pageSize", (int) Util.DEFAULT_PAGE_SIZE).shortValue();
		final  boolean substitute = Util.getMember(pms,"substitute",true);
		final RelationshipQueryIterator iter = _relQuery.getIterator(_context,selectables,pageSize,orderbys,substitute);
		return new JSRelationshipQueryIterator(_context,iter,false);
	}
	
	@Override
	public void          setMember(final String name, final Object  value){
		try {
			
			if (null == name || null == value){
				throw  new MatrixException("Input object or query is null");
			}
			
			switch(name) {
				case "typePattern": 		 _relQuery.setRelationshipType(value.toString());	
				break;	
				case "vaultPattern":  	    _relQuery.setVaultPattern(value.toString());
				break;
				case "whereExpression":    _relQuery.setWhereExpression(value.toString());
				break;
				case "findLimit": 			_relQuery.setObjectLimit(((Integer)value).shortValue());
			    break;
				case "caseSensitiveOverride":	 
					_boolcaseSensitiveOverride = (Boolean)value;
				    _relQuery.setCaseSensitiveOverride(_boolcaseSensitiveOverride);
				break;			
				default:
					// Names outside the known properties go to AbstractJSObject's default
					// handling.
					super.setMember(name, value);
			}	
			
		} catch (Exception e) {		
			LOGGER.catching(e);	
		} 
	}
	
	@Override
	public Object    getMember(final String name){
		
		try {
			
			if (null == name || null == _relQuery){
				throw  new MatrixException("Input object or query are null");
			}
			
			switch(name) {
				case "getIterator": 
					return 	 new AbstractJSObject() {
						// The receiver is cast before the null check; a null receiver casts
						// without error and is then rejected. args[0] is the parameter object that
						// getIterator expects.
						public  Object call(final Object  self, final Object... args){
							try {
								 JSRelationshipQuery c = (JSRelationshipQuery)self;
								if (self == null ||  null == args || args.length <= 0) { 
									throw  new MatrixException("Input object, query or context object are null");
								}
								final Object obj = args[0];
								return c.getIterator(obj);
							} catch (MatrixException  e) {
								LOGGER.catching(e);
								return null;
							} 
						} 
					 };
						
				case "typePattern":  		return _relQuery.getRelationshipType();	
				case "vaultPattern":  	    return _relQuery.getVaultPattern();	
				case "whereExpression":    return _relQuery.getWhereExpression();	
			    // Returns the short limit stored in the query, not the number the script passed
			    // in.
			    case "findLimit": 		    return _relQuery.getObjectLimit();
			    case "caseSensitiveOverride":	 return _boolcaseSensitiveOverride;	
				case "keySet":
					return  new AbstractJSObject() {
						// The receiver must be a JSRelationshipQuery for the cast to succeed.
						public  Object call(final Object  self, final Object... args){
							try {
								if (self == null) {
									throw  new MatrixException("Input object is null");
								}
								JSRelationshipQuery r = (JSRelationshipQuery)self;
								return  r.keySet();
							} catch (MatrixException  e) {
								LOGGER.catching(e);
								return  null;
							} 
						} 
					 };
				default:
					return super.getMember(name);
			}	
			
		} catch (Exception e) {	
			LOGGER.catching(e);
			return null;
		} 
	}
	
	@Override
	public	Set<String>  	keySet(){
		Set<String> set = new HashSet<>(10);
		set.add("getIterator");
		set.add("typePattern");
		set.add("vaultPattern");
		set.add("whereExpression"); 
		set.add("findLimit"); 
		set.add("caseSensitiveOverride"); 
		return  set;
	} 
	 
	public boolean hasMember(final String name) {
		return keySet().contains(name);
	}

}

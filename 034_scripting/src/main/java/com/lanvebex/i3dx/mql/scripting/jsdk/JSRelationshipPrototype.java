/*
 * Exposes relationship creation and bulk select-fetching to Nashorn scripts; JSRequire registers
 * it as the "Relationship" global. A script's `new Relationship(id)` goes through newObject, which
 * builds a JSRelationship bound to this prototype's context. A script's `Relationship.fetch(ids,
 * fields)` goes through getMember, which hands back a callable that runs fetch. fetch issues one
 * getSelectRelationshipData call and wraps each row as a JSRelationshipWithSelect that shares this
 * prototype. Failures in newObject and in the script-facing fetch are logged and come back as null
 * rather than as script errors.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.HashSet;
import java.util.Set;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptUtils;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectList;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSRelationshipPrototype  extends AbstractJSObject {

	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSRelationshipPrototype.class);

	final Context _context;
	
	  public JSRelationshipPrototype(Context ct){
		 _context = ct;		 
	  }
	  
	@Override
	public JSRelationship<Relationship>   newObject(Object... args) {
		try {
		    if (null == args || args.length <= 0) {
		    	LOGGER.error("object is null or empty");
				throw new Exception("object is null or empty");
		    }
		    return JSRelationship.build(_context, (String)args[0],this);
		  
		} catch (Exception e) {		
			LOGGER.catching(e);		   
		}	
		return null;		
	}
	
	/**
	 * ids and fieldNames may be script arrays; ScriptUtils.convert turns them into String arrays.
	 * A null fieldNames is rejected before conversion, and empty results are rejected after it.
	 * For example, ids ["a","b"] with fields ["name"] make one database call and return an array
	 * of length 2.
	 */
	public JSRelationshipWithSelect[] fetch(final Object ids,final Object fieldNames ) throws MatrixException {
		
		if (null == fieldNames) { 
			LOGGER.error("Input object is null");
			throw new MatrixException("object or context are null");
		}
		String relIds[] = (String[])ScriptUtils.convert(ids, String[].class);
		String fields[] = (String[])ScriptUtils.convert(fieldNames, String[].class);
		if (null == fields || fields.length <= 0 || null == relIds || relIds.length <= 0) {
			LOGGER.error("input object is null or empty");
			throw new MatrixException("input object is null or empty");	        
		}
		StringList fl =new StringList(fields);
		JSRelationshipWithSelect[] bo= new JSRelationshipWithSelect[relIds.length];
		RelationshipWithSelectList res = Relationship.getSelectRelationshipData(_context, relIds, fl);
		for(int i = 0; i < res.size();i++) {
			bo[i]= new JSRelationshipWithSelect(_context,(RelationshipWithSelect)res.getElement(i),false,this);
		}
		return  bo;
	}
	
	@Override
	public	Set<String>  	keySet(){
		Set<String> set = new HashSet<>(1);
		set.add("fetch");
		return  set;
	} 
	
	public boolean hasMember(final String name) {
		return keySet().contains(name);
	}
	
	
	@Override
	public Object getMember(String name) {
		try {
			switch (name) {
			case "fetch":
				// The callable needs a non-null receiver and at least two arguments: the ids come
				// first and the field names second. A MatrixException is logged and the script
				// gets null.
				return  new AbstractJSObject() {
					@Override
					public  Object call(final Object  self, final Object... args){
						try {
							// fetch runs on this prototype whatever the receiver, so it also works
							// when a relationship instance hands fetch on to its prototype.
							JSRelationshipPrototype r = JSRelationshipPrototype.this;
							if (self == null ||  null == args || args.length <= 1) {
								throw  new MatrixException("Input object, query or context object are null");
							}
							final Object searchCondition = args[0];
							final Object fields = args[1]; 
							return r.fetch(searchCondition,fields);
						} catch (MatrixException  e) {
							LOGGER.catching(e);
							return  null;
						} 
					} 
				 };

			case "keySet":
				// The receiver must be a JSRelationshipPrototype for the cast to succeed.
				return  new AbstractJSObject() {
					public  Object call(final Object  self, final Object... args){
						try {
							if (self == null ) {
								throw  new MatrixException("Input object is null");
							}
							JSRelationshipPrototype r = (JSRelationshipPrototype)self;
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

}

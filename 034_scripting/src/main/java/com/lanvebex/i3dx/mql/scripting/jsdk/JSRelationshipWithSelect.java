/*
 * Gives scripts a relationship row that carries selected data, layered over JSRelationship.
 * origin, target and level are fixed properties, and any other name is looked up in the row's
 * select data before falling back to the parent class. The origin is wrapped as a plain
 * JSBusinessObject. The target is wrapped as a JSBusinessObjectWithSelect that inherits this row's
 * list flag.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSRelationshipWithSelect  extends JSRelationship<RelationshipWithSelect>  {
	
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSRelationshipWithSelect.class);
	/**
	 * When false, a select holding exactly one value returns that string; otherwise the whole
	 * StringList is returned. For example, values ["a"] give "a", while ["a","b"] give the list.
	 */
	private boolean _listSelect;

	JSRelationshipWithSelect(Context c,RelationshipWithSelect rws,boolean listSelect,JSRelationshipPrototype proto) throws MatrixException  {
		super(c,rws,proto);
	    _listSelect = listSelect;
	}
	
	@Override
	public Object    getMember(final String name){
		
		try {
			
			switch(name) {
			    case "origin" :
			    	// A missing end object, or one with a null or empty id, yields null instead of
			    	// a wrapper.
			    	if (null == getMatrixRel().getOrigin() ||  
			    		null == getMatrixRel().getOrigin().getObjectId() || getMatrixRel().getOrigin().getObjectId().isEmpty() 
			    		) {
			    		return null;
			    	}
			    	return new JSBusinessObject<>(getContext(),getMatrixRel().getOrigin(),new JSBusinessObjectPrototype(getContext()));
			
			    case "target" :
			    	if (null == getMatrixRel().getTarget() ||  
				    		null == getMatrixRel().getTarget().getObjectId() || getMatrixRel().getTarget().getObjectId().isEmpty() 
				    		) {
				    		return null;
				    	}
				    	return new  JSBusinessObjectWithSelect(getContext(),getMatrixRel().getTarget(),_listSelect,new JSBusinessObjectPrototype(getContext()));
				
			    // level is returned as a string, for example "1", not as a number.
			    case "level" : return  Short.toString( getMatrixRel().getLevel() );
				case "keySet":
					return  new AbstractJSObject() {
						public  Object call(final Object  self, final Object... args){
							try {
								if (self == null) {
									throw  new MatrixException("Input object is null");
								}
								JSRelationship r = (JSRelationship)self;
								return  r.keySet();
							} catch (MatrixException  e) {
								LOGGER.catching(e);
								return  null;
							} 
						} 
					 };
		     default:
		    	  // A null list means the name is not a select key, so lookup moves on to
		    	  // JSRelationship's members.
		    	  StringList sl = getMatrixRel().getSelectDataList(name);
		    	  if (sl == null) {
		    		  return super.getMember(name);
		    	  }
		    	  if (!_listSelect && sl.size() == 1) {
		    		  return sl.firstElement();
		    	  }
		    	  return sl;
			 } 
		}
		catch (MatrixException  e) {
			LOGGER.catching(e);
			return null;
		} 
	}	
	
	@Override
	public	Set<String>  	keySet(){
		// Merges the parent's keys, the three fixed properties and every select key, so hasMember
		// covers all names that getMember serves except "keySet".
		Vector v = getMatrixRel().getSelectKeys();
		Set<String>  setb = super.keySet();
		Set<String>   set = new HashSet<>(v.size() + setb.size() + 3);
		set.addAll(setb);
		set.add("origin");
		set.add("target");
		set.add("level");
		set.addAll(v);
		return  set;
	} 
	
	public boolean hasMember(final String name) {
		return keySet().contains(name);
	}

}

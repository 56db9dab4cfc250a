/*
 * Exposes the results of a select as script properties on top of the business object operations of
 * its base class. A member name that was selected returns its values, and any other name falls
 * back to the base class lookup. keySet merges the selected keys with the base keys. With
 * listSelect false, a key with exactly one value is returned as that single string.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSBusinessObjectWithSelect extends JSBusinessObject<BusinessObjectWithSelect>{

	/**
	 * When true, values stay lists even when there is only one.
	 */
	private boolean _listSelect;
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSBusinessObjectWithSelect.class);
	
	JSBusinessObjectWithSelect(Context context, BusinessObjectWithSelect bo, boolean listSelect, JSBusinessObjectPrototype proto)
			throws MatrixException {
		super(context, bo, proto);
		_listSelect = listSelect;
	}

	@Override
	public Object getMember(String name) {
		try{
			// keySet is checked first, so a selected key with the same name cannot hide it.
			if ("keySet".equals(name)){
				return new  AbstractJSObject() {
		              @Override
		              public Object call(Object thiz, Object... args) {
		                try{
		                	if(thiz == null)
		                    {
		              		  	throw new MatrixException("Input object is null");
		                    }
		                	JSBusinessObjectWithSelect jsBusinessObjectWithSelect = (JSBusinessObjectWithSelect)thiz;
		                	return jsBusinessObjectWithSelect.keySet();
		                }catch(MatrixException ex)
		                {
		                	LOGGER.catching(ex);
		                	return null;
		                }
		            }
           };
			} else {
				BusinessObjectWithSelect boinfo = this.getMatrixBO();
				// A null list means the name was not selected, so the lookup falls through to the
				// operations and prototype members. With listSelect false, ["Released"] returns
				// "Released", ["a","b"] returns the list, and an empty list is returned as is.
				StringList value = boinfo.getSelectDataList(name);
				// check if the property exists for business object, otherwise call base class's getMember
				if(value == null)
				    return super.getMember(name);
				if(!_listSelect && value.size() == 1)
					return value.firstElement();
				return value;
			}
		}catch(Exception ex)
		{
			LOGGER.catching(ex);
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Set<String> keySet() {
		Vector<?> keys = this.getMatrixBO().getSelectKeys();
		Set<String> keySet = super.keySet();
		Set<String> keys1 = new HashSet<String>(keys.size()	+ keySet.size());
		keys1.addAll(keySet);
		// Select keys are assumed to be strings; the cast is unchecked.
		keys1.addAll((Collection<? extends String>) keys);
		return keys1;
	}

	@Override
	public boolean hasMember(String name) {
		Set<String> keys = this.keySet();
		return keys.contains(name);
	}
}

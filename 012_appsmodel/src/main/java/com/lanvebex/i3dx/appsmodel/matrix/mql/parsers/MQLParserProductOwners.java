/*
 * Reads product owners: each MQLEntryProductOwners entry parses to a HashMap of Person maps keyed
 * by strings, which getResult returns.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.model.Person;

import java.util.HashMap;
import java.util.Map;

public class MQLParserProductOwners extends MQLParser{

	private Map<String,Map<String,Person>> map;
	
	public MQLParserProductOwners() {
		this.map = new HashMap<>();
	}
	
	public Map<String,Map<String,Person>> getResult(){
		return this.map;
	}
	
	@Override
	protected MQLEntry readEntry(String s) {
		return new MQLEntryProductOwners(s);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handleEntry(Object obj) throws MQLException {
		if(obj!= null) {
			if(obj instanceof HashMap<?,?>) {
				// Replaces the map rather than merging, so only the last entry's map is kept; the
				// key and value types are assumed, not checked.
				this.map = (Map<String, Map<String, Person>>) obj;
			}else {
				throw new MQLException("Required object of type "+ HashMap.class + " found "+obj.getClass());
			}
		}else {
			throw new MQLException("handleEntry called with null object");
		}
	}

}

/*
 * Creates an MQLEntryRelationshipFromTo for each header line and appends each resulting
 * relationship, with its ends filled in, to a list in entry order.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import java.util.ArrayList;
import java.util.List;

/** 
 * Parses relationships together with the business objects at their from / to ends.
 */
public class MQLParserRelationshipFromTo extends MQLParser {

	/**
	 * Never cleared, so repeated parse calls on one instance accumulate.
	 */
	List<IRelationship> relationships;

	public MQLParserRelationshipFromTo() {
		relationships = new ArrayList<>();
	}

	public List<IRelationship> getResult(){
		return this.relationships;
	}

	@Override
	protected MQLEntry readEntry(String s) {
		return new MQLEntryRelationshipFromTo(s);
	}

	@Override
	protected void handleEntry(Object obj) throws MQLException {
		// Null or a non-IRelationship throws MQLException, stopping the parse; earlier
		// relationships stay in the list.
		if(obj!= null) {
			if(!(obj instanceof IRelationship)) {
				throw new MQLException("Required object of type "+ IRelationship.class + " found "+obj.getClass());
			}
			this.relationships.add((IRelationship) obj);
		}else {
			throw new MQLException("handleEntry called with null object");
		}
	}
}

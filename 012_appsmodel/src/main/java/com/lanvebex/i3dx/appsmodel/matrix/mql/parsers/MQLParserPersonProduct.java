/*
 * Combines the Assignation parsed from each MQLEntryPersonProduct entry into one Assignation
 * created with the parser.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

public class MQLParserPersonProduct extends MQLParser {
	
	/**
	 * Final, so getResult returns the same object across parse calls and each call merges into it.
	 */
	private final Assignation assignation;

	public MQLParserPersonProduct() {
		this.assignation = new Assignation();
	}

	public Assignation getResult() {
		return this.assignation;
	}

	@Override
	protected MQLEntry readEntry(String name) {
		return new MQLEntryPersonProduct(name);
	}

	@Override
	protected void handleEntry(Object obj) throws MQLException {
		// Null or any other type throws MQLException and ends the parse.
		if (obj != null) {
			if (obj instanceof Assignation) {
				this.assignation.merge((Assignation) obj);
			} else {
				throw new MQLException("Required object of type " + Assignation.class + " found " + obj.getClass());
			}
		} else {
			throw new MQLException("handleEntry called with null object");
		}
	}

}

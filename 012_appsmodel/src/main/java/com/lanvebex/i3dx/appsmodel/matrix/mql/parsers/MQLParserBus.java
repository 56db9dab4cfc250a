/*
 * Gathers the business objects parsed from MQLEntryBus entries into a list, in entry order, which
 * getResult returns after parse.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQLParserBus extends MQLParser {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(MQLParserBus.class);
	
	/**
	 * Never cleared, so a second parse on the same instance appends to the earlier results.
	 */
	private List<IBusinessObject> bos = new ArrayList<>();

	public List<IBusinessObject> getResult(){
		return this.bos ;
	}

	@Override
	protected MQLEntry readEntry(String name) {
		return new MQLEntryBus(name);
	}

	@Override
	protected void handleEntry(Object obj) throws MQLException {
		// A null entry is logged and skipped, whereas an object that is not a business object
		// stops the parse with MQLException.
		if (obj != null) {
			if (!(obj instanceof IBusinessObject)) {
				throw new MQLException("Required object of type " + IBusinessObject.class + " found " + obj.getClass());
			}
			this.bos.add((IBusinessObject) obj);
		} else {
			LOGGER.warn("handleEntry called with null object");
		}
	}



}

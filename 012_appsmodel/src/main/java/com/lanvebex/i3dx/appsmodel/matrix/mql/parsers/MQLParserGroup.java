/*
 * Reads group members: each MQLEntryGroup entry parses to a set of strings, which getResult
 * returns.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import java.util.HashSet;
import java.util.Set;

public class MQLParserGroup extends MQLParser {
	
	public Set<String> members;

	public MQLParserGroup() {
		members = new HashSet<>();
	}

	public Set<String> getResult() {
		return this.members;
	}

	@Override
	protected MQLEntry readEntry(String name) {
		return new MQLEntryGroup(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void handleEntry(Object obj) throws MQLException {
		if (obj != null) {
			if (obj instanceof Set) {
				// The set replaces members instead of being added, so with entries {a, b} then {c}
				// the result is {c}.
				this.members = (Set<String>) obj;
			} else {
				throw new MQLException("Required object of type " + Set.class + " found " + obj.getClass());
			}
		} else {
			throw new MQLException("handleEntry called with null object");
		}
	}

}

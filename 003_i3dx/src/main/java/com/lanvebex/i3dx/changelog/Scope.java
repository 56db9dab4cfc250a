package com.lanvebex.i3dx.changelog;

import com.calnera.plmql.cmd.history.IPUserfact;

import java.util.LinkedList;
import java.util.List;

/**
 * Scope Class which holds the IPUserfacts that have been logged together
 */
public class Scope {
	
	private List<IPUserfact> userFacts;
	
	protected Scope() {
		// LinkedList gives cheap appends when the Scope starts empty.
		this.userFacts = new LinkedList<>();
	}

	/**
	 * The caller's list is stored as is, so addToScope modifies that list too.
	 */
	protected Scope(List<IPUserfact> iStlUserfacts) {
		this.userFacts = iStlUserfacts;
	}

	protected void addToScope(IPUserfact iUserfact){	
		this.userFacts.add(iUserfact);
	}

	/**
	 * This method is returning List of IPUserfacts stored in Scope object.
	 * @return A list of IPUserfacts.
	 */
	public List<IPUserfact> asList() {
		// Returns a copy, so changes made by the caller do not affect the Scope.
		return new LinkedList<>(this.userFacts);
	}
}

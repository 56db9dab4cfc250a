package com.lanvebex.i3dx.mql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * List of parameters.
 * 
 * To generate a list of keys, the method {@link #addVars(List)} adds the
 * values and returns their keys, e.g. " $1" for the first position. Passing
 * the list to {@link MQLServices#execute(String, List, short)} will add the
 * vars in run context.
 *
 * Example: List<String> myParameteres = new Parameters(); String keys =
 * myParameteres.addVars("value1","value2","value3"); //keys=" $1 $2 $3"
 */
public class Parameters extends ArrayList<String> {

	private static final long serialVersionUID = 57707912270432490L;

	/**
	 * Create an empty list.
	 */
	public Parameters() {
		super();
	}

	/**
	 * Create a list containing the arguments without modifying them.
	 */
	public Parameters(Collection<? extends String> c) {
		super(c);
	}

	/**
	 * Constructor for Parameters with list initialized to specified size
	 */
	public Parameters(int initialSize) {
		super(initialSize);
	}

	/**
	 * Constructor for Parameters with specified string array
	 */
	public Parameters(String[] vars) {
		// Copies the array, so later changes to it do not affect this list.
		super(Arrays.asList(vars));
	}

	/**
	 * Extends the list with specified statements without modifying them.
	 *
	 * @param vars
	 *            Strings of data
	 * @return list key prefixed with $
	 */
	public String addVars(String... vars) {
		return addVars(Arrays.asList(vars));
	}

	/**
	 * Extends the list with specified statements and separator without
	 * modifying them.
	 * 
	 * @param vars
	 *            Strings of data
	 * @return the keys prefixed with $, joined by the separator
	 */
	public String addVars(List<String> vars, char separator) {
		// Keys use the list size after each add, so numbering continues from existing entries. For
		// example, with 2 entries, adding "a","b" returns " $3 $4".
		final StringBuilder keySb = new StringBuilder();
		// The leading space is always written, even for an empty vars, which returns " " and
		// leaves the list unchanged.
		keySb.append(' ');
		boolean isFirst = true;
		for (String var : vars) {
			// Values are stored as given; duplicates get their own key, and null entries are kept.
			super.add(var);
			// for writing separator method
			if (isFirst) {
				isFirst = false;
			} else {
				keySb.append(separator);
			}
			keySb.append("$").append(super.size());
		}
		return keySb.toString();
	}


	/**
	 * Extends the list with specified statements without modifying them using
	 * " " separator.
	 * 
	 * @param vars
	 *            Strings of data
	 * @return the keys prefixed with $, joined by spaces
	 */
	public String addVars(List<String> vars) {
		return addVars(vars, ' ');
	}

	/**
	 * Extends the list with specified statements and separator without
	 * modifying them.
	 * 
	 * @param vars
	 *            Strings of data
	 * @return list key prefixed with $
	 */
	public String addVars(String[] vars, char separator) {
		return addVars(Arrays.asList(vars), separator);
	}

}

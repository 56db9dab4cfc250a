/*
 * Holds a procedure's named input values and builds the positional argument list for an MQL
 * command, handing back $n placeholders to splice into the command text. The List methods work on
 * the positional list only, so the object can be passed wherever the argument list is expected.
 * get(Object) and getBoolean read the named values instead. isWhereClauseValid checks that a where
 * expression has balanced quotes and brackets.
 */
package com.lanvebex.i3dx.mql.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class Parameters implements List<String> {

	/**
	 * Named values from Proc, strings or deserialized objects, never changed in this class.
	 */
	private final Map<String, ? extends Object> _inputParams;

	// what has been correctly parsed and leads to commandline parameters
	private final List<String> _cmdParams = new ArrayList<String>();

	public Parameters(Map<String, ? extends Object> inputParams) {
		_inputParams = inputParams;
	}

	public Object get(Object varName) {
		return _inputParams.get(varName);
	}

	/**
	 * The first call returns " $1", the next " $2".
	 */
	public String addVar(String value) {
		_cmdParams.add(value);
		return " $" + _cmdParams.size();
	}

	public String addVars(List<String> values) {
		return addVars(values, " ");
	}

	/**
	 * With two values already held, adding three gives offset 3 and maxOffset 6, so the default
	 * separator yields " $3 $4 $5". An empty list adds nothing and returns a single space.
	 */
	public String addVars(List<String> values, String separator) {
		if (values.size() == 0) {
			return " ";
		}
		int offset = _cmdParams.size() + 1;
		int maxOffset = offset + values.size();
		_cmdParams.addAll(values);
		StringBuilder buf = new StringBuilder();
		buf.append(' ').append('$').append(offset);
		for (int i = offset + 1; i < maxOffset; i++) {
			buf.append(separator).append('$').append(i);
		}
		return buf.toString();
	}

	public boolean getBoolean(String varName) {
		return getBoolean(varName, false);
	}

	/**
	 * A missing name gives the default; otherwise only text equal to "true", ignoring case, is
	 * true, so "yes" is false. A value that is not a string fails the cast with
	 * ClassCastException.
	 */
	public boolean getBoolean(String varName, boolean defaultValue) {
		String s = (String) _inputParams.get(varName);
		if (s == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(s);
	}

	private enum WhereClauseState {
		NORMAL, IN_SQ, IN_DQ;
	}

	/**
	 * Scans once, tracking the quote state, a pending backslash and the bracket depth. Brackets
	 * inside quotes are ignored, and a backslash skips the next character in any state. For
	 * example "a == 'x(' && (b)" ends at depth 0 in NORMAL and passes, while "(a" ends at depth 1
	 * and fails. A null where throws NullPointerException.
	 */
	public boolean isWhereClauseValid(final String where) {
		WhereClauseState state = WhereClauseState.NORMAL;
		boolean escape = false;
		int depth = 0;
		for (int index = 0; index < where.length(); index++) {
			final char c = where.charAt(index);

			if (escape) {
				escape = false; // escaped, skip
			} else if (c == '\\') {
				// Activate escape
				escape = true;
			} else if (c == '"') {
				// " state machine
				if (state == WhereClauseState.NORMAL) {
					state = WhereClauseState.IN_DQ;
				} else if (state == WhereClauseState.IN_DQ) {
					state = WhereClauseState.NORMAL;
				}
			} else if (c == '\'') {
				// ' state machine switch only if NORMAL
				if (state == WhereClauseState.NORMAL) {
					state = WhereClauseState.IN_SQ;
				} else if (state == WhereClauseState.IN_SQ) {
					state = WhereClauseState.NORMAL;
				}
			} else if (c == '(') {
				if (state == WhereClauseState.NORMAL) {
					depth++;
				}
			} else if (c == ')') {
				if (state == WhereClauseState.NORMAL) {
					depth--;
					if (depth < 0) {
						// Count closed inexistant '('
						return false;
					}
				}
			}
		}
		// Valid only with balanced brackets, no trailing backslash and no open quote.
		return (depth == 0) && !escape && (state == WhereClauseState.NORMAL);
	}

	/**
	 * The List methods from here delegate to the positional list; inserting or removing through
	 * them shifts the values that earlier placeholders point to.
	 */
	@Override
	public void add(int index, String element) {
		_cmdParams.add(index, element);
	}

	@Override
	public boolean add(String e) {
		return _cmdParams.add(e);
	}

	@Override
	public boolean addAll(Collection<? extends String> c) {
		return _cmdParams.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends String> c) {
		return _cmdParams.addAll(index, c);
	}

	@Override
	public void clear() {
		_cmdParams.clear();
	}

	@Override
	public boolean contains(Object o) {
		return _cmdParams.contains(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return _cmdParams.containsAll(c);
	}

	@Override
	public boolean equals(Object o) {
		return _cmdParams.equals(o);
	}

	@Override
	public String get(int index) {
		return _cmdParams.get(index);
	}

	@Override
	public int indexOf(Object o) {
		return _cmdParams.indexOf(o);
	}

	@Override
	public boolean isEmpty() {
		return _cmdParams.isEmpty();
	}

	@Override
	public Iterator<String> iterator() {
		return _cmdParams.iterator();
	}

	@Override
	public int lastIndexOf(Object o) {
		return _cmdParams.lastIndexOf(o);
	}

	@Override
	public ListIterator<String> listIterator() {
		return _cmdParams.listIterator();
	}

	@Override
	public ListIterator<String> listIterator(int index) {
		return _cmdParams.listIterator(index);
	}

	@Override
	public String remove(int index) {
		return _cmdParams.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		return _cmdParams.remove(o);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return _cmdParams.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return _cmdParams.retainAll(c);
	}

	@Override
	public String set(int index, String element) {
		return _cmdParams.set(index, element);
	}

	@Override
	public int size() {
		return _cmdParams.size();
	}

	@Override
	public List<String> subList(int fromIndex, int toIndex) {
		return _cmdParams.subList(fromIndex, toIndex);
	}

	@Override
	public Object[] toArray() {
		return _cmdParams.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return _cmdParams.toArray(a);
	}

	/**
	 * Joins values with commas and no spaces, so ["a","b"] gives "a,b"; the last comma is cut off,
	 * and an empty list gives "".
	 */
	@Override
	public String toString() {
		String s = null;
		if (!_cmdParams.isEmpty()) {
			final StringBuffer buf = new StringBuffer();
			for (final String o : _cmdParams) {
				buf.append(o);
				buf.append(',');
			}
			s = buf.substring(0, buf.length() - 1);
		} else {
			s = "";
		}
		return s;
	}
}

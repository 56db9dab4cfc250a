/*
 * Holds a map of named request parameters next to a positional list of command parameters that an
 * MQL statement refers to as $1, $2 and so on. addVar and addVars append values and return the
 * matching placeholder text to splice into the statement. Because the object is itself a
 * List<String>, it can be passed wherever a parameter list is taken, such as JSXmql.execute. All
 * List methods act on the positional list only, never on the named map. isWhereClauseValid
 * separately checks that quotes and parentheses in a string are balanced.
 */
package com.lanvebex.i3dx.xmql.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/*
 * This class has two roles:
 *  - act as the map of parameters provided by the http endpoint.
 *  - build a list of parameters to be later provided exec call.
 */

public class Parameters implements List<String> {

    /**
     * Kept as given, not copied; read by get(String) and getBoolean.
     */
    private final Map<String,String> _inputParams;
    /**
     * The value at index i is the one the statement refers to as $(i+1).
     */
    private final List<String>       _cmdParams = new ArrayList<>();

    //--------------------------------------------------------------------------
    public Parameters(Map<String,String> map) {
        _inputParams = map;
    }

    //--------------------------------------------------------------------------
    public String get(String name) {
        return _inputParams.get(name);
    }

    //--------------------------------------------------------------------------
    public String addVar(String paramValue) {
        // Example: on an empty list, addVar("x") stores x at index 0 and returns " $1"; the
        // leading space lets the result be appended straight after earlier statement text.
        _cmdParams.add(paramValue);
        return " $" + _cmdParams.size();
    }

    //--------------------------------------------------------------------------
    public String addVars(List<String> paramValues) {
        // Example: with 2 values already stored and 3 new ones, minIdx is 3 and maxIdx 6, giving "
        // $3 $4 $5"; an empty list adds nothing and returns "".
        int minIdx = _cmdParams.size() + 1;
        int maxIdx = minIdx + paramValues.size();
        _cmdParams.addAll(paramValues);
        StringBuilder varList = new StringBuilder();
        for ( int i = minIdx; i < maxIdx; ++i ) {
            varList.append(" $").append(i);
        }
        return varList.toString();
    }

    //--------------------------------------------------------------------------
    public boolean getBoolean(String name) {
        return getBoolean(name, false);
    }

    //--------------------------------------------------------------------------
    public boolean getBoolean(String name, boolean defValue) {
        // A missing name gives defValue; any present value other than "true" in any letter case
        // gives false, e.g. "yes" gives false.
        String val = _inputParams.get(name);
        return ( val == null ? defValue : Boolean.parseBoolean(val) );
    }

    //--------------------------------------------------------------------------
    private enum WhereClauseCheckState {
        /**
         * IN_SQ_DQ is a double-quoted part inside a single-quoted one, IN_DQ_SQ the reverse; no
         * deeper nesting is tracked.
         */
        NORMAL, IN_SQ, IN_DQ, IN_SQ_DQ, IN_DQ_SQ
    };

    //--------------------------------------------------------------------------
    public boolean isWhereClauseValid(String str) {
        // Scans left to right and returns true only when every quote is closed, parentheses
        // outside quotes never go below zero and end at zero, and the string does not end on an
        // unpaired backslash; a backslash skips the next character, whatever it is. An empty
        // string passes.
        int  parlev         = 0;
        boolean escapping   = false;
        WhereClauseCheckState state = WhereClauseCheckState.NORMAL;
        for (int pos = 0; pos < str.length(); ++pos) {
            char c = str.charAt(pos);
            if (escapping) {
                escapping = false; // escape everything : \, ", ', (, ), ...
            } else if ( c == '\\' ) {
                escapping = true;
            } else {
                if ( c == '"' ) {
                    if (state == WhereClauseCheckState.NORMAL) {
                        state = WhereClauseCheckState.IN_DQ;
                    } else if (state == WhereClauseCheckState.IN_SQ) {
                        state = WhereClauseCheckState.IN_SQ_DQ;
                    } else if (state == WhereClauseCheckState.IN_DQ) {
                        state = WhereClauseCheckState.NORMAL;
                    } else if (state == WhereClauseCheckState.IN_SQ_DQ) {
                        state = WhereClauseCheckState.IN_SQ;
                    } else {
                        // Inside a nested part, an unescaped quote of the outer kind is rejected:
                        // in 'a"b'c"' the second single quote comes in IN_SQ_DQ and the check
                        // fails.
                        return false;
                    }
                } else if ( c == '\'') {
                    if (state == WhereClauseCheckState.NORMAL) {
                        state = WhereClauseCheckState.IN_SQ;
                    } else if (state == WhereClauseCheckState.IN_DQ) {
                        state = WhereClauseCheckState.IN_DQ_SQ;
                    } else if (state == WhereClauseCheckState.IN_SQ) {
                        state = WhereClauseCheckState.NORMAL;
                    } else if (state == WhereClauseCheckState.IN_DQ_SQ) {
                        state = WhereClauseCheckState.IN_DQ;
                    } else {
                        return false;
                    }
                } else if ( c == '(' ) {
                    // Parentheses in any quoted part are ignored, so name == "(" passes.
                    if ( state == WhereClauseCheckState.NORMAL ) {
                        ++parlev;
                    }
                } else if ( c == ')' ) {
                    if ( state == WhereClauseCheckState.NORMAL ) {
                        // Order matters, not just counts: "a) (b" fails at the first ) because the
                        // level drops to -1.
                        if (--parlev < 0) {
                            return false;
                        }
                    }
                }
            }
        }
        return ( parlev == 0 && ! escapping && state == WhereClauseCheckState.NORMAL );
    }

    //==========================================================================
    // List interface delegation
    //==========================================================================

    @Override
    public void add(int index, String element) {
        // This and every List method below forward to _cmdParams, so size, iteration and indexing
        // see only the command parameters.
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
        // Compares only the positional list with o, so a Parameters equals a plain list holding
        // the same values in the same order.
        return _cmdParams.equals(o);
    }

    @Override
    public String get(int index) {
        // Indexes the positional list, while get(String) reads the named map, so the two overloads
        // look at different data.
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
        // The returned view is backed by _cmdParams, so changes through it change this object's
        // parameters.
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

}

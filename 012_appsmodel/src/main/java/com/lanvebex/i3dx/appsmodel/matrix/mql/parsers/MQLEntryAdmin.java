/*
 * Parses admin entries (group, person, product, query or set headers) by passing each property
 * line, in order, to parseProperty and then returning null. Business object and relationship
 * headers, including relationship-only ones, are rejected with an MQLException, so this parser is
 * meant only for admin output.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import java.util.Iterator;

public class MQLEntryAdmin extends MQLEntry {

    public MQLEntryAdmin(String text) {

        super(text);
    }

    @Override
    protected Object parseBusinessobject(String type, String name, String revision) throws MQLException {

        throw new MQLException("Impossible to handle business objects using MQLEntryAdmin parser");

    }

    @Override
    protected Object parseRelationship(String n, String rel, String direction, String type, String name, String rev) throws MQLException {

        throw new MQLException("Impossible to handle relationship objects using MQLEntryAdmin parser");
    }

    @Override
    protected Object parseAdmin(String type, String name, String user) throws MQLException {

        // Properties are visited in the order addProperty received them.
        Iterator<MQLProperty> it = properties.iterator();

        while (it.hasNext()) {

            MQLProperty prop = it.next();

            parseProperty(prop);
        }

        return null;
    }

    @Override
    protected void parseProperty(MQLProperty prop) throws MQLException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected Object parseRelationshipBis(String type) throws MQLException {

        throw new MQLException("Impossible to handle relationship objects using MQLEntryAdmin parser");

    }


}

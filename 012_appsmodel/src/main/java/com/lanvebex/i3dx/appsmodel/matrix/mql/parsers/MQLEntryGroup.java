/*
 * Builds the set of member logins for one group admin entry. parseAdmin accepts only the "group"
 * type and stores the group name. It then passes each inherited property to parseProperty, which
 * adds the value of every field whose first token is a bare "person". The returned set is the same
 * instance held in the field. Business object and relationship entries are refused with an
 * MQLException.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQLEntryGroup extends MQLEntry {

    /**
     * Set by parseAdmin before the properties are walked; parseProperty adds members only while
     * this is non-null.
     */
    private String group = null;

    // Value is people's login
    private final Set<String> members = new HashSet<>();

    public MQLEntryGroup(final String sentence) {
        super(sentence);
    }

    @Override
    protected Object parseBusinessobject(final String type, final String name, final String revision) throws MQLException {
        throw new MQLException("Impossible to handle business objects using MQLEntryGroup parser");
    }

    @Override
    protected Object parseRelationship(final String type, final String name, final String fromTo, final String toType, final String toName, final String toRevision) throws MQLException {
        throw new MQLException("Impossible to handle relationship objects using MQLEntryGroup parser");
    }

    @Override
    protected Object parseAdmin(final String type, final String name, final String revision) throws MQLException {
        // The name is stored before the loop, so every person field below finds a non-null group;
        // any other admin type ends in the exception.
        if (type.equals("group")) {
            group = name;
            for (MQLProperty mqlProperty : properties) {
                parseProperty(mqlProperty);
            }
            return members;
        }
        throw new MQLException("MQLEntryGroup can only handle group admin entries");
    }

    @Override
    protected void parseProperty(final MQLProperty mqlProperty) throws MQLException {
        Logger log = LoggerFactory.getLogger(MQLEntryGroup.class);
        // Properties that are not fields, and fields with no tokens, add nothing and log nothing.
        if (mqlProperty.isField()) {
            Iterator tokens = mqlProperty.tokenIterator();
            if (tokens.hasNext()) {
                //check first token
                MQLPropertyToken token = (MQLPropertyToken) tokens.next();
                // Only the first token is read; "person[x]" is rejected for its brackets, as is
                // any other keyword, and later tokens are never looked at.
                if (token.hasBrackets() || !token.token().equals("person")) {
                    log.warn("Cannot handle token {}", token.token());
                } else if (group != null) {
                    //this is the person
                    members.add(mqlProperty.getValue());
                } else {
                    log.warn("Try to add member {} to group but group name is null", mqlProperty.getValue());
                }
            }
        }
    }

    @Override
    protected Object parseRelationshipBis(final String s) throws MQLException {
        throw new MQLException("Impossible to handle relationship objects using MQLEntryGroup parser");
    }
}

/*
 * Builds a Relationship from one relationship entry and fills it from the entry's fields.
 * parseRelationship creates the relationship and puts a business object made from the given type,
 * name and revision on the side named by fromTo, with an empty one on the other side. It then runs
 * parseProperty on each inherited property; admin and business object entries raise an
 * MQLException. parseProperty routes each field by its first token: relationship-level keys set
 * values on the relationship, and a bare from or to followed by a second token writes the value
 * into that end's business object. parseProperty relies on parseRelationship having created the
 * relationship first.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Relationship;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQLEntryRelationship extends MQLEntry {

    /**
     * Replaced on each parseRelationship call; parseProperty writes into it without a null check.
     */
    private IRelationship relationship = null;

    public MQLEntryRelationship(final String sentence) {
        super(sentence);
    }

    @Override
    protected Object parseBusinessobject(final String type, final String name, final String revision) throws MQLException {
        throw new MQLException("Impossible to handle business objects using MQLEntryRelationship parser");
    }

    @Override
    protected Object parseRelationship(final String type, final String name, final String fromTo, final String toType, final String toName, final String toRevision) throws MQLException {
        relationship = new Relationship(name);
        // Only the exact value "from" puts the described object on the from end; any other value
        // puts it on the to end.
        if (fromTo.equals("from")) {
            relationship.setFromBusinessobject(new BusinessObject(toType, toName, toRevision));
            // The opposite end gets an empty BusinessObject, so that from or to fields for that
            // side have an object to write into, since parseProperty calls setters on either end
            // without a null check.
            relationship.setToBusinessobject(new BusinessObject());
        } else {
            relationship.setFromBusinessobject(new BusinessObject());
            relationship.setToBusinessobject(new BusinessObject(toType, toName, toRevision));
        }
        // The ends must exist before this loop, because from and to fields read them through the
        // getters.
        for (MQLProperty property : properties) {
            parseProperty(property);
        }
        return relationship;
    }

    @Override
    protected Object parseAdmin(final String type, final String name, final String revision) throws MQLException {
        throw new MQLException("Impossible to handle admin objects using MQLEntryRelationship parser");
    }

    @Override
    protected void parseProperty(final MQLProperty mqlProperty) throws MQLException {
        Logger log = LoggerFactory.getLogger(MQLEntryRelationship.class);
        if (mqlProperty.isField()) {
            // The iterator is typed here, so the tokens need no cast.
            Iterator<MQLPropertyToken> tokens = mqlProperty.tokenIterator();
            if (tokens.hasNext()) {
                MQLPropertyToken token = tokens.next();
                // Only the first token decides the target; a second token is read only for a bare
                // from or to.
                switch (token.beforeBrackets()) {
                    case "id":
                        relationship.setId(mqlProperty.getValue());
                        break;
                    case "type":
                        relationship.setType(mqlProperty.getValue());
                        break;
                    case "name":
                        relationship.setType(mqlProperty.getValue());
                        break;
                    case "originated":
                    case "originated.generic":
                        // A null or empty value is skipped, so a value already set is not
                        // overwritten with a blank; the modified case below follows the same rule.
                        if (mqlProperty.getValue() != null && !mqlProperty.getValue().isEmpty()) {
                            relationship.setCreated(mqlProperty.getValue());
                        }
                        break;
                    case "modified":
                    case "modified.generic":
                        if (mqlProperty.getValue() != null && !mqlProperty.getValue().isEmpty()) {
                            relationship.setModified(mqlProperty.getValue());
                        }
                        break;
                    case "attribute":
                        if (token.hasBrackets()) {
                            // Only a bracketed attribute is stored, under the bracket text as its
                            // name; resetUpdatedAttributes is called right after each set.
                            relationship.setAttribute(token.inBrackets(), mqlProperty.getValue());
                            relationship.resetUpdatedAttributes();
                        }
                        break;
                    case "from":
                    case "to":
                        // A bracketed from or to is dropped without a log, unlike an unknown first
                        // token, which is logged below.
                        if (!token.hasBrackets()) { //not something like from[test]
                            IBusinessObject bo;
                            // Both ends are non-null here because parseRelationship set them
                            // before the properties were parsed.
                            if (token.token().equals("from")) {
                                bo = relationship.getFromBusinessobject();
                            } else {
                                bo = relationship.getToBusinessobject();
                            }
                            // A bare from or to with no second token does nothing.
                            if (tokens.hasNext()) {//check second token
                                token = tokens.next();
                                // Example: tokens to and then name with value X call setName(X) on
                                // the to end; from and then current set the current value on the
                                // from end.
                                switch (token.beforeBrackets()) {
                                    case "id":
                                        bo.setId(mqlProperty.getValue());
                                        break;
                                    case "type":
                                        bo.setType(mqlProperty.getValue());
                                        break;
                                    case "name":
                                        bo.setName(mqlProperty.getValue());
                                        break;
                                    case "description":
                                        bo.setDescription(mqlProperty.getValue());
                                        break;
                                    case "revision":
                                        bo.setRevision(mqlProperty.getValue());
                                        break;
                                    case "current":
                                        bo.setCurrent(mqlProperty.getValue());
                                        break;
                                    case "policy":
                                        bo.setPolicy(mqlProperty.getValue());
                                        break;
                                    case "originated":
                                    case "originated.generic":
                                        // As at the relationship level, an empty or null date
                                        // value leaves the end's existing value unchanged.
                                        if (mqlProperty.getValue() != null && !mqlProperty.getValue().isEmpty()) {
                                            bo.setCreated(mqlProperty.getValue());
                                        }
                                        break;
                                    case "modified":
                                    case "modified.generic":
                                        if (mqlProperty.getValue() != null && !mqlProperty.getValue().isEmpty()) {
                                            bo.setModified(mqlProperty.getValue());
                                        }
                                        break;
                                    case "attribute":
                                        // attribute[A] after from or to stores the value under A
                                        // on that end, followed by a reset on the same object.
                                        if (token.hasBrackets()) {
                                            bo.setAttribute(token.inBrackets(), mqlProperty.getValue());
                                            bo.resetUpdatedAttributes();
                                        }
                                        break;
                                    default:
                                        // An unknown second token is logged with the whole field,
                                        // and the loop goes on to the next property.
                                        log.error("Cannot handle field " + mqlProperty.getField());
                                }
                            }
                        }
                        break;
                    default:
                        // An unknown first token is logged with the whole field; no exception is
                        // thrown.
                        log.error("Cannot handle field " + mqlProperty.getField());
                }
            }
        }
    }

    @Override
    protected Object parseRelationshipBis(final String s) throws MQLException {
        throw new MQLException("Impossible to handle relationship objects using MQLEntryRelationship parser");
    }
}

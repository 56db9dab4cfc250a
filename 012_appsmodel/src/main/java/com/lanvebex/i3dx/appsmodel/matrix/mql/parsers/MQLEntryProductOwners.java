/*
 * Collects the owners of one product, grouped by location. Fields led by person or casualhour go
 * under the key "OnPremise", and fields led by onlineinstance[I] go under I. parseAdmin rejects
 * person entries, notes a product name and passes each inherited property to parseProperty.
 * parseProperty walks the field's tokens, gets or creates the inner map for the location, and asks
 * the BusinessObjectFactory singleton for a Person the first time a login appears in that map.
 * Later fields for the same login set its name and email on that same Person object. The whole
 * nested map is returned.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.BusinessObjectFactory;
import com.lanvebex.i3dx.appsmodel.model.Person;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQLEntryProductOwners extends MQLEntry {
    /*
    Key is the online instance ("OnPremise" for on-premise owners),
    value maps each person login to its Person.
     */
    private final Map<String, Map<String, Person>> map = new HashMap<>();
    private String product = null;

    public MQLEntryProductOwners(final String s) {
        super(s);
    }

    @Override
    protected Object parseBusinessobject(final String type, final String name, final String revision) throws MQLException {
        throw new MQLException("Impossible to handle business objects using MQLEntryProductOwners parser");
    }

    @Override
    protected Object parseRelationship(final String type, final String name, final String fromTo, final String toType, final String toName, final String toRevision) throws MQLException {
        throw new MQLException("Impossible to handle relationship objects using MQLEntryProductOwners parser");
    }

    @Override
    protected Object parseAdmin(final String type, final String name, final String revision) throws MQLException {
        // A person entry fails at once; a type other than person or product sets no name but still
        // has its properties parsed.
        switch (type) {
            case "person":
                throw new MQLException("Impossible to handle person admin objects using MQLEntryProductOwners parser");
            case "product":
                this.product = name;
                break;
        }
        // Properties are handled in list order, so a later fullname or email for the same login
        // sets its values again on the shared Person.
        for (MQLProperty property : properties) {
            parseProperty(property);
        }
        // Returns the field itself, so the caller gets the same map that parseProperty filled.
        return map;
    }

    @Override
    protected void parseProperty(final MQLProperty mqlProperty) throws MQLException {
        Logger log = LoggerFactory.getLogger(MQLEntryProductOwners.class);
        // Properties that are not fields, and fields with no tokens, add nothing.
        if (mqlProperty.isField()) {
            Iterator tokens = mqlProperty.tokenIterator();

            if (tokens.hasNext()) {
                MQLPropertyToken token = (MQLPropertyToken) tokens.next();
                Map<String, Person> mapPerson;
                switch (token.beforeBrackets()) {
                    case "onlineinstance":
                        // A bare onlineinstance without brackets has no instance name, so the
                        // field is dropped without a log.
                        if (token.hasBrackets()) {
                            mapPerson = map.get(token.inBrackets());

                            if (mapPerson == null) {
                                mapPerson = new HashMap<>();
                                map.put(token.inBrackets(), mapPerson);
                            }

                            if (tokens.hasNext()) {
                                token = (MQLPropertyToken) tokens.next();
                                switch (token.beforeBrackets()) {
                                    case "person":
                                        Person p;
                                        // With person[L] the login comes from the brackets and the
                                        // value belongs to the next token's field; with a bare
                                        // person the value itself is the login.
                                        if (token.hasBrackets()) {
                                            p = mapPerson.get(token.inBrackets());
                                            if (p == null) {
                                                // The factory is called only when the login is
                                                // missing from this location's map, so each location
                                                // holds one Person per login; the same login under
                                                // another instance gets its own lookup.
                                                p = BusinessObjectFactory.getInstance().getPerson(token.inBrackets());
                                                mapPerson.put(token.inBrackets(), p);
                                            }

                                            // With person[L] and no third token, L is only
                                            // registered, with whatever the factory returned.
                                            if (tokens.hasNext()) {
                                                token = (MQLPropertyToken) tokens.next();
                                                switch (token.beforeBrackets()) {
                                                    case "fullname":
                                                        /**
                                                         * In this field, we have something like that :
                                                         * fullname=LASTNAME,Firstname
                                                         * We need to split it to obtain the firstName and the lastName.
                                                         */
                                                        final String split = ",";
                                                        // Example: "DOE,John" splits into two items, giving
                                                        // last name DOE and first name John. "DOE" without a
                                                        // comma, "A,B,C" with three items, or "DOE," (split
                                                        // drops the trailing empty item, leaving one) keep
                                                        // both names empty, while ",John" gives an empty
                                                        // last name and first name John.
                                                        String entry = mqlProperty.getValue();

                                                        // Both names are blanked before the checks, so a
                                                        // fullname that cannot be split clears any name an
                                                        // earlier field set.
                                                        p.setFirstName("");
                                                        p.setLastName("");
                                                        if (entry != null && !entry.isEmpty() && !entry.equals(split) && entry.contains(split)) {
                                                            String[] items = entry.split(split);
                                                            if (items.length == 2) {
                                                                p.setLastName(items[0]);
                                                                p.setFirstName(items[1]);
                                                            }
                                                        }
                                                        break;
                                                    case "email":
                                                        // The value is copied as given, with no check for
                                                        // empty.
                                                        p.setEmailAddress(mqlProperty.getValue());
                                                        break;
                                                    default:
                                                        // An unknown third token is only logged; the Person
                                                        // registered above stays in the map.
                                                        log.error("Cannot handle field {}", mqlProperty.getField());
                                                }
                                            }
                                        } else if (mapPerson.get(mqlProperty.getValue()) == null) {
                                            //Not a list of field, the value is the login of the member
                                            p = BusinessObjectFactory.getInstance().getPerson(mqlProperty.getValue());
                                            // Adds the login only if it is absent, so an existing
                                            // Person and the details already set on it are kept.
                                            mapPerson.put(mqlProperty.getValue(), p);
                                        }
                                        break;
                                    case "casualhour":
                                        // The bracketed count is not read; it only has to be
                                        // present, together with a following token. Otherwise
                                        // nothing is added beyond the instance map created above.
                                        if (token.hasBrackets() && tokens.hasNext()) {
                                            token = (MQLPropertyToken) tokens.next();
                                            switch (token.beforeBrackets()) {
                                                case "person":
                                                    Person casualPerson;
                                                    // Same rule as the plain person branch:
                                                    // casualhour[4] then person[L] registers L under the
                                                    // instance exactly as person[L] would.
                                                    if (token.hasBrackets()) {
                                                        casualPerson = mapPerson.get(token.inBrackets());
                                                        if (casualPerson == null) {
                                                            casualPerson = BusinessObjectFactory.getInstance().getPerson(token.inBrackets());
                                                            mapPerson.put(token.inBrackets(), casualPerson);
                                                        }
                                                        if (tokens.hasNext()) {
                                                            token = (MQLPropertyToken) tokens.next();
                                                            switch (token.beforeBrackets()) {
                                                                case "fullname":
                                                                    /**
                                                                     * In this field, we have something like that :
                                                                     * fullname=LASTNAME,Firstname
                                                                     * We need to split it to obtain the firstName and the lastName.
                                                                     */
                                                                    final String split = ",";
                                                                    String entry = mqlProperty.getValue();

                                                                    // Same blank-then-split rule as above: "DOE,John"
                                                                    // sets DOE and John, and anything that does not
                                                                    // split into exactly two items leaves both names
                                                                    // empty.
                                                                    casualPerson.setFirstName("");
                                                                    casualPerson.setLastName("");
                                                                    if (entry != null && !entry.isEmpty() && !entry.equals(split) && entry.contains(split)) {
                                                                        String[] items = entry.split(split);
                                                                        if (items.length == 2) {
                                                                            casualPerson.setLastName(items[0]);
                                                                            casualPerson.setFirstName(items[1]);
                                                                        }
                                                                    }
                                                                    break;
                                                                case "email":
                                                                    casualPerson.setEmailAddress(mqlProperty.getValue());
                                                                    break;
                                                                default:
                                                                    log.error("Cannot handle field {}", mqlProperty.getField());
                                                            }
                                                        }
                                                    } else if (mapPerson.get(mqlProperty.getValue()) == null) {
                                                        // Without brackets the value is the login, and it is
                                                        // added only when it is not already in the map.
                                                        casualPerson = BusinessObjectFactory.getInstance().getPerson(mqlProperty.getValue());
                                                        mapPerson.put(mqlProperty.getValue(), casualPerson);
                                                    }
                                                    break;
                                                // These four keywords match, reach the end of the
                                                // switch and do nothing, with no log message.
                                                case "user":
                                                case "login":
                                                case "role":
                                                case "email":
                                            }
                                        }
                                        break;
                                    default:
                                        log.error("Cannot handle field {}", mqlProperty.getField());
                                }
                            }
                        }
                        break;
                    // Same handling as the person branch under an instance, but always keyed
                    // "OnPremise", with that map created on first use.
                    case "person":
                        Person p;
                        mapPerson = map.get("OnPremise");
                        if (mapPerson == null) {
                            mapPerson = new HashMap<>();
                            map.put("OnPremise", mapPerson);
                        }

                        if (token.hasBrackets()) {
                            // person[L] looks L up in the "OnPremise" map and fetches it from the
                            // factory only when it is missing.
                            p = mapPerson.get(token.inBrackets());
                            if (p == null) {
                                p = BusinessObjectFactory.getInstance().getPerson(token.inBrackets());
                                mapPerson.put(token.inBrackets(), p);
                            }
                            if (tokens.hasNext()) {
                                token = (MQLPropertyToken) tokens.next();
                                switch (token.beforeBrackets()) {
                                    case "fullname":
                                        /**
                                         * In this field, we have something like that :
                                         * fullname=LASTNAME,Firstname
                                         * We need to split it to obtain the firstName and the lastName.
                                         */
                                        final String split = ",";
                                        String entry = mqlProperty.getValue();

                                        // Blank-then-split as above; for example "DOE,John" gives
                                        // last name DOE and first name John.
                                        p.setFirstName("");
                                        p.setLastName("");
                                        if (entry != null && !entry.isEmpty() && !entry.equals(split) && entry.contains(split)) {
                                            String[] items = entry.split(split);
                                            if (items.length == 2) {
                                                p.setLastName(items[0]);
                                                p.setFirstName(items[1]);
                                            }
                                        }
                                        break;
                                    case "email":
                                        p.setEmailAddress(mqlProperty.getValue());
                                        break;
                                    default:
                                        log.error("Cannot handle field {}", mqlProperty.getField());
                                }
                            }
                        } else if (mapPerson.get(mqlProperty.getValue()) == null) {
                            //Not a list of field, the value is the login of the member
                            p = BusinessObjectFactory.getInstance().getPerson(mqlProperty.getValue());
                            // A bare person makes the value the login; an existing entry is not
                            // replaced.
                            mapPerson.put(mqlProperty.getValue(), p);
                        }
                        break;
                    case "casualhour":
                        Map<String, Person> otherPerson;
                        // The "OnPremise" map is created before the bracket and token checks, so
                        // even a casualhour field that is then ignored leaves an empty "OnPremise"
                        // entry.
                        otherPerson = map.get("OnPremise");
                        if (otherPerson == null) {
                            otherPerson = new HashMap<>();
                            map.put("OnPremise", otherPerson);
                        }
                        // The bracketed count is not read here either; the field only needs
                        // brackets and a second token to go on.
                        if (token.hasBrackets() && tokens.hasNext()) {
                            token = (MQLPropertyToken) tokens.next();
                            switch (token.beforeBrackets()) {
                                case "person":
                                    Person casualPerson;
                                    if (token.hasBrackets()) {
                                        // casualhour[8] then person[L] registers L under
                                        // "OnPremise", the same as a plain person[L].
                                        casualPerson = otherPerson.get(token.inBrackets());
                                        if (casualPerson == null) {
                                            casualPerson = BusinessObjectFactory.getInstance().getPerson(token.inBrackets());
                                            otherPerson.put(token.inBrackets(), casualPerson);
                                        }
                                        if (tokens.hasNext()) {
                                            token = (MQLPropertyToken) tokens.next();
                                            switch (token.beforeBrackets()) {
                                                case "fullname":
                                                    /**
                                                     * In this field, we have something like that :
                                                     * fullname=LASTNAME,Firstname
                                                     * We need to split it to obtain the firstName and the lastName.
                                                     */
                                                    final String split = ",";
                                                    String entry = mqlProperty.getValue();

                                                    // Blank-then-split again: exactly two
                                                    // comma-separated items set last and first name;
                                                    // anything else leaves both empty.
                                                    casualPerson.setFirstName("");
                                                    casualPerson.setLastName("");
                                                    if (entry != null && !entry.isEmpty() && !entry.equals(split) && entry.contains(split)) {
                                                        String[] items = entry.split(split);
                                                        if (items.length == 2) {
                                                            casualPerson.setLastName(items[0]);
                                                            casualPerson.setFirstName(items[1]);
                                                        }
                                                    }
                                                    break;
                                                case "email":
                                                    casualPerson.setEmailAddress(mqlProperty.getValue());
                                                    break;
                                                default:
                                                    log.error("Cannot handle field {}", mqlProperty.getField());
                                            }
                                        }
                                    } else if (otherPerson.get(mqlProperty.getValue()) == null) {
                                        // Without brackets the value is the login, added only when
                                        // missing from the "OnPremise" map.
                                        casualPerson = BusinessObjectFactory.getInstance().getPerson(mqlProperty.getValue());
                                        otherPerson.put(mqlProperty.getValue(), casualPerson);
                                    }
                                    break;
                                // Here these keywords fall through to the default branch and are
                                // logged, along with any other second token.
                                case "user":
                                case "login":
                                case "role":
                                case "email":
                                default:
                                    log.error("Cannot handle field {}", mqlProperty.getField());
                            }
                        }
                        break;
                    default:
                        // An unknown first token is logged at error level, and parsing goes on
                        // with the next property.
                        log.error("Cannot handle field {}", mqlProperty.getField());
                }
            }
        }
    }

    @Override
    protected Object parseRelationshipBis(final String s) throws MQLException {
        throw new MQLException("Impossible to handle relationship objects using MQLEntryProductOwners parser");
    }
}

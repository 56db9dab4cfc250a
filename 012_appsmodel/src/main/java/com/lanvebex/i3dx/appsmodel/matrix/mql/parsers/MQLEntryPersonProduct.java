/*
 * Turns one person or product admin entry into an Assignation of licenses, keyed by owner login
 * and by location: "OnPremise" or a named online instance. parseAdmin records which side the entry
 * names and then passes each inherited property to parseProperty. parseProperty reads the field's
 * tokens left to right and adds one license for each pattern it recognises. A field led by
 * "product" is used only when the entry named a person, and one led by "person" only when it named
 * a product, so the entry's own name supplies the other half of the pair. The same Assignation is
 * returned on every call.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.collections.Assignation;
import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQLEntryPersonProduct extends MQLEntry {

    /**
     * Shared result: parseProperty adds to it and parseAdmin returns it, so licenses from every
     * property of the entry end up in one object.
     */
    private final Assignation assignation = new Assignation();
    /**
     * For a given entry parseAdmin sets at most one of these two; parseProperty tests which one is
     * non-null to decide whether the field value is a product or a person login.
     */
    private String person = null;
    private String product = null;

    public MQLEntryPersonProduct(final String sentence) {
        super(sentence);
    }

    @Override
    protected Object parseBusinessobject(final String type, final String name, final String revision) throws MQLException {
        throw new MQLException("Impossible to handle business objects using MQLEntryPersonProduct parser");
    }

    @Override
    protected Object parseRelationship(final String type, final String name, final String fromTo, final String toType, final String toName, final String toRevision) throws MQLException {
        throw new MQLException("Impossible to handle relationship objects using MQLEntryPersonProduct parser");
    }

    @Override
    protected Object parseAdmin(final String type, final String name, final String revision) throws MQLException {
        // Types other than "person" and "product" set neither name, so the properties are still
        // walked but every add below is skipped by its null check.
        switch (type) {
            case "person":
                person = name;
                break;
            case "product":
                product = name;
                break;
        }
        for (MQLProperty property : properties) {
            parseProperty(property);
        }
        return assignation;
    }

    @Override
    protected void parseProperty(final MQLProperty mqlProperty) throws MQLException {
        Logger log = LoggerFactory.getLogger(MQLEntryPersonProduct.class);
        if (mqlProperty.isField()) {
            log.debug("Parsing " + mqlProperty.getProperty());
            Iterator tokens = mqlProperty.tokenIterator();
            // Starts at -1 and is passed to a License only after a casualhour bracket or the
            // instance branch has overwritten it.
            int casualhours = -1;
            if (tokens.hasNext()) {
                MQLPropertyToken token = (MQLPropertyToken) tokens.next();
                // A first token that matches no case has no default branch and is ignored without
                // a log message.
                switch (token.beforeBrackets()) {
                    case "product":
                        // Example: on the entry for person L, a field whose first token is product
                        // with value X adds license X for L under "OnPremise".
                        if (person != null) {
                            assignation.add(person
                                    , "OnPremise"
                                    , new License(mqlProperty.getValue()));
                        }
                        break;
                    case "casualhour":
                        // Needs a bracketed count and a second token. For casualhour[8] followed
                        // by product with value X, the count is 8 and the person gets X with 8
                        // casual hours. A bracket that is not an integer makes Integer.parseInt
                        // throw a NumberFormatException, which is not caught here.
                        if (token.hasBrackets() && tokens.hasNext()) {
                            casualhours = Integer.parseInt(token.inBrackets());
                            token = (MQLPropertyToken) tokens.next();
                            switch (token.beforeBrackets()) {
                                case "product":
                                    if (person != null) {
                                        assignation.add(person
                                                , "OnPremise"
                                                , new License(mqlProperty.getValue(), casualhours));
                                    }
                                    break;
                                // Mirror case: on a product entry the value is a person's login,
                                // and that person gets the entry's product with the parsed hours.
                                case "person":
                                    if (product != null) {
                                        assignation.add(mqlProperty.getValue()
                                                , "OnPremise"
                                                , new License(product, casualhours));
                                    }
                                    break;
                            }
                        }
                        break;
                    case "person":
                        // On a product entry, a field led by person gives the login in its value,
                        // and that login gets the entry's product under "OnPremise".
                        if (product != null) {
                            assignation.add(mqlProperty.getValue()
                                    , "OnPremise"
                                    , new License(product));
                        }
                        break;
                    case "onlineinstance":
                        // Replaced by the bracket text before any add below, so no license is ever
                        // filed under the empty string.
                        String onlineinstance = "";

                        log.debug("onlineinstance here ");
                        if (token.hasBrackets() && tokens.hasNext()) {
                            onlineinstance = token.inBrackets();
                            log.debug("OI: {}", onlineinstance);
                            token = (MQLPropertyToken) tokens.next();
                            // Set to 0, so a license from this branch carries zero casual hours
                            // unless a casualhour token follows.
                            casualhours = 0;

                            switch (token.beforeBrackets()) {
                                case "product":
                                    if (person != null) {
                                        // Instance licenses are keyed by the instance name instead
                                        // of "OnPremise", and License receives the instance, the
                                        // hours and the flag true.
                                        assignation.add(person
                                                , onlineinstance
                                                , new License(mqlProperty.getValue(), onlineinstance, casualhours, true));
                                    }
                                    break;
                                case "person":
                                    // Only the product name goes into this License; the instance
                                    // is used just as the key it is filed under.
                                    if (product != null) {
                                        assignation.add(mqlProperty.getValue()
                                                , onlineinstance
                                                , new License(product));
                                    }
                                    break;
                                case "casualhour":
                                    log.debug("casualhour here");
                                    if (token.hasBrackets() && tokens.hasNext()) {
                                        casualhours = Integer.parseInt(token.inBrackets());
                                        token = (MQLPropertyToken) tokens.next();

                                        switch (token.beforeBrackets()) {
                                            case "product":
                                                if (person != null) {
                                                    assignation.add(person
                                                            , onlineinstance
                                                            , new License(mqlProperty.getValue(), onlineinstance, casualhours, true));
                                                }

                                                break;
                                            case "person":
                                                log.debug("person here");
                                                if (product != null) {
                                                    //Get the person linked to the license

                                                    log.debug("person here notnull");
                                                    assignation.add(mqlProperty.getValue()
                                                            , onlineinstance
                                                            , new License(product, onlineinstance, casualhours, true));
                                                }
                                                break;
                                        }
                                    }
                                    break;
                            }
                        }
                }
            }
        }
    }

    @Override
    protected Object parseRelationshipBis(final String s) throws MQLException {
        throw new MQLException("Impossible to handle relationship objects using MQLEntryPersonProduct parser");
    }
}

/*
 * Builds a Product from one product admin entry. parseAdmin creates the Product from the entry
 * name and then passes each inherited property to parseProperty, which writes into that object, so
 * parseProperty relies on parseAdmin having run first. Other admin types, business objects and
 * relationships raise an MQLException. Each field is routed by its first token: text fields are
 * copied, flag fields become true only for the exact value "TRUE", and derivative, dependency and
 * includedin values are added one per field.
 */
package com.lanvebex.i3dx.appsmodel.matrix.mql.parsers;

import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.admin.Product;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQLEntryProduct extends MQLEntry {

    /**
     * Replaced on every parseAdmin call; parseProperty dereferences it without a null check.
     */
    private Product product = null;

    public MQLEntryProduct(final String sentence) {
        super(sentence);
    }

    @Override
    protected Object parseBusinessobject(final String type, final String name, final String revision) throws MQLException {
        throw new MQLException("Impossible to handle business objects using MQLEntryProduct parser");
    }

    @Override
    protected Object parseRelationship(final String type, final String name, final String fromTo, final String toType, final String toName, final String toRevision) throws MQLException {
        throw new MQLException("Impossible to handle relationship objects using MQLEntryProduct parser");
    }

    @Override
    protected Object parseAdmin(final String type, final String name, final String revision) throws MQLException {
        if (type.equals("product")) {
            // Created before the loop because every case in parseProperty writes into this object.
            product = new Product(name);
            for (MQLProperty property : properties) {
                parseProperty(property);
            }
            return product;
        }
        throw new MQLException("MQLEntryProduct can only handle product admin entries");
    }

    @Override
    protected void parseProperty(final MQLProperty mqlProperty) throws MQLException {
        Logger log = LoggerFactory.getLogger(MQLEntryProduct.class);
        if (mqlProperty.isField()) {
            Iterator tokens = mqlProperty.tokenIterator();
            if (tokens.hasNext()) {
                MQLPropertyToken token = (MQLPropertyToken) tokens.next();
                // Only the first token is used, matched on the part before any brackets; later
                // tokens of the field are ignored.
                switch (token.beforeBrackets()) {
                    case "name":
                        // A "name" field is passed to setName after the constructor has already
                        // received the entry name.
                        product.setName(mqlProperty.getValue());
                        break;
                    case "title":
                        product.setTitle(mqlProperty.getValue());
                        break;
                    case "app":
                        // The comparison is exact and case-sensitive: "TRUE" gives true, while
                        // "true", "FALSE" or an empty value give false. The same rule holds for
                        // every flag below.
                        product.setApp(mqlProperty.getValue().equals("TRUE")); //then this is an app
                        break;
                    case "richclient":
                        product.setRichClient(mqlProperty.getValue().equals("TRUE")); //then this is a richclient
                        break;
                    case "webclient":
                        product.setWebClient(mqlProperty.getValue().equals("TRUE")); //then this is a webclient
                        break;
                    case "dynamic":
                        product.setDynamic(mqlProperty.getValue().equals("TRUE")); //then this is a dynamic product
                        break;
                    case "technical":
                        product.setTechnical(mqlProperty.getValue().equals("TRUE")); //then this is a technical product
                        break;
                    case "addon":
                        product.setAddon(mqlProperty.getValue().equals("TRUE")); //then this is an addon
                        break;
                    case "userexperience":
                        product.setUserexperience(mqlProperty.getValue().equals("TRUE")); //then this is an user experience product
                        break;
                    case "derivative":
                        // These three can appear several times; each field passes one value to an
                        // add method instead of a setter.
                        product.addDerivative(mqlProperty.getValue());
                        break;
                    case "dependency":
                        product.addDependency(mqlProperty.getValue());
                        break;
                    case "includedin":
                        product.addIncludedin(mqlProperty.getValue());
                        break;
                    default:
                        // An unknown first token only logs a warning, and the loop in parseAdmin
                        // goes on to the next property.
                        log.warn("MQLEntryProduct cannot handled token {}", token.token());
                }
            }
        }
    }

    @Override
    protected Object parseRelationshipBis(final String s) throws MQLException {
        throw new MQLException("Impossible to handle relationship objects using MQLEntryProduct parser");
    }
}

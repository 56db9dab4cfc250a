/*
 * Stand-in for the people administration's message catalog (com.lanvebex.vplmposadminservices.NLSCatalog):
 * the resource bundle of that name in the locale; a missing bundle or key gives the key itself
 * (see README: stubs/).
 */
package com.lanvebex.vplmposadminservices;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class NLSCatalog {

    private final ResourceBundle bundle;

    public NLSCatalog(String name, Locale locale) {
        ResourceBundle b;
        try {
            b = ResourceBundle.getBundle(name, locale == null ? Locale.getDefault() : locale);
        } catch (MissingResourceException e) {
            b = null;
        }
        bundle = b;
    }

    public String getMessage(String key) {
        try {
            return bundle == null ? key : bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}

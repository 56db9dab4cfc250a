/*
 * Script-side constructor for path queries. With no arguments it builds an empty query; with an
 * argument it builds a query configured from that script object. Failures are logged and the
 * script receives null.
 */
package com.lanvebex.i3dx.mql.scripting.jsdk;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class JSPathQueryPrototype extends AbstractJSObject {

    private static final XLogger LOGGER = XLoggerFactory.getXLogger(JSPathQueryPrototype.class);

    final Context _context;

    public JSPathQueryPrototype(Context context) {
        this._context = context;
    }

    @Override
    public JSPathQuery newObject(Object... args) {

        JSPathQuery query = null;

        try {

            // Default query
            if (null == args || args.length <= 0) {

                query = JSPathQuery.build(_context);
            } else {

                // Only the first argument is used. A null one makes build throw, and that is
                // logged here.
                query = JSPathQuery.build(_context, args[0]);
            }
        } catch (MatrixException e) {
            LOGGER.catching(e);
        }

        return query;
    }
}

package com.lanvebex.i3dx.mql.scripting.util;

import com.lanvebex.i3dx.mql.scripting.ContextWrapper;
import com.lanvebex.i3dx.util.AutoNamingServices;

import matrix.util.MatrixException;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.ScriptUtils;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Function to add to the scripts to autoname objects.
 *
 * Arguments: the context wrapper, the object type, then optionally the folder, the discipline,
 * the usage and the quantity of ids (default 1).
 *
 * @return the autoname ids
 */
public class Autoname extends AbstractJSObject {
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(Autoname.class);

    public Autoname() {
        // Nothing to do here
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public int[] call(Object thiz, Object... args) {
        ContextWrapper ctx = (ContextWrapper) args[0];
        String objName = (String) args[1];
        String plmType = "";
        String discipline = "";
        String usage = "";
        int qty = 1;
        // Optional arguments may be omitted or passed as null; both keep the empty-string default.
        if (args.length >= 3 && args[2] != null)
            plmType = (String) args[2];
        if (args.length >= 4 && args[3] != null)
            discipline = (String) args[3];
        if (args.length >= 5 && args[4] != null)
            usage = (String) args[4];
        if (args.length >= 6 && args[5] != null) {
            // The script engine may pass numbers as Double, so the quantity is converted rather
            // than cast.
            qty = (Integer) ScriptUtils.convert(args[5], Integer.class);
        }

        try {
            return AutoNamingServices.getIds(ctx.getContext(), objName, plmType, discipline, usage, qty);
        } catch (MatrixException ex) {
            LOGGER.catching(ex);
            // Unchecked rethrow because a script function call cannot declare MatrixException.
            throw new RuntimeException(ex);
        }
    }
}

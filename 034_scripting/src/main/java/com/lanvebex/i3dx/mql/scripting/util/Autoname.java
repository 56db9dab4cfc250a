/*
 * Exposes ID generation to scripts as a callable Nashorn object taking the context wrapper, the
 * generator name and an optional prefix, suffix, delimiter and increment. Optional arguments that
 * are absent or null fall back to empty strings and an increment of 1. A MatrixException from the
 * generator is logged and rethrown unchecked.
 */
package com.lanvebex.i3dx.mql.scripting.util;

import com.lanvebex.i3dx.mql.scripting.ContextWrapper;
import com.lanvebex.i3dx.util.AutoNamingServices;

import jdk.nashorn.api.scripting.AbstractJSObject;
import jdk.nashorn.api.scripting.ScriptUtils;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Auto-naming api binding (num-gen)
 */
public class Autoname extends AbstractJSObject {

  private static final XLogger LOGGER = XLoggerFactory.getXLogger(Autoname.class);

  @Override
  public int[] call(Object _this, Object... args) {

    ContextWrapper context = (ContextWrapper) args[0];
    String nameGenerator = (String) args[1];

    String prefix = "";
    String suffix = "";
    String delimiter = "";
    int increment = 1;

    if (args.length >= 3 && args[2] != null) {
      prefix = (String) args[2];
    }

    if (args.length >= 4 && args[3] != null) {
      suffix = (String) args[3];
    }

    if (args.length >= 5 && args[4] != null) {
      delimiter = (String) args[4];
    }

    if (args.length >= 6 && args[5] != null) {
      // ScriptUtils.convert turns the script's numeric value into an Integer before the cast.
      increment = (Integer) ScriptUtils.convert(args[5], Integer.class);
    }

    try {
      return AutoNamingServices.getIds(context.getContext(), nameGenerator, prefix, suffix, delimiter, increment);
    } catch (MatrixException e) {
      LOGGER.catching(e);
      throw new RuntimeException(e);
    }
  }


  @Override
  public boolean isFunction() {
    // Returning true lets scripts call this object as a function.
    return true;
  }
}

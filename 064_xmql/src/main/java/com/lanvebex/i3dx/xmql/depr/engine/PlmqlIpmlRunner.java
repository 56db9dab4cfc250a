/*
 * Maps parser names to a parser class and a transaction mode, read once from a properties resource
 * when the class loads. run finds the entry and opens an update or read-only transaction as the
 * mode requires. It then calls the parser by reflection, commits in UPDATE mode and aborts in
 * READ_ONLY mode. On any exception it aborts and rethrows.
 */
package com.lanvebex.i3dx.xmql.depr.engine;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import matrix.db.Context;

public class PlmqlIpmlRunner {

    private static final String PARSER_MAPPING_PROPERTIES_FILENAME = "ParserMapping.properties";

    private static Map<String, ParserProperties> _parserMapping;

    static {
        // Any failure here (missing resource, unknown class, bad mode name) becomes a
        // RuntimeException, so class initialization fails and every later use of this class fails
        // too.
        try {
            _parserMapping = new HashMap<>();
            Properties properties = new Properties();
            // The name has no leading '/', so it resolves against this class's package.
            properties.load(PlmqlIpmlRunner.class.getResourceAsStream(PARSER_MAPPING_PROPERTIES_FILENAME));
            Set<Map.Entry<Object, Object>> entrySet = properties.entrySet();
            for (Map.Entry<Object, Object> entry : entrySet) {
                String key = (String)entry.getKey();
                ParserProperties parserProperties = new ParserProperties((String)entry.getValue());
                _parserMapping.put(key, parserProperties);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private enum TransactionMode {
        UPDATE,
        READ_ONLY,
        NONE
    }

    private static class ParserProperties {
        private Class<?> _parserClass;
        private TransactionMode _transactionMode;

        /**
         * The expected value is `ClassName;MODE`, with MODE exactly UPDATE, READ_ONLY or NONE. A
         * value with no ';' throws ArrayIndexOutOfBoundsException.
         */
        ParserProperties(String str) throws ClassNotFoundException {
            String[] split = str.split(";");
            _parserClass = Class.forName(split[0]);
            _transactionMode = TransactionMode.valueOf(split[1]);
        }
    }

    public static void run(Context context,
                           String parser,
                           InputStream in,
                           OutputStream out)
            throws Exception {
        ParserProperties parserProperties = _parserMapping.get(parser);
        if (parserProperties == null) {
            throw new Exception("Parser not found for " + parser + " in " + PARSER_MAPPING_PROPERTIES_FILENAME);
        }

        TransactionMode transactionMode = parserProperties._transactionMode;

        // NONE starts no transaction, and the parser runs in whatever state the context already
        // has.
        if (transactionMode == TransactionMode.UPDATE) {
            context.start(true);
        }
        else if (transactionMode == TransactionMode.READ_ONLY) {
            context.start(false);
        }

        try {
            Class<?> parserClass = parserProperties._parserClass;

            Class<?>[] classes = { Context.class, InputStream.class, OutputStream.class };
            Object[] params = { context, in, out };

            try {
                // First choice is a static `parse(Context, InputStream, OutputStream)`; it is
                // invoked with a null target, so it must be static.
                Method parseMethod = parserClass.getMethod("parse", classes);
                parseMethod.invoke(null, params);
            }
            catch (NoSuchMethodException e) {
                // Fallback protocol: construct with the stream and "UTF-8", call `init(Context,
                // OutputStream)`, then call `parse()` with no arguments.
                Constructor<?> constructor = parserClass.getConstructor(InputStream.class, String.class);
                Object instance = constructor.newInstance(in, "UTF-8");

                Method initMethod = parserClass.getMethod("init", Context.class, OutputStream.class);
                initMethod.invoke(instance, context, out);

                Method parseMethod = parserClass.getMethod("parse");
                parseMethod.invoke(instance);
            }

            if (transactionMode == TransactionMode.UPDATE) {
                context.commit();
            }
            else if (transactionMode == TransactionMode.READ_ONLY) {
                context.abort();
            }
        }
        catch (Exception e) {
            // Runs in every mode, NONE included. An exception thrown inside the parser arrives
            // here wrapped in InvocationTargetException.
            context.abort();
            throw e;
        }

    }

}

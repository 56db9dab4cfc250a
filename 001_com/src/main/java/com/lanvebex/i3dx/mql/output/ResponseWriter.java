/*
 * The contract for building a response: the reply is started, filled with labelled result blocks,
 * and may carry a global error. Type chooses how written content is treated.
 */
package com.lanvebex.i3dx.mql.output;

import java.io.IOException;

public interface ResponseWriter extends AutoCloseable {
    /** the different supported response types */
    public enum Type {
        /** plain text */
        PLAIN_TEXT,
        /** TCL instruction */
        TCL,
        /** JSON */
        JSON;
        /**
         * Accepts only the lowercase names text, tcl and json. Any other string, including other
         * letter case, throws IllegalArgumentException. A null argument makes the string switch
         * throw NullPointerException.
         */
        public static Type JSValueOf(String v) throws IllegalArgumentException {
            switch (v) {
                case "text":
                    return PLAIN_TEXT;
                case "tcl":
                    return TCL;
                case "json":
                    return JSON;
                default:
                    throw new IllegalArgumentException(v + "is not a known type");
            }
        }
    };

    public void startReply() throws IOException;

    public ResultBlockWriter getResultBlockWriter(String label) throws IOException;

    public SubResponseWriter getGlobalErrorWriter() throws IOException;
}

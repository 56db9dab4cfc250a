/*
 * Provides writers that accept every call and produce nothing, so code can pass one where a
 * response writer or block writer is required and have its output and error text dropped. Each
 * getter hands back a shared instance, and the sub-writer sends text to the discarding writer from
 * Apache Commons IO. The FCS ticket code passes NULL_RESPONSE_BLOCK_WRITER when starting and
 * aborting transactions so their error traces go nowhere.
 */
package com.lanvebex.i3dx.xmql.output;

import java.io.IOException;

import org.apache.commons.io.output.NullWriter;

/**
 * Fake responseWriter that do nothing
 *
 * This class is here to centralize null usage, to simplify error handling and
 * avoid dangerous null usage
 */
public class NullResponseWriter implements ResponseWriter {

    private static class NullSubResponseWriter extends SubResponseWriter {

        protected NullSubResponseWriter() {
            super(NullWriter.NULL_WRITER);
        }

        @Override
        public void end() {
            // NOP
        }

        /**
         * One shared instance is enough because it keeps no state.
         */
        final static NullSubResponseWriter NULL_SUBRESPONSE_WRITER = new NullSubResponseWriter();

    }

    private static class NullResponseBlockWriter implements ResultBlockWriter {

        @Override
        public void close() {
            // NOP
        }

        @Override
        public SubResponseWriter getCmdErrorWriter(ResponseWriter.Type type) {
            return NullSubResponseWriter.NULL_SUBRESPONSE_WRITER;
        }

        @Override
        public SubResponseWriter getCmdOutputWriter(ResponseWriter.Type type) {
            return NullSubResponseWriter.NULL_SUBRESPONSE_WRITER;
        }

        static final NullResponseBlockWriter NULL_RESPONSE_BLOCK_WRITER = new NullResponseBlockWriter();

    }

    public static final NullResponseWriter NULL_RESPONSE_WRITER = new NullResponseWriter();

    /**
     * A separate instance from the nested class's own constant; both behave the same.
     */
    public static final NullResponseBlockWriter NULL_RESPONSE_BLOCK_WRITER = new NullResponseBlockWriter();

    @Override
    public void startReply() {
        // NOP
    }

    @Override
    public void close() {
        // NOP
    }

    @Override
    public ResultBlockWriter getResultBlockWriter(String label) throws IOException {
        return NullResponseBlockWriter.NULL_RESPONSE_BLOCK_WRITER;
    }

    @Override
    public SubResponseWriter getGlobalErrorWriter() throws IOException {
        return NullSubResponseWriter.NULL_SUBRESPONSE_WRITER;
    }

}

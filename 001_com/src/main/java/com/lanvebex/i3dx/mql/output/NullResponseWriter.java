/*
 * A ResponseWriter that discards everything. Its getters return shared singleton writers backed by
 * a commons-io NullWriter, and start, close, end and block close do nothing. It can stand in
 * wherever the contract needs a writer but no output is wanted.
 */
package com.lanvebex.i3dx.mql.output;

import java.io.IOException;

import org.apache.commons.io.output.NullWriter;

public class NullResponseWriter implements ResponseWriter {
    private static class NullResponseBlockWriter implements ResultBlockWriter {
        /**
         * Has no fields, so one shared instance serves every caller.
         */
        final static NullResponseBlockWriter NULL_RESPONSE_BLOCK_WRITER = new NullResponseBlockWriter();

        @Override
        public SubResponseWriter getCmdOutputWriter(Type type) {
            return NullSubResponseWriter.NULL_SUBRESPONSE_WRITER;
        }

        @Override
        public SubResponseWriter getCmdErrorWriter(Type type) {
            return NullSubResponseWriter.NULL_SUBRESPONSE_WRITER;
        }

        @Override
        public void close() {
        }
    }

    private static class NullSubResponseWriter extends SubResponseWriter {
        /**
         * The same instance is returned for command output, command error and global error. Its
         * writes are dropped by NullWriter, and end does nothing.
         */
        final static NullSubResponseWriter NULL_SUBRESPONSE_WRITER = new NullSubResponseWriter();

        protected NullSubResponseWriter() {
            super(new NullWriter());
        }

        @Override
        public void end() {
        }
    }

    public final static NullResponseWriter NULL_RESPONSE_WRITER = new NullResponseWriter();
    public final static NullResponseBlockWriter NULL_RESPONSE_BLOCK_WRITER = new NullResponseBlockWriter();

    public NullResponseWriter() {
    }

    @Override
    public void startReply() {
    }

    @Override
    public void close() {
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

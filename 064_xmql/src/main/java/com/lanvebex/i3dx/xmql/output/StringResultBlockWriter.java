/*
 * Collects a command's output and error as two strings in memory instead of streaming them. Each
 * writer is created on the first request and returned again after that, so repeated writes append
 * to the same text. Its type is fixed by that first request, and later type arguments are ignored.
 * The getters return null for a part that was never requested.
 */
package com.lanvebex.i3dx.xmql.output;

import java.io.StringWriter;

/**
 * Writer capable to write a response to a String.
 */
public class StringResultBlockWriter implements ResultBlockWriter {

    @Override
    public void close() {
        // NOOP
    }

    @Override
    public SubResponseWriter getCmdErrorWriter(ResponseWriter.Type type) {
        if (_errorWriter == null) {
            _errorWriter = new StringSubResponseWriter(type);
        }
        return _errorWriter;
    }

    @Override
    public SubResponseWriter getCmdOutputWriter(ResponseWriter.Type type) {
        if (_resultWriter == null) {
            _resultWriter = new StringSubResponseWriter(type);
        }
        return _resultWriter;
    }

    private class StringSubResponseWriter extends SubResponseWriter {

        protected StringSubResponseWriter(ResponseWriter.Type type) {
            super(new StringWriter());
            _dataType = type;
        }

        /**
         * end does nothing, so the text stays readable afterwards and calling it more than once is
         * harmless.
         */
        @Override
        public void end() {
            // nothing, can be called multiple times
        }

        /**
         * Returns the text gathered in the StringWriter passed to the superclass.
         */
        String getValue() {
            return _writer.toString();
        }

        private final ResponseWriter.Type _dataType;
    }

    public String getResult() {
        return _resultWriter == null ? null : _resultWriter.getValue();
    }

    public String getError() {
        return _errorWriter == null ? null : _errorWriter.getValue();
    }

    public ResponseWriter.Type getResultDataType() {
        return _resultWriter == null ? null : _resultWriter._dataType;
    }

    public ResponseWriter.Type getErrorDataType() {
        return _errorWriter == null ? null : _errorWriter._dataType;
    }

    private StringSubResponseWriter _resultWriter = null;

    private StringSubResponseWriter _errorWriter = null;

}

/*
 * Holds one block's output and error in StringWriters. Each is created on its first request with
 * the type given then, and the same writer is returned on later calls, so a later type is ignored
 * and text accumulates. The getters return null for a part never requested.
 */
package com.lanvebex.i3dx.mql.output;

import java.io.StringWriter;

public class StringResultBlockWriter implements ResultBlockWriter {
    public static class StringSubResponseWriter extends SubResponseWriter {
        private final ResponseWriter.Type _dataType;

        protected StringSubResponseWriter(ResponseWriter.Type t) {
            super(new StringWriter());
            _dataType = t;
        }

        @Override
        public void end() {
        };

        /**
         * Returns everything written so far. Since end and close do nothing, the text can be read
         * at any point.
         */
        String getValue() {
            return _writer.toString();
        }
    }

    private StringSubResponseWriter _resultWriter = null;
    private StringSubResponseWriter _errorWriter = null;

    @Override
    public void close() {
        // DO NOTHING
    }

    @Override
    public SubResponseWriter getCmdErrorWriter(ResponseWriter.Type t) {
        if (_errorWriter == null) {
            _errorWriter = new StringSubResponseWriter(t);
        }
        return _errorWriter;
    }

    @Override
    public SubResponseWriter getCmdOutputWriter(ResponseWriter.Type t) {
        if (_resultWriter == null) {
            _resultWriter = new StringSubResponseWriter(t);
        }
        return _resultWriter;
    }

    public String getResult() {
        return _resultWriter == null ? null : _resultWriter.getValue();
    }

    public String getError() {
        return _errorWriter == null ? null : _errorWriter.getValue();
    }

    /**
     * Returns the type passed to the first getCmdOutputWriter call, or null if there was none.
     */
    public ResponseWriter.Type getResultDataType() {
        return _resultWriter == null ? null : _resultWriter._dataType;
    }

    /**
     * Returns the type passed to the first getCmdErrorWriter call, or null if there was none.
     */
    public ResponseWriter.Type getErrorDataType() {
        return _errorWriter == null ? null : _errorWriter._dataType;
    }
}

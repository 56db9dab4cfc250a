/*
 * Collects a response in memory instead of streaming it. Each getResultBlockWriter call appends a
 * new StringResultBlockWriter to a list and ignores the label. The global error writer is created
 * lazily and reused, so repeated calls add to the same text.
 */
package com.lanvebex.i3dx.mql.output;

import java.util.ArrayList;
import java.util.List;

public class StringResponseWriter implements ResponseWriter {
    private final List<StringResultBlockWriter> _rbWriters = new ArrayList<>();
    private StringResultBlockWriter.StringSubResponseWriter _globalErrorWriter = null;

    public void close() {
        // DO NOTHING
    }

    public void startReply() {
        // DO NOTHING
    }

    @Override
    public StringResultBlockWriter getResultBlockWriter(String label) {
        StringResultBlockWriter sw = new StringResultBlockWriter();
        _rbWriters.add(sw);
        return sw;
    }

    @Override
    public StringResultBlockWriter.StringSubResponseWriter getGlobalErrorWriter() {
        if (_globalErrorWriter == null) {
            _globalErrorWriter = new StringResultBlockWriter.StringSubResponseWriter(Type.PLAIN_TEXT);
        }
        return _globalErrorWriter;
    }

    /**
     * Returns the live list in call order, not a copy.
     */
    public List<StringResultBlockWriter> getResultBlockWriters() {
        return _rbWriters;
    }

    /**
     * Null if no global error writer was ever requested. Otherwise returns its text so far, which
     * may be empty.
     */
    public String getGlobalError() {
        if (_globalErrorWriter == null) {
            return null;
        }
        else {
            return _globalErrorWriter.getValue();
        }
    }
}

/*
 * Writes results as plain UTF-8 text with no structure: every output, error and global error
 * writer returned is the same SubResponseWriter over one OutputStreamWriter. Errors are mixed into
 * the same stream as output, and a block label only adds a "label: " prefix. That shared writer's
 * end only flushes, so it can be reused by later blocks, and the stream is closed only by close().
 */
package com.lanvebex.i3dx.xmql.output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public class TextResponseWriter implements ResponseWriter {

    private final SubResponseWriter _subRespWriter;
    private final OutputStreamWriter _osWriter;
    /**
     * Non-null only while a block is open; it allows one block at a time but adds nothing between
     * blocks.
     */
    private TextResultBlockWriter _rbWriter = null;

    private class TextResultBlockWriter implements ResultBlockWriter {

        @Override
        public void close() {
            _rbWriter = null;
        }

        @Override
        public SubResponseWriter getCmdErrorWriter(Type contentType) {
            // We do not manage error.
            return _subRespWriter;
        }

        @Override
        public SubResponseWriter getCmdOutputWriter(Type contentType) {
            return _subRespWriter;
        }

    }

    /**
     * Construct a TextResponseWriter for the specified output stream.
     * @param os
     */
    public TextResponseWriter(OutputStream os) {
        // Every write goes through this writer, so its buffer is flushed by the shared writer's
        // end and by close.
        _osWriter = new OutputStreamWriter(os, Charset.forName("UTF-8"));

        _subRespWriter = new SubResponseWriter(_osWriter) {
            @Override
            public void end() throws IOException {
                flush();
            }
        };
    }

    @Override
    public void startReply() throws IOException {
        // There is nothing to do here.
    }

    @Override
    public SubResponseWriter getGlobalErrorWriter() throws IOException {
        // We do not manage error.
        return _subRespWriter;
    }

    @Override
    public ResultBlockWriter getResultBlockWriter(String label) throws IOException {
        if(_rbWriter != null)
            throw new IOException("Received call to getResultBlockWriter while an other ResultBlockWriter is opened.");

        if(label != null) {
            // No newline or separator follows earlier output, so any line breaks must come from
            // the content itself.
            _osWriter.write(label);
            _osWriter.write(": ");
        }

        _rbWriter = new TextResultBlockWriter();

        return _rbWriter;
    }

    @Override
    public void close() throws Exception {
        // Flushes buffered text before the underlying stream is closed.
        _subRespWriter.close();
        _osWriter.close();
    }
}

package com.lanvebex.i3dx.xmql.output;

import java.io.IOException;
import java.io.Writer;

/**
 * Writer that escapes some chars
 */
class EscapeWriter extends Writer {

    /**
     * Build a new writer that escape some chars
     *
     * @param writer wrapped writer
     * @param charToEscape char that need to be escaped
     */
    public EscapeWriter(Writer writer, char[] charToEscape) {
        _writer = writer;
        _charsToEscape = charToEscape;
    }

    /**
     * Closing does not close the wrapped writer, since it is the shared stream writer reused by
     * later sub-writers.
     */
    @Override
    public void close() throws IOException {
        flush();
    }

    @Override
    public void flush() throws IOException {
        _writer.flush();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        final int max = off + len;
        int lastOff = off;

        for (int i = off; i < max; ++i) {
            char current = cbuf[i];
            for (char c : _charsToEscape) {
                if (current == c) {
                    _writer.write(cbuf, lastOff, i - lastOff);
                    _writer.write('\\');
                    lastOff = i;
                    break;
                }
            }
        }

        // Flushes the tail, which includes the last escaped char when it ends the buffer.
        if (max > lastOff) {
            _writer.write(cbuf, lastOff, max - lastOff);
        }
    }

    private final Writer _writer;

    private final char[] _charsToEscape;

}

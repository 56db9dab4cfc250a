/*
 * Copies characters to the wrapped writer and puts a backslash in front of each one listed in
 * _charsToEscape, writing the text in runs between matches. Close only flushes; it leaves the
 * wrapped writer open.
 */
package com.lanvebex.i3dx.mql.output;

import java.io.IOException;
import java.io.Writer;

class EscapeWriter extends Writer {
    private final Writer _writer;
    private final char[] _charsToEscape;

    public EscapeWriter(Writer writer, char[] charsToEscape) {
        _writer = writer;
        _charsToEscape = charsToEscape;
    }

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
        int end = off + len;
        int start = off;
        for (int i = off; i < end; i++) {
            char c = cbuf[i];
            loopToEscape: for (final char c2 : _charsToEscape) {
                if (c == c2) {
                    _writer.write(cbuf, start, i - start);
                    _writer.write('\\');
                    // start stays at i, so the matched character goes out with the next run, after
                    // its backslash. With '"' listed, a"b is written as a, \, then "b.
                    start = i;
                    break loopToEscape;
                }
            }
        }
        // Writes the run after the last match. This also covers a matched final character. When
        // len is 0, start equals end and nothing is written.
        if (end > start) {
            _writer.write(cbuf, start, end - start);
        }
    }
}

package com.lanvebex.i3dx.mql.output;

import java.io.IOException;
import java.io.Writer;

/**
 * Escapes text for use inside a JSON string: a quote or backslash gets a backslash in front, and a
 * newline becomes the two characters \n. Other control characters become six-character unicode escapes.
 */
class JSONEscapeWriter extends Writer {
    private final Writer _writer;
    private static final char[] _charsToEscape = new char[] { '"', '\\' };

    public JSONEscapeWriter(Writer writer) {
        _writer = writer;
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
        loopChars: for (int i = off; i < end; i++) {
            char c = cbuf[i];
            if (c < 0x20) {
                _writer.write(cbuf, start, i - start);
                _writer.write(c == '\n' ? "\\n" : String.format("\\u%04x", (int) c));
                // The control character itself is dropped, so start moves past it, unlike the quote and
                // backslash case below.
                start = i + 1;
                continue loopChars;
            }
            else{
                loopToEscape: for (final char c2 : _charsToEscape) {
                    if (c == c2) {
                        _writer.write(cbuf, start, i - start);
                        _writer.write('\\');
                        // start stays on the escaped character, so it is written after its
                        // backslash. For example, a"b comes out as a\"b.
                        start = i;
                        break loopToEscape;
                    }
                }
            }
        }
        if (end > start) {
            _writer.write(cbuf, start, end - start);
        }
    }
}

/*
 * A Writer filter that writes a backslash before every character found in the escape set and
 * passes all other characters through unchanged. Closing only flushes; the wrapped writer is left
 * open.
 */
package com.lanvebex.i3dx.xmql.depr.output;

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
	public void write(char[] buf, int off, int len) throws IOException {
		final int lastChar = off + len;
		int prevWritePos = off;
		// Example with the escape set {'"'} and the input a"b: at pos 1 it writes "a" then '\\'
		// and sets prevWritePos to 1, and the tail writes "\"b", giving a\"b.
		for (int pos = off; pos < lastChar; ++pos) {
			final char cur_char = buf[pos];

			for (char current : _charsToEscape) {
				if (cur_char == current) {
					_writer.write(buf, prevWritePos, pos - prevWritePos);
					_writer.write('\\');
					prevWritePos = pos;
					break;
				}
			}
		}
		if (lastChar > prevWritePos) {
			_writer.write(buf, prevWritePos, lastChar - prevWritePos);
		}
	}
}

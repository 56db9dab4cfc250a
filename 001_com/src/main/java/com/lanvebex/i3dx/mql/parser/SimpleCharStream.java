/*
 * Reads characters lazily from a Reader into a buffer that keeps every character read, with a line
 * and column recorded for each, so the token manager can step back with backup and reread them.
 * readChar returns a buffered character if there is one and pulls a new one otherwise. The begin
 * and end getters report the position of the last character returned.
 */
package com.lanvebex.i3dx.mql.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Characters of one command for the token manager, with their line and column; the end of the input is
 * reported as an IOException, as the token manager expects.
 */
public class SimpleCharStream {

  private Reader reader;
  private final StringBuilder buffer = new StringBuilder();
  private int pos;
  private int line;
  private int column;
  private int[] lines = new int[0];
  private int[] columns = new int[0];

  public SimpleCharStream(Reader stream, int startLine, int startColumn) {
    ReInit(stream, startLine, startColumn);
  }

  public SimpleCharStream(InputStream stream, String encoding, int startLine, int startColumn)
      throws UnsupportedEncodingException {
    ReInit(stream, encoding, startLine, startColumn);
  }

  public void ReInit(Reader stream, int startLine, int startColumn) {
    reader = stream;
    buffer.setLength(0);
    pos = 0;
    line = startLine;
    // Column starts one below startColumn because readChar increments it before recording a
    // character; a startColumn of 1 gives the first character column 1.
    column = startColumn - 1;
  }

  public void ReInit(InputStream stream, String encoding, int startLine, int startColumn)
      throws UnsupportedEncodingException {
    ReInit(encoding == null ? new InputStreamReader(stream) : new InputStreamReader(stream, encoding), startLine,
        startColumn);
  }

  public char readChar() throws IOException {
    if (pos == buffer.length()) {
      int c = reader.read();
      if (c < 0) {
        throw new IOException("end of input");
      }
      buffer.append((char) c);
      if (lines.length < buffer.length()) {
        // Doubles the arrays past the buffer length, so they are copied only now and then rather
        // than on each character.
        lines = java.util.Arrays.copyOf(lines, buffer.length() * 2);
        columns = java.util.Arrays.copyOf(columns, buffer.length() * 2);
      }
      // A line only starts after a buffered newline, so the newline keeps its own line's numbers
      // and the next character gets line + 1, column 1.
      if (pos > 0 && buffer.charAt(pos - 1) == '\n') {
        line++;
        column = 0;
      }
      column++;
      lines[pos] = line;
      columns[pos] = column;
    }
    return buffer.charAt(pos++);
  }

  /**
   * Only moves the read position; the characters behind it are reread from the buffer, so amount
   * must not exceed pos.
   */
  public void backup(int amount) {
    pos -= amount;
  }

  public int getBeginLine() {
    // Before any read, this gives the start line and startColumn - 1.
    return pos == 0 ? line : lines[pos - 1];
  }

  public int getBeginColumn() {
    return pos == 0 ? column : columns[pos - 1];
  }

  /**
   * End and begin both give the position of the last returned character.
   */
  public int getEndLine() {
    return getBeginLine();
  }

  public int getEndColumn() {
    return getBeginColumn();
  }
}

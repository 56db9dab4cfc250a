/*
 * Contract for writers: open binds a target, data is written from arrays or drained from an
 * InputStream, and close ends the stream. keepAlive pushes pending output in whatever way each
 * implementation defines.
 */
package com.lanvebex.i3dx.engineadapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface I3DXIOutputStream {

  void open(OutputStream out,
      int blockSize)
      throws IOException;

  void open(OutputStream out)
      throws IOException;

  void flush()
      throws IOException;

  void close()
      throws IOException;

  void write(InputStream is)
      throws IOException;

  void write(byte[] b,
      int off,
      int len)
      throws IOException;

  void write(byte[] b)
      throws IOException;

  void keepAlive()
      throws IOException;
}

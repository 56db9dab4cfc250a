/*
 * Contract for readers: open binds a source, data is then pulled by array reads or pushed whole
 * into an OutputStream, and finish closes it.
 */
package com.lanvebex.i3dx.engineadapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface I3DXIInputStream {

  void open(InputStream is,
      int blockSize)
      throws IOException;

  void open(InputStream is)
      throws IOException;

  void finish()
      throws IOException;

  void read(OutputStream out)
      throws IOException;

  int read(byte[] b,
      int off,
      int len)
      throws IOException;

  int read(byte[] b)
      throws IOException;
}

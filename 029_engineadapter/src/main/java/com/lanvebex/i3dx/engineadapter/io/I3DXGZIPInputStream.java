/*
 * Decompresses a gzip source. open wraps the source in a GZIPInputStream. After that,
 * read(OutputStream) drains every inflated byte into a sink in blockSize pieces, or the array
 * reads pull from the inflater directly. open must run first, because every other method uses the
 * inflater it creates.
 */
package com.lanvebex.i3dx.engineadapter.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXGZIPInputStream
    implements
    I3DXIInputStream {

  private final XLogger _log = XLoggerFactory.getXLogger(this.getClass().getName());

  private GZIPInputStream inflater = null;

  private int currentBlockSize = 2048;

  public void open(InputStream is)
      throws IOException {
    open(is,
        this.currentBlockSize);
  }

  public void open(InputStream is,
      int blockSize)
      throws IOException {
    _log.debug("construtor size={}",
        blockSize);
    // The GZIPInputStream constructor reads the gzip header at once, so a source that is not gzip
    // fails here rather than on the first read.
    inflater = new GZIPInputStream(is);
    this.currentBlockSize = blockSize;
  }

  public void finish()
      throws IOException {
    // Closing the inflater also closes the wrapped source.
    inflater.close();
  }

  public void read(OutputStream os)
      throws IOException {
    // open accepts a zero or negative size, and it is only rejected here.
    if (this.currentBlockSize <= 0) {
      throw new IllegalArgumentException(
          "Current blockSize to gzip compression is invalid");
    }

    byte[] buffer = new byte[this.currentBlockSize];

    int len = 0, bytes = 0;
    while ((len = inflater.read(buffer,
        0,
        currentBlockSize)) != -1) {
      // Counts read calls, not bytes, since an inflate call may return fewer than blockSize bytes.
      bytes++;
      os.write(buffer,
          0,
          len);
      _log.debug("read source data lenght={}",
          len);
    }
    _log.debug("read the source data were write in:{} blocks.",
        bytes);

  }

  public int read(byte[] b,
      int off,
      int len)
      throws IOException {

    return inflater.read(b,
        off,
        len);
  }

  public int read(byte[] b)
      throws IOException {

    return read(b,
        0,
        b.length);
  }
}

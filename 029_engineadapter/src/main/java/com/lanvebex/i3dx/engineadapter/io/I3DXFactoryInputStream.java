/*
 * Chooses which I3DXIInputStream to build and returns it unopened, so the caller must call open on
 * it before any read. Non-null shared data wins and gives the chunked stream whatever the type is.
 * Otherwise the type picks between the gzip reader and the plain pass-through.
 */
package com.lanvebex.i3dx.engineadapter.io;

import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent.I3DXCompressionType;
import com.lanvebex.m1sidlserver.m1sidlservlet.SidlChunkedSharedData;

import java.security.InvalidParameterException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXFactoryInputStream {

  private final static XLogger _log = XLoggerFactory.getXLogger(I3DXFactoryInputStream.class.getName());

  public static I3DXIInputStream getInstance(I3DXCompressionType decompressionType,
      SidlChunkedSharedData shareData)
      throws InvalidParameterException {

    I3DXIInputStream sIt = null;
    _log.debug("getInstance decompression type required:{}",
        decompressionType);
    if (shareData != null) {
      sIt = new I3DXSidlInputStream(shareData);
    } else if (decompressionType.equals(I3DXCompressionType.gzip)) {
      sIt = new I3DXGZIPInputStream();
    } else if (decompressionType.equals(I3DXCompressionType.catianozip)) {
      sIt = new I3DXInputStream();
    } else {
      // Any other type throws. A null type with null shared data fails earlier, with a
      // NullPointerException at equals.
      throw new InvalidParameterException(
          "decompression: not implemented");
    }

    return sIt;
  }
}

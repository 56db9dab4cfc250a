/*
 * Chooses which I3DXIOutputStream to build and returns it unopened, so the caller must call open
 * before writing. Non-null shared data selects the chunked stream regardless of type. Otherwise
 * catianozip gives the plain writer and gzip the compressing one.
 */
package com.lanvebex.i3dx.engineadapter.io;

import com.lanvebex.i3dx.engineadapter.util.I3DXHttpHeadderContent.I3DXCompressionType;
import com.lanvebex.m1sidlserver.m1sidlservlet.SidlChunkedSharedData;

import java.security.InvalidParameterException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class I3DXFactoryOutputStream {

  private final static XLogger _log = XLoggerFactory.getXLogger(I3DXFactoryOutputStream.class.getName());

  public static I3DXIOutputStream getInstance(I3DXCompressionType compressionType,
      SidlChunkedSharedData shareData)
      throws InvalidParameterException {

    I3DXIOutputStream sIs = null;
    _log.debug("getInstance compression type required:{}",
        compressionType);
    if (shareData != null) {
      sIs = new I3DXSidlOutputStream(shareData);
      // The shared data's read begin time is stamped when the stream is created, not when it is
      // opened.
      shareData.SetReadBeginTime();
    } else if (compressionType.equals(I3DXCompressionType.catianozip)) {
      sIs = new I3DXOutputStream();
    } else if (compressionType.equals(I3DXCompressionType.gzip)) {
      sIs = new I3DXGZIPOutputStream();
    } else {
      // Any other type throws. A null type with null shared data throws a NullPointerException at
      // equals instead.
      throw new InvalidParameterException(
          "compression: not implemented");
    }

    return sIs;
  }
}

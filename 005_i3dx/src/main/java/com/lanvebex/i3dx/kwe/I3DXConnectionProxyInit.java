package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweValueException;

import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Base proxy implementation for connection / init BL (Before Link)
 */
public class I3DXConnectionProxyInit extends I3DXConnectionProxy {
  private final static XLogger LOGGER = XLoggerFactory.getXLogger(I3DXConnectionProxyInit.class);

  public I3DXConnectionProxyInit(Context ctx, ConnectParameters cp, String token) {
    super(ctx, cp, token);
  }

  /**
   * As the object is not created yet, the value is read through getValueInternalBLInit.
   */
  @Override
  public IKweValue getValueInternal(Object parameter, String attributeName) {
    // Logged at info level, unlike the debug-level logging in I3DXProxy.
    LOGGER.info("getValueInternal, AttributeName : {} ", attributeName);
    try {
      // The NULL constant is returned as is here, whereas I3DXProxy.getValueInternal maps it to
      // null.
      return getValueInternalBLInit(parameter, attributeName);
    } catch (KweValueException | MatrixException e) {
      LOGGER.catching(e);
      // Checked exceptions are wrapped because the overridden signature declares none.
      throw new RuntimeException("I3DXConnectionProxyInit::getValueInternal fails for " + attributeName, e);
    }
  }
}

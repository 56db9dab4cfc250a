/*
 * Adapts a relationship's ConnectParameters to the KWE instance view by supplying the hooks the
 * base proxy needs. The KWE type is looked up from the relationship type, basics use the
 * connect-parameter accessor map, and attribute names resolve under the REL kind.
 */
package com.lanvebex.i3dx.kwe;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import matrix.db.ConnectParameters;
import matrix.db.Context;
import matrix.util.ParamsBase;

/**
 * Base proxy implementation for connection
 */
public class I3DXConnectionProxy extends I3DXProxy<ConnectParameters> {

  /**
   * Only these basics accept writes through setValueInternal; any other basic in the accessor map
   * is rejected there with result 1.
   */
  private static final Set<String> RW_BASICS = new HashSet<>(Arrays.asList("description", "owner", "project", "organization"));
  public I3DXConnectionProxy(Context ctx, ConnectParameters cp, String token) {
    super(ctx, cp, token);
  }

  @Override
  protected IKweType getTypeInternal() {
    IKweDictionary kweDico = KweInterfacesServices.getKweDictionary();
    return kweDico.findType(_context, _cp.getRelType());
  }

  @Override
  protected I3DXProxyUtil.PropertyGetterAndSetterMap<ConnectParameters> getBasicDefinitionMap() {
    return I3DXProxyUtil.CONNECT_PARAM_BASICS;
  }


  @Override
  protected Set<String> getRWBasicSet() {
    return RW_BASICS;
  }

  @Override
  protected I3DXIKweValueConvertService.Kind getKind() {
    return I3DXIKweValueConvertService.Kind.REL;
  }

  protected String getSource() {
    return _cp.getSource();
  }

  protected String getTarget() {
    return _cp.getTarget();
  }
}

/*
 * Exposes the attributes of one dictionary interface attached to an object as a knowledge-instance
 * extension. Reads and writes resolve the attribute name on that interface, then delegate to the
 * owning LWCExtensionHolder. The holder does the kernel access and keeps the cache of written
 * values. LWCKweKernelObjectWrapper creates one extension per interface, with itself as owner.
 * Supported types come from the interface name mapped to its core type.
 */
package com.lanvebex.i3dx.lwc;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreInterfaceItf;
import com.lanvebex.knowledge_itfs.IKweInstanceExtension;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceExtensionAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDicoServices;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LWCExtension extends KweInstanceExtensionAdapter implements IKweInstanceExtension {

  /**
   * Matrix Context Object
   */
  private Context _context;

  /**
   * The holder the extension is applied onto
   */
  private LWCExtensionHolder _owner;

  /**
   * The interface for this extension
   */
  private IPLMDictionaryCoreInterfaceItf _extType;

  /**
   * Logger for this class
   */
  private final XLogger LOGGER = XLoggerFactory.getXLogger(getClass());

  /**
   * Constructor
   * 
   * @param context - Matrix Context Object
   * @param extType - interface of the extension
   * @param owner - holder of the extension
   */
  LWCExtension(Context context, IPLMDictionaryCoreInterfaceItf extType, LWCExtensionHolder owner) {
    super();
    _context = context;
    _owner = owner;
    _extType = extType;

  }

  /**
   * Returns null when the interface does not declare the attribute; dictionary or conversion
   * failures are rethrown unchecked, so callers get a RuntimeException rather than null.
   */
  @Override
  protected IKweValue getValueInternal(Object key, String name) {

    try {
      // We try to get the attribute from the dictionary
      IPLMDictionaryCoreAttributeItf pafAttr = _extType.getAttribute(_context, name);

      if (null == pafAttr) {
        LOGGER.debug("LWCExtension::getValueInternal _extType.getAttribute({}) returns null", name);
        return null;
      }

      return _owner.getValueLWCInternal(pafAttr);

    } catch (MatrixException | KweValueException e) {
      LOGGER.catching(e);
      throw new RuntimeException("ERROR: getValueInternal on Extension attr: {}" + name, e);
    }

  }

  /**
   * Returns 1 both when the interface lacks the attribute and when lookup or conversion fails,
   * logging instead of throwing; otherwise the owner's result is returned as is, 0 on success for
   * the wrapper in this document.
   */
  @Override
  protected int setValueInternal(Object key, String name, IKweValue value) {

    LOGGER.trace("setValueInternal: {} : {} ", name, value.asString());
    try {
      // We try to get the attribute from the dictionary
      IPLMDictionaryCoreAttributeItf pafAttr = _extType.getAttribute(_context, name);

      if (null == pafAttr) {
        LOGGER.debug("LWCExtension::setValueInternal _extType.getAttribute({}) returns null", name);
        return 1;
      }

      return _owner.setValueLWCInternal(pafAttr, value);
    } catch (KweValueException | MatrixException e) {
      LOGGER.error("SetAttributeFailed {} value with {} ", name, value.asString());
      LOGGER.catching(e);
      return 1;
    }
  }

  @Override
  protected IKweType[] listSupportedTypesInternal() {

    try {
      IKweType pKweType = null;
      IKweType[] pKweTypeArrayFiltered = null;

      // The result is a one-element array when the core type name resolves in the knowledge
      // dictionary. It is null when the interface is absent, its name is null or the type is not
      // found, so callers must accept a null array.
      if (_extType != null) {

        String extPLMType = _extType.getName(); // NOSONAR

        if (extPLMType != null) {
          // Remove _ext in PLMCoreType
          String extPLMTypelongReal = IPLMDicoServices.extractPLMCoreTypeName(extPLMType);
          pKweType = KweInterfacesServices.getKweDictionary().findType(_context, extPLMTypelongReal);

          if (pKweType != null) {
            pKweTypeArrayFiltered = new IKweType[1];
            pKweTypeArrayFiltered[0] = pKweType;
            LOGGER.debug("listSupportedTypesInternal : adding {}", extPLMTypelongReal);
          } else {
            LOGGER.debug("listSupportedTypesInternal : not adding {}", extPLMTypelongReal);
          }
        } else {
          LOGGER.debug("listSupportedTypesInternal : extension ignored because getPLMType() returns null");
        }
      }

      return pKweTypeArrayFiltered;

    } catch (Exception ex) {
      // Every exception, including unchecked ones from the dictionary lookup, is rewrapped with
      // the interface name.
      throw new RuntimeException("retrieve extension " + _extType.getName(), ex);
    }
  }

  @Override
  public String toString() {
    return "LWCExtension " + _extType.getName();
  }


}

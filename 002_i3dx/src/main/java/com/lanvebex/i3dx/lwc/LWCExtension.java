package com.lanvebex.i3dx.lwc;

import com.lanvebex.knowledge_itfs.IKweInstanceExtension;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInstanceExtensionAdapter;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.knowledge_itfs.KweValueException;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDicoServices;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDictionaryAttributeAdapter;
import com.calnera.plmql.cmd.unicorn.dictionary.IPLMDictionaryExtensionAdapter;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Dummy IKweInstanceExtension class. This IKweInstanceExtension just delegate
 * properties related code to its {@link LWCExtensionHolder} as it will be retrieved in list of
 * extension
 *
 */
public    class LWCExtension  extends KweInstanceExtensionAdapter implements IKweInstanceExtension
{
    private Context         _context;
    private LWCExtensionHolder _owner;
    private IPLMDictionaryExtensionAdapter _extType;

    private final XLogger LOGGER = XLoggerFactory.getXLogger(getClass());

    /**
     * Create a LWCExtension object delegating Properties related operations to the
     * {@link LWCExtensionHolder}
     *
     * @param context the M1 context for m1 calls.
     * @param extType The PLM extension associated.
     * @param owner   The {@link LWCExtensionHolder}.
     */
    LWCExtension(Context context, IPLMDictionaryExtensionAdapter extType,LWCExtensionHolder owner)
    {
        _context = context;
        _owner   = owner;
        _extType=  extType;
    }


    /**
     * @param source the source object for which we want the value.
     * @param item   the attribute name for which we want the value.
     * @return the value, or null if the attribute is unknown
     */
    protected IKweValue getValueInternal(Object source, String item)
    {
        try
        {
            // The attribute is looked up in this extension's dictionary type, not the owner's
            // entity, so names that exist only on the extension resolve here.
            IPLMDictionaryAttributeAdapter attr = _extType.getAttribute(_context, item);
            if (null == attr)
            {
                LOGGER.debug("LWCExtension::getValueInternal _extType.getAttribute({}) returns null"  , item);
                return null;
            }
            // Reads go through the owner so they share its cache of values written earlier through
            // setValueLWCInternal.
            return  _owner.getValueLWCInternal(attr);
        } catch (MatrixException |KweValueException e)
        {
            LOGGER.catching(e);
            // The message concatenates the item after a literal "{}", so the placeholder text
            // stays in the message.
            throw new RuntimeException("ERROR: getValueInternal on Extension attr: {}"  + item , e);

        }
    }

    /**
     * @param source the source object for which we want to set the value.
     * @param item   the attribute name on which we want to set the value.
     * @param value  the value to set.
     * @return 0 if success, 1 if failed
     */
    protected int setValueInternal(Object source, String item, IKweValue value)
    {
        // value is dereferenced before the try, so a null value throws instead of returning 1.
        LOGGER.trace("setValueInternal: {} : {} ",item,value.asString());
        try
        {
            IPLMDictionaryAttributeAdapter attr = _extType.getAttribute(_context, item);
            if (null == attr)
            {
                LOGGER.debug("LWCExtension::setValueInternal _extType.getAttribute({}) returns null"  , item);
                return 1;
            }
            return _owner.setValueLWCInternal(attr, value);
        }
        catch ( KweValueException | MatrixException e)
        {
            // Lookup and conversion failures are logged and reported as return code 1, never
            // rethrown, unlike the getter.
            LOGGER.error("SetAttributeFailed {} value with {} "  , item , value.asString());
            LOGGER.catching(e);
            return 1;
        }
    }

    /**
     * List supported types by the extension.
     *
     * @return an array of supported types.
     */
    protected IKweType[] listSupportedTypesInternal()
    {
        IKweType[] supportedTypes = null;
        try
        {
            String dicoName   = null;

            // A null extension type yields a null array rather than an empty one; callers must
            // handle null.
            if (_extType!=null)
            {
                String plmExtensionTypeName = _extType.getPLMType(_context) ;
                if (plmExtensionTypeName!=null) {
                    // extract extension short name
                    dicoName = IPLMDicoServices.extractPLMCoreTypeName(plmExtensionTypeName);

                    IKweType kweType = KweInterfacesServices.getKweDictionary().findType(_context, dicoName);
                    if (kweType != null) {
                        supportedTypes = new IKweType[]{kweType};
                        LOGGER.debug("listSupportedTypesInternal : adding {}", dicoName);
                    }else
                        LOGGER.debug("listSupportedTypesInternal : not adding {}", dicoName);
                } else  LOGGER.debug("listSupportedTypesInternal : extension ignored because getPLMType() returns null");
            }
            return supportedTypes;
        }
        catch (Exception e)
        {
            // This call can itself throw or fail when _extType is null, hiding the original cause.
            throw new RuntimeException("retrieve extension " + _extType.getPLMType(_context),e);

        }
    }

    @Override
    public String toString() {return "LWCExtension "+_extType.getName(_context);}

}

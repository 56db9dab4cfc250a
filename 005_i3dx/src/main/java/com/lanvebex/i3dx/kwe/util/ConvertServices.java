package com.lanvebex.i3dx.kwe.util;

import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.IKweValueFactory;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Date;

import matrix.db.Context;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

/**
 * Conversions between kernel attribute values (text) and knowledgeware values, following the dictionary type of
 * the attribute: Boolean, Integer, Real and Date values are typed, every other type is kept as a string.
 */
public final class ConvertServices {

    /**
     * Only static conversions; no instance is made.
     */
    private ConvertServices() {
    }

    /** The value as the attribute's type; an empty value gives the NULL constant when nullIfEmpty is set. */
    public static IKweValue convertAttrValueToIKweValue(Context context, String value, IPLMDictionaryCoreAttributeItf attr,
            boolean nullIfEmpty, boolean typed) throws MatrixException {
        // Null is always the NULL constant; an empty value is NULL only with nullIfEmpty,
        // otherwise it goes on to the typed conversion.
        if (value == null || (nullIfEmpty && value.isEmpty())) {
            return KweInterfacesServices.getKweDictionary().findConstant(context, "NULL");
        }
        IKweValueFactory f = KweInterfacesServices.getKweValueFactory();
        // With typed false every value is kept as a string, whatever the attribute's type.
        String type = typed ? attr.getType(context) : "String";
        try {
            switch (type) {
            case "Boolean":
                // Boolean.valueOf never throws: only "true", in any case, gives true; any other
                // text gives false.
                return f.createBoolean(context, Boolean.valueOf(value));
            case "Integer":
                // An empty text counts as 0 for Integer and Real; text that is not a number, or an
                // integer out of int range, throws NumberFormatException.
                return f.createInteger(context, value.isEmpty() ? 0 : Integer.valueOf(value));
            case "Real":
                return f.createReal(context, value.isEmpty() ? 0d : Double.valueOf(value));
            case "Date":
                // An empty date gives NULL even without nullIfEmpty, as there is no zero date to
                // stand for it.
                return value.isEmpty() ? KweInterfacesServices.getKweDictionary().findConstant(context, "NULL")
                        : f.createDate(context, DateFormatUtil.parseGeneric(value));
            default:
                return f.createString(context, value);
            }
        } catch (NumberFormatException e) {
            // For example, "x" on an Integer attribute ends as "Value x of attribute <name> is not
            // a Integer".
            throw new MatrixException("Value " + value + " of attribute " + attr.getName() + " is not a " + type);
        }
    }

    public static IKweValue convertAttrValueToIKweValue(Context context, String value, IPLMDictionaryCoreAttributeItf attr)
            throws MatrixException {
        // Here an empty value stays a typed value (0, false, empty string), except for a Date.
        return convertAttrValueToIKweValue(context, value, attr, false, true);
    }

    /** The values of a multi-valued attribute as a list of typed values. */
    public static IKweValue convertListValueToIKweValue(Context context, String[] values, IPLMDictionaryCoreAttributeItf attr,
            boolean nullIfEmpty) throws MatrixException {
        IKweValue list = KweInterfacesServices.getKweDictionary().findType(context, "List").createNonNullValue(context, null);
        IKweList items = (IKweList) list.instanceValue();
        for (String v : values) {
            // List positions start at 1, so GetSize() + 1 appends; an empty array gives an empty
            // list.
            items.InsertItem(items.GetSize() + 1, convertAttrValueToIKweValue(context, v, attr, nullIfEmpty, true));
        }
        return list;
    }

    public static IKweValue convertListValueToIKweValue(Context context, String[] values, IPLMDictionaryCoreAttributeItf attr)
            throws MatrixException {
        return convertListValueToIKweValue(context, values, attr, false);
    }

    /** The kernel text of a value: the NULL value gives an empty text, a date the kernel's date form. */
    public static String convertKweValueToM1Value(Context context, IPLMDictionaryCoreAttributeItf attr, IKweValue value) {
        if (value == null || value.isNull()) {
            return "";
        }
        // Only a value whose type is a kind of Date is read as a date; every other value uses its
        // string form.
        Object content = value.getType() != null && value.getType().isaKindOf("Date") ? value.dateValue() : null;
        return content instanceof Date d ? DateFormatUtil.getGenericDateFormat().format(d) : value.asString();
    }

    /** The kernel texts of a list value's items. */
    public static String[] convertListKweValueToM1Value(Context context, IPLMDictionaryCoreAttributeItf attr, IKweValue value) {
        if (value == null || value.isNull()) {
            // No value gives an empty array, never null.
            return new String[0];
        }
        IKweList items = (IKweList) value.instanceValue();
        String[] out = new String[items.GetSize()];
        for (int i = 0; i < out.length; i++) {
            // List items are numbered from 1 and array slots from 0.
            out[i] = convertKweValueToM1Value(context, attr, items.GetItem(i + 1));
        }
        return out;
    }
}

/*
 * Stand-in for the knowledgeware host (knowledge_itfs): a plain KWE that lets the code run: a dictionary of
 * the basic types plus the types packages add, typed values, and no business-rule scripts (see README: stubs/).
 */
package com.lanvebex.knowledge_itfs;

import com.lanvebex.knowledge_impls.KweTypeBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;

public final class KweInterfacesServices {

    private KweInterfacesServices() {
    }

    private static final Map<String, IKweType> TYPES = new ConcurrentHashMap<>();

    static {
        for (String t : new String[] { "String", "Boolean", "Integer", "Real", "Date", "List", "Feature" }) {
            TYPES.put(t, new KweTypeBase(t, null, false));
        }
    }

    /** A value: its type and content (String, Boolean, Integer, Double, Date or an instance). */
    record Value(IKweType type, Object content) implements IKweValue {
        public IKweType getType() { return type; }
        public boolean isNull() { return content == null; }
        public String asString() { return content instanceof Date d ? new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(d) : String.valueOf(content); }
        public String stringValue() throws KweValueException {
            if (content != null && !(content instanceof String)) {
                throw new KweValueException(content + " is not a string");
            }
            return (String) content;
        }
        public boolean booleanValue() { return (Boolean) content; }
        public int intValue() { return ((Number) content).intValue(); }
        public double realValue() { return ((Number) content).doubleValue(); }
        public Date dateValue() { return (Date) content; }
        public IKweInstance instanceValue() { return (IKweInstance) content; }
    }

    public static IKweValue value(IKweType type, Object content) {
        return new Value(type, content);
    }

    /** A list instance; items are numbered from 1. */
    public static final class ListInstance implements IKweList {
        private final List<IKweValue> items = new ArrayList<>();
        public int GetSize() { return items.size(); }
        public IKweValue GetItem(int index) { return items.get(index - 1); }
        public void InsertItem(int index, IKweValue value) { items.add(index - 1, value); }
        public String getId() { return null; }
        public IKweType getType() { return TYPES.get("List"); }
        public Object getRealObject() { return items; }
        public IKweValue getValue(Context context, String name) { return null; }
        public int setValue(Context context, String name, IKweValue value) { return 1; }
    }

    /** The context of a business-rule run: attributes declared on it, then set and read. */
    static final class OperationContext implements IKweInstance, IKweDynamicAttributes {
        private final Map<String, IKweType> declared = new ConcurrentHashMap<>();
        private final Map<String, IKweValue> values = new java.util.HashMap<>();
        public void addAttribute(String name, IKweType type) { declared.put(name, type); }
        public String getId() { return null; }
        public IKweType getType() { return TYPES.get("Feature"); }
        public Object getRealObject() { return values; }
        public IKweValue getValue(Context context, String name) { return values.get(name); }
        public int setValue(Context context, String name, IKweValue value) {
            values.put(name, value);
            return 0;
        }
    }

    private static final IKweDictionary DICTIONARY = new IKweDictionary() {
        /** Basic and declared types, and the kernel's types and interfaces that some object or connection has. */
        public IKweType findType(Context context, String name) {
            if (name == null) {
                return null;
            }
            IKweType t = TYPES.get(name);
            return t != null || !inKernel(context, name) ? t : new KweTypeBase(name, TYPES.get("Feature"), false);
        }

        /** NULL is the one constant: a value with no content. */
        public IKweValue findConstant(Context context, String name) {
            return "NULL".equals(name) ? new Value(null, null) : null;
        }

        /** Each declared class becomes a type of that name. */
        public void addTypesToBuild(Object library, Class<?>[] declarations) {
            for (Class<?> c : declarations) {
                TYPES.putIfAbsent(c.getSimpleName(), new KweTypeBase(c.getSimpleName(), TYPES.get("Feature"), false));
            }
        }
    };

    private static final IKweValueFactory VALUES = new IKweValueFactory() {
        public IKweValue createString(Context c, String v) { return new Value(TYPES.get("String"), v); }
        public IKweValue createBoolean(Context c, Boolean v) { return new Value(TYPES.get("Boolean"), v); }
        public IKweValue createInteger(Context c, Integer v) { return new Value(TYPES.get("Integer"), v); }
        public IKweValue createReal(Context c, Double v) { return new Value(TYPES.get("Real"), v); }
        public IKweValue createDate(Context c, Date v) { return new Value(TYPES.get("Date"), v); }
        public IKweValue createValueFromInstance(Context c, IKweInstance i) {
            return new Value(i == null ? null : i.getType(), i);
        }
    };

    /** No knowledge scripts are deployed on this host: every opening is absent (hr 1). */
    private static final IKweExecutionManager EXECUTION = new IKweExecutionManager() {
        public Status executeCompute(Context c, String n, IKweInstance i, Map<String, IKweValue> p, List<IKweValue> o) {
            return new Status(1, null);
        }
        public Status executeInitForUX(Context c, String n, IKweInstance i, Map<String, IKweValue> p, List<IKweValue> o) {
            return new Status(1, null);
        }
        public Status hasOpening(Context c, String n, IKweInstance i) { return new Status(1, null); }
        public Status executeInit(Context c, IKweInstance i) { return new Status(1, null); }
        public Status hasOpening(Context c, String n, IKweType t) { return new Status(1, null); }
    };

    private static boolean inKernel(Context context, String name) {
        try {
            matrix.db.Query q = new matrix.db.Query();
            q.setBusinessObjectType(name);
            q.setExpandType(false);
            q.setObjectLimit((short) 1);
            matrix.db.RelationshipQuery r = new matrix.db.RelationshipQuery();
            r.setRelationshipType(name);
            r.setObjectLimit((short) 1);
            return q.getIterator(context, new matrix.util.StringList("id"), (short) 1).hasNext()
                    || r.getIterator(context, new matrix.util.StringList("id"), (short) 1).hasNext()
                    || matrix.db.BusinessInterface.getBusinessInterfaces(context).find(name) != null;
        } catch (matrix.util.MatrixException e) {
            return false;
        }
    }

    public static IKweDictionary getKweDictionary() {
        return DICTIONARY;
    }

    public static IKweValueFactory getKweValueFactory() {
        return VALUES;
    }

    public static IKweExecutionManager getExecutionManager() {
        return EXECUTION;
    }

    /** Business rules: none are deployed, so no opening exists (0) and nothing is run. */
    public static IKweBRServices getBRServicesWithCacheForCtx(Context context) {
        return new IKweBRServices() {
            public IKweInstance generateContext(Context ctx, String op, String a, String b, String c, String d, String e) {
                return new OperationContext();
            }
            public int hasOpening(Context ctx, String o, IKweType t, IKweInstance oc) { return 0; }
            public int executeRuleService(Context ctx, String o, IKweInstance i, IKweInstance oc) { return 0; }
            public int executeRuleServiceOnPrivilegedAxis(Context ctx, String o, IKweType t, IKweInstance i, IKweInstance oc) {
                return 0;
            }
            public ErrorMessage getLastErrorMessage() { return List::of; }
        };
    }
}

/*
 * Exercises EKL methods and ConvertServices on kernel objects created during the test. Helpers
 * create a VPMReference part with a random name and wrap an object or relationship id as a
 * knowledgeware value through ERKweInstanceImpl. The tests pass those values to GetFrom, GetTo and
 * AddInterface and check either the results or the exceptions raised. The conversion test takes a
 * single value and a list through a dictionary attribute and back, and checks how an empty value
 * is handled.
 */
package com.lanvebex.i3dx.kwe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.kwe.util.ConvertServices;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreAttributeItf;
import com.lanvebex.iPLMDictionaryCoreItf.IPLMDictionaryCoreFactory;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweEvaluationException;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.UUID;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;

import org.junit.jupiter.api.Test;

/** EKL methods and value conversions on kernel objects of the kernel stand-in. */
class EKLMethodsTest {

    private final Context ctx = new Context("localhost", "creator", "");

    private BusinessObject part() throws Exception {
        // The random UUID keeps each part's type, name and revision distinct, so two parts in one
        // test or repeated runs don't clash.
        BusinessObject bo = new BusinessObject("VPMReference", "ekl-" + UUID.randomUUID(), "A", "vplm");
        bo.create(ctx, "VPLM_SMB");
        return bo;
    }

    private IKweValue instance(String id, String kind) throws Exception {
        // The kind text tells ERKweInstanceImpl whether the id is a relationship or a business
        // object, and the tests use both kinds.
        return KweInterfacesServices.getKweValueFactory().createValueFromInstance(ctx, new ERKweInstanceImpl(ctx, id, kind));
    }

    @Test
    void getFromAndGetToGiveTheEndsOfAConnection() throws Exception {
        BusinessObject a = part();
        BusinessObject b = part();
        // The connection runs from a to b, so GetFrom must give a and GetTo must give b.
        Relationship r = a.connect(ctx, new RelationshipType("VPMInstance"), true, b);
        IKweValue rel = instance(r.getName(), "relationship");

        IKweValue from = new EKLMethodsImplementation.GetFrom().execute(ctx, new IKweValue[] { rel });
        IKweValue to = new EKLMethodsImplementation.GetTo().execute(ctx, new IKweValue[] { rel });
        // Ends are compared by object id after unwrapping the returned instances, because the
        // returned values are new wrapper objects.
        assertEquals(a.getObjectId(), ((BusinessObject) ((ERKweInstanceImpl) from.instanceValue()).getObject()).getObjectId());
        assertEquals(b.getObjectId(), ((BusinessObject) ((ERKweInstanceImpl) to.instanceValue()).getObject()).getObjectId());
        // A plain string value is not an instance, so GetFrom must raise an evaluation exception
        // instead of returning a result.
        assertThrows(KweEvaluationException.class, () -> new EKLMethodsImplementation.GetFrom().execute(ctx,
                new IKweValue[] { KweInterfacesServices.getKweValueFactory().createString(ctx, "x") }));
    }

    @Test
    void anInterfaceTheDictionaryDoesNotGiveToCustomersIsRefused() throws Exception {
        BusinessObject a = part();
        KweEvaluationException e = assertThrows(KweEvaluationException.class, () -> new EKLMethodsImplementation.AddInterface()
                .execute(ctx, new IKweValue[] { instance(a.getObjectId(), "businessobject"),
                        KweInterfacesServices.getKweValueFactory().createString(ctx, "XP_Custo") }));
        // Only the wording "unauthorized" is checked, and the full message is shown if that check
        // fails.
        assertTrue(e.getMessage().contains("unauthorized"), e.getMessage());
    }

    @Test
    void attributeValuesConvertByTheirDictionaryType() throws Exception {
        IPLMDictionaryCoreAttributeItf name = new IPLMDictionaryCoreFactory().getDictionary().getClass(ctx, "Part")
                .getAttribute(ctx, "V_Name");
        // The three-argument form converts with typed set and nullIfEmpty unset, and stringValue
        // gives back the same text.
        IKweValue v = ConvertServices.convertAttrValueToIKweValue(ctx, "abc", name);
        assertEquals("abc", v.stringValue());
        // The full name joins the class and attribute names with a dot.
        assertEquals("Part.V_Name", name.getFullName(ctx));
        IKweValue list = ConvertServices.convertListValueToIKweValue(ctx, new String[] { "x", "y" }, name);
        // ConvertServices inserts each item at size plus one and reads items from index one, so
        // both items come back in their order and the second one reads y.
        assertEquals(2, ConvertServices.convertListKweValueToM1Value(ctx, name, list).length);
        assertEquals("y", ConvertServices.convertListKweValueToM1Value(ctx, name, list)[1]);
        // With nullIfEmpty set, an empty text gives the NULL constant before the type switch is
        // reached.
        assertTrue(ConvertServices.convertAttrValueToIKweValue(ctx, "", name, true, true).isNull());
    }
}

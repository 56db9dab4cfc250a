/*
 * Checks MQLFactory's fluent builders, which produce an MQLStatement holding a pattern of $n
 * markers and its argument list, and MQLParserBus, which reads the text printed for business
 * objects into IBusinessObject instances with attributes and relationships. Values never appear in
 * the pattern: they come in order from the arguments, with type, name and revision first.
 */
package com.lanvebex.i3dx.appsmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IRelationship;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;

/** MQL statements built by the factory, and the parsing of what the kernel prints. */
class MQLFactoryTest {

    @Test
    void modifyBusinessObjectWritesOnlyChangedAttributesAsArguments() {
        BusinessObject bo = new BusinessObject("Ticket", "T1", "-");
        bo.setAttribute("Status", "open");
        // The reset marks Status as not updated, so only Owner, set after it, is written:
        // arguments 4 and 5 are the attribute name and its value.
        bo.resetUpdatedAttributes();
        bo.setAttribute("Owner", "jdoe");
        MQLFactory mql = new MQLFactory();
        MQLStatement s = mql.modify().businessobject(mql.businessobject(bo)).attributes(bo).build();
        assertEquals("modify businessobject $1 $2 $3 $4 $5", s.pattern().pattern());
        assertEquals(List.of("Ticket", "T1", "-", "Owner", "jdoe"), s.arguments());

        // A rename puts the keyword name in the pattern, with the new name as the fourth argument.
        MQLStatement rename = mql.modify().businessobject(mql.businessobject(bo)).name("T2").build();
        assertEquals("modify businessobject $1 $2 $3 name $4", rename.pattern().pattern());
        assertEquals("T2", rename.arguments().get(3));
    }

    @Test
    void savedQueryIsEvaluatedIntoOrOntoASet() {
        MQLFactory mql = new MQLFactory();
        // into and onto give the same pattern apart from that one keyword.
        assertEquals("evaluate query $1 into set $2", mql.evaluate().query("Q").into("S").build().pattern().pattern());
        assertEquals("evaluate query $1 onto set $2", mql.evaluate().query("Q").onto("S").build().pattern().pattern());
    }

    @Test
    void printedObjectsOfKnownTypesAreParsedWithTheirSelects() throws Exception {
        MQLParserBus parser = new MQLParserBus();
        // Indented lines under a businessobject header are selects of that object; the Statistics
        // object is not kept, so only Ticket T1 with id 42 is in the result.
        parser.parse("businessobject Ticket T1 -\n    id = 42\n    attribute[Status] = open\n"
                + "businessobject Statistics S1 -\n    id = 43\n");
        List<IBusinessObject> result = parser.getResult();
        assertEquals(1, result.size());
        assertEquals("42", result.get(0).getId());
        assertEquals("open", result.get(0).getAttribute("Status"));
    }

    @Test
    void relationshipsOfTwoTypesAreKeptApart() throws Exception {
        MQLParserBus parser = new MQLParserBus();
        // from[...] is a relationship whose from end is this object, so to.name names the far
        // object; to[...] is the reverse and names the from end. Each relationship type gets its
        // own entry, in printed order.
        parser.parse("businessobject Ticket T1 -\n    from[Has Members].to.name = jdoe\n    to[Assigned].from.name = mona\n");
        IBusinessObject bo = parser.getResult().get(0);
        List<IRelationship> relationships = bo.getRelationships();
        assertEquals("T1", bo.getName());
        assertEquals(2, relationships.size());
        assertEquals("Has Members", relationships.get(0).getType());
        assertEquals("jdoe", relationships.get(0).getToBusinessobject().getName());
        assertEquals("Assigned", relationships.get(1).getType());
        assertEquals("mona", relationships.get(1).getFromBusinessobject().getName());
    }

    @Test
    void physicalidsOfARelationshipAndItsFarEndStayOffTheObject() throws Exception {
        MQLParserBus parser = new MQLParserBus();
        // physicalid directly under the object is its own; from[Has Members].physicalid belongs to
        // the relationship and .to.physicalid to the far object, so P1, R1 and P2 land on three
        // different objects.
        parser.parse("businessobject Ticket T1 -\n    physicalid = P1\n    from[Has Members].physicalid = R1\n"
                + "    from[Has Members].to.physicalid = P2\n");
        IBusinessObject bo = parser.getResult().get(0);
        assertEquals("P1", bo.getPhysicalid());
        assertEquals("R1", bo.getRelationships().get(0).getId());
        assertEquals("P2", bo.getRelationships().get(0).getToBusinessobject().getPhysicalid());
    }

    @Test
    void anAttributeWhoseNameHoldsADotIsRead() throws Exception {
        MQLParserBus parser = new MQLParserBus();
        // The dot inside the brackets is part of the attribute name, not a path step like the .to
        // in the previous tests.
        parser.parse("businessobject Ticket T1 -\n    attribute[Doc.Title] = Plan\n");
        assertEquals("Plan", parser.getResult().get(0).getAttribute("Doc.Title"));
    }
}

/*
 * Runs the duplication and delete engines against objects created in the kernel, each name
 * prefixed per test instance so runs do not collide. It checks that clone copies an object without
 * its connections. It checks that copy keeps only connections of the listed partial types plus the
 * relationships passed in, and that each options builder is refused by the other operation. It
 * checks that revise works only on the last revision and that revise-into puts the revision in
 * another family. Finally, it checks that delete sorts its inputs into deleted and not-deleted
 * lists.
 */
package com.lanvebex.i3dx.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelInput;
import com.lanvebex.i3dx.core.model.I3DXDeleteOutputs;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

class DuplicationAndDeleteTest {

    private final Context ctx = new Context("", "creator", "");
    /**
     * A new UUID per test instance; adding it to every name keeps the created objects unique
     * across tests and runs.
     */
    private final String family = UUID.randomUUID().toString();

    private BusinessObject create(String type, String name) throws Exception {
        // Revision A in vault vplm; create is passed VPLM_SMB as the policy.
        BusinessObject bo = new BusinessObject(type, family + name, "A", "vplm");
        bo.create(ctx, "VPLM_SMB");
        return bo;
    }

    private static String select(String id, String select) throws Exception {
        // Reads one select value of the object with that id and returns it as a string.
        return new BusinessObject(id).select(null, new StringList(new String[] { select })).getSelectData(select);
    }

    private static I3DXCloneReviseBoInput input(BusinessObject bo, String name) {
        // Builds a duplication input for bo; name is the copy's name and is null in the revise
        // test.
        return new I3DXDuplicationBoInputBuilder(bo.getObjectId(), bo.getTypeName(), bo, name, null, null).build();
    }

    private static String target(List<I3DXCloneReviseOutput> out, BusinessObject source) {
        // Finds the output whose source pid equals the object's id and returns its target pid;
        // orElseThrow fails the test when none matches.
        return out.stream().filter(o -> o.getSourcePid().equals(source.getObjectId())).findFirst().orElseThrow().getTargetPid();
    }

    @Test
    void cloneCopiesTheObjectOnly() throws Exception {
        BusinessObject root = create("VPMReference", "R");
        // The child connection exists so that the clone's "from" select can show it was not
        // copied.
        root.connect(ctx, new RelationshipType("VPMInstance"), true, create("VPMReference", "C"));

        List<I3DXCloneReviseOutput> out = I3DXDuplicationEngine.executeClone(ctx, List.of(input(root, family + "R2")),
                new I3DXExecuteCloneOptionsBuilder().build());

        assertEquals(family + "R2", select(target(out, root), "name"));
        // "from" is False: the copy has no outgoing connection, although the source has one.
        assertEquals("False", select(target(out, root), "from"));
    }

    @Test
    void copyTakesTheConnectionsOfThePartialTypesAndTheGivenConnections() throws Exception {
        BusinessObject root = create("VPMReference", "R");
        BusinessObject child = create("VPMReference", "C");
        root.connect(ctx, new RelationshipType("VPMInstance"), true, child);
        // Three connections: VPMInstance is listed as a partial type, Documentation is passed as a
        // relationship input, and Other is neither.
        Relationship doc = root.connect(ctx, new RelationshipType("Documentation"), true, create("Document", "D"));
        root.connect(ctx, new RelationshipType("Other"), true, create("Document", "E"));
        I3DXCloneReviseRelInput docInput = new I3DXDuplicationRelInputBuilder(doc.getName(), "Documentation", doc).build();

        List<I3DXCloneReviseOutput> out = I3DXDuplicationEngine.executeCopy(ctx, List.of(input(root, family + "R2")), List.of(docInput),
                new I3DXExecuteCopyOptionsBuilder().partialRelTypes(Set.of("VPMInstance")).build());

        StringList types = new BusinessObject(target(out, root)).select(null, new StringList(new String[] { "from" + "[*]" + ".type" }))
                .getSelectDataList("from[*].type");
        // Only VPMInstance and Documentation appear on the copy; the Other connection is left
        // behind.
        assertEquals(Set.of("VPMInstance", "Documentation"), Set.copyOf(types));
    }

    @Test
    void optionsOfOneBuilderAreRefusedByTheOtherOperation() {
        // Clone options passed to copy, copy options passed to clone, and copy options built
        // without partial types each throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> I3DXDuplicationEngine.executeCopy(ctx, List.of(), List.of(), new I3DXExecuteCloneOptionsBuilder().build()));
        assertThrows(IllegalArgumentException.class, () -> I3DXDuplicationEngine.executeClone(ctx, List.of(),
                new I3DXExecuteCopyOptionsBuilder().partialRelTypes(Set.of("VPMInstance")).build()));
        assertThrows(IllegalArgumentException.class, () -> new I3DXExecuteCopyOptionsBuilder().build());
    }

    @Test
    void reviseMakesTheNextRevisionOfTheLastRevisionOnly() throws Exception {
        BusinessObject part = create("VPMReference", "P");

        List<I3DXCloneReviseOutput> out = I3DXDuplicationEngine.executeRevise(ctx, List.of(input(part, null)), false, true);

        // The source is revision A, so the new revision is B.
        assertEquals("B", select(target(out, part), "revision"));
        // A second revise of the same source throws MatrixException, because A is no longer the
        // last revision.
        assertThrows(MatrixException.class, () -> I3DXDuplicationEngine.executeRevise(ctx, List.of(input(part, null)), false, true));
    }

    @Test
    void reviseIntoPutsTheNewRevisionInTheOtherFamily() throws Exception {
        BusinessObject source = create("VPMReference", "S");
        BusinessObject into = create("VPMReference", "F");
        // targetObjectToReviseInto names the object whose family the new revision joins.
        I3DXCloneReviseBoInput in = new I3DXDuplicationBoInputBuilder(source.getObjectId(), "VPMReference", source, null, null, null)
                .targetObjectToReviseInto(into).build();

        List<I3DXCloneReviseOutput> out = I3DXDuplicationEngine.executeReviseInto(ctx, List.of(in));

        // The new revision takes F's name and the next revision after F's A, which is B.
        assertEquals(family + "F", select(target(out, source), "name"));
        assertEquals("B", select(target(out, source), "revision"));
    }

    @Test
    void deleteRemovesPlmObjectsAndInstancesAndReportsTheRest() throws Exception {
        BusinessObject ref = create("PLMReference", "R");
        BusinessObject other = create("Document", "D");
        // inst is a relationship; its name serves as the pid, and its input is the only one built
        // with true.
        Relationship inst = ref.connect(ctx, new RelationshipType("PLMInstance"), true, create("PLMReference", "C"));
        // A random 32-character upper-case hex id that matches no object.
        String gone = UUID.randomUUID().toString().replace("-", "").toUpperCase();

        I3DXDeleteOutputs out = I3DXDeleteEngine.executeDelete(ctx, List.of(new I3DXDeleteInputBuilder(ref.getObjectId(), false).build(),
                new I3DXDeleteInputBuilder(other.getObjectId(), false).build(), new I3DXDeleteInputBuilder(inst.getName(), true).build(),
                new I3DXDeleteInputBuilder(gone, false).build()));

        // Deleted: the PLMReference and the PLMInstance relationship.
        assertEquals(Set.of(ref.getObjectId(), inst.getName()), Set.copyOf(out.getDeleted().stream().map(i -> i.getPid()).toList()));
        // Not deleted: the Document and the unknown id; both are reported in the result, and the
        // call does not throw.
        assertEquals(Set.of(other.getObjectId(), gone), Set.copyOf(out.getNotDeleted().stream().map(i -> i.getPid()).toList()));
        // The existence checks confirm that the kernel state matches the report.
        assertFalse(ref.exists(ctx));
        assertTrue(other.exists(ctx));
    }
}

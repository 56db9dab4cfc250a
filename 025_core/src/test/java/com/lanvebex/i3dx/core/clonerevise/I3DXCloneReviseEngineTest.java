/*
 * Drives I3DXCloneReviseEngine against real VPMReference objects created in vault vplm. It checks
 * clone naming and attributes, which connections each relationship mode keeps, and revision with
 * kept maturity. The Input record adapts an object and its target values to the engine's input
 * interface. Results are looked up by source physical id. Every created name starts with a random
 * family prefix, so runs cannot collide on names.
 */
package com.lanvebex.i3dx.core.clonerevise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseRelOutput;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

class I3DXCloneReviseEngineTest {

    /**
     * The context's user is creator; this context serves both object creation and the engine
     * calls.
     */
    private final Context ctx = new Context("", "creator", "");
    /**
     * JUnit 5 makes a new instance per test method by default, so each test also gets its own
     * prefix.
     */
    private final String family = UUID.randomUUID().toString();

    /** A test input: the object, a target name and revision, target attributes and options. */
    private record Input(BusinessObject bo, String name, String rev, AttributeList attrs, I3DXCloneReviseInputOptions options)
            implements I3DXCloneReviseBoInput {
        /**
         * The short form leaves the target name and revision null, adds no target attributes and
         * uses default input options.
         */
        Input(BusinessObject bo) {
            this(bo, null, null, new AttributeList(), new I3DXCloneReviseInputOptions());
        }
        public String getPid() { return bo.getObjectId(); }
        public String getType() { return bo.getTypeName(); }
        public BusinessObject getObject() { return bo; }
        public AttributeList getTargetAttributes() { return attrs; }
        public String getTargetName() { return name; }
        public String getTargetRevision() { return rev; }
        public String getTargetVault() { return null; }
        public int getTargetMinorOrder() { return 0; }
        public int getTargetMajorOrder() { return 0; }
        public String getTargetPhysicalId() { return null; }
        public String getTargetMajorId() { return null; }
        public String getTargetLogicalId() { return null; }
        public String getTargetVersionId() { return null; }
        public I3DXCloneReviseInputOptions getOptions() { return options; }
    }

    private BusinessObject create(String name) throws Exception {
        BusinessObject bo = new BusinessObject("VPMReference", family + name, "A", "vplm");
        // Sets V_description on every created object, so the tests can see whether source
        // attributes reach the copy.
        bo.create(ctx, "VPLM_SMB");
        bo.setAttributeValue(ctx, "V_description", "from " + name);
        return bo;
    }

    private static String select(String id, String select) throws Exception {
        // Reads one select value of an object by id, passing a null context.
        return new BusinessObject(id).select(null, new StringList(new String[] { select })).getSelectData(select);
    }

    /**
     * Finds the object output for the given source physical id; orElseThrow fails the test when
     * the engine gave none.
     */
    private static I3DXCloneReviseBoOutput boOutput(Collection<I3DXCloneReviseOutput> out, String sourcePid) {
        return out.stream().filter(o -> o instanceof I3DXCloneReviseBoOutput && o.getSourcePid().equals(sourcePid))
                .map(I3DXCloneReviseBoOutput.class::cast).findFirst().orElseThrow();
    }

    private static I3DXCloneReviseOptions cloneOptions(I3DXCloneReviseOptions.RELMODE mode, Set<String> types) {
        // Builds clone options from three true flags, then sets the clone operation, the
        // relationship mode and the types that PARTIAL keeps.
        I3DXCloneReviseOptions options = new I3DXCloneReviseOptions(true, true, true);
        options.setCloneOperation();
        options.setRelMode(mode);
        options.setRelTypes(types);
        return options;
    }

    @Test
    void cloneMakesANewObjectWithTheTargetNameAndAttributes() throws Exception {
        BusinessObject part = create("P");
        AttributeList attrs = new AttributeList();
        attrs.add(new Attribute(new AttributeType("V_Name"), "copy"));
        // Asks for target name family+P-copy, revision A, and V_Name set to copy.
        Input in = new Input(part, family + "P-copy", "A", attrs, new I3DXCloneReviseInputOptions());

        Collection<I3DXCloneReviseOutput> out = new I3DXCloneReviseEngine(cloneOptions(I3DXCloneReviseOptions.RELMODE.LEGACY, Set.of()))
                .executeCloneReviseOperations(ctx, List.<I3DXCloneReviseInput>of(in));

        String target = boOutput(out, part.getObjectId()).getTargetPid();
        assertEquals(family + "P-copy", select(target, "name"));
        // V_description is not among the target attributes yet must appear on the clone, so source
        // attributes carry over while V_Name takes the target value.
        assertEquals("from P", select(target, "attribute[V_description]"));
        assertEquals("copy", select(target, "attribute[V_Name]"));
    }

    @Test
    void relationshipModesChooseWhichConnectionsTheClonesTake() throws Exception {
        BusinessObject root = create("R");
        BusinessObject child = create("C");
        BusinessObject doc = create("D");
        root.connect(ctx, new RelationshipType("VPMInstance"), true, child);
        root.connect(ctx, new RelationshipType("Documentation"), true, doc);

        // LEGACY: the clone takes no connection.
        Collection<I3DXCloneReviseOutput> legacy = new I3DXCloneReviseEngine(cloneOptions(I3DXCloneReviseOptions.RELMODE.LEGACY, Set.of()))
                .executeCloneReviseOperations(ctx, List.<I3DXCloneReviseInput>of(new Input(root)));
        assertEquals("False", select(boOutput(legacy, root.getObjectId()).getTargetPid(), "from"));

        // PARTIAL: only the listed types; a connection between two cloned objects links the two clones.
        Collection<I3DXCloneReviseOutput> partial = new I3DXCloneReviseEngine(cloneOptions(I3DXCloneReviseOptions.RELMODE.PARTIAL, Set.of("VPMInstance")))
                .executeCloneReviseOperations(ctx, List.<I3DXCloneReviseInput>of(new Input(root), new Input(child)));
        String rootClone = boOutput(partial, root.getObjectId()).getTargetPid();
        String childClone = boOutput(partial, child.getObjectId()).getTargetPid();
        // The root clone's only outgoing connection must reach the child clone, not the original
        // child, and the Documentation connection is left out.
        assertEquals(List.of(childClone), new BusinessObject(rootClone).select(null, new StringList(new String[] { "from.to.physicalid" }))
                .getSelectDataList("from.to.physicalid"));
        // The connection output keeps the original root as its source end and names the child
        // clone as its target end.
        I3DXCloneReviseRelOutput rel = partial.stream().filter(o -> o instanceof I3DXCloneReviseRelOutput).map(I3DXCloneReviseRelOutput.class::cast)
                .findFirst().orElseThrow();
        assertEquals(root.getObjectId(), rel.getSourceFromPid());
        assertEquals(childClone, rel.getTargetToPid());
    }

    @Test
    void reviseTakesTheNextRevisionTheConnectionsAndKeptMaturity() throws Exception {
        BusinessObject part = create("V");
        BusinessObject child = create("W");
        part.connect(ctx, new RelationshipType("VPMInstance"), true, child);
        // Releasing the source lets the test check that keep-maturity carries RELEASED to the
        // revision.
        part.current(ctx, "RELEASED");
        I3DXCloneReviseInputOptions keep = new I3DXCloneReviseInputOptions();
        keep.setKeepMaturity(true);
        I3DXCloneReviseOptions options = new I3DXCloneReviseOptions(true, true, true);
        options.setReviseOperation(false, true);

        Collection<I3DXCloneReviseOutput> out = new I3DXCloneReviseEngine(options)
                .executeCloneReviseOperations(ctx, List.<I3DXCloneReviseInput>of(new Input(part, null, null, new AttributeList(), keep)));

        String target = boOutput(out, part.getObjectId()).getTargetPid();
        // Revise must create a new object, not change the source in place.
        assertNotEquals(part.getObjectId(), target);
        assertEquals("B", select(target, "revision"));
        assertEquals("RELEASED", select(target, "current"));
        // The revision keeps the source's VPMInstance connection to the same, uncloned child.
        assertEquals(child.getObjectId(), select(target, "from.to.physicalid"));
    }
}

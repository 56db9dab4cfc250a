/*
 * Calls the content-tracker script entry points (CheckIn, Expand, Query, CommitWorkspace and the
 * resolver builder) directly, as a script would. Each one writes into a StringResultBlockWriter
 * that the test then inspects. Before every test, a new workspace and repository with unique names
 * are created, and parts are made as fresh business objects, so tests share only the context.
 * Inputs are JSON strings that describe business objects and relationships by physical id and
 * repository id.
 */
package com.lanvebex.i3dx.web.contenttracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.api.contenttracker.WSIAdminServices;
import com.lanvebex.i3dx.api.contenttracker.WSIAuthoringKey;
import com.lanvebex.i3dx.api.contenttracker.WSIWorkspace;
import com.lanvebex.i3dx.mql.output.StringResultBlockWriter;
import com.lanvebex.i3dx.mql.scripting.ContextWrapper;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The 063 script entry points, called as a script calls them, on one workspace. */
class ContentTrackerScriptsTest {

    private final Context ctx = new Context("localhost", "creator", "");
    /**
     * The entry points take a context wrapper, not a Context; this one always hands back the
     * shared ctx.
     */
    private final ContextWrapper cw = () -> ctx;
    private String wsName;
    private String repo;
    private WSIWorkspace ws;

    @BeforeEach
    void workspace() throws MatrixException {
        // A random UUID suffix keeps the workspace and repository names unique for each test.
        wsName = "ws-" + ToolBox.genUUID();
        WSIAdminServices.createWorkspace(ctx, wsName);
        repo = WSIAdminServices.createRepo(ctx, "repo-" + wsName);
        ws = new WSIWorkspace(ctx, wsName);
    }

    private BusinessObject part() throws MatrixException {
        BusinessObject bo = new BusinessObject("VPMReference", "ct-" + ToolBox.genUUID(), "A", "vplm");
        bo.create(ctx, "VPLM_SMB");
        return bo;
    }

    /**
     * Joins the result and the error with |, so one string can be searched for either; a missing
     * error shows as null.
     */
    private String checkIn(String created, String deleted) throws Exception {
        StringResultBlockWriter out = new StringResultBlockWriter();
        CheckIn.run(cw, out, created, null, deleted, ws);
        return out.getResult() + "|" + out.getError();
    }

    /**
     * Builds the JSON for one checked-in business object, using its object id as the physical id.
     */
    private static String bo(BusinessObject b, String repo) {
        return "{\"kind\":\"BO\",\"physicalid\":\"" + b.getObjectId() + "\",\"repositoryid\":\"" + repo + "\",\"type\":\"VPMReference\"}";
    }

    @Test
    void aCheckedInRelationshipIsExpandedFromItsFromEnd() throws Exception {
        BusinessObject a = part();
        BusinessObject b = part();
        Relationship r = a.connect(ctx, new RelationshipType("VPMInstance"), true, b);
        String rel = "{\"kind\":\"REL\",\"physicalid\":\"" + r.getName() + "\",\"repositoryid\":\"" + repo
                + "\",\"type\":\"VPMInstance\",\"fromcontentid\":\"" + a.getObjectId() + "\",\"fromtype\":\"VPMReference\""
                + ",\"tocontentid\":\"" + b.getObjectId() + "\",\"totype\":\"VPMReference\"}";
        // Both ends are checked in before the relationship that refers to them by content id.
        checkIn("[" + bo(a, repo) + "," + bo(b, repo) + "]", null);
        assertTrue(checkIn("[" + rel + "]", null).contains(r.getName()));

        StringResultBlockWriter out = new StringResultBlockWriter();
        // Expanding one level from a in the from direction must list the VPMInstance link and b's
        // name at level 1.
        Expand.run(cw, out, List.of(a.getObjectId()), "from", ws, "*", "*", "", "", List.of("name"), List.of("type"), 1);
        String json = out.getResult();
        assertTrue(json.contains("\"level\":1") && json.contains("\"type\":\"VPMInstance\"")
                && json.contains("\"name\":\"" + b.getName() + "\""), json);
    }

    @Test
    void queryFindsCommittedObjectsThroughTheWorkspace() throws Exception {
        BusinessObject a = part();
        checkIn("[" + bo(a, repo) + "]", null);
        Query q0 = new Query(ws);
        q0.setBusinessObjectName(a.getName());
        StringResultBlockWriter none = new StringResultBlockWriter();
        // Before commitAll, the checked-in object is not found and the query writes an empty JSON
        // array.
        q0.run(cw, none, List.of("name"), null);
        assertEquals("[]", none.getResult());
        ws.commitAll(ctx);
        Query q = new Query(ws);
        q.setBusinessObjectType("VPMReference");
        q.setBusinessObjectName(a.getName());
        StringResultBlockWriter out = new StringResultBlockWriter();
        q.run(cw, out, List.of("name"), null);
        assertTrue(out.getResult().contains("\"name\":\"" + a.getName() + "\""), out.getResult());
    }

    @Test
    void wrongInputsGiveErrorsInTheResultBlock() throws Exception {
        BusinessObject a = part();
        // An entry of kind BO with only a physical id is reported through the result with
        // WCTNoCode, while an entry of kind "bo" with nothing else makes CheckIn throw.
        assertTrue(checkIn("[{\"kind\":\"BO\",\"physicalid\":\"x\"}]", null).contains("WCTNoCode"));
        assertThrows(IllegalArgumentException.class, () -> checkIn("[{\"kind\":\"bo\"}]", null));
        checkIn("[" + bo(a, repo) + "]", null);
        StringResultBlockWriter out = new StringResultBlockWriter();
        // Commit failures do not throw: a wrong cestamp, or a content id never checked in, lands
        // in the writer's error text.
        CommitWorkspace.run(cw, out, ws, "[{\"contentid\":\"" + a.getObjectId() + "\",\"cestamp\":\"old\"}]");
        assertTrue(out.getError().startsWith("exception: cestamp mismatch"), out.getError());
        out = new StringResultBlockWriter();
        CommitWorkspace.run(cw, out, ws, "[{\"contentid\":\"" + ToolBox.genUUID() + "\"}]");
        assertTrue(out.getError().startsWith("exception: some content is not retrieved"), out.getError());
    }

    @Test
    void aFailedCheckInLeavesNoTransactionOpen() throws Exception {
        // The batch mixes a valid part with an invalid entry; after the reported failure, the
        // context must have no active transaction.
        assertTrue(checkIn("[" + bo(part(), repo) + ",{\"kind\":\"BO\",\"physicalid\":\"x\"}]", null).contains("WCTNoCode"));
        assertFalse(ctx.isTransactionActive());
    }

    @Test
    void resolverFollowsWorkspaceAndTags() throws MatrixException {
        // With no tag list the resolver is the workspace itself, with tags it is an authoring key,
        // and an empty workspace name fails with MatrixException.
        assertInstanceOf(WSIWorkspace.class, ContentResolverBuilder.buildContentResolver(cw, wsName, null));
        assertInstanceOf(WSIAuthoringKey.class, ContentResolverBuilder.buildContentResolver(cw, wsName, List.of(wsName)));
        assertThrows(MatrixException.class, () -> ContentResolverBuilder.buildContentResolver(cw, "", List.of()));
        assertEquals(wsName, ((WSIWorkspace) ContentResolverBuilder.buildContentResolver(cw, wsName, null)).getWorkspaceName());
    }
}

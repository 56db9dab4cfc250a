/*
 * Stores a JavaScript program in the kernel and runs it through the script factory, as the xMQL
 * engine would, so the content-tracker entry points are reached from script code. The program
 * checks a part in to a workspace, reads its cestamp back with a print command, commits with that
 * stamp, and loads the part through a new workspace object. Each step writes into its own named
 * result block, and the test then matches the flattened blocks against the expected JSON.
 */
package com.lanvebex.i3dx.web.contenttracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.api.contenttracker.WSIAdminServices;
import com.lanvebex.i3dx.mql.output.StringResponseWriter;
import com.lanvebex.i3dx.mql.output.StringResultBlockWriter;
import com.lanvebex.i3dx.mql.scripting.ScriptFactory;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.MQLCommand;

import org.junit.jupiter.api.Test;

/** A stored JavaScript program, run as the xMQL engine runs it, checks in, commits and loads a workspace through 063. */
class ScriptedWorkspaceTest {

    /**
     * The script declares ws, pid and repo as parameters, which the test supplies by name; Java.to
     * converts JavaScript arrays into java.util.List for Load.
     */
    private static final String JS = String.join("\n",
            "proc.declareParameters(['ws', 'pid', 'repo']);",
            "var W = Java.type('com.lanvebex.i3dx.api.contenttracker.WSIWorkspace');",
            "var CT = 'com.lanvebex.i3dx.web.contenttracker.';",
            "var w = new W(mql.getContext(), ws);",
            "Java.type(CT + 'CheckIn').run(mql, proc.getResultBlockWriter('checkin'),",
            "    JSON.stringify([{kind: 'BO', physicalid: pid, repositoryid: repo, type: 'VPMReference'}]), null, null, w);",
            "var stamp = mql.execute('s', 'print bus $1 select $2 dump', [pid, 'cestamp'], mql.RETURN_RESULT | mql.SILENT).result;",
            "Java.type(CT + 'CommitWorkspace').run(mql, proc.getResultBlockWriter('commit'), w,",
            "    JSON.stringify([{contentid: pid, cestamp: stamp}]));",
            "Java.type(CT + 'Load').run(mql, proc.getResultBlockWriter('load'), new W(mql.getContext(), ws),",
            "    Java.to([pid], 'java.util.List'), Java.to([], 'java.util.List'), Java.to(['type'], 'java.util.List'), Java.to([], 'java.util.List'));");

    @Test
    void storedScriptChecksInCommitsAndLoadsAWorkspace() throws Exception {
        Context ctx = new Context("localhost", "creator", "");
        MQLCommand m = new MQLCommand();
        // The program is added as t063.wsround and flagged as JavaScript by a property;
        // ScriptFactory then looks it up by the two parts t063 and wsround.
        assertTrue(m.executeCommand(ctx, "add program $1 javascript code $2 property isjavascriptprogram value true",
                "t063.wsround", JS), m.getError());
        BusinessObject part = new BusinessObject("VPMReference", "ct-" + ToolBox.genUUID(), "A", "vplm");
        part.create(ctx, "VPLM_SMB");
        String ws = "ws-" + ToolBox.genUUID();
        WSIAdminServices.createWorkspace(ctx, ws);
        String repo = WSIAdminServices.createRepo(ctx, "repo-" + ws);

        StringResponseWriter out = new StringResponseWriter();
        Map<String, String> params = new HashMap<>();
        params.put("ws", ws);
        params.put("pid", part.getObjectId());
        params.put("repo", repo);
        ScriptFactory.getScript(ctx, "t063", "wsround").run(ctx, params, out);

        List<String> blocks = new ArrayList<>();
        for (StringResultBlockWriter b : out.getResultBlockWriters()) {
            // Each block becomes result|error, so a block with no error ends in |null.
            blocks.add(b.getResult() + "|" + b.getError());
        }
        String pid = part.getObjectId();
        // The check-in block reports the part as created with its content id equal to its physical
        // id, and the commit block is an empty object.
        assertTrue(blocks.contains("{\"created\":[{\"contentid\":\"" + pid + "\",\"physicalid\":\"" + pid + "\"}]}|null"), blocks.toString());
        assertTrue(blocks.contains("{}|null"), blocks.toString());
        assertTrue(blocks.stream().anyMatch(b -> b.contains("\"type\":\"VPMReference\"")), blocks.toString());
    }
}

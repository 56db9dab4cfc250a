/*
 * Drives the versioning services from JavaScript through Nashorn, the way a server-side script
 * reaches them. A repository is initialised, content is checked in to staging, committed,
 * snapshotted and checked out, and the returned strings are inspected. Each run call rebinds svc
 * and ctx into the same engine, so variables a script defines, such as ids, stay visible to later
 * run calls within one test.
 */
package com.lanvebex.i3dx.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.junit.jupiter.api.Test;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import com.lanvebex.i3dx.mql.scripting.ContextWrapper;
import com.lanvebex.i3dx.versioning.js.JSFormatVersionControlServices;

import matrix.db.Context;

/** The versioning services as a server-side script calls them, through Nashorn. */
class JSFormatVersionControlServicesTest {

    private final ScriptEngine js = new NashornScriptEngineFactory().getScriptEngine();

    private Object run(String script) throws ScriptException {
        // Each getContext call on this wrapper builds a new Context rather than returning a shared
        // one.
        ContextWrapper wrapper = () -> new Context("", "creator", "");
        js.put("svc", new JSFormatVersionControlServices());
        js.put("ctx", wrapper);
        return js.eval(script);
    }

    @Test
    void scriptInitsOnItsMainBranchChecksInCommitsAndChecksOut() throws Exception {
        // The script strips the braces from the initRepository result and splits it on spaces,
        // using the first token as the repository id and the second as the branch id.
        String out = (String) run("""
                var ids = svc.initRepository(ctx, 'r', 'main', 'desc', null).replace(/[{}]/g, ' ').trim().split(/ +/);
                var staged = {repoId: ids[0], branchId: ids[1], iterationRef: 'SYSTAG:STAGING',
                              created: [{physicalId: 'PJ1', contentId: 'CJ1'}]};
                svc.checkin(ctx, [staged], null);
                svc.commit(ctx, [{repoId: ids[0], branchId: ids[1], iterationRef: 'SYSTAG:STAGING'}], 'tcl');
                Packages.com.calnera.vplm.versioning.service.TaggingServices.createSnapshot(ctx.getContext(), 'js', 'SYSTAG:HEAD', 'main', java.util.Set.of(ids[0]));
                svc.checkout(ctx, [{repoId: ids[0], branchId: ids[1], iterationRef: 'SYSTAG:HEAD'}], null);
                """);

        // The checkout entry for the head snapshot lists the iteration ref, the physical id and
        // the content id, each in double braces.
        assertTrue(out.contains("{{SYSTAG:HEAD}}{{PJ1}}{{CJ1}}"), out);
        assertEquals("{{{PJ1}}{{CJ1}}}", run("svc.getContentIds(ctx, java.util.List.of('PJ1'), null)"));
    }

    @Test
    void bracesInAContentIdAreEscapedInTheCheckedOutEntry() throws Exception {
        String out = (String) run("""
                var ids = svc.initRepository(ctx, 'r', 'main', 'desc', null).replace(/[{}]/g, ' ').trim().split(/ +/);
                var staging = {repoId: ids[0], branchId: ids[1], iterationRef: 'SYSTAG:STAGING'};
                svc.checkin(ctx, [{repoId: ids[0], branchId: ids[1], iterationRef: 'SYSTAG:STAGING', created: [{physicalId: 'P{1}', contentId: 'C'}]}], null);
                svc.checkout(ctx, [staging], null);
                """);

        // The braces inside the physical id P{1} come back backslash-escaped inside the entry's
        // own braces.
        assertTrue(out.contains("{P\\{1\\}}"), out);
    }

    @Test
    void onlyStagingIsCheckedInAndAStaleStampIsRefused() throws Exception {
        run("var ids = svc.initRepository(ctx, 'r', 'main', 'desc', null).replace(/[{}]/g, ' ').trim().split(/ +/);");
        // Checking in to an iteration other than SYSTAG:STAGING is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> run("svc.checkin(ctx, [{repoId: ids[0], branchId: ids[1], iterationRef: 'SYSTAG:HEAD'}], null)"));
        run("svc.checkin(ctx, [{repoId: ids[0], branchId: ids[1], iterationRef: 'SYSTAG:STAGING', created: [{physicalId: 'P', contentId: 'C'}]}], null)");
        // A CEStamp of '1' does not match the staged state, so the commit fails and its message
        // names the stale stamp.
        Exception stale = assertThrows(Exception.class,
                () -> run("svc.commit(ctx, [{repoId: ids[0], branchId: ids[1], iterationRef: 'SYSTAG:STAGING', CEStamp: '1'}], null)"));
        assertTrue(stale.getMessage().contains("cestamp 1"), stale.getMessage());
    }
}

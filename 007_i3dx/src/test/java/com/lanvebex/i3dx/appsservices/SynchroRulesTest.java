/*
 * Each test checks one rule on its own: push answers parsed into per-user statuses, the URIs set
 * on tenant services, the media lookup against a local HTTP server, failed-user records in the
 * probe object, an ok callback's action running once when two answers race, push signing with a
 * secret taken from a system property, and refusal of availability by the licence check. Tests
 * that set system properties or start a server undo them in finally blocks, so later tests see the
 * default setup.
 */
package com.lanvebex.i3dx.appsservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.Synchro;
import com.lanvebex.i3dx.appsmodel.licenses.DSLSException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ProbeSynchroInfos;
import com.lanvebex.i3dx.appsmodel.model.Service;
import com.lanvebex.i3dx.appsservices.notification.Notification;
import com.lanvebex.i3dx.appsservices.probes.SynchroProbeServices;
import com.lanvebex.i3dx.appsservices.push.data.PushResponse;
import com.lanvebex.i3dx.appsservices.push.data.PushResponseUser;
import com.lanvebex.i3dx.appsservices.synchro.callback.ActionCallback;
import com.lanvebex.i3dx.appsservices.util.HashUtil;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonReader;

import matrix.db.Context;
import matrix.db.Kernel;

/** Rules the synchro and push jobs rest on: service answers, the probe of failed users, signing, licences. */
class SynchroRulesTest {

    @Test
    void pushAnswerGivesOneStatusPerUser() {
        // The third entry has an empty id, so only u1 and u2 are expected in the map.
        Map<String, PushResponseUser> users = new PushResponse(
                "{\"users\":[{\"id\":\"u1\",\"code\":0,\"msg\":\"done\"},{\"id\":\"u2\"},{\"id\":\"\",\"code\":0}]}").getUsers();
        assertEquals(2, users.size());
        assertEquals(0, users.get("u1").getCode());
        // missing code means failure (3), missing message is empty
        assertEquals(3, users.get("u2").getCode());
        assertEquals("", users.get("u2").getMsg());
        // Text that is not JSON gives an empty map rather than an exception.
        assertTrue(new PushResponse("not json").getUsers().isEmpty());
    }

    @Test
    void tenantServicesGetTheirSynchroAndTicketUris() {
        Service service = new Service("R2VSURVEY");
        // R2VSURVEY gets both its synchro and its ticket URI under r2v/v1/modeler.
        AddTenantServices.configureSynchronisation(service, "R2VSURVEY", false);
        assertEquals("/enovia/resources/r2v/v1/modeler/synchro", service.getWsurl());
        assertEquals("/enovia/resources/r2v/v1/modeler/ticket", service.getTicketUri());
        Service ere = new Service("3DERE");
        AddTenantServices.configureSynchronisation(ere, "3DERE", false);
        // 3DERE is expected to get the same ticket URI as R2VSURVEY.
        assertEquals("/enovia/resources/r2v/v1/modeler/ticket", ere.getTicketUri());
    }

    @Test
    void downloadPlatformMediasForWindowsAreKept() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later with
        // getAddress().getPort().
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", x -> {
            String id;
            try (JsonReader r = Json.createReader(x.getRequestBody())) {
                // The handler reads the id from the request body and echoes it back in the answer.
                id = r.readObject().getString("id");
            }
            // One medium named App.Win64.exe is returned; with platform win, the test expects it
            // to be kept.
            byte[] body = ("{\"id\":\"" + id + "\",\"error\":null,\"result\":[{\"name\":\"App.Win64.exe\"}]}")
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(body);
            }
        });
        http.start();
        // DownloadPlatformAPI is pointed at the local server through this property; the trailing
        // slash matches the root context.
        System.setProperty("ONLINE_INSTALL_URL", "http://localhost:" + http.getAddress().getPort() + "/");
        try {
            DownloadPlatformAPI api = new DownloadPlatformAPI(new Matrix(new Context("", "creator", "")));
            // findAll must report success and keep exactly the one windows medium.
            assertTrue(api.findAll("", "R1", "CL1", Set.of("XYZ"), null, "app", "win"));
            assertEquals(1, api.getResult().size());
        } finally {
            // Clearing the property and stopping the server in finally keeps other tests away from
            // this server even when an assert fails.
            System.clearProperty("ONLINE_INSTALL_URL");
            http.stop(0);
        }
    }

    @Test
    void pushAnswerEntryWithoutIdIsSkippedAndLaterUsersKept() {
        // The middle entry has no id; it is dropped without ending the loop, so u2, which comes
        // after it, is still read.
        Map<String, PushResponseUser> users = new PushResponse(
                "{\"users\":[{\"id\":\"u1\",\"code\":0},{\"code\":0},{\"id\":\"u2\",\"code\":0}]}").getUsers();
        assertEquals(2, users.size());
        assertEquals(0, users.get("u2").getCode());
    }

    @Test
    void failedUsersAreKeptInTheProbeObject() throws Exception {
        Matrix matrix = new Matrix(new Context("", "creator", ""));
        ProbeSynchroInfos probe = new ProbeSynchroInfos();
        // u1 fails on T1 and on T2, then the T2 record is removed, leaving the single record
        // T1;u1.
        SynchroProbeServices.addUserKO(matrix, probe, "T1", "u1");
        SynchroProbeServices.addUserKO(matrix, probe, "T2", "u1");
        SynchroProbeServices.remUserKO(matrix, probe, "T2", "u1");
        // getSynchroInfos reads the data through matrix, so this checks that add and remove also
        // wrote to the kernel, not just to the probe object.
        assertEquals("T1;u1", SynchroProbeServices.getSynchroInfos(matrix));
        assertTrue(SynchroProbeServices.isUserKO(probe.getData(), "T1", "u1"));
        assertFalse(SynchroProbeServices.isUserKO(probe.getData(), "T2", "u1"));
    }

    /**
     * The same ok answer for a synchro arrives on two notification threads at once: the callback's action runs once,
     * the second answer waits for it and then finds the synchro gone.
     */
    @Test
    void twoOkAnswersForOneSynchroRunItsActionOnce() throws Exception {
        Kernel.get().putPerson("ENOVIA_CLOUD@@MYAPPSAdminOID", "CLOUD_USER_PASSWORD", false);
        Context ctx = new Context("", "creator", "");
        Synchro synchro = new Synchro("S-twice");
        // The synchro starts pending and is committed in its own transaction, so both threads find
        // it stored.
        synchro.setEnovia(Synchro.STATUS_PENDING);
        ctx.start(true);
        assertTrue(synchro.create(ctx));
        ctx.commit();
        AtomicInteger actions = new AtomicInteger();
        CountDownLatch both = new CountDownLatch(2);
        ActionCallback callback = new ActionCallback("S-twice") {
            @Override
            protected boolean performAction(Context c) throws Exception {
                actions.incrementAndGet();
                both.countDown();
                // room for the other answer's action, if it is let in meanwhile
                both.await(2, TimeUnit.SECONDS);
                return true;
            }
        };
        Notification note = new Notification("http://localhost/enovia", Notification.Method.POST);
        note.setType(Notification.Type.ENOVIA);
        // Both threads pass the same notification and the same ok body, code 0.
        Thread first = new Thread(() -> callback.onSuccess(note, 200, "{\"code\":0}"));
        Thread second = new Thread(() -> callback.onSuccess(note, 200, "{\"code\":0}"));
        first.start();
        second.start();
        first.join();
        second.join();
        // Only one call to performAction is allowed, so the second thread must not run the action.
        assertEquals(1, actions.get());
    }

    @Test
    void pushesAreSignedWithTheSharedSynchroSecret() throws Exception {
        System.setProperty("synchro.secret", "s1");
        try {
            // The expected signature is sha1 of the secret followed directly by the body, with no
            // separator: s1 then the JSON text.
            assertEquals(HashUtil.sha1("s1" + "{\"platform\":\"T1\"}"), HashUtil.synchroSecurity("{\"platform\":\"T1\"}"));
        } finally {
            System.clearProperty("synchro.secret");
        }
    }

    @Test
    void availabilityIsRefusedByTheLicenceServer() {
        Matrix matrix = new Matrix(new Context("", "creator", ""));
        // The licence check refuses tenant T1, and availability lets the DSLSException through
        // rather than catching it.
        assertThrows(DSLSException.class, () -> AvailabilityServices.availability(matrix, "T1",
                new com.lanvebex.i3dx.appsmodel.collections.Assignation()));
    }
}

/*
 * Checks the support services' rules on shared data that one @BeforeAll step writes with MQL
 * commands. That data holds a person rul1, a WU environment RULWU, a platform RULP1 linked to
 * RULWU, a platform RULP2 linked to the absent "GONE", rul1's active membership in RULP1, a failed
 * Push record and a 3DSpace service record. Each test calls one service through a Matrix wrapping
 * the shared "creator" context, then checks returned fields, result codes or thrown
 * RestExceptions. Tests that need a passphrase set it as a system property and clear it
 * afterwards.
 */
package com.lanvebex.i3dx.supportservices.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsservices.exception.RestException;
import com.lanvebex.i3dx.appsservices.util.AESUtil;
import com.lanvebex.i3dx.supportservices.support.dto.Platform;
import com.lanvebex.i3dx.supportservices.support.dto.Stats;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import matrix.db.Context;
import matrix.db.MQLCommand;

/** Rules of the support services on data written in the kernel stand-in. */
class SupportRulesTest {

    static final Context ctx = new Context("", "creator", "");
    static final Matrix matrix = new Matrix(ctx);

    @BeforeAll
    static void data() throws Exception {
        MQLCommand m = new MQLCommand();
        // Each $n is filled in order from the arguments that follow, so these six values form
        // three attribute name and value pairs.
        assertTrue(m.executeCommand(ctx, "add bus Person rul1 - $1 $2 $3 $4 $5 $6", "First Name", "Rob", "Last Name", "Ray",
                "Email Address", "rob@rules.org"), m.getError());
        m.executeCommand(ctx, "add bus 'Computing Environment' RULWU - $1 $2 $3 $4", "Environment Type", "WU", "Environment Name", "Rules WU");
        m.executeCommand(ctx, "add bus 'Computing Environment' RULP1 - $1 $2 $3 $4 $5 $6", "Environment Type", "Platform",
                "Environment Name", "Rules Platform", "Linked Environment", "RULWU");
        // RULP2 points to a linked environment that does not exist, which is the case where
        // checkPlatform must fail.
        m.executeCommand(ctx, "add bus 'Computing Environment' RULP2 - $1 $2 $3 $4", "Environment Type", "Platform",
                "Linked Environment", "GONE");
        m.executeCommand(ctx, "connect bus $1 $2 $3 relationship $4 to Person rul1 - $5 $6", "Computing Environment", "RULP1", "-",
                "Has Members", "CEnv User State", "Active");
        // The Push name joins user and platform. Its SynchroServices value "3DSpace=koTimeout" is
        // read back as service id "3DSpace" with message "Timeout".
        m.executeCommand(ctx, "add bus Push rul1_RULP1 - $1 $2 $3 $4 $5 $6 $7 $8", "SynchroUser", "rul1", "SynchroPlatform", "RULP1",
                "SynchroStatus", "ko", "SynchroServices", "3DSpace=koTimeout");
        // The service record name joins the platform id and the service name.
        m.executeCommand(ctx, "add bus 'CEnv Service' RULP1_3DSpace - $1 $2", "Service PnOSync", "2");
    }

    private static JsonObject json(jakarta.json.JsonObjectBuilder b) {
        return b.build();
    }

    @Test
    void platformSearchNeedsThreeCharacters() throws Exception {
        // "Rules Plat" matches only RULP1's display name. A search text shorter than three
        // characters, such as "Ru", is refused.
        List<Platform> found = new PlatformsServicesImpl().getPlatforms(matrix, "Rules Plat");
        assertEquals(1, found.size());
        assertEquals("RULP1", found.get(0).getId());
        assertEquals("Rules Platform", found.get(0).getDisplayName());
        assertThrows(RestException.class, () -> new PlatformsServicesImpl().getPlatforms(matrix, "Ru"));
    }

    @Test
    void synchroUsersListsKoServicesOfAPlatformWithTheirBlockingState() throws Exception {
        JsonObject out = json(new SynchroServices().SynchroUsers(matrix, "RULP1", ""));
        assertEquals(0, out.getInt("code"));
        JsonObject entry = out.getJsonArray("data").getJsonObject(0);
        assertEquals("Rules Platform", entry.getString("platformDisplayName"));
        JsonObject user = entry.getJsonArray("users").getJsonObject(0);
        assertEquals("rul1", user.getString("id"));
        JsonObject service = user.getJsonArray("services").getJsonObject(0);
        assertEquals("3DSpace", service.getString("id"));
        assertEquals("Timeout", service.getString("message"));
        // The 3DSpace service of rul1 on RULP1 is reported as blocking.
        assertTrue(service.getBoolean("syncBlocking"));
    }

    @Test
    void synchroUsersRefusesEmptyWildcardAndUnknownInput() throws Exception {
        // Results come back as code values rather than exceptions. Here an empty platform and
        // email gives 1, a wildcard gives 1, an unknown platform gives 2, and an email matching no
        // person gives 5.
        assertEquals(1, json(new SynchroServices().SynchroUsers(matrix, "", "")).getInt("code"));
        assertEquals(1, json(new SynchroServices().SynchroUsers(matrix, "RUL*", "")).getInt("code"));
        assertEquals(2, json(new SynchroServices().SynchroUsers(matrix, "NOPE", "")).getInt("code"));
        assertEquals(5, json(new SynchroServices().SynchroUsers(matrix, "", "nobody@rules.org")).getInt("code"));
    }

    @Test
    void serviceTicketTellsLockedFromFreePlatforms() throws Exception {
        JsonObject free = json(new SynchroTicket().SynchronizationTicket(matrix, "RULWU"));
        // RULWU is not locked, so "locked" reads 0.
        assertEquals(0, free.getInt("locked"));
        assertEquals("Rules WU", free.getString("platformDisplayName"));
        // An unknown platform gives code 6 from the ticket service.
        assertEquals(6, json(new SynchroTicket().SynchronizationTicket(matrix, "NOPE")).getInt("code"));
    }

    /** The token is the one 007's first-access links carry: "OTT=..." encrypted with the pass phrase of the setting ticket.passphrase. */
    @Test
    void serviceTicketFindsThePlatformOfATokenMadeWithThePassPhraseSetting() throws Exception {
        // RULOTT carries the OTT value that the encrypted token below must resolve to.
        new MQLCommand().executeCommand(ctx, "add bus 'Computing Environment' RULOTT - $1 $2 $3 $4 $5 $6", "Environment Type", "Platform",
                "Environment Name", "Rules Ott", "Environment OTT", "ott-rules-0001");
        // SynchroTicket decrypts the token with this passphrase, so the phrase given to AESUtil
        // must match it.
        System.setProperty("ticket.passphrase", "test-passphrase1");
        try {
            JsonObject out = json(new SynchroTicket().SynchronizationTicket(matrix,
                    new AESUtil("test-passphrase1").encryptAndBase64URLEncode("OTT=ott-rules-0001")));
            assertEquals(0, out.getInt("code"), out.toString());
            assertEquals("RULOTT", out.getString("platform"));
        } finally {
            System.clearProperty("ticket.passphrase");
        }
    }

    /** A token made the same way whose OTT names no platform. */
    @Test
    void serviceTicketAnswersCode4ForATokenWhoseOttNamesNoPlatform() throws Exception {
        System.setProperty("ticket.passphrase", "test-passphrase1");
        try {
            JsonObject out = json(new SynchroTicket().SynchronizationTicket(matrix,
                    new AESUtil("test-passphrase1").encryptAndBase64URLEncode("OTT=ott-rules-none")));
            // The token decrypts correctly, but its OTT matches no platform, so the answer is code
            // 4 rather than an exception.
            assertEquals(4, out.getInt("code"), out.toString());
        } finally {
            System.clearProperty("ticket.passphrase");
        }
    }

    @Test
    void platformResolvesToItsLinkedWuPlatform() throws Exception {
        WuRolesOnTenant wu = new WuRolesOnTenant();
        assertEquals("RULWU", wu.checkPlatform(matrix, "RULP1").getName());
        // Both a platform linked to a missing environment and an unknown platform throw
        // RestException.
        assertThrows(RestException.class, () -> wu.checkPlatform(matrix, "RULP2"));
        assertThrows(RestException.class, () -> wu.checkPlatform(matrix, "NOPE"));
    }

    @Test
    void startupLogKeepsOnlyTodaysLinesByUser() throws Exception {
        // This is the same pattern as timestamp_hr. Its first 11 characters, "dd-MMM-yyyy", are
        // the day part passed below.
        String today = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss").format(new Date());
        // The log holds two lines for u1 dated today, a blank line, and a line for u2 with an old
        // date. Only u1 is kept, with both of its lines, and the blank line adds nothing.
        String log = "{\"timestamp_hr\":\"" + today + "\",\"user\":\"u1\",\"startup\":\"ko\"}\n\n"
                + "{\"timestamp_hr\":\"" + today + "\",\"user\":\"u1\",\"startup\":\"ok\"}\n"
                + "{\"timestamp_hr\":\"01-Jan-2000 10:00:00\",\"user\":\"u2\",\"startup\":\"ko\"}\n";
        Map<String, JsonArrayBuilder> byUser = new StatusStartup().startupLogByUser(new BufferedReader(new StringReader(log)),
                today.substring(0, 11));
        assertEquals(List.of("u1"), List.copyOf(byUser.keySet()));
        assertEquals(2, byUser.get("u1").build().size());
    }

    @Test
    void statisticsAreUnescapedAndMissingCountersReadZero() {
        // The input carries backslash-escaped quotes, which are unescaped before parsing.
        // platformsTotal is absent and reads 0.
        Stats stats = StatisticsServicesImpl.parseStatsToJson("{\\\"usersTotal\\\":4,\\\"beTotal\\\":2}");
        assertEquals(4, stats.getUsersTotal());
        assertEquals(2, stats.getBeTotal());
        assertEquals(0, stats.getPlatformsTotal());
    }

    @Test
    void membersCountTheirTenantsAndUnknownMemberIsABadRequest() throws Exception {
        // Members are found by the domain of their email. rul1 has one Has Members link, so
        // countTenants is 1.
        JsonObject member = new MembersServicesImpl().getMembers(matrix, "rules.org").build().getJsonObject(0);
        assertEquals("rul1", member.getString("id"));
        assertEquals(1, member.getInt("countTenants"));
        RestException e = assertThrows(RestException.class, () -> new MembersServicesImpl().getLicensesPerTenantOfMember(matrix, "nobody"));
        // An unknown member is reported as the BadRequest error kind, not as an empty result.
        assertEquals(RestException.errorRest.BadRequest, e.getErrorRest());
    }

    @Test
    void pingsReportDatabaseLicensingAndMissingBus() throws Exception {
        // The same ping gives 2 as "creator" but 0 as rul1, so the answer depends on the context's
        // user.
        assertEquals(2, json(pingServices.PingMQL(matrix)).getInt("code"));
        assertEquals(0, json(pingServices.PingMQL(new Matrix(new Context("", "rul1", "")))).getInt("code"));
        assertEquals(2, json(pingServices.PingDSLS()).getInt("code"));
        assertEquals(5, json(pingServices.PingSAAS(matrix)).getInt("code"));
        assertEquals(3, json(new pingServices().pingPAAS()).getInt("code"));
    }
}

/*
 * Writes a person, two computing environments linked to that person with different states and
 * roles, and a statistics object, then checks what MembersCoreImpl, PlatformsCoreImpl and
 * StatisticsCoreImpl read back through one shared Matrix. The data stays in the kernel for the
 * whole class, so a later test can see additions made by an earlier one, such as the second
 * person.
 */
package com.lanvebex.i3dx.supportservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.ComputingEnvironment;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.Tenant;

import matrix.db.Context;
import matrix.db.MQLCommand;

/** The support read side on data written in the kernel stand-in. */
class SupportCoreTest {

    static final Context ctx = new Context("", "creator", "");
    static final Matrix matrix = new Matrix(ctx);

    @BeforeAll
    static void data() throws Exception {
        MQLCommand m = new MQLCommand();
        // Each pair of $n arguments is an attribute name and its value, so the six arguments set
        // three attributes on the person; the assert uses the kernel error as its message.
        assertTrue(m.executeCommand(ctx, "add bus Person sup1 - $1 $2 $3 $4 $5 $6", "First Name", "Ann", "Last Name", "Lee", "Email Address",
                "ann@support.org"), m.getError());
        // SUPT1 gets both a type and a display name, while SUPT2 gets only a type, so only SUPT1
        // can be found by the name Support.
        m.executeCommand(ctx, "add bus 'Computing Environment' SUPT1 - $1 $2 $3 $4", "Environment Type", "Platform",
                "Environment Name", "Support One");
        m.executeCommand(ctx, "add bus 'Computing Environment' SUPT2 - $1 $2", "Environment Type", "WU");
        // The attributes go on the relationship: SUPT1 links the person as an active admin and
        // SUPT2 as a pending member, which the tenant test reads back as active state and role.
        m.executeCommand(ctx, "connect bus $1 $2 $3 relationship $4 to Person sup1 - $5 $6 $7 $8", "Computing Environment",
                "SUPT1", "-", "Has Members", "CEnv User State", "Active", "CEnv User Role", "Admin");
        m.executeCommand(ctx, "connect bus $1 $2 $3 relationship $4 to Person sup1 - $5 $6 $7 $8", "Computing Environment",
                "SUPT2", "-", "Has Members", "CEnv User State", "Pending", "CEnv User Role", "Member");
        m.executeCommand(ctx, "add bus Statistics stats1 - Data $1", "users=3");
    }

    @Test
    void membersAreFoundByEmailWithTheirTenants() throws Exception {
        // The search text is the domain part of the email; one person is expected, with both
        // environments.
        Map<Person, Set<ComputingEnvironment>> members = new MembersCoreImpl(matrix).getMembersWithEnvs("support.org");
        assertEquals(1, members.size());
        Map.Entry<Person, Set<ComputingEnvironment>> e = members.entrySet().iterator().next();
        assertEquals("ann@support.org", e.getKey().getEmailAddress());
        assertEquals(Set.of("SUPT1", "SUPT2"), e.getValue().stream().map(ComputingEnvironment::getName).collect(Collectors.toSet()));
    }

    @Test
    void membersAreFoundByANameHoldingAQuote() throws Exception {
        MQLCommand m = new MQLCommand();
        assertTrue(m.executeCommand(ctx, "add bus Person sup2 - $1 $2 $3 $4 $5 $6", "First Name", "Kim", "Last Name", "O'Neil",
                "Email Address", "kim.o'neil@support.net"), m.getError());
        // A single quote in the search text must not break the query built from it; only the
        // second person's email is expected.
        Map<Person, Set<ComputingEnvironment>> members = new MembersCoreImpl(matrix).getMembersWithEnvs("o'neil");
        assertEquals(Set.of("kim.o'neil@support.net"), members.keySet().stream().map(Person::getEmailAddress).collect(Collectors.toSet()));
    }

    @Test
    void tenantsOfMemberCarryStateTypeAndRole() throws Exception {
        Map<String, Tenant> tenants = new MembersCoreImpl(matrix).getTenantsOfMember("sup1").stream()
                .collect(Collectors.toMap(Tenant::getId, t -> t));
        assertTrue(tenants.get("SUPT1").isActive());
        assertEquals(Tenant.Type.Platform, tenants.get("SUPT1").getType());
        assertEquals(Tenant.Role.ADMINISTRATOR, tenants.get("SUPT1").getRole());
        // The Pending state gives an inactive tenant, while Active above gives an active one.
        assertEquals(false, tenants.get("SUPT2").isActive());
        assertEquals(Tenant.Type.WU, tenants.get("SUPT2").getType());
        // An unknown member gives null rather than an empty collection.
        assertNull(new MembersCoreImpl(matrix).getTenantsOfMember("nobody"));
    }

    @Test
    void platformsAreFoundByDisplayNameAndStatisticsRead() throws Exception {
        List<ComputingEnvironment> platforms = new PlatformsCoreImpl(matrix).getPlatformsWithEnvs("Support");
        assertEquals(1, platforms.size());
        // The online instance is the environment's object name, SUPT1 here.
        assertEquals("SUPT1", platforms.get(0).getOnlineInstance());
        // The Data attribute written in data() is returned exactly as it was stored.
        assertEquals("users=3", new StatisticsCoreImpl(matrix).getStatistics().getData());
    }
}

/*
 * Creates a platform environment and one person linked to it as an active member, then exports the
 * USER list for that environment with a null locale and an empty option map. Two rows are
 * expected, with the member at index 1 and the first name Xa in its column 1.
 */
package com.lanvebex.i3dx.appsmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.repository.flattable.ExportRepository;

import matrix.db.Context;
import matrix.db.MQLCommand;

/** The user export lists the tenant's members. */
class ExportRepositoryTest {

    @Test
    void userExportWithoutLocaleListsMembers() throws Exception {
        Context ctx = new Context("", "creator", "");
        MQLCommand.exec(ctx, "add bus $1 EXP1 - $2 Platform", "Computing Environment", "Environment Type");
        MQLCommand.exec(ctx, "add bus Person xuser - $1 Xa $2 User $3 FR", "First Name", "Last Name", "Country");
        MQLCommand.exec(ctx, "connect bus $1 EXP1 - relationship $2 to Person xuser - $3 Active $4 Member $5 0",
                "Computing Environment", "Has Members", "CEnv User State", "CEnv User Role", "User Casual");

        List<String[]> rows = new ExportRepository(ctx, ExportRepository.Type.USER).getExport("EXP1", null, Map.of());
        assertEquals(2, rows.size());
        assertEquals("Xa", rows.get(1)[1]);
    }
}

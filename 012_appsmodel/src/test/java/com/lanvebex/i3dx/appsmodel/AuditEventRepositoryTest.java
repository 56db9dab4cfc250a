/*
 * Checks the flat-table audit event repository through a context opened as "creator". A complete
 * event must save, then be found by its id and read back into a fresh AuditEvent. An event whose
 * fourth constructor argument is null must make save return false and leave nothing under its id.
 */
package com.lanvebex.i3dx.appsmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.model.AuditEvent;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventDTO;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil;
import com.lanvebex.i3dx.appsmodel.repository.flattable.AuditEventRepositoryImpl;

import matrix.db.Context;

/** The flat-table audit event repository reads back the events it saved; incomplete ones are refused. */
class AuditEventRepositoryTest {

    /**
     * JUnit Jupiter's default per-method lifecycle builds a new repository for each test method.
     */
    private final AuditEventRepositoryImpl repository = new AuditEventRepositoryImpl(new Context("", "creator", ""));

    @Test
    void savedEventIsFoundAndReadBack() throws Exception {
        AuditEventDTO dto = new AuditEventDTO("ev-1", "admin1", "USER_INVITED", "T1", "{\"user\":\"jdoe\"}", "true",
                AuditEventUtil.getTimesStamp());
        assertTrue(repository.save(dto));
        assertTrue(repository.exist("ev-1"));
        AuditEvent read = new AuditEvent("ev-1");
        // fetch fills in an AuditEvent that holds only its id, and the asserts then read the
        // fields it set.
        assertTrue(repository.fetch(read));
        assertEquals("admin1", read.getUserId());
        assertEquals("{\"user\":\"jdoe\"}", read.getPayload());
    }

    @Test
    void eventWithoutPlatformIsNotSaved() throws Exception {
        AuditEventDTO dto = new AuditEventDTO("ev-2", "admin1", "USER_INVITED", null, "{}", "true", AuditEventUtil.getTimesStamp());
        assertFalse(repository.save(dto));
        // exist is checked as well, so a refused save is shown to have written nothing under that
        // id.
        assertFalse(repository.exist("ev-2"));
    }
}

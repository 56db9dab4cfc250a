/*
 * Checks the support lookups that list failed records. TicketUtil2.setKOTicket must return only
 * tickets in a KO status, and PushUtil.setPushKO only the ko pushes of one licence and service.
 * Each test first creates business objects through MQL and then reads them back through a Matrix
 * built on the same context.
 */
package com.lanvebex.i3dx.supportservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Push;
import com.lanvebex.i3dx.appsmodel.model.Ticket;

import matrix.db.Context;
import matrix.db.MQLCommand;

/** Support lists of what failed: KO tickets and KO pushes of one licence and service. */
class KoTicketsAndPushesTest {

    /**
     * JUnit builds a new instance, and so a new context, for each test method.
     */
    private final Context ctx = new Context("", "creator", "");

    @Test
    void onlyTicketsInAKoStatusAreListed() throws Exception {
        MQLCommand m = new MQLCommand();
        // $1 and $2 are filled from the trailing arguments, so the attribute name with a space is
        // passed whole; only this first add has its result asserted.
        assertTrue(m.executeCommand(ctx, "add bus Ticket ko1 - $1 $2", "Ticket Status", "KO_SYNC"), m.getError());
        m.executeCommand(ctx, "add bus Ticket ko2 - $1 $2", "Ticket Status", "KO_TECH");
        m.executeCommand(ctx, "add bus Ticket ok1 - $1 $2", "Ticket Status", "OK");
        // Names go into a set, so the comparison ignores the order in which the lookup returns
        // tickets.
        Set<String> names = new TicketUtil2().setKOTicket(new Matrix(ctx)).stream().map(Ticket::getName)
                .collect(Collectors.toSet());
        assertEquals(Set.of("ko1", "ko2"), names);
    }

    @Test
    void koPushesOfOneLicenceAndServiceAreListed() throws Exception {
        MQLCommand m = new MQLCommand();
        // The name LIC_svc pairs with the licence and service arguments LIC and svc passed below,
        // and LIC_other stands for another service that must be left out.
        assertTrue(m.executeCommand(ctx, "add bus Push LIC_svc A $1 $2", "SynchroStatus", "ko"), m.getError());
        m.executeCommand(ctx, "add bus Push LIC_svc B $1 $2", "SynchroStatus", "ok");
        m.executeCommand(ctx, "add bus Push LIC_other A $1 $2", "SynchroStatus", "ko");
        Set<Push> pushes = new PushUtil().setPushKO(new Matrix(ctx), "LIC", "svc");
        // Only revision A is expected: B of the same pair has status ok, and the ko push A of
        // LIC_other belongs to another service.
        assertEquals(Set.of("A"), pushes.stream().map(Push::getRevision).collect(Collectors.toSet()));
        // A tenant with no pushes gives null rather than an empty set.
        assertNull(new PushUtil().PushOnOneTenant(new Matrix(ctx), "nothing"));
    }
}

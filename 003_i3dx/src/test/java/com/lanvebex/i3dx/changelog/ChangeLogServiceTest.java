/*
 * Works against the change-log store through one kernel context, with a single service instance.
 * Helpers make random PLM ids, attach an action id to an event and wrap events in a userfact. Each
 * test logs userfacts, then reads back those tied to one action id, checking their content, the
 * date filters, the refusal of bad input, and the relation-path text format.
 */
package com.lanvebex.i3dx.changelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.i3dx.changelog.event.CreateEvent;
import com.lanvebex.i3dx.changelog.event.Event;
import com.lanvebex.i3dx.changelog.event.UpdateEvent;

import java.util.Date;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.UUID;

import org.junit.jupiter.api.Test;

/** Logging user facts and reading them back by action id and date, on the kernel's change-log flat table. */
class ChangeLogServiceTest {

    private final Context ctx = new Context("localhost", "creator", "");
    private final ChangeLogService service = new ChangeLogService();

    /**
     * The middle two arguments are fresh hex UUIDs, so each call gives an id that no other test
     * shares; the last one is left null.
     */
    private static PLM_ID id(String type) {
        return new PLM_ID(type, UUID.getNewUUIDHEXString(), UUID.getNewUUIDHEXString(), null);
    }

    /**
     * Sets the action id and returns the same event, so an event can be built and tagged in one
     * expression.
     */
    private static <E extends Event> E onAction(E e, PLM_ID action) {
        e.setActionPLMID(action);
        return e;
    }

    /**
     * Events are added in argument order, which is the order the reads below expect back.
     */
    private static Userfact userfact(Userfact.UserFactType type, Event... events) {
        Userfact uf = new Userfact(type);
        for (Event e : events) {
            uf.addEvent(e);
        }
        return uf;
    }

    @Test
    void logsUserfactsAndReadsThemBackByAction() throws MatrixException {
        PLM_ID eca = id("ECA");
        PLM_ID part = id("VPMReference");
        PLM_ID source = id("VPMReference");
        PLM_ID model = id("Model");
        CreateEvent create = onAction(new CreateEvent(part), eca);
        create.setCreatedFrom(source);
        create.setInstanceOfPLMID(model);
        // Both events of mine use action eca, while other uses a different action, so only mine
        // should come back for eca.
        Userfact mine = userfact(Userfact.UserFactType.SPLIT, create, onAction(new UpdateEvent(source), eca));
        Userfact other = userfact(Userfact.UserFactType.MODIFY, onAction(new UpdateEvent(part), id("ECA")));

        // The returned scope holds one entry per logged userfact.
        Scope scope = service.logUserfacts(ctx, List.of(mine, other));
        assertEquals(2, scope.asList().size());

        // A null filter reads every userfact of the action. The create event comes back first,
        // with its source, model and action ids intact, followed by the update.
        List<Userfact> back = service.getOrderedUserFactsRelatedToECA(ctx, eca, null);
        assertEquals(1, back.size());
        assertEquals(Userfact.UserFactType.SPLIT, back.get(0).getType());
        List<Event> events = back.get(0).getListOfEvents();
        CreateEvent created = assertInstanceOf(CreateEvent.class, events.get(0));
        assertEquals(part, created.getCompPLMID());
        assertEquals(source, created.getCreatedFrom());
        assertEquals(model, created.getInstanceOfPLMID());
        assertEquals(eca, created.getActionPLMID());
        assertInstanceOf(UpdateEvent.class, events.get(1));
    }

    @Test
    void dateBoundsAreIncludedUnlessExcluded() throws Exception {
        PLM_ID eca = id("ECA");
        service.logUserfacts(ctx, List.of(userfact(Userfact.UserFactType.MODIFY, onAction(new UpdateEvent(id("P")), eca))));
        // The pause keeps the two originated dates apart, so the bounds below can separate the two
        // userfacts.
        Thread.sleep(5);
        service.logUserfacts(ctx, List.of(userfact(Userfact.UserFactType.REPLACE, onAction(new UpdateEvent(id("P")), eca))));
        // An empty FilterParameters returns both userfacts, oldest first.
        List<Userfact> all = service.getOrderedUserFactsRelatedToECA(ctx, eca, new ChangeLogService.FilterParameters());
        assertEquals(List.of(Userfact.UserFactType.MODIFY, Userfact.UserFactType.REPLACE),
                all.stream().map(Userfact::getType).toList());
        Date first = all.get(0).getOriginated();
        Date second = all.get(1).getOriginated();

        ChangeLogService.FilterParameters from = new ChangeLogService.FilterParameters();
        // Bounds are inclusive: a from date equal to second keeps only the later userfact, and
        // excluding the from date then removes it too.
        from.setFromDate(second);
        assertEquals(1, service.getOrderedUserFactsRelatedToECA(ctx, eca, from).size());
        from.setExcludeFromDate(true);
        assertTrue(service.getOrderedUserFactsRelatedToECA(ctx, eca, from).isEmpty());

        ChangeLogService.FilterParameters to = new ChangeLogService.FilterParameters();
        // From and to both set to first select exactly the first userfact; excluding the to date
        // then leaves nothing.
        to.setFromDate(first);
        to.setToDate(first);
        assertEquals(List.of(Userfact.UserFactType.MODIFY),
                service.getOrderedUserFactsRelatedToECA(ctx, eca, to).stream().map(Userfact::getType).toList());
        to.setExcludeToDate(true);
        assertTrue(service.getOrderedUserFactsRelatedToECA(ctx, eca, to).isEmpty());
    }

    @Test
    void nothingIsLoggedWhenAUserfactIsRefused() throws MatrixException {
        PLM_ID eca = id("ECA");
        Userfact good = userfact(Userfact.UserFactType.MODIFY, onAction(new UpdateEvent(id("P")), eca));
        // An update with a null component id, or an event of an unrecognised anonymous subclass,
        // makes the whole call throw MatrixException.
        Userfact outOfScope = userfact(Userfact.UserFactType.MODIFY, onAction(new UpdateEvent(null), eca));
        Event unknown = new Event(id("P")) {
        };
        // Each refused batch includes good, and the final read finding nothing for eca shows that
        // good was not logged either.
        assertThrows(MatrixException.class, () -> service.logUserfacts(ctx, List.of(good, outOfScope)));
        assertThrows(MatrixException.class,
                () -> service.logUserfacts(ctx, List.of(good, userfact(Userfact.UserFactType.MODIFY, unknown))));
        // A userfact with no events fails with IndexOutOfBoundsException rather than
        // MatrixException; a null list fails with MatrixException.
        assertThrows(IndexOutOfBoundsException.class,
                () -> service.logUserfacts(ctx, List.of(userfact(Userfact.UserFactType.MODIFY))));
        assertThrows(MatrixException.class, () -> service.logUserfacts(ctx, null));
        assertTrue(service.getOrderedUserFactsRelatedToECA(ctx, eca, null).isEmpty());
        // A null action id is an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> service.getOrderedUserFactsRelatedToECA(ctx, null, null));
    }

    @Test
    void relationPathIsMarshalledInFourSections() throws MatrixException {
        PLM_ID a = new PLM_ID("T", "a", null, null);
        PLM_ID b = new PLM_ID("T", "b", null, null);
        // The four sections are joined by semicolons. The two id lists are written as
        // PLMIDv1([...]) with comma-joined ids, and the two string lists in brackets.
        assertEquals("PLMIDv1([" + a + "," + b + "]);PLMIDv1([" + a + "]);[d1,d2];[s1]",
                Userfact.marshallRelationPath(List.of(a, b), List.of(a), List.of("d1", "d2"), List.of("s1")));
        // Here the third list has one entry for a two-id first list, and marshalling is refused.
        assertThrows(MatrixException.class,
                () -> Userfact.marshallRelationPath(List.of(a, b), List.of(a), List.of("d1"), List.of("s1")));
    }
}

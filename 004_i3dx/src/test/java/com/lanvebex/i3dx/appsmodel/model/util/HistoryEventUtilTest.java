/*
 * Checks that HistoryEventUtil.parse turns kernel history lines into typed member history events
 * with readable messages, that lines it does not handle give null, and that makeDate rewrites a
 * twelve-hour time as kernel date text. Each test calls the static methods directly and shares no
 * state.
 */
package com.lanvebex.i3dx.appsmodel.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.model.HistoryEvent;

/** Kernel history lines read as member history events. */
class HistoryEventUtilTest {

    @Test
    void emailChangeIsReadWithOldAndNewValues() {
        // The new address follows "Email Address:" and the old one follows "was:", yet the
        // expected message names the old value first, so parse must swap their order.
        HistoryEvent e = HistoryEventUtil.parse(
                "history modify - user: jdoe time: 03/04/2024 02:05:09 PM state: Active Email Address: new@x.org was: old@x.org");
        assertEquals(HistoryEvent.Type.MODIFY_EMAIL, e.getType());
        assertEquals("Change Email Address from old@x.org to new@x.org", e.getMessage());
    }

    @Test
    void invitationNamesTheTenantAndAuthor() {
        // The tenant comes from the text after "Computing Environment" and the author from the
        // value after "user:".
        HistoryEvent e = HistoryEventUtil.parse(
                "history connect Has Members from Computing Environment T1 - user: admin time: 03/04/2024 02:05:09 PM");
        assertEquals(HistoryEvent.Type.INVITED_ON_NEW_TENANT, e.getType());
        assertEquals("Invited on T1 by admin", e.getMessage());
    }

    @Test
    void otherModificationsAndUnknownLinesGiveNothing() {
        // A modify line for an attribute other than the email address gives null, and so does a
        // history verb the parser does not handle.
        assertNull(HistoryEventUtil.parse("history modify - user: a time: 03/04/2024 02:05:09 PM First Name: B was: C"));
        assertNull(HistoryEventUtil.parse("history promote - user: a"));
    }

    @Test
    void twelveHourTimesBecomeKernelDates() {
        // PM moves hour 02 to 14, the four-digit year moves to the front while the other two date
        // fields keep their order, and milliseconds are added as .000.
        assertEquals("2024/03/04 14:05:09.000", HistoryEventUtil.makeDate("03/04/2024 02:05:09 PM"));
    }
}

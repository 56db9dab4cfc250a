/*
 * Stand-in for the kernel's merge engine com.calnera.vplm.merge.MergingServices: checks and replays
 * a scope of user facts. Replaying applies each event, in order, through the save engine; an event
 * that conflicts with an earlier one of the scope (a second Create of a component, an Update or
 * Delete of a component deleted before) is reported to the error manager and not applied
 * (see README: stubs/).
 */
package com.calnera.vplm.merge;

import com.calnera.plmql.cmd.CEStamp;
import com.calnera.plmql.cmd.ErrorManager;
import com.calnera.plmql.cmd.PLMID;
import com.calnera.plmql.cmd.history.IPEvent;
import com.calnera.plmql.cmd.history.IPUserfact;
import com.calnera.plmql.cmd.save.ChangeLogServices;
import com.calnera.plmql.cmd.save.SaveCorePLMQL;
import com.calnera.plmql.cmd.save.WorkspaceMappingServices;
import com.calnera.plmql.cmd.stream.PLMDataSetSaveWriter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MergingServices {

    /** Names (lower case) of the user facts merged with conflict management; a setting lists them, comma-separated. */
    public static final Set<String> _PROCESSED_USERFACTS_ = new HashSet<>(java.util.Arrays.asList(
            System.getProperty("vplm.merge.processedUserfacts", "").toLowerCase().split("\\s*,\\s*")));

    private List<IPUserfact> userfacts;

    public MergingServices(Context context, List<IPUserfact> userfacts) {
        this.userfacts = userfacts;
    }

    /** A user fact is in scope when it has an id and each of its events names its target component. */
    public void checkUserFactsInScope() throws MatrixException {
        for (IPUserfact uf : userfacts) {
            if (uf.getId() == null) {
                throw new MatrixException("User fact " + uf.getName() + " has no id");
            }
            for (IPEvent e : uf.getEvents()) {
                if (e.getTargetId() == null || e.getTargetId().getPid() == null) {
                    throw new MatrixException("Event " + e.getEventId() + " of user fact " + uf.getId()
                            + " has no target component: out of scope");
                }
            }
        }
    }

    /**
     * Merges the given user facts or, when none were given, those logged as pending on the change log.
     * The last argument names the user facts to keep (null: all).
     */
    public void resolveMerge(Context context, SaveCorePLMQL save, CEStamp stamp, ChangeLogServices changeLog, PLMID scopeId,
            WorkspaceMappingServices mapping, ErrorManager errors, PLMDataSetSaveWriter writer, boolean apply,
            java.util.Collection<String> userfactIds) throws MatrixException {
        if (userfacts == null) {
            userfacts = new java.util.ArrayList<>(changeLog.loadUserfacts(String.valueOf(IPUserfact._STATUS_PENDING_)));
        }
        if (userfactIds != null) {
            userfacts.removeIf(uf -> !userfactIds.contains(uf.getId()));
        }
        resolveMerge(save, stamp, changeLog, scopeId, mapping, errors, writer, apply);
    }

    public void resolveMerge(SaveCorePLMQL save, CEStamp stamp, ChangeLogServices changeLog, PLMID scopeId,
            WorkspaceMappingServices mapping, ErrorManager errors, PLMDataSetSaveWriter writer, boolean apply)
            throws MatrixException {
        Set<String> created = new HashSet<>();
        Set<String> deleted = new HashSet<>();
        for (IPUserfact uf : userfacts) {
            for (IPEvent e : uf.getEvents()) {
                String target = e.getTargetId() == null ? null : mapping.map(e.getTargetId().getPid());
                String op = e.getOperationName();
                String conflict = null;
                if ("Create".equals(op) && !created.add(target)) {
                    conflict = "component " + target + " is created twice";
                } else if (!"Create".equals(op) && deleted.contains(target)) {
                    conflict = op + " of component " + target + " deleted before";
                } else if ("Delete".equals(op)) {
                    deleted.add(target);
                }
                if (conflict != null) {
                    errors.addError("user fact " + uf.getId() + ": " + conflict);
                } else if (apply) {
                    save.save(e);
                }
            }
        }
    }
}

/*
 * Stand-in for the kernel's change log com.calnera.plmql.cmd.save.ChangeLogServices. The log is the
 * kernel's "ChangeLog" flat table: one master row per user fact (Name, UserData, Originated, Order,
 * CEStamp) and one detail row per event (Operation, TargetId, OwnerId, DerivedFromId, ActionId,
 * ActionPhysicalId, modificationDate and its in-data), written and read through MQL (see README: stubs/).
 */
package com.calnera.plmql.cmd.save;

import com.calnera.plmql.cmd.PLMID;
import com.calnera.plmql.cmd.history.IPEvent;
import com.calnera.plmql.cmd.history.IPUserfact;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.DateFormatUtil;
import matrix.util.MatrixException;

public class ChangeLogServices {

    public static final String TABLE = "ChangeLog";
    private static final String IN_DATA = "InData.";

    private final Context context;
    private final Map<String, IPUserfact> loaded = new LinkedHashMap<>();

    public ChangeLogServices(Context context) {
        this.context = context;
    }

    private String run(String command, List<String> args) throws MatrixException {
        MQLCommand mql = new MQLCommand();
        if (!mql.executeCommand(context, command, args)) {
            throw new MatrixException(mql.getError());
        }
        return mql.getResult();
    }

    private static String text(PLMID id) {
        return id == null ? "" : id.toPLMQLFormat();
    }

    private static PLMID plmid(JsonObject row, String column) {
        String v = row.getString("column[" + column + "]", "");
        return v.isEmpty() ? null : new PLMID(v);
    }

    /** Logs the user facts, in list order, under the given change-event stamp. */
    public void addUserFacts(List<IPUserfact> userfacts, String ceStamp) throws MatrixException {
        Date now = new Date();
        String date = DateFormatUtil.initDateFormat(context).format(now);
        int order = 0;
        for (IPUserfact uf : userfacts) {
            uf.setOriginated(now);
            uf.setOrder(order);
            run("add flattablerow $1 rowuuid $2 master Name $3 UserData $4 Originated $5 Order $6 CEStamp $7",
                    List.of(TABLE, uf.getId(), uf.getName(), uf.getUserData() == null ? "" : uf.getUserData(),
                            String.valueOf(now.getTime()), String.valueOf(order++), ceStamp == null ? "" : ceStamp));
            for (IPEvent e : uf.getEvents()) {
                List<String> args = new ArrayList<>(List.of(TABLE, e.getEventId(), uf.getId(), e.getOperationName(),
                        text(e.getTargetId()), text(e.getOwnerId()), text(e.getDerivedFromId()), text(e.getActionId()),
                        e.getActionId() == null || e.getActionId().getPid() == null ? "" : e.getActionId().getPid(), date));
                StringBuilder cmd = new StringBuilder("add flattablerow $1 rowuuid $2 detail masterrowuuid $3 Operation $4"
                        + " TargetId $5 OwnerId $6 DerivedFromId $7 ActionId $8 ActionPhysicalId $9 modificationDate $10");
                for (Map.Entry<String, String> d : e.getInData().entrySet()) {
                    args.add(IN_DATA + d.getKey());
                    args.add(d.getValue());
                    cmd.append(" $").append(args.size() - 1).append(" $").append(args.size());
                }
                run(cmd.toString(), args);
            }
        }
    }

    private List<JsonObject> query(String level, Collection<String> rowuuids) throws MatrixException {
        String where = "column[rowuuid] matchlist '" + String.join(",", rowuuids) + "' ','";
        String json = run("query flattablerow $1 $2 where $3 select $4 $5", List.of(TABLE, level, where, "*", "json"));
        try (JsonReader r = Json.createReader(new StringReader(json))) {
            return r.readArray().getValuesAs(JsonObject.class).stream().map(o -> o.getJsonObject("selectdata")).toList();
        }
    }

    /** Loads the events of the given change-log rows with their user facts. */
    public void loadEvents(Collection<String> eventRowUuids) throws MatrixException {
        if (eventRowUuids.isEmpty()) {
            return;
        }
        Map<String, List<IPEvent>> eventsByUserfact = new LinkedHashMap<>();
        for (JsonObject row : query("detail", eventRowUuids)) {
            IPEvent e = new IPEvent(row.getString("rowuuid"), plmid(row, "TargetId"), row.getString("column[Operation]"));
            e.setOwnerId(plmid(row, "OwnerId"));
            e.setDerivedFromId(plmid(row, "DerivedFromId"));
            e.setActionId(plmid(row, "ActionId"));
            for (String key : row.keySet()) {
                if (key.startsWith("column[" + IN_DATA)) {
                    e.addInDataAsStream(key.substring(7 + IN_DATA.length(), key.length() - 1), row.getString(key));
                }
            }
            eventsByUserfact.computeIfAbsent(row.getString("column[mrowuuid]"), k -> new ArrayList<>()).add(e);
        }
        for (JsonObject row : query("master", eventsByUserfact.keySet())) {
            String id = row.getString("rowuuid");
            IPUserfact uf = loaded.computeIfAbsent(id, k -> new IPUserfact(row.getString("column[Name]")));
            uf.setId(id);
            String data = row.getString("column[UserData]", "");
            uf.setUserData(data.isEmpty() ? null : data);
            uf.setOriginated(new Date(Long.parseLong(row.getString("column[Originated]"))));
            uf.setOrder(Integer.parseInt(row.getString("column[Order]")));
            for (IPEvent e : eventsByUserfact.get(id)) {
                if (uf.getEvents().stream().noneMatch(x -> x.getEventId().equals(e.getEventId()))) {
                    uf.addEvent(e);
                }
            }
        }
    }

    /** Opens a user fact on the log (master row) with its merge status; gives back its id. */
    public static String addUserFact(Context context, String userfactId, String name, String order, String status,
            String description) throws MatrixException {
        new ChangeLogServices(context).run(
                "add flattablerow $1 rowuuid $2 master Name $3 UserData $4 Originated $5 Order $6 CEStamp $7 Status $8",
                List.of(TABLE, userfactId, name, description == null ? "" : description,
                        String.valueOf(System.currentTimeMillis()), order, "", status));
        return userfactId;
    }

    /** Logs an event (detail row) under its user fact. */
    public static void addEvent(Context context, com.calnera.plmql.cmd.history.itf.IPEventItf e) throws MatrixException {
        List<String> args = new ArrayList<>(List.of(TABLE, e.getEventId(), e.getUserfactId(), e.getOperationName(),
                n(e.getTargetPid()), n(e.getOwnerPid()), n(e.getDerivedFromPid()), n(e.getActionPid()), n(e.getActionPid()),
                e.getModifiedDate() == null ? DateFormatUtil.initDateFormat(context).format(new Date()) : e.getModifiedDate()));
        StringBuilder cmd = new StringBuilder("add flattablerow $1 rowuuid $2 detail masterrowuuid $3 Operation $4"
                + " TargetId $5 OwnerId $6 DerivedFromId $7 ActionId $8 ActionPhysicalId $9 modificationDate $10");
        for (Map.Entry<String, String> d : e.getData().entrySet()) {
            args.add(IN_DATA + d.getKey());
            args.add(n(d.getValue()));
            cmd.append(" $").append(args.size() - 1).append(" $").append(args.size());
        }
        new ChangeLogServices(context).run(cmd.toString(), args);
    }

    public static void addEvent(Context context, List<com.calnera.plmql.cmd.history.itf.IPEventItf> events)
            throws MatrixException {
        for (com.calnera.plmql.cmd.history.itf.IPEventItf e : events) {
            addEvent(context, e);
        }
    }

    private static String n(String s) {
        return s == null ? "" : s;
    }

    /** Loads the user facts logged with the given merge status, with their events. */
    public List<IPUserfact> loadUserfacts(String status) throws MatrixException {
        List<String> masters = new ArrayList<>();
        try (JsonReader r = Json.createReader(new StringReader(run("query flattablerow $1 $2 where $3 select $4 $5",
                List.of(TABLE, "master", "column[Status] == '" + status + "'", "*", "json"))))) {
            r.readArray().getValuesAs(JsonObject.class).forEach(o -> masters.add(o.getJsonObject("selectdata").getString("rowuuid")));
        }
        if (!masters.isEmpty()) {
            String where = "column[mrowuuid] matchlist '" + String.join(",", masters) + "' ','";
            try (JsonReader r = Json.createReader(new StringReader(run("query flattablerow $1 $2 where $3 select $4 $5",
                    List.of(TABLE, "detail", where, "*", "json"))))) {
                loadEvents(r.readArray().getValuesAs(JsonObject.class).stream()
                        .map(o -> o.getJsonObject("selectdata").getString("rowuuid")).toList());
            }
        }
        return getLoadedUserfact();
    }

    public List<IPUserfact> getLoadedUserfact() {
        return new ArrayList<>(loaded.values());
    }
}

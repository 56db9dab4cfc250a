/*
 * Stand-in for the PLM kernel's clone and revise operations: copies business objects and connections in the
 * in-memory kernel and answers, as the kernel does, "B"/"R" + source id -> "B"/"R" + new id (see README: stubs/).
 */
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

final class CloneRevise {

    private CloneRevise() {
    }

    static Map<String, String> clone(Context ctx, BatchCloneReviseInputs in) throws MatrixException {
        Kernel k = Kernel.get();
        synchronized (k) {
            Map<String, String> result = new LinkedHashMap<>();
            Map<Kernel.Bus, Kernel.Bus> copies = new HashMap<>();
            for (BusinessObject.CloneReviseInput i : in.inputs) {
                Kernel.Bus src = new BusinessObject(i.pid).data();
                CloneParameters p = i.clone;
                String name = p.newname != null ? p.newname : in.global.isBehaveAsRevison() ? src.name : src.name + "-" + k.objects.size();
                String rev = p.newrev != null ? p.newrev : in.global.isBehaveAsRevison() ? nextRevision(k, src.type, name, src.revision) : src.revision;
                Kernel.Bus b = copy(ctx, k, src, name, rev, p.newvault, p.attributes, p.owner, null, null);
                copies.put(src, b);
                result.put("B" + src.id, "B" + b.id);
            }
            copyConnections(ctx, k, in.relInputs, copies, in.relMode, in.partialRels, result);
            return result;
        }
    }

    static Map<String, String> revise(Context ctx, BusinessObject.CloneReviseInput[] inputs, BusinessObject.CloneReviseRelInput[] relInputs)
            throws MatrixException {
        Kernel k = Kernel.get();
        synchronized (k) {
            Map<String, String> result = new LinkedHashMap<>();
            Map<Kernel.Bus, Kernel.Bus> copies = new HashMap<>();
            for (BusinessObject.CloneReviseInput i : inputs) {
                Kernel.Bus src = new BusinessObject(i.pid).data();
                ReviseParameters p = i.revise;
                String name = p.newname != null ? p.newname : src.name;
                String rev = p.newrev != null ? p.newrev : nextRevision(k, src.type, name, src.revision);
                Kernel.Bus b = copy(ctx, k, src, name, rev, p.newvault, p.attributes, p.owner, p.organization, p.project);
                b.previousRevision = src;
                copies.put(src, b);
                result.put("B" + src.id, "B" + b.id);
            }
            // Without relationship inputs the kernel completes the revisions with all their connections.
            copyConnections(ctx, k, relInputs == null ? new BusinessObject.CloneReviseRelInput[0] : relInputs, copies,
                    relInputs == null ? BusinessObject.CloneReviseRelMode.DEFAULT : BusinessObject.CloneReviseRelMode.NONE, Set.of(), result);
            return result;
        }
    }

    static Map<String, String> cloneUnderComposer(Context ctx, BusinessObject.CloneReviseInput[] inputs, String composerId) throws MatrixException {
        Kernel k = Kernel.get();
        synchronized (k) {
            Kernel.Bus composer = new BusinessObject(composerId).data();
            BatchCloneReviseInputs batch = new BatchCloneReviseInputs().setInputs(inputs).setRelMode(BusinessObject.CloneReviseRelMode.NONE);
            Map<String, String> result = clone(ctx, batch);
            for (BusinessObject.CloneReviseInput i : inputs) {
                Kernel.Bus composee = k.objects.get(result.get("B" + i.pid).substring(1));
                Kernel.Conn c = k.connect(ctx, i.compositionalType == null ? "" : i.compositionalType, composer, composee);
                result.put("R" + c.id, "R" + c.id);
            }
            return result;
        }
    }

    private static Kernel.Bus copy(Context ctx, Kernel k, Kernel.Bus src, String name, String rev, String vault, AttributeList attributes,
            String owner, String organization, String project) throws MatrixException {
        Kernel.Bus b = k.addBus(ctx, src.type, name, rev);
        b.policy = src.policy;
        b.description = src.description;
        b.vault = vault != null ? vault : src.vault;
        b.owner = owner != null ? owner : b.owner;
        b.organization = organization != null ? organization : "";
        b.project = project != null ? project : "";
        b.interfaces.addAll(src.interfaces);
        b.attributes.putAll(src.attributes);
        if (attributes != null) {
            attributes.forEach(a -> b.attributes.put(a.getName(), a.getValue()));
        }
        copyPaths(ctx, k, src.id, b.id);
        return b;
    }

    /** The new object or connection takes a copy of each path its source owns. */
    private static void copyPaths(Context ctx, Kernel k, String sourceId, String targetId) {
        for (Kernel.PathItem p : new ArrayList<>(k.paths.values())) {
            if (p.owner.equals(sourceId)) {
                Kernel.PathItem copy = new Kernel.PathItem();
                copy.type = p.type;
                copy.owner = targetId;
                copy.elements.addAll(p.elements);
                copy.attributes.putAll(p.attributes);
                k.paths.put(copy.id, copy);
                Kernel.undo(ctx, () -> k.paths.remove(copy.id));
            }
        }
    }

    /** Copies the given connections, then the ones the mode carries along, with their ends moved to the copies. */
    private static void copyConnections(Context ctx, Kernel k, BusinessObject.CloneReviseRelInput[] relInputs, Map<Kernel.Bus, Kernel.Bus> copies,
            BusinessObject.CloneReviseRelMode mode, Set<String> partialRels, Map<String, String> result) throws MatrixException {
        List<Kernel.Conn> done = new ArrayList<>();
        for (BusinessObject.CloneReviseRelInput r : relInputs) {
            Kernel.Conn src = new Relationship(r.pid).data();
            String[] ownership = r.clone != null ? new String[] { r.clone.owner, r.clone.organization, r.clone.project }
                    : new String[] { r.revise.owner, r.revise.organization, r.revise.project };
            AttributeList attributes = r.clone != null ? r.clone.attributes : r.revise.attributes;
            result.put("R" + src.id, "R" + copy(ctx, k, src, copies, attributes, ownership).id);
            done.add(src);
        }
        if (mode == BusinessObject.CloneReviseRelMode.NONE) {
            return;
        }
        for (Kernel.Conn c : new ArrayList<>(k.connections.values())) {
            boolean touches = copies.containsKey(c.from) || copies.containsKey(c.to);
            boolean kept = mode == BusinessObject.CloneReviseRelMode.DEFAULT || partialRels.contains(c.type);
            if (touches && kept && !done.contains(c) && !copies.containsValue(c.from) && !copies.containsValue(c.to)) {
                result.put("R" + c.id, "R" + copy(ctx, k, c, copies, null, new String[3]).id);
            }
        }
    }

    private static Kernel.Conn copy(Context ctx, Kernel k, Kernel.Conn src, Map<Kernel.Bus, Kernel.Bus> copies, AttributeList attributes, String[] ownership) {
        Kernel.Conn c = k.connect(ctx, src.type, copies.getOrDefault(src.from, src.from), copies.getOrDefault(src.to, src.to));
        c.attributes.putAll(src.attributes);
        if (attributes != null) {
            attributes.forEach(a -> c.attributes.put(a.getName(), a.getValue()));
        }
        c.owner = ownership[0] != null ? ownership[0] : ctx == null || ctx.getUser() == null ? "" : ctx.getUser();
        c.organization = ownership[1] != null ? ownership[1] : "";
        c.project = ownership[2] != null ? ownership[2] : "";
        copyPaths(ctx, k, src.id, c.id);
        return c;
    }

    /** The first free revision after the given one: digits count up, a last letter moves on, anything else gets ".1". */
    static String nextRevision(Kernel k, String type, String name, String revision) {
        // Unlike the kernel, which takes the next revision from the object's policy revision
        // sequence, this stub works it out from the revision text alone; for example "9" gives
        // "10", "A" gives "B" and "Z" gives "Z.1", each skipped while an object of that type and
        // name already has it.
        String next = revision;
        do {
            if (next.matches("\\d+")) {
                next = String.valueOf(Long.parseLong(next) + 1);
            } else if (!next.isEmpty() && Character.isLetter(next.charAt(next.length() - 1)) && next.charAt(next.length() - 1) != 'Z'
                    && next.charAt(next.length() - 1) != 'z') {
                next = next.substring(0, next.length() - 1) + (char) (next.charAt(next.length() - 1) + 1);
            } else {
                next = next + ".1";
            }
        } while (k.bus(type, name, next) != null);
        return next;
    }
}

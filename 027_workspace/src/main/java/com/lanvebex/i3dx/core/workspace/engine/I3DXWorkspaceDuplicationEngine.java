/*
 * Duplicates workspace content by turning it into clone inputs for the clone-revise engine, and
 * renames files on the copied objects when the engine calls it back as an extension.
 * duplicateContent keeps only entries marked for duplication, groups their content references by
 * kind, and reads source objects, composees and relationships in three batch fetches. It builds
 * one input per item with a generated target name and version id. The engine runs these inputs
 * with a fresh instance of this class as extension, and the source-to-target pid pairs it reports
 * are returned. postProcessOutputObjects re-reads the source objects' file names and renames those
 * starting with the source pid so they carry the target pid.
 */
package com.lanvebex.i3dx.core.workspace.engine;

import com.lanvebex.i3dx.core.clonerevise.I3DXCloneReviseDefaultExtImpl;
import com.lanvebex.i3dx.core.clonerevise.I3DXCloneReviseEngine;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;
import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentStateProjection;
import com.lanvebex.i3dx.core.interfaces.I3DXCloneReviseExtImpl;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseBoOutput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInput;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseInputOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOptions;
import com.lanvebex.i3dx.core.model.I3DXCloneReviseOutput;
import com.lanvebex.i3dx.core.util.I3DXCloneReviseUtil;
import com.lanvebex.i3dx.core.util.I3DXSelectable;
import com.lanvebex.i3dx.core.workspace.model.I3DXContentCRUDOperationEntry;
import com.lanvebex.i3dx.util.ToolBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.AttributeList;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This class takes a list of content to duplicate and perform a clone operation under the hood
 *
 */
public class I3DXWorkspaceDuplicationEngine extends I3DXCloneReviseDefaultExtImpl implements I3DXCloneReviseExtImpl {

    /**
     * Returns a map from each source pid to the pid of its copy, built from the engine outputs.
     */
    public static Map<String, String> duplicateContent(Context context, Collection<I3DXContentCRUDOperationEntry> entries) throws MatrixException {
        // References are gathered in sets, so the same content listed in two entries is duplicated
        // once; kinds other than ATOM_BO, ATOM_REL and ATOM_COMP are grouped but never read below.
        Map<I3DXContentEntity.Kind, Set<String>> entitiesToDuplicate = entries.stream()
                .filter(I3DXContentCRUDOperationEntry::isContentToDuplicate)
                .map(I3DXContentCRUDOperationEntry::getProjection)
                .collect(Collectors.groupingBy(I3DXContentEntity::getKind, Collectors.mapping(I3DXContentStateProjection::getContentReference, Collectors.toSet())));

        // When no entry is marked for duplication, nothing is fetched and the engine is never
        // built.
        if (entitiesToDuplicate.isEmpty()) {
            return Collections.emptyMap();
        }

        // The grouped map holds only the kinds that occurred, so a missing kind is passed as an
        // empty set and its fetch gets no pids.
        List<I3DXCloneReviseInput> inputs = computeCloneReviseInput(context,
                entitiesToDuplicate.containsKey(I3DXContentEntity.Kind.ATOM_BO) ? entitiesToDuplicate.get(I3DXContentEntity.Kind.ATOM_BO) : Collections.emptySet(),
                entitiesToDuplicate.containsKey(I3DXContentEntity.Kind.ATOM_REL) ? entitiesToDuplicate.get(I3DXContentEntity.Kind.ATOM_REL) : Collections.emptySet(),
                entitiesToDuplicate.containsKey(I3DXContentEntity.Kind.ATOM_COMP) ? entitiesToDuplicate.get(I3DXContentEntity.Kind.ATOM_COMP) : Collections.emptySet());

        I3DXCloneReviseOptions options = computeCloneReviseOptions();

        // A new instance of this class is passed as the extension, and it holds no state of its
        // own.
        I3DXCloneReviseEngine duplicationEngine = new I3DXCloneReviseEngine(options, new I3DXWorkspaceDuplicationEngine());
        // Both maps passed here are new and empty on each call.
        Collection<I3DXCloneReviseOutput> outputs = duplicationEngine.executeCloneReviseOperations(context, inputs, new HashMap<>(), new HashMap<>());
        // return the content map
        return outputs.stream().collect(Collectors.toMap(I3DXCloneReviseOutput::getSourcePid, I3DXCloneReviseOutput::getTargetPid));
    }

    //Specific options for duplication in Workspace context
    private static I3DXCloneReviseOptions computeCloneReviseOptions() {
        I3DXCloneReviseOptions options = new I3DXCloneReviseOptions(true, true, false);
        options.setCloneOperation();
        return options;
    }

    /**
     * Builds the inputs in a fixed group order: all business objects first, then composees, then
     * relationships; within a group the order is that of the map its fetch returned.
     */
    private static List<I3DXCloneReviseInput> computeCloneReviseInput(Context context,
                                                                     Collection<String> boPids, Collection<String> relPids, Collection<String> compPids) throws MatrixException {

        List<I3DXCloneReviseInput> inputs = new ArrayList<>();

        // Each fetch uses its own select list, and every key read in the matching compute method
        // must appear in that list.
        Map<String, BusinessObjectWithSelect> boWSs = I3DXCloneReviseUtil.fetchBosContent(context, boPids, computeInputBoSelects());
        Map<String, BusinessObjectWithSelect> composeeWSs = I3DXCloneReviseUtil.fetchBosContent(context, compPids, computeInputComposeeSelects());
        Map<String, RelationshipWithSelect> relWSs = I3DXCloneReviseUtil.fetchRelsContent(context, relPids, computeInputRelSelects());

        for (Map.Entry<String, BusinessObjectWithSelect> pidWSEntry : boWSs.entrySet()) {
            BusinessObjectWithSelect boWS = pidWSEntry.getValue();
            inputs.add(computeCloneReviseBoInput(boWS));
        }

        for (Map.Entry<String, BusinessObjectWithSelect> pidWSEntry : composeeWSs.entrySet()) {
            BusinessObjectWithSelect boWS = pidWSEntry.getValue();
            inputs.add(computeCloneReviseCompInput(boWS));
        }

        for (Map.Entry<String, RelationshipWithSelect> pidWSEntry : relWSs.entrySet()) {
            RelationshipWithSelect boWS = pidWSEntry.getValue();
            inputs.add(computeCloneReviseRelInput(boWS));
        }


        return inputs;
    }

    /**
     * The copy keeps the source's type, revision and vault but gets a freshly generated name and
     * version id and an empty attribute list, so two duplications of the same object yield
     * distinct names.
     */
    private static I3DXCloneReviseInput computeCloneReviseBoInput(BusinessObjectWithSelect wsbo) {
        // Target data
        String targetName = ToolBox.genUUID();
        String targetVersionId = ToolBox.genUUID();
        AttributeList targetAttributes = new AttributeList();

        String pid = wsbo.getSelectData(I3DXSelectable.PID.getSelectable());
        String type = wsbo.getSelectData(I3DXSelectable.TYPE.getSelectable());
        String targetRevision = wsbo.getSelectData(I3DXSelectable.REVISION.getSelectable());
        String targetVault = wsbo.getSelectData(I3DXSelectable.VAULT.getSelectable());
        // Order data
        String minorOrder = wsbo.getSelectData(I3DXSelectable.MINOR_ORDER.getSelectable());
        String majorOrder = wsbo.getSelectData(I3DXSelectable.MAJOR_ORDER.getSelectable());
        // Integer.parseInt throws NumberFormatException if an order value is empty or not a whole
        // number, which ends the whole duplication before the engine runs.
        int targetMinorOrder = Integer.parseInt(minorOrder);
        int targetMajorOrder = Integer.parseInt(majorOrder);

        // Options NONE
        I3DXCloneReviseInputOptions options = new I3DXCloneReviseInputOptions();

        return new I3DXWorkspaceDuplicationBoInput(wsbo, pid, type, targetName, targetRevision, targetVault, targetVersionId,
                targetAttributes, targetMinorOrder, targetMajorOrder, options);
    }

    /**
     * Same target data as a plain business object, plus the composee's owner: the pid at the from
     * end of its relationship and that relationship's type.
     */
    private static I3DXCloneReviseInput computeCloneReviseCompInput(BusinessObjectWithSelect wscomposee) {
        // Target data
        String targetName = ToolBox.genUUID();
        String targetVersionId = ToolBox.genUUID();
        AttributeList targetAttributes = new AttributeList();

        String pid = wscomposee.getSelectData(I3DXSelectable.PID.getSelectable());
        String type = wscomposee.getSelectData(I3DXSelectable.TYPE.getSelectable());
        String targetRevision = wscomposee.getSelectData(I3DXSelectable.REVISION.getSelectable());
        String targetVault = wscomposee.getSelectData(I3DXSelectable.VAULT.getSelectable());
        // Order data
        String minorOrder = wscomposee.getSelectData(I3DXSelectable.MINOR_ORDER.getSelectable());
        String majorOrder = wscomposee.getSelectData(I3DXSelectable.MAJOR_ORDER.getSelectable());
        int targetMinorOrder = Integer.parseInt(minorOrder);
        int targetMajorOrder = Integer.parseInt(majorOrder);
        // Parent data
        String ownerPid = wscomposee.getSelectData("relationship.from.physicalid");
        // Both keys come from computeInputComposeeSelects and must stay in step with it.
        String compositionalRelType = wscomposee.getSelectData("relationship.type");

        // Options NONE
        I3DXCloneReviseInputOptions options = new I3DXCloneReviseInputOptions();

        return new I3DXWorkspaceDuplicationCompInput(wscomposee, pid, type, ownerPid, compositionalRelType, targetName, targetRevision, targetVault, targetVersionId,
                targetAttributes, targetMinorOrder, targetMajorOrder, options);
    }

    /**
     * Relationship copies get no generated name or version id; only the source type and the from
     * and to pids are carried, with empty target attributes and default options.
     */
    private static I3DXCloneReviseInput computeCloneReviseRelInput(RelationshipWithSelect wsrel) {
        String pid = wsrel.getSelectData(I3DXSelectable.PID.getSelectable());
        String type = wsrel.getSelectData(I3DXSelectable.TYPE.getSelectable());
        // extremity
        String fromPid = wsrel.getSelectData("from.physicalid");
        String toPid = wsrel.getSelectData("to.physicalid");

        AttributeList targetAttributes = new AttributeList();
        I3DXCloneReviseInputOptions options = new I3DXCloneReviseInputOptions();
        return new I3DXWorkspaceDuplicationRelInput(pid, type, fromPid, toPid, wsrel, targetAttributes, options);
    }


    /**
     * Must hold every key read in computeCloneReviseBoInput.
     */
    private static StringList computeInputBoSelects() {
        StringList result = new StringList();
        result.add(I3DXSelectable.PID.getSelectable());
        result.add(I3DXSelectable.TYPE.getSelectable());
        result.add(I3DXSelectable.VAULT.getSelectable());
        result.add(I3DXSelectable.REVISION.getSelectable());
        result.add(I3DXSelectable.MINOR_ORDER.getSelectable());
        result.add(I3DXSelectable.MAJOR_ORDER.getSelectable());
        return result;
    }

    /**
     * The business object selects plus the two relationship paths that computeCloneReviseCompInput
     * reads for the owner.
     */
    private static StringList computeInputComposeeSelects() {
        StringList result = new StringList();
        result.add(I3DXSelectable.PID.getSelectable());
        result.add(I3DXSelectable.TYPE.getSelectable());
        result.add(I3DXSelectable.VAULT.getSelectable());
        result.add(I3DXSelectable.REVISION.getSelectable());
        result.add(I3DXSelectable.MINOR_ORDER.getSelectable());
        result.add(I3DXSelectable.MAJOR_ORDER.getSelectable());
        // Parent data
        result.add("relationship.from.physicalid");
        result.add("relationship.type");
        return result;
    }

    /**
     * Must hold every key read in computeCloneReviseRelInput.
     */
    private static StringList computeInputRelSelects() {
        StringList result = new StringList();
        result.add(I3DXSelectable.PID.getSelectable());
        result.add(I3DXSelectable.TYPE.getSelectable());
        result.add("from.physicalid");
        result.add("to.physicalid");
        return result;
    }









    // Here we take the output objects as parameter and do the "cloning" work
    public void postProcessOutputObjects(Context context, Collection<I3DXCloneReviseBoOutput> outputs) throws MatrixException {
        // Keyed by source pid; when two outputs share a source pid the first target is kept, and
        // only the key set is used below, as the objects to re-read.
        Map<String, String> targetPid = outputs.stream()
                .collect(Collectors.toMap(I3DXCloneReviseBoOutput::getSourcePid, I3DXCloneReviseBoOutput::getTargetPid, (a,b) -> a));

        // We use the selectable to fetch original files :
        StringList selects = postProcessOutputObjects();
        // The sources, not the copies, are re-read, because the file names to rename are taken
        // from the source and rewritten with the target pid.
        Map<String, BusinessObjectWithSelect> boWSs = I3DXCloneReviseUtil.fetchBosContent(context, targetPid.keySet(), selects);
        // Each output gets its own rename pass on its target pid, looked up by its source pid.
        for (I3DXCloneReviseBoOutput output : outputs) {
            processCloneFiles(context, boWSs.get(output.getSourcePid()), output.getTargetPid());
        }
    }

    // Duplication of specific files
    private static void processCloneFiles (Context context, BusinessObjectWithSelect objectWS, String targetPid) throws MatrixException {
        StringList formatFileNames = objectWS.getSelectDataList("format.file.name");
        String physicalid = objectWS.getSelectData("physicalid");

        // A null list counts as zero files, so an object with no files is skipped.
        int formatFileNamesListCount = formatFileNames != null ? formatFileNames.size() : 0;
        // One command object is reused for every rename, and its error text is checked after each
        // call.
        MQLCommand cmd = new MQLCommand();

        for (int i = 0; i < formatFileNamesListCount; i++) {
            String attrValue = (String) formatFileNames.get(i);
            // Only non-empty names starting with the source's physicalid are renamed. Example:
            // source P1 with file P1_role.fmt=name and target T9 gives T9_role.fmt=name, keeping
            // everything from the first underscore.
            if (attrValue.length() > 0 && attrValue.startsWith(physicalid)) {
                Map<String, String> fileAttr = parseFileName(attrValue);
                // format.file.name looks like :  "${pid}_${role}.${format}=${persname}
                String targetAttrValue = targetPid + attrValue.substring(attrValue.indexOf("_"));
                // The rename is issued on the target object, with the format taken from the parsed
                // name and the old and new file names as the last two arguments.
                cmd.executeCommand(context, "mod bus $1 rename format $2 file $3 $4,", new String[]{targetPid, fileAttr.get("format"), attrValue, targetAttrValue});
                // The first failing rename stops the loop and throws with the trimmed error text,
                // so later files of this object and later outputs are not processed.
                if (cmd.getError().length() > 0) {
                    throw new MatrixException(cmd.getError().trim());
                }
            }
        }
    }

    /**
     * Parse a file name of the form ${pid}_${role}.${format}=${persname}#${stamp}
     * where the persname and stamp parts are optional.
     *
     * @param filename
     * @return Map containing the details for the filename
     */
    private static Map<String, String> parseFileName(String filename) {
        // Each position is that of the first occurrence. Example: P1_role.fmt=name#s gives
        // underscore 2, dot 7, equal 11, stamp 16, hence pid P1, role role, format fmt, persname
        // name and stamp s.
        int posUnderline = filename.indexOf('_');
        int posDot = filename.indexOf('.');
        int posEqual = filename.indexOf('=');
        int posStamp = filename.indexOf('#');
        Map<String, String> fileMap = new HashMap<>();
        fileMap.put("pid", filename.substring(0, posUnderline));
        fileMap.put("role", filename.substring(posUnderline + 1, posDot));
        // The checks are greater than zero, so an equals sign or hash at index 0 is treated as
        // absent.
        if (posEqual > 0) {
            fileMap.put("format", filename.substring(posDot + 1, posEqual));
            if (posStamp > 0) {
                fileMap.put("stamp", filename.substring(posStamp + 1));
                fileMap.put("persname", filename.substring(posEqual + 1, posStamp));
            }
            else {
                fileMap.put("persname", filename.substring(posEqual + 1));
            }
        }
        else {
            // With no persname the format ends at the stamp if there is one, else at the end:
            // P1_role.fmt#s gives format fmt and stamp s, and P1_role.fmt gives format fmt only.
            if (posStamp > 0) {
                fileMap.put("stamp", filename.substring(posStamp + 1));
                fileMap.put("format", filename.substring(posDot + 1, posStamp));
            }
            else {
                fileMap.put("format", filename.substring(posDot + 1));
            }
        }
        return fileMap;
    }

    // Selects needed on output of revise operation
    private StringList postProcessOutputObjects() {
        // format.file.name supplies the names that processCloneFiles filters and renames.
        StringList selects = new StringList();
        selects.add(I3DXSelectable.PID.getSelectable());
        selects.add("format.file.name");
        return selects;
    }

}

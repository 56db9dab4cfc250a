/*
 * Applies the changes collected for one tenant to that tenant's group records. The caller fills
 * the change map with addChangeList and sets the offset, then runs the job. run opens a context
 * for the tenant and indexes the existing groups by URI with a single query. Then, for each group
 * URI, it either updates the existing record (stamping the offset, applying attribute and member
 * changes, or deleting the record on a type removal) or, outside cloud mode, creates a new record
 * from an ADD of the type predicate. A MatrixException is logged and not rethrown, so run always
 * returns normally in that case.
 */
package com.lanvebex.i3dx.pno.messagebus;

import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.vplm.posmodel.VPLMAdminUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;
import matrix.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobs that will get ALL the changes for a given tenant
 */
public class UsersGroupSyncJob implements Runnable, UsersGroupSyncConstants {
    // Our Logger !
    private final Logger _logger = LoggerFactory.getLogger(UsersGroupJMSPayloadHandler.class.getName());

    // Tenant
    private final String _tenant;

    // Map of changes for this tenant
    // key = Group URI
    // value = list of changes on this Group
    private final Map<String, List<UsersGroupSyncChange>> _mapOfChanges;

    // Offset (aka stamp @ which the ug synch'ed)
    private Long _offset;

    /**
     * The change map starts empty and _offset starts null. setLastOffset must be called before run
     * whenever any listed group already exists, because Long.toString(_offset) unboxes the offset
     * and throws on null.
     */
    public UsersGroupSyncJob(String tenant) {
        _tenant = tenant;
        _mapOfChanges = new HashMap<>();

    }

    public String getTenant() {
        return _tenant;
    }

    public void setLastOffset(Long offset) {
        _offset = offset;
    }

    public Long getLastOffset() {
        return _offset;
    }

    // We add plural API methods to group all
    // ops under the same Context

    public Set<String> getGroupList() {
        // This returns the map's live key set, so removing a key through it also removes that
        // group's change list.
        return _mapOfChanges.keySet();
    }

    public List<UsersGroupSyncChange> getChangeList(String groupUri) {
        // Returns null for a URI that was never added.
        return _mapOfChanges.get(groupUri);
    }

    public void addChangeList(String groupUri, List<UsersGroupSyncChange> changes) {
        // Adding a second list for the same URI replaces the first. run reads the map without any
        // locking, so the map must be filled before the job is handed to a thread.
        _mapOfChanges.put(groupUri, changes);
    }

    // Existing groups of the tenant, keyed by Group URI,
    // value = type|name|revision|physicalid|offset
    private static Map<String, String> indexGroupsByUri(Context context) {
        // Builds a map from each group's URI to the rest of its query row.
        Map<String, String> groups = new HashMap<>();
        String result = UsersGroupSyncUtil.mqlExec(context, QUERY_GROUPS,
                GROUP_PROXY,
                STAR,
                DASH,
                PHYSICALID,
                GROUP_OFFSET_VALUE,
                GROUP_URI_VALUE,
                PIPE,
                LF);
        // A null or empty result leaves the map empty, so run then treats every group URI as new.
        if (result != null && !result.isEmpty()) {
            for (String line : result.split(LF)) {
                // The limit of 6 keeps any further pipes inside the URI field. For example, "Group
                // Proxy|g1|-|id9|42|u" splits into six fields, with "u" in fields[5]. Rows with
                // fewer fields are skipped.
                String[] fields = line.split(Pattern.quote(PIPE), 6);
                if (fields.length == 6) {
                    // The stored value is the row without its trailing "|uri". In the example
                    // above it is "Group Proxy|g1|-|id9|42". When two rows have the same URI,
                    // putIfAbsent keeps the first.
                    groups.putIfAbsent(fields[5],
                            line.substring(0, line.length() - fields[5].length() - PIPE.length()));
                }
            }
        }
        return groups;
    }


    @Override
    public void run() {
        // Open a Context for this tenant
        try (Context context = UsersGroupSyncUtil.newContext(_tenant)) {
            // The index is built once per run and is not updated while the loop creates groups.
            final Map<String, String> existingGroups = indexGroupsByUri(context);
            // Apply all changes for this tenant
            _mapOfChanges.forEach((groupUri, changes) -> {
                // Search for existing group
                String query = existingGroups.get(groupUri);
                if (query != null && !query.isEmpty()) {
                    // Group exists in ENOVIA cache
                    // get group oid
                    StringList arr = VPLMAdminUtil.split(query, PIPE);
                    // Index 3 is the physicalid field of the indexed row, and index 4 is the
                    // offset.
                    String gOid = (String) arr.get(3);
                    String gOffset = (String) arr.get(4);
                    _logger.debug("Group '{}' exists and should be updated", gOid);
                    // Update stamp
                    UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY, gOid, GROUP_OFFSET, Long.toString(_offset));
                    // Add, remove members
                    boolean doChanges = true;
                    // Changes are applied in list order. A REMOVE of RDF_TYPE deletes the group
                    // and clears doChanges, so every later attribute or member change for that
                    // group is skipped. Any change listed before the removal still runs.
                    for (UsersGroupSyncChange entry : changes) {
                        // Operations other than ADD and REMOVE are ignored. A REMOVE of a
                        // predicate other than member or type does nothing.
                        if (entry.operation.equals(REMOVE)) {
                            if (doChanges && entry.predicate.equals(FOAF_MEMBER)) {
                                _logger.debug(
                                        "disconnect bus Group '{}' - relationship 'Group Member' to Person '{}' ;",
                                        gOid, entry.object);
                                // The member is found by the Person name that rdf2erUser derives,
                                // with revision "-".
                                UsersGroupSyncUtil.mqlExec(context, REMOVE_MEMBER, gOid, "Group Member", "Person",
                                        UsersGroupSyncUtil.rdf2erUser(entry.object),
                                        "-");
                            } else if (entry.predicate.equals(RDF_TYPE)) {
                                doChanges = false;
                                _logger.debug("delete bus Group '{}' - ;",
                                        gOid);
                                try {
                                    // The delete runs between pushContext and popContext. The pop
                                    // is in a finally block so the context is restored even if the
                                    // delete fails. Failures of either call are logged, and the
                                    // loop continues.
                                    ContextUtil.pushContext(context);
                                    UsersGroupSyncUtil.mqlExec(context, DELETE_GROUP, gOid);
                                } catch (FrameworkException fe) {
                                    _logger.error("{}", fe.getMessage());
                                } finally {
                                    try {
                                        ContextUtil.popContext(context);
                                    } catch (FrameworkException fe) {
                                        _logger.error("{}", fe.getMessage());
                                    }
                                }
                            }
                        } else if (entry.operation.equals(ADD)) {
                            // attributes
                            if (doChanges && entry.predicate.equalsIgnoreCase(NLS_LABEL)) {
                                _logger.debug("modify bus Group '{}' - Title '{}' ;", gOid, entry.object);
                                UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY, gOid, TITLE, UsersGroupSyncUtil.rdf2erAttr(entry.object));
                            } else if (doChanges && entry.predicate.equalsIgnoreCase(NLS_COMMENT)) {
                                _logger.debug("modify bus Group '{}' - description '{}' ;", gOid, entry.object);
                                UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY, gOid, DESCRIPTION, UsersGroupSyncUtil.rdf2erAttr(entry.object));
                            } else if (doChanges && entry.predicate.equalsIgnoreCase(KERN_OWNER)) {
                                _logger.debug("modify bus Group '{}' - owner '{}' ;", gOid, entry.object);
                                UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY, gOid, OWNER, UsersGroupSyncUtil.rdf2erUser(entry.object));
                            } else if (doChanges && entry.predicate.equalsIgnoreCase(CESTAMP)) {
                                _logger.debug("modify bus Group '{}' - CEStamp '{}' ;", gOid, entry.object);
                                UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY, gOid, GROUP_CESTAMP, entry.object);
                            } else if (doChanges && entry.predicate.equalsIgnoreCase(CEUSTAMP)) {
                                _logger.debug("modify bus Group '{}' - CEUStamp '{}' ;", gOid, entry.object);
                                UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY, gOid, GROUP_CESTAMP, entry.object);
                            } else if (doChanges && entry.predicate.equals(FOAF_MEMBER)) {// relationship
                                _logger.debug(
                                        "connect bus Group '{}' - relationship 'Group Member' to Person '{}' ;",
                                        gOid, entry.object);
                                UsersGroupSyncUtil.mqlExec(context, ADD_MEMBER, gOid, "Group Member", "Person",
                                        UsersGroupSyncUtil.rdf2erUser(entry.object),
                                        "-");
                            }
                        }
                    }
                } else {
                    // Group does not exists in ENOVIA Cache
                    if (!IS_CLOUD_MODE) {
                        // In cloud mode, a group URI with no existing record is skipped entirely.
                        _logger.debug("Group {} DOES NOT exist", groupUri);
                        // generate new uuid
                        String gOid = UUID.getNewUUIDHEXString();
                        _logger.debug("Generating name '{}'", gOid);
                        // Add the new Group + stamp it
                        boolean doChanges = false;
                        // doChanges stays false until an ADD of RDF_TYPE creates the record. For
                        // example, with [ADD label, ADD type, ADD member], the label is dropped,
                        // the group is created, and the member is connected. REMOVE entries are
                        // ignored for new groups.
                        for (UsersGroupSyncChange entry : changes) {
                            if (entry.operation.equals(ADD)) {
                                if (entry.predicate.equals(RDF_TYPE)) {
                                    doChanges = true;
                                    _logger.debug(
                                            "add bus Group '{}' - policy 'Group' vault 'eService Production' 'Group URI' '{}';",
                                            gOid, groupUri);
                                    // The command names GROUP_PROXY as the policy, which has the
                                    // same value as GROUP_POLICY. It stores the URI in the Group
                                    // URI attribute, so the next run's index finds this group.
                                    UsersGroupSyncUtil.mqlExec(context, "add bus $1 $2 $3 policy $4 vault $5 $6 $7", GROUP, gOid, DASH, GROUP_PROXY, GROUP_VAULT, GROUP_URI,
                                            groupUri);
                                } else if (doChanges && entry.predicate.equalsIgnoreCase(NLS_LABEL)) {
                                    _logger.debug("modify bus Group '{}' - Title '{}' ;", gOid, entry.object);
                                    // The TNR form is used because this group has no physical id
                                    // yet.
                                    UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY_TNR, GROUP, gOid, DASH, TITLE, UsersGroupSyncUtil.rdf2erAttr(entry.object));
                                } else if (doChanges && entry.predicate.equalsIgnoreCase(NLS_COMMENT)) {
                                    _logger.debug("modify bus Group '{}' - description '{}' ;", gOid, entry.object);
                                    UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY_TNR, GROUP, gOid, DASH, DESCRIPTION, UsersGroupSyncUtil.rdf2erAttr(entry.object));
                                } else if (doChanges && entry.predicate.equalsIgnoreCase(KERN_OWNER)) {
                                    _logger.debug("modify bus Group '{}' - owner '{}' ;", gOid, entry.object);
                                    UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY_TNR, GROUP, gOid, DASH, OWNER, UsersGroupSyncUtil.rdf2erUser(entry.object));
                                } else if (doChanges && entry.predicate.equalsIgnoreCase(CESTAMP)) {
                                    _logger.debug("modify bus Group '{}' - 'Group CEStamp' '{}' ;", gOid, entry.object);
                                    UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY_TNR, GROUP, gOid, DASH, GROUP_CESTAMP, entry.object);
                                } else if (doChanges && entry.predicate.equalsIgnoreCase(CEUSTAMP)) {
                                    _logger.debug("modify bus Group '{}' - 'Group CEUStamp' '{}' ;", gOid, entry.object);
                                    UsersGroupSyncUtil.mqlExec(context, MODIFY_GROUP_PROXY_TNR, GROUP, gOid, DASH, GROUP_CESTAMP, entry.object);
                                } else if (doChanges && entry.predicate.equals(FOAF_MEMBER)) {
                                    _logger.debug(
                                            "connect bus Group '{}' - relationship 'Group Member' to Person '{}' ;",
                                            gOid, entry.object);
                                    // Both ends are named by type, name and revision, because the
                                    // new group is known only by its generated name.
                                    UsersGroupSyncUtil.mqlExec(context, "connect bus $1 $2 $3 relationship $4 to $5 $6 $7", GROUP, gOid, DASH, "Group Member", "Person",
                                            UsersGroupSyncUtil.rdf2erUser(entry.object),
                                            "-");
                                }
                            }
                        }
                    }
                }
            });
        } catch (MatrixException e) {
            // Only the message is logged, and the job ends without applying the remaining changes.
            _logger.error("{}", e.getMessage());
        }
    }

}

/*
 * Serves a collaboration space's organizations and members as JSON over REST, and rewrites or
 * removes one member's role and organization assignments in that space. Every endpoint gets a
 * database context from getAuthenticatedContext, answers 401 when it is null, and otherwise shuts
 * that context down before returning. The two GET handlers expand the space through its security
 * contexts down three levels and collect rows into pid-keyed TreeSets, so repeated rows merge;
 * they then re-sort with display comparators before building JSON. The PUT and DELETE handlers
 * both go through the private updateMemberForCollabSpace overloads. Those overloads diff the
 * member's current security contexts in the space against the requested role.organization couples,
 * assign the missing ones and unassign the rest. A caller whose role is a restricted owner is
 * confined to its own space, its own organization and the restricted roles.
 */
package com.lanvebex.i3dx.rest.service.pno;

import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;
import com.lanvebex.i3dx.rest.service.pno.util.JsonUtil;
import com.calnera.apps.common.Company;
import com.calnera.apps.common.Organization;
import com.calnera.apps.common.Person;
import com.calnera.apps.domain.DomainConstants;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkUtil;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PropertyUtil;
import com.calnera.vplm.posbusinessmodel.GroupProxy;
import com.calnera.vplm.posbusinessmodel.PeopleConstants;
import com.calnera.vplm.posbusinessmodel.Project;
import com.calnera.vplm.posbusinessmodel.SecurityContext;
import com.calnera.vplm.posmodel.VPLMAdminUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Inherits getAuthenticatedContext from AuthenticateService; each handler owns the context it
 * receives and must end it, which abortAndShutdown or the handler's own finally block does.
 */
@Path("/collaborativespace")
@Produces(MediaType.APPLICATION_JSON)
public class CollaborativeSpaceService extends AuthenticateService {

    /**
     * Role names a restricted owner may grant; the first entry is also the role that marks the
     * caller as restricted in the DELETE handler. Membership is tested with contains, so matching
     * is exact and case-sensitive.
     */
    private static final List<String> RESTRICTED_ROLES = Arrays.asList("3DSRestrictedOwner",
            "3DSRestrictedLeader", "3DSRestrictedAuthor", "3DSRestrictedContributor", "3DSRestrictedReader");
    /**
     * MQL template where $1 is the caller's current role and $2 the field to select; the PUT and
     * DELETE handlers fill $2 with role, org and project in three separate calls.
     */
    private static final String PRINT_ROLE = "print role $1 select $2 dump";

    /**
     * Lists the organizations involved in the space, plus the parent units needed to place them in
     * a tree. Organizations reached from the space get visible "true"; ancestors added only while
     * climbing the hierarchy get visible "false" and carry their children's pids. The result is
     * {organizations:[...]} with the host company first.
     */
    @GET
    @Path("/{collabspace}/organizations")
    public Response getOrganizationsForCollabSpace(@Context HttpServletRequest servlRequest,
            @DefaultValue("") @PathParam(value = "collabspace") String collabSpaceName) throws Exception {

        Response result;
        matrix.db.Context context;
        boolean login = false;

        // login is false here, as in the members handler; the PUT and DELETE handlers pass true.
        context = getAuthenticatedContext(servlRequest, login);
        if (context != null) {
            StringList objectSelects;
            Set<Org> orgs;

            //get host company physicalid
            Company ahost = new Company(Company.getHostCompany(context));
            // Every org later compares its pid with this value to set host to "true" or "false".
            String hostOrgPid = ahost.getInfo(context, "physicalid");

            objectSelects = new StringList();
            objectSelects.addElement("physicalid");
            objectSelects.addElement(DomainConstants.SELECT_NAME);
            objectSelects.addElement(DomainConstants.SELECT_TYPE);
            objectSelects.addElement(DomainConstants.SELECT_ATTRIBUTE_TITLE);

            // These selects read the organization linked to a security context, so they only yield
            // data on level-1 rows, whose targets are security contexts.
            String SELECT_ORG_PIDS = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.physicalid";
            String SELECT_ORG_NAMES = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.name";
            String SELECT_ORG_TYPES = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.type";
            String SELECT_ORG_TITLES = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to." + DomainConstants.SELECT_ATTRIBUTE_TITLE;

            objectSelects.add(SELECT_ORG_PIDS);
            objectSelects.add(SELECT_ORG_NAMES);
            objectSelects.add(SELECT_ORG_TYPES);
            objectSelects.add(SELECT_ORG_TITLES);

            // Ordered and deduplicated by pid alone, so add returns false for an org already seen,
            // and the first row's details win.
            orgs = new TreeSet<Org>(new OrgPidComparator());

            //expand to search for level 3
            Project project = Project.getProject(context, collabSpaceName);
            // The code treats level-1 targets as security contexts and level-3 targets as
            // organizations; level-2 rows (persons and groups) fall to the default branch of the
            // switch below.
            String relPattern = PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + ","
                    + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + ","
                    + PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT+","
                    + DomainConstants.RELATIONSHIP_MEMBER;

            String objPattern = PeopleConstants.TYPE_SECURITY_CONTEXT + ","
                    + PeopleConstants.TYPE_GROUP_PROXY + ","+DomainConstants.TYPE_PERSON + ","
                    +DomainConstants.TYPE_ORGANIZATION;

            StringList relSelects = new StringList();

            boolean getTo = true;
            boolean getFrom = false;
            // Depth 3 is enough to reach the organizations of persons assigned in the space.
            short recurseToLevel = 3;

            // Keeps any object that is not a kind of security context, and keeps security contexts
            // only where the assigned or group-assigned relationship reaches them.
            String objectWhere = "(type.kindof[" + PeopleConstants.TYPE_SECURITY_CONTEXT + "] == 'FALSE')||(to["+PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT+"] == 'True')||(to["+PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT+"] == 'True')";
            String relWhere = "";
            short limit = 0;
            boolean checkHidden = false;
            // Each object is returned once, which is enough here because only distinct
            // organizations matter; the members handler turns this off.
            boolean preventDuplicates = true;
            short pageSize = 0;
            try {
            // start(false) opens the transaction that commit closes below; if anything throws
            // first, abortAndShutdown in the outer finally aborts it.
            context.start(false);

            ExpansionIterator expIter = project.getExpansionIterator(context, relPattern, objPattern, objectSelects,
                    relSelects, getTo, getFrom, recurseToLevel, objectWhere, relWhere, limit, checkHidden, preventDuplicates, pageSize);

            try {
                while (expIter.hasNext()) {
                    RelationshipWithSelect relWSelect = (RelationshipWithSelect) expIter.next();
                    switch (relWSelect.getLevel()) {
                        case 1:
                            BusinessObjectWithSelect orgWSelect = relWSelect.getTarget();
                            Org anOrg = new Org();
                            // This is the pid of the security context's organization, not of the
                            // context itself.
                            anOrg.pid = (String) orgWSelect.getSelectData(SELECT_ORG_PIDS);
                            // Fields are filled only for a new pid; until then they stay null,
                            // which OrgPidComparator tolerates because it reads only pid.
                            if (orgs.add(anOrg)) {
                                anOrg.visible = "true";
                                anOrg.name = (String) orgWSelect.getSelectData(SELECT_ORG_NAMES);
                                anOrg.type = (String) orgWSelect.getSelectData(SELECT_ORG_TYPES);
                                anOrg.title = (String) orgWSelect.getSelectData(SELECT_ORG_TITLES);
                                if (anOrg.pid.equals(hostOrgPid)) {
                                    anOrg.host = "true";
                                } else {
                                    anOrg.host = "false";
                                }
                            }
                            break;

                        case 3:
                            BusinessObjectWithSelect userWSelect = relWSelect.getTarget();
                            Org userOrg = new Org();
                            // At level 3 the target is the organization itself, so its own plain
                            // selects are read.
                            userOrg.pid = (String) userWSelect.getSelectData("physicalid");
                            if (orgs.add(userOrg)) {
                                userOrg.visible = "true";
                                userOrg.name = (String) userWSelect.getSelectData(DomainConstants.SELECT_NAME);
                                userOrg.type = (String) userWSelect.getSelectData(DomainConstants.SELECT_TYPE);
                                userOrg.title = (String) userWSelect.getSelectData(DomainConstants.SELECT_ATTRIBUTE_TITLE);
                                if (userOrg.pid.equals(hostOrgPid)) {
                                    userOrg.host = "true";
                                } else {
                                    userOrg.host = "false";
                                }
                            }
                            break;

                        default:
                    }
                }
            } finally {
                // Closing in finally releases the iterator even if a cast or select on a row
                // throws.
                expIter.close();
            }
            // Ends the read transaction; the hierarchy walk below still uses the open context,
            // which is shut down only in the outer finally.
            context.commit();

            //organize orgs tree
            String SELECT_ORIGINAL_ID_OF_BUSINESS_UNIT = "to[" + DomainConstants.RELATIONSHIP_DIVISION + "].from.physicalid";
            String SELECT_NAME_OF_BUSINESS_UNIT = "to[" + DomainConstants.RELATIONSHIP_DIVISION + "].from." + DomainConstants.SELECT_NAME;
            String SELECT_TYPE_OF_BUSINESS_UNIT = "to[" + DomainConstants.RELATIONSHIP_DIVISION + "].from." + DomainConstants.SELECT_TYPE;
            String SELECT_TITLE_OF_BUSINESS_UNIT = "to[" + DomainConstants.RELATIONSHIP_DIVISION + "].from." + DomainConstants.SELECT_ATTRIBUTE_TITLE;
            StringList objectSelects1 = new StringList();
            objectSelects1.add(SELECT_ORIGINAL_ID_OF_BUSINESS_UNIT);
            objectSelects1.add(SELECT_NAME_OF_BUSINESS_UNIT);
            objectSelects1.add(SELECT_TYPE_OF_BUSINESS_UNIT);
            objectSelects1.add(SELECT_TITLE_OF_BUSINESS_UNIT);

            String SELECT_ORIGINAL_ID_OF_DEPARTMENT = "to[" + DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT + "].from.physicalid";
            String SELECT_NAME_OF_DEPARTMENT = "to[" + DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT + "].from." + DomainConstants.SELECT_NAME;
            String SELECT_TYPE_OF_DEPARTMENT = "to[" + DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT + "].from." + DomainConstants.SELECT_TYPE;
            String SELECT_TITLE_OF_DEPARTMENT = "to[" + DomainConstants.RELATIONSHIP_COMPANY_DEPARTMENT + "].from." + DomainConstants.SELECT_ATTRIBUTE_TITLE;
            StringList objectSelects2 = new StringList();
            objectSelects2.add(SELECT_ORIGINAL_ID_OF_DEPARTMENT);
            objectSelects2.add(SELECT_NAME_OF_DEPARTMENT);
            objectSelects2.add(SELECT_TYPE_OF_DEPARTMENT);
            objectSelects2.add(SELECT_TITLE_OF_DEPARTMENT);

            String SELECT_ORIGINAL_ID_OF_PLANT = "to[" + DomainConstants.RELATIONSHIP_ORGANIZATION_PLANT + "].from.physicalid";
            String SELECT_NAME_OF_PLANT = "to[" + DomainConstants.RELATIONSHIP_ORGANIZATION_PLANT + "].from." + DomainConstants.SELECT_NAME;
            String SELECT_TYPE_OF_PLANT = "to[" + DomainConstants.RELATIONSHIP_ORGANIZATION_PLANT + "].from." + DomainConstants.SELECT_TYPE;
            String SELECT_TITLE_OF_PLANT = "to[" + DomainConstants.RELATIONSHIP_ORGANIZATION_PLANT + "].from." + DomainConstants.SELECT_ATTRIBUTE_TITLE;
            StringList objectSelects3 = new StringList();
            objectSelects3.add(SELECT_ORIGINAL_ID_OF_PLANT);
            objectSelects3.add(SELECT_NAME_OF_PLANT);
            objectSelects3.add(SELECT_TYPE_OF_PLANT);
            objectSelects3.add(SELECT_TITLE_OF_PLANT);

            // Indexes orgs by pid so that a parent met again can get the child pid appended; every
            // insert into orgs below is mirrored here.
            Map<String, Org> orgMap = new HashMap<String, Org>();
            orgs.forEach((entry) -> {
                orgMap.put(entry.pid, entry);
            });
            // Work list seeded with every org found so far; remove takes from the head, so entries
            // are handled in insertion order, and newly found parents join at the tail.
            Deque<Org> stack = new ArrayDeque<>();
            stack.addAll(orgs);

            // The walk ends because a parent is queued only when its pid is new and a Company
            // parent is never queued. Example: department D under business unit B under company C
            // gives D finding B (new, queued, children [D]), then B finding C (new, not queued,
            // children [B]).
            while (!stack.isEmpty()) {

                Org anOrg = stack.remove();
                BusinessObject busObj = new BusinessObject(anOrg.pid);
                BusinessObjectWithSelect bosw = null;
                // Types are compared with equals, so only these three exact types are climbed; any
                // other type is dequeued without a lookup.
                if (anOrg.type.equals(DomainConstants.TYPE_BUSINESS_UNIT)) {
                    bosw = busObj.select(context, objectSelects1);
                    Org theParentOrg = new Org();
                    theParentOrg.pid = (String) bosw.getSelectData(SELECT_ORIGINAL_ID_OF_BUSINESS_UNIT);
                    // A new parent gets visible "false" because it was reached only by climbing,
                    // not from the space itself.
                    if (orgs.add(theParentOrg)) {
                        orgMap.put(theParentOrg.pid, theParentOrg);
                        theParentOrg.children.add(anOrg.pid);
                         if (theParentOrg.pid.equals(hostOrgPid)) {
                            theParentOrg.host = "true";
                        } else {
                              theParentOrg.host = "false";
                        }
                      theParentOrg.visible = "false";
                         theParentOrg.name = (String) bosw.getSelectData(SELECT_NAME_OF_BUSINESS_UNIT);
                         theParentOrg.type = (String) bosw.getSelectData(SELECT_TYPE_OF_BUSINESS_UNIT);
                         theParentOrg.title = (String) bosw.getSelectData(SELECT_TITLE_OF_BUSINESS_UNIT);
                         // A Company is the top of the tree: it is kept for output but not queued.
                         if (!theParentOrg.type.equals(DomainConstants.TYPE_COMPANY)) {
                             stack.add(theParentOrg);
                         }

                     } else {
                         // The parent is already known, either found in the space or added by an
                         // earlier child, so only this child's pid is recorded.
                         orgMap.get(theParentOrg.pid).children.add(anOrg.pid);
                     }
                 } else if (anOrg.type.equals(DomainConstants.TYPE_DEPARTMENT)) {
                     bosw = busObj.select(context, objectSelects2);
                     Org theParentOrg = new Org();
                     theParentOrg.pid = (String) bosw.getSelectData(SELECT_ORIGINAL_ID_OF_DEPARTMENT);
                     if (orgs.add(theParentOrg)) {
                         orgMap.put(theParentOrg.pid, theParentOrg);
                         theParentOrg.children.add(anOrg.pid);
                         if (theParentOrg.pid.equals(hostOrgPid)) {
                            theParentOrg.host = "true";
                        } else {
                              theParentOrg.host = "false";
                        }
                      theParentOrg.visible = "false";
                         theParentOrg.name = (String) bosw.getSelectData(SELECT_NAME_OF_DEPARTMENT);
                         theParentOrg.type = (String) bosw.getSelectData(SELECT_TYPE_OF_DEPARTMENT);
                         theParentOrg.title = (String) bosw.getSelectData(SELECT_TITLE_OF_DEPARTMENT);
                         if (!theParentOrg.type.equals(DomainConstants.TYPE_COMPANY)) {
                             stack.add(theParentOrg);
                         }

                     } else {
                         orgMap.get(theParentOrg.pid).children.add(anOrg.pid);
                     }
                 } else if (anOrg.type.equals(VPLMAdminUtil.TYPE_PLANT)) {
                     bosw = busObj.select(context, objectSelects3);
                     Org theParentOrg = new Org();
                     theParentOrg.pid = (String) bosw.getSelectData(SELECT_ORIGINAL_ID_OF_PLANT);
                     if (orgs.add(theParentOrg)) {
                         orgMap.put(theParentOrg.pid, theParentOrg);
                         theParentOrg.children.add(anOrg.pid);
                         if (theParentOrg.pid.equals(hostOrgPid)) {
                            theParentOrg.host = "true";
                        } else {
                              theParentOrg.host = "false";
                        }
                      theParentOrg.visible = "false";
                         theParentOrg.name = (String) bosw.getSelectData(SELECT_NAME_OF_PLANT);
                         theParentOrg.type = (String) bosw.getSelectData(SELECT_TYPE_OF_PLANT);
                         theParentOrg.title = (String) bosw.getSelectData(SELECT_TITLE_OF_PLANT);
                         if (!theParentOrg.type.equals(DomainConstants.TYPE_COMPANY)) {
                             stack.add(theParentOrg);
                         }
                     } else {
                         orgMap.get(theParentOrg.pid).children.add(anOrg.pid);
                     }
                 }
             }
            } finally {
                // Runs on success too: after commit no transaction is active, so on that path this
                // only shuts the context down.
                abortAndShutdown(context);
            }
            // Re-sorts for output: host first, then title, name and pid, all compared ignoring
            // case.
            Set<Org> setMapOrgs = new TreeSet<Org>(new OrgComparator());

            setMapOrgs.addAll(orgs);
            JsonObjectBuilder job = Json.createObjectBuilder();
            JsonArrayBuilder jab = Json.createArrayBuilder();
            setMapOrgs.forEach((entry) -> {
                JsonObjectBuilder job2 = Json.createObjectBuilder();
                job2.add(JsonUtil.JSON_key_pid, entry.pid);
                job2.add(JsonUtil.JSON_key_name, entry.name);
                job2.add(JsonUtil.JSON_key_type, entry.type);
                job2.add(JsonUtil.JSON_key_title, entry.title);
                job2.add("visible", entry.visible);
                job2.add("host", entry.host);
                JsonArrayBuilder children = Json.createArrayBuilder();
                entry.children.forEach((child) -> {
                    children.add(child);
                });
                // children holds pids only; a client links them to other entries of the same
                // array.
                job2.add("children", children);

                jab.add(job2);
            });
            job.add(JsonUtil.JSON_key_organizations, jab);
            result = Response.ok(job.build().toString()).build();

        } else {
            result = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        // Logged at WARNING level with the Response's toString, both on success and on 401.
        Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.WARNING, "organizations: Response =[{0}]", result.toString());
        return result;
    }

    /**
     * Pages through the people and groups that hold a security context in the space. Each member
     * carries its couples, one role/organization pair per security context it holds, and each
     * person also lists its organizations other than plants. Members are sorted by last name (a
     * group's title) before the page is cut; the response is {isOnPremise, members:[...]}.
     */
    @GET
    @Path("/{collabspace}/members")
    public Response getMembersForCollabSpace(@Context HttpServletRequest servlRequest,
            @DefaultValue("0") @QueryParam("pagenumber") int pageNumber,
            @DefaultValue("100") @QueryParam("pagesize") int pageSize,
            @DefaultValue("") @PathParam(value = "collabspace") String collabSpaceName) throws Exception {

        Response result;
        matrix.db.Context context;
        boolean onPremise;
        boolean login = false;

        context = getAuthenticatedContext(servlRequest, login);
        onPremise = FrameworkUtil.isOnPremise(context);
        if (context != null) {
            StringList objectSelects;
            Set<Member> members;

            //a set of people info selects
            String SELECT_ASSIGNED_ROLE = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ROLE + "].to.name";
            String SELECT_ASSIGNED_ORG = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.physicalid";
            // Group title and URI selects; they are read only when a row's type says group.
            String SELECT_GROUP_ATTR_TITLE = GroupProxy.getAttributeSelect(GroupProxy.ATTRIBUTE_TITLE);
            String SELECT_GROUP_ATTR_URI = GroupProxy.SELECT_ATTR_GROUP_URI;
            objectSelects = new StringList();
            objectSelects.addElement(SELECT_ASSIGNED_ROLE);
            objectSelects.addElement(SELECT_ASSIGNED_ORG);
            objectSelects.addElement("physicalid");
            objectSelects.addElement(DomainConstants.SELECT_TYPE);
            objectSelects.addElement(DomainConstants.SELECT_NAME);
            objectSelects.addElement(Person.SELECT_FIRST_NAME);
            objectSelects.addElement(Person.SELECT_LAST_NAME);
            objectSelects.addElement(Person.SELECT_EMAIL_ADDRESS);
            objectSelects.addElement(SELECT_GROUP_ATTR_TITLE);
            objectSelects.add(SELECT_GROUP_ATTR_URI);

            // Deduplicates by pid while rows stream in; display order comes later from
            // MemberComparator.
            members = new TreeSet<Member>(new PidComparator());
            // Maps a member pid to its list of {role, organization} maps, one map per level-2 row
            // that reaches that member.
            Map<String, List<Map<String, String>>> couples = new HashMap<String, List<Map<String, String>>>();
            // Maps a person pid to the physicalids of its organizations, filled from level-3 rows.
            Map<String, Set<String>> organizations = new HashMap<String, Set<String>>();
            // These carry state across iterations: a level-1 row sets role and org for the level-2
            // rows after it, and curEntityPid ties level-3 rows to the last level-2 row. The code
            // depends on the iterator delivering each child row after its parent row.
            String role = "";
            String org = "";
            String curEntityPid = "";

            Project project = Project.getProject(context, collabSpaceName);
            String relPattern = PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + ","+ PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT +","
                    + PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT + "," + DomainConstants.RELATIONSHIP_MEMBER;
            String objPattern = PeopleConstants.TYPE_SECURITY_CONTEXT + "," +DomainConstants.TYPE_PERSON +","+ PeopleConstants.TYPE_GROUP_PROXY + "," + DomainConstants.TYPE_ORGANIZATION;
            StringList relSelects = new StringList();
            boolean getTo = true;
            boolean getFrom = false;
            short recurseToLevel = 3;
            String objectWhere = "(type.kindof[" + PeopleConstants.TYPE_SECURITY_CONTEXT + "] == 'FALSE') || (to["+PeopleConstants.RELATIONSHIP_ASSIGNED_SECURITY_CONTEXT+"] == 'True') || (to["+PeopleConstants.RELATIONSHIP_GROUP_ASSIGNED_SECURITY_CONTEXT+"] == 'True')";
            String relWhere = "";
            short limit = 0;
            boolean checkHidden = false;
            // Off, so that a person reached through several security contexts yields one level-2
            // row per context, and each such row adds one couple.
            boolean preventDuplicates = false;
            short pageSize2 = 0;
            try {
            context.start(false);

            ExpansionIterator expIter = project.getExpansionIterator(context, relPattern, objPattern, objectSelects,
                    relSelects, getTo, getFrom, recurseToLevel, objectWhere, relWhere, limit, checkHidden, preventDuplicates, pageSize2);

            try {
                while (expIter.hasNext()) {
                    RelationshipWithSelect relWSelect = (RelationshipWithSelect) expIter.next();
                    switch (relWSelect.getLevel()) {
                        case 1:
                            BusinessObjectWithSelect roleWSelect = relWSelect.getTarget();
                            // Stays current until the next level-1 row replaces it.
                            role = (String) roleWSelect.getSelectData(SELECT_ASSIGNED_ROLE);
                            org = (String) roleWSelect.getSelectData(SELECT_ASSIGNED_ORG);
                            break;
                        case 2:
                            BusinessObjectWithSelect userWSelect = relWSelect.getTarget();
                            Member aMember = new Member();
                            aMember.pid = (String) userWSelect.getSelectData("physicalid");
                            curEntityPid = aMember.pid;
                            // On the first sighting of a pid, details are filled and the couple
                            // list is created. A later row for the same pid builds a throwaway
                            // Member, but couples.get still finds the existing list by pid.
                            if (members.add(aMember)) {

                                // The type decides how fields are filled: persons get name, first
                                // and last name and email; a group proxy or group stores its title
                                // in lname, so MemberComparator can sort both kinds by the same
                                // field. Any other type leaves the fields at their defaults.
                                if (userWSelect.getSelectData(DomainConstants.SELECT_TYPE).equals(DomainConstants.TYPE_PERSON)) {
                                    aMember.isagroup = false;
                                    aMember.name = (String) userWSelect.getSelectData(DomainConstants.SELECT_NAME);
                                    aMember.fname = (String) userWSelect.getSelectData(Person.SELECT_FIRST_NAME);
                                    aMember.lname = (String) userWSelect.getSelectData(Person.SELECT_LAST_NAME);
                                    aMember.email = (String) userWSelect.getSelectData(Person.SELECT_EMAIL_ADDRESS);
                                } else if (userWSelect.getSelectData(DomainConstants.SELECT_TYPE).equals(PeopleConstants.TYPE_GROUP_PROXY)||
                                        userWSelect.getSelectData(DomainConstants.SELECT_TYPE).equals(PeopleConstants.TYPE_GROUP)) {
                                    aMember.isagroup = true;
                                    aMember.lname = (String) userWSelect.getSelectData(SELECT_GROUP_ATTR_TITLE);
                                    aMember.uri = (String) userWSelect.getSelectData(SELECT_GROUP_ATTR_URI);
                                }
                                couples.put(aMember.pid, new ArrayList<Map<String, String>>());

                            }
                            // Example: a person holding RoleA.OrgA.SpaceA and RoleB.OrgA.SpaceA
                            // appears under two level-1 rows and ends with two couples.
                            Map<String, String> acouple = new HashMap<String, String>();
                            acouple.put(JsonUtil.JSON_key_role, role);
                            acouple.put(JsonUtil.JSON_key_organization, org);
                            couples.get(aMember.pid).add(acouple);
                            break;
                        case 3:
                            BusinessObjectWithSelect orgWSelect = relWSelect.getTarget();
                            // Plants are skipped; other organizations go into a set, so one
                            // reached twice is listed once.
                            if (!orgWSelect.getSelectData(DomainConstants.SELECT_TYPE).equals(VPLMAdminUtil.TYPE_PLANT)) {
                                Set<String> userOrgs = organizations.get(curEntityPid);
                                if (userOrgs == null) {
                                    userOrgs = new HashSet<String>();
                                    organizations.put(curEntityPid, userOrgs);
                                }
                                userOrgs.add((String) orgWSelect.getSelectData("physicalid"));
                            }
                            break;
                        default:
                    }
                }
            } finally {
                expIter.close();
            }
            context.commit();
            } finally {
                abortAndShutdown(context);
            }
            //sort members
            Set TreesetMembers = new TreeSet<Member>(new MemberComparator());
            TreesetMembers.addAll(members);
            List<Member> listMembers = new ArrayList<Member>();
            listMembers.addAll(TreesetMembers);

            //paging management
            int size = listMembers.size();
            int fidx;
            int lidx;

            if (pageSize == 0) {
                fidx = 0;
                lidx = size;
            } else {

                if (size > 0) {
                    fidx = pageSize * pageNumber;
                    if (size < fidx) {
                        fidx = size;

                    }

                    lidx = pageSize * (pageNumber + 1);
                    if (size < lidx) {
                        lidx = size;

                    }
                } else {
                    fidx = 0;
                    lidx = 0;
                }
            }
            // subList is a view of listMembers and is read once by the loop below.
            List<Member> pagelistMembers = listMembers.subList(fidx, lidx);

            JsonObjectBuilder job = Json.createObjectBuilder();
            JsonArrayBuilder jab = Json.createArrayBuilder();
            pagelistMembers.forEach((entry) -> {
                JsonObjectBuilder job2 = Json.createObjectBuilder();
                // Groups report their title as name and add their uri; persons report name, first
                // name, last name and email.
                job2.add("group", entry.isagroup);
                job2.add(JsonUtil.JSON_key_pid, entry.pid);
                if (entry.isagroup) {
                    job2.add(JsonUtil.JSON_key_name, entry.lname);
                    job2.add("uri", entry.uri);
                } else {
                    job2.add(JsonUtil.JSON_key_name, entry.name);
                    job2.add(JsonUtil.JSON_key_firstname, entry.fname);
                    job2.add(JsonUtil.JSON_key_lastname, entry.lname);
                    job2.add(JsonUtil.JSON_key_email, entry.email);
                }
                // Every member on the page has a list here, created when its pid was first added.
                List<Map<String, String>> couplesForEntry = couples.get(entry.pid);
                JsonArrayBuilder jacouples = Json.createArrayBuilder();
                couplesForEntry.forEach((acouple) -> {
                    JsonObjectBuilder jacouple = Json.createObjectBuilder();
                    // Each map entry becomes one JSON field, so a couple renders as one object
                    // holding the role key and the organization key.
                    acouple.forEach((theRole, theOrg) -> {
                        jacouple.add(theRole, theOrg);
                    });
                    jacouples.add(jacouple);
                });
                job2.add(JsonUtil.JSON_key_couples, jacouples);

                // Groups get no organizations field; a person with no level-3 rows gets an empty
                // array.
                if (!entry.isagroup) {
                    Set<String> userOrgs = organizations.get(entry.pid);
                    JsonArrayBuilder joorgs = Json.createArrayBuilder();
                    if (userOrgs != null) {
                        userOrgs.forEach((anorg) -> {
                            joorgs.add(anorg);
                        });
                    }
                    job2.add(JsonUtil.JSON_key_organizations, joorgs);
                }

                jab.add(job2);
            });

            job.add("isOnPremise", onPremise);
            job.add(JsonUtil.JSON_key_members, jab);
            result = Response.ok(job.build().toString()).build();

        } else {
            result = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.WARNING, "members: Response =[{0}]", result.toString());
        return result;
    }

    /** Ends what a request left open on its context: the transaction, then the context itself. */
    private static void abortAndShutdown(matrix.db.Context context) {
        // MatrixException is swallowed in both steps, so cleanup cannot replace the handler's
        // result, and a failed abort still lets shutdown run.
        try {
            // After a successful commit no transaction is active, so abort runs only on a failure
            // path.
            if (context.isTransactionActive()) {
                context.abort();
            }
        } catch (MatrixException ex) {
        }
        try {
            context.shutdown();
        } catch (MatrixException ex) {
        }
    }

    /**
     * Identity during collection: two orgs are the same when their pids are equal, compared
     * case-sensitively.
     */
    private class OrgPidComparator implements Comparator<Org> {

        @Override
        public int compare(Org t, Org t1) {
            return t.pid.compareTo(t1.pid);
        }

    }

    /**
     * order by host, title, name, pid
     *
     */
    private class OrgComparator implements Comparator<Org> {

        /**
         * host holds "true" or "false"; compareToIgnoreCase("true", "false") is positive, so
         * negating it puts the host org first. Ties fall through to title, then name, then pid,
         * each ignoring case.
         */
        @Override
        public int compare(Org t, Org t1) {
            // try and compare host
            if (t.host.equalsIgnoreCase(t1.host)) {
                //try and compare title
                if (t.title.equalsIgnoreCase(t1.title)) {
                    //try and compare name
                    if (t.name.equalsIgnoreCase(t1.name)) {
                        // order pid
                        return t.pid.compareToIgnoreCase(t1.pid);
                    } else {
                        return t.name.compareToIgnoreCase(t1.name);
                    }

                } else {
                    return t.title.compareToIgnoreCase(t1.title);
                }
            } else {
                // host organization first
                return -t.host.compareToIgnoreCase(t1.host);
            }

        }
    }

    /**
     * Identity during collection: equal pids, compared case-sensitively, mean the same member.
     */
    private class PidComparator implements Comparator<Member> {

        @Override
        public int compare(Member t, Member t1) {
            return t.pid.compareTo(t1.pid);
        }

    }

    /**
     * Two persons with the same last name are ordered by first name, then name, then pid. If last
     * names match and either side is a group, the pid decides. Otherwise last names decide, so
     * groups sort among persons by title; for example, group "Doe" against person Doe/Ann is
     * ordered by pid.
     */
    private class MemberComparator implements Comparator<Member> {

        @Override
        public int compare(Member t, Member t1) {
            // try and compare last name
            if (t.lname.equalsIgnoreCase(t1.lname) && !t.isagroup && !t1.isagroup) {
                //try and compare firstname
                if (t.fname.equalsIgnoreCase(t1.fname)) {
                    if (t.name.equalsIgnoreCase(t1.name)) {
                        // order pid
                        return t.pid.compareToIgnoreCase(t1.pid);
                    } else {
                        return t.name.compareToIgnoreCase(t1.name);
                    }

                } else {
                    //order by firstname
                    return t.fname.compareToIgnoreCase(t1.fname);
                }
            } else if (t.lname.equalsIgnoreCase(t1.lname) && (t.isagroup || t1.isagroup)) {
                return t.pid.compareToIgnoreCase(t1.pid);
            } else {
                // order by last name
                return t.lname.compareToIgnoreCase(t1.lname);
            }

        }
    }

    //the business class for organisation in the CS
    private final class Org {

        /**
         * physicalid; the only field used for identity in orgs and the key of orgMap.
         */
        public String pid;
        public String name;
        public String title;
        public String type;
        /**
         * Holds "true" or "false" as text; OrgComparator relies on "true" sorting after "false".
         */
        public String host;
        /**
         * "true" when reached from the space, "false" when added only as an ancestor.
         */
        public String visible;
        /**
         * Child pids, filled only for orgs that turn out to be a parent during the walk.
         */
        public List<String> children = new ArrayList<String>();

    }

    //the business class for member in the CS
    private final class Member {

        /**
         * Selects which fields are filled and which ones are emitted as JSON.
         */
        public boolean isagroup;
        public String pid;
        public String name;
        /**
         * Last name for persons, title for groups.
         */
        public String lname;
        public String fname;
        public String email;
        /**
         * Group URI; stays null for persons.
         */
        public String uri;
    }

    /**
     * Synchronizes the security contexts assigned to a group in the project
     * with the given role/organization couples.
     *
     * @param context the matrix context
     * @param entity the group
     * @param roles the roles to assign
     * @param orga the organization names, one per role
     * @param projectName the project name
     * @param restricted whether the caller is a restricted owner
     * @param restrictedOrgName the org name in case of restricted owner
     * @return the number of security contexts assigned after the update
     */
    private int updateMemberForCollabSpace(matrix.db.Context context, GroupProxy entity, List<String> roles, List<String> orga,
            String projectName, boolean restricted, String restrictedOrgName) throws Exception {
        Project project = Project.getProject(context, projectName);
        // Name of the project's owner, set as the owner of any security context created below.
        String owner = project.getOwner(context).getName();
        // Closed right after the owner is read; only projectName is used from here on.
        project.close(context);
        String policy = SecurityContext.POLICY_SECURITY_CONTEXT;
        // Vault for new security contexts, resolved from its symbolic name.
        String vaultname = PropertyUtil.getSchemaProperty(context, "vault_eServiceProduction");
        String selectScProject = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "].to.name";
        String selectScOrg = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.name";

        StringList loopObjects = new StringList("name");
        loopObjects.addElement(selectScProject);
        loopObjects.addElement(selectScOrg);
        StringList oldscNames = new StringList();
        // Every security context assigned to the group, with its name, project name and
        // organization name; filtered below to this project.
        MapList curSecCxtMapList = entity.getAssignedSecurityContexts(context, "*", loopObjects, "");

        // collect the security contexts currently assigned in this project
        if (curSecCxtMapList != null && curSecCxtMapList.size() > 0) {
            for (int i = 0; i < curSecCxtMapList.size(); i++) {
                Map loopMap = (Map) curSecCxtMapList.get(i);
                if (loopMap != null) {
                    String objName = (String) loopMap.get(DomainConstants.SELECT_NAME);
                    Object scProject = loopMap.get(selectScProject);
                    Object scOrg = loopMap.get(selectScOrg);
                    // Only contexts of this project count. For a restricted caller they must also
                    // belong to restrictedOrgName and have a name starting with "3DSRestricted",
                    // so contexts the caller may not manage are never collected and therefore
                    // never unassigned.
                    if (objName != null && !objName.isEmpty() && projectName.equals(scProject)
                            && (!restricted || restrictedOrgName.equals(scOrg))) {
                        if (!restricted || objName.startsWith("3DSRestricted") ) {
                            oldscNames.addElement(objName);
                        }
                    }
                }
            }
        }
        int numberOfScBefore = oldscNames.size();
        StringList newscNames = new StringList();
        for (int i = 0; i < roles.size(); i++) {
            // Names follow role.organization.project, e.g. RoleA.OrgA.SpaceA, the same form as the
            // collected names they are matched against.
            String securityContextName = roles.get(i) + "." + orga.get(i) + "." + projectName;
            // Already held: removing the name from oldscNames keeps the context, because whatever
            // remains there is unassigned at the end.
            if (oldscNames.contains(securityContextName)) {
                oldscNames.remove(securityContextName);
            } else {
                // A context that does not exist yet is created with the project owner as its
                // owner; pushContext and popContext bracket the creation, with the pop in finally
                // so the context is restored even if creation throws.
                if (!SecurityContext.doesSecurityContextExists(context, securityContextName)) {
                    try {
                        ContextUtil.pushContext(context);
                        SecurityContext securityContextobj = new SecurityContext();
                        securityContextobj.create(context, roles.get(i), orga.get(i), projectName, policy, vaultname, null);
                        securityContextobj.setOwner(context, owner);
                        securityContextobj.update(context);
                    } finally {
                        ContextUtil.popContext(context);
                    }
                }
                // Queued for assignment whether it was just created or already existed.
                newscNames.addElement(securityContextName);
            }
        }
        // Return value: before + new - leftovers equals kept + new. Example: holding A, B, C and
        // requesting A, D keeps A, adds D, and leaves B and C in oldscNames, so (3 + 1) - 2 = 2
        // contexts held afterwards.
        int numberOfScAfter = numberOfScBefore + newscNames.size();
        // New contexts are assigned first, then leftovers are unassigned; an empty role list
        // leaves oldscNames full, which is how the DELETE handler removes every collected context.
        entity.assignSecurityContexts(context, newscNames);
        // the old security contexts still on the list are unassigned
        int couchUpdates = numberOfScAfter - oldscNames.size();
        entity.unassignSecurityContexts(context, oldscNames);
        return couchUpdates;
    }

    /**
     * Synchronizes the security contexts assigned to a person in the project
     * with the given role/organization couples.
     *
     * @param context the matrix context
     * @param person the person
     * @param roles the roles to assign
     * @param orga the organization names, one per role
     * @param projectName the project name
     * @param restricted whether the caller is a restricted owner
     * @param restrictedOrgName the org name in case of restricted owner
     * @return the number of security contexts assigned after the update
     */
    private int updateMemberForCollabSpace(matrix.db.Context context, Person person, List<String> roles, List<String> orga,
            String projectName, boolean restricted, String restrictedOrgName) throws Exception {
        Project project = Project.getProject(context, projectName);
        String owner = project.getOwner(context).getName();
        project.close(context);
        String policy = SecurityContext.POLICY_SECURITY_CONTEXT;
        String vaultname = PropertyUtil.getSchemaProperty(context, "vault_eServiceProduction");
        String selectScProject = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_PROJECT + "].to.name";
        String selectScOrg = "from[" + PeopleConstants.RELATIONSHIP_SECURITY_CONTEXT_ORGANIZATION + "].to.name";

        StringList loopObjects = new StringList("name");
        loopObjects.addElement(selectScProject);
        loopObjects.addElement(selectScOrg);
        StringList oldscNames = new StringList();
        // Same diff as the group overload; only the read, add and remove calls differ, going
        // through SecurityContext with the person.
        MapList curSecCxtMapList = SecurityContext.getSecurityContexts(context, person, "*", loopObjects, "");

        // collect the security contexts currently assigned in this project
        if (curSecCxtMapList != null && curSecCxtMapList.size() > 0) {
            for (int i = 0; i < curSecCxtMapList.size(); i++) {
                Map loopMap = (Map) curSecCxtMapList.get(i);
                if (loopMap != null) {
                    String objName = (String) loopMap.get(DomainConstants.SELECT_NAME);
                    Object scProject = loopMap.get(selectScProject);
                    Object scOrg = loopMap.get(selectScOrg);
                    // Same filter as for groups: a restricted caller only sees its own
                    // organization's 3DSRestricted contexts in this project.
                    if (objName != null && !objName.isEmpty() && projectName.equals(scProject)
                            && (!restricted || restrictedOrgName.equals(scOrg))) {
                        if (!restricted || objName.startsWith("3DSRestricted") ) {
                            oldscNames.addElement(objName);
                        }
                    }
                }
            }
        }
        int numberOfScBefore = oldscNames.size();
        StringList newscNames = new StringList();
        for (int i = 0; i < roles.size(); i++) {
            String securityContextName = roles.get(i) + "." + orga.get(i) + "." + projectName;
            if (oldscNames.contains(securityContextName)) {
                oldscNames.remove(securityContextName);
            } else {
                if (!SecurityContext.doesSecurityContextExists(context, securityContextName)) {
                    try {
                        ContextUtil.pushContext(context);
                        SecurityContext securityContextobj = new SecurityContext();
                        securityContextobj.create(context, roles.get(i), orga.get(i), projectName, policy, vaultname, null);
                        securityContextobj.setOwner(context, owner);
                        securityContextobj.update(context);
                    } finally {
                        ContextUtil.popContext(context);
                    }
                }
                newscNames.addElement(securityContextName);
            }
        }
        int numberOfScAfter = numberOfScBefore + newscNames.size();
        SecurityContext.addSecurityContexts(context, person, newscNames);
        // the old security contexts still on the list are removed
        int couchUpdates = numberOfScAfter - oldscNames.size();
        SecurityContext.removeSecurityContexts(context, person, oldscNames);
        return couchUpdates;
    }

    /**
     * Replaces the member's security contexts in the space with the couples in the JSON body, then
     * echoes the body with couples and organizations refreshed, plus an assignmentOverflow flag.
     * Every failure after authentication, including a restricted caller naming another space,
     * becomes a 500 whose body is the exception text, after any open transaction is aborted.
     */
    @PUT
    @Path("/{collabspace}/members/{member}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateMemberForCollabSpace(@Context HttpServletRequest servlRequest,
            @DefaultValue("") @PathParam(value = "collabspace") String collabSpaceName,
            @DefaultValue("") @PathParam(value = "member") String memberPid,
            String requestBody) throws Exception {

        Response result;
        matrix.db.Context context;
        boolean login = true;

        context = getAuthenticatedContext(servlRequest, login);
        if (context != null) {
            boolean restricted = false;

            //retrieve role
            String currentROLE = context.getRole();
            // Three MQL calls read the role, organization and space of the caller's current role;
            // the org and space values are used only when restricted.
            String roleOfCurrentROLE = MqlUtil.mqlCommand(context, PRINT_ROLE, new String[]{currentROLE, "role"});
            String restrictedOrgName = MqlUtil.mqlCommand(context, PRINT_ROLE, new String[]{currentROLE, "org"});
            String restrictedCollab = MqlUtil.mqlCommand(context, PRINT_ROLE, new String[]{currentROLE, "project"});

            // Exact, case-sensitive match; any other role leaves restricted false and skips every
            // restriction below.
            if (roleOfCurrentROLE.equals("3DSRestrictedOwner")) {
                restricted = true;
            }
            try {
                if (restricted && !collabSpaceName.equals(restrictedCollab)) {
                    throw new Exception("Restricted Owner: login collab space vs managed collab space mismatch");
                }
                //retrieve parameters
                JsonObject jsonObject = null;
                // try-with-resources closes the reader; a body that is not a JSON object throws
                // and ends in the 500 path.
                try (JsonReader jsonReader = Json.createReader(new StringReader(requestBody))) {
                    jsonObject = jsonReader.readObject();
                }
                boolean isagroup = false;
                // group is optional and defaults to false, meaning a person; if present it must be
                // a JSON boolean.
                if (null != jsonObject.get("group")) {
                    isagroup = jsonObject.getBoolean("group");
                }
                List<Map<String, String>> curCouples = new ArrayList<Map<String, String>>();

                List<String> rooles = new ArrayList<String>();
                List<String> oorganizations = new ArrayList<String>();

                // A body without couples makes getJsonArray return null, and the loop then throws
                // into the 500 path.
                JsonArray couples = jsonObject.getJsonArray(JsonUtil.JSON_key_couples);
                for (int i = 0; i < couples.size(); i++) {
                    JsonObject coupleObject = couples.getJsonObject(i);

                    JsonString robn = coupleObject.getJsonString(JsonUtil.JSON_key_role);

                    // Couples with a missing or empty role or organization are dropped without
                    // error.
                    if ((robn != null) && !robn.getString().isEmpty()) {
                        JsonString oob = coupleObject.getJsonString(JsonUtil.JSON_key_organization);
                        if ((oob != null) && !oob.getString().isEmpty()) {
                            //get org name
                            String orgToAdd = new Organization(oob.getString()).getInfo(context, DomainObject.SELECT_NAME);
                            // && binds tighter than ||: unrestricted callers keep every couple,
                            // while restricted ones keep only couples in their own organization
                            // whose role is in RESTRICTED_ROLES; other couples are dropped, not
                            // rejected.
                            if (!restricted || orgToAdd.equals(restrictedOrgName) && RESTRICTED_ROLES.contains(robn.getString())) {
                                oorganizations.add(orgToAdd);
                                rooles.add(robn.getString());

                                Map<String, String> acouple = new HashMap<String, String>();
                                acouple.put(JsonUtil.JSON_key_role, robn.getString());
                                // The echoed couple keeps the organization id as it was sent,
                                // while oorganizations holds the name used to build context names.
                                acouple.put(JsonUtil.JSON_key_organization, oob.getString());

                                curCouples.add(acouple);
                            }
                        }
                    }
                }

                int assignmentUpdated;
                Person person = null;
                // The group flag alone chooses the overload; the pid's stored type is not checked
                // here.
                if (isagroup) {
                    GroupProxy gp = new GroupProxy(memberPid);
                    assignmentUpdated = updateMemberForCollabSpace(context, gp, rooles, oorganizations, collabSpaceName, restricted, restrictedOrgName);
                } else {
                    person = new Person(memberPid);
                    assignmentUpdated = updateMemberForCollabSpace(context, person, rooles, oorganizations, collabSpaceName, restricted, restrictedOrgName);
                }

                JsonObjectBuilder job = Json.createObjectBuilder();
                // Starts from every key of the request; couples and organizations are added again
                // below and replace the echoed values.
                jsonObject.forEach((key, value) -> {
                    job.add(key, value);
                });
                //refresh couples
                JsonArrayBuilder jacouples = Json.createArrayBuilder();
                curCouples.forEach((acouple) -> {
                    JsonObjectBuilder jacouple = Json.createObjectBuilder();
                    acouple.forEach((theRole, theOrg) -> {
                        jacouple.add(theRole, theOrg);
                    });
                    jacouples.add(jacouple);
                });
                job.add(JsonUtil.JSON_key_couples, jacouples);
                //add organizations
                if (!isagroup) {
                    List<String> organizations = new ArrayList<String>();
                    // Organizations sent in the body are echoed as they are; otherwise they are
                    // read from the person's Member links, skipping plants.
                    JsonArray joorgs = jsonObject.getJsonArray(JsonUtil.JSON_key_organizations);
                    if (joorgs != null) {
                        for (int j = 0; j < joorgs.size(); j++) {
                            organizations.add(joorgs.getString(j));
                        }
                    } else {
                        if (person != null) {
                            StringList objectSelects = new StringList();
                            objectSelects.addElement("physicalid");
                            objectSelects.addElement(DomainConstants.SELECT_TYPE);
                            // This start/commit pair brackets the expansion; if it throws, the
                            // catch below aborts the open transaction.
                            context.start(false);
                            ExpansionIterator expIter = person.getExpansionIterator(context, DomainConstants.RELATIONSHIP_MEMBER,
                                    DomainConstants.TYPE_ORGANIZATION, objectSelects, new StringList(), true, false, (short) 1,
                                    "", "", (short) 0, false, true, (short) 0);
                            try {
                                while (expIter.hasNext()) {
                                    RelationshipWithSelect relWSelect = (RelationshipWithSelect) expIter.next();
                                    switch (relWSelect.getLevel()) {
                                        case 1:
                                            BusinessObjectWithSelect roleWSelect = relWSelect.getTarget();
                                            if (!roleWSelect.getSelectData(DomainConstants.SELECT_TYPE).equals(VPLMAdminUtil.TYPE_PLANT)) {
                                                organizations.add((String) roleWSelect.getSelectData("physicalid"));
                                            }
                                            break;
                                        default:
                                    }
                                }
                            } finally {
                                expIter.close();
                            }
                            context.commit();
                        }
                    }

                    JsonArrayBuilder joorgs2 = Json.createArrayBuilder();
                    organizations.forEach((anorg) -> {
                        joorgs2.add(anorg);
                    });
                    job.add(JsonUtil.JSON_key_organizations, joorgs2);
                }

                // True when the member holds more than 100 contexts in the space after the update.
                job.add("assignmentOverflow", assignmentUpdated > 100);

                result = Response.ok(job.build().toString()).build();
            } catch (Exception exc) {
                result = Response.serverError().entity(exc.toString()).build();
                //roll back transaction as well
                try {
                    // Aborts only if a transaction is still open; a MatrixException from abort or
                    // shutdown is ignored so the 500 response stands.
                    if (context.isTransactionActive()) {
                        context.abort();
                    }
                } catch (MatrixException ex) {
                }
            } finally {
                try {
                    context.shutdown();
                } catch (MatrixException ex) {
                }
            }
        } else {
            result = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.WARNING, "member: Response =[{0}]", result.toString());
        return result;
    }

    /**
     * Removes a person or group from the space by syncing it to an empty couple list, which
     * unassigns every security context collected for it; for a restricted caller that means only
     * its organization's restricted contexts. Any other type changes nothing and still returns
     * 200; failures return 500 with the exception text.
     */
    @DELETE
    @Path("/{collabspace}/members/{member}")
    public Response removeMemberFromCollabSpace(@Context HttpServletRequest servlRequest,
            @DefaultValue("") @PathParam(value = "collabspace") String collabSpaceName,
            @DefaultValue("") @PathParam(value = "member") String memberPid) throws Exception {

        Response result;
        matrix.db.Context context;
        context = getAuthenticatedContext(servlRequest, true);
        if (context != null) {
            boolean restricted = false;

            //retrieve role
            String currentROLE = context.getRole();
            String roleOfCurrentROLE = MqlUtil.mqlCommand(context, PRINT_ROLE, new String[]{currentROLE, "role"});
            String restrictedOrgName = MqlUtil.mqlCommand(context, PRINT_ROLE, new String[]{currentROLE, "org"});
            String restrictedCollab = MqlUtil.mqlCommand(context, PRINT_ROLE, new String[]{currentROLE, "project"});

            // RESTRICTED_ROLES.get(0) is "3DSRestrictedOwner", the same test the PUT handler
            // writes as a literal.
            if (roleOfCurrentROLE.equals(RESTRICTED_ROLES.get(0))) {
                restricted = true;
            }
            try {
                //
                // check if ths entity is a person or sc
                //
                if (restricted && !collabSpaceName.equals(restrictedCollab)) {
                    throw new Exception("Restricted Owner: login collab space vs managed collab space mismatch");
                }
                // Unlike the PUT handler, the stored type of the object decides between person and
                // group.
                String type = new DomainObject(memberPid).getInfo(context, DomainConstants.SELECT_TYPE);
                if (type.equals(DomainConstants.TYPE_PERSON)) {
                    Person person = new Person(memberPid);
                    updateMemberForCollabSpace(context, person, new ArrayList<String>(), new ArrayList<String>(), collabSpaceName, restricted, restrictedOrgName);
                }else if(type.equals(PeopleConstants.TYPE_GROUP_PROXY)||type.equals(PeopleConstants.TYPE_GROUP)){
                    GroupProxy gp = new GroupProxy(memberPid);
                    updateMemberForCollabSpace(context, gp, new ArrayList<String>(), new ArrayList<String>(), collabSpaceName, restricted, restrictedOrgName);
                }
                result = Response.ok().build();
            } catch (Exception exc) {
                result = Response.serverError().entity(exc.toString()).build();
                //roll back transaction as well
                try {
                    if (context.isTransactionActive()) {
                        context.abort();
                    }
                } catch (MatrixException ex) {
                }
            } finally {
                try {
                    context.shutdown();
                } catch (MatrixException ex) {
                }
            }
        } else {
            result = Response.status(HttpServletResponse.SC_UNAUTHORIZED).build();
        }
        Logger.getLogger(CollaborativeSpaceService.class.getName()).log(Level.WARNING, "member: Response =[{0}]", result.toString());
        return result;
    }

}

/*
 * Serves JAX-RS endpoints under /ownership that read, check and change which owners (persons,
 * collab spaces, organizations, groups or other business objects) hold access on business objects,
 * and that search for candidate owners. Each public endpoint follows one order: get an
 * authenticated matrix context from the request (401 if none), read the JSON body or query
 * parameters, work through MQL commands, Query iterators and DomainAccess calls, then reply with a
 * JSON object carrying a "success" flag and shut the context down on each exit path it handles.
 * FrameworkException failures are turned into a code/message object by analyzeException and sent
 * with status 200, while other failures give status 500 with the exception text. The map
 * tenantServiceURLs is filled lazily by loadServiceURLs from the registry and read by
 * getGroupInfosFromName and getOwners, which call the search service over HTTP with a CAS proxy
 * ticket from getProxyTicket.
 */
package com.lanvebex.i3dx.rest.service.pno;

import com.lanvebex.i3dx.pno.group.GroupProxyService;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.registry.client.PlatformsDTO;
import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.RegistryClientException;
import com.calnera.apps.domain.DomainAccess;
import com.calnera.apps.domain.DomainObject;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.apps.domain.util.FrameworkUtil;
import com.calnera.apps.domain.util.MapList;
import com.calnera.apps.domain.util.MqlUtil;
import com.calnera.apps.domain.util.PersonUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Access;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

/**
 * getAuthenticatedContext is inherited from RestService; each endpoint creates its own context per
 * request and owns it until it calls shutdown, so tenantServiceURLs is the only instance state
 * that lasts beyond one call.
 */
@Path("/ownership")
public class OwnershipService extends RestService {

    private static final String UNICITY = "__@@unicity@@__";

    private static final String JSON_MIME_TYPE = "application/json";

    /**
     * MQL template whose $1, $2 and $3 are filled in order from the String array passed to
     * MqlUtil.mqlCommand: the object to print, the selectable and the dump separator;
     * selectFromBus passes an empty separator for single values and PIPE where getPotentialError
     * reads owner, organization and project.
     */
    private static final String PRINT_BUS_CMD = "print bus $1 select $2 dump $3";
    
    /**
     * Same template for a role admin object; selectFromAdm uses it in updateOwnershipVector to
     * read the maturity of the collab space named in an ADD request.
     */
    private static final String PRINT_ADM_CMD = "print role $1 select $2 dump $3";

    /**
     * Suffix that marks a person identifier: search and query results append it to person names,
     * so "abc" becomes "abc_PRJ", and the ownership reader and the "user" lookup strip it with
     * lastIndexOf to get back "abc".
     */
    private static final String PRJ_SUFFIX = "_PRJ";

    /**
     * Comment value of entries that both buildOwnershipListFromMapList and updateOwnershipVector
     * skip, so such entries are neither listed nor changed through this service.
     */
    private static final String PRIMARY = "Primary";
    
    private static final String PIPE = "|";
    
    private static final String DASH = "-";

    private static final String DOT = ".";

    private static final String SPACE = " ";
    
    /**
     * Pieces that buildWhereClause glues into OR-ed match terms; ORPAR + field + LIKEQ + value +
     * QPAR gives for example "||(name ~~ 'ab')".
     */
    private static final String ORPAR = "||(";

    private static final String LIKEQ = " ~~ '";

    private static final String QPAR = "')";

    private static final String LEFTPAR = "(";

    private static final String RIGHTPAR = ")";

    private static final String QUOTE = "'";
    
    /**
     * Joins a first-name term and a last-name term inside one OR-ed group in buildWhereClause.
     */
    private static final String AND = " && ";

    private static final String MSG_UNEXPECTED = "Unexpected exception";

    private static final String MSG_EXCEPTION = "Got exception: {0}";

    private static final String MSG_401 = "Context is null, returning error code 401 - Unauthorized status";

    private static final String MSG_400 = "Request parameter is null, returning error code 400 - Bad request";

    private static final String MSG_400_bis = "Path parameter is null or not supported, returning error code 400 - Bad request";

    /**
     * Written in the "Error: #<code>: <text>" shape that the second branch of analyzeException
     * splits into a code and a message.
     */
    private static final String MSG_MATURITY_VIOLATION = "Error: #1501600: objects cannot be added to a Collab Space that has broader visibility than theirs";

    /**
     * The service URL is appended to this text when the CAS principal returns no ticket for it.
     */
    private static final String MSG_NO_PROXY_TICKET = "Error: #1502199: unable to retrieve proxy ticket for service ";

    /**
     * Messages set by getPotentialError; when both the owner check and the role check fail they
     * are joined with "-" into one message.
     */
    private static final String MSG_NOT_OWNER = "Current user does not match object owner";

    private static final String MSG_WRONG_OWNERSHIP = "Current credentials does not match object ownership";

    /**
     * Selectable for an object's physical id, read for each ancestor listed in an inherited path
     * and returned as its objectID.
     */
    private static final String physicalid = "physicalid";

    private static final String SELECT_ID = "id";
    
    private static final String SELECT_NAME = "name";

    private static final String SELECT_TITLE = "attribute[Title]";
    
    private static final String SELECT_OWNER = "owner";

    private static final String SELECT_ORG = "organization";

    private static final String SELECT_PRJ = "project";

    private static final String TYPE_PERSON = "Person";
    
    private static final String TYPE_PROJECT = "PnOProject";

    private static final String TYPE_ORGANIZATION = "Organization";

    private static final String TYPE_SECURITYCONTEXT = "Security Context";

    /**
     * Name used inside where expressions, while SELECT_FIRSTNAME with ".value" is the selectable
     * read back from query results; the last name constants below are split the same way.
     */
    private static final String WHERECLAUSE_FIRSTNAME = "attribute[First Name]";

    private static final String SELECT_FIRSTNAME = "attribute[First Name].value";

    private static final String WHERECLAUSE_LASTNAME = "attribute[Last Name]";

    private static final String SELECT_LASTNAME = "attribute[Last Name].value";

    /**
     * Selectables that follow the Security Context Organization and Security Context Project
     * relationships from a Security Context object to its organization and collab space, giving
     * their names and titles.
     */
    private static final String SELECT_ORGNAME = "from[Security Context Organization].to.name";
    
    private static final String SELECT_PRJNAME = "from[Security Context Project].to.name";

    private static final String SELECT_ORGTITLE = "from[Security Context Organization].to.attribute[Title]";
    
    private static final String SELECT_PRJTITLE = "from[Security Context Project].to.attribute[Title]";

    private static final String SELECT_MATURITY = "maturity";

    /**
     * Project maturity of an object; getOwners reads it for each requested object, and
     * updateOwnershipVector falls back to the branch form when this comes back empty.
     */
    private static final String SELECT_PROJECT_MATURITY = "project.maturity";

    private static final String SELECT_BRANCH_PROJECT_MATURITY = "branch.project.maturity";

    /**
     * Visibility of the collab space reached from a Security Context; getOwners keeps only
     * contexts whose value is "private" in any letter case.
     */
    private static final String SELECT_PNOVISIBILITY = "from[Security Context Project].to.attribute[PnO Visibility].value";

    private static final String EMPTY_STRING = "";

    /**
     * Wildcard used as the name and vault pattern of the Query objects and as the half of a split
     * criterion that buildWhereClause leaves out.
     */
    private static final String QUERY_WILDCARD = "*";
    
    /**
     * Environment variable read first for the registry address; loadServiceURLs falls back to
     * ODTServerMYAPPSUrl when it is unset.
     */
    private static final String REGISTRY_URL_ENV = "REGISTRY_URL";

    /**
     * Cache from tenant alias to a map of service keys ("3dsearch" or "search", plus "swym" when
     * the registry has one) to base URLs; loadServiceURLs is its only writer in this class and
     * nothing removes entries, so a tenant whose load failed has no entry and is tried again on
     * the next call.
     */
    private Map tenantServiceURLs = new HashMap();

    /**
     * Get ownership vector
     *
     * @param request
     * @return
     */
    @POST
    @Produces({"application/ds-json", "application/json"})
    public Response getOwnershipVector(@Context HttpServletRequest request) {
        //Begin variables
        matrix.db.Context lContext = null;
        // The body is read as {"businessObject":[{"objectID":...},...]}; the reply lists, in
        // request order, each object's ownership entries built by buildOwnershipListFromMapList.
        JsonArrayBuilder ownershipVector;
        JsonObjectBuilder jsonReturn;
        JsonObject message = null;
        try {
            // Any exception while authenticating is only logged; the context then stays null and
            // the next check answers 401.
            lContext = getAuthenticatedContext(request, false);
        } catch (Exception e) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING,
                    MSG_EXCEPTION, e.toString());
        }
        if (lContext == null) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
            return Response.status(401).build();
        }
        try {
            // A body that is not a JSON object fails here and gives status 500 after the context
            // is shut down.
            JsonReader jsonReader = Json.createReader(request.getInputStream());
            message = jsonReader.readObject();
        } catch (Exception ex) {
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.serverError().entity(ex.toString()).build();
        }
        jsonReturn = Json.createObjectBuilder();
        ownershipVector = Json.createArrayBuilder();
        for (JsonValue jValue : message.getJsonArray("businessObject")) {
            JsonObject jsonObject = (JsonObject) jValue;
            String objectID = jsonObject.getString("objectID");
            try {
                // The given objectID is first resolved through "print bus ... select id", so
                // whatever identifier print bus accepts is turned into the id handed to
                // DomainAccess.getAccessSummaryList.
                String id = selectFromBus(lContext, objectID, SELECT_ID, EMPTY_STRING);
                MapList ownership = DomainAccess.getAccessSummaryList(lContext, id);
                JsonObjectBuilder ownrshp = Json.createObjectBuilder();
                ownrshp.add("objectID", objectID);
                // The request is passed on because group entries may need its CAS session to call
                // the search service.
                ownrshp.add("ownership", buildOwnershipListFromMapList(request,lContext, ownership));
                ownershipVector.add(ownrshp);
            } catch (FrameworkException ex) {
                JsonObjectBuilder jsonError = analyzeException(ex);
                jsonReturn.add("success", Boolean.FALSE);
                jsonReturn.add("error", jsonError);
                try {
                    lContext.shutdown();
                } catch (MatrixException ex1) {
                    Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
                }
                return Response.ok(jsonReturn.build().toString()).build();
            } catch (Exception ex) {
                try {
                    lContext.shutdown();
                } catch (MatrixException ex1) {
                    Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
                }
                return Response.serverError().entity(ex.toString()).build();
            }
        }
        // Reached only when every object was processed, so success true comes with a complete
        // ownershipVector.
        jsonReturn.add("success", Boolean.TRUE);
        jsonReturn.add("ownershipVector", ownershipVector);
        try {
            lContext.shutdown();
        } catch (MatrixException ex) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Response.ok(jsonReturn.build().toString()).build();
    }

    /**
     * runs a print bus mql command and return its result
     * @param context
     * @param selectable
     * @param select
     * @param dump
     * @return 
     */
    private String selectFromBus(matrix.db.Context context, String selectable, String select, String dump) throws FrameworkException {
        // Returns the command output as text; the FrameworkException declared here is left to
        // callers, which decide whether it ends the request.
        return MqlUtil.mqlCommand(context, PRINT_BUS_CMD, new String[]{selectable, select, dump});
    }
    
    /**
     * runs a print role mql command and return its result
     * @param context
     * @param selectable
     * @param select
     * @param dump
     * @return 
     */
    private String selectFromAdm(matrix.db.Context context, String selectable, String select, String dump) throws FrameworkException {
        // Called with a collab space name to read that role's maturity; an empty result makes the
        // ADD check in updateOwnershipVector reject the request.
        return MqlUtil.mqlCommand(context, PRINT_ADM_CMD, new String[]{selectable, select, dump});
    }

    /**
     * Search groups infos (uri and title) from group names
     * @param request
     * @param context
     * @param groupNames
     * @return
     * @throws MatrixException
     * @throws IOException
     * @throws FrameworkException 
     */
    private Map<String, String[]> getGroupInfosFromName(HttpServletRequest request, matrix.db.Context context, List groupNames) throws MatrixException, IOException, FrameworkException {

        // Maps group name to {group URI, title}; on tenants the titles are replaced by the search
        // service labels and groups the search does not return are removed again.
        Map<String, String[]> result = new HashMap<String,String[]>();

        // An empty name list returns an empty map without running MQL or calling the search
        // service.
        if (groupNames.size() > 0) {
            String commaSeparatedGroupNames = String.join(",", groupNames);
            // One temp query covers all names at once: type "Group Proxy", comma-joined names,
            // revision "-", selecting the Group URI and Title attributes with "^" as dump
            // separator, then the output is split into one row per line.
            String dataArray[] = MqlUtil.mqlCommand(context, "temp query bus $1 $2 $3 select $4 $5 dump $6", new String[] {
                "Group Proxy",
                commaSeparatedGroupNames,
                "-",
                "attribute[Group URI]",
                "attribute[Title]",
                "^"
            }).split("\n");
            // Labeled block so that the on-premise case and the empty-URI case can leave with
            // break and still return the rows collected from MQL.
            r1:
            {
                Map<String,String> mapNameToUri = new HashMap<String,String>();
                for (int i = 0; i < dataArray.length; i++) {
                    // Each row reads type^name^revision^uri^title, hence the indexes 1, 3 and 4;
                    // the row "Group Proxy^grp1^-^u1^Team" stores "grp1" -> {"u1","Team"} and
                    // records "u1" -> "grp1" for the reverse lookup.
                    String infoArray[] = dataArray[i].split("\\^");
                    // Rows with fewer than five fields are skipped; String.split drops trailing
                    // empty fields, so a row whose title is empty yields four fields and is
                    // skipped as well.
                    if (infoArray.length >=5) {
                        String name=infoArray[1];
                        String uri=infoArray[3];
                        result.put(name, new String[] {uri,infoArray[4]});
                        mapNameToUri.put(uri,name);
                    }
                }

                // A non-tenant context counts as "OnPremise" and gets the MQL rows back unchanged,
                // with no search call.
                String tenantAlias = context.isTenant()?context.getTenant():"OnPremise";

                if ("OnPremise".equals(tenantAlias)) {
                    break r1;
                }

                // Service URLs are loaded on first use per tenant; the second check turns a failed
                // load into a FrameworkException for the caller.
                if (!tenantServiceURLs.containsKey(tenantAlias)) loadServiceURLs(request.getSession(), tenantAlias);
        
                if (!tenantServiceURLs.containsKey(tenantAlias)) {
                    throw new FrameworkException("Service URLs are not loaded for tenant -- " + tenantAlias);
                }

                // The "3dsearch" entry is read here. If the registry gave only "search", that
                // entry is used instead.
                Map servicesURLs = (Map) tenantServiceURLs.get(tenantAlias);
                String url = (String) (servicesURLs.containsKey("3dsearch") ? servicesURLs.get("3dsearch") : servicesURLs.get("search")) + "/search";
                // getProxyTicket returns an empty string when the session holds no CAS assertion
                // or principal, which leaves the ticket parameter empty in the URL.
                String serviceUrl = url + "?ticket=" + getProxyTicket(request.getSession(), url);
                String method = "POST";
                // grpUri is the live key view of mapNameToUri: removing a URI from it below also
                // removes its mapping, which is why the name is read with mapNameToUri.get before
                // grpUri.remove.
                Set<String> grpUri = mapNameToUri.keySet();
                StringBuilder query = new StringBuilder();
                // Each URI is cut from index 6 up to, not including, its last character and
                // followed by " OR "; two URIs give "x OR y OR " before the trailing separator is
                // trimmed.
                grpUri.forEach(uri -> {
                    String surl = uri.substring(6,uri.length()-1);
                    query.append(surl).append(" OR ");
                });
                // This trims the trailing " OR " (4 characters) left by the last append. It runs
                // only when the name query returned at least one usable row. If grpUri is empty,
                // the search is skipped and no group is kept in the result.
                if (grpUri.isEmpty()) break r1;
                query.setLength(query.length()-4);

                JsonObjectBuilder jobJSONBuilder = Json.createObjectBuilder();
                // The search request asks source "usersgroup" of this tenant for the OR-ed
                // resourceUid query, with nresults equal to the number of URIs asked for and the
                // label and resourceid predicates to read back; the label carries the user and the
                // current time in milliseconds.
                jobJSONBuilder.add("label", "ownership-" + context.getUser() + "-" + new java.util.Date().getTime())
                    .add("source", Json.createArrayBuilder().add("usersgroup"))
                    .add("tenant", tenantAlias)
                    .add("query", "[ds6w:resourceUid]:(" + query + ")" )
                    .add("nresults", grpUri.size())
                    .add("select_predicate", Json.createArrayBuilder().add("ds6w:label").add("resourceid"))
                    .add("order_by", "desc")
                    .add("order_field", "relevance")
                    .add("locale", context.getLocale().toString())
                    .add("with_synthesis", false)
                    .add("with_synthesis_attribute", false);

                String data = jobJSONBuilder.build().toString();
                // httpMethod returns the body even for non-2xx answers, so an error reply that is
                // not JSON makes the parse below throw and the exception propagates to the caller.
                String resJsonStr = httpMethod(serviceUrl, method, data);

                // A reply without "results" leaves every URI unconfirmed, so the loop at the end
                // removes all of their groups from the result.
                JsonArray resJsonArr = Json.createReader(new StringReader(resJsonStr)).readObject().getJsonArray("results");
                if (resJsonArr != null) {
                    Iterator iIt = resJsonArr.iterator();
                    while (iIt.hasNext()) {
                        JsonObject jGrp = (JsonObject) iIt.next();
                        JsonArray resAttrs = jGrp.getJsonArray("attributes");
                        
                        if (resAttrs != null) {
                            String resName = null;
                            String resUri = null;

                            Iterator iAttr = resAttrs.iterator();
                            while (iAttr.hasNext()) {
                                JsonObject jAttr = (JsonObject) iAttr.next();
                                String attrName = jAttr.getString("name");
                                if ("resourceid".equals(attrName))
                                    resUri= jAttr.getString("value");
                                else if ("ds6w:label".equals(attrName))
                                    resName= jAttr.getString("value");
                            }

                            // Both resourceid and label are needed; a confirmed group keeps its
                            // name key but gets the search label as its title, and its URI leaves
                            // grpUri.
                            if (resUri != null && resName != null) {
                                result.put(mapNameToUri.get(resUri), new String[] {resUri, resName});
                                grpUri.remove(resUri);
                            }
                        }
                    }
                }
                // URIs still in grpUri were not returned by the search, so their groups are
                // dropped; buildOwnershipListFromMapList then leaves rows for those names out.
                grpUri.forEach(uri -> {
                    result.remove(mapNameToUri.get(uri));
                });

            }
        }
        
        return result;
    }

    /**
     * Turns the access summary rows into JSON ownership entries in two passes: the first collects
     * the names of Group and Group Proxy rows so getGroupInfosFromName resolves them with one
     * query and at most one search call, the second builds an entry per row. A name ending in _PRJ
     * becomes a person; otherwise a set org becomes an organization, with a collab space when
     * project is set; otherwise the name becomes a resolved group, a collab space when it was
     * never a group, or nothing when the group was not confirmed. Null rows and rows commented
     * Primary are skipped.
     */
    private JsonArrayBuilder buildOwnershipListFromMapList(HttpServletRequest request, matrix.db.Context context, MapList ownership) throws MatrixException, FrameworkException, IOException {
        JsonArrayBuilder objOwnershipList = Json.createArrayBuilder();
        // A null summary gives an empty array and no group lookup is made.
        if (ownership == null) {
            return objOwnershipList;
        }

        List objPersonOrGroupNames = new ArrayList();

        for (Iterator iOwnershipList = ownership.iterator(); iOwnershipList.hasNext();) {
            Map ownershipMap = (Map) iOwnershipList.next();
            if (ownershipMap == null) 
                continue;
            // TYPE decides which rows are groups; only these names go to getGroupInfosFromName,
            // and the list is read again in the second pass to tell groups from collab spaces.
            if ("Group Proxy".equals((String) ownershipMap.get("TYPE")) || "Group".equals((String) ownershipMap.get("TYPE"))) {
                objPersonOrGroupNames.add((String) ownershipMap.get(SELECT_NAME));
            }
        }
        Map<String,String[]> mapGroupInfosFromName = getGroupInfosFromName(request,context,objPersonOrGroupNames);

        for (Iterator iOwnershipList = ownership.iterator(); iOwnershipList.hasNext();) {
            Map ownershipMap = (Map) iOwnershipList.next();

            if (ownershipMap == null)
                continue;
            // The second pass reads these keys from each row: comment, access, name, org, project,
            // orgTitle, projectTitle, and the pipe-joined inheritedId, inheritedName and
            // inheritedAccess.
            String comment = (String) ownershipMap.get("comment");
            if (comment != null) {
                if (comment.equals(PRIMARY)) {
                    continue;
                }
            }
            String inheritedId = (String) ownershipMap.get("inheritedId");
            String inheritedName = (String) ownershipMap.get("inheritedName");
            String inheritedAccess = (String) ownershipMap.get("inheritedAccess");

            JsonObjectBuilder accessObj = Json.createObjectBuilder();
            accessObj.add("logical", (String) ownershipMap.get("access"));

            JsonObjectBuilder ownerObj = Json.createObjectBuilder();
            ownerObj.add("comment", comment);
            String owner_user = (String) ownershipMap.get(SELECT_NAME);
            String owner_organization = (String) ownershipMap.get("org");
            String owner_project = (String) ownershipMap.get("project");

            // For "abc_PRJ" the person id stays "abc_PRJ", the full name is taken from the row's
            // project value, and first and last names are looked up for person "abc".
            if (owner_user != null && !owner_user.isEmpty() && owner_user.endsWith(PRJ_SUFFIX)) {//the user is identified as the person name
                JsonObjectBuilder personObj = Json.createObjectBuilder();
                personObj.add("personID", owner_user);
                personObj.add("personFullName", owner_project);
                // A FrameworkException from the person lookup is ignored, so the entry keeps the
                // id and full name without first and last names.
                try {
                    //we try to complete the first name and last name if we can
                    DomainObject person = PersonUtil.getPersonObject(context, owner_user.substring(0, owner_user.lastIndexOf(PRJ_SUFFIX)));
                    if (person != null) {
                        personObj.add("personFirstName",person.getInfo(context, SELECT_FIRSTNAME));
                        personObj.add("personLastName",person.getInfo(context, SELECT_LASTNAME));
                    }
                } catch (FrameworkException e) {//not fatal error
                }
                ownerObj.add("person", personObj);
            } else if (owner_organization != null && !owner_organization.isEmpty()) {//person bound to an organization
                // The organization title comes from orgTitle; a collab space object is added only
                // when the row also has a non-empty project, titled from projectTitle.
                JsonObjectBuilder organizationObj = Json.createObjectBuilder();
                organizationObj.add("orgID", owner_organization);
                organizationObj.add("orgTitle", (String) ownershipMap.get("orgTitle"));
                ownerObj.add("organization", organizationObj);
                if (owner_project != null && !owner_project.isEmpty()) {//person bound to an organization and a project
                    JsonObjectBuilder collabSpaceObj = Json.createObjectBuilder();
                    collabSpaceObj.add("collabSpaceID", owner_project);
                    collabSpaceObj.add("collabSpaceTitle", (String) ownershipMap.get("projectTitle"));
                    ownerObj.add("collabSpace", collabSpaceObj);
                }
            } else if (owner_user != null && !owner_user.isEmpty()) {
                // A name resolved by getGroupInfosFromName becomes a group with URI and title; a
                // name never listed as a group becomes a collab space; a listed group the search
                // did not confirm leaves the row out through continue.
                String[]grpUriTitle = mapGroupInfosFromName.get(owner_user);
                if (grpUriTitle != null) {
                    JsonObjectBuilder groupObj = Json.createObjectBuilder();
                    groupObj.add("groupURI", grpUriTitle[0]);
                    groupObj.add("groupTitle", grpUriTitle[1]);
                    ownerObj.add("group", groupObj);
                } else if (!objPersonOrGroupNames.contains(owner_user)) {
                    JsonObjectBuilder collabSpaceObj = Json.createObjectBuilder();
                    collabSpaceObj.add("collabSpaceID", owner_user);
                    collabSpaceObj.add("collabSpaceTitle", (String) ownershipMap.get("projectTitle"));
                    ownerObj.add("collabSpace", collabSpaceObj);
                } else {
                    continue;
                }
            }
            // Rows with neither name nor org match none of the branches above and still produce an
            // entry whose owner holds only the comment.
            JsonObjectBuilder ownership_final = Json.createObjectBuilder();
            ownership_final.add("owner", ownerObj);
            ownership_final.add("access", accessObj);
            JsonArrayBuilder inheritedPathObj = Json.createArrayBuilder();
            try {
                // The three pipe-joined fields are split into lists read by the same index, with
                // the id list setting the count; ids "1|2", names "A|B" and accesses "read|all"
                // give two inheritedPath items, the first from A with read access.
                StringList alInheritedId = FrameworkUtil.splitString(inheritedId, PIPE);
                StringList alInheritedName = FrameworkUtil.splitString(inheritedName, PIPE);
                StringList alInheritedAccess = FrameworkUtil.splitString(inheritedAccess, PIPE);
                for (int y = 0; y < alInheritedId.size(); y++) {
                    JsonObjectBuilder inheritedFromObj = Json.createObjectBuilder();
                    inheritedFromObj.add("objectTNR", (String) alInheritedName.get(y));
                    // Each ancestor costs two print bus calls, one for its Title and one for its
                    // physical id, which becomes objectID in the reply.
                    inheritedFromObj.add("objectTitle", selectFromBus(context, (String) alInheritedId.get(y), SELECT_TITLE, EMPTY_STRING));
                    inheritedFromObj.add("objectID", selectFromBus(context, (String) alInheritedId.get(y), physicalid, EMPTY_STRING));
                    JsonObjectBuilder inheritedAccessObj = Json.createObjectBuilder();
                    inheritedAccessObj.add("logical", (String) alInheritedAccess.get(y));
                    JsonObjectBuilder inheritedPathObjBis = Json.createObjectBuilder();
                    inheritedPathObjBis.add("inheritedFrom", inheritedFromObj);
                    inheritedPathObjBis.add("inheritedAccess", inheritedAccessObj);
                    inheritedPathObj.add(inheritedPathObjBis);
                }
            } catch (Exception e) {
            }
            // Any exception while building the path, such as a names list shorter than the id
            // list, stops the loop silently; items added before it stay, so the path can be
            // partial.
            ownership_final.add("inheritedPath", inheritedPathObj);
            objOwnershipList.add(ownership_final);
        }
        return objOwnershipList;
    }

    /**
     * Returns, per requested object, the logical access names allowed on it with their NLS labels
     * from DomainAccess.getObjectLogicalAccessRangeNLS; body shape, authentication and error
     * handling follow getOwnershipVector.
     */
    @POST
    @Path("/logicalaccess")
    @Produces({"application/ds-json", "application/json"})
    public Response getLogicalAccesses(@Context HttpServletRequest request) {
        //Begin variables
        matrix.db.Context lContext = null;
        JsonArrayBuilder objAccessList;
        JsonObjectBuilder jsonReturn;
        JsonObject message = null;
        try {
            // Authentication failures are only logged; a null context answers 401 below.
            lContext = getAuthenticatedContext(request, false);
        } catch (Exception e) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING,
                    MSG_EXCEPTION, e.toString());
        }
        if (lContext == null) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
            return Response.status(401).build();
        }
        try {
            JsonReader jsonReader = Json.createReader(request.getInputStream());
            message = jsonReader.readObject();
        } catch (Exception ex) {
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.serverError().entity(ex.toString()).build();
        }
        jsonReturn = Json.createObjectBuilder();
        objAccessList = Json.createArrayBuilder();
        for (JsonValue jValue : message.getJsonArray("businessObject")) {
            JsonObject jsonObject = (JsonObject) jValue;
            JsonObjectBuilder objAccessMap = Json.createObjectBuilder();
            String objectID = jsonObject.getString("objectID");
            try {
                // The given id is resolved to the object id first, as in getOwnershipVector.
                String id = selectFromBus(lContext, objectID, SELECT_ID, EMPTY_STRING);
                Map logicalAccessesMap = new HashMap();
                // The empty HashMap is replaced by the returned map; entries are emitted in that
                // map's iteration order as {"logical": key, "nls": value}.
                logicalAccessesMap = DomainAccess.getObjectLogicalAccessRangeNLS(lContext, id);
                objAccessMap.add("objectID", objectID);
                JsonArrayBuilder objAccessListBis = Json.createArrayBuilder();
                for (Iterator iAccess = logicalAccessesMap.entrySet().iterator(); iAccess.hasNext();) {
                    Map.Entry entry = (Map.Entry) iAccess.next();
                    JsonObjectBuilder objAccessBis = Json.createObjectBuilder();
                    objAccessBis.add("logical", (String) entry.getKey());
                    objAccessBis.add("nls", (String) entry.getValue());
                    objAccessListBis.add(objAccessBis);
                }
                objAccessMap.add("access", objAccessListBis);
            } catch (FrameworkException ex) {
                // The first FrameworkException answers success false with status 200 and drops
                // entries built for earlier objects.
                JsonObjectBuilder jsonError = analyzeException(ex);
                jsonReturn.add("success", Boolean.FALSE);
                jsonReturn.add("error", jsonError);
                try {
                    lContext.shutdown();
                } catch (MatrixException ex1) {
                    Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
                }
                return Response.ok(jsonReturn.build().toString()).build();
            } catch (Exception ex) {
                try {
                    lContext.shutdown();
                } catch (MatrixException ex1) {
                    Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
                }
                return Response.serverError().entity(ex.toString()).build();
            }
            // An object's entry is added only after its access list was built; a failure returns
            // before reaching this.
            objAccessList.add(objAccessMap);
        }
        jsonReturn.add("success", Boolean.TRUE);
        jsonReturn.add("accessList", objAccessList);
        try {
            lContext.shutdown();
        } catch (MatrixException ex) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Response.ok(jsonReturn.build().toString()).build();
    }

    /**
     * create the where expression for the query
     *
     * @param criteria
     * @return a String representing the where clause
     */
    private String buildWhereClause(String criteria) {
        // Builds a where expression matching a Person by name, first name or last name, and for a
        // two-word criterion also by first name plus last name in either order. For "ab cd" it
        // returns ((name ~~ 'ab cd')||(attribute[First Name] ~~ 'ab cd')||(attribute[Last Name] ~~
        // 'ab cd')||(attribute[First Name] ~~ 'ab' && attribute[Last Name] ~~
        // 'cd')||(attribute[First Name] ~~ 'cd' && attribute[Last Name] ~~ 'ab')). Quotes and
        // backslashes are replaced first so the value cannot end a quoted literal.
        criteria = toMatchPattern(criteria);
        StringBuilder whereClause = new StringBuilder(LEFTPAR);
        whereClause.append(LEFTPAR).append(SELECT_NAME).append(LIKEQ).append(criteria).append(QPAR);
        whereClause.append(ORPAR).append(WHERECLAUSE_FIRSTNAME).append(LIKEQ).append(criteria).append(QPAR);
        whereClause.append(ORPAR).append(WHERECLAUSE_LASTNAME).append(LIKEQ).append(criteria).append(QPAR);
        // Only the first space splits, and only when it is past index 0; "ab cd ef" gives the
        // halves "ab" and "cd ef".
        int spacePos = criteria.indexOf(SPACE);
        if (spacePos > 0) {
            String criteria1 = criteria.substring(0, spacePos);
            String criteria2 = criteria.substring(spacePos + 1);
            String clause1fn = EMPTY_STRING;
            String clause1ln = EMPTY_STRING;
            // A half equal to "*" adds no clause; for "* cd" only "||(attribute[Last Name] ~~
            // 'cd')" and "||(attribute[First Name] ~~ 'cd')" are added, and "* *" adds nothing
            // beyond the three whole-criterion terms.
            if (!QUERY_WILDCARD.equals(criteria1)) {
                clause1fn = WHERECLAUSE_FIRSTNAME + LIKEQ + criteria1 + QUOTE;
                clause1ln = WHERECLAUSE_LASTNAME + LIKEQ + criteria1 + QUOTE;
            }
            String clause2fn = EMPTY_STRING;
            String clause2ln = EMPTY_STRING;
            if (!QUERY_WILDCARD.equals(criteria2)) {
                clause2fn = WHERECLAUSE_FIRSTNAME + LIKEQ + criteria2 + QUOTE;
                clause2ln = WHERECLAUSE_LASTNAME + LIKEQ + criteria2 + QUOTE;
            }
            // This group pairs the first half as first name with the second half as last name; the
            // block below builds the reverse pairing.
            if (!clause1fn.isEmpty()) {
                if (!clause2ln.isEmpty()) {
                    whereClause.append(ORPAR).append(clause1fn).append(AND).append(clause2ln).append(RIGHTPAR);
                } else {
                    whereClause.append(ORPAR).append(clause1fn).append(RIGHTPAR);
                }
            } else if (!clause2ln.isEmpty()) {
                whereClause.append(ORPAR).append(clause2ln).append(RIGHTPAR);
            }
            if (!clause2fn.isEmpty()) {
                if (!clause1ln.isEmpty()) {
                    whereClause.append(ORPAR).append(clause2fn).append(AND).append(clause1ln).append(RIGHTPAR);
                } else {
                    whereClause.append(ORPAR).append(clause2fn).append(RIGHTPAR);
                }
            } else if (!clause1ln.isEmpty()) {
                whereClause.append(ORPAR).append(clause1ln).append(RIGHTPAR);
            }
        }
        // Closes the outer parenthesis the StringBuilder was started with.
        whereClause.append(RIGHTPAR);
        return whereClause.toString();
    }

    /**
     * Turns a search criteria into a match pattern usable inside a quoted
     * where-expression literal: quote and backslash characters are matched
     * through the single character wildcard.
     *
     * @param criteria
     * @return the match pattern
     */
    private static String toMatchPattern(String criteria) {
        // The character class holds the single quote, the double quote and the backslash; o'neil
        // becomes o?neil. Every criterion placed inside a ~~ literal in this class goes through
        // here.
        return criteria.replaceAll("['\"\\\\]", "?");
    }

    /**
     * Sends an HTTP request with a JSON body and returns the response body
     * @param surl
     * @param method
     * @param data
     * @return 
     */    
    private String httpMethod(String surl, String method, String data) throws IOException {
        // The URL passed in already holds the ticket parameter when called from the search code.
        URL url = new URL(surl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed; a 3xx answer counts as non-2xx and is read from the error
        // stream.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        // Output is enabled for every method, but a body is written only for POST below.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-type", "application/json");
        if ("POST".equals(method)) {
            // The body is only written for POST. It is sent as UTF-8 bytes, so characters
            // outside ASCII are kept.
            try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                wr.write(data.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream is;
        // Integer division by 100 selects statuses 200 to 299; other statuses read getErrorStream,
        // which may be null and then gives an empty result.
        if (connection.getResponseCode() / 100 == 2) is = connection.getInputStream();
        else is = connection.getErrorStream();
        StringBuilder result = new StringBuilder();
        if (is != null) {
            // The reader uses the platform default charset; lines are joined without separators
            // and empty lines are dropped, so a body of "{", "\"a\":1" and "}" on three lines
            // comes back as {"a":1}.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) result.append(line);
                }    
            }  
        }
        // Disconnect runs only after a complete read; an exception while reading or writing skips
        // it.
        connection.disconnect();
        return result.toString();
    }
    /**
     * Gets a CAS proxy ticket for the given service
     * @param session
     * @param service
     * @return 
     */
    public static String getProxyTicket(HttpSession session, String service) throws FrameworkException {
        // Returns an empty string when there is no session, no CAS assertion under the CAS
        // client's "_const_cas_assertion_" session attribute, or no principal; it throws only when
        // a principal exists but yields no ticket for the service URL.
        String result = "";
        if (session != null) {
            Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_");
            if (assertion != null) {
                AttributePrincipal principal = assertion.getPrincipal();
                if (principal != null) {
                    // The ticket is asked for the exact URL that is then called, so callers pass
                    // the URL without the ticket parameter.
                    result = principal.getProxyTicketFor(service);
                    if (result == null) {
                        throw new FrameworkException(MSG_NO_PROXY_TICKET + service);
                    }
                }
            }
        }
        return result;
    }    

    /**
     * Loads the search and swym service URLs of a tenant from the registry
     */
    private void loadServiceURLs(HttpSession session, String tenant) throws FrameworkException {

        String registryURL = System.getenv(REGISTRY_URL_ENV);

        // The second variable is read only when REGISTRY_URL is unset; with both unset the client
        // is given a null URL.
        if (null == registryURL) registryURL = System.getenv("ODTServerMYAPPSUrl");

        // Prints the resolved registry URL to standard output on each load.
        System.out.println("RegistryURL----------------------->" + registryURL);

        Map serviceURLs = new HashMap();

        try {
            RegistryClient registryClient = RegistryClient.getInstance();
            registryClient.setUrl(registryURL);

            // Service lookup for the tenant without authentication.
            PlatformsDTO platform = registryClient.getServicesByPlatformNoAuth(tenant);

            try {
                // "3dsearch" is tried first and "search" only when that lookup throws
                // RegistryClientException, so a successful load stores exactly one of the two
                // keys.
                serviceURLs.put("3dsearch", platform.getServiceUrl(tenant, "3dsearch"));
            } catch (RegistryClientException e) {
                // The FrameworkException thrown when both lookups fail is caught by the outer
                // catch below, so callers find no entry and raise their own "Service URLs are not
                // loaded" error.
                try {
                    serviceURLs.put("search", platform.getServiceUrl(tenant, "search"));
                } catch (RegistryClientException e2) {
                    e2.printStackTrace();
                    throw new FrameworkException("Could not get any search service url");
                }
            }

            String urlSwym = "";

            // The swym URL is optional; a failed lookup leaves the "swym" key absent, which
            // getOwners reads as swym disabled.
            try {
                urlSwym = platform.getServiceUrl(tenant, "3dswym");
                serviceURLs.put("swym",urlSwym);
            } catch (RegistryClientException e) { }

            // Reached only when a search URL was found.
            tenantServiceURLs.put(tenant, serviceURLs);

        } catch (Exception e) {
            // Any exception, registry errors and null results included, is printed and swallowed,
            // leaving tenantServiceURLs without the tenant.
            e.printStackTrace();
        }
    }

    /**
     * Get a list of owners matching a pattern
     *
     * @param request
     * @param pattern
     * @return
     */
    @POST
    @Path("/owner")
    @Produces({"application/ds-json", "application/json"})
    public Response getOwners(@Context HttpServletRequest request, @QueryParam("pattern") String pattern) {
        //Begin variables
        matrix.db.Context lContext = null;
        // Searches candidate owners for the pattern: persons through the search service, then
        // organization and collab space pairs from private Security Contexts, all in one "owner"
        // array with persons first. The body lists objects whose project maturity is read before
        // the searches.
        JsonObjectBuilder jsonReturn;
        try {
            lContext = getAuthenticatedContext(request, false);
        } catch (Exception e) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING,
                    MSG_EXCEPTION, e.toString());
        }
        if (lContext == null) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
            return Response.status(401).build();
        }
        // The regex accepts the empty string and strings made only of asterisks, so "" and "***"
        // give 400 while "ab*" passes.
        if (pattern == null || pattern.matches("[\\*]*")) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_400);
            try {
                lContext.shutdown();
            } catch (MatrixException ex) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
            }
            return Response.status(400).build();
        }
        JsonObject message = null;
        try {
            JsonReader jsonReader = Json.createReader(request.getInputStream());
            message = jsonReader.readObject();
        } catch (Exception ex) {
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.serverError().entity(ex.toString()).build();
        }
        jsonReturn = Json.createObjectBuilder();
        // Each object's project maturity is read with print bus; a FrameworkException answers
        // success false with status 200.
        JsonArray businessObject = message.getJsonArray("businessObject");
        List objProjectMaturityList = new ArrayList();
        for (JsonValue jValue : businessObject) {
            JsonObject jsonObject = (JsonObject) jValue;
            String objectID = jsonObject.getString("objectID");
            try {
                objProjectMaturityList.add(selectFromBus(lContext, objectID, SELECT_PROJECT_MATURITY, EMPTY_STRING));
            } catch (FrameworkException e) {
                JsonObjectBuilder jsonError = analyzeException(e);
                jsonReturn.add("success", Boolean.FALSE);
                jsonReturn.add("error", jsonError);
                try {
                    lContext.shutdown();
                } catch (MatrixException ex1) {
                    Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
                }
                return Response.ok(jsonReturn.build().toString()).build();
            }
        }
        // The lowest project maturity among the requested objects, by string order. An empty
        // businessObject array gives an empty string.
        String minMaturity = objProjectMaturityList.isEmpty() ? EMPTY_STRING : (String) Collections.min(objProjectMaturityList);
        JsonArrayBuilder objList = Json.createArrayBuilder();
        // The trimmed pattern feeds the search query as it is and, after its asterisks are
        // adjusted below, the Security Context name pattern.
        String criteria = pattern.trim();

        // Only objects under the Security Context policy are matched.
        String whereExpression = "(policy == 'Security Context')";
        StringList selects = new StringList();
        selects.addElement(SELECT_PNOVISIBILITY);
        selects.addElement(SELECT_ORGNAME);
        selects.addElement(SELECT_ORGTITLE);
        selects.addElement(SELECT_PRJNAME);
        selects.addElement(SELECT_PRJTITLE);

        try {
            // Unlike getGroupInfosFromName, "OnPremise" gets no separate path here, so the
            // registry is consulted for it as well.
            String tenantAlias = lContext.isTenant()?lContext.getTenant():"OnPremise";

            if (!tenantServiceURLs.containsKey(tenantAlias)) loadServiceURLs(request.getSession(), tenantAlias);

            if (!tenantServiceURLs.containsKey(tenantAlias)) {
                throw new FrameworkException("Service URLs are not loaded for tenant -- " + tenantAlias);
            }

            Map servicesURLs = (Map) tenantServiceURLs.get(tenantAlias);

            String objJSON = null;
            String url = null;
            String method = null;

            //Search Service

            url = (String) servicesURLs.get("search");
            // loadServiceURLs stores only one of "search" and "3dsearch", so whichever is present
            // is used, with "/search" appended.
            if (url!= null && !url.isEmpty()) {
                url = url + "/search";
            } else {
                url = (String) servicesURLs.get("3dsearch") + "/search";
            }

            // A missing ticket throws FrameworkException inside this try, so the reply becomes
            // success false with status 200.
            String serviceUrl = url + "?ticket=" + getProxyTicket(request.getSession(), url);
            method = "POST";

            JsonObjectBuilder jobJSONBuilder = Json.createObjectBuilder();
            String swymUrl = (String) servicesURLs.get("swym");
            // swymEnabled decides the search source, the predicates read back and the query
            // syntax; for "ab" it sends [ds6w:type]:"pno:Person" AND personOrGroup:(ab) AND
            // ut_state:1, otherwise [ds6w:type]:Person AND ([ds6w:label]:ab OR
            // [ds6w:identifier]:ab). At most 10 persons are asked for.
            boolean swymEnabled = (swymUrl!= null && !swymUrl.isEmpty());
            jobJSONBuilder.add("source", swymEnabled ?Json.createArrayBuilder().add("swym"):Json.createArrayBuilder().add("3dspace")).add("order_by","desc").add("order_field","relevance")
                .add("nresults", 10)
                .add("tenant", tenantAlias)
                .add("select_predicate", swymEnabled ? Json.createArrayBuilder().add("ds6w:label").add("resourceid"):Json.createArrayBuilder().add("ds6w:label").add("ds6w:identifier"))
                .add("label", "ownership-" + lContext.getUser() + "-" + new java.util.Date().getTime())
                .add("query", swymEnabled ? "[ds6w:type]:\"pno:Person\" AND personOrGroup:(" + criteria.trim() + ") AND ut_state:1" : "[ds6w:type]:Person" + " AND ([ds6w:label]:" + criteria.trim() + " OR [ds6w:identifier]:" + criteria.trim() + ")")
                .add("with_synthesis", false)
                .add("with_synthesis_attribute", false)
                .add("locale", lContext.getLocale().toString());

            objJSON = jobJSONBuilder.build().toString();
            String resJsonStr = httpMethod(serviceUrl, method, objJSON);

            // A reply without "results" adds no persons; the Security Context query below still
            // runs.
            JsonArray resJsonArr = Json.createReader(new StringReader(resJsonStr)).readObject().getJsonArray("results");
            
            if (resJsonArr != null) {
                Iterator iIt = resJsonArr.iterator();
                while (iIt.hasNext()) {
                    JsonObject jUser = (JsonObject) iIt.next();
                    JsonArray attributes = jUser.getJsonArray("attributes");
                    JsonObjectBuilder objAttrs = Json.createObjectBuilder();

                    Iterator aIt = attributes.iterator();
                    while (aIt.hasNext()) {
                        JsonObject attr = (JsonObject) aIt.next();
                        String name = attr.getString("name");
                        // personID comes from ds6w:identifier, or with swym from resourceid; both
                        // get the _PRJ suffix.
                        if ("ds6w:identifier".equals(name))
                            objAttrs.add("personID", attr.getString("value") + PRJ_SUFFIX);
                        else if (swymEnabled && "resourceid".equals(name)) {
                            // When the value contains "iam:" its first four characters are cut, so
                            // "iam:abc" gives "abc_PRJ"; other values are suffixed unchanged.
                            String resId = attr.getString("value");
                            if (resId.indexOf("iam:") > -1) 
                                objAttrs.add("personID", resId.substring("iam:".length()) + PRJ_SUFFIX);
                            else 
                                objAttrs.add("personID", resId + PRJ_SUFFIX);
                        } else if ("ds6w:label".equals(name)) {
                            // The label fills both full name and first name, and the last name is
                            // left empty.
                            objAttrs.add("personFullName", attr.getString("value"));
                            objAttrs.add("personFirstName", attr.getString("value"));
                            objAttrs.add("personLastName", "");
                        }
                    }

                    // Each search hit becomes one person owner; attributes missing from the hit
                    // are missing from its JSON.
                    JsonObjectBuilder objOwner = Json.createObjectBuilder();
                    objOwner.add("person", objAttrs);
                    objList.add(objOwner);
                }
            }

            // Leading asterisks are removed and one trailing asterisk ensured, making a prefix
            // match on the Security Context name: "*ab" and "ab" both become "ab*", while "ab*"
            // stays.
            while (criteria.startsWith(QUERY_WILDCARD)) {
                criteria = criteria.substring(1);
            }
            if (!criteria.endsWith(QUERY_WILDCARD)) {
                criteria += QUERY_WILDCARD;
            }
            // Security Context objects whose name matches, in any vault, revision "-", filtered by
            // the policy where expression.
            Query query = new Query();
            query.open(lContext);
            query.setBusinessObjectType(TYPE_SECURITYCONTEXT);  // type
            query.setBusinessObjectName(criteria);  // name
            query.setBusinessObjectRevision("-");
            query.setVaultPattern(QUERY_WILDCARD); // vault
            query.setWhereExpression(whereExpression);
                            
            // The iteration runs in a frame context named "getSC" taken from lContext and started
            // before the query; the finally blocks close the iterator first, then shut the frame
            // context down and close the query with lContext.
            matrix.db.Context callbackContext = lContext.getFrameContext("getSC");

            try {
              callbackContext.start(false /* readOnly*/);
              QueryIterator resultIterator = query.getIterator(callbackContext,
                                                               selects,
                                                               (short) 1000,
                                                               null,
                                                               false /* append*/);

              try {
                HashSet uniqCheck = new HashSet();
                while (resultIterator.hasNext()) {
                  BusinessObjectWithSelect busSel = (BusinessObjectWithSelect) resultIterator.next();

                  // Contexts whose collab space visibility is not "private" are skipped; the
                  // comparison ignores case.
                  String vis = busSel.getSelectData(SELECT_PNOVISIBILITY).toLowerCase();
                  if (!vis.equalsIgnoreCase("private")) continue;//Only private visibility contexts are kept

                  String organizationName = busSel.getSelectData(SELECT_ORGNAME);
                  String collabSpaceName = busSel.getSelectData(SELECT_PRJNAME);

                  // One entry per organization and collab space pair; later Security Contexts with
                  // the same pair are skipped.
                  String unique = organizationName+UNICITY+collabSpaceName;
                  if (uniqCheck.contains(unique)) continue;
                  uniqCheck.add(unique);                   

                  JsonObjectBuilder objCSAttrs = Json.createObjectBuilder();
                  objCSAttrs.add("collabSpaceID", collabSpaceName);
                  objCSAttrs.add("collabSpaceTitle", busSel.getSelectData(SELECT_PRJTITLE));

                  JsonObjectBuilder objOrgAttrs = Json.createObjectBuilder();
                  objOrgAttrs.add("orgID", organizationName);
                  objOrgAttrs.add("orgTitle", busSel.getSelectData(SELECT_ORGTITLE));

                  JsonObjectBuilder objOwner = Json.createObjectBuilder();
                  objOwner.add("collabSpace", objCSAttrs);
                  objOwner.add("organization", objOrgAttrs);  
                  objList.add(objOwner);
                }
              } finally {
                resultIterator.close();
              }
            } finally {
              callbackContext.shutdown();
              query.close(lContext);
            }
            // On success lContext is shut down here before the reply is built; the catch blocks
            // below shut it down on failure.
            lContext.shutdown();
            jsonReturn.add("success", true);
            jsonReturn.add("owner", objList);
            return Response.ok(jsonReturn.build().toString()).build();

        } catch (FrameworkException ex) {
            // FrameworkException covers missing service URLs, a missing proxy ticket and matrix
            // errors; all of them answer success false with status 200.
            jsonReturn.add("success", false);
            jsonReturn.add("error", analyzeException(ex));
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.ok(jsonReturn.build().toString()).build();
        } catch (Exception ex) {
            // Other failures, such as IO errors or a search reply that is not JSON, answer 500
            // with the exception text.
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.serverError().entity(ex.toString()).build();
        }
    }

    /**
     * Answers, for each object and each requested physical access name, whether the context holds
     * it in the object's access mask, attaching the owner/role report from getPotentialError to
     * each denied access. Body: {"boAccessRights":[{"objectID":...,
     * "accessRight":[{"access":{"physical":"read"}}]}]}.
     */
    @POST
    @Path("/checkaccess")
    @Produces({"application/ds-json", "application/json"})
    public Response checkAccess(@Context HttpServletRequest request) {
        //Begin variables
        matrix.db.Context lContext = null;
        JsonArrayBuilder boAccessRightsList;
        JsonObjectBuilder jsonReturn;
        JsonObject message = null;
        try {
            // This endpoint calls getAuthenticatedContext with true where the others pass false.
            lContext = getAuthenticatedContext(request, true);
        } catch (Exception e) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING,
                    MSG_EXCEPTION, e.toString());
        }
        if (lContext == null) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
            return Response.status(401).build();
        }
        try {
            JsonReader jsonReader = Json.createReader(request.getInputStream());
            message = jsonReader.readObject();
        } catch (Exception ex) {
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.serverError().entity(ex.toString()).build();
        }
        jsonReturn = Json.createObjectBuilder();
        boolean bRes = true;
        JsonArray boAccessRights = message.getJsonArray("boAccessRights");
        boAccessRightsList = Json.createArrayBuilder();
        for (JsonValue boAccessRightValue : boAccessRights) {
            JsonObjectBuilder boAccessRightsObj = Json.createObjectBuilder();
            try {
                JsonObject boAccessRight = (JsonObject) boAccessRightValue;
                String objectID = boAccessRight.getString("objectID");
                boAccessRightsObj.add("objectID", objectID);
                // The owner/role report is computed once per object before the mask is read, even
                // when every requested access turns out granted.
                JsonObjectBuilder jsonError = getPotentialError(lContext, objectID);
                // The BusinessObject is built from the given id and its access mask is read for
                // lContext.
                BusinessObject busObject = new BusinessObject(objectID);
                Access accessMask = busObject.getAccessMask(lContext);
                JsonArray accessRight = boAccessRight.getJsonArray("accessRight");
                JsonArrayBuilder accessRightList = Json.createArrayBuilder();
                for (JsonValue jValue : accessRight) {
                    JsonObject accessRightElement = (JsonObject) jValue;
                    JsonObjectBuilder accessRightListObj = Json.createObjectBuilder();
                    JsonObject access = accessRightElement.getJsonObject("access");
                    JsonObjectBuilder accessObj = Json.createObjectBuilder();
                    // The physical name is echoed back under access.physical before the check.
                    String accessAux = access.getString("physical");
                    accessObj.add("physical", accessAux);
                    accessRightListObj.add("access", accessObj);
                    // An access name missing from the mapping gives a null Integer. It is
                    // reported as not granted.
                    Integer accessBit = _accessMasksConstMapping.get(accessAux);
                    // "modify" maps to 1 and is granted when accessMask.has(1) is true; the map is
                    // case-sensitive, so "Modify" is not found and is reported as denied.
                    boolean hasAccess = accessBit != null && accessMask.has(accessBit);
                    accessRightListObj.add("right", hasAccess);
                    if (!hasAccess) {
                        accessRightListObj.add("error", jsonError);
                    }
                    accessRightList.add(accessRightListObj);
                }
                boAccessRightsObj.add("accessRight", accessRightList);
            } catch (MatrixException ex) {
                // A MatrixException, which includes a FrameworkException from the print bus calls
                // in getPotentialError, stops the loop: success becomes false, the parsed error is
                // added and boAccessRights is left out of the reply.
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
                bRes = false;
                jsonReturn.add("error", analyzeException(ex));
                break;
            }
            boAccessRightsList.add(boAccessRightsObj);
        }
        jsonReturn.add("success", bRes);
        if (bRes) {
            jsonReturn.add("boAccessRights", boAccessRightsList);
        }
        try {
            lContext.shutdown();
        } catch (MatrixException ex) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Response.ok(jsonReturn.build().toString()).build();
    }

    /**
     * Reads the object's owner, organization and project with print bus and compares them with the
     * context; code "0000000" and "Unexpected error" stay when the user is the owner and the role
     * ends with "." + organization + "." + project.
     */
    private JsonObjectBuilder getPotentialError(matrix.db.Context lContext, String objectID) throws MatrixException {
        String owner = selectFromBus(lContext, objectID, SELECT_OWNER, PIPE);
        String organization = selectFromBus(lContext, objectID, SELECT_ORG, PIPE);
        String collabSpace = selectFromBus(lContext, objectID, SELECT_PRJ, PIPE);
        JsonObjectBuilder jsonError = Json.createObjectBuilder();
        String code = "0000000";
        String message = "Unexpected error";
        // A different owner gives code 1501601 with MSG_NOT_OWNER.
        if (!lContext.getUser().equals(owner)) {
            code = "1501601";
            message = MSG_NOT_OWNER;
        }
        // For organization "OrgA" and project "CS1" the role must end with ".OrgA.CS1"; failing
        // that gives 1501603 alone, or 1501602 with both messages joined by "-" when the owner
        // check failed too.
        if (!lContext.getRole().endsWith(DOT + organization + DOT + collabSpace)) {
            if (message.equals(MSG_NOT_OWNER)) {
                code = "1501602";
                message += "-" + MSG_WRONG_OWNERSHIP;
            } else {
                code = "1501603";
                message = MSG_WRONG_OWNERSHIP;
            }
        }
        jsonError.add("code", code);
        jsonError.add("message", message);
        return jsonError;
    }

    /**
     * Extracts a code and a message from an exception message in one of two shapes and otherwise
     * keeps "0000000"/"Unexpected error", logging the exception at SEVERE only in that fallback.
     */
    private JsonObjectBuilder analyzeException(Throwable e) {
        JsonObjectBuilder jsonError = Json.createObjectBuilder();
        //Let's analyze the error
        String code = "0000000";
        String message = "Unexpected error";

        String causeStr = e.getMessage();

        // " Message:" anywhere selects the structured Message/Severity/ErrorCode shape; otherwise
        // the "Error: #" shape is tried.
        int posErrorBegin = causeStr.indexOf(" Message:");

        if (posErrorBegin==-1) {
            int posDefaultErrorBegin = causeStr.indexOf("Error: #");

            if (posDefaultErrorBegin!=-1) {
                try {
                    // Only the last line of the message is parsed, even when "Error: #" appears on
                    // an earlier line.
                    StringList listStr = FrameworkUtil.splitString(causeStr, "\n");
                
                    if (!listStr.isEmpty()) {
                        String messageFinal = (String) listStr.lastElement();
                        posDefaultErrorBegin = messageFinal.indexOf("Error: #");
                        if (posDefaultErrorBegin!=-1) {//Filter the message if another prefix is used
                            // 8 is the length of "Error: #"; the code runs up to the next ": " and
                            // the message is what follows it, so MSG_MATURITY_VIOLATION as the
                            // last line gives code 1501600 and the sentence after it.
                            int posDefaultErrorEnd = messageFinal.indexOf(": ", posDefaultErrorBegin+8);
                            if (posDefaultErrorEnd!=-1) {
                                code = messageFinal.substring(posDefaultErrorBegin+8,posDefaultErrorEnd);
                                message = messageFinal.substring(posDefaultErrorEnd+2);
                            }
                        }
                    }
                } catch (Exception exbis) {//ignore it
                }
            }
        } else {
            //Message / Severity / ErrorCode structured error
            int posErrorEnd = causeStr.indexOf(" Severity:", posErrorBegin+9);
            // 9, 10 and 11 are the lengths of " Message:", " Severity:" and " ErrorCode:"; "x
            // Message:Denied Severity:2 ErrorCode:E1" gives message "Denied" and code "E1", and
            // without both later markers the defaults stay.
            if (posErrorEnd!=-1) {
                int posAddCode = causeStr.indexOf(" ErrorCode:", posErrorEnd+10);
                if (posAddCode!=-1) {
                    code = causeStr.substring(posAddCode+11);
                    message = causeStr.substring(posErrorBegin+9,posErrorEnd);
                }
            }

        }
        // Only messages that neither shape could parse are logged, with the full exception.
        if (code.equals("0000000")) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, MSG_UNEXPECTED, e);
        } 
        jsonError.add("code", code);
        jsonError.add("message", message);
        return jsonError;
    }

    /**
     * Maps physical access names from checkAccess requests to the bit positions passed to
     * Access.has; names are lower case and matched exactly, positions run 0 to 38 in order, and
     * "all" and "none" use 52 and 53.
     */
    private static final Map<String, Integer> _accessMasksConstMapping = new HashMap<String, Integer>(64);
    static {
        _accessMasksConstMapping.put("read", 0);
        _accessMasksConstMapping.put("modify", 1);
        _accessMasksConstMapping.put("delete", 2);
        _accessMasksConstMapping.put("checkout", 3);
        _accessMasksConstMapping.put("checkin", 4);
        _accessMasksConstMapping.put("lock", 5);
        _accessMasksConstMapping.put("unlock", 6);
        _accessMasksConstMapping.put("grant", 7);
        _accessMasksConstMapping.put("revoke", 8);
        _accessMasksConstMapping.put("changeowner", 9);
        _accessMasksConstMapping.put("create", 10);
        _accessMasksConstMapping.put("promote", 11);
        _accessMasksConstMapping.put("demote", 12);
        _accessMasksConstMapping.put("enable", 13);
        _accessMasksConstMapping.put("disable", 14);
        _accessMasksConstMapping.put("override", 15);
        _accessMasksConstMapping.put("schedule", 16);
        _accessMasksConstMapping.put("revise", 17);
        _accessMasksConstMapping.put("changevault", 18);
        _accessMasksConstMapping.put("changename", 19);
        _accessMasksConstMapping.put("changepolicy", 20);
        _accessMasksConstMapping.put("changetype", 21);
        _accessMasksConstMapping.put("fromconnect", 22);
        _accessMasksConstMapping.put("toconnect", 23);
        _accessMasksConstMapping.put("fromdisconnect", 24);
        _accessMasksConstMapping.put("todisconnect", 25);
        _accessMasksConstMapping.put("freeze", 26);
        _accessMasksConstMapping.put("thaw", 27);
        _accessMasksConstMapping.put("execute", 28);
        _accessMasksConstMapping.put("modifyform", 29);
        _accessMasksConstMapping.put("viewform", 30);
        _accessMasksConstMapping.put("show", 31);
        _accessMasksConstMapping.put("majorrevise", 32);
        _accessMasksConstMapping.put("approve", 33);
        _accessMasksConstMapping.put("reject", 34);
        _accessMasksConstMapping.put("ignore", 35);
        _accessMasksConstMapping.put("reserve", 36);
        _accessMasksConstMapping.put("unreserve", 37);
        _accessMasksConstMapping.put("changesov", 38);
        _accessMasksConstMapping.put("all", 52);
        _accessMasksConstMapping.put("none", 53);
    }

    /**
     * For a pattern and a path type of user, collabspace or org, returns unique organization and
     * collab space pairs: for user, the person's Security Contexts; otherwise Security Contexts
     * whose collab space or organization name matches. The pattern is checked before the type.
     */
    @GET
    @Path("/ctxorgcollabspace/{type}")
    @Produces({"application/ds-json", "application/json"})
    public Response getContextualOrgCollabSpaces(@Context HttpServletRequest request, @PathParam("type") String pType, @QueryParam("pattern") String pattern) {
        //Begin variables
        matrix.db.Context lContext = null;
        JsonObjectBuilder jsonReturn;
        try {
            lContext = getAuthenticatedContext(request, false);
        } catch (Exception e) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING,
                    MSG_EXCEPTION, e.toString());
        }
        if (lContext == null) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
            return Response.status(401).build();
        }
        // Same pattern rule as getOwners: an empty pattern or one made only of asterisks gives
        // 400.
        if (pattern == null || pattern.matches("[\\*]*")) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_400);
            try {
                lContext.shutdown();
            } catch (MatrixException ex) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
            }
            return Response.status(400).build();
        }
        String criteria = pattern.trim();
        // A null or unlisted type gives 400 after the context is shut down.
        if ((pType == null) || !(pType.equals("user") || pType.equals("collabspace") || pType.equals("org"))) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_400_bis);
            try {
                lContext.shutdown();
            } catch (MatrixException ex) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
            }
            return Response.status(400).build();
        }
        jsonReturn = Json.createObjectBuilder();
        JsonArrayBuilder objList = Json.createArrayBuilder();
        try {
            if (pType.equals("user")) {//search in Security Contexts of the person
                StringList selects = new StringList();
                // "abc_PRJ" is looked up as person "abc"; a name without the suffix is passed
                // unchanged. The select list handed in is empty, and the pairs are read from the
                // returned maps under the relationship selectable keys.
                MapList msl=PersonUtil.getSecurityContexts(lContext, criteria.endsWith(PRJ_SUFFIX) ? criteria.substring(0, criteria.lastIndexOf(PRJ_SUFFIX)) : criteria, selects);
                // Sorting on the collab space name key happens before de-duplication, which keeps
                // the first map of each pair in that order.
                msl.sort(SELECT_PRJNAME, null, null);
                HashSet uniqCheck = new HashSet();
                for (int y = 0; y < msl.size(); y++) {
                    Map securityContext = (Map) msl.get(y);
                    if (securityContext == null) continue;
                    String collabSpaceName = (String) securityContext.get(SELECT_PRJNAME);
                    String collabSpaceTitle = (String) securityContext.get(SELECT_PRJTITLE);
                    String organizationName = (String) securityContext.get(SELECT_ORGNAME);
                    String organizationTitle = (String) securityContext.get(SELECT_ORGTITLE);
                    // Same organization plus collab space key as in getOwners; null maps were
                    // skipped just above.
                    String unique = organizationName+UNICITY+collabSpaceName;
                    if (uniqCheck.contains(unique)) continue;
                    uniqCheck.add(unique);            
                    JsonObjectBuilder objCSAttrs = Json.createObjectBuilder();
                    objCSAttrs.add("collabSpaceID", collabSpaceName);
                    objCSAttrs.add("collabSpaceTitle", collabSpaceTitle);

                    JsonObjectBuilder objOrgAttrs = Json.createObjectBuilder();
                    objOrgAttrs.add("orgID", organizationName);
                    objOrgAttrs.add("orgTitle", organizationTitle);

                    JsonObjectBuilder objOwner = Json.createObjectBuilder();
                    objOwner.add("collabSpace", objCSAttrs);
                    objOwner.add("organization", objOrgAttrs);  
                    objList.add(objOwner);
                }
            } else {
                // Unlike getOwners, no asterisk is added: the criterion, with quotes and
                // backslashes replaced, is matched as given, so callers supply their own
                // wildcards.
                String matchCriteria = toMatchPattern(criteria);
                String whereExpression = "(from[Security Context Project].to.name ~~ '" + matchCriteria + "')";

                // For "org" the organization name is matched instead of the collab space name.
                if (pType.equals("org")) whereExpression = "(from[Security Context Organization].to.name ~~ '" + matchCriteria + "')";

                StringList selects = new StringList();
                selects.addElement(SELECT_ORGNAME);
                selects.addElement(SELECT_PRJNAME);
                selects.addElement(SELECT_ORGTITLE);
                selects.addElement(SELECT_PRJTITLE);

                Query query = new Query();
                query.open(lContext);
                query.setBusinessObjectType(TYPE_SECURITYCONTEXT);  // type
                // The name stays the wildcard, so the where expression does all the filtering.
                query.setBusinessObjectName(QUERY_WILDCARD);  // name
                query.setBusinessObjectRevision("-");
                query.setVaultPattern(QUERY_WILDCARD); // vault
                query.setWhereExpression(whereExpression);
                    
                // Same frame context name and close order as in getOwners.
                matrix.db.Context callbackContext = lContext.getFrameContext("getSC");

                try {
                  callbackContext.start(false /* readOnly*/);
                  QueryIterator resultIterator = query.getIterator(callbackContext,
                                                                   selects,
                                                                   (short) 1000,
                                                                   null,
                                                                   false /* append*/);

                  try {
                    HashSet uniqCheck = new HashSet();
                    while (resultIterator.hasNext()) {
                      BusinessObjectWithSelect busSel = (BusinessObjectWithSelect) resultIterator.next();
                      String organizationName = busSel.getSelectData(SELECT_ORGNAME);
                      String organizationTitle = busSel.getSelectData(SELECT_ORGTITLE);
                      String collabSpaceName = busSel.getSelectData(SELECT_PRJNAME);
                      String collabSpaceTitle = busSel.getSelectData(SELECT_PRJTITLE);
                      // One entry per pair as in getOwners, but without the visibility filter.
                      String unique = organizationName+UNICITY+collabSpaceName;
                      if (uniqCheck.contains(unique)) continue;
                      uniqCheck.add(unique);                    
                            
                      JsonObjectBuilder objCSAttrs = Json.createObjectBuilder();
                      objCSAttrs.add("collabSpaceID", collabSpaceName);
                      objCSAttrs.add("collabSpaceTitle", collabSpaceTitle);
                      JsonObjectBuilder objOrgAttrs = Json.createObjectBuilder();
                      objOrgAttrs.add("orgID", organizationName);
                      objOrgAttrs.add("orgTitle", organizationTitle);
                      JsonObjectBuilder objOwner = Json.createObjectBuilder();
                      objOwner.add("collabSpace", objCSAttrs);
                      objOwner.add("organization", objOrgAttrs);  
                      objList.add(objOwner);
                    }
                  } finally {
                    resultIterator.close();
                  }
                } finally {
                  callbackContext.shutdown();
                  query.close(lContext);
                }                
            }
            // Shut down before the success reply; failures shut it down in the catch blocks.
            lContext.shutdown();
            jsonReturn.add("success", true);
            jsonReturn.add("owner", objList);
            return Response.ok(jsonReturn.build().toString()).build();
        } catch (FrameworkException ex) {
            jsonReturn.add("success", false);
            jsonReturn.add("error", analyzeException(ex));
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.ok(jsonReturn.build().toString()).build();
        } catch (Exception ex) {
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.serverError().entity(ex.toString()).build();
        }
    }

    /**
     * Looks up candidate new owners: persons for type user, collab spaces for collabspace,
     * organizations for org, or all three in that order for "all", in one "owner" array.
     */
    @GET
    @Path("/transfertarget/{type}")
    @Produces({"application/ds-json", "application/json"})
    public Response getTargetsForTransferOwnership(@Context HttpServletRequest request, @QueryParam("pattern") String pattern, @PathParam("type") String pType) {
        //Begin variables
        matrix.db.Context lContext = null;
        JsonObjectBuilder jsonReturn;
        try {
            lContext = getAuthenticatedContext(request, false);
        } catch (Exception e) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING,
                    MSG_EXCEPTION, e.toString());
        }
        if (lContext == null) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
            return Response.status(401).build();
        }
        if (pattern == null || pattern.matches("[\\*]*")) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_400);
            try {
                lContext.shutdown();
            } catch (MatrixException ex) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
            }
            return Response.status(400).build();
        }
        String criteria = pattern.trim();
        // Accepts "all" besides the three types of the contextual endpoint; anything else gives
        // 400.
        if ((pType == null) || !(pType.equals("all") || pType.equals("user") || pType.equals("collabspace") || pType.equals("org"))) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_400_bis);
            try {
                lContext.shutdown();
            } catch (MatrixException ex) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
            }
            return Response.status(400).build();
        }
        // All three where clauses are built before any query runs, each from the criterion with
        // quotes and backslashes replaced.
        String whereClause = buildWhereClause(criteria);
        StringList selects = new StringList();
        selects.addElement(SELECT_NAME);
        selects.addElement(SELECT_FIRSTNAME);
        selects.addElement(SELECT_LASTNAME);
        String projectWhereClause = "(name ~~ '" + toMatchPattern(criteria) + "')";//project name operator should be case insensitive
        StringList selectProject = new StringList();
        selectProject.addElement(SELECT_NAME);
        selectProject.addElement(SELECT_TITLE);
        String organizationWhereClause = "(name ~~ '" + toMatchPattern(criteria) + "')";//organization name operator should be case insensitive
        StringList selectOrganization = new StringList();
        selectOrganization.addElement(SELECT_NAME);
        selectOrganization.addElement(SELECT_TITLE);
        jsonReturn = Json.createObjectBuilder();
        JsonArrayBuilder objList = Json.createArrayBuilder();
        try {
            // The empty then-branches make each block run for its own type or for "all".
            if (!(pType.equals("all") || pType.equals("user"))) {
            } else {//Search users
                // Person objects of any name, revision "-", filtered by the clause from
                // buildWhereClause.
                Query query = new Query();
                query.open(lContext);
                query.setBusinessObjectType(TYPE_PERSON);  // type
                query.setBusinessObjectName(QUERY_WILDCARD);  // name
                query.setBusinessObjectRevision("-");
                query.setVaultPattern(QUERY_WILDCARD); // vault
                query.setWhereExpression(whereClause);
                    
                // Each of the three queries runs in its own frame context and closes iterator,
                // frame context and query in that order.
                matrix.db.Context callbackContext = lContext.getFrameContext("getP");

                try {
                  callbackContext.start(false /* readOnly*/);
                  QueryIterator resultIterator = query.getIterator(callbackContext,
                                                                   selects,
                                                                   (short) 1000,
                                                                   null,
                                                                   false /* append*/);

                  try {
                    while (resultIterator.hasNext()) {
                      BusinessObjectWithSelect busSel = (BusinessObjectWithSelect) resultIterator.next();
                      String personID = busSel.getSelectData(SELECT_NAME);
                      JsonObjectBuilder objPersonAttrs = Json.createObjectBuilder();
                      // Person "abc" with first name "Ann" and last name "Lee" gives personID
                      // "abc_PRJ" and personFullName "Ann Lee".
                      objPersonAttrs.add("personID", personID + PRJ_SUFFIX);
                      String personFirstName = busSel.getSelectData(SELECT_FIRSTNAME);
                      String personLastName = busSel.getSelectData(SELECT_LASTNAME);
                      objPersonAttrs.add("personFullName", personFirstName + SPACE + personLastName);
                      objPersonAttrs.add("personFirstName", personFirstName);
                      objPersonAttrs.add("personLastName", personLastName);
                      JsonObjectBuilder objOwner = Json.createObjectBuilder();
                      objOwner.add("person", objPersonAttrs);
                      objList.add(objOwner);
                    }
                  } finally {
                    resultIterator.close();
                  }
                } finally {
                  callbackContext.shutdown();
                  query.close(lContext);
                }
            }
            if (!pType.equals("all") && !pType.equals("collabspace")) {
            } else {//Search collab spaces
                // PnOProject objects whose name matches, with titles read from attribute[Title].
                Query query = new Query();
                query.open(lContext);
                query.setBusinessObjectType(TYPE_PROJECT);  // type
                query.setBusinessObjectName(QUERY_WILDCARD);  // name
                query.setBusinessObjectRevision("-");
                query.setVaultPattern(QUERY_WILDCARD); // vault
                query.setWhereExpression(projectWhereClause);

                matrix.db.Context callbackContext = lContext.getFrameContext("getCollabSpace");

                try {
                  callbackContext.start(false /* readOnly*/);
                  QueryIterator resultIterator = query.getIterator(callbackContext,
                                                                   selectProject,
                                                                   (short) 1000,
                                                                   null,
                                                                   false /* append*/);

                  try {
                    while (resultIterator.hasNext()) {
                      BusinessObjectWithSelect busSel = (BusinessObjectWithSelect) resultIterator.next();
                      String collabSpaceName = busSel.getSelectData(SELECT_NAME);
                      String collabSpaceTitle = busSel.getSelectData(SELECT_TITLE);
                      JsonObjectBuilder objCSAttrs = Json.createObjectBuilder();
                      objCSAttrs.add("collabSpaceID", collabSpaceName);
                      objCSAttrs.add("collabSpaceTitle", collabSpaceTitle);
                      JsonObjectBuilder objOwner = Json.createObjectBuilder();
                      objOwner.add("collabSpace", objCSAttrs);
                      objList.add(objOwner);
                    }
                  } finally {
                    resultIterator.close();
                  }
                } finally {
                  callbackContext.shutdown();
                  query.close(lContext);
                }
            }
            if (!pType.equals("all") && !pType.equals("org")) {
            } else {//Search organizations
                Query query = new Query();
                query.open(lContext);
                query.setBusinessObjectType(TYPE_ORGANIZATION);  // type
                query.setBusinessObjectName(QUERY_WILDCARD);  // name
                // Organizations are searched with any revision, while persons and projects use
                // "-".
                query.setBusinessObjectRevision(QUERY_WILDCARD); // revision
                query.setVaultPattern(QUERY_WILDCARD); // vault
                query.setWhereExpression(organizationWhereClause);

                matrix.db.Context callbackContext = lContext.getFrameContext("getOrg");

                try {
                  callbackContext.start(false /* readOnly*/);
                  QueryIterator resultIterator = query.getIterator(callbackContext,
                                                                   selectOrganization,
                                                                   (short) 1000,
                                                                   null,
                                                                   false /* append*/);

                  try {
                    while (resultIterator.hasNext()) {
                      BusinessObjectWithSelect busSel = (BusinessObjectWithSelect) resultIterator.next();
                      String organizationName = busSel.getSelectData(SELECT_NAME);
                      String organizationTitle = busSel.getSelectData(SELECT_TITLE);
                      JsonObjectBuilder objOrgAttrs = Json.createObjectBuilder();
                      objOrgAttrs.add("orgID", organizationName);
                      objOrgAttrs.add("orgTitle", organizationTitle);
                      JsonObjectBuilder objOwner = Json.createObjectBuilder();
                      objOwner.add("organization", objOrgAttrs);
                      objList.add(objOwner);
                    }
                  } finally {
                    resultIterator.close();
                  }
                } finally {
                  callbackContext.shutdown();
                  query.close(lContext);
                }

            }
            // The combined list is returned with success true once all requested queries have
            // finished.
            lContext.shutdown();
            jsonReturn.add("success", true);
            jsonReturn.add("owner", objList);
            return Response.ok(jsonReturn.build().toString()).build();
        } catch (FrameworkException ex) {
            jsonReturn.add("success", false);
            jsonReturn.add("error", analyzeException(ex));
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.ok(jsonReturn.build().toString()).build();
        } catch (Exception ex) {
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.serverError().entity(ex.toString()).build();
        }
    }

    /**
     * Applies ADD and REMOVE ownership operations per object and echoes each applied entry, with a
     * "result" error object on entries that failed. Body: {"ownershipVector":[{"objectID":...,
     * "ownership":[{"operation":..., "owner":{...}, "access":{"logical":...},
     * "inheritedPath":[]}]}]}. A failed entry does not stop later ones.
     */
    @POST
    @Path("/update")
    @Consumes({"application/ds-json", "application/json"})
    @Produces({"application/ds-json", "application/json"})
    public Response updateOwnershipVector(@Context HttpServletRequest request) {
        //Begin variables
        matrix.db.Context lContext = null;
        JsonArrayBuilder ownershipVector;
        JsonObjectBuilder jsonReturn;
        try {
            lContext = getAuthenticatedContext(request, false);
        } catch (Exception e) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.WARNING,
                    MSG_EXCEPTION, e.toString());
        }
        if (lContext == null) {
            Logger.getLogger(OwnershipService.class.getName()).warning(MSG_401);
            return Response.status(401).build();
        }
        // Prints caller and role to standard output on each call.
        System.out.println(">>>> updateOwnershipVector service called by user " + lContext.getUser() + " using role " + lContext.getRole());
        JsonObject message = null;
        jsonReturn = Json.createObjectBuilder();
        try {
            JsonReader jsonReader = Json.createReader(request.getInputStream());
            message = jsonReader.readObject();
        } catch (Exception ex) {
            try {
                lContext.shutdown();
            } catch (MatrixException ex1) {
                Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex1);
            }
            return Response.serverError().entity(ex.toString()).build();
        }
        // Stays TRUE unless an operation throws.
        Boolean sBoolean = Boolean.TRUE;
        JsonArray ownershipVectorList = message.getJsonArray("ownershipVector");
        ownershipVector = Json.createArrayBuilder();
        for (JsonValue ownershipVectorElement : ownershipVectorList) {
            JsonObject ownershipVectorElementObj = (JsonObject) ownershipVectorElement;
            JsonObjectBuilder eltOwnershipVector = Json.createObjectBuilder();
            String objectID = ownershipVectorElementObj.getString("objectID");
            eltOwnershipVector.add("objectID", objectID);
            JsonArray ownerShipVector = ownershipVectorElementObj.getJsonArray("ownership");
            JsonArrayBuilder eltOwnershipVectorEltList = Json.createArrayBuilder();
            for (JsonValue ownershipVectorEltValue : ownerShipVector) {
                JsonObject ownershipVectorEltObj = (JsonObject) ownershipVectorEltValue;
                // Entries without a non-empty operation, and inherited entries with a non-empty
                // inheritedPath, are neither applied nor echoed.
                if (ownershipVectorEltObj.containsKey("operation") && !ownershipVectorEltObj.getString("operation").isEmpty()) {
                    if (!ownershipVectorEltObj.containsKey("inheritedPath") || (ownershipVectorEltObj.getJsonArray("inheritedPath").isEmpty())) {
                        JsonObject jsonOwner = ownershipVectorEltObj.getJsonObject("owner");
                        // Entries commented Primary are skipped as in
                        // buildOwnershipListFromMapList.
                        String comment = jsonOwner.getString("comment");
                        if (comment != null) {
                            if (comment.equals(PRIMARY)) {
                                continue;
                            }
                        }
                        String operation = ownershipVectorEltObj.getString("operation");
                        JsonObjectBuilder ownershipVectorEltBis = Json.createObjectBuilder();
                        // The echoed entry carries an empty inheritedPath.
                        ownershipVectorEltBis.add("inheritedPath", Json.createArrayBuilder());
                        JsonObjectBuilder eltOwner = Json.createObjectBuilder();
                        eltOwner.add("comment", comment);
                        String eltCollabSpaceID = null;
                        String eltOrgID = null;
                        String eltBusID = null;
                        String eltGroupURI = null;
                        boolean hasCollabSpace = false;
                        // The owner shape picks the target; a person id is passed as the collab
                        // space argument with no organization, and hasCollabSpace stays false, so
                        // no maturity check runs for persons.
                        if (jsonOwner.containsKey("person")) {
                            JsonObject person = jsonOwner.getJsonObject("person");

                            eltCollabSpaceID = person.getString("personID");
                            JsonObjectBuilder personObj = Json.createObjectBuilder();
                            personObj.add("personID", eltCollabSpaceID);
                            eltOwner.add("person", personObj);
                        } else if (!jsonOwner.containsKey(SELECT_ORG) && jsonOwner.containsKey("collabSpace")) {
                            // A collab space without organization sets hasCollabSpace, so ADD
                            // checks maturity.
                            JsonObject collabSpace = jsonOwner.getJsonObject("collabSpace");
                            eltCollabSpaceID = collabSpace.getString("collabSpaceID");
                            JsonObjectBuilder collabSpc = Json.createObjectBuilder();
                            collabSpc.add("collabSpaceID", eltCollabSpaceID);
                            if (collabSpace.containsKey("collabSpaceTitle")) {
                                collabSpc.add("collabSpaceTitle", collabSpace.getString("collabSpaceTitle"));
                            }
                            eltOwner.add("collabSpace", collabSpc);
                            hasCollabSpace = true;
                        } else if (jsonOwner.containsKey(SELECT_ORG) && !jsonOwner.containsKey("collabSpace")) {
                            // An organization alone leaves the collab space argument null.
                            JsonObject organization = jsonOwner.getJsonObject(SELECT_ORG);
                            eltOrgID = organization.getString("orgID");
                            JsonObjectBuilder organizationObj = Json.createObjectBuilder();
                            organizationObj.add("orgID", eltOrgID);
                            if (organization.containsKey("orgTitle")) {
                                organizationObj.add("orgTitle", organization.getString("orgTitle"));
                            }
                            eltOwner.add("organization", organizationObj);
                        } else if (jsonOwner.containsKey(SELECT_ORG) && jsonOwner.containsKey("collabSpace")) {
                            // Organization and collab space are both passed; the collab space
                            // enables the maturity check.
                            JsonObject organization = jsonOwner.getJsonObject(SELECT_ORG);
                            eltOrgID = organization.getString("orgID");
                            JsonObjectBuilder organizationObj = Json.createObjectBuilder();
                            organizationObj.add("orgID", eltOrgID);
                            if (organization.containsKey("orgTitle")) {
                                organizationObj.add("orgTitle", organization.getString("orgTitle"));
                            }
                            eltOwner.add("organization", organizationObj);
                            JsonObject collabSpace = jsonOwner.getJsonObject("collabSpace");
                            eltCollabSpaceID = collabSpace.getString("collabSpaceID");
                            JsonObjectBuilder collabSpaceObj = Json.createObjectBuilder();
                            collabSpaceObj.add("collabSpaceID", eltCollabSpaceID);
                            if (collabSpace.containsKey("collabSpaceTitle")) {
                                collabSpaceObj.add("collabSpaceTitle", collabSpace.getString("collabSpaceTitle"));
                            }
                            eltOwner.add("collabSpace", collabSpaceObj);
                            hasCollabSpace = true;
                        } else if (jsonOwner.containsKey("businessObject")) {
                            // Another business object as owner uses the DomainAccess overloads
                            // that take eltBusID.
                            eltBusID = jsonOwner.getJsonObject("businessObject").getString("objectID");
                            JsonObjectBuilder busObj = Json.createObjectBuilder();
                            busObj.add("objectID", eltBusID);
                            eltOwner.add("businessObject", busObj);
                        } else if (jsonOwner.containsKey("group")) {
                            // A group is only noted by URI here; it is resolved to its Group Proxy
                            // name inside the try below.
                            eltGroupURI = jsonOwner.getJsonObject("group").getString("groupURI");
                        } else {
                            // Owners matching none of the shapes are skipped and left out of the
                            // reply.
                            continue;
                        }
                        // The owner is added now so a failing entry still shows it; for groups it
                        // is added again below.
                        ownershipVectorEltBis.add("owner", eltOwner);
                        JsonObject jsonAccess = ownershipVectorEltObj.getJsonObject("access");
                        JsonObjectBuilder objAccess = Json.createObjectBuilder();
                        String eltAccess = jsonAccess.getString("logical");
                        objAccess.add("logical", eltAccess);
                        ownershipVectorEltBis.add("access", objAccess);
                        try {
                            // getGroupByURI supplies the group name, which becomes the collab
                            // space argument with no organization, and its Title value fills
                            // groupTitle.
                            if (eltGroupURI != null) {
                                StringList selects = new StringList();
                                selects.addElement(SELECT_NAME);
                                selects.addElement(SELECT_TITLE+'.'+"value");
                                BusinessObjectWithSelect busWithSelect = GroupProxyService.getGroupByURI(lContext, eltGroupURI, selects);
                                eltCollabSpaceID = busWithSelect.getSelectData(SELECT_NAME);
                                String groupTitle = busWithSelect.getSelectData(SELECT_TITLE+'.'+"value");
                                JsonObjectBuilder groupObj = Json.createObjectBuilder();
                                groupObj.add("groupURI", eltGroupURI);
                                groupObj.add("groupTitle", groupTitle);
                                eltOwner.add("group", groupObj);
                                // Adding under the same key replaces the owner value added
                                // earlier, which was built before the group object existed.
                                ownershipVectorEltBis.add("owner", eltOwner);
                            }
                            // ADD for a non-object owner checks maturity only when a collab space
                            // is named, then creates the ownership with organization, collab
                            // space, logical access and comment.
                            if ("ADD".equals(operation)) {
                                if (eltBusID == null) {
                                    if (hasCollabSpace) {
                                        // Falls back to branch.project.maturity when the object
                                        // has no project maturity.
                                        String maturity = selectFromBus(lContext, objectID, SELECT_PROJECT_MATURITY, EMPTY_STRING);
                                        if (maturity == null || maturity.isEmpty()) {
                                            maturity = selectFromBus(lContext, objectID, SELECT_BRANCH_PROJECT_MATURITY, EMPTY_STRING);
                                        }
                                        String maturityRole = selectFromAdm(lContext, eltCollabSpaceID, SELECT_MATURITY, EMPTY_STRING);
                                        // Maturities are compared as strings: with object maturity
                                        // "b", role maturity "c" compares greater and fails, "a"
                                        // or "b" pass, and an empty role maturity fails in every
                                        // case.
                                        if (maturityRole.isEmpty() || maturityRole.compareTo(maturity) > 0) {
                                            throw new Exception(MSG_MATURITY_VIOLATION);
                                        }
                                    }
                                    DomainAccess.createObjectOwnership(lContext, objectID, eltOrgID, eltCollabSpaceID, eltAccess, comment, true);
                                } else {
                                    // For a business object owner, an existing ownership with the
                                    // same comment is deleted first, so ADD replaces it instead of
                                    // adding a second one.
                                    if (DomainAccess.hasObjectOwnership(lContext, objectID, eltBusID, comment)) {
                                        DomainAccess.deleteObjectOwnership(lContext, objectID, eltBusID, comment);
                                    }
                                    DomainAccess.createObjectOwnership(lContext, objectID, eltBusID, comment, true);
                                }
                            } else if ("REMOVE".equals(operation)) {
                                // REMOVE deletes by organization and collab space, or by object
                                // owner; an operation other than ADD or REMOVE changes nothing and
                                // the entry is still echoed.
                                if (eltBusID == null) {
                                    DomainAccess.deleteObjectOwnership(lContext, objectID, eltOrgID, eltCollabSpaceID, comment);
                                } else {
                                    DomainAccess.deleteObjectOwnership(lContext, objectID, eltBusID, comment);
                                }
                            }
                        } catch (Exception ex) {
                            // The exception is wrapped in a MatrixException before
                            // analyzeException builds the result; the loop continues with the next
                            // entry.
                            ownershipVectorEltBis.add("result", analyzeException(new MatrixException(ex)));
                            sBoolean = Boolean.FALSE;
                        }
                        eltOwnershipVectorEltList.add(ownershipVectorEltBis);
                    }
                }
            }
            // Objects whose entries were all skipped still appear with an empty ownership array.
            eltOwnershipVector.add("ownership", eltOwnershipVectorEltList);
            ownershipVector.add(eltOwnershipVector);
        }
        // Once the loop finishes the status is 200, with success false when any operation failed.
        jsonReturn.add("success", sBoolean);
        jsonReturn.add("ownershipVector", ownershipVector);
        try {
            lContext.shutdown();
        } catch (MatrixException ex) {
            Logger.getLogger(OwnershipService.class.getName()).log(Level.SEVERE, null, ex);
        }
        return Response.ok(jsonReturn.build().toString()).build();
    }
}

/*
 * Collects the shared settings for the users group sync: the job thread count, digest settings,
 * the delimiters used to build and split query output, the admin identity, the group type,
 * attribute and relationship names, parameterised query and update commands, the sync service
 * endpoints, and the RDF predicate URIs that incoming changes are compared against.
 * UsersGroupSyncJob implements this interface, so its code uses these names unqualified. Two
 * values are computed once, when the interface is initialised: IS_CLOUD_MODE and UG_URL.
 */
package com.lanvebex.i3dx.pno.messagebus;

import com.lanvebex.infra.cloud.CloudOptions;

public interface UsersGroupSyncConstants {

    // Jobs thread pool
    public final static int NB_THREADS = 5;

    // Keys
    public final static String KEY = "<SECRET_KEY>";
    public final static String ALGO = "SHA1";

    // Delimiters
    public final static String EMPTY = "";
    public final static String ATAT = "@@";
    /**
     * PIPE separates the fields of each query result row. The job splits on Pattern.quote(PIPE)
     * because a bare "|" in a regex is alternation of two empty patterns, which would split the
     * row between every character.
     */
    public final static String PIPE = "|";
    public final static String CARET = "^";
    public final static String QUOTE = "\"";
    public final static String COMMA = ",";
    public final static String COLON = ":";
    public final static String DASH = "-";
    public final static String STAR = "*";
    public final static String QMARK = "?";
    public final static String AND = "&";
    /**
     * LF is passed as the record separator of QUERY_GROUPS, and the job splits the result on it to
     * get one row per group.
     */
    public final static String LF = "\n";

    // Modes
    public final static boolean IS_CLOUD_MODE = CloudOptions.isCloudMode();

    // Credentials
    public final static String ENOVIA_CLOUD = "ENOVIA_CLOUD";
    public final static String ENOVIA_CLOUD_PWD = "<ENOVIA_CLOUD_PASSWORD>";
    public final static String ADMIN_SECURITY_CONTEXT = "ctx::VPLMAdmin.Company Name.Default";

    // Protocole
    public final static String PROT = "https://";

    // Types
    public final static String PERSON = "Person";
    /** GROUP is the type used when creating a new group: the GROUP_PROXY type that existing ones are queried as. */
    public final static String GROUP = "Group Proxy";
    /**
     * GROUP has the same value as GROUP_PROXY, so a record the job creates with GROUP is found by
     * the next QUERY_GROUPS run, which searches GROUP_PROXY.
     */
    public final static String GROUP_PROXY = "Group Proxy";

    // Policies
    public final static String GROUP_POLICY = "Group Proxy";

    // Vaults
    public final static String GROUP_VAULT = "eService Production";

    // Attributes
    public final static String OWNER = "owner";
    public final static String NAME = "name";
    public final static String ACTIVE = "active";
    public final static String PHYSICALID = "physicalid";
    public final static String TITLE = "Title";
    public final static String DESCRIPTION = "description";
    public final static String GROUP_URI = "Group URI";
    /**
     * The *_VALUE forms are select expressions that read an attribute's value in a query. The
     * plain names such as GROUP_URI are used when setting the attribute.
     */
    public final static String GROUP_URI_VALUE = "attribute[Group URI].value";
    public final static String GROUP_CESTAMP = "Group CEStamp";
    public final static String GROUP_CESTAMP_VALUE = "attribute[Group CEStamp].value";
    // tells when sync was done for the last time
    public final static String GROUP_OFFSET = "Group Offset";
    /**
     * The job writes this attribute through MODIFY_GROUP_PROXY, as Long.toString of its offset,
     * for example "1700".
     */
    public final static String GROUP_OFFSET_VALUE = "attribute[Group Offset].value";

    // Relationships
    public final static String GROUP_MEMBER = "Group Member";

    // Commands
    public final static String LIST_TENANT_ACTIVE = "list tenant select $1 $2 dump $3 recordsep $4";
    public final static String LIST_TENANT_1 = "list tenant $1";
    public final static String MODIFY_GROUP_PROXY = "modify bus $1 $2 $3";
    /**
     * This form names the object by type, name and revision ($1 to $3) rather than by id. The job
     * uses it for groups it has just created, where only the generated name is known.
     */
    public final static String MODIFY_GROUP_PROXY_TNR = "modify bus $1 $2 $3 $4 $5";
    public final static String QUERY_GROUP = "temp query bus $1 $2 $3 where $4 select $5 $6 dump $7";
    public final static String QUERY_GROUP_MEMBERS = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
    /**
     * The job fills the placeholders in this order: GROUP_PROXY, STAR, DASH, PHYSICALID,
     * GROUP_OFFSET_VALUE, GROUP_URI_VALUE, PIPE, LF. Each row is then expected to read
     * type|name|revision|physicalid|offset|uri.
     */
    public final static String QUERY_GROUPS = "temp query bus $1 $2 $3 select $4 $5 $6 dump $7 recordsep $8";
    public final static String QUERY_GROUPS_1 = "temp query bus $1 $2 $3 limit $4";
    /**
     * $1 is the group id and $2 the relationship. $3 to $5 give the Person's type, name and
     * revision, and the job always passes "-" as the revision. REMOVE_MEMBER takes the same
     * arguments.
     */
    public final static String ADD_MEMBER = "connect bus $1 relationship $2 to $3 $4 $5";
    public final static String REMOVE_MEMBER = "disconnect bus $1 relationship $2 to $3 $4 $5";
    public final static String DELETE_GROUP = "delete bus $1";

    // Operations
    public static final String ADD = "ADD";
    /**
     * These are compared with equals against the operation of each change, so an operation with
     * different case matches neither value.
     */
    public static final String REMOVE = "REMOVE";
    // Endpoints
    public final static String UG_URL = System.getenv("USERSGROUP_URL");
    /**
     * This is read from the environment once, at class initialisation. It is null if
     * USERSGROUP_URL is not set.
     */
    public final static String SYNC_METHOD = "/3drdfindex/resources/group/getSynchronizationData";
    public final static String STATUS_METHOD = "/3drdfindex/v0/index/status";

    // URIs
    public final static String FOAF_GROUP="<http://xmlns.com/foaf/0.1/Group>"; 
    /**
     * The job matches FOAF_MEMBER and RDF_TYPE with equals, but matches the label, comment, owner
     * and stamp predicates with equalsIgnoreCase.
     */
    public final static String FOAF_MEMBER="<http://xmlns.com/foaf/0.1/member>"; 
    /**
     * In the job, an ADD with this predicate creates a group and a REMOVE with it deletes the
     * group.
     */
    public final static String RDF_TYPE="<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>"; 
    public final static String NLS_LABEL="<http://www.3ds.com/RDF/Corpus/Kernel/nlsLabel>"; 
    public final static String NLS_COMMENT="<http://www.3ds.com/RDF/Corpus/Kernel/nlsComment>"; 
    public final static String KERN_OWNER="<http://www.3ds.com/RDF/Corpus/Kernel/owner>"; 
    public final static String CEUSTAMP="<http://www.3ds.com/RDF/Corpus/dsceu/stamp>"; 
    public final static String CESTAMP="<http://www.3ds.com/RDF/Corpus/Policy/ceStamp>"; 

    /**
     * Each EXPANDED_/PREFIX_ pair holds a full namespace and its prefixed short form.
     */
    public final static String EXPANDED_IAM="http://iam.3ds.com/";
    public final static String PREFIX_IAM="iam:";
    public final static String EXPANDED_TENANT="https://3dcompass.3ds.com/Tenant/";
    public final static String PREFIX_TENANT="dstenant:";
    public final static String PARAM_TENANT="tenant=";
    public final static String EXPANDED_TENANT_DEFAULT="http://www.3ds.com/RDF/Corpus/Kernel/Tenant.";
    public final static String PREFIX_TENANT_DEFAULT="dskern:Tenant.";
    public final static String EXPANDED_PERSON_DEFAULT="http://www.3ds.com/RDF/Corpus/Kernel/Person.";
    public final static String PREFIX_PERSON_DEFAULT="dskern:Person.";

}

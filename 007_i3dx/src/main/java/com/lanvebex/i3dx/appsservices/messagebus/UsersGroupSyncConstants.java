/*
 * Holds the constants that UsersGroupSyncUtil inherits by implementing this interface, chiefly the
 * full IRI forms and short prefixed forms that its methods strip from RDF names.
 */
package com.lanvebex.i3dx.appsservices.messagebus;

/**
 * Constants common to users and groups synchronization events
 *
 */
public interface UsersGroupSyncConstants {

    int NB_THREADS = 5;
    String CARET = "^";
    String QUOTE = "\"";
    String LANGUAGE = QUOTE + "@";
    String ADD = "ADD";
    String REMOVE = "REMOVE";

    String FOAF_MEMBER = "<http://xmlns.com/foaf/0.1/member>";
    String NLS_LABEL = "<http://www.3ds.com/RDF/Corpus/Kernel/nlsLabel>";
    String RDF_TYPE = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>";

    String EXPANDED_IAM = "http://iam.3ds.com/";
    String PREFIX_IAM = "iam:";

    String FOAF_GROUP = "<http://xmlns.com/foaf/0.1/Group>";

    String PREFIX_TENANT_DEFAULT = "dskern:Tenant.";

    String EXPANDED_TENANT = "https://3dcompass.3ds.com/Tenant/";
    /**
     * rdf2erTenant tests this only after EXPANDED_TENANT, and PREFIX_TENANT_GLOBAL is built on it.
     */
    String EXPANDED_TENANT_DEFAULT = "http://www.3ds.com/RDF/Corpus/Kernel/Tenant.";
    String PREFIX_TENANT = "dstenant:";

    String PREFIX_GRAPH_URI_TENANT = "http://www.3ds.com/RDF/Corpus/Kernel/Graph.";
    String PREFIX_TENANT_GLOBAL = EXPANDED_TENANT_DEFAULT + "global";

    String PREFIX_UUID = "uuid:";

    String EXPANDED_PERSON_DEFAULT = "http://www.3ds.com/RDF/Corpus/Kernel/Person.";
    String PREFIX_PERSON_DEFAULT = "dskern:Person.";
}

package com.lanvebex.i3dx.pno.messagebus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.LoggerFactory;

public class UsersGroupSyncUtil implements UsersGroupSyncConstants
{
    /**
     * convert RDF 3DSpace Tenant URI to its 3Dcompass URI
     *
     * @param rdfTenant 3DSpace RDF Tenant URI
     * @return 3DCompass URI
     */
    public static String rdf2erTenant(String rdfTenant)
    {
        // a URI found at index 1 is wrapped in one delimiter character on each side
        String compassPrefix = "https://3dcompass.3ds.com/Tenant/";
        int compassIndex = rdfTenant.indexOf(compassPrefix);
        if (compassIndex == 0)
        {
            return rdfTenant.substring(compassIndex + compassPrefix.length(), rdfTenant.length());
        }
        if (compassIndex == 1)
        {
            return rdfTenant.substring(compassIndex + compassPrefix.length(), rdfTenant.length() - 1);
        }
        // The prefixes are tried in a fixed order and the first that matches wins; input that
        // matches none is returned unchanged.
        String rdfPrefix = "http://www.3ds.com/RDF/Corpus/Kernel/Tenant.";
        int rdfIndex = rdfTenant.indexOf(rdfPrefix);
        if (rdfIndex == 0)
        {
            return rdfTenant.substring(rdfIndex + rdfPrefix.length(), rdfTenant.length());
        }
        if (rdfIndex == 1)
        {
            return rdfTenant.substring(rdfIndex + rdfPrefix.length(), rdfTenant.length() - 1);
        }
        // The short prefixes count only at index 0 and keep the rest of the string as it is, with
        // no trailing delimiter removed.
        String shortPrefix = "dstenant:";
        if (rdfTenant.indexOf(shortPrefix) == 0)
        {
            return rdfTenant.substring(shortPrefix.length());
        }
        String transitionShortPrefix = "dskern:Tenant.";
        if (rdfTenant.indexOf(transitionShortPrefix) == 0)
        {
            return rdfTenant.substring(transitionShortPrefix.length());
        }
        return rdfTenant;
    }

    /**
     * convert RDF 3DSpace User URI to its 3Dcompass URI
     *
     * @param rdfUser 3DSpace RDF User URI
     * @return 3DCompass URI
     */
    public static String rdf2erUser(String rdfUser)
    {
        // a URI found at index 1 is wrapped in one delimiter character on each side
        String userPrefix = "http://iam.3ds.com/";
        int userIndex = rdfUser.indexOf(userPrefix);
        if (userIndex == 0)
        {
            return rdfUser.substring(userIndex + userPrefix.length(), rdfUser.length());
        }
        if (userIndex == 1)
        {
            return rdfUser.substring(userIndex + userPrefix.length(), rdfUser.length() - 1);
        }
        String longUserPrefix = "http://www.3ds.com/RDF/Corpus/Kernel/Person.";
        int longUserIndex = rdfUser.indexOf(longUserPrefix);
        if (longUserIndex == 0)
        {
            return rdfUser.substring(longUserIndex + longUserPrefix.length(), rdfUser.length());
        }
        if (longUserIndex == 1)
        {
            return rdfUser.substring(longUserIndex + longUserPrefix.length(), rdfUser.length() - 1);
        }
        String shortUserPrefix = "iam:";
        if (rdfUser.indexOf(shortUserPrefix) == 0)
        {
            return rdfUser.substring(shortUserPrefix.length());
        }
        String transitionShortUserPrefix = "dskern:Person.";
        if (rdfUser.indexOf(transitionShortUserPrefix) == 0)
        {
            return rdfUser.substring(transitionShortUserPrefix.length());
        }
        return rdfUser;
    }

    public static String rdf2erAttr(String rdfAttr)
    {
        Matcher m = pattern.matcher(rdfAttr);
        if (m.matches())
        {
            return m.group(1);
        }
        return rdfAttr;
    }

    private static final Pattern pattern = Pattern
                                                  .compile("^\"(.*)\"(\\^\\^rdf:langString|@\\w\\w)$");

    /**
     * execute MQL command and return a string result
     *
     * @param context
     * @param cmd MQL command to execute
     * @param args arguments of the MQL command
     */
    public static String mqlExec(Context context, String cmd, String... args)
    {
        // With no context this returns an empty string without running the command, which differs
        // from the null returned on failure below.
        if (context == null)
        {
            return "";
        }
        // Stays null when the command throws, so callers get null on an MQL failure and "" when
        // there is no context.
        String result = null;
        try
        {
            result = MQLCommand.exec(context, cmd, args);
        }
        catch (MatrixException e)
        {
            // The error is logged under the payload handler's logger name and not rethrown.
            LoggerFactory.getLogger(UsersGroupJMSPayloadHandler.class.getName()).error("{}", e.getMessage());
        }
        return result;
    }

    /**
     * create ENOVIA context as ENOVIA Cloud agent, or from the ODT environment
     * variables when not in cloud mode
     *
     * @param userId ENOVIA context user identity to switch to (to impersonate)
     */
    public static Context newContext(String userId)
            throws MatrixException
    {
        // Cloud mode connects as the ENOVIA_CLOUD agent; "@@" plus userId makes the agent act as
        // that user.
        if (UsersGroupSyncUtil.IS_CLOUD_MODE)
        {
            Context cloudContext = new Context("");
            if (userId == null)
            {
                cloudContext.setUser("ENOVIA_CLOUD");
            }
            else
            {
                cloudContext
                            .setUser("ENOVIA_CLOUD@@" + userId);
            }
            cloudContext.setPassword("<enovia-cloud-password>");
            cloudContext.setRole("ctx::VPLMAdmin.Company Name.Default");
            cloudContext.connect();
            return cloudContext;
        }
        else
        {
            String server = System.getenv("ODTEnoviaServer");
            String user = System.getenv("ODTEnoviaUser");
            String passwd = System.getenv("ODTEnoviaPasswd");
            String rootURI = System.getenv("ODTEnoviaRootURI");
            String ctx = System.getenv("ODTEnoviaContext");
            Context context = new Context("http://" + server + "/" + rootURI);
            context.setUser(user);
            context.setPassword(passwd);
            context.setRole("ctx::" + ctx);
            context.connect();
            return context;
        }
    }
}

/*
 * Keeps Group Proxy business objects in the ENOVIA database in step with a remote Users Group
 * Service over HTTPS. execute collects each proxy's URI, CEStamp and physical id through MQL and
 * posts the URIs and stamps, with a salted SHA-1 header. When a JSON response comes back, it reads
 * the service's last-commit offset from a second status endpoint. Only a nonzero offset leads to
 * applyChanges, which walks the returned groups and uses MQL to update attributes and Group Member
 * relationships of modified groups, or to delete removed ones, stamping each modified group with
 * that offset. The URI-to-physical-id map filled by buildBody is the state shared between building
 * the request and applying the response, so the body must be built before any change is applied.
 */
package com.lanvebex.i3dx.pno.messagebus;

import com.calnera.apps.domain.util.ContextUtil;
import com.calnera.apps.domain.util.FrameworkException;
import com.calnera.vplm.posmodel.VPLMAdminUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.spi.JsonProvider;

import matrix.db.Context;
import matrix.util.StringItr;
import matrix.util.StringList;

import org.slf4j.Logger;

/**
 * Each instance holds only the JSON provider and the logger. All per-run state lives in local
 * variables and in the groupIds map that is passed from buildBody to applyChanges, so one instance
 * can run execute repeatedly.
 */
public class UsersGroupSynchronizer implements UsersGroupSyncConstants
{
    /**
     * The provider creates the JsonReader for both the synchronization response and the status
     * response. The logger receives every debug, info and error message written by this class.
     */
    public UsersGroupSynchronizer(
                                   JsonProvider jp,
                                   Logger logger)
    {
        _jp = jp;
        _logger = logger;
    }

    /**
     * Returns the offset read from the status endpoint. It returns 0 when no body was sent, when
     * the synchronization call produced no JSON, or when the status could not be read. A nonzero
     * return means applyChanges finished without throwing; its exceptions, and parse failures in
     * fetchOffset, propagate to the caller.
     */
    public Long execute(
                         Context context,
                         String tenant)
            throws Exception
    {
        // Starts at 0 so that every path that skips the service, or fails to reach it, hands 0
        // back to the caller.
        Long offset = 0L;

        /*
         * Get all PNO Group's data and build the body of the REST request
         */
        Map<String, String> groupIds = new HashMap<>();
        // Java evaluates arguments left to right, so buildURL runs first, then buildBody fills
        // groupIds, and only then does invoke send anything. invoke returns null without any
        // request when the body is empty, that is, when no Group Proxy had all three values.
        JsonObject jo_ug = invoke(
                                  buildURL(tenant),
                                  buildBody(context, groupIds));
        if (jo_ug != null)
        {
            // The offset is read only after a synchronization response was parsed. It is the value
            // later written to the Group Offset attribute of each modified group.
            offset = fetchOffset(tenant);
            // fetchOffset reports an unreadable status as 0, so in that case the response is left
            // unapplied and 0 is returned.
            if (offset != 0L)
            {
                /*
                 * Synchronize Group Users in the PNO groups
                 */
                applyChanges(context, jo_ug, groupIds, offset);
            }
        }
        return offset;
    }

    /**
     * build URL for REST request
     */
    private String buildURL(String tenant)
            throws UnsupportedEncodingException
    {
        StringBuilder requestURLBuilder = new StringBuilder(
                                                            "https://")
                                                                        .append(tenant
                                                                                        .toLowerCase())
                                                                        .append(UG_URL);
        requestURLBuilder
                         .append("/3drdfindex/resources/group/getSynchronizationData");
        requestURLBuilder
                         .append("?");
        // URLEncoder.encode with a charset name declares UnsupportedEncodingException, which is
        // why this method throws it even though UTF-8 is always available.
        requestURLBuilder
                         .append("tenant")
                         .append("=")
                         .append(
                                 URLEncoder
                                                 .encode(
                                                         tenant,
                                                         StandardCharsets.UTF_8
                                                                         .name()));
        return requestURLBuilder.toString();
    }

    /**
     * build body of the REST request
     */
    @SuppressWarnings("removal")
    private String buildBody(
                              Context context,
                              Map<String, String> groupIds)
    {
        // Collects the request body, which is one URI followed by its CEStamp for every complete
        // Group Proxy.
        StringBuilder bodyBuilder = new StringBuilder();

        /*
         * Get URI, CEStamp and physical id of all Group Proxy objects from PNO
         */
        String cmd = "temp query bus $1 $2 $3 select $4 $5 $6 dump $7 recordsep $8";
        // The arguments fill $1 to $8 in order: type Group Proxy, any name, revision '-', the
        // three selectables, '|' between fields and '^' between records. mqlExec gives an empty
        // string when the context is null and null when the MQL command fails.
        String result = UsersGroupSyncUtil
                                          .mqlExec(
                                                   context,
                                                   cmd,
                                                   "Group Proxy",
                                                   "*",
                                                   "-",
                                                   "attribute[Group URI].value",
                                                   "attribute[Group CEStamp].value",
                                                   "physicalid",
                                                   "|",
                                                   "^");
        _logger
                .debug("groups data from DB {}", result);
        // After splitting on '^', each record reads type|name|revision|uri|cestamp|physicalid.
        StringList recordList = VPLMAdminUtil.split(result, "^");
        StringItr recordItr = new StringItr(recordList);
        while (recordItr.next())
        {
            StringList rowList = VPLMAdminUtil
                                              .split(
                                                     recordItr
                                                              .obj(),
                                                     "|");
            // A record with any other field count is skipped without logging. An example is a
            // value that itself contains '|', which would shift positions 3 to 5.
            if (rowList.size() != 6)
            {
                continue;
            }
            String uri = (String) rowList
                                          .getElement(3);
            String cestamp = (String) rowList
                                             .getElement(4);
            String physicalid = (String) rowList
                                                .getElement(5);
            // The single '|' evaluates all three isEmpty calls, with the same outcome as '||'. A
            // group missing any value is logged and left out of both the body and groupIds.
            if (uri.isEmpty() | cestamp.isEmpty() | physicalid.isEmpty())
            {
                _logger
                        .info("invalid group data from DB {}", rowList);
                continue;
            }
            // URI and stamp are appended with no separator between them or between groups. This
            // exact string is what computeHash signs, so the header and the posted text always
            // cover the same characters.
            bodyBuilder.append(uri).append(cestamp);
            // With a duplicate URI, the last physical id wins in the map while both pairs stay in
            // the body.
            groupIds.put(uri, physicalid);
        }
        // The result is empty when no record qualified, which invoke treats as nothing to send.
        return bodyBuilder.toString();
    }

    /**
     * invoke REST request and process its response
     */
    private JsonObject invoke(
                               String requestURL,
                               String requestBody)
            throws MalformedURLException,
            IOException,
            NoSuchAlgorithmException
    {
        // An empty body skips the network call and returns null, so execute neither queries the
        // status nor applies changes.
        if (requestBody.length() <= 0)
        {
            _logger
                    .info("no body to post to URL {}", requestURL);
            return null;
        }
        _logger
                .debug("posting body {} to URL {}", requestBody, requestURL);
        /*
         * POST the REST request
         */
        JsonObject jo_ug = null;
        URL url = new URL(requestURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        // Content-Length counts chars. writeBytes below emits one byte per char (the low eight
        // bits), so the declared length matches the bytes written.
        conn.setRequestProperty("Content-Type", "text/plain");
        conn.setRequestProperty(
                                "Content-Length", Integer.toString(requestBody.length()));
        // The header carries the salted SHA-1 of the exact body string, computed before any bytes
        // are written.
        conn.setRequestProperty("X-USERGROUP", computeHash(requestBody));
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // getOutputStream opens the connection outside any catch, so connect and write failures
        // propagate to execute as IOException instead of being logged.
        OutputStream os = conn.getOutputStream();
        try(
            DataOutputStream out = new DataOutputStream(os);)
        {
            out.writeBytes(requestBody);
            out.flush();
        }
        /*
         * Read JSON from the REST response
         */
        try(
            InputStream is = conn.getInputStream();
            JsonReader jr = _jp.createReader(is);)
        {
            // getInputStream throws for HTTP error statuses, and readObject throws on malformed or
            // non-object JSON. Both land in the catch below, so a failed response becomes null
            // rather than an exception.
            jo_ug = jr.readObject();
        }
        catch (
                Exception e)
        {
            _logger
                    .error("cannot connect to {}: {}", requestURL, e.getMessage());
        }
        finally
        {
            // Runs on success and failure alike, after the try-with-resources has already closed
            // the reader and stream.
            conn.disconnect();
        }
        return jo_ug;
    }

    /**
     * compute checksum of the REST request body for checking
     */
    private String computeHash(
                                String requestBody)
            throws NoSuchAlgorithmException
    {
        // The salt is the system property usersgroup.secret, or a built-in default when that
        // property is unset, placed in front of the body. getBytes encodes with the platform
        // default charset.
        String salted = System.getProperty("usersgroup.secret", "<hash-salt>") + requestBody;
        // SHA-1 yields 20 bytes, so the loop below produces a 40-character hex string.
        MessageDigest digest = MessageDigest.getInstance("SHA1");
        byte[] hash = digest.digest(salted.getBytes());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hash.length; i++)
        {
            // Adding 0x100 forces a three-digit hex value whose first digit is then dropped,
            // giving two lowercase digits with any leading zero. Byte 0x0A gives 266, text 10a,
            // result 0a; byte -1 gives 255 + 256 = 511, text 1ff, result ff.
            sb.append(Integer
                             .toString(
                                       (hash[i] & 0xFF) + 0x100,
                                       16)
                              .substring(1));
        }
        return sb.toString();
    }

    /**
     * Apply Group Users changes to the PNO Groups
     */
    @SuppressWarnings("removal")
    private void applyChanges(
                               Context context,
                               JsonObject jo_ug,
                               Map<String, String> groupIds,
                               Long offset)
            throws Exception
    {
        // A response without code counts as a service failure and throws; the exception propagates
        // out of execute.
        if (jo_ug.containsKey("code"))
        {
            int code = jo_ug.getInt("code");
            // Only code 0 is applied. Any other code throws, carrying msg when the service
            // supplied one.
            if (code == 0)
            {
                // A successful response without groups changes nothing, yet execute still returns
                // the offset.
                if (jo_ug.containsKey("groups"))
                {
                    JsonArray groups = jo_ug
                                            .getJsonArray("groups");
                    // scan list of groups with changes
                    groups.getValuesAs(JsonObject.class)
                            .forEach(
                                     jo -> {
                                         final String uri = jo
                                                 .getString("group");
                                         // The physical id comes from the map built by buildBody,
                                         // so only groups that were part of the request resolve to
                                         // a database object.
                                         final String physicalid = groupIds
                                                                           .get(uri);
                                         // cmd is reassigned several times, so it is not
                                         // effectively final and cannot be captured by a lambda.
                                         // The nested lambda that connects members therefore
                                         // declares its own cmd2.
                                         String cmd;
                                         // Only the statuses modified and deleted trigger work;
                                         // any other value reaches default.
                                         switch (jo
                                                 .getString("syncStatus"))
                                         {
                                         // cestamp, owner, title and description are each written
                                         // by a separate modify command, and only when their key
                                         // is present. An absent key leaves the stored value
                                         // unchanged.
                                         case "modified":
                                             // update Group CEUStamp
                                             if (jo
                                                     .containsKey("cestamp")
                                                     && jo
                                                             .getJsonString("cestamp") != null)
                                             {
                                                 final String cestamp = jo
                                                         .getString("cestamp");
                                                 _logger
                                                                          .debug(
                                                                                 "modify bus Group '{}' - CEUStamp '{}' ;",
                                                                                 physicalid,
                                                                                 cestamp);
                                                 // $2 and $3 are the field to set and its new value.
                                                 // Here the stamp goes into Group CEStamp, the
                                                 // attribute that buildBody reads and sends on the
                                                 // next run.
                                                 cmd = "modify bus $1 $2 $3";
                                                 UsersGroupSyncUtil
                                                                   .mqlExec(
                                                                            context,
                                                                            cmd,
                                                                            physicalid,
                                                                            "Group CEStamp",
                                                                            cestamp);
                                             }
                                             // update Group Owner
                                             if (jo
                                                     .containsKey("owner")
                                                     && jo
                                                             .getJsonString("owner") != null)
                                             {
                                                 final String owner = jo
                                                         .getString("owner");
                                                 _logger
                                                                          .debug(
                                                                                 "modify bus Group '{}' - owner '{}' ;",
                                                                                 physicalid,
                                                                                 owner);
                                                 // Same three-argument modify, this time setting
                                                 // owner.
                                                 cmd = "modify bus $1 $2 $3";
                                                 UsersGroupSyncUtil
                                                                   .mqlExec(
                                                                            context,
                                                                            cmd,
                                                                            physicalid,
                                                                            "owner",
                                                                            owner);
                                             }
                                             // update Group Title
                                             if (jo
                                                     .containsKey("title")
                                                     && jo
                                                             .getJsonString("title") != null)
                                             {
                                                 final String title = jo
                                                         .getString("title");
                                                 _logger
                                                                          .debug(
                                                                                 "modify bus Group '{}' - Title '{}' ;",
                                                                                 physicalid,
                                                                                 title);
                                                 // Same modify, targeting the Title attribute.
                                                 cmd = "modify bus $1 $2 $3";
                                                 UsersGroupSyncUtil
                                                                   .mqlExec(
                                                                            context,
                                                                            cmd,
                                                                            physicalid,
                                                                            "Title",
                                                                            title);
                                             }
                                             // update Group Description
                                             if (jo
                                                     .containsKey("description")
                                                     && jo
                                                             .getJsonString("description") != null)
                                             {
                                                 final String description = jo
                                                         .getString("description");
                                                 _logger
                                                                          .debug(
                                                                                 "modify bus Group '{}' - description '{}' ;",
                                                                                 physicalid,
                                                                                 description);
                                                 // Same modify, targeting description.
                                                 cmd = "modify bus $1 $2 $3";
                                                 UsersGroupSyncUtil
                                                                   .mqlExec(
                                                                            context,
                                                                            cmd,
                                                                            physicalid,
                                                                            "description",
                                                                            description);
                                             }
                                             // update Group Users relationships
                                             if (jo
                                                     .containsKey("members")
                                                     && jo
                                                             .getJsonArray("members") != null)
                                             {
                                                 JsonArray members = jo
                                                                       .getJsonArray("members");
                                                 // Starts as the desired member list and is whittled
                                                 // down to the ids that still need connecting.
                                                 List<String> iamIds = new ArrayList<>();
                                                 // scan list of changed group users
                                                 members.forEach(
                                                                 value -> iamIds
                                                                                 .add(
                                                                                      ((JsonString) value)
                                                                                                          .getString()));
                                                 // scan list of group users recorded in ENOVIA
                                                 // disconnect those which are not in the
                                                 // changed group members
                                                 try
                                                 {
                                                     // Uses the same query form, restricted to this
                                                     // group's physical id and selecting the to-side of
                                                     // every Group Member relationship. With '|' as
                                                     // separator, the output is type|name|revision
                                                     // followed by one field per connected member.
                                                     cmd = "temp query bus $1 $2 $3 where $4 select $5 dump $6";
                                                     String result = UsersGroupSyncUtil
                                                                                       .mqlExec(
                                                                                                context,
                                                                                                cmd,
                                                                                                "Group Proxy",
                                                                                                "*",
                                                                                                "-",
                                                                                                "physicalid == '" + physicalid + "'",
                                                                                                "from[Group Member].to",
                                                                                                "|");
                                                     _logger
                                                                              .debug(
                                                                                     "group members from DB {}",
                                                                                     result);
                                                     // no group members: group is
                                                     // empty
                                                     StringList membersList = VPLMAdminUtil
                                                                                            .split(
                                                                                                   result,
                                                                                                   "|");
                                                     // Three or fewer fields means no member is
                                                     // connected, so every desired id reaches the connect
                                                     // step below.
                                                     if (membersList
                                                                    .size() > 3)
                                                     {
                                                         // Example with desired [a, b] and stored [b, c]: b
                                                         // is found and removed from iamIds, c is not desired
                                                         // and gets disconnected, and afterwards a is the
                                                         // only id left to connect.
                                                         for (int i = 3; i < membersList
                                                                                        .size(); i++)
                                                         {
                                                             String member = (String) membersList
                                                                                                        .getElement(
                                                                                                                    i);
                                                             // Empty fields are skipped so they are never passed
                                                             // to disconnect.
                                                             if (member
                                                                             .isEmpty())
                                                             {
                                                                 continue;
                                                             }
                                                             if (iamIds
                                                                             .contains(
                                                                                       member))
                                                             {
                                                                 // List.remove drops only the first occurrence, so a
                                                                 // desired id listed twice keeps one copy and goes on
                                                                 // to the connect step.
                                                                 iamIds
                                                                                  .remove(
                                                                                          member);
                                                             }
                                                             else
                                                             {
                                                                 _logger
                                                                                          .debug(
                                                                                                 "disconnect bus Group '{}' - relationship 'Group Member' to Person '{}' ;",
                                                                                                 physicalid,
                                                                                                 member);
                                                                 // The target is addressed as type Person, name
                                                                 // member, revision '-'.
                                                                 cmd = "disconnect bus $1 relationship $2 to $3 $4 $5";
                                                                 UsersGroupSyncUtil
                                                                                   .mqlExec(
                                                                                            context,
                                                                                            cmd,
                                                                                            physicalid,
                                                                                            "Group Member",
                                                                                            "Person",
                                                                                            member,
                                                                                            "-");
                                                             }
                                                         }
                                                     }
                                                     // add missing Group Members
                                                     // relationship
                                                     iamIds.forEach(
                                                                    iamId -> {
                                                                        _logger
                                                                                                 .debug(
                                                                                                        "connect bus Group '{}' - relationship 'Group Member' to Person '{}' ;",
                                                                                                        physicalid,
                                                                                                        iamId);
                                                                        // Same addressing as the disconnect, so ids from the
                                                                        // service are matched and connected as Person names.
                                                                        String cmd2 = "connect bus $1 relationship $2 to $3 $4 $5";
                                                                        UsersGroupSyncUtil
                                                                                          .mqlExec(
                                                                                                   context,
                                                                                                   cmd2,
                                                                                                   physicalid,
                                                                                                   "Group Member",
                                                                                                   "Person",
                                                                                                   iamId,
                                                                                                   "-");
                                                                    });
                                                 }
                                                 catch (Exception e)
                                                 {
                                                     // break leaves the switch, so an exception here also
                                                     // skips the Group Offset update, and the group keeps
                                                     // its previous offset.
                                                     _logger
                                                             .error("{}", e.getMessage());
                                                     break;
                                                 }
                                             }
                                             // finally update Group Offset
                                             _logger
                                                                      .debug(
                                                                             "modify bus Group '{}' - Offset '{}' ;",
                                                                             physicalid,
                                                                             offset);
                                             // Written last in the modified branch, after
                                             // attributes and memberships, as text taken from the
                                             // offset passed in by execute.
                                             cmd = "modify bus $1 $2 $3";
                                             UsersGroupSyncUtil
                                                               .mqlExec(
                                                                        context,
                                                                        cmd,
                                                                        physicalid,
                                                                        "Group Offset",
                                                                        offset
                                                                                .toString());
                                             break;
                                         case "deleted":
                                             // remove the group itself
                                             _logger
                                                                      .debug("delete bus Group '{}' - ;", physicalid);
                                             // The delete runs between pushContext and popContext.
                                             // Popping in finally restores the previous context
                                             // for the remaining groups, even when a
                                             // FrameworkException is caught.
                                             try
                                             {
                                                 // run delete with super user role
                                                 ContextUtil
                                                             .pushContext(context);
                                                 cmd = "delete bus $1";
                                                 // The object is addressed only by the physical id
                                                 // found in groupIds.
                                                 UsersGroupSyncUtil
                                                                   .mqlExec(
                                                                            context,
                                                                            cmd,
                                                                            physicalid);
                                             }
                                             catch (
                                                     FrameworkException e)
                                             {
                                                 _logger
                                                         .error("{}", e.getMessage());
                                             }
                                             finally
                                             {
                                                 try
                                                 {
                                                     // A failure to pop is logged only, and the loop
                                                     // continues with the next group.
                                                     ContextUtil
                                                                 .popContext(context);
                                                 }
                                                 catch (
                                                         FrameworkException e)
                                                 {
                                                     _logger
                                                             .error("{}", e.getMessage());
                                                 }
                                             }
                                             break;
                                         default:
                                             // Any other syncStatus leaves the group untouched.
                                             break;
                                         }
                                     });
                }
            }
            else if (jo_ug.containsKey("msg"))
            {
                String value = jo_ug
                                    .getString("msg");
                // These exceptions are thrown outside the group loop and propagate out of execute,
                // so no group is changed on a non-zero code.
                throw new Exception("Users Group Service returned code " + code + ": " + value);
            }
            else
            {
                throw new Exception("Users Group Service returned code " + code);
            }
        }
        else
        {
            // Also reached when the response lacks a code key, even if it holds groups.
            throw new Exception("Unable to retrieve information from Users Group Service");
        }
    }

    /**
     * Logger handed in by the constructor. It traces MQL commands and HTTP calls at debug level
     * and reports failures.
     */
    private final Logger _logger;

    /**
     * Creates one JsonReader per HTTP response, in invoke and in invokeStatus.
     */
    private final JsonProvider _jp;

    /**
     * get offset of the last User Group change at the remote Users Group Service endpoint
     *
     * @param tenant name of the tenant
     * @return offset of the last commit, or 0 if the status could not be read
     * @throws IOException
     */
    private Long fetchOffset(String tenant)
            throws IOException
    {
        // A null result from invokeStatus means the status could not be read, which this method
        // reports as 0.
        JsonObject jo_ug = invokeStatus(
                                   buildStatusURL(tenant));
        if (jo_ug != null)
        {
            // lastCommit holds the offset before the first colon: for 1523:abc the offset is 1523,
            // and a value without a colon is parsed whole. A missing lastCommit key or a
            // non-numeric prefix throws out of execute.
            String lastCommit = jo_ug
                                     .getString("lastCommit");
            String offset = lastCommit.split(":")[0];
            return Long.parseLong(offset);
        }
        // execute reads 0 as no usable status and then skips applyChanges.
        return 0L;
    }

    /**
     * build URL for REST request
     */
    private String buildStatusURL(String tenant)
            throws UnsupportedEncodingException
    {
        StringBuilder requestURLBuilder = new StringBuilder(
                                                            "https://")
                                                                        .append(tenant
                                                                                        .toLowerCase())
                                                                        .append(UG_URL);
        requestURLBuilder
                         .append("/3drdfindex/v0/index/status");
        requestURLBuilder
                         .append("?");
        requestURLBuilder
                         .append("tenant")
                         .append("=")
                         .append(
                                 URLEncoder
                                                 .encode(
                                                         tenant,
                                                         StandardCharsets.UTF_8
                                                                         .name()));
        return requestURLBuilder.toString();
    }

    /**
     * invoke REST request and process its response
     */
    private JsonObject invokeStatus(
                                String requestURL)
            throws MalformedURLException,
            IOException
    {
        // A plain GET with no body and no X-USERGROUP header, unlike invoke.
        _logger
                .debug("getting status from URL {}", requestURL);
        /*
         * GET the REST request
         */
        JsonObject jo_ug = null;
        URL url = new URL(requestURL);
        // openConnection sits outside the try, so its IOException propagates rather than being
        // logged.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.setUseCaches(false);
        /*
         * Read JSON from the REST response
         */
        try(
            InputStream is = conn.getInputStream();
            JsonReader jr = _jp.createReader(is);)
        {
            // HTTP error statuses thrown by getInputStream and JSON parse errors are both logged
            // and yield null, which fetchOffset turns into 0.
            jo_ug = jr.readObject();
        }
        catch (
                Exception e)
        {
            _logger
                    .error("cannot connect to {}: {}", requestURL, e.getMessage());
        }
        finally
        {
            // Runs after the reader and stream are closed, on every path through the try.
            conn.disconnect();
        }
        return jo_ug;
    }
}

package com.lanvebex.i3dx.appssynchro;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * MyApps sample class
 * This class allow to synchronize users and to consume tickets user
 */
public class LaunchUserSynchro {

    // Requester to authenticate
    AuthenticatedRequester requester;

    // Line pattern in the user's synchronization file
    private static final Pattern linePattern =
            Pattern.compile("^!?([^:]+):([^:]+)(?::([^:]+):([^:]+)(?::([^:]+):([^:]+))?(?::((?:M|m)ail))?)?$");

    // Date formatter
    private final String format = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * SimpleDateFormat is not thread-safe, so one instance should not log from several threads at
     * once.
     */
    private final SimpleDateFormat df = new SimpleDateFormat(format);

    // A flag to generate logs
    private boolean verbose = false;

    // The unsecure choice given at construction
    private boolean unsecure = false;

    /**
     * Constructor
     *
     * @param verbose
     * @param unsecure
     */
    public LaunchUserSynchro(boolean verbose, boolean unsecure) {
        this.verbose = verbose;
        this.unsecure = unsecure;
        try {
            requester = new AuthenticatedRequester(unsecure);
        } catch (Exception e) {
            // A failed requester construction leaves requester null, and any later request then
            // fails with a NullPointerException.
            e.printStackTrace(System.out);
        }
    }

    public LaunchUserSynchro() {
        this(false, false);
    }

    // Log information
    private void log(String msg) {
        if (verbose) {
            System.out.println("[" + df.format(Calendar.getInstance().getTime()) + "] "
                    + LaunchUserSynchro.class.getSimpleName() + " - " + msg);
        }
    }

    /**
     * Launch a users synchroniation
     *
     * @param podUrl
     * @param usersFile
     * @param login
     * @param pwd
     * @param myApplicationsFilePath
     * @param forceSynchro
     * @param provisionningServices  - Service id to provision, not sent when negative
     * @param tries
     * @param delay
     * @return
     * @throws Exception
     */
    public boolean runUserSynchro(String podUrl, String usersFile, String login,
                                  String pwd, String myApplicationsFilePath, boolean forceSynchro,
                                  int provisionningServices, int tries, int delay) throws Exception {
        log("runUserSynchro start");

        // Validate parameters
        if (login == null || login.isEmpty() || pwd == null) {
            log("Parameters login and password are required");
            return false;
        }

        // The user synchronization will be done using a MyApps file hosted on the pod
        if (myApplicationsFilePath != null && !myApplicationsFilePath.isEmpty()) {

            // Build the URL
            StringBuilder builder = new StringBuilder();
            builder.append(podUrl).append("/resources/AppsMngt/usersynchro?");
            // The file path is appended without encoding.
            builder.append("filePath=").append(myApplicationsFilePath);

            log("Synchronizing users using MyApps file " + myApplicationsFilePath);

            // tries and delay are forwarded only when positive, so zero or negative leaves the
            // server defaults.
            if (tries > 0) {
                builder.append("&tries=").append(tries);
            }
            if (delay > 0) {
                builder.append("&delay=").append(delay);
            }

            Header[] headers = new Header[] {
                    new BasicHeader("Accept-Language", "en-US,en"),
                    new BasicHeader("Accept", "text/plain")
            };

            String response = run(login, pwd, builder.toString(), headers);
            Map<String, Integer> rspmap = parseMassiveSynchroResponse(response);
            for (Map.Entry<String, Integer> res : rspmap.entrySet()) {
                String envId = res.getKey();
                Integer rsp = res.getValue();
                log(envId + " -> " + rsp);
            }
            // This branch reports true whatever codes the server returns; they are only logged.
            return true;
        }
        // The user synchronization will be done using a local file
        else if (usersFile != null && !usersFile.isEmpty()) {

            log("Synchronizing users using local file " + usersFile);

            Header[] headers = new Header[] {
                    new BasicHeader("Accept-Language", "en-US,en"),
                    new BasicHeader("Accept", "text/plain")
            };

            BufferedReader buff = null;

            // As a line in the document can target different PODs, store the list of response
            // for each PODs (the result from the first POD if no WU)
            Map<String, Integer> responses = new HashMap<String, Integer>();

            try {

                buff = new BufferedReader(new FileReader(usersFile));
                String line = null;
                // count numbers every physical line, including skipped comment lines, so logged
                // line numbers match the file.
                int count = 1;

                // Loop on lines
                while ((line = buff.readLine()) != null) {

                    // Skip commented lines
                    if (line.startsWith("#")) {
                        continue;
                    }

                    // Get the different elements of the line thanks to the line's pattern
                    Matcher matcher = linePattern.matcher(line);

                    // The pattern is anchored at both ends, so find() only matches whole lines;
                    // groups 3 to 7 are null when their optional parts are absent, e.g.
                    // "env1:john" gives null role and licenses.
                    if (matcher.find()) {

                        String envId = matcher.group(1);
                        String userId = matcher.group(2);
                        String role = matcher.group(3);
                        String licenses = matcher.group(4);
                        String wuEnvId = matcher.group(5);
                        String wuLicenses = matcher.group(6);
                        String mail = matcher.group(7);

                        boolean sendMail = false;
                        if (mail != null) {
                            // Group 7 is only "Mail" or "mail", so this check is true whenever the
                            // group is present.
                            sendMail = mail.equalsIgnoreCase("mail");
                        }

                        boolean isAdmin = (role == null) ? false : role.equalsIgnoreCase("admin");

                        if (wuEnvId != null && wuLicenses != null) {
                            log("Line " + count + " user " + userId + " on env " + envId + " as "
                                    + (isAdmin ? "ADMIN" : "MEMBER") + " sendmail " + (sendMail ? "YES" : "NO")
                                    + " with licenses " + licenses + " and WU env " + wuEnvId + " with licenses " + wuLicenses);
                        } else {
                            log("Line " + count + " user " + userId + " on env " + envId + " as "
                                    + (isAdmin ? "ADMIN" : "MEMBER") + " sendmail " + (sendMail ? "YES" : "NO")
                                    + " with licenses " + licenses);
                        }

                        // Build the service URL
                        StringBuilder builder = new StringBuilder();
                        builder.append(podUrl).append("/resources/AppsMngt/usersynchro?");
                        // Replace spaces before sending the request
                        builder.append("userid=").append(userId.replaceAll("\\s", "%20"));
                        builder.append("&licenses=").append(licenses);
                        // Role is appended even when null, which puts the text "null" in the URL
                        // for two-field lines.
                        builder.append("&role=").append(role);
                        builder.append("&envid=").append(envId);
                        if (wuEnvId != null && !wuEnvId.isEmpty()) {
                            builder.append("&wuenvid=").append(wuEnvId);
                        }
                        if (wuLicenses != null && !wuLicenses.isEmpty()) {
                            builder.append("&wulicenses=").append(wuLicenses);
                        }
                        if (sendMail) {
                            builder.append("&mail=true");
                        }
                        if (forceSynchro) {
                            builder.append("&forcesynchro=true");
                        }
                        // A negative service id means the parameter is omitted.
                        if (provisionningServices >= 0) {
                            builder.append("&services=").append(provisionningServices);
                        }
                        if (tries > 0) {
                            builder.append("&tries=").append(tries);
                        }
                        if (delay > 0) {
                            builder.append("&delay=").append(delay);
                        }
                        // The leading "!" is allowed by the pattern but not captured, so removal
                        // is detected from the raw line here; "!env1:john:admin:L1" is sent with
                        // remove=true.
                        if (line.startsWith("!")) {
                            builder.append("&remove=true");
                        }

                        String response = run(login, pwd, builder.toString(), headers);
                        Map<String, Integer> rspmap = parseMassiveSynchroResponse(response);

                        for (Map.Entry<String, Integer> res : rspmap.entrySet()) {
                            String msg = res.getKey();
                            Integer rsp = res.getValue();
                            log(msg + " " + rsp + " " + codeToString(rsp));
                            // Keys come from the server response, so a later line returning the
                            // same key overwrites the earlier code and only the last result per
                            // key is logged at the end.
                            responses.put(msg, rsp);
                        }

                    } else {
                        log("Line " + count + " is not valid: '" + line + "'");
                    }

                    count++;
                }

                // Log responses
                log("Done synchronization");
                for (Map.Entry<String, Integer> e : responses.entrySet()) {
                    log(e.getKey() + " " + e.getValue() + " " + codeToString(e.getValue()));
                }

                // Returning inside try still runs the finally block, so the reader is closed on
                // success as well as on failure.
                return true;

            } catch (Exception exception) {
                // Any failure while reading or requesting is printed and the method falls through
                // to return false; lines already sent before the failure are not undone.
                exception.printStackTrace(System.out);
            } finally {
                if (buff != null) {
                    buff.close();
                }
            }
        }
        // Both MyApps and local file path are empty
        else {
            log("Error: Local file and MyApps file are both empty.");
            return false;
        }

        // Reached only when the local-file branch caught an exception.
        return false;
    }

    /**
     * Launch the service to consume a ticket of a user
     *
     * @param podUrl
     * @param ticket
     * @param userId
     * @param pwd
     * @param envId
     * @return
     * @throws Exception
     */
    public boolean runConsumeTicket(String podUrl, String ticket, String userId, String pwd, String envId) throws Exception {

        if (ticket == null || ticket.isEmpty() || userId == null || userId.isEmpty()) {
            log("Invalid Arguments: token and userid are required.");
            throw new IllegalArgumentException();
        }

        log("Run consume ticket for user " + userId + " on pod " + podUrl);

        // Build the service URL
        StringBuilder builder = new StringBuilder();
        builder.append(podUrl).append("/resources/AppsMngt/environment/addfirstmanager?");
        builder.append("token=").append(ticket);
        builder.append("&userid=").append(userId);

        // Mask the token so that it does not appear in the logs
        log("URL is " + builder.toString().replace(ticket, "****"));

        Header[] headers = new Header[] {
                new BasicHeader("Accept-Language", "en-US,en"),
                new BasicHeader("Accept", "application/json")
        };

        try {

            // Request the service
            String response = run("ENOVIA_CLOUD", "<PASSWORD>", builder.toString(), headers);

            // Process the response
            if (response.matches(".*code\":0.*")) {
                log("SUCCESS: Run consume ticket for user " + userId);
                return true;
            } else {
                log("FAIL: Run consume ticket for user " + userId);
                // Log the response so that the reason can be investigated
                log(response);
            }
        } catch (Exception ex) {
            log("EXCEPTION: Run consume ticket for user " + userId);
            log(ex.toString());
        }

        /* Call status Api until value is ok or try again. If it as failed or 3mn timeout exit with false */

        if (envId != null && !envId.isEmpty() & pwd != null && !pwd.isEmpty()) {

            log("Calling status service for env " + envId);

            int tries = 3;
            int timeoutInMilliseconds = 60 * 1000;		// in ms

            // The requester is replaced here with one built from the unsecure choice given at
            // construction; later calls on this instance use this requester.
            requester = new AuthenticatedRequester(unsecure);

            // Post-decrement gives three attempts, logging 2, 1 and 0 tries left; with a 60 s
            // sleep after each failed attempt the loop lasts about 3 minutes.
            while (tries-- > 0) {
                log("Calling status service for env " + envId + " tries left " + tries);
                boolean status = false;
                try {
                    status = runStatus(podUrl, envId, userId, pwd);
                    if (status) {
                        log("Status is OK");
                        return true;
                    } else {
                        log("Status is KO");
                    }
                } catch (Exception ex) {
                    log(ex.getMessage());
                }

                // The sleep also follows the last failed attempt, so a full failure waits the
                // whole 3 minutes before returning false.
                Thread.sleep(timeoutInMilliseconds);
            }

        } else {
            log("envid or pwd not provided, cannot check status");
        }

        return false;
    }

    /**
     * Launch the service to get the status of a user on an environment
     *
     * @param podUrl
     * @param envId
     * @param login
     * @param pwd
     * @return
     * @throws Exception
     */
    public boolean runStatus(String podUrl, String envId, String login, String pwd) throws Exception {
        if (login == null || login.isEmpty() || pwd == null) {
            log("Parameters login and password are required");
            return false;
        }
        if (envId == null || envId.isEmpty()) {
            log("Invalid Arguments: envid is required.");
            throw new IllegalArgumentException();
        }

        log("Run status for env " + envId + " on pod " + podUrl + " for user " + login);

        // Build the service URL
        StringBuilder builder = new StringBuilder();
        builder.append(podUrl).append("/resources/AppsMngt/usersynchro/status?");
        builder.append("envid=").append(envId);

        log("URL is " + builder.toString());

        Header[] headers = new Header[] {
                new BasicHeader("Accept-Language", "en-US,en" ),
                new BasicHeader("Accept", "text/plain")
        };

        try {
            // Request the service
            String response = run(login, pwd, builder.toString(), headers);

            // Log the response
            log(response);

            // Any response not starting with "FAILED" counts as success, including the empty
            // string that run returns for a null response.
            if(!response.startsWith("FAILED")){
                return true;
            }

        } catch (Exception ex) {
            log("EXCEPTION: Run status for env " + envId + " on pod " + podUrl);
            log(ex.toString());
        }

        return false;
    }

    /**
     * Request the service
     *
     * @param login
     * @param pwd
     * @param surl
     * @param headers
     * @return
     * @throws Exception
     */
    public  String run(String login, String pwd, String surl, Header[] headers) throws Exception {
        String response = requester.get(surl, login, pwd, headers);
        // A null response becomes "" so callers can split or match it without a null check;
        // parseMassiveSynchroResponse then returns an empty map.
        return (response != null) ? response : "";
    }

    /**
     * Parse massive user synchronization response
     *
     * @param msg
     * @return
     * @throws Exception
     */
    public Map<String, Integer> parseMassiveSynchroResponse(String msg) throws Exception {

        // For each environment, the map will contain the result code returned by the service,
        // or -100 if it could not be parsed
        Map<String, Integer> results = new HashMap<String, Integer>();

        // Split the response to get informations for each environment
        String[] pairs = msg.split(";");

        for (String s : pairs) {
            // Get the environment id and the result code
            String[] infos = s.split(",");
            // Only segments of the form "key,code" are kept; segments with no comma or more than
            // one are dropped silently, e.g. "env1,0;env2" yields just env1 -> 0.
            if (infos.length == 2) {
                // -100 marks a code that could not be parsed; codeToString renders it as "KO - "
                // with no detail.
                int code = -100;
                try {
                    code = Integer.parseInt(infos[1]);
                } catch (NumberFormatException nfe) {
                    log("Impossible to parse status " + infos[1]);
                }
                results.put(infos[0], code);
            }
        }

        return results;
    }

    private String codeToString(int code) {

        StringBuilder builder = new StringBuilder();
        // Negative codes are failures and zero or above are successes; codes outside -8..1 get
        // only the "KO - " or "OK - " prefix.
        if (code < 0) {
            builder.append("KO - ");
            if (code == -1) {
                builder.append("MyApps Error");
            } else if (code == -2) {
                builder.append("Environment does not exist");
            } else if (code == -3) {
                builder.append("Access denied");
            } else if (code == -4) {
                builder.append("DSPassport failed to provide user infos");
            } else if (code == -5) {
                builder.append("A synchronization is pending for this user");
            } else if (code == -6) {
                builder.append("An exception occured");
            } else if (code == -7) {
                builder.append("Parameters are not valid");
            } else if (code == -8) {
                builder.append("Unknown error");
            }
        } else {
            builder.append("OK - ");
            if (code == 0) {
                builder.append("Synchro started");
            } else if (code == 1) {
                builder.append("Nothing to synchronize");
            }
        }

        return builder.toString();
    }

    private String dump(Set<String> set) {

        StringBuilder builder = new StringBuilder();
        for (String s : set) {
            builder.append(s).append(",");
        }
        // The check is "> 0", so a lone leading comma at index 0 is not trimmed; for {"a","b"} the
        // result is "a,b".
        if (builder.lastIndexOf(",") > 0) {
            builder.setLength(builder.lastIndexOf(","));
        }

        return builder.toString();
    }
}

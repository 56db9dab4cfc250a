/*
 * Chooses an invitation mail template ID by matching the role lists in mailTemplate.json against a
 * set of licenses. The file holds arrays keyed by mail type, and each entry has an id and a roles
 * array. The first entry in file order with any role present among the licenses decides the
 * result. The result is none when the file cannot be found, the type key is absent or nothing
 * matches.
 */
package com.lanvebex.i3dx.appsservices.mail;

import com.lanvebex.i3dx.appsmodel.licenses.License;
import com.lanvebex.i3dx.appsmodel.util.FileLoader;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.URISyntaxException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MailUtil {

    private static final String MAIL_TEMPLATE_FILE = "mailTemplate.json";//$NON-NLS-1$
    private static final String DEFAULT_TEMPLATE = "none";//$NON-NLS-1$
    private static final Logger LOGGER = LoggerFactory.getLogger(MailUtil.class);

    /**
     * Throwing here blocks instantiation, even through reflection.
     */
    private MailUtil() throws Exception {
        throw new Exception("Utility class can't be instantiated");
    }

    /**
     * Return best invitation mailTemplate ID depending on provided set of licenses
     * 
     * @param licenses
     *            set of licenses
     * @return best mailTemplate ID
     * @throws FileNotFoundException
     * @throws URISyntaxException
     */
    public static String getInvitationTemplate(Set<License> licenses) throws FileNotFoundException, URISyntaxException {
        return getTemplate("invitation", licenses);
    }

    /**
     * For example, with {"invitation":[{"id":"a","roles":["R1"]},{"id":"b","roles":["R2"]}]} and
     * licenses holding R2, entry a finds no match and entry b returns b. A match builds a License
     * from each role string and tests contains, so it depends on how License compares.
     */
    private static String getTemplate(String type, Set<License> licenses)
            throws FileNotFoundException, URISyntaxException {
        String result = DEFAULT_TEMPLATE;
        File file = new FileLoader(MAIL_TEMPLATE_FILE).getFile();
        if (file != null) {
            LOGGER.debug("----------file : {} ", file.getAbsolutePath());
            // FileReader decodes with the platform default charset, and try-with-resources closes
            // the reader.
            try (JsonReader jsonReader = Json.createReader(new FileReader(file))) {
                JsonObject jsonObj = jsonReader.readObject();
                JsonArray templateList = jsonObj.getJsonArray(type);
                if (templateList != null) {
                    for (int i = 0; i < templateList.size(); i++) {
                        JsonObject templateObj = templateList.getJsonObject(i);
                        if (templateObj != null) {
                            JsonArray roleList = templateObj.getJsonArray("roles");
                            if (roleList != null) {
                                for (int j = 0; j < roleList.size(); j++) {
                                    String roles = roleList.getString(j);
                                    // This break leaves only the role loop; the check below ends
                                    // the entry loop.
                                    if (licenses.contains(new License(roles))) {
                                        result = templateObj.getString("id");
                                        break;
                                    }
                                }
                            }
                        }
                        // The stop is detected by the result no longer equalling none, so an entry
                        // whose id is none does not stop the search.
                        if (!result.equals(DEFAULT_TEMPLATE)) {
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }
}

/*
 * Defines every kind of audit event as an enum constant, each with an optional category and up to
 * four overridable hooks. buildPayload turns a raw string map into a flat JSON string. The other
 * hooks read that JSON back as a JsonObject: getMessageTemplate picks a localized template, and
 * buildmessageContent produces the ordered text pieces for it. matchEventType serves keyword
 * search: it normalizes the query and asks each constant's matchKeyWord whether the query contains
 * one of its keywords. One static AuditEventsHelper is shared by all constants; it is created
 * lazily on first use or supplied through setHelper.
 */
package com.lanvebex.i3dx.appsservices.util;

import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.HasMembers;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.UserRight;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.Category;
import com.lanvebex.i3dx.appsmodel.model.util.AuditEventUtil.DataKey;
import com.lanvebex.i3dx.appsmodel.model.util.PersonUtil;
import com.lanvebex.i3dx.appsmodel.util.Util;
import com.lanvebex.i3dx.appsservices.dto.AuditEventsV2;
import com.lanvebex.i3dx.config.SitesConfig;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants fall into two groups. Constants declared with a Category take part in
 * getAssociatedEventType, getEventTypeAvailable and whichCategory. Constants declared bare keep a
 * null category, so those three methods never return them. Every payload value is added as a JSON
 * string, which is why readers use getString even for counts and flags.
 */
public enum AuditEventType {

    /**
     * Like every bare constant here, STARTUP uses the no-argument constructor and overrides
     * nothing. Its payload and template are null, its content list is empty, and matchKeyWord is
     * always false, so search never returns it.
     */
    STARTUP,
    LOGIN,

    /**
     * Records a role or application being removed from users. Its display is assembled from role
     * content followed by the user's resolved name.
     */
    REMOVE_ROLE_APP(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(REMOVE_ROLE_APP, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The map comes in one of two shapes. If both product and userIdsUnGranded are present
            // they are stored as they are. If either is missing, the licenses and userName keys
            // are used instead.
            final String product = map.get("product");
            final String userIdsUnGranded = map.get("userIdsUnGranded");
            if(null != product && null != userIdsUnGranded ){
                objectBuilder.add(DataKey.ROLE_NAME.name(), product);
                objectBuilder.add(DataKey.USER_NAME.name(), userIdsUnGranded);
            }else{
                // In the fallback shape, the licenses string goes through
                // AuditEventUtil.deserializeLicenses and the result's toString is stored as
                // ROLE_NAME. If userName is absent, JsonObjectBuilder.add throws
                // NullPointerException on the null value.
                objectBuilder.add(DataKey.ROLE_NAME.name(), AuditEventUtil.deserializeLicenses(map.get("licenses")).toString());
                objectBuilder.add(DataKey.USER_NAME.name(), map.get("userName"));
            }
            
            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            // The helper is static and shared, so the first hook to find it null creates it, and
            // every later call on any constant reuses it. A helper passed to setHelper beforehand
            // is kept as it is.
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            String messageTemplate = catalogue.getMessage("auditevent.remove.role.app");
            // The plain catalogue template is adjusted by the helper according to the ROLE_NAME
            // string. The same string is passed later to buildRoleAppMessageContent, so both
            // methods see the same role text.
            return helper.adaptMessageTemplateWithRolesOrLicenses(messageTemplate, data.getString(DataKey.ROLE_NAME.name()));
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            // The list returned by buildRoleAppMessageContent must be modifiable, because the user
            // entry is appended to it two lines below. The role pieces therefore always come
            // before the user piece.
            final List<AuditEventsV2.AuditEventV2.MessageContentObject> content = helper.buildRoleAppMessageContent(data.getString(DataKey.ROLE_NAME.name()), matrix);
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            // buildPayload writes no PLATFORM_NAME, yet fetchUserV2 needs it. The data object must
            // therefore already carry that key when this runs, because JsonObject.getString throws
            // NullPointerException for a missing name.
            object.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
            content.add(object);
            return content;
        }

        @Override
        public boolean matchKeyWord(String query) {
            // A keyword matches when it appears anywhere inside the normalized query. For example,
            // the query "Remove roles" becomes "removeroles", which contains "removerole", so this
            // constant matches. REMOVE_CUSTOM_ROLE, whose list also holds "removerole", matches
            // too.
            final List<String> matchingKeyWord = Arrays.asList(  "removerole",
                    "removeroles",
                    "removesrole",
                    "removesroles",
                    "removeapllication",
                    "removeapplications",
                    "removesapplication",
                    "removesapplications");
            return matchStringList(matchingKeyWord, query);
        }
    },

    REMOVE_ALL_ROLE_APP(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(REMOVE_ALL_ROLE_APP, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The licenses value is stored raw here, with no deserialization, and the user comes
            // from the "user" key rather than "userName". A missing key makes add throw
            // NullPointerException.
            objectBuilder.add(DataKey.ROLE_NAME.name(), map.get("licenses"));
            objectBuilder.add(DataKey.USER_NAME.name(), map.get("user"));
            return objectBuilder.build().toString();
        }
        // Uses the same catalogue key as REMOVE_ROLE_APP, so removing all roles and removing some
        // roles read the same once the helper has adapted the template.
        @Override
        public String getMessageTemplate(NLSCatalog catalogue, JsonObject data) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            String messageTemplate = catalogue.getMessage("auditevent.remove.role.app");
            return helper.adaptMessageTemplateWithRolesOrLicenses(messageTemplate, data.getString(DataKey.ROLE_NAME.name()));
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            final List<AuditEventsV2.AuditEventV2.MessageContentObject> content = helper.buildRoleAppMessageContent(data.getString(DataKey.ROLE_NAME.name()), matrix);
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
            content.add(object);
            return content;
        }
        @Override
        public boolean matchKeyWord(String query) {
            // These keywords do not overlap REMOVE_ROLE_APP's by substring. For example,
            // "removeallroles" contains "removeallrole" but not "removerole", because "all" sits
            // between "remove" and "role".
            final List<String> matchingKeyWord = Arrays.asList(  "removeallrole",
                    "removeallroles",
                    "removesallrole",
                    "removesallroles",
                    "removeallapllication",
                    "removeallapplications",
                    "removesallapplication",
                    "removesallapplications");
            return matchStringList(matchingKeyWord, query);
        }
    },

    /**
     * Bare constant with no category and no overrides. Like the others of its kind, it has a null
     * payload, an empty content list and no keyword match.
     */
    LOGIN_INVITATION,

    INVITE_USER(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(INVITE_USER, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // USER_NAME holds the emailsSuccessful value exactly as received. No lookup happens
            // here; buildmessageContent later shows it as text and derives a tooltip from it.
            objectBuilder.add(DataKey.USER_NAME.name(), map.get("emailsSuccessful"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.invite.user");
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            // The text stays the raw stored value. The tooltip comes from the helper, which also
            // receives the matrix and PLATFORM_NAME, so that key must be present in the data.
            object.setText(data.getString(DataKey.USER_NAME.name()));
            object.setTooltip(helper.buildInviteUserTooltip(data.getString(DataKey.USER_NAME.name()), matrix, data.getString(DataKey.PLATFORM_NAME.name())));
            return Arrays.asList(object);
        }

        @Override
        public boolean matchKeyWord(String query) {
            // INVITE_USER_MASSIVE uses this exact keyword list, so any query matching one of the
            // two invite events also returns the other.
            final List<String> matchingKeyWord = Arrays.asList("inviteuser",
                                                               "inviteusers",
                                                               "invitesuser",
                                                               "invitesusers");
            return matchStringList(matchingKeyWord, query);
        }
    },

    INVITE_USER_MASSIVE(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(INVITE_USER_MASSIVE, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // userCount is stored as a JSON string rather than a number, which lets
            // buildmessageContent read it back with getString. Both userCount and fileName must be
            // non-null or add throws.
            objectBuilder.add(DataKey.COUNT.name(), map.get("userCount"));
            objectBuilder.add(DataKey.FILE_NAME.name(), map.get("fileName"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.invite.user.massive");
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            AuditEventsV2.AuditEventV2.MessageContentObject count = new AuditEventsV2.AuditEventV2.MessageContentObject();
            // The pieces come back in a fixed order: count first, then file name. The order
            // follows the payload keys and does not depend on the helper.
            count.setText(data.getString(DataKey.COUNT.name()));
            AuditEventsV2.AuditEventV2.MessageContentObject filename = new AuditEventsV2.AuditEventV2.MessageContentObject();
            filename.setText(data.getString(DataKey.FILE_NAME.name()));
            return Arrays.asList(count, filename);
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("inviteuser",
                                                               "inviteusers",
                                                               "invitesuser",
                                                               "invitesusers");
            return matchStringList(matchingKeyWord, query);
        }
    },

    INVITE_ACCEPT,

    GRANT_ROLE_APP(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(GRANT_ROLE_APP, map);
            final JsonObjectBuilder objectBuilder = Json.createObjectBuilder();

            // Same two-shape rule as REMOVE_ROLE_APP, but keyed on userIdsGranded. Both product
            // and userIdsGranded must be non-null for the direct branch to run.
            final String product = map.get("product");
            final String userIds = map.get("userIdsGranded");
            if(null != product && null != userIds ){
                objectBuilder.add(DataKey.ROLE_NAME.name(), product);
                objectBuilder.add(DataKey.USER_NAME.name(), userIds);
            }else{
                // Unlike the removal event, the licenses string is stored as given, without
                // deserialization. Calling toString on a missing key throws NullPointerException
                // before add is reached.
                objectBuilder.add(DataKey.ROLE_NAME.name(), map.get("licenses").toString());
                objectBuilder.add(DataKey.USER_NAME.name(), map.get("userName"));
            }

            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            String messageTemplate = catalogue.getMessage("auditevent.grant.role.app");
            return helper.adaptMessageTemplateWithRolesOrLicenses(messageTemplate, data.getString(DataKey.ROLE_NAME.name()));
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            // As with removal, the role pieces come from the helper and must form a modifiable
            // list. The resolved user name is appended last.
            final List<AuditEventsV2.AuditEventV2.MessageContentObject> content = helper.buildRoleAppMessageContent(data.getString(DataKey.ROLE_NAME.name()), matrix);
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
            content.add(object);
            return content;
        }

        @Override
        public boolean matchKeyWord(String query) {
            // Query "grantroles" contains "grantrole", so it matches both this constant and
            // GRANT_ROLE_APP_TO_GROUP, whose list repeats these four words.
            final List<String> matchingKeyWord = Arrays.asList("grantrole",
                                                               "grantroles",
                                                               "grantapplication",
                                                               "grantapplications");
            return matchStringList(matchingKeyWord, query);
        }
    },

    GRANT_ROLE_APP_TO_GROUP(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(GRANT_ROLE_APP_TO_GROUP, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();

            // Only role text and group name are stored. No user or platform key is written, and
            // buildmessageContent for this event needs none.
            objectBuilder.add(DataKey.ROLE_NAME.name(), map.get("licenses").toString());
            objectBuilder.add(DataKey.GROUP_NAME.name(), map.get("group"));

            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            String messageTemplate = catalogue.getMessage("auditevent.grant.role.app.to.group");
            return helper.adaptMessageTemplateWithRolesOrLicenses(messageTemplate, data.getString(DataKey.ROLE_NAME.name()));
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            final List<AuditEventsV2.AuditEventV2.MessageContentObject> content = helper.buildRoleAppMessageContent(data.getString(DataKey.ROLE_NAME.name()), matrix);
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            // The group name is shown as stored, with no lookup, so no PLATFORM_NAME is read. It
            // follows the role pieces.
            object.setText(data.getString(DataKey.GROUP_NAME.name()));
            content.add(object);
            return content;
        }
        @Override
        public boolean matchKeyWord(String query) {
            // This list is a superset of GRANT_ROLE_APP's. A query such as "grantrolegroup"
            // matches this event and, because it contains "grantrole", GRANT_ROLE_APP as well.
            final List<String> matchingKeyWord = Arrays.asList("grantrole",
                                                               "grantroles",
                                                               "grantapplication",
                                                               "grantapplications",
                                                               "grantrolegroup",
                                                               "grantrolesgroup",
                                                               "grantapplicationgroup",
                                                               "grantapplicationsgroup");
            return matchStringList(matchingKeyWord, query);
        }
    },

    CREATE_CUSTOM_ROLE(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(CREATE_CUSTOM_ROLE, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The custom role name is the only payload field. A missing customRoleName makes add
            // throw NullPointerException.
            objectBuilder.add(DataKey.ROLE_NAME.name(), map.get("customRoleName"));
            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.create.custom.role");
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(data.getString(DataKey.ROLE_NAME.name()));
            return Arrays.asList(object);
        }

        @Override
        public boolean matchKeyWord(String query) {
            // "createrole" is a substring of "createcustomrole"? No, so both forms are listed.
            // Either one alone is enough to match.
            final List<String> matchingKeyWord = Arrays.asList("createrole",
                                                               "createcustomrole");
            return matchStringList(matchingKeyWord, query);
        }
    },

    CREATE_ADDITIONAL_APP(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(CREATE_ADDITIONAL_APP, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The additional application's name goes under ROLE_NAME. That lets
            // buildmessageContent read it back with the same key the role events use.
            objectBuilder.add(DataKey.ROLE_NAME.name(), map.get("additionalAppName"));
            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.create.additional.app");
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(data.getString(DataKey.ROLE_NAME.name()));
            return Arrays.asList(object);
        }
        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("createadditionalapp",
                                                               "addadditionalapp");
            return matchStringList(matchingKeyWord, query);
        }
    },

    REMOVE_CUSTOM_ROLE(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(REMOVE_CUSTOM_ROLE, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            objectBuilder.add(DataKey.ROLE_NAME.name(), map.get("customRoleName"));
            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.remove.custom.role");
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(data.getString(DataKey.ROLE_NAME.name()));
            return Arrays.asList(object);
        }

        @Override
        public boolean matchKeyWord(String query) {
            // Query "removerole" matches this constant and REMOVE_ROLE_APP, because both lists
            // contain that word.
            final List<String> matchingKeyWord = Arrays.asList("removerole",
                                                               "deleterole",
                                                               "removecustomrole",
                                                               "deletecustomrole");
            return matchStringList(matchingKeyWord, query);
        }
    },

    REMOVE_ADDITIONAL_APP(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(REMOVE_ADDITIONAL_APP, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            objectBuilder.add(DataKey.ROLE_NAME.name(), map.get("additionalAppName"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.remove.additional.app");
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(data.getString(DataKey.ROLE_NAME.name()));
            return Arrays.asList(object);
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("removeadditionalapp",
                                                               "deleteadditionalapp");
            return matchStringList(matchingKeyWord, query);
        }
    },

    UPDATE_CUSTOM_ROLE(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(UPDATE_CUSTOM_ROLE, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The previous and new names go under PREVIOUS_ROLE_NAME and ROLE_NAME. Both must be
            // present or add throws.
            objectBuilder.add(DataKey.PREVIOUS_ROLE_NAME.name(),map.get("previousCustomRoleName"));
            objectBuilder.add(DataKey.ROLE_NAME.name(), map.get("newCustomRoleName"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.update.custom.role");
        }
        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            AuditEventsV2.AuditEventV2.MessageContentObject prev = new AuditEventsV2.AuditEventV2.MessageContentObject();
            prev.setText(data.getString(DataKey.PREVIOUS_ROLE_NAME.name()));
            AuditEventsV2.AuditEventV2.MessageContentObject newObj = new AuditEventsV2.AuditEventV2.MessageContentObject();
            newObj.setText(data.getString(DataKey.ROLE_NAME.name()));
            // Order is previous name first, then new name.
            return Arrays.asList(prev, newObj);
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("updaterole",
                                                               "updatecustomrole");
            return matchStringList(matchingKeyWord, query);
        }
    },

    UPDATE_ADDITIONAL_APP(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(UPDATE_ADDITIONAL_APP, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // Same layout as UPDATE_CUSTOM_ROLE: PREVIOUS_ROLE_NAME holds the old application name
            // and ROLE_NAME the new one.
            objectBuilder.add(DataKey.PREVIOUS_ROLE_NAME.name(), map.get("previousAdditionalAppName"));
            objectBuilder.add(DataKey.ROLE_NAME.name(), map.get("newAdditionalAppName"));
            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.update.additional.app");
        }
        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            AuditEventsV2.AuditEventV2.MessageContentObject prev = new AuditEventsV2.AuditEventV2.MessageContentObject();
            prev.setText(data.getString(DataKey.PREVIOUS_ROLE_NAME.name()));
            AuditEventsV2.AuditEventV2.MessageContentObject newObj = new AuditEventsV2.AuditEventV2.MessageContentObject();
            newObj.setText(data.getString(DataKey.ROLE_NAME.name()));
            // Order is previous name first, then new name, as for the custom role update.
            return Arrays.asList(prev, newObj);
        }
        @Override
        public boolean matchKeyWord(String query) {
            // Single keyword. Any normalized query containing "updateadditionalapp" matches.
            final List<String> matchingKeyWord = Arrays.asList( "updateadditionalapp");
            return matchStringList(matchingKeyWord, query);
        }
    },

    /**
     * Bare constant with no category, so role requests are excluded from the category lists and
     * from search.
     */
    REQUEST_ROLE,

    REMOVE_ACCESS(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(REMOVE_ACCESS, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // Only the user name is kept. buildmessageContent resolves it through fetchUserV2 with
            // PLATFORM_NAME.
            objectBuilder.add(DataKey.USER_NAME.name(), map.get("userName"));
            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.remove.access");
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
            return Arrays.asList(object);
        }

        @Override
        public boolean matchKeyWord(String query) {
            // Both the single-s and double-s spellings are listed, with and without the verb's
            // "s". For example, "removesacces" and "removesaccess" both match.
            final List<String> matchingKeyWord = Arrays.asList(  "removeacces",
                    "removeaccess",
                    "removesacces",
                    "removesaccess");
            return matchStringList(matchingKeyWord, query);
        }
    },

    DEACTIVATE_USER(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(DEACTIVATE_USER, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The user name is read from the userUngranted key.
            objectBuilder.add(DataKey.USER_NAME.name(),map.get("userUngranted"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.deactivate.user");
        }
        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
            return Arrays.asList(object);
        }
        @Override
        public boolean matchKeyWord(String query) {
            // Normalization only lowercases the query and removes whitespace, so hyphens survive.
            // For example, "De-activate user" becomes "de-activateuser", which matches only
            // because the hyphenated form is listed.
            final List<String> matchingKeyWord = Arrays.asList("deactivateuser", "de-activateuser", "deactivateusers", "de-activateusers");
            return matchStringList(matchingKeyWord, query);
        }
    },

    CHANGE_PRIVILEGE(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(CHANGE_PRIVILEGE, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            objectBuilder.add(DataKey.USER_NAME.name(),map.get("userName"));
            // The action name is stored exactly as received. Whitespace is stripped only when it
            // is compared, in the two methods below.
            objectBuilder.add(DataKey.ACTION_NAME.name(),map.get("actionName"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            try {
                // Whitespace is removed and the comparison ignores case. For example, "Platform
                // Access Granting" becomes "PlatformAccessGranting", which selects the
                // access-granting template; any other action selects the generic privilege
                // template.
                final String actionName = data.getString(DataKey.ACTION_NAME.name()).replaceAll("\\s+", "");
                if(actionName.equalsIgnoreCase("platformaccessgranting")){
                    return catalogue.getMessage("auditevent.access.granting");
                }else{
                    return catalogue.getMessage("auditevent.change.privilege");
                }
            } catch (Exception e) {
                // Any failure falls back to the generic template, for instance a missing
                // ACTION_NAME making getString throw.
                return catalogue.getMessage("auditevent.change.privilege");
            }
        }
        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            try {
                if(null == helper){
                    helper = new AuditEventsHelper();
                }
                // The same normalization as in getMessageTemplate chooses the layout. The
                // access-granting branch returns only the user, while the other branch returns the
                // action and then the user.
                final String actionName = data.getString(DataKey.ACTION_NAME.name()).replaceAll("\\s+", "");
                if(actionName.equalsIgnoreCase("platformaccessgranting")){
                    AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
                    object.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
                    return Arrays.asList(object);
                }else{
                    AuditEventsV2.AuditEventV2.MessageContentObject action = new AuditEventsV2.AuditEventV2.MessageContentObject();
                    // The shown action text is the original stored value, spaces included, not the
                    // stripped form used for the comparison.
                    action.setText(data.getString(DataKey.ACTION_NAME.name()));
                    AuditEventsV2.AuditEventV2.MessageContentObject user = new AuditEventsV2.AuditEventV2.MessageContentObject();
                    user.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
                    return Arrays.asList(action, user);
                }
            }catch (Exception e){
                // Any exception, including a missing key or a failed user lookup, is logged with
                // the event name. It yields an empty list rather than partial content.
                logger.error("Event type {}, Failed to build message content caused by : {}", CHANGE_PRIVILEGE.name(), e);
                return new ArrayList<>();
            }
        }
        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("changeprivilege", "changeprivileges", "changesprivilege", "changesprivileges");
            return matchStringList(matchingKeyWord, query);
        }
    },

    CHANGE_LOCATION(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(CHANGE_LOCATION, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            objectBuilder.add(DataKey.USER_NAME.name(),map.get("userName"));
            // The location is stored as received. buildmessageContent lowercases it before looking
            // it up.
            objectBuilder.add(DataKey.LOCATION.name(),map.get("location"));
            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.change.location");
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            // SitesConfig is consulted with the lowercased location. A non-null result is treated
            // as a catalogue key, while null means the raw location is displayed as it is.
            final String lang = SitesConfig.get(data.getString(DataKey.LOCATION.name()).toLowerCase());
            // The catalogue is loaded for the matrix context's locale. This requires a matrix with
            // a context; the other events do not need one.
            NLSCatalog catalogue = helper.getNlsCatalogue("i3DXAppsMngt", matrix.getContext().getLocale());
            AuditEventsV2.AuditEventV2.MessageContentObject location = new AuditEventsV2.AuditEventV2.MessageContentObject();
            try {
                // If the catalogue lookup throws, the error is logged and the raw stored location
                // is used. The location piece is therefore always set.
                location.setText(lang != null ? catalogue.getMessage(lang) : data.getString(DataKey.LOCATION.name()));
            } catch (Exception e){
                logger.error("Failed to parse location for key : {}", data.getString(DataKey.LOCATION.name()).toLowerCase());
                location.setText(data.getString(DataKey.LOCATION.name()));
            }
            AuditEventsV2.AuditEventV2.MessageContentObject name = new AuditEventsV2.AuditEventV2.MessageContentObject();
            name.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
            // Order is location first, then the resolved user.
            return Arrays.asList(location, name);
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("changelocation", "changelocations", "changeslocation", "changeslocations");
            return matchStringList(matchingKeyWord, query);
        }
    },

    SEND_INVITATION(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(SEND_INVITATION, map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The recipient's email is stored under USER_NAME. buildmessageContent resolves it
            // through fetchUserV2 like the other user events.
            objectBuilder.add(DataKey.USER_NAME.name(),map.get("email"));
            return objectBuilder.build().toString();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.send.invitation");
        }
        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
            return Arrays.asList(object);
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("sendinvitation", "sendinvitations");
            return matchStringList(matchingKeyWord, query);
        }
    },

    T_AND_C_ACTIVATE(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(T_AND_C_ACTIVATE, map);
            // No fields are recorded, so the payload is the empty JSON object. The template needs
            // no data.
            return buildEmptyJson();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.term.and.condition.activate");
        }

        @Override
        public boolean matchKeyWord(String query) {
            // "termsofuse" and "termofuse" also appear in T_AND_C_EDIT's list, so those queries
            // return both the activate and the edit events.
            final List<String> matchingKeyWord = Arrays.asList("tcactivate", "tandcactivate", "termandcondition", "termsofuse", "termofuse");
            return matchStringList(matchingKeyWord, query);
        }
    },

    T_AND_C_EDIT(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(T_AND_C_EDIT, map);
            return buildEmptyJson();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.term.and.condition.edit");
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("tcedit", "tandcedit", "termeandcondition", "termsofuse", "termofuse");
            return matchStringList(matchingKeyWord, query);
        }
    },

    /**
     * Bare constant with no category, so it is left out of listings and search.
     */
    T_AND_C_ACCEPT,

    DP_ACTIVATE(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(DP_ACTIVATE, map);
            return buildEmptyJson();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.data.privacy.policy.activate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            // DP_EDIT has the same two keywords, so a privacy query returns both constants.
            final List<String> matchingKeyWord = Arrays.asList("privacy", "privacypolicy");
            return matchStringList(matchingKeyWord, query);
        }
    },

    DP_EDIT(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(DP_EDIT, map);
            return buildEmptyJson();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.data.privacy.policy.edit");
        }
        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("privacy", "privacypolicy");
            return matchStringList(matchingKeyWord, query);
        }
    },

    /**
     * Bare constant, kept out of category listings and search.
     */
    DP_ACCEPT,

    LEGAL_ACTIVATE(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(LEGAL_ACTIVATE, map);
            return buildEmptyJson();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.legal.information.activate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            // Shared with LEGAL_EDIT, so either keyword returns both legal information events.
            final List<String> matchingKeyWord = Arrays.asList("legalinformation", "legalinformations");
            return matchStringList(matchingKeyWord, query);
        }
    },

    LEGAL_EDIT(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(LEGAL_EDIT, map);
            return buildEmptyJson();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.legal.information.edit");
        }
        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("legalinformation", "legalinformations");
            return matchStringList(matchingKeyWord, query);
        }
    },

    COOKIE_ACTIVATE(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(COOKIE_ACTIVATE, map);
            // The single field is STATE, copied from the activated map key. The map must contain
            // activated, because a null value makes add throw.
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            // Boolean.valueOf is true only for "true" in any letter case. Any other text, such as
            // "1" or "yes", picks the deactivate template.
            final boolean state = Boolean.valueOf(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.cookie.activate"): catalogue.getMessage("auditevent.cookie.deactivate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("cookie", "cookies");
            return matchStringList(matchingKeyWord, query);
        }
    },

    COOKIE_EDIT(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(COOKIE_EDIT, map);
            return buildEmptyJson();
        }

        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.cookie.edit");
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("cookie", "cookies");
            return matchStringList(matchingKeyWord, query);
        }
    },

    LEGAL_FOOTER_ACTIVATE(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(LEGAL_FOOTER_ACTIVATE, map);
            // Same STATE payload as the cookie toggle, again taken from activated.
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final boolean state = Boolean.valueOf(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.legal.footer.activate") : catalogue.getMessage("auditevent.legal.footer.deactivate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            // These keywords differ from COOKIE_ACTIVATE's. "cookieswarning" contains "cookies",
            // so such a query also matches both cookie events.
            final List<String> matchingKeyWord = Arrays.asList("legalnotice", "cookieswarning");
            return matchStringList(matchingKeyWord, query);
        }
    },

    CONFIG_REQUEST_ROLE(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(CONFIG_REQUEST_ROLE, map);
            // Toggle payload with a single STATE field, copied from the activated map key.
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            // "true" in any letter case chooses the activate template; everything else chooses the
            // deactivate template.
            final boolean state = Boolean.valueOf(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.config.request.role.activate") : catalogue.getMessage("auditevent.config.request.role.deactivate");
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("rolerequesoption", "rolerequestoption");
            return matchStringList(matchingKeyWord, query);
        }
    },

    CONFIG_CROSS_COMPANY(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(CONFIG_CROSS_COMPANY,map);
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final boolean state = Boolean.valueOf(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.config.cross.company.activate") : catalogue.getMessage("auditevent.config.cross.company.deactivate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            // The list holds the same word twice. Matching is the same as with one copy, because
            // anyMatch stops at the first hit.
            final List<String> matchingKeyWord = Arrays.asList("crosscompany", "crosscompany");
            return matchStringList(matchingKeyWord, query);
        }
    },

    CONFIG_INVITE_EXTERNAL_USER(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(CONFIG_INVITE_EXTERNAL_USER, map);
            // Toggle payload with a single STATE field copied from activated.
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final boolean state = Boolean.valueOf(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.invite.external.user.activate") : catalogue.getMessage("auditevent.invite.external.user.deactivate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("externaluser", "externalusers");
            return matchStringList(matchingKeyWord, query);
        }
    },
    LOCK_OPTIONAL_CONTENT(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(LOCK_OPTIONAL_CONTENT,map);
            // Toggle payload with a single STATE field copied from activated.
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final boolean state = Boolean.valueOf(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.lock.optional.content.activate") : catalogue.getMessage("auditevent.lock.optional.content.deactivate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("optionalcontent", "optionalcontents");
            return matchStringList(matchingKeyWord, query);
        }
    },

    LOCK_ONLINE_INSTALLATION(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(LOCK_ONLINE_INSTALLATION,map);
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final boolean state = Boolean.valueOf(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.lock.online.installation.activate") : catalogue.getMessage("auditevent.lock.online.installation.deactivate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("onlineinstallation", "onlineinstallations");
            return matchStringList(matchingKeyWord, query);
        }
    },

    LOCK_ONLINE_INSTALLATION_UPDATE(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(LOCK_ONLINE_INSTALLATION_UPDATE,map);
            // Toggle payload with a single STATE field copied from activated.
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final boolean state = Boolean.valueOf(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.lock.online.installation.update.activate") :
                    catalogue.getMessage("auditevent.lock.online.installation.update.deactivate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            // "onlineinstallation" is not a substring of "onlineupdateinstallation", so these
            // keywords do not overlap LOCK_ONLINE_INSTALLATION's.
            final List<String> matchingKeyWord = Arrays.asList("onlineupdateinstallation", "onlineupdateinstallations");
            return matchStringList(matchingKeyWord, query);
        }
    },

    LOCK_ONLINE_UNINSTALLATION(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(LOCK_ONLINE_UNINSTALLATION,map);
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final boolean state = Boolean.valueOf(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.lock.online.uninstallation.activate") :
                    catalogue.getMessage("auditevent.lock.online.uninstallation.deactivate");
        }
        @Override
        public boolean matchKeyWord(String query) {
            // Same list as LOCK_ONLINE_INSTALLATION. For example, "Lock online installations"
            // matches both the installation and the uninstallation locks.
            final List<String> matchingKeyWord = Arrays.asList("onlineinstallation", "onlineinstallations");
            return matchStringList(matchingKeyWord, query);
        }
    },

    AUTO_REMOVE_EXPIRED_ROLE_TOGGLE(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(AUTO_REMOVE_EXPIRED_ROLE_TOGGLE,map);
            // Toggle payload with a single STATE field copied from activated.
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            // Boolean.parseBoolean gives the same result as the Boolean.valueOf used by the other
            // toggles: true only for "true" in any case.
            final boolean state = Boolean.parseBoolean(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.auto.remove.exired.role.toggle.activate") :
                    catalogue.getMessage("auditevent.auto.remove.exired.role.toggle.deactivate");
        }

        @Override
        public boolean matchKeyWord(String query) {
            // "autoremove", "autoremoves", "autoremovetoggle" and "expiredrole" also appear in
            // AUTO_REMOVE_EXPIRED_ROLE's list. Such queries therefore return both the
            // configuration toggle and the removal event.
            final List<String> matchingKeyWord = Arrays.asList( "autoremove",
                    "autoremoves",
                    "autoremovetoggle",
                    "expiredrole",
                    "autoremoveexpiredroletoggleremove");
            return matchStringList(matchingKeyWord, query);
        }
    },

    /**
     * The actual removal sits under MEMBERS_AND_ROLES, while its toggle sits under CONFIGURATION,
     * so the two are listed in different categories.
     */
    AUTO_REMOVE_EXPIRED_ROLE(Category.MEMBERS_AND_ROLES) {
        @Override
        public boolean isSystemAction() {
            // Only this constant overrides isSystemAction, so it is the only one reported as a
            // system action.
            return true;
        }

        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(AUTO_REMOVE_EXPIRED_ROLE,  map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The user id and the roles list are stored as received. ROLE_NAME later feeds both
            // the template adaptation and buildRoleAppMessageContent.
            objectBuilder.add(DataKey.USER_NAME.name(),  map.get("userID"));
            objectBuilder.add(DataKey.ROLE_NAME.name(),  map.get("rolesList"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            String messageTemplate = catalogue.getMessage("auditevent.auto.remove.exired.role");
            return helper.adaptMessageTemplateWithRolesOrLicenses(messageTemplate, data.getString(DataKey.ROLE_NAME.name()));
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            // The helper builds the role pieces from the stored roles list and must return a
            // modifiable list. The resolved user is appended after them.
            final List<AuditEventsV2.AuditEventV2.MessageContentObject> content = helper.buildRoleAppMessageContent(data.getString(DataKey.ROLE_NAME.name()), matrix);
            AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
            object.setText(helper.fetchUserV2(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix));
            content.add(object);
            return content;
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList( "autoremove",
                    "autoremoves",
                    "autoremovetoggle",
                    "expiredrole",
                    "autoremoveexpiredroleremove");
            return matchStringList(matchingKeyWord, query);
        }
    },

    RENAME_PLATFORM(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(RENAME_PLATFORM,map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The new name goes under PLATFORM_NAME, the key that the user-lookup events read for
            // the platform.
            objectBuilder.add(DataKey.PLATFORM_NAME.name(), map.get("newPlatformName"));
            objectBuilder.add(DataKey.PREVIOUS_PLATFORM_NAME.name(), map.get("previousPlatformName"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.rename.platform");
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            AuditEventsV2.AuditEventV2.MessageContentObject platform = new AuditEventsV2.AuditEventV2.MessageContentObject();
            platform.setText(data.getString(DataKey.PLATFORM_NAME.name()));
            AuditEventsV2.AuditEventV2.MessageContentObject previousplatform = new AuditEventsV2.AuditEventV2.MessageContentObject();
            previousplatform.setText(data.getString(DataKey.PREVIOUS_PLATFORM_NAME.name()));
            // Content order is previous name first, then new name, the reverse of the order the
            // keys were written.
            return Arrays.asList(previousplatform, platform);
        }
        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList("renameplatform");
            return matchStringList(matchingKeyWord, query);
        }
    },

    ADMINISTRATE_LOCATION_LIST_TOGGLE(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(ADMINISTRATE_LOCATION_LIST_TOGGLE,map);
            return buildStateJson(map.get("activated"));
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final boolean state = Boolean.parseBoolean(data.getString(DataKey.STATE.name()));
            return state ? catalogue.getMessage("auditevent.administrate.location.list.toggle.activate") :
                    catalogue.getMessage("auditevent.administrate.location.list.toggle.deactivate");
        }

        @Override
        public boolean matchKeyWord(String query) {
            // "location" is very broad. A query such as "change location" becomes
            // "changelocation", which matches CHANGE_LOCATION and both location list events.
            final List<String> matchingKeyWord = Arrays.asList( "location",
                    "locationlist",
                    "locations",
                    "locationslist",
                    "administratelocationlist");
            return matchStringList(matchingKeyWord, query);
        }
    },

    ADMINISTRATE_LOCATION_LIST(Category.CONFIGURATION) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(ADMINISTRATE_LOCATION_LIST,map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // The locations string is stored as given. buildmessageContent expects it in
            // bracketed, comma-separated form. platform_geo is also required, since add throws on
            // null.
            objectBuilder.add(DataKey.LOCATION.name(), map.get("locations"));
            objectBuilder.add(DataKey.PLATFORM_GEO.name(), map.get("platform_geo"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            String messageTemplate = catalogue.getMessage("auditevent.administered.location.list");
            // The template is adjusted by the helper from the raw locations string, independently
            // of the list parsing below.
            return helper.adaptMessageTemplateWithLocations(messageTemplate, data.getString(DataKey.LOCATION.name()));
        }

        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {

            if(null == helper){
                helper = new AuditEventsHelper();
            }

            /*Parsing the locations value. */
            final List<AuditEventsV2.AuditEventV2.MessageContentObject> content = new ArrayList<>();
            List<String> locations = new ArrayList<>();
           // Only a value whose trimmed form starts with "[" and ends with "]" is split. Any other
           // value leaves the list empty, which is shown as all locations.
           if(null != data.getString(DataKey.LOCATION.name()) && data.getString(DataKey.LOCATION.name()).trim().startsWith("[") &&
              data.getString(DataKey.LOCATION.name()).trim().endsWith("]")
           ){
                // The outer brackets are dropped and the rest is split on commas. For example,
                // "[fr, de]" gives "fr, de", then "fr" and " de".
                locations = new ArrayList<>(Arrays.asList( data.getString(DataKey.LOCATION.name()).substring(1, data.getString(DataKey.LOCATION.name()).length() - 1 ).split(",")));
           }

            // Entries are trimmed and blanks dropped. For example, "[]" splits into one empty
            // string, which is removed, so the list ends up empty.
            locations = locations.stream().map(loc -> loc.trim()).filter(loc -> !loc.trim().isEmpty()).collect(Collectors.toList());

            // An empty list produces a single fixed English piece and no catalogue lookup.
            if(locations.isEmpty()){
                AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
                object.setText("all locations available");
                content.add(object);

            }else if(locations.size() == 1 && locations.get(0).trim().equalsIgnoreCase("default")){
                // PLATFORM_GEO is read through the helper and trimmed. The result must be non-null
                // for trim, and an empty result selects the plain fallback text.
                final String geoKey = helper.getStringInData(data, AuditEventUtil.DataKey.PLATFORM_GEO).trim();
                AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
                if (!geoKey.isEmpty()) {
                    final NLSCatalog catalogue = helper.getNlsCatalogue("i3DXAppsMngt", matrix.getContext().getLocale());
                    // The geography key is lowercased and mapped through SitesConfig. A hit
                    // becomes a catalogue key, and a miss uses the raw key as the argument of
                    // "location.default.geo".
                    final String lang = SitesConfig.get(geoKey.toLowerCase());
                    final String geoText = lang != null ? catalogue.getMessage(lang) : geoKey;
                    object.setText(catalogue.getMessage("location.default.geo", geoText));
                    content.add(object);
                }else {
                    object.setText("default location");
                    content.add(object);
                }
            }else {
                // With one or more named locations, the default-geo piece is emitted first, then
                // one piece per location, in the order they were listed.
                final NLSCatalog catalogue = helper.getNlsCatalogue("i3DXAppsMngt", matrix.getContext().getLocale());
                final String geoKey = helper.getStringInData(data, AuditEventUtil.DataKey.PLATFORM_GEO).trim();
                AuditEventsV2.AuditEventV2.MessageContentObject object = new AuditEventsV2.AuditEventV2.MessageContentObject();
                if(!geoKey.isEmpty()) {
                    final String lang = SitesConfig.get(geoKey.toLowerCase());
                    final String geoText = lang != null ? catalogue.getMessage(lang) : geoKey;
                    object.setText(catalogue.getMessage("location.default.geo", geoText));
                    content.add(object);
                }else{
                    // Without a platform geography, the leading piece is the bare word "default"
                    // instead of a localized sentence.
                    object.setText("default");
                    content.add(object);
                }

                for (String location : locations) {
                    final AuditEventsV2.AuditEventV2.MessageContentObject loc = new AuditEventsV2.AuditEventV2.MessageContentObject();
                    // Each location is mapped the same way as in CHANGE_LOCATION. A SitesConfig
                    // hit becomes a catalogue key, and a miss or a throwing lookup leaves the raw
                    // location text.
                    final String lang = SitesConfig.get(location.toLowerCase());
                    try {
                        loc.setText(lang != null ? catalogue.getMessage(lang) : location);
                    } catch (Exception e) {
                        logger.error("Failed to parse location for key : {}", location.toLowerCase());
                        loc.setText(location);
                    }
                    content.add(loc);
                }
            }
            return content;
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList( "location",
                    "locationlist",
                    "locations",
                    "locationslist",
                    "administratelocationlist");
            return matchStringList(matchingKeyWord, query);
        }
    },

    /**
     * Has a category but an empty body. It therefore appears in the category lists, yet its
     * payload is null, its content is empty and search never returns it.
     */
    CREATE_BUSINESS_EXPERIENCE(Category.MEMBERS_AND_ROLES) {},

    GRANT_BUSINESS_EXPERIENCE(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(GRANT_BUSINESS_EXPERIENCE,map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
                // All three values are stored as strings, size included, which is why the template
                // and content code parse LIST_SIZE with Integer.parseInt.
                objectBuilder.add(DataKey.USER_NAME.name(), map.get("user"))
                        .add(DataKey.BUSINESS_EXPERIENCE.name(), map.get("business-experience"))
                        .add(DataKey.LIST_SIZE.name(), map.get("size"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final String message;
            // The plural template is used only above 2. For example, size "3" selects the plural
            // template, while "2" or "1" selects the singular one. A non-numeric size throws
            // NumberFormatException.
            if(Integer.parseInt(data.getString(DataKey.LIST_SIZE.name())) > 2){
                message = catalogue.getMessage("auditevent.grant.business.experience.plural");
            }else{
                message = catalogue.getMessage("auditevent.grant.business.experience");
            }
            return message;
        }
        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            // The person is looked up from the stored user and PLATFORM_NAME. Its email address
            // becomes the text, and its full name is added as a tooltip only when
            // PersonUtil.hasName says it has one.
            final Person person = helper.fetchPerson(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix);
            AuditEventsV2.AuditEventV2.MessageContentObject emailContent = new AuditEventsV2.AuditEventV2.MessageContentObject();
            emailContent.setText(person.getEmailAddress());
            if(PersonUtil.hasName(person)){
                emailContent.setTooltip(person.getFirstName() + " " + person.getLastName());
            }

            AuditEventsV2.AuditEventV2.MessageContentObject businessExperienceContent = new AuditEventsV2.AuditEventV2.MessageContentObject();
            // Above two entries, the text collapses to a fixed label and the full stored list
            // moves into the tooltip. Otherwise the list is shown directly.
            if(Integer.parseInt(data.getString(DataKey.LIST_SIZE.name())) > 2){
                businessExperienceContent.setText("Business Experiences");
                businessExperienceContent.setTooltip(data.getString(DataKey.BUSINESS_EXPERIENCE.name()));
            }else{
                businessExperienceContent.setText(data.getString(DataKey.BUSINESS_EXPERIENCE.name()));
            }
            // Order is business experience first, then the person's email.
            return Arrays.asList(businessExperienceContent, emailContent);
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList( "businessexperience",
                    "businessexperiences",
                    "grantbusinessexperience");
            return matchStringList(matchingKeyWord, query);
        }
    },

    UNGRANT_BUSINESS_EXPERIENCE(Category.MEMBERS_AND_ROLES) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(UNGRANT_BUSINESS_EXPERIENCE,map);
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
            // Same three string fields as the grant event, so the same size parsing applies when
            // reading them back.
            objectBuilder.add(DataKey.USER_NAME.name(), map.get("user"))
                    .add(DataKey.BUSINESS_EXPERIENCE.name(), map.get("business-experience"))
                    .add(DataKey.LIST_SIZE.name(), map.get("size"));
            return objectBuilder.build().toString();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            final String message;
            // Same threshold as the grant event: sizes above 2 take the plural removal template.
            if(Integer.parseInt(data.getString(DataKey.LIST_SIZE.name())) > 2){
                message = catalogue.getMessage("auditevent.remove.business.experience.plural");
            }else{
                message = catalogue.getMessage("auditevent.remove.business.experience");
            }
            return message;
        }
        @Override
        public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix) {
            if(null == helper){
                helper = new AuditEventsHelper();
            }
            final Person person = helper.fetchPerson(data.getString(DataKey.USER_NAME.name()), data.getString(DataKey.PLATFORM_NAME.name()), matrix);
            AuditEventsV2.AuditEventV2.MessageContentObject emailContent = new AuditEventsV2.AuditEventV2.MessageContentObject();
            emailContent.setText(person.getEmailAddress());
            if(PersonUtil.hasName(person)){
                emailContent.setTooltip(person.getFirstName() + " " + person.getLastName());
            }

            AuditEventsV2.AuditEventV2.MessageContentObject businessExperienceContent = new AuditEventsV2.AuditEventV2.MessageContentObject();
            // Same collapse rule as the grant event: above two entries, a fixed label with the
            // full list in the tooltip.
            if(Integer.parseInt(data.getString(DataKey.LIST_SIZE.name())) > 2){
                businessExperienceContent.setText("Business Experiences");
                businessExperienceContent.setTooltip(data.getString(DataKey.BUSINESS_EXPERIENCE.name()));
            }else{
                businessExperienceContent.setText(data.getString(DataKey.BUSINESS_EXPERIENCE.name()));
            }
            // Order is business experience first, then the person's email.
            return Arrays.asList(businessExperienceContent, emailContent);
        }

        @Override
        public boolean matchKeyWord(String query) {
            final List<String> matchingKeyWord = Arrays.asList( "businessexperience",
                    "businessexperiences",
                    "ungrantbusinessexperience",
                    "removebusinessexperience");
            return matchStringList(matchingKeyWord, query);
        }
    },

    AGREEMENT_ACCEPT(Category.LEGAL) {
        @Override
        public String buildPayload(Map<String, String> map) {
            dumpData(AGREEMENT_ACCEPT, map);
            return buildEmptyJson();
        }
        @Override
        public String getMessageTemplate (NLSCatalog catalogue, JsonObject data) {
            return catalogue.getMessage("auditevent.legal.agreement.accept");
        }

        @Override
        public  boolean matchKeyWord(String query) {
            // Any normalized query containing "agreement" matches.
            final List<String> matchingKeyWord = Arrays.asList("agreement");
            return matchStringList(matchingKeyWord, query);
        }
    },

    /**
     * Bare constant with no category, so it is left out of listings and search.
     */
    GRANT_BUSINESS_EXPERIENCE_AUTHORIZATION,

    UNGRANT_BUSINESS_EXPERIENCE_AUTHORIZATION;

    /**
     * Default for constants that record nothing. A null payload is returned, not empty JSON.
     */
    public String buildPayload(Map<String, String> data){
        return null;
    }

    /**
     * Default template is null for constants that do not override it. That covers the bare
     * constants and CREATE_BUSINESS_EXPERIENCE.
     */
    public String getMessageTemplate (NLSCatalog catalogue, JsonObject data){
        return null;
    }

    /**
     * Each call returns a fresh, modifiable empty list. The legal and toggle constants rely on
     * this default and contribute no content pieces.
     */
    public List<AuditEventsV2.AuditEventV2.MessageContentObject> buildmessageContent(JsonObject data, Matrix matrix){
        return new ArrayList<>();
    }

    /**
     * Default keeps bare constants out of search results.
     */
    public boolean matchKeyWord(String query){
        return false;
    }

    /**
     * False for all constants except AUTO_REMOVE_EXPIRED_ROLE, which overrides it.
     */
    public boolean isSystemAction(){ return false; }

    /**
     * Null for constants built with the no-argument constructor. The category lookups below depend
     * on that null to leave those constants out.
     */
    AuditEventUtil.Category category;

    /**
     * Used by the bare constants. It leaves category null.
     */
    AuditEventType() {

    }

    AuditEventType(AuditEventUtil.Category category) {
        this.category = category;
    }

    private static final Logger logger = LoggerFactory.getLogger(AuditEventType.class);
    /**
     * One instance shared by every constant. Hooks create it on first need when it is null, and
     * setHelper can replace it at any time.
     */
    private static AuditEventsHelper helper;

    /**
     * Filters every constant by category. A null category on a constant makes equals throw
     * NullPointerException, which is caught and treated as no match. Passing a null category
     * returns an empty list.
     */
    public static List<AuditEventType> getAssociatedEventType(Category category) {
        final List<AuditEventType> eventList = new ArrayList<>();
        eventList.addAll(Stream.of(AuditEventType.values()).filter((AuditEventType i) -> {
            try {
                return i.category.equals(category);
            } catch (NullPointerException ne) {
                return false;
            }
        }).collect(Collectors.toList()));
        return eventList;
    }

    public static List<AuditEventType> getEventTypeAvailable() {
        final List<AuditEventType> allEvents = new ArrayList<>();
        // Concatenates the per-category lists in Category.values() order, so bare constants never
        // appear. Within each category, constants keep their declaration order.
        Stream.of(Category.values()).forEach(cat -> allEvents.addAll(getAssociatedEventType(cat)));
        return allEvents;
    }

    /**
     * Checks MEMBERS_AND_ROLES, then LEGAL, then CONFIGURATION, rebuilding each list in turn. The
     * first list that holds the event wins.
     */
    public static Category whichCategory(AuditEventType event) {
        if (getAssociatedEventType(Category.MEMBERS_AND_ROLES).contains(event)) {
            return Category.MEMBERS_AND_ROLES;
        } else if (getAssociatedEventType(Category.LEGAL).contains(event)) {
            return Category.LEGAL;
        } else if (getAssociatedEventType(Category.CONFIGURATION).contains(event)) {
            return Category.CONFIGURATION;
        }

        // Reached for bare constants and for any category other than the three checked above.
        return null;
    }

    /**
     * Normalizes the query by lowercasing it and removing all whitespace, then collects the
     * matching constants in declaration order. A null query throws NullPointerException.
     */
    public static List<AuditEventType> matchEventType(String query){
        final List<AuditEventType> result = new ArrayList<>();
        for (int i = 0; i < AuditEventType.values().length; i++) {
            // Each constant appears once in values(), so a constant is added at most once. Several
            // different constants can still match the same query.
            if(!result.contains(AuditEventType.values()[i]) && AuditEventType.values()[i].matchKeyWord(query.toLowerCase().replaceAll("\\s+", ""))){
                result.add(AuditEventType.values()[i]);
            }
        }

        // Logs only when something matched and debug is on, so the name list is built only when it
        // will be printed.
        if(logger.isDebugEnabled() && !result.isEmpty()) {
            logger.debug("Search with query {} matche following list of event type : {}", query, nameList(result));
        }

        return result;
    }

    private static List<String> nameList(List<AuditEventType> list){
        return list.stream().map(AuditEventType::name).collect(Collectors.toList());
    }

    /**
     * Guarded by the debug check, so Util.dump runs only when debug logging is enabled.
     */
    private static void dumpData(AuditEventType eventType, Map<String, String> data){
        if(logger.isDebugEnabled()) {
            logger.debug("Event type : {}, Data received for build payload : {}", eventType.name(), Util.dump(data));
        }
    }

    private static boolean matchStringList(List<String> listWord, String base){
        // The test is query-contains-keyword, not the reverse. For example, query "role" matches
        // nothing, while "removeroleforuser" matches "removerole". Keywords are normalized the
        // same way as queries before the check.
        return listWord.stream().anyMatch(souce -> base.contains(souce.toLowerCase().replaceAll("\\s+", "")));
    }

    private static String buildEmptyJson(){
        // Produces the empty JSON object, used by events that record no fields.
        return Json.createObjectBuilder().build().toString();
    }

    private static String buildStateJson(String state){
        final JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
        // STATE holds the flag as text. A null state makes add throw NullPointerException, so
        // callers must pass the activated value.
        objectBuilder.add(DataKey.STATE.name(),state);
        return objectBuilder.build().toString();
    }

    /**
     * Replaces the shared helper for every constant at once, including any helper a hook created
     * lazily earlier.
     */
    public static void setHelper(AuditEventsHelper helper) {
        AuditEventType.helper = helper;
    }

   /**
    * Describes a change of user right as text. Both rights are resolved through
    * AuditEventsHelper.determineUserRight, and a formatted sentence is returned only when both
    * resolve to non-empty strings.
    */
   public String buildActionMessage(NLSCatalog catalog, HasMembers.Role targetCurrUserRole,
                                                                          HasMembers.Visibility targetCurrUserVisibility,
                                                                          UserRight data, HasMembers.Visibility dataVisibility) {

       // DEFAULT is returned when either right cannot be resolved. FORMAT takes the current right
       // and then the new one, giving text such as "update user right from A to B".
       final String DEFAULT = "update role";
       final String FORMAT = "update user right from %s to %s";

       // The current right comes from the target user's existing role and visibility.
       // determineUserRight must return a non-null string, because isEmpty is called on it below.
       final String currentUserRight = AuditEventsHelper.determineUserRight(catalog, targetCurrUserRole, targetCurrUserVisibility);
       // The new right is resolved from the UserRight id, not from a HasMembers.Role; without one (a
       // change of the agreement only) the current role stays.
       final String newUserRight = AuditEventsHelper.determineUserRight(catalog, data == null ? targetCurrUserRole : data.getId(), dataVisibility);

       // Both strings must be non-empty. An empty result for either the current or the new right
       // falls back to DEFAULT.
       if(!currentUserRight.isEmpty() && !newUserRight.isEmpty()){
           return String.format(FORMAT, currentUserRight, newUserRight);
       }else{
           return DEFAULT;
       }
    }

}

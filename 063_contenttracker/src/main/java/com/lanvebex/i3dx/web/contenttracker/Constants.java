/*
 * Defines the JSON key names and operation names shared by the content tracker commands, and
 * converts between the entity kind enum and its wire strings "BO", "REL" and "COMP". writeKind and
 * getKind are inverses for the three atom kinds, and any other value is rejected with
 * IllegalArgumentException.
 */
package com.lanvebex.i3dx.web.contenttracker;

import com.lanvebex.i3dx.core.contenttracker.model.I3DXContentEntity;

import javax.json.stream.JsonGenerator;

public class Constants {

    // KEYS

    // Generic keys
    static final String CONTENT_ID = "contentid";
    static final String PHYSICAL_ID = "physicalid";
    static final String REPOSITORY_ID = "repositoryid";
    static final String MODULE_ID = "moduleid";

    static final String CESTAMP = "cestamp";
    static final String TYPE = "type";
    static final String KIND = "kind";

    // REL
    static final String FROM_CONTENT_ID = "fromcontentid";
    static final String TO_CONTENT_ID = "tocontentid";
    static final String FROM_TYPE = "fromtype";
    static final String TO_TYPE = "totype";

    // COMP
    static final String OWNER_TYPE = "ownertype";
    static final String OWNER_CONTENT_ID = "ownercontentid";
    static final String RELATIONSHIP_TYPE = "relationshiptype";

    // Register changes differential arrays
    static final String IS_DELETED = "isdeleted";

    // Register changes operations
    static final String OP_CREATED = "created";
    static final String OP_UPDATED = "updated";
    static final String OP_DELETED = "deleted";
    static final String OP_COMMITTED = "committed";

    /**
     * Writes a "kind" field, so the generator must currently be inside a JSON object; null
     * arguments are rejected before anything is written.
     */
    public static void writeKind(JsonGenerator gen, I3DXContentEntity.Kind rawKind) {
        if (null == gen) {
            throw new IllegalArgumentException("JsonGenerator given  is null");
        }
        if (null == rawKind) {
            throw new IllegalArgumentException("Kind given is null");
        }

        switch (rawKind) {
        case ATOM_BO:
            gen.write(Constants.KIND, "BO");
            break;
        case ATOM_REL:
            gen.write(Constants.KIND, "REL");
            break;
        case ATOM_COMP:
            gen.write(Constants.KIND, "COMP");
            break;
        default:
            throw new IllegalArgumentException("unknown kind");
        }
    }

    /**
     * Matching is case-sensitive, so "bo" or "Rel" are rejected as unknown.
     */
    public static I3DXContentEntity.Kind getKind(String kind) {
        if (null == kind || kind.isEmpty()) {
            throw new IllegalArgumentException("Given value for Kind is null or empty");
        }
        switch (kind) {
        case "BO":
            return I3DXContentEntity.Kind.ATOM_BO;
        case "REL":
            return I3DXContentEntity.Kind.ATOM_REL;
        case "COMP":
            return I3DXContentEntity.Kind.ATOM_COMP;
        default:
            throw new IllegalArgumentException("unknown kind");
        }
    }

}

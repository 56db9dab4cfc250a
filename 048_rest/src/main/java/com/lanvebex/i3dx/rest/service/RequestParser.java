/*
 * Parses JSON request bodies into core query filters and core tags. Both methods read one object
 * whose "tag" array holds the entries. unmarshalFilters turns each entry into one TagFilter and
 * sets criteria only for the keys present. unmarshallTags expands each entry into one Tag per
 * listed subject, all sharing that entry's predicate, object or literal, ownership and altName.
 * Most string values are trimmed before use, and only InconsistentTagFilterException is turned
 * into a 400 response, so other JSON or date parsing failures reach the caller unchanged.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.i3dx.tag.InconsistentTagFilterException;
import com.lanvebex.i3dx.tag.Ownership;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFPredicate;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.Tag;
import com.lanvebex.i3dx.tag.TagFilter;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

/**
 * Utility methods for parsing request payloads.
 */
class RequestParser {

    /**
     * Get a list of tag filters from the specifies reader.
     * @param reader
     * @return A list of tag filters.
     */
    static List<TagFilter> unmarshalFilters(Reader reader) {
        try {
            JsonObject filterObject = Json.createReader(reader).readObject();
            JsonArray tags = filterObject.getJsonArray("tag");
            List<TagFilter> tagFilters = new ArrayList<>(tags.size());
            // Filters come out in array order, one per entry, even when an entry sets no criteria
            // at all.
            for (JsonObject tag : tags.getValuesAs(JsonObject.class)) {
                // Build filter for current tag (if any filtering is needed)
                TagFilter filter = new TagFilter();
                //Process subject objects
                JsonArray subjects = tag.getJsonArray("subject");
                // Each subject entry contributes either a uri or one modification-time bound: a
                // uri hides any timestamp in the same entry, and subjectModifiedBefore hides
                // subjectModifiedAfter.
                if (subjects != null) {
                    // A set is used, so URIs that are equal after trimming, such as " a" and "a",
                    // collapse into one.
                    Set<String> subjectURIList = new HashSet<>(subjects.size());
                    for (JsonObject subject : subjects.getValuesAs(JsonObject.class)) {
                        String subjectURI;
                        if ((subjectURI = subject.getString("uri", null)) != null) {
                            subjectURIList.add(subjectURI.trim());
                        } else {
                            String timestampString;
                            if ((timestampString = subject.getString("subjectModifiedBefore", null)) != null) {
                                // Timestamps are read as xsd:dateTime text by DatatypeConverter; a
                                // later subject entry overwrites an earlier bound of the same
                                // kind.
                                Date date = DatatypeConverter.parseDateTime(timestampString.trim()).getTime();
                                filter.setSubjectModifiedBefore(date);
                            } else if ((timestampString = subject.getString("subjectModifiedAfter", null)) != null) {
                                Date date = DatatypeConverter.parseDateTime(timestampString.trim()).getTime();
                                filter.setSubjectModifiedAfter(date);
                            }
                        }
                    }
                    // An empty set is not passed on, so a subject array holding only timestamps
                    // leaves the URI criterion unset.
                    if (!subjectURIList.isEmpty()) {
                        filter.setSubjectURIs(subjectURIList);
                    }
                }
                // Process predicate
                String predicateURI;
                if ((predicateURI = tag.getString("predicate", null)) != null) {
                    filter.setPredicateURI(predicateURI.trim());
                }
                // Process altname
                String altName = tag.getString("altName", null);
                if (altName != null) {
                    filter.setAltName(altName.trim());
                }
                //Process ownership
                JsonObject ownership = tag.getJsonObject("ownership");
                if (ownership != null) {
                    String ownerName = ownership.getString("user", null);
                    if (ownerName != null) {
                        filter.setOwner(ownerName.trim());
                    }
                    String project = ownership.getString("project", null);
                    if (project != null) {
                        filter.setProject(project.trim());
                    }
                    String organization = ownership.getString("organization", null);
                    if (organization != null) {
                        filter.setOrganization(organization.trim());
                    }
                }
                JsonObject resource = tag.getJsonObject("object");
                if (resource != null) {
                    String objectURI = resource.getString("uri", null);
                    // dataSource is read only when a uri is present, so a dataSource without a uri
                    // is ignored; a literal may also be set on the same filter.
                    if (objectURI != null) {
                        filter.setObjectURI(objectURI.trim());
                        String objectDataSource = resource.getString("dataSource", null);
                        if (objectDataSource != null) {
                            filter.setObjectDataSource(objectDataSource.trim());
                        }
                    }
                    String literal = resource.getString("literal", null);
                    if (literal != null) {
                        filter.setLiteralValue(literal.trim());
                    }
                }
                tagFilters.add(filter);
            }
            return tagFilters;
        } catch (InconsistentTagFilterException e) {
            // Thrown from the TagFilter calls in the loop; it becomes 400 Bad Request with the
            // original exception as cause.
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Get a list of tags from the specifies reader.
     * @param reader
     * @return A list of tags.
     */
    static List<Tag> unmarshallTags(Reader reader) {
        // The top-level "tag" array is required, and each element expands into one Tag per entry
        // of its subject array.
        JsonObject tageObject = Json.createReader(reader).readObject();
        JsonArray tagArray = tageObject.getJsonArray("tag");
        List<Tag> tags = new ArrayList<>(tagArray.size());

        for (JsonObject tag : tagArray.getValuesAs(JsonObject.class)) {
            //Retrieve predicate (mandatory)
            String predicateUri = tag.getString("predicate");
            // predicate is required, because the one-argument getString above throws when the key
            // is absent.
            if (null != predicateUri) {
                predicateUri = predicateUri.trim();
            }
            RDFPredicate predicate = new RDFPredicate(predicateUri);

            //Retrieve alt name (optional)
            String altName = tag.getString("altName", null);
            if (null != altName) {
                altName = altName.trim();
            }
            //Retrieve ownership
            Ownership ownership = null;
            // Without an ownership object the tags carry null ownership. With one, user is
            // required while organization and project may be null, and none of these three values
            // is trimmed.
            JsonObject ownershipObject = tag.getJsonObject("ownership");
            if (ownershipObject == null) {
                ownership = null;
            } else {
                String ownerName = ownershipObject.getString("user");
                String ownerOrganisation = ownershipObject.getString("organization", null);
                String ownerProject = ownershipObject.getString("project", null);
                ownership = new Ownership(ownerName, ownerOrganisation, ownerProject);
            }
            // Retrieve subject(s)
            JsonArray subjectArray = tag.getJsonArray("subject");

            // Retrieve target object (exactly one)
            JsonObject object = tag.getJsonObject("object");
            // The object key is required, and the presence of uri decides the branch: with it the
            // object is a resource, and without it the entry is read as a literal, which then
            // requires a literal key.
            String objectUri = object.getString("uri", null);

            //If it is a tag related to an RF data (identified by a uri) iterate through the subjects
            if (objectUri != null) {
                objectUri = objectUri.trim();
                String objectDataSource = object.getString("dataSource", null);
                if (null != objectDataSource) {
                    objectDataSource = objectDataSource.trim();
                }
                // One object resource is shared by every Tag built from this entry.
                RDFResource objectRDFResource = new RDFResource(objectUri, objectDataSource);

                // Example: an entry with subjects A and B yields two Tags linking A and B to the
                // same predicate and object, while an empty subject array yields none; the subject
                // key itself is required.
                for (JsonObject subject : subjectArray.getValuesAs(JsonObject.class)) {
                    // Retrieve subject uri (mandatory if subject is given)
                    String subjectUri = subject.getString("uri");
                    // Within each subject entry uri is required by the one-argument getString
                    // above, while dataSource below is optional.
                    if (null != subjectUri) {
                        subjectUri = subjectUri.trim();
                    }
                    //Retrieve subject data source (optional)
                    String subjectDataSource = subject.getString("dataSource", null);
                    if (null != subjectDataSource) {
                        subjectDataSource = subjectDataSource.trim();
                    }
                    RDFResource subjectResource = new RDFResource(subjectUri, subjectDataSource);
                    // The sixth constructor argument is left null for every tag parsed here.
                    Tag t = new Tag(subjectResource, predicate, objectRDFResource, ownership, altName, null);
                    tags.add(t);
                }

            } else {
                //We are dealing here with a tag corresponding to a literal data
                String literal = object.getString("literal");
                if (null != literal) {
                    literal = literal.trim();
                }
                String literalType = object.getString("literalType", null);
                if (null != literalType) {
                    literalType = literalType.trim();
                }

                RDFLiteral rdfLiteral;
                // The two-argument RDFLiteral constructor is used only when a literalType is
                // given.
                if (null != literalType) {
                    rdfLiteral = new RDFLiteral(literal, literalType);
                } else {
                    rdfLiteral = new RDFLiteral(literal);
                }

                for (JsonObject subject : subjectArray.getValuesAs(JsonObject.class)) {
                    // Retrieve subject uri (mandatory if subject is given)
                    String subjectUri = subject.getString("uri");
                    if (null != subjectUri) {
                        subjectUri = subjectUri.trim();
                    }
                    //Retrieve subject data source (optional)
                    String subjectDataSource = subject.getString("dataSource", null);
                    if (null != subjectDataSource) {
                        subjectDataSource = subjectDataSource.trim();
                    }
                    RDFResource subjectResource = new RDFResource(subjectUri, subjectDataSource);
                    Tag t = new Tag(subjectResource, predicate, rdfLiteral, ownership, altName, null);
                    tags.add(t);
                }
            }
        }
        // Tags are returned in entry order, and within each entry in subject order.
        return tags;
    }

}

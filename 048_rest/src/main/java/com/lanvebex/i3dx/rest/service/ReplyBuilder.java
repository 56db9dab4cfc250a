/*
 * Turns collections of core tags into the tag service's JSON reply, grouping the tags by subject
 * first. The streaming path wraps writeJson in a StreamingOutput, so the body is produced only
 * when the container writes the response. writeJson groups valid tags through the private MultiMap
 * and writes one data entry per subject. It then writes one empty entry per orphan subject, then
 * error entries for invalid tags through writeJsonErrorInDataArray. The jbuild overloads map
 * subjects, tags, ownership and tag objects to JsonObject values, while the deprecated build
 * overloads produce the same shape as TagList entity objects.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.i3dx.rest.tagentity.ETag;
import com.lanvebex.i3dx.rest.tagentity.SubjectTags;
import com.lanvebex.i3dx.rest.tagentity.TagList;
import com.lanvebex.i3dx.rest.tagentity.Thing;
import com.lanvebex.i3dx.tag.Ownership;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.Tag;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.stream.JsonGenerator;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

/**
 * A builder for server reply
 */
public class ReplyBuilder {

    /**
     * Nothing is read or written at call time; the three collections are captured and only
     * consumed when write runs, so changes made to them before then show up in the reply.
     */
    public static StreamingOutput buildJsonStreamingOutput(final Collection<Tag> coreTags, final Collection<Tag> invalidTags, final Collection<RDFResource> orphanSubjects) {
        return new StreamingOutput() {

            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                writeJson(coreTags, invalidTags, orphanSubjects, output);
            }
        };

    }

    /**
     * Writes the reply object with results, success and data to output. Example: core tags on
     * subjects A, A, B plus orphan C give results 3 (2 grouped subjects plus 1 orphan), and data
     * entries A with 2 tags, B with 1 and C with 0. Error entries for invalid tags are appended to
     * data but not counted in results. coreTags is iterated directly and so must be non-null,
     * while the other two collections may be null.
     */
    public static void writeJson(final Collection<Tag> coreTags, final Collection<Tag> invalidTags, final Collection<RDFResource> orphanSubjects, final OutputStream output) {
        MultiMap<RDFResource, Tag> validTagsCoreMap = buildSubjectToTagMultiMap(coreTags);
        // Try-with-resources closes the generator, which per javax.json also closes the underlying
        // output stream.
        try (JsonGenerator generator = Json.createGenerator(output)) {
            generator.writeStartObject();
            // Counts distinct subjects rather than tags, so three tags on one subject count once.
            int results = validTagsCoreMap.getMap().size();
            if (orphanSubjects != null) {
                results += orphanSubjects.size();
            }
            generator.write("results", results);
            generator.write("success", true);
            generator.writeStartArray("data");
            // Iteration follows HashMap order, so subject order in data is not fixed, and tags
            // fall under one subject only when RDFResource equality and hashing say so.
            for (Map.Entry<RDFResource, Collection<Tag>> entry : validTagsCoreMap.getMap().entrySet()) {
                RDFResource subject = entry.getKey();
                Collection<Tag> tags = entry.getValue();

                generator.writeStartObject();
                generator.write("subject", jbuild(subject));
                // The per-subject results value is the number of tags grouped under this subject.
                generator.write("results", tags.size());
                generator.writeStartArray("tag");

                for (Tag coreTag : tags) {
                    generator.write(jbuild(coreTag));
                }
                // The first writeEnd closes the tag array and the second closes the subject
                // object.
                generator.writeEnd();
                generator.writeEnd();
            }

            // Orphan subjects come after all grouped subjects, each with an empty tag array and a
            // zero count.
            if (orphanSubjects != null && !orphanSubjects.isEmpty()) {
                for (RDFResource orphanSubject : orphanSubjects) {
                    generator.writeStartObject();
                    generator.write("subject", jbuild(orphanSubject));
                    generator.write("results", 0);
                    generator.writeStartArray("tag");
                    generator.writeEnd();
                    generator.writeEnd();
                }
            }
            // Error entries are written inside the still-open data array, so this must run before
            // the closing writeEnd calls below.
            if (invalidTags != null && !invalidTags.isEmpty()) {
                writeJsonErrorInDataArray(invalidTags, generator);
            }
            // Closes the data array, then the top-level object; these ends must mirror the starts
            // above, or the generator rejects the structure.
            generator.writeEnd();
            generator.writeEnd();
        }

    }

    /**
     * Writes one error object per distinct subject among invalidTags, not one per tag, each with
     * code "1" and the fixed message. It writes unnamed objects, so the generator must already be
     * inside an array, as writeJson arranges with data.
     */
    public static void writeJsonErrorInDataArray(final Collection<Tag> invalidTags, final JsonGenerator generator) {
        MultiMap<RDFResource, Tag> invalidTagsCoreMap = buildSubjectToTagMultiMap(invalidTags);
        for (Map.Entry<RDFResource, Collection<Tag>> entry : invalidTagsCoreMap.getMap().entrySet()) {
            RDFResource subject = entry.getKey();
            generator.writeStartObject();
            generator.write("subject", jbuild(subject));
            generator.writeStartObject("error");
            generator.write("code", "1");
            generator.write("msg", "Subject not found");
            generator.writeEnd();
            generator.writeEnd();
        }
    }

    /**
     * Groups the given tags by their subject.
     * @param tags
     * @return
     */
    private static MultiMap<RDFResource, Tag> buildSubjectToTagMultiMap(final Collection<Tag> tags) {
        MultiMap<RDFResource, Tag> map = new MultiMap<>();
        // Tags on the same subject keep their input order, because MultiMap appends them to a
        // list.
        for (Tag coreTag : tags) {
            map.add(coreTag.getSubject(), coreTag);
        }
        return map;
    }

    /**
     * Build a json representation of a thing
     * @param rdfResource RDFResource instance (core)
     * @return
     */
    private static JsonObject jbuild(RDFResource rdfResource) {
        JsonObjectBuilder resourceBuilder = Json.createObjectBuilder();
        // uri is always written, but dataSource only when non-empty, so null and an empty string
        // both leave the key out.
        resourceBuilder.add("uri", rdfResource.getRDFUri());
        String dataSource = rdfResource.getRDFDataSource();
        if (dataSource != null && !dataSource.isEmpty()) {
            resourceBuilder.add("dataSource", dataSource);
        }
        return resourceBuilder.build();
    }

    private static JsonObject jbuild(Tag coreTag) {
        JsonObjectBuilder tagBuilder = Json.createObjectBuilder();
        tagBuilder.add("predicate", coreTag.getPredicate().getRDFUri());
        String altName = coreTag.getAltName();
        if (altName != null && !altName.isEmpty()) {
            tagBuilder.add("altName", altName);
        }
        // A tag without ownership gets null back from the Ownership overload, and the ownership
        // key is then left out.
        JsonObject ownership = jbuild(coreTag.getOwnership());
        if (ownership != null) {
            tagBuilder.add("ownership", ownership);
        }
        // The object value holds either literal fields or uri fields, never both; jbuildObject
        // decides which.
        JsonObject tagObject = jbuildObject(coreTag);
        tagBuilder.add("object", tagObject);
        tagBuilder.add("id", coreTag.getTagID());
        return tagBuilder.build();

    }

    private static JsonObject jbuild(Ownership coreOwnership) {
        if (coreOwnership == null) {
            return null;
        }
        JsonObjectBuilder ownershipBuilder = Json.createObjectBuilder();
        ownershipBuilder.add("user", coreOwnership.getOwner());
        ownershipBuilder.add("organization", coreOwnership.getOrganization());
        ownershipBuilder.add("project", coreOwnership.getProject());
        return ownershipBuilder.build();
    }

    /**
     * A non-null literal takes precedence: the tag is written as literal, plus literalType when
     * non-empty, and its object resource is not read. Otherwise getObject must return non-null,
     * since it is dereferenced at once.
     */
    private static JsonObject jbuildObject(Tag coreTag) {
        JsonObjectBuilder tagObject = Json.createObjectBuilder();
        RDFLiteral coreLiteral = coreTag.getLiteral();
        if (coreLiteral != null) {
            tagObject.add("literal", coreLiteral.getLexicalForm());
            String literalType = coreLiteral.getDataTypeURI();
            if (literalType != null && !literalType.isEmpty()) {
                tagObject.add("literalType", literalType);
            }
        } else {
            RDFResource coreObject = coreTag.getObject();
            tagObject.add("uri", coreObject.getRDFUri());
            String objectDataSource = coreObject.getRDFDataSource();
            if (objectDataSource != null && !objectDataSource.isEmpty()) {
                tagObject.add("dataSource", objectDataSource);
            }
        }
        return tagObject.build();
    }

    /**
     * Build a rest respresentation of the core data model
     * @param core A collection of core tag
     * @return
     */
    @Deprecated
    public static TagList build(Collection<Tag> core) {
        // Uses the same grouping and subject count as writeJson, but builds TagList entities in
        // memory instead of streaming JSON.
        MultiMap<RDFResource, Tag> validTagsCoreMap = buildSubjectToTagMultiMap(core);
        TagList replyList = new TagList();
        replyList.setResults(validTagsCoreMap.getMap().size());
        replyList.setSuccess(true);
        for (Map.Entry<RDFResource, Collection<Tag>> entry : validTagsCoreMap.getMap().entrySet()) {
            RDFResource subject = entry.getKey();
            Collection<Tag> tags = entry.getValue();
            SubjectTags subjectTags = new SubjectTags();
            subjectTags.setSubject(build(subject));
            subjectTags.setResults(BigInteger.valueOf(tags.size()));
            //create the associated rest objects
            for (Tag coreTag : tags) {
                subjectTags.getTag().add(build(coreTag));
            }
            replyList.getData().add(subjectTags);
        }
        return replyList;
    }

    @Deprecated
    public static TagList build(Collection<Tag> core, Collection<RDFResource> invalidSubjects) {
        // results from the core build is overwritten below with the final data size, so each
        // invalid subject adds one. Example: 2 core subjects plus 3 invalid subjects give results
        // 5. invalidSubjects must be non-null.
        TagList tags = build(core);
        for (RDFResource subject : invalidSubjects) {
            SubjectTags subjectTags = new SubjectTags();
            subjectTags.setSubject(build(subject));
            subjectTags.setResults(BigInteger.ZERO);
            tags.getData().add(subjectTags);
        }
        tags.setResults(tags.getData().size());
        return tags;
    }

    @Deprecated
    private static Thing build(RDFResource coreSubject) {
        Thing subject = new Thing();
        subject.setUri(coreSubject.getRDFUri());
        String dataSource = coreSubject.getRDFDataSource();
        if (dataSource != null && !dataSource.isEmpty()) {
            subject.setDataSource(dataSource);
        }
        return subject;
    }

    @Deprecated
    private static ETag build(Tag coreTag) {
        ETag tag = new ETag();
        tag.setPredicate(coreTag.getPredicate().getRDFUri());
        String altName = coreTag.getAltName();
        if (altName != null && !altName.isEmpty()) {
            tag.setAltName(altName);
        }
        // Passes null through when the tag has no ownership, leaving the entity's ownership unset.
        tag.setOwnership(build(coreTag.getOwnership()));
        tag.setObject(buildObject(coreTag));
        tag.setId(coreTag.getTagID());
        return tag;
    }

    @Deprecated
    private static com.lanvebex.i3dx.rest.tagentity.Ownership build(final com.lanvebex.i3dx.tag.Ownership coreOwnership) {
        if (coreOwnership == null) {
            return null;
        }
        com.lanvebex.i3dx.rest.tagentity.Ownership ownership = new com.lanvebex.i3dx.rest.tagentity.Ownership();
        ownership.setUser(coreOwnership.getOwner());
        ownership.setOrganization(coreOwnership.getOrganization());
        ownership.setProject(coreOwnership.getProject());
        return ownership;
    }

    @Deprecated
    private static com.lanvebex.i3dx.rest.tagentity.Object buildObject(Tag coreTag) {
        com.lanvebex.i3dx.rest.tagentity.Object restObject = new com.lanvebex.i3dx.rest.tagentity.Object();
        RDFLiteral coreLiteral = coreTag.getLiteral();
        if (coreLiteral != null) {
            restObject.setLiteral(coreLiteral.getLexicalForm());
            String literalType = coreLiteral.getDataTypeURI();
            if (literalType != null && !literalType.isEmpty()) {
                restObject.setLiteralType(literalType);
            }
        } else {
            RDFResource coreObject = coreTag.getObject();
            restObject.setUri(coreObject.getRDFUri());
            String objectDataSource = coreObject.getRDFDataSource();
            if (objectDataSource != null && !objectDataSource.isEmpty()) {
                restObject.setDataSource(objectDataSource);
            }
        }
        return restObject;
    }

    //******************************************************************
    //                          Internal class
    //******************************************************************
    private static class MultiMap<K, V> {

        /**
         * Each key maps to a LinkedList created on that key's first add, so no key ever has an
         * empty list.
         */
        private Map<K, Collection<V>> _map = new HashMap<>();

        public MultiMap() {
            super();

        }

        /**
         * Duplicate values are kept, so adding the same tag twice lists it twice under its key.
         */
        public void add(K key, V value) {
            Collection<V> valueCollection = _map.get(key);
            if (valueCollection == null) {
                valueCollection = new LinkedList<>();
                _map.put(key, valueCollection);
            }
            valueCollection.add(value);
        }

        /**
         * Returns the backing map itself rather than a copy; the callers here only iterate it.
         */
        public Map<K, Collection<V>> getMap() {
            return _map;
        }
    }
}

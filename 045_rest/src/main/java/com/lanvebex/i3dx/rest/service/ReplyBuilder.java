/*
 * Turns tag models into the reply body, either streamed straight to JSON or, through the
 * deprecated build methods, into tag entity objects. Both paths first group tags by subject
 * through the private MultiMap. They then emit one data entry per subject, holding its tags, a
 * per-subject tag count and a top-level count. writeJson also appends one empty entry per orphan
 * subject and, after those, one error entry per subject of the invalid tags.
 * buildJsonStreamingOutput defers writeJson until the JAX-RS runtime calls write with the response
 * stream.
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

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.stream.JsonGenerator;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ReplyBuilder {

  /**
   * Groups values under a key, keeping each key's values in the order they were added; keys rely
   * on equals and hashCode of K, so equal subjects share one list, and the key order seen through
   * getMap is HashMap order, not input order.
   */
  private static class MultiMap<K, V> {

    private Map<K, Collection<V>> _map = new HashMap<K, Collection<V>>();

    public void add(K key, V value) {
      Collection<V> values = _map.get(key);
      // The first value for a key creates its list, so no key ever maps to an empty list.
      if (values == null) {
        values = new LinkedList<V>();
        _map.put(key, values);
      }
      values.add(value);
    }

    /**
     * Returns the backing map itself, not a copy; callers here only iterate it.
     */
    public Map<K, Collection<V>> getMap() {
      return _map;
    }
  }

  /**
   * Captures the three collections by reference and writes nothing until write is called, so
   * changes made to them before then show in the output.
   */
  public static StreamingOutput buildJsonStreamingOutput(final Collection<Tag> coreTags,
      final Collection<Tag> invalidTags, final Collection<RDFResource> orphanSubjects) {
    return new StreamingOutput() {
      @Override
      public void write(final OutputStream stream) throws IOException, WebApplicationException {
        ReplyBuilder.writeJson(coreTags, invalidTags, orphanSubjects, stream);
      }
    };
  }

  /**
   * Writes one object with results, success and data, and closing the generator through
   * try-with-resources also closes the stream. results counts distinct subjects of coreTags plus
   * orphan subjects; for example, tags on subjects A, A and B plus one orphan give 3. Error
   * entries for invalid tags sit in data but are not counted. coreTags must be non-null, while
   * invalidTags and orphanSubjects may be null.
   */
  public static void writeJson(final Collection<Tag> coreTags, final Collection<Tag> invalidTags,
      final Collection<RDFResource> orphanSubjects, final OutputStream stream) {
    MultiMap<RDFResource, Tag> subject2Tags = buildSubjectToTagMultiMap(coreTags);

    try (JsonGenerator jgen = Json.createGenerator(stream)) {
      jgen.writeStartObject();

      int nbTotalRes = subject2Tags.getMap().size();

      if (orphanSubjects != null) {
        nbTotalRes += orphanSubjects.size();
      }

      // success is written as true here in every case; failed subjects are reported only inside
      // data.
      jgen.write("results", nbTotalRes);

      jgen.write("success", true);

      jgen.writeStartArray("data");
      for (Map.Entry<RDFResource, Collection<Tag>> m2tentryEntry : subject2Tags.getMap().entrySet()) {
        RDFResource subject = m2tentryEntry.getKey();
        Collection<Tag> tags = m2tentryEntry.getValue();

        jgen.writeStartObject();
        {
          jgen.write("subject", jbuild(subject));
          // The per-subject count is that subject's tag count, e.g. 2 for subject A in the example
          // above.
          jgen.write("results", tags.size());
          jgen.writeStartArray("tag");
          {
            for (Tag t : tags) {
              jgen.write(jbuild(t));
            }

          }
          jgen.writeEnd();
        }
        jgen.writeEnd();

      }

      // Orphan subjects get the same shape as tagged ones, with results 0 and an empty tag array.
      if (orphanSubjects != null && !orphanSubjects.isEmpty()) {
        for (RDFResource inexistantSubject : orphanSubjects) {
          jgen.writeStartObject();
          {
            jgen.write("subject", jbuild(inexistantSubject));
            jgen.write("results", 0);
            jgen.writeStartArray("tag");
            jgen.writeEnd();
          }
          jgen.writeEnd();
        }
      }

      // Error entries go into the still-open data array, so this call must come before the
      // writeEnd that closes it.
      if (invalidTags != null && !invalidTags.isEmpty()) {
        writeJsonErrorInDataArray(invalidTags, jgen);
      }

      // Closes the data array; the following writeEnd closes the root object.
      jgen.writeEnd();


      jgen.writeEnd();
    }


  }


  /**
   * Expects jgen to be inside an open array. Invalid tags are grouped by subject, so each subject
   * yields one entry with error code 1, however many tags named it; the tags themselves are not
   * written.
   */
  public static void writeJsonErrorInDataArray(Collection<Tag> invalidTags, JsonGenerator jgen) {
    MultiMap<RDFResource, Tag> invalidSubject2Tags = buildSubjectToTagMultiMap(invalidTags);
    for (Map.Entry<RDFResource, Collection<Tag>> entry : invalidSubject2Tags.getMap().entrySet()) {
      RDFResource inexistentSubject = entry.getKey();

      jgen.writeStartObject();
      {
        jgen.write("subject", jbuild(inexistentSubject));
        jgen.writeStartObject("error");
        {
          jgen.write("code", "1");
          jgen.write("msg", "Subject not found");
        }
        jgen.writeEnd();
      }
      jgen.writeEnd();
    }
  }

  /**
   * Groups tags by getSubject; a null collection throws NullPointerException at the loop.
   */
  private static MultiMap<RDFResource, Tag> buildSubjectToTagMultiMap(final Collection<Tag> coreTags) {
    MultiMap<RDFResource, Tag> subject2Tags = new MultiMap<RDFResource, Tag>();
    for (Tag t : coreTags) {
      subject2Tags.add(t.getSubject(), t);
    }
    return subject2Tags;
  }

  /**
   * dataSource appears only when non-empty, while uri is always added, and JSON-P add throws
   * NullPointerException on a null value.
   */
  private static JsonObject jbuild(RDFResource inexistantSubject) {
    JsonObjectBuilder subjectBuilder = Json.createObjectBuilder();
    subjectBuilder.add("uri", inexistantSubject.getRDFUri());
    String dataSource = inexistantSubject.getRDFDataSource();
    if (dataSource != null && !dataSource.isEmpty()) {
      subjectBuilder.add("dataSource", dataSource);
    }
    return subjectBuilder.build();
  }

  /**
   * The tag object holds predicate, optional altName, optional ownership, object and id.
   */
  private static JsonObject jbuild(Tag tag) {
    JsonObjectBuilder tagBuilder = Json.createObjectBuilder();

    tagBuilder.add("predicate", tag.getPredicate().getRDFUri());

    String altName = tag.getAltName();
    if (altName != null && !altName.isEmpty()) {
      tagBuilder.add("altName", altName);
    }

    JsonObject ownership = jbuild(tag.getOwnership());
    // Tags without ownership omit the key rather than writing JSON null.
    if (ownership != null) {
      tagBuilder.add("ownership", ownership);
    }

    tagBuilder.add("object", jbuildObject(tag));

    tagBuilder.add("id", tag.getTagID());
    return tagBuilder.build();
  }

  /**
   * Returns null when there is no ownership, so the caller can drop the key; the three fields are
   * added as they are, so a null one makes add throw.
   */
  private static JsonObject jbuild(final Ownership ownership) {
    if (ownership == null) {
      return null;
    } else {
      JsonObjectBuilder ownershipBuilder = Json.createObjectBuilder();
      ownershipBuilder.add("user", ownership.getOwner());
      ownershipBuilder.add("organization", ownership.getOrganization());
      ownershipBuilder.add("project", ownership.getProject());
      return ownershipBuilder.build();
    }
  }

  /**
   * A literal wins over a resource: when getLiteral is non-null, the object becomes literal plus
   * an optional literalType and getObject is never read. Otherwise the resource supplies uri and
   * an optional dataSource.
   */
  private static JsonObject jbuildObject(Tag tag) {
    JsonObjectBuilder objectBuilder = Json.createObjectBuilder();

    RDFLiteral lit = tag.getLiteral();
    if (lit != null) {
      objectBuilder.add("literal", lit.getLexicalForm());
      String litType = lit.getDataTypeURI();
      if (litType != null && !litType.isEmpty()) {
        objectBuilder.add("literalType", litType);
      }
    } else {
      RDFResource obj = tag.getObject();
      objectBuilder.add("uri", obj.getRDFUri());
      String objDS = obj.getRDFDataSource();
      if (objDS != null && !objDS.isEmpty()) {
        objectBuilder.add("dataSource", objDS);
      }
    }
    return objectBuilder.build();
  }

  /**
   * Convert tag models to tag entities
   * @see {@link ReplyBuilder#writeJson(Collection, Collection, Collection, OutputStream)} 
   * @see {@link com.lanvebex.i3dx.rest.tagentity tag entities} 
   */
  @Deprecated
  public static TagList build(final Collection<Tag> tags) {
    // Same grouping and counts as writeJson, but the entity tree is built in memory; results is
    // the number of distinct subjects.
    MultiMap<RDFResource, Tag> subject2Tags = buildSubjectToTagMultiMap(tags);

    TagList ret = new TagList();

    ret.setResults(subject2Tags.getMap().size());
    ret.setSuccess(true);

    for (Map.Entry<RDFResource, Collection<Tag>> m2tentryEntry : subject2Tags.getMap().entrySet()) {
      RDFResource subject = m2tentryEntry.getKey();
      Collection<Tag> tags2 = m2tentryEntry.getValue();
      SubjectTags subjectTags = new SubjectTags();
      subjectTags.setSubject(build(subject));
      // The entity stores the per-subject count as a BigInteger.
      subjectTags.setResults(BigInteger.valueOf(tags2.size()));
      for (Tag t : tags2) {
        subjectTags.getTag().add(build(t));
      }
      ret.getData().add(subjectTags);

    }

    return ret;
  }

  /**
   * Convert tag models + orphan subjects to tag entities
   * @see {@link ReplyBuilder#writeJson(Collection, Collection, Collection, OutputStream)} 
   * @see {@link com.lanvebex.i3dx.rest.tagentity tag entities} 
   * @param orphanSubjects Subjects without tag
   */
  @Deprecated
  public static TagList build(final Collection<Tag> tags, final Collection<RDFResource> orphanSubjects) {
    // Orphans are appended after the grouped subjects with no tags and a zero count;
    // orphanSubjects must be non-null.
    TagList ret = ReplyBuilder.build(tags);

    for (RDFResource inexistantSubject : orphanSubjects) {
      SubjectTags subjectTags = new SubjectTags();
      subjectTags.setSubject(build(inexistantSubject));
      subjectTags.setResults(BigInteger.ZERO);
      ret.getData().add(subjectTags);
    }

    // Recounts from the data list, e.g. two grouped subjects plus one orphan give 3, matching the
    // streaming count.
    ret.setResults(ret.getData().size());

    return ret;
  }

  /**
   * Convert model thing to entity thing
   * @see {@link ReplyBuilder#writeJson(Collection, Collection, Collection, OutputStream)} 
   * @see {@link com.lanvebex.i3dx.rest.tagentity tag entities} 
   */
  @Deprecated
  private static Thing build(final RDFResource inexistantSubject) {
    Thing ret = new Thing();
    ret.setUri(inexistantSubject.getRDFUri());
    String dataSource = inexistantSubject.getRDFDataSource();
    if (dataSource != null && !dataSource.isEmpty()) {
      ret.setDataSource(dataSource);
    }
    return ret;
  }

  /**
   * Convert model tag to entity tag
   * @see {@link ReplyBuilder#writeJson(Collection, Collection, Collection, OutputStream)} 
   * @see {@link com.lanvebex.i3dx.rest.tagentity tag entities} 
   */
  @Deprecated
  private static ETag build(Tag tag) {
    ETag ret = new ETag();
    ret.setPredicate(tag.getPredicate().getRDFUri());

    String altName = tag.getAltName();
    if (altName != null && !altName.isEmpty()) {
      ret.setAltName(altName);
    }

    // Passes null through when the tag has no ownership.
    ret.setOwnership(build(tag.getOwnership()));

    ret.setObject(buildObject(tag));
    ret.setId(tag.getTagID());
    return ret;
  }

  /**
   * Convert model Ownership to tag entity
   * @see {@link ReplyBuilder#writeJson(Collection, Collection, Collection, OutputStream)} 
   * @see {@link com.lanvebex.i3dx.rest.tagentity tag entities} 
   */
  @Deprecated
  private static com.lanvebex.i3dx.rest.tagentity.Ownership build(final Ownership ownership) {
    if (ownership == null) {
      return null;
    } else {
      com.lanvebex.i3dx.rest.tagentity.Ownership ret = new com.lanvebex.i3dx.rest.tagentity.Ownership();
      ret.setUser(ownership.getOwner());
      ret.setOrganization(ownership.getOrganization());
      ret.setProject(ownership.getProject());
      return ret;
    }
  }

  /**
   * Convert model object to entity object
   * @see {@link ReplyBuilder#writeJson(Collection, Collection, Collection, OutputStream)} 
   * @see {@link com.lanvebex.i3dx.rest.tagentity tag entities} 
   */
  @Deprecated
  private static com.lanvebex.i3dx.rest.tagentity.Object buildObject(Tag tag) {
    // Same rule as jbuildObject: a literal takes priority and the resource is read only when there
    // is no literal.
    com.lanvebex.i3dx.rest.tagentity.Object ret = new com.lanvebex.i3dx.rest.tagentity.Object();

    RDFLiteral lit = tag.getLiteral();
    if (lit != null) {
      ret.setLiteral(lit.getLexicalForm());
      String litType = lit.getDataTypeURI();
      if (litType != null && !litType.isEmpty()) {
        ret.setLiteralType(litType);
      }
    } else {
      RDFResource obj = tag.getObject();
      ret.setUri(obj.getRDFUri());
      String objDS = obj.getRDFDataSource();
      if (objDS != null && !objDS.isEmpty()) {
        ret.setDataSource(objDS);
      }
    }

    return ret;
  }

}

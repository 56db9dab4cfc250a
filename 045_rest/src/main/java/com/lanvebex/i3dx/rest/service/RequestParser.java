/*
 * Reads JSON request bodies that carry a top-level tag array, turning them into query filters or
 * tag models. unmarshalFilters maps each array element to one TagFilter and trims every string it
 * copies. unmarshallTags expands each element into one Tag per listed subject, all sharing that
 * element's predicate, object, ownership and altName. Keys the code does not read are ignored, and
 * a missing tag array makes both methods fail with NullPointerException.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.i3dx.tag.InconsistentTagFilterException;
import com.lanvebex.i3dx.tag.Ownership;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFPredicate;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.Tag;
import com.lanvebex.i3dx.tag.TagFilter;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.DatatypeConverter;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class RequestParser {

  /**
   * Returns filters in array order. An InconsistentTagFilterException from a setter becomes 400
   * Bad Request, while other failures, such as a non-object element or an unparsable date,
   * propagate unchanged.
   */
  static List<TagFilter> unmarshalFilters(final Reader reader) {
    try {
      JsonReader jreader = Json.createReader(reader);
      JsonObject root = jreader.readObject();
      JsonArray tags = root.getJsonArray("tag");

      List<TagFilter> filters = new ArrayList<TagFilter>(tags.size());
      for (jakarta.json.JsonObject tag : tags.getValuesAs(jakarta.json.JsonObject.class)) {
        TagFilter filter = new TagFilter();

        // Each subject entry is read as a single criterion, checked in the order uri,
        // subjectModifiedBefore, subjectModifiedAfter; the first key present wins, so an entry
        // holding both uri and subjectModifiedBefore only adds the URI.
        JsonArray subjects = tag.getJsonArray("subject");
        if (subjects != null) {
          // A set, so repeated URIs collapse after trimming, e.g. " a " and "a" both become one
          // entry.
          Set<String> subjectURIs = new HashSet<String>(subjects.size());
          for (jakarta.json.JsonObject subject : subjects.getValuesAs(jakarta.json.JsonObject.class)) {
            String subjectUri = subject.getString("uri", null);            
            if (subjectUri != null) {
              subjectURIs.add(subjectUri.trim());
              continue;
            }
            
            final String subjectModifiedBefore = subject.getString("subjectModifiedBefore",null);
            if(subjectModifiedBefore!=null) {
              // Parses an xsd:dateTime lexical form; since the setter runs once per entry, a later
              // entry of the same kind overwrites an earlier one.
              final Calendar modificationDate = DatatypeConverter.parseDateTime(subjectModifiedBefore.trim());
              filter.setSubjectModifiedBefore(modificationDate.getTime());
              continue;
            }
            
            final String subjectModifiedAfter = subject.getString("subjectModifiedAfter",null);
            if (subjectModifiedAfter != null) {
              final Calendar modificationDate = DatatypeConverter.parseDateTime(subjectModifiedAfter.trim());
              filter.setSubjectModifiedAfter(modificationDate.getTime());
              continue;
            }
            
          }
          // An empty set is never passed, so a subject list holding only date bounds leaves the
          // URI criterion unset.
          if (!subjectURIs.isEmpty()) {
            filter.setSubjectURIs(subjectURIs);
          }
        }

        String predicate = tag.getString("predicate", null);
        if (predicate != null) {
          filter.setPredicateURI(predicate.trim());
        }

        String altName = tag.getString("altName", null);
        if (altName != null) {
          filter.setAltName(altName.trim());
        }

        jakarta.json.JsonObject ownership = tag.getJsonObject("ownership");
        if (ownership != null) {
          String user = ownership.getString("user", null);
          if (user != null) {
            filter.setOwner(user.trim());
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

        jakarta.json.JsonObject object = tag.getJsonObject("object");
        // dataSource is read only when a uri is given, but literal is read independently, so an
        // object holding both uri and literal sets both criteria.
        if (object != null) {
          String objectURI = object.getString("uri", null);
          if (objectURI != null) {
            filter.setObjectURI(objectURI.trim());

            String objectDataSource = object.getString("dataSource", null);
            if (objectDataSource != null) {
              filter.setObjectDataSource(objectDataSource.trim());
            }
          }

          String literalValue = object.getString("literal", null);
          if (literalValue != null) {
            filter.setLiteralValue(literalValue.trim());
          }
        }

        filters.add(filter);
      }
      return filters;
    } catch (InconsistentTagFilterException e) {
      throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
    }
  }

  /**
   * Stricter than unmarshalFilters: it needs predicate, object and subject, a uri in each subject
   * and a user in any ownership. JSON-P getString without a default throws when the key is absent,
   * and a missing object or subject array throws NullPointerException. Tag ids are passed as null.
   */
  static List<Tag> unmarshallTags(final Reader reader) {
    JsonReader jreader = Json.createReader(reader);
    JsonObject root = jreader.readObject();
    JsonArray tags = root.getJsonArray("tag");

    List<Tag> coreTags = new ArrayList<Tag>(tags.size());

    for (jakarta.json.JsonObject tag : tags.getValuesAs(jakarta.json.JsonObject.class)) {

      String predicateURI = tag.getString("predicate");
      if(null != predicateURI) {
        predicateURI = predicateURI.trim();
      }
      // One predicate instance is shared by all tags built from this element.
      RDFPredicate predicate = new RDFPredicate(predicateURI);

      String altName = tag.getString("altName", null);
      if(null != altName) {
        altName = altName.trim();
      }

      JsonObject ownership = tag.getJsonObject("ownership");
      Ownership tagOwnership;
      if (ownership == null) {
        tagOwnership = null;
      } else {
        tagOwnership = new Ownership(ownership.getString("user"),
            ownership.getString("organization", null),
            ownership.getString("project", null));
      }

      JsonArray subjects = tag.getJsonArray("subject");
      JsonObject object = tag.getJsonObject("object");
      // A uri makes the object a resource and takes priority; without one, a literal is required.
      String objectURI = object.getString("uri", null);
      if (objectURI != null) {
        objectURI = objectURI.trim();
        String objectDataSource = object.getString("dataSource",null);
        if(null != objectDataSource) {
          objectDataSource = objectDataSource.trim();
        }
        RDFResource objectRes = new RDFResource(objectURI, objectDataSource);
        // One tag per subject, e.g. two subjects and one object give two tags with the same
        // predicate, object and ownership.
        for (JsonObject subject : subjects.getValuesAs(JsonObject.class)) {
          {
            String subjectURI = subject.getString("uri");
            if(null != subjectURI) {
              subjectURI = subjectURI.trim();
            }
            
            String subjectDataSource = subject.getString("dataSource", null);
            if (null != subjectDataSource) {
              subjectDataSource = subjectDataSource.trim();
            }
            
            RDFResource subjectRes = new RDFResource(subjectURI, subjectDataSource);
            coreTags.add(new Tag(subjectRes, predicate, objectRes, tagOwnership, altName, null));
          }
        }
      } else {
        String literalValue = object.getString("literal");
        if(null != literalValue) {
          literalValue = literalValue.trim();
        }
        String literalType = object.getString("literalType", null);
        if(null != literalType) {
          literalType = literalType.trim();
        }
        RDFLiteral literal;

        // Without literalType, the single-argument RDFLiteral constructor is used and the type is
        // left to that class.
        if (literalType != null) {
          literal = new RDFLiteral(literalValue, literalType);
        } else {
          literal = new RDFLiteral(literalValue);
        }

        for (JsonObject subject : subjects.getValuesAs(JsonObject.class)) {
          {
            String subjectURI = subject.getString("uri");
            if(null != subjectURI) {
              subjectURI = subjectURI.trim();
            }
            String subjectDataSource = subject.getString("dataSource", null);
            if (null != subjectDataSource) {
              subjectDataSource = subjectDataSource.trim();
            }
            RDFResource subjectRes = new RDFResource(subjectURI, subjectDataSource);
            coreTags.add(new Tag(subjectRes, predicate, literal, tagOwnership, altName, null));
          }
        }
      }
    };
    return coreTags;
  }
}

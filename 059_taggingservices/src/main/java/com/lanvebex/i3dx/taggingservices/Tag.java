/*
 * Holds the fields shared by every kind of tag: an identifier, ownership (owner, organization,
 * project), the subject resource (URI, data source, alternative name), the predicate URI and the
 * tag's own alternative name. Subclasses add what the predicate points to, and the getters return
 * the stored values as they are.
 */
package com.lanvebex.i3dx.taggingservices;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Superclass for the various types of tagging
 *
 */
public abstract class Tag {
  private final XLogger _logger = XLoggerFactory.getXLogger(this.getClass());

  /**
   * These are protected and not final, so subclasses could reassign them; in the shown code only
   * the constructor sets them.
   */
  protected String tagID, subjectURI, subjectDataSource, subjectAltName, predicateURI, altName;

  /**
   * The ownership values are final and fixed when the tag is constructed.
   */
  protected final String owner, organization, project;

  /**
   * Stores each argument as given, with no null checks, so any of these may be null and the
   * matching getter then returns null.
   */
  protected Tag(final String tagId, final String owner, final String organization, final String project, final String subjectURI, final String subjectDataSource,
      final String subjectAltName, final String predicateURI,
      final String altName) {
    this.tagID = tagId;
    this.owner = owner;
    this.organization = organization;
    this.project = project;

    this.subjectURI = subjectURI;
    this.subjectDataSource = subjectDataSource;
    this.subjectAltName = subjectAltName;

    this.predicateURI = predicateURI;
    this.altName = altName;
  }

  /**
   * @return the tagID
   */
  public String getTagId() {
    return tagID;
  }

  /**
   * @return the subjectURI
   */
  public String getSubjectURI() {
    return subjectURI;
  }

  /**
   * @return the subjectDataSource
   */
  public String getSubjectDataSource() {
    return subjectDataSource;
  }

  /**
   * @return the subjectAltName
   */
  public String getSubjectAltName() {
    return subjectAltName;
  }

  /**
   * @return the predicateURI
   */
  public String getPredicateURI() {
    return predicateURI;
  }

  /**
   * @return the altName
   */
  public String getAltName() {
    return altName;
  }

  /**
   * @return the owner
   */
  public String getOwner() {
    return owner;
  }

  /**
   * @return the organization
   */
  public String getOrganization() {
    return organization;
  }

  /**
   * @return the project
   */
  public String getProject() {
    return project;
  }

}

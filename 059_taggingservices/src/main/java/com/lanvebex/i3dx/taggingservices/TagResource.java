/*
 * A tag whose predicate points to another resource, the object, which is identified by URI, data
 * source and alternative name. These sit alongside the subject and ownership fields inherited from
 * Tag, and the object fields are final and set only by the constructor.
 */
package com.lanvebex.i3dx.taggingservices;

/**
 * Object representing a tag toward a resource
 *
 */
public final class TagResource extends Tag {

  private final String objectURI;

  private final String objectDataSource;

  private final String objectAltName;

  /**
   * The object's URI, data source and alternative name follow the common Tag arguments;
   * TagServices fills them from the search result's object when the tag has no literal.
   */
  public TagResource(final String tagId, final String owner, final String organization, final String project, final String subjectURI, final String subjectDataSource,
      final String subjectAltName, final String predicateURI,
      final String altName, final String objectURI, final String objectDataSource, final String objectAltName) {
    super(tagId, owner, organization, project, subjectURI, subjectDataSource, subjectAltName, predicateURI, altName);
    this.objectURI = objectURI;
    this.objectDataSource = objectDataSource;
    this.objectAltName = objectAltName;
  }

  /**
   * @return the objectURI
   */
  public String getObjectURI() {
    return objectURI;
  }

  /**
   * @return the objectDataSource
   */
  public String getObjectDataSource() {
    return objectDataSource;
  }

  /**
   * @return the objectAltName
   */
  public String getObjectAltName() {
    return objectAltName;
  }
}

/*
 * A tag whose predicate points to a literal value rather than a resource. The literal is described
 * by its lexical form, datatype URI and language suffix, on top of the common Tag fields. The
 * three literal fields are final and can only be read through the getters.
 */
package com.lanvebex.i3dx.taggingservices;

/**
 * Object representing a tag toward a literal value
 *
 */
public final class TagLiteral extends Tag {

  private final String literalLanguageSuffix;

  private final String literalDatatypeURI;

  private final String literalLexicalForm;

  /**
   * The last three parameters come in the order lexical form, datatype URI, language suffix, which
   * is the reverse of the field declarations; TagServices passes them in this order from the
   * search result's literal.
   */
  public TagLiteral(final String tagId, final String owner, final String organization, final String project, final String subjectURI, final String subjectDataSource,
      final String subjectAltName, final String predicateURI,
      final String altName, final String literalLexicalForm, final String literalDatatypeURI, final String literalLanguageSuffix) {

    super(tagId, owner, organization, project, subjectURI, subjectDataSource, subjectAltName, predicateURI, altName);

    this.literalLexicalForm = literalLexicalForm;
    this.literalDatatypeURI = literalDatatypeURI;
    this.literalLanguageSuffix = literalLanguageSuffix;
  }

  /**
   * @return the literalLanguageSuffix
   */
  public String getLiteralLanguageSuffix() {
    return literalLanguageSuffix;
  }

  /**
   * @return the literalDatatypeURI
   */
  public String getLiteralDatatypeURI() {
    return literalDatatypeURI;
  }

  /**
   * @return the literalLexicalForm
   */
  public String getLiteralLexicalForm() {
    return literalLexicalForm;
  }

}

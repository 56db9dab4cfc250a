/*
 * Searches the tag manager for tags matching optional criteria and converts each result into this
 * package's TagResource or TagLiteral. The single method checks the context, then rejects a
 * request whose seven filter values are all null. It copies the non-null values into a TagFilter,
 * builds the result-type list, runs the search and maps the results in the order they are
 * returned. The only shared state is the static logger.
 */
package com.lanvebex.i3dx.taggingservices;

import com.lanvebex.i3dx.tag.Ownership;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFPredicate;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.TagFilter;
import com.lanvebex.i3dx.tag.TagManager;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This java class is used to manage several operations in tag manager.
 */
//TODO need to be refactored with the errors
public final class TagServices {

  private static final XLogger _logger = XLoggerFactory.getXLogger(TagServices.class);

  /**
   * Returns null rather than throwing when the context is null or the request is void; a
   * MatrixException from the search is logged and then rethrown.
   */
  public List<Tag> getExplicitTags(final Context context, final String subjectURI, final String subjectDataSource, final String predicateURI, final String altName,
      final String owner, final String project, final String organization, final String resultType,
      final boolean isIncludeResultType, final short searchMode) throws MatrixException {
    if (context == null) {
      _logger.error("Context is null");
      return null;// TODO need to raise an exception
    }
    try {

      // resultType, isIncludeResultType and searchMode are not part of this check, so a call with
      // a result type given and all seven filter values null still returns null.
      if (subjectURI == null && subjectDataSource == null && predicateURI == null && altName == null && owner == null && project == null && organization == null) {
        _logger.warn("Void request received, returning error code 400");
        return null;// TODO need to return code
      }

      // Only non-null arguments are set on the filter, so a null argument leaves that criterion
      // unconstrained.
      TagFilter filter = new TagFilter();

      if (subjectURI != null) {
        filter.setSubjectURI(subjectURI);
      }

      if (subjectDataSource != null) {
        filter.setSubjectDataSource(subjectDataSource);
      }

      if (predicateURI != null) {
        filter.setPredicateURI(predicateURI);
      }

      if (altName != null) {
        filter.setAltName(altName);
      }

      if (owner != null) {
        filter.setOwner(owner);
      }

      if (project != null) {
        filter.setProject(project);
      }

      if (organization != null) {
        filter.setOrganization(organization);
      }
      // a leading "-" excludes the result type instead of including it
      StringList stringResultType = new StringList();
      // With a null resultType the list stays empty and isIncludeResultType has no effect.
      if (resultType != null) {
        if (isIncludeResultType) {
          stringResultType.add(resultType);
        } else {
          stringResultType.add("-" + resultType);
        }
      }

      List<com.lanvebex.i3dx.tag.Tag> searchForTags = TagManager.searchForTags(context, filter, searchMode, stringResultType);

      List<Tag> tagList = new ArrayList<Tag>(searchForTags.size());

      for (com.lanvebex.i3dx.tag.Tag currentTag : searchForTags) {
        RDFResource subject = currentTag.getSubject();
        RDFPredicate predicate = currentTag.getPredicate();
        Ownership tagOwner = currentTag.getOwnership();
        RDFResource object = currentTag.getObject();
        RDFLiteral literal = currentTag.getLiteral();

        // A missing literal is taken to mean the tag points to a resource, so the object is read;
        // otherwise the literal's values are used and the object is not consulted.
        if (null == literal) {
          _logger.debug("Tag on Resource");
          tagList.add(new TagResource(currentTag.getTagID(), tagOwner.getOwner(), tagOwner.getOrganization(), tagOwner.getProject(), subject.getRDFUri(),
              subject.getRDFDataSource(),
              subject.getRDFAltName(), predicate.getRDFUri(), currentTag.getAltName(), object.getRDFUri(), object.getRDFDataSource(),
              object.getRDFAltName()));
        } else {
          _logger.debug("Tag on Literal");
          tagList.add(new TagLiteral(currentTag.getTagID(), tagOwner.getOwner(), tagOwner.getOrganization(), tagOwner.getProject(), subject.getRDFUri(),
              subject.getRDFDataSource(),
              subject.getRDFAltName(), predicate.getRDFUri(), currentTag.getAltName(), literal.getLexicalForm(), literal.getDataTypeURI(),
              literal.getLanguageSuffix()));
        }
      }
      return tagList;
    } catch (MatrixException matEx) {
      _logger.catching(matEx);

      // Only MatrixException is logged here; any other exception propagates without being logged.
      throw matEx;
      // TODO throw exception to handle in the implementation
    }
  }
}

/*
 * Converts REST input entities into tag-model objects. build turns one InputTag into one Tag per
 * non-null subject. Every such Tag shares the same predicate, ownership, object and alternate
 * name. buildTagCriteria copies each non-null criteria field onto a TagFilter. The remaining
 * helpers convert single entities and are used by these two.
 */
package com.lanvebex.i3dx.rest.service;

import com.lanvebex.i3dx.rest.tagentity.InputTag;
import com.lanvebex.i3dx.rest.tagentity.TagCriteria;
import com.lanvebex.i3dx.rest.tagentity.Thing;
import com.lanvebex.i3dx.rest.tagentity.ThingCriterion;
import com.lanvebex.i3dx.tag.Ownership;
import com.lanvebex.i3dx.tag.RDFLiteral;
import com.lanvebex.i3dx.tag.RDFPredicate;
import com.lanvebex.i3dx.tag.RDFResource;
import com.lanvebex.i3dx.tag.Tag;
import com.lanvebex.i3dx.tag.TagFilter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;

@Deprecated
class CreateQueryBuilder {

	public static List<Tag> build(InputTag inputTag) {
		List<Tag> tags = new ArrayList<Tag>() ;

		List<Thing> subjects = inputTag.getSubject();
		RDFPredicate predicate = new RDFPredicate(inputTag.getPredicate());
		// This is null when the input carries no ownership.
		Ownership ownership = build(inputTag.getOwnership()) ;
		com.lanvebex.i3dx.rest.tagentity.Object object = inputTag.getObject() ;
		Tag tag = null ;
		String literal = object.getLiteral();
		// Null subjects are skipped, so the subject list [A, null, B] yields two tags.
		for (int index = 0, size = subjects.size(); index < size; index++) {
			Thing subject = subjects.get(index) ;
			if ( null != subject )
			{
				RDFResource subjectResource = build(subject);
				// A null or empty literal makes the object a resource built from its URI and data
				// source. Otherwise the object becomes a literal, typed when a literal type is
				// given.
				if ((null== literal) || literal.isEmpty()) {
					RDFResource objectResource = buildResource(object) ;
					tag = new Tag(subjectResource, predicate, objectResource, ownership, inputTag.getAltName(), null);
				} else {
					RDFLiteral objectLiteral = buildLiteral(object) ;
					tag = new Tag(subjectResource, predicate, objectLiteral, ownership, inputTag.getAltName(), null);
				}
				tags.add(tag) ;
			}
		}
		return tags;
	}

	/**
	 * Any exception inside the body, such as from a null subject list, makes this return null
	 * instead of a filter, so callers must check for null.
	 */
	public static TagFilter buildTagCriteria(TagCriteria tagCriteria) {
		TagFilter filter  = new TagFilter();
		
		try {
			com.lanvebex.i3dx.rest.tagentity.Object obj = tagCriteria.getObject();

			// Fields are set only when non-null, so unset criteria leave the filter's defaults in
			// place.
			if ( null != obj ) 
			{
				String attrString = obj.getDataSource();
				if (null != attrString) {
					filter.setObjectDataSource(attrString);
				}
				attrString = obj.getLiteral();
				if (null != attrString) {
					filter.setLiteralValue(attrString);
				}
				attrString = obj.getUri();
				if (null != attrString) {
					filter.setObjectURI(attrString);
				}
			}
			
			String attrString = tagCriteria.getPredicate();
			if (null != attrString) {
				filter.setPredicateURI(attrString);
			}
			attrString = tagCriteria.getAltName() ;
			if  (null != attrString) {
				filter.setAltName(attrString);
			}
			
			Ownership owner = build(tagCriteria.getOwnership());
			if ( null != owner )
			{
				attrString = owner.getOwner();
				if (null != attrString) {
					filter.setOwner(attrString);
				}
				attrString = owner.getOrganization();
				if (null != attrString) {
					filter.setOrganization(attrString);
				}
				attrString = owner.getProject();
				if (null != attrString) {
					filter.setProject(attrString);
				}
			}
			
			List<ThingCriterion> listCriterion = tagCriteria.getSubject();
			Set<String> datasets = new HashSet<String>();
			// Subject URIs from all criteria are merged into one set, so duplicates collapse. The
			// date bounds are overwritten on each pass, so if two criteria both set
			// modifiedBefore, the second criterion's date is kept.
			for (ThingCriterion criterion : listCriterion) {

					attrString = criterion.getUri();
					if (attrString != null) {
						datasets.add(attrString);
					}
					XMLGregorianCalendar calDate = criterion.getSubjectModifiedBefore();
					if (calDate != null) {
						filter.setSubjectModifiedBefore(calDate.toGregorianCalendar().getTime());
					}
					calDate = criterion.getSubjectModifiedAfter();
					if (calDate != null) {
						filter.setSubjectModifiedAfter(calDate.toGregorianCalendar().getTime());
					}

				}
			// The subject URI filter is set only when at least one criterion supplied a URI.
			if (!datasets.isEmpty()) {
				filter.setSubjectURIs(datasets);
			}
		} catch (Exception e) {
			return null ;
		}
		
		return filter ;
	}
	
	public static RDFResource build(Thing subject) {
		return new RDFResource(subject.getUri(), subject.getDataSource());
	}
	
	public static Ownership build(com.lanvebex.i3dx.rest.tagentity.Ownership owner) {
		// Returning null lets callers tell that no ownership was supplied.
		if ( null == owner ) return null ;
		return new Ownership(owner.getUser(), owner.getOrganization(), owner.getProject());
	}
	
	public static RDFLiteral buildLiteral(com.lanvebex.i3dx.rest.tagentity.Object obj) {
		RDFLiteral ret = null ;
		String literalType = obj.getLiteralType();
		// An empty literal type is treated like a missing one and gives an untyped literal.
		if ((null == literalType) || literalType.isEmpty()) {
			ret = new RDFLiteral(obj.getLiteral()) ;
		} else {
			ret = new RDFLiteral(obj.getLiteral(), literalType) ;
		}
		return ret;
	}
	
	public static RDFResource buildResource(com.lanvebex.i3dx.rest.tagentity.Object obj) {
		return new RDFResource(obj.getUri(), obj.getDataSource()) ;
	}

}

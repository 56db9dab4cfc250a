/*
 * Represents one tagging statement: a subject resource linked by a predicate either to an object
 * resource or to a literal, plus ownership, an alternative name and an ID. Each constructor fills
 * one of object and literal and sets the other to null. Equality and hashing rest on the subject,
 * predicate, object and literal. Ownership and the alternative name are ignored, and the ID can
 * only make two tags unequal.
 */
package com.lanvebex.i3dx.tag;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public final class Tag {
	private static final XLogger _logger = XLoggerFactory.getXLogger(Tag.class.getName());
	private final RDFResource subject;
	private final RDFPredicate predicate;
	private final RDFResource object;
	private final RDFLiteral literal;
	private final Ownership ownership;
	private final String altName;
	/**
	 * This is the only field that can change after construction, through the package-private
	 * setTagID.
	 */
	private String tagID;
	
	public Tag(RDFResource subject, RDFPredicate predicate, RDFResource object, Ownership ownership, String altName, String id) {
		super();
		this.subject = subject;
		this.predicate = predicate;
		this.object = object;
		this.literal = null;
		this.ownership = ownership;
		this.altName = altName;		
		this.tagID = id;
	}
	
	public Tag(RDFResource subject, RDFPredicate predicate, RDFLiteral literal ,Ownership ownership, String altName, String id) {
		super();
		this.subject = subject;
		this.predicate = predicate;
		this.object = null;
		this.literal = literal;
		this.ownership = ownership;
		this.altName = altName;		
		this.tagID = id;
	}
	
	public RDFResource getSubject() {
		return subject;
	}
	public RDFPredicate getPredicate() {
		return predicate;
	}
	public RDFResource getObject() {
		return object;
	}
	public RDFLiteral getLiteral() {
		return literal;
	}

	public Ownership getOwnership() {
		return ownership;
	}
	
	public String getAltName() {
		return altName;
	}

	public String getTagID() {
		return tagID;
	}
	
	/**
	 * Changing the ID can change the result of equals but not of hashCode, which never reads the
	 * ID.
	 */
	void setTagID(String id) {
		this.tagID = id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The ID is left out here because equals skips it when either tag lacks one. Tags that are
		// equal under equals therefore always share a hash.
		result = prime * result + ((literal == null) ? 0 : literal.hashCode());
		result = prime * result + ((object == null) ? 0 : object.hashCode());
		result = prime * result + ((predicate == null) ? 0 : predicate.hashCode());
		result = prime * result + ((subject == null) ? 0 : subject.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Tag other = (Tag) obj;
		
		// Tag IDs are only compared when both tags have one
		if (null != this.tagID && null != other.getTagID()) {
			// For example, tags with IDs "a" and "b" differ even if their triples match, while a
			// tag with ID "a" equals an otherwise identical tag whose ID is null.
			if (!this.tagID.equals(other.getTagID())) {
				return false;
			}
		}
		
		// Subject and object use RDFResource.equals, so only their URIs matter. Differences in
		// data source or alternative name go unnoticed.
		if (subject == null) {
			if (other.subject != null) {
				_logger.debug ("Subjects are different (this.subject is null)");
				return false;
			}	
		} else if (!subject.equals(other.subject)) {
			_logger.debug ("Subjects are different");
			return false;
		}

		if (predicate == null) {
			if (other.predicate != null) {
				_logger.debug ("Predicates are different (this.predicate is null)");
				return false;
			}	
		} else if (!predicate.equals(other.predicate)) {
			_logger.debug ("Predicates are different");
			return false;
		}
		
		// Each constructor nulls the field it does not set. A tag built with an object resource
		// and one built with a literal are therefore unequal here or at the object check, unless
		// the value passed in was null.
		if (literal == null) {
			if (other.literal != null) {
				_logger.debug ("Literals are different (this.literal is null)");
				return false;
			}	
		} else if (!literal.equals(other.literal)) {
			_logger.debug ("Literals are different");
			return false;
		}

		if (object == null) {
			if (other.object != null) {
				_logger.debug ("Objects are different (this.object is null)");
				return false;
			}	
		} else if (!object.equals(other.object)) {
			_logger.debug ("Objects are different");
			return false;
		}
		return true;
	}
	
	
	
}

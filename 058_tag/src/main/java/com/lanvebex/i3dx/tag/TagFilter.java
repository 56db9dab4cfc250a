/*
 * Mutable set of optional criteria for selecting tags: subject URIs and attributes, predicate,
 * object resource or literal value, ownership, a creation date with a comparison operator, and
 * bounds on subject modification time. A null field means that criterion is unset. Setters throw
 * InconsistentTagFilterException when object-resource criteria and a literal value would both be
 * set, or when the creation date operator is not recognised. filterOnSubject records whether any
 * subject criterion was ever set.
 */
package com.lanvebex.i3dx.tag;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TagFilter {
	/**
	 * Null until setSubjectURI or setSubjectURIs is called. The getter returns the stored set
	 * itself.
	 */
	protected Set<String> subjectURIs;
	protected String subjectAltName;
	protected String subjectDataSource;
	protected String predicateURI;
	protected String altName;
	protected String objectURI;
	protected String objectAltName;
	protected String objectDataSource;
	protected String literalValue;
	protected String owner; 
	protected String organization;
	protected String project;
	protected boolean caseSensitive;
	protected Date creationDate;
	protected String creationDateOperator;
	protected Date subjectModifiedBefore;
	protected Date subjectModifiedAfter;
	/**
	 * Every subject setter sets this to true, even when passed null, and nothing resets it to
	 * false.
	 */
	protected boolean filterOnSubject;
	
	/**
	 * Shared by all instances. Every constructor call adds the same eighteen strings again, and
	 * the set ignores the duplicates.
	 */
	private static final Set<String> _operators = new HashSet<String>(20);
	
	public TagFilter () {
		// Six comparisons, each in symbol, lowercase-word and uppercase-word form. Any other
		// spelling, such as "Eq", fails in setCreationDate.
		_operators.add ("==");
		_operators.add ("eq");
		_operators.add ("EQ");
		_operators.add ("!=");
		_operators.add ("neq");
		_operators.add ("NEQ");
		_operators.add ("<");
		_operators.add ("lt");
		_operators.add ("LT");
		_operators.add (">");
		_operators.add ("gt");
		_operators.add ("GT");
		_operators.add ("<=");
		_operators.add ("le");
		_operators.add ("LE");
		_operators.add (">=");
		_operators.add ("ge");
		_operators.add ("GE");
		this.caseSensitive = false;
		filterOnSubject = false;
	}
	
	public Set<String> getSubjectURIs() {
		return subjectURIs;
	}
	public void setSubjectURI(String subjectURI) {
		// Creates the set on first use and then adds to it, so repeated calls accumulate URIs. A
		// later setSubjectURIs call replaces the whole set.
		if (null == subjectURIs) subjectURIs = new HashSet<String>();
		subjectURIs.add(subjectURI);
		filterOnSubject = true;
	}
	public void setSubjectURIs(Set<String> subjectURIs) {
		// Keeps the caller's set object without copying it, so later changes to that set show
		// through here.
		this.subjectURIs = subjectURIs;
		filterOnSubject = true;
	}
	public String getSubjectAltName() {
		return subjectAltName;
	}
	public void setSubjectAltName(String subjectAltName) {
		this.subjectAltName = subjectAltName;
		filterOnSubject = true;
	}
	
	public String getSubjectDataSource() {
		return subjectDataSource;
	}
	
	public void setSubjectDataSource(String subjectDataSource) {
		this.subjectDataSource = subjectDataSource;
		filterOnSubject = true;
	}

	public String getPredicateURI() {
		return predicateURI;
	}
	
	public void setPredicateURI(String predicateURI) {
		this.predicateURI = predicateURI;
	}
	
	public String getAltName() {
		return altName;
	}
	public void setAltName(String altName) {
		this.altName = altName;
	}
	public String getObjectURI() {
		return objectURI;
	}
	public void setObjectURI(String objectURI) throws InconsistentTagFilterException {
		// Object-resource criteria and a literal value exclude each other. Each object setter
		// fails while a literal value is set, whatever argument it is given.
		if (null != literalValue) throw new InconsistentTagFilterException("TagFilter already contains filter on RDFLiteral");
		this.objectURI = objectURI;
	}
	public String getObjectAltName() {
		return objectAltName;
	}
	public void setObjectAltName(String objectAltName) throws InconsistentTagFilterException {
		if (null != literalValue) throw new InconsistentTagFilterException("TagFilter already contains filter on RDFLiteral");
		this.objectAltName = objectAltName;
	}
	public String getObjectDataSource() {
		return objectDataSource;
	}
	public void setObjectDataSource(String objectDataSource) throws InconsistentTagFilterException {
		if (null != literalValue) throw new InconsistentTagFilterException("TagFilter already contains filter on RDFLiteral");
		this.objectDataSource = objectDataSource;
	}
	
	public String getLiteralValue() {
		return literalValue;
	}
	public void setLiteralValue(String literalValue) throws InconsistentTagFilterException {
		// This is the reverse check: it fails if any object criterion is set. Setting criteria
		// back to null removes the block; for example, after setObjectURI(null) clears the only
		// object criterion, setLiteralValue("x") succeeds.
		if (null != objectAltName || null != objectURI || null != objectDataSource) throw new InconsistentTagFilterException("TagFilter already contains filter on RDFResource");
		this.literalValue = literalValue;
	}
	public String getOwner() {
		return owner;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getOrganization() {
		return organization;
	}
	public void setOrganization(String organization) {
		this.organization = organization;
	}
	public String getProject() {
		return project;
	}
	public void setProject(String project) {
		this.project = project;
	}
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate, String creationDateOperator) throws InconsistentTagFilterException {
		// The operator is checked before either field changes, so a rejected operator leaves the
		// previous date and operator intact. A null operator is rejected, but a null date with a
		// valid operator is accepted.
		if (_operators.contains(creationDateOperator)) {
			this.creationDate = creationDate;
			this.creationDateOperator = creationDateOperator;
		} else throw new InconsistentTagFilterException("Invalid Date Operator '"+creationDateOperator+"'");
	}

	public String getCreationDateOperator() {
		return creationDateOperator;
	}

	public Date getSubjectModifiedBefore() {
		return subjectModifiedBefore;
	}

	public void setSubjectModifiedBefore(Date subjectModifiedBefore) {
		this.subjectModifiedBefore = subjectModifiedBefore;
		filterOnSubject = true;
	}

	public Date getSubjectModifiedAfter() {
		return subjectModifiedAfter;
	}

	public void setSubjectModifiedAfter(Date subjectModifiedAfter) {
		this.subjectModifiedAfter = subjectModifiedAfter;
		filterOnSubject = true;
	}

	public boolean isFilterOnSubject() {
		return filterOnSubject;
	}
	
}

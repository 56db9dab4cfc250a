/*
 * Immutable RDF literal made of a lexical form, a datatype URI and a language suffix. Equality and
 * hashing both use all three fields.
 */
package com.lanvebex.i3dx.tag;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public final class RDFLiteral {
	private static final XLogger _logger = XLoggerFactory.getXLogger(RDFLiteral.class.getName());
	private final String RDFDataTypeURI;
	private final String RDFLexicalForm;
	private final String RDFLanguageSuffix;
	
	public RDFLiteral(String RDFLexicalForm) {
		super();
		this.RDFLexicalForm = RDFLexicalForm;
		// The one-argument form defaults the datatype to xsd:string, so new RDFLiteral("a") equals
		// new RDFLiteral("a", "xsd:string") but not new RDFLiteral("a", null).
		this.RDFDataTypeURI = "xsd:string";
		// An empty suffix, not null, marks "no language". A literal given a null suffix by the
		// three-argument constructor is therefore unequal to one built here.
		this.RDFLanguageSuffix= "";
	}
	
	public RDFLiteral(String RDFLexicalForm, String RDFDataTypeURI) {
		super();
		this.RDFDataTypeURI = RDFDataTypeURI;
		this.RDFLexicalForm = RDFLexicalForm;
		this.RDFLanguageSuffix = "";
	}

	public RDFLiteral(String RDFLexicalForm, String RDFDataTypeURI, String RDFLanguageSuffix) {
		super();
		this.RDFDataTypeURI = RDFDataTypeURI;
		this.RDFLexicalForm = RDFLexicalForm;
		this.RDFLanguageSuffix = RDFLanguageSuffix;
	}

	public String getLanguageSuffix() {
		return RDFLanguageSuffix;
	}

	public String getDataTypeURI() {
		return RDFDataTypeURI;
	}

	public String getLexicalForm() {
		return RDFLexicalForm;
	}
		
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the same three fields that equals compares, counting null as 0, so equal literals
		// always hash alike.
		result = prime * result + ((RDFDataTypeURI == null) ? 0 : RDFDataTypeURI.hashCode());
		result = prime * result + ((RDFLanguageSuffix == null) ? 0 : RDFLanguageSuffix.hashCode());
		result = prime * result + ((RDFLexicalForm == null) ? 0 : RDFLexicalForm.hashCode());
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
		RDFLiteral other = (RDFLiteral) obj;
		// Fields are checked in the order lexical form, datatype, language. The first difference
		// logs a debug message and returns false, so at most one message is logged per call.
		if (RDFLexicalForm == null) {
			if (other.RDFLexicalForm != null) {
				_logger.debug ("RDFLexicalForms are different (this.RDFLexicalForm is null)");
				return false;
			}
		} else if (!RDFLexicalForm.equals(other.RDFLexicalForm)) {
			_logger.debug ("RDFLexicalForms are different");
			return false;
		}
		if (RDFDataTypeURI == null) {
			if (other.RDFDataTypeURI != null) {
				_logger.debug ("RDFDataTypeURIs are different (this.RDFDataTypeURI is null)");
				return false;
			}
		} else if (!RDFDataTypeURI.equals(other.RDFDataTypeURI)) {
			_logger.debug ("RDFDataTypeURIs are different");
			return false;
		}
		if (RDFLanguageSuffix == null) {
			if (other.RDFLanguageSuffix != null) {
				_logger.debug ("RDFLanguageSuffixes are different (this.RDFLanguageSuffix is null)");
				return false;
			}
		} else if (!RDFLanguageSuffix.equals(other.RDFLanguageSuffix)) {
			_logger.debug ("RDFLanguageSuffixes are different");
			return false;
		}
		return true;
	}
	
	
	
}

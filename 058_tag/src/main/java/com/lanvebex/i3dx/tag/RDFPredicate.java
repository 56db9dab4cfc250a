/*
 * Immutable wrapper for a predicate URI. Two predicates are equal exactly when their URIs are
 * equal, and a null URI matches only another null URI.
 */
package com.lanvebex.i3dx.tag;

public final class RDFPredicate {
	private final String RDFUri;

	public RDFPredicate(String RDFUri) {
		super();
		this.RDFUri = RDFUri;
	}

	public String getRDFUri() {
		return RDFUri;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the URI alone, with 0 for null, matching what equals compares.
		result = prime * result + ((RDFUri == null) ? 0 : RDFUri.hashCode());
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
		RDFPredicate other = (RDFPredicate) obj;
		if (RDFUri == null) {
			if (other.RDFUri != null)
				return false;
		} else if (!RDFUri.equals(other.RDFUri))
			return false;
		return true;
	}
		
}

/*
 * Immutable RDF resource identified by a URI. It also carries a data source and an alternative
 * name, but neither affects equality or hashing.
 */
package com.lanvebex.i3dx.tag;

public final class RDFResource {
	private final String RDFUri;
	private final String RDFDataSource;
	private final String RDFAltName;
	
	public RDFResource (String RDFUri, String RDFDataSource) {
		super();
		this.RDFUri = RDFUri;
		this.RDFDataSource = RDFDataSource;
		// The two-argument form sets the alternative name to an empty string, not null.
		this.RDFAltName = "";
	}

	public RDFResource(String RDFUri, String RDFDataSource, String RDFAltName) {
		super();
		this.RDFUri = RDFUri;
		this.RDFDataSource = RDFDataSource;
		this.RDFAltName = RDFAltName;
	}

	public String getRDFUri() {
		return RDFUri;
	}

	public String getRDFDataSource() {
		return RDFDataSource;
	}

	public String getRDFAltName() {
		return RDFAltName;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the URI is hashed and compared. For example, two resources with the same URI but
		// different data sources count as one entry in a HashSet.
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
		RDFResource other = (RDFResource) obj;
		if (RDFUri == null) {
			if (other.RDFUri != null)
				return false;
		} else if (!RDFUri.equals(other.RDFUri))
			return false;
		return true;
	}
		
}

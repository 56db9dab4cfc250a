/*
 * Represents one path of element physical ids from a root to a leaf, stored as a compact Path so
 * that equality, hashing and ordering work on packed bytes rather than strings.
 */
package com.lanvebex.i3dx.completion.internal;

import com.lanvebex.i3dx.completion.api.Occurrence;

import java.util.List;

/**
 * Implementation of the interface {@link Occurrence}
 */
public class OccurrenceImpl implements Occurrence , Comparable<Occurrence> {

	private Path _elementPids;

	public OccurrenceImpl(List<String> elementPids) {
		_elementPids = new Path(elementPids);
	}

	@Override
	public List<String> getElementPids() {
		// The list is the Path itself, so ids read back are rebuilt as 32-character uppercase hex
		// and may differ in case from those given.
		return this._elementPids;
	}

	public String getLeaf() {
		// Both this and getRoot assume at least one element; on an empty path the byte lookup
		// throws ArrayIndexOutOfBoundsException.
		return this._elementPids.get(this._elementPids.size() - 1);
	}

	@Override
	public String getRoot() {
		return this._elementPids.get(0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_elementPids == null) ? 0 : _elementPids.hashCode());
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
		OccurrenceImpl other = (OccurrenceImpl) obj;
		if (_elementPids == null) {
			if (other._elementPids != null)
				return false;
		} else if (!_elementPids.equals(other._elementPids))
			return false;
		return true;
	}

	@Override
	public int compareTo(Occurrence occ2) {
		if (occ2 == null) {
			return 1;
		}
		OccurrenceImpl other = (OccurrenceImpl) occ2;
		if (this._elementPids == null) {
			if (other._elementPids != null)
				return -1;
		} else {
			// Ordering is unsigned byte by byte, and a prefix sorts first: [A] against [A, B]
			// gives 16 minus 32, so -16.
			return this._elementPids.compareTo(other._elementPids);
		}
		return 0;
	}

	public boolean startWith(Occurrence occ2) {
		if (occ2 == null) {
			return false;
		}
		// The other occurrence's pid list must be a Path, or the cast below throws
		// ClassCastException.
		if (this._elementPids == null) {
			if (occ2.getElementPids() != null)
				return false;
		} else if (!this._elementPids.startWith((Path) occ2.getElementPids())) {
			return false;
		}
		return true;
	}

}

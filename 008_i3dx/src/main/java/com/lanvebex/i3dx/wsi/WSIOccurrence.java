/*
 * Identifies one occurrence in a structure by the path of content ids from the root to the
 * element, and compares, hashes and orders occurrences by that path alone.
 */
package com.lanvebex.i3dx.wsi;

import com.lanvebex.i3dx.completion.internal.Path;

import java.util.List;

public class WSIOccurrence implements Comparable<WSIOccurrence>
{

    /**
     * The list is wrapped in a Path, which supplies the equality, hashing and ordering used below.
     */
    private Path _elementCids; // elementCids.get(0) = rootCid

    public WSIOccurrence(List<String> elementCids)
    {
        this._elementCids = new Path(elementCids);
    }

    public List<String> getElementCids()
    {
        // Returns the stored Path object itself.
        return _elementCids;
    }

    public String getLeafCid()
    {
        // The leaf is the last element, so for a one-element path the leaf and the root are the
        // same content id.
        return _elementCids.get(_elementCids.size() - 1);
    }

    public String getRootCid()
    {
        return _elementCids.get(0);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The hash is 31 plus the path's hash, or 31 when the path is null, which agrees with
        // equals comparing paths.
        result = prime * result + ((_elementCids == null) ? 0 : _elementCids.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WSIOccurrence other = (WSIOccurrence)obj;
        if (_elementCids == null)
        {
            if (other._elementCids != null)
                return false;
        }
        else if (!_elementCids.equals(other._elementCids))
            return false;
        return true;
    }

    @Override
    public int compareTo(WSIOccurrence other)
    {
        // A null argument sorts before this occurrence, and a null path sorts before any non-null
        // one; otherwise the order is Path's own.
        if (other == null)
            return 1;
        WSIOccurrence typedOther = (WSIOccurrence)other;
        if (_elementCids == null)
            if (typedOther._elementCids != null)
                return -1;
            else
                return 0;
        else
            return _elementCids.compareTo(typedOther._elementCids);
    }
}

/*
 * Stand-in for the kernel's search indexer hook com.calnera.search.index.impl.TagLineage: what the
 * indexer hands to a tag lineage implementation to name the predicates it indexes (see README: stubs/).
 */
package com.calnera.search.index.impl;

import matrix.db.Context;

public interface TagLineage {

    /** The label the indexer knows for a predicate URI; null or empty when it knows none. */
    String getPredicate(Context context, String predicateURI) throws Exception;
}

/*
 * Stand-in for the kernel's versioning IterationCriteriaBuilder (see README: stubs/).
 */
package com.calnera.vplm.versioning.iterationCriteria;

import matrix.db.Context;

public final class IterationCriteriaBuilder {

    private IterationCriteriaBuilder() {
    }

    public static IterationCriteria build(Context ctx, String criteria) {
        return new IterationCriteria(criteria);
    }
}

package com.lanvebex.i3dx.completion.internal;

/**
 *         Annotation to mark DOC and APIs that are not meant to be used by
 *         extension implementer but are internally used for correct running of
 *         the framework.
 */
public @interface DSInternal {
};

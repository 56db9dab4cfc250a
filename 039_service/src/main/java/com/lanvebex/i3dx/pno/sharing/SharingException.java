package com.lanvebex.i3dx.pno.sharing;

/**
 * A failure of a sharing operation (named in the throws clauses of the sharing REST services).
 */
public class SharingException extends Exception {

    /**
     * Keep it unless the serialized form of the exception changes.
     */
    private static final long serialVersionUID = 1L;

    public SharingException(String message) {
        super(message);
    }
}

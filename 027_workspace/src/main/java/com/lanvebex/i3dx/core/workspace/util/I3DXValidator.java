package com.lanvebex.i3dx.core.workspace.util;

import java.util.Collection;

import matrix.util.MatrixException;

/**
 * Provides common validation mechanisms
 */
public final class I3DXValidator {

    private I3DXValidator(){}

    /**
     * Ensures that all input is not null or empty.
     * Raises an exception if it is invalid.
     * @param entries The input values to be validated
     * @throws MatrixException Raised whenever the input values are null or empty.
     */
    public static void validateNonNullOrEmpty(String... entries) throws MatrixException {
        // A null array itself, as opposed to a null element, would fail here with a
        // NullPointerException rather than a MatrixException.
        for (String entry : entries) {
            // The first null or empty value stops the loop; the message does not say which
            // position failed.
            if (entry == null || entry.isEmpty()) {
                throw new MatrixException("Invalid entries; Some values are null or empty.");
            }
        }
    }

    /**
     * Ensures that all input is not null or empty.
     * Raises an exception if it is invalid.
     * @param model The model that is being validated
     * @param obj The input values to be validated
     * @throws MatrixException Raised whenever the input values are null or empty.
     */
    public static void validateNonNullOrEmpty(Object model, Collection obj) throws MatrixException {
        // Only the collection is checked; null elements inside a non-empty collection pass.
        if( obj == null || obj.isEmpty()) {
            throw new MatrixException("The entry " + model + " is invalid; Input values are null or empty.");
        }
    }

    /**
     * Ensures that all input is not null or empty.
     * Raises an exception if it is invalid.
     * @param model The model that is being validated
     * @param entries The input values to be validated
     * @throws MatrixException Raised whenever the input values are null or empty.
     */
    public static void validateNonNullOrEmpty(Object model, String... entries) throws MatrixException {
        // With no values passed the loop does nothing and the check succeeds.
        for (String entry : entries) {
            if (entry == null || entry.isEmpty()) {
                // The model is concatenated through its toString, so entry classes override it to
                // make this message readable.
                throw new MatrixException("The entry " + model + " is invalid; Some values are null or empty.");
            }
        }
    }
}

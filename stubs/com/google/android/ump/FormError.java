/*
 * Stand-in for Google's User Messaging Platform (not served by the registries here): only the
 * members that the free OffLine screen calls.
 */
package com.google.android.ump;

public class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    /** The error message. */
    public String getMessage() {
        return message;
    }
}

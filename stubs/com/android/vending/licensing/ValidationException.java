/*
 * Stand-in for the licensing library's ValidationException (the library is not served by a registry).
 * Thrown when data that is checked (e.g. an encrypted header) does not validate.
 */
package com.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }
}

// Stands in for the licensing library's ValidationException: obfuscated data that does not check out.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}

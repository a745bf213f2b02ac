// Stand-in for the Google Play Licensing library's ValidationException (the library is served by
// no Maven registry): an obfuscated value that does not read back.
package com.google.android.vending.licensing;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}

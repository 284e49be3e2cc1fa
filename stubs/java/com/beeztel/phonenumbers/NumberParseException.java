// Hand-on for the maker's copy of libphonenumber: wraps com.google.i18n.phonenumbers.NumberParseException.
package com.beeztel.phonenumbers;

public class NumberParseException extends Exception {
    public NumberParseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

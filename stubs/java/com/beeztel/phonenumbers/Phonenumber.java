// Hand-on for the maker's copy of libphonenumber: wraps com.google.i18n.phonenumbers.Phonenumber.
package com.beeztel.phonenumbers;

public final class Phonenumber {
    /**
     * Only the country code is readable here, unlike libphonenumber.
     */
    public static class PhoneNumber {
        final com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number;

        PhoneNumber(com.google.i18n.phonenumbers.Phonenumber.PhoneNumber number) {
            this.number = number;
        }

        public int getCountryCode() {
            return number.getCountryCode();
        }
    }
}

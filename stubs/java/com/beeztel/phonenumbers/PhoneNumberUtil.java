// Hand-on for the maker's copy of libphonenumber: the members PhoneNumberHelper calls, delegating to
// com.google.i18n.phonenumbers.PhoneNumberUtil.
package com.beeztel.phonenumbers;

import java.util.Set;

public class PhoneNumberUtil {
    /**
     * Only two formats exist in this stub; libphonenumber's PhoneNumberFormat also has
     * INTERNATIONAL and RFC3966.
     */
    public enum PhoneNumberFormat { E164, NATIONAL }

    private static final PhoneNumberUtil INSTANCE = new PhoneNumberUtil();
    private final com.google.i18n.phonenumbers.PhoneNumberUtil util = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

    public static PhoneNumberUtil getInstance() {
        return INSTANCE;
    }

    public Phonenumber.PhoneNumber parse(String number, String region) throws NumberParseException {
        try {
            return new Phonenumber.PhoneNumber(util.parse(number, region));
        } catch (com.google.i18n.phonenumbers.NumberParseException e) {
            throw new NumberParseException(e);
        }
    }

    public String format(Phonenumber.PhoneNumber number, PhoneNumberFormat format) {
        return util.format(number.number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.valueOf(format.name()));
    }

    public int getCountryCodeForRegion(String region) {
        return util.getCountryCodeForRegion(region);
    }

    public Set<String> getSupportedRegions() {
        return util.getSupportedRegions();
    }

    public String getRegionCodeForCountryCode(int countryCode) {
        return util.getRegionCodeForCountryCode(countryCode);
    }
}

/*
 * Exercises PhoneNumberHelper on Spanish numbers and on its region list. A national number read in
 * region ES gains the 34 country code, with a plus sign in the full form and none in the clean
 * form, and a 00 prefix is read as an international one. The region names are checked for order
 * and for a trailing dialing code, and an index from getRegionIndex maps back through
 * getCountryCode.
 */
package com.melsalia.free.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class PhoneNumberHelperTest {

    @Test
    public void nationalAndInternationalNumbersBecomeFull() {
        assertEquals("+34612345678", PhoneNumberHelper.getFullPhoneNumber("612345678", "ES"));
        assertEquals("34612345678", PhoneNumberHelper.getFullCleanPhoneNumber("612345678", "ES"));
        // The 00 prefix wins over the ES region: 00447911123456 keeps its own 44 code and only
        // loses the 00.
        assertEquals("447911123456", PhoneNumberHelper.getFullCleanPhoneNumber("00447911123456", "ES"));
        assertTrue(PhoneNumberHelper.checkPhoneNumber("612345678", "ES"));
        assertFalse(PhoneNumberHelper.checkPhoneNumber("zz-junk", "ES"));
    }

    @Test
    public void regionsAreNamedWithTheirCodeInNameOrder() {
        ArrayList<String> names = PhoneNumberHelper.getSupportedRegionsNames();
        // The loop starts at 2, so entry 0 is neither compared nor format-checked; entries from 1
        // on must ascend and match "name (+digits)", such as a name ending in (+34).
        for (int i = 2; i < names.size(); i++) {
            assertTrue(names.get(i - 1).compareTo(names.get(i)) <= 0);
            assertTrue(names.get(i), names.get(i).matches(".+ \\(\\+\\d+\\)"));
        }
        // Lower-case es finds the region whose code reads back as ES, while an unknown code gives
        // -1.
        int spain = PhoneNumberHelper.getRegionIndex("es");
        assertEquals("ES", PhoneNumberHelper.getCountryCode(spain));
        assertTrue(names.get(spain).endsWith("(+34)"));
        assertEquals(-1, PhoneNumberHelper.getRegionIndex("QQ"));
    }
}

/*
 * Checks that NameToNumber turns a name into keypad digits: accents drop, inner spaces become 0,
 * outer spaces and punctuation vanish, and null gives an empty string.
 */
package com.melsalia.free.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringHelperTest {

    @Test
    public void accentedNamesBecomeKeypadDigits() {
        assertEquals("26205355", StringHelper.NameToNumber(" Ána Jéll "));
        assertEquals("6666", StringHelper.NameToNumber("Ñoño!"));
        assertEquals("", StringHelper.NameToNumber(null));
    }
}

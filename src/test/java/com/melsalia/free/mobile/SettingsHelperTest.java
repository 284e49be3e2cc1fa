/*
 * Writes a string and a boolean through SettingsHelper and reads them back, then opens the
 * preferences file directly to show that neither the key name nor the plain value is stored as
 * given. A key never written returns the caller's default, and so does a removed one.
 */
package com.melsalia.free.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelperTest {

    @Test
    public void valuesAreStoredUnderEncryptedKeysAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsHelper.setPreference(context, SettingsHelper.BEE_NUMBER, "555123");
        SettingsHelper.setPreference(context, SettingsHelper.RECIBIR_SMS, true);

        assertEquals("555123", SettingsHelper.getStringPreference(context, SettingsHelper.BEE_NUMBER, ""));
        assertTrue(SettingsHelper.getBooleanPreference(context, SettingsHelper.RECIBIR_SMS, false));
        // BEE_PASSWORD was never written, so the caller's default comes back.
        assertEquals("none", SettingsHelper.getStringPreference(context, SettingsHelper.BEE_PASSWORD, "none"));

        // If this file name were not the one SettingsHelper writes to, both assertFalse checks
        // below would pass without proving anything.
        SharedPreferences raw = context.getSharedPreferences("BeeztelPreferences", Context.MODE_PRIVATE);
        assertFalse(raw.contains(SettingsHelper.BEE_NUMBER));
        assertFalse(raw.getAll().containsValue("555123"));

        SettingsHelper.removePreference(context, SettingsHelper.BEE_NUMBER);
        assertEquals("", SettingsHelper.getStringPreference(context, SettingsHelper.BEE_NUMBER, ""));
    }
}

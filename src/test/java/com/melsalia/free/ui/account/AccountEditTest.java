/*
 * Robolectric test that the profile screen opened from SipHome's account tab menu shows the stored
 * account preferences as the summaries of its entries. setUp only resets the install, and the test
 * writes the preferences before launching, so SipHome and the profile screen read them on
 * creation.
 */
package com.melsalia.free.ui.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class AccountEditTest {

    @Before
    public void startServer() throws Exception {
        // No sign-in here, because the test writes the account preferences itself.
        TestHost.freshInstall();
    }

    @After
    public void stopServer() throws Exception {
        TestHost.shutDown();
    }

    @Test
    public void profileFromTheMenuShowsTheStoredAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All preferences are written before SipHome launches.
        SettingsHelper.setPreference(app, "bee_number", "55534611111111");
        SettingsHelper.setPreference(app, "bee_password", "secreto");
        SettingsHelper.setPreference(app, "phone_number", "34611111111");
        SettingsHelper.setPreference(app, "email", "ana@example.com");
        SettingsHelper.setPreference(app, "user_id", "1001");
        SipHome home = TestHost.launch(SipHome.class, null);
        SipHome.setTab(SipHome.TAB_CUENTA);
        // The tab switch must finish before the perfil_menu row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.perfil_menu).performClick();
        // The screen SipHome starts next is taken as the AccountEdit.
        AccountEdit profile = TestHost.next(home);

        assertEquals("55534611111111", profile.findPreference("bee_number").getSummary());
        assertEquals("34611111111", profile.findPreference("phone_number").getSummary());
        assertEquals("ana@example.com", profile.findPreference("email").getSummary());
        assertEquals("1001", profile.findPreference("user_id").getSummary());
    }
}

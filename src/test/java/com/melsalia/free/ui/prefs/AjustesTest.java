/*
 * Robolectric tests of the Ajustes settings screen, each run on a fresh install signed in as one
 * account through TestHost, with the host shut down afterwards. The tests work rows by preference
 * key through tap, which clicks the list row at that preference's index. They read results back
 * from the CheckBoxPreference or from the string preferences that SettingsHelper returns. They
 * cover access-number versus callback routing, the SMS options shared with the credit screen's
 * tab, and the call history reached from the network row.
 */
package com.melsalia.free.ui.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.provider.CallLog;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.ajustes.AjustesTabsFragment;
import com.melsalia.free.api.SipManager;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class AjustesTest {
    private Application app;

    @Before
    public void registeredAccount() throws Exception {
        TestHost.freshInstall();
        app = RuntimeEnvironment.getApplication();
        // Signing in by phone number gives every screen under test a registered account.
        ProviderServer.Account ana = TestHost.signIn("34611111111");
    }

    @After
    public void stopServer() throws Exception {
        TestHost.shutDown();
    }

    /** A tap on the settings row with that key. */
    private static void tap(Ajustes ajustes, String key) {
        PreferenceScreen screen = ajustes.getPreferenceScreen();
        // The click position is the preference's index on the screen, so it hits the right row
        // only while list rows match the screen's top-level preferences one to one; a key that is
        // not on the screen clicks nothing.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                ajustes.getListView().performItemClick(null, i, i);
            }
        }
    }

    private static boolean checked(Ajustes ajustes, String key) {
        // Throws ClassCastException if the key belongs to a row that is not a check box.
        return ((CheckBoxPreference) ajustes.findPreference(key)).isChecked();
    }

    @Test
    public void accessNumberAndCallbackExcludeEachOtherAndChooseTheCallRoute() throws Exception {
        SipHome home = TestHost.launch(SipHome.class, null);
        SipHome.setTab(SipHome.TAB_CUENTA);
        // Idling runs the posted tab switch before the menu view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.ajustes_menu).performClick();
        Ajustes ajustes = TestHost.next(home);

        tap(ajustes, "BT_NUM_ACCESO");
        // Choosing one route must clear the other, in both directions.
        assertTrue(checked(ajustes, "BT_NUM_ACCESO"));
        assertFalse(checked(ajustes, "BT_CALLBACK"));
        tap(ajustes, "BT_CALLBACK");
        assertTrue(checked(ajustes, "BT_CALLBACK"));
        assertFalse(checked(ajustes, "BT_NUM_ACCESO"));
    }

    @Test
    public void smsOptionsAreTheSameInTheCreditScreenAndInSettings() throws Exception {
        AjustesTabsFragment sms = TestHost.launch(AjustesTabsFragment.class,
                new Intent(app, AjustesTabsFragment.class).putExtra("tab", 6));
        CheckBox pago = (CheckBox) sms.findViewById(R.id.CB_check_pago);
        // The payment SMS option starts checked on a fresh install.
        assertTrue(pago.isChecked());
        pago.performClick();
        // The read uses the default "true", so the check passes only if the click really stored
        // "false".
        assertEquals("false", SettingsHelper.getStringPreference(app, "enviar_pago", "true"));

        Ajustes ajustes = TestHost.launch(Ajustes.class, null);
        // The change made on the credit screen must show in Settings too.
        assertFalse(checked(ajustes, "CB_envio_pago"));
        // This option starts checked, so one tap turns it off.
        tap(ajustes, "CB_recibo_gratuita");
        assertEquals("false", SettingsHelper.getStringPreference(app, "recibir_gratis", "true"));
    }

    @Test
    public void networkRowListsTheCallHistoryByDay() throws Exception {
        // 24 × 3600 × 1000 = 86,400,000 ms, one day.
        long day = 24L * 3600 * 1000;
        insertCall("Bea", "0034622222222", System.currentTimeMillis());
        // The second call has no cached name and lies three days back, so it falls on another day.
        insertCall(null, "0034633333333", System.currentTimeMillis() - 3 * day);
        Ajustes ajustes = TestHost.launch(Ajustes.class, null);
        tap(ajustes, "BT_network");
        PrefsFast calls = TestHost.next(ajustes);

        ListAdapter list = ((ListView) calls.findViewById(R.id.LV_historial_call)).getAdapter();
        // Each call gets its own day row before it: day, Bea, day, number, which gives 4 items
        // with the calls at positions 1 and 3.
        assertEquals(4, list.getCount());
        assertEquals("Bea", name(list, 1));
        // With no cached name, the row shows the number.
        assertEquals("0034633333333", name(list, 3));
    }

    private void insertCall(String name, String number, long date) {
        ContentValues cv = new ContentValues();
        cv.put(CallLog.Calls.CACHED_NAME, name);
        cv.put(CallLog.Calls.NUMBER, number);
        cv.put(CallLog.Calls.DATE, date);
        cv.put(CallLog.Calls.DURATION, 10);
        cv.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        // Calls go to the app's own call log URI, which the history screen reads.
        app.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
    }

    private static String name(ListAdapter list, int position) {
        // No convertView or parent is passed, so each call inflates a new row.
        return ((TextView) list.getView(position, null, null).findViewById(R.id.contact_name)).getText().toString();
    }
}

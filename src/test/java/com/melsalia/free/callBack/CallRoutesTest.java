/*
 * Robolectric tests of three call routes. The first is access-number dialing from the history tab.
 * The second is callback through the provider's web service, from the history tab or the dialer.
 * The third is giving a call from the left menu. startHome turns the chosen route on in
 * preferences, fakes the SIM's network country, and seeds the call log with one missed call. It
 * then starts SipHome and its services and waits for startup before switching to the history tab,
 * so every history test acts on that single row. Callback requests are checked through the stub
 * server's outbox, whose lines read "CALL to <number> ...".
 */
package com.melsalia.free.callBack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.api.SipManager;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.ui.SipHome;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ws.ProviderServer;

/** The other call routes: access number and callback from the history tab, and giving a call from the left menu. */
@RunWith(RobolectricTestRunner.class)
public class CallRoutesTest {
    /**
     * Taken at construction; Robolectric has the test application ready before the test instance
     * is built.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ProviderServer.Account ana;
    private SipHome home;

    @Before
    public void setUp() throws Exception {
        TestHost.freshInstall();
        ana = TestHost.signIn("34611111111");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.shutDown();
    }

    /** SipHome with one call in the history tab; the route setting on and the SIM in the given country. */
    private void startHome(String route, String simCountry) throws Exception {
        // commit writes synchronously, so the route flag is stored before SipHome reads it on
        // launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(route, true).commit();
        // The network country decides which access numbers apply: gb has one, es two, us none in
        // these tests.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(simCountry);
        ContentValues cv = new ContentValues();
        // Stored with the 00 international prefix. The access-number route dials it as is, while
        // the callback requests show it as 34633333333.
        cv.put(Calls.NUMBER, "0034633333333");
        cv.put(Calls.TYPE, Calls.MISSED_TYPE);
        cv.put(Calls.DATE, System.currentTimeMillis());
        // Written to the app's own call-log URI, which the history tab lists, rather than the
        // system call log.
        app.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
        home = TestHost.launch(SipHome.class, null);
        TestHost.startServices();
        // Polls until startup sets this flag, so no call is attempted while the services are still
        // settling.
        TestHost.waitFor(() -> SettingsHelper.getBooleanPreference(app, "accesNumberStablished", false));
        SipHome.setTab(SipHome.TAB_HISTORIAL);
        TestHost.settle();
    }

    private void callBackFirstRow() {
        // populateItems makes the ListView build its child views, which a test without a real
        // layout pass would otherwise lack. Child 0 is the one seeded call.
        ListView list = home.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.secondary_action_icon).performClick();
    }

    /**
     * Counts call-log rows whose cached number type equals the label. The app writes a route's
     * label there when it logs a call by that route.
     */
    private int loggedCalls(String label) {
        Cursor c = app.getContentResolver().query(SipManager.CALLLOG_URI, null, Calls.CACHED_NUMBER_TYPE + "=?",
                new String[] { label }, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void accessNumberCallDialsTheCountrysNumberThenTheDestination() throws Exception {
        startHome("BT_NUM_ACCESO", "gb");
        callBackFirstRow();

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Dial string: the country's access number, a comma pause, the destination as stored, then
        // '#'.
        assertEquals("+442071230000,0034633333333#", call.getData().getSchemeSpecificPart());
        // The access-number call is also logged once under that route's label.
        assertEquals(1, loggedCalls(app.getString(R.string.numacces_string)));
    }

    @Test
    public void severalAccessNumbersAreOfferedAndTheChoiceKept() throws Exception {
        startHome("BT_NUM_ACCESO", "es");
        callBackFirstRow();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView numbers = chooser.findViewById(R.id.LD_listNumber);
        assertEquals(2, numbers.getAdapter().getCount());
        // Ticking the checkbox before picking makes the choice stick. The second call at the end
        // goes straight to the same number with no chooser.
        chooser.findViewById(R.id.CB_check_type_call).performClick();
        shadowOf(numbers).performItemClick(1);
        assertEquals("+34931230000,0034633333333#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());

        callBackFirstRow();
        assertEquals("+34931230000,0034633333333#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void accessNumberCallWithoutANumberForTheCountryOnlyTellsSo() throws Exception {
        startHome("BT_NUM_ACCESO", "us");
        callBackFirstRow();
        // With no access number for the country nothing is dialed; only the toast appears.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Number Acces is not available in your country", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callbackAsksTheServiceForBothLegsAndLogsTheCall() throws Exception {
        startHome("BT_CALLBACK", "es");
        callBackFirstRow();
        // Two requests are expected, in order: first one to the caller's own number, then one to
        // the destination with the caller as origin. The destination's leading 00 is dropped.
        TestHost.waitFor(() -> ProviderServer.outbox().size() == 2);
        assertTrue(ProviderServer.outbox().get(0).startsWith("CALL to 34611111111 "));
        assertTrue(ProviderServer.outbox().get(1).startsWith("CALL to 34633333333 from 34611111111"));

        // Advances the main looper's clock six seconds so delayed work runs; the call-log entry is
        // expected only after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, loggedCalls(app.getString(R.string.callback_string)));
    }

    @Test
    public void dialerCallFollowsTheCallbackSetting() throws Exception {
        startHome("BT_CALLBACK", "es");
        ((EditText) home.findViewById(R.id.digitsText)).setText("633333333");
        home.findViewById(R.id.dialButton).performClick();
        TestHost.waitFor(() -> ProviderServer.outbox().size() == 2);
        assertTrue(ProviderServer.outbox().get(0).startsWith("CALL to 34611111111 "));
        assertTrue(ProviderServer.outbox().get(1).startsWith("CALL to 34633333333 from 34611111111"));
    }

    @Test
    public void callbackWithoutCreditShowsTheNoCreditDialog() throws Exception {
        // With zero credit the server's answer leads to the no-credit dialog, and the test expects
        // no CALL request in the outbox.
        ana.credit = 0;
        startHome("BT_CALLBACK", "es");
        callBackFirstRow();
        // The callback's progress dialog comes first; the no-credit dialog follows the answer.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.calltitle_info) != null);
        assertTrue(ProviderServer.outbox().isEmpty());

        // Asked with no screen, the same answer has nowhere to show and is dropped.
        WebServiceRequestHelper.launchCallBack("0034633333333", "34611111111", ana.beeNumber, ana.password, null, 1);
        TestHost.settle();
        assertTrue(ProviderServer.outbox().isEmpty());
    }

    @Test
    public void giveCallNeedsTwoDifferentNumbersAndSendsThem() throws Exception {
        home = TestHost.launch(SipHome.class, null);
        SipHome.setTab(SipHome.TAB_CUENTA);
        TestHost.settle();
        home.findViewById(R.id.redirect_call__menu).performClick();
        Activity give = TestHost.next(home);
        EditText from = give.findViewById(R.id.entry_phone_from);
        EditText to = give.findViewById(R.id.entry_phone_to);

        // First attempt with both fields empty gives the missing-data toast; then equal numbers
        // give the must-differ toast.
        give.findViewById(R.id.ok_button_NC).performClick();
        assertEquals(give.getString(R.string.give_call_alert_text), ShadowToast.getTextOfLatestToast());
        from.setText("622222222");
        to.setText("622222222");
        give.findViewById(R.id.ok_button_NC).performClick();
        assertEquals(give.getString(R.string.give_call_dif), ShadowToast.getTextOfLatestToast());

        to.setText("633333333");
        give.findViewById(R.id.ok_button_NC).performClick();
        TestHost.waitFor(() -> ProviderServer.outbox().size() == 2);
        // Each outbox line splits on spaces as "CALL", "to", number, so index 2 is the number.
        // Both show the 34 prefix added to the nine-digit entries.
        assertEquals(List.of("34622222222", "34633333333"), List.of(
                ProviderServer.outbox().get(0).split(" ")[2], ProviderServer.outbox().get(1).split(" ")[2]));
    }
}

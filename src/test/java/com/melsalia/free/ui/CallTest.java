/*
 * Robolectric tests that drive SipHome's dial pad against the stub provider and the SipStack stub.
 * Each test starts from a fresh install signed in as ana, whose provider-side fields a test may
 * change before startHome brings up the SIP service, SipHome and the services. SipStack.calls()
 * records every dialled target in order, and SipStack.callSeconds sets how long a stub call lasts.
 * advance moves the main looper's clock so calls end and later screens start, and nextStarted pops
 * those screens' intents. Some tests launch ResumenLlamada or CheapCallAvailable directly with
 * hand-set preferences and extras instead of dialling.
 */
package com.melsalia.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalia.free.FakeContacts;
import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.api.SipManager;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.service.SipService;
import com.melsalia.free.ui.dialpad.AlertLoadingMessage;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import stubs.sip.SipStack;
import stubs.ws.ProviderServer;

/** Calls from SipHome's dialer: the kind of call the web service picks, the SIP call, its log and summary. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * ana's provider-side fields (credit, minutesLeft, password) are changed by tests to shape
     * what the web service answers.
     */
    private ProviderServer.Account ana;
    /**
     * Null until startHome runs, so helpers that use it need startHome called first.
     */
    private SipHome home;

    @Before
    public void setUp() throws Exception {
        TestHost.freshInstall();
        ana = TestHost.signIn("34611111111");
    }

    @After
    public void tearDown() throws Exception {
        // callSeconds is static, so the 90 s set by one test would otherwise carry into the next,
        // and 3 is the value other tests expect.
        SipStack.callSeconds = 3;
        TestHost.shutDown();
    }

    private void startHome() throws Exception {
        // The SIP service is prepared before SipHome launches, and services start after it, then
        // everything settles before typing.
        TestHost.sipService();
        home = TestHost.launch(SipHome.class, null);
        TestHost.startServices();
        TestHost.settle();
    }

    private void type(String number) {
        int[] keys = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
        for (char digit : number.toCharArray()) {
            // Each digit indexes the key table, for example '6' - '0' = 6 gives button6, so only
            // the characters 0 to 9 can be typed.
            home.findViewById(keys[digit - '0']).performClick();
        }
    }

    /** Types the number on the dial pad and presses call; waits for the web service's answer. */
    private void dial(String number) throws Exception {
        type(number);
        home.findViewById(R.id.dialButton).performClick();
        // An emptied digits field is taken as the sign that the web service's answer has been
        // handled.
        TestHost.waitFor(() -> ((TextView) home.findViewById(R.id.digitsText)).length() == 0);
    }

    private static void advance(long millis) {
        // idleFor runs delayed main-looper tasks up to the new time, such as a stub call ending or
        // a summary starting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View dialogView(int id) {
        // Assumes the latest dialog is an AlertDialog, and the cast throws otherwise.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(id);
    }

    private Intent nextStarted() {
        // Each call consumes one started intent, so calls return the screens in the order they
        // were started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void memberOnlineGetsFreeCallThatIsLoggedAndSummarised() throws Exception {
        ProviderServer.Account bea = ProviderServer.createAccount("34622222222");
        // Registering bea on SipStack puts her online, and the listener does nothing because only
        // her presence matters.
        new SipStack(new SipStack.Listener() {
            public void onRegistration(boolean registered) {
            }

            public void onCallState(SipStack.Call call) {
            }
        }).register(bea.beeNumber, bea.password);
        startHome();

        dial("622222222");
        // The free option in the call-type dialog is chosen by hand, and only then is the SIP call
        // placed.
        dialogView(R.id.layoutFree).performClick();
        assertEquals("@@@34622222222", SipStack.calls().get(0));
        // 5000 ms exceeds the 3 s stub call, so the call has ended and been logged.
        advance(5000);

        Cursor log = app.getContentResolver().query(SipManager.CALLLOG_URI, null, null, null, null);
        assertTrue(log.moveToFirst());
        assertEquals("0034622222222", log.getString(log.getColumnIndex("number")));
        // The logged duration is the 3 s of callSeconds, and the number is stored in its 0034
        // form.
        assertEquals(3, log.getInt(log.getColumnIndex("duration")));
        log.close();

        Intent summary = nextStarted();
        assertEquals(ResumenLlamada.class.getName(), summary.getComponent().getClassName());
        Activity screen = TestHost.launch(ResumenLlamada.class, summary);
        assertEquals("00:03", ((TextView) screen.findViewById(R.id.TV_duracion)).getText().toString());
        // A free call's summary hides the total-price row.
        assertEquals(View.GONE, screen.findViewById(R.id.LY_precio_total).getVisibility());
    }

    @Test
    public void nonMemberGetsCheapCallChargedBeyondTheFreeSeconds() throws Exception {
        // The contact's number is written with spaces and +44 but still matches the dialled 0044
        // number, which gives the name Eve on the summary.
        FakeContacts.add(5, "Eve", null, "+44 20 7946 0000");
        ana.minutesLeft = 1;
        // A 90 s call on 1 free minute leaves 30 s to charge.
        SipStack.callSeconds = 90;
        startHome();

        dial("00442079460000");
        assertEquals("442079460000", SipStack.calls().get(0));
        // No dialog is clicked here: the call goes out straight away as call type 1, without the
        // 00.
        assertEquals(1, SettingsHelper.getIntPreference(app, "type_of_call", -1));
        // 92 s covers the 90 s call and leaves a margin for the summary to start.
        advance(92000);

        Activity screen = TestHost.launch(ResumenLlamada.class, nextStarted());
        assertEquals("Eve", ((TextView) screen.findViewById(R.id.TV_info_name)).getText().toString());
        assertEquals("0.012 €/min", ((TextView) screen.findViewById(R.id.TV_precio)).getText().toString());
        // 0.012 / 60 per second for the 30 s beyond the 60 free seconds, in the summary and on the account.
        assertEquals(String.format("%.3f", 0.006) + "€", ((TextView) screen.findViewById(R.id.TV_precio_total)).getText().toString());
        assertEquals("01:00", ((TextView) screen.findViewById(R.id.TV_free_minutes_show)).getText().toString());
        // The credit starts at 0.50, as the dialer bar shows in the test below, so 0.494 remains.
        assertEquals(0.50 - 0.006, ana.credit, 1e-9);
    }

    @Test
    public void summaryOfACallWithinTheFreeSecondsShowsNoCharge() {
        SettingsHelper.setIntPreference(app, "type_of_call", 1);
        // 600 free seconds cover the 150 s call, so all of 02:30 shows as free, while the 90 s
        // call above showed only its 01:00 of free time.
        SettingsHelper.setIntPreference(app, "free_minutes", 600);
        SettingsHelper.setPreference(app, "precio", "0.010 €/min");
        Activity screen = TestHost.launch(ResumenLlamada.class, new Intent(app, ResumenLlamada.class)
                .putExtra("Descolgar", true).putExtra("tiempo", "02:30").putExtra("numero", "34911234567"));
        assertEquals("02:30", ((TextView) screen.findViewById(R.id.TV_free_minutes_show)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.LY_precio_total).getVisibility());
    }

    @Test
    public void dialPadSuggestsContactsAndPricesTheNumber() throws Exception {
        FakeContacts.add(7, "Bea", null, "622222222");
        startHome();
        // The credit string's % placeholder is filled with ana's 0.50.
        assertEquals(home.getString(R.string.credit).replace("%", "0.50"), ((TextView) home.findViewById(R.id.dialerCallBar)).getText().toString());

        type("62222");
        // Five digits and one delete leave 6222, which is enough to list Bea's number as a
        // suggestion.
        home.findViewById(R.id.deleteButton).performClick();
        ListView suggestions = home.findViewById(R.id.autoCompleteList);
        // populateItems makes the list build its child views so the first row can be clicked.
        shadowOf(suggestions).populateItems();
        shadowOf(suggestions).performItemClick(0);
        TestHost.settle();
        assertEquals("622222222", ((TextView) home.findViewById(R.id.digitsText)).getText().toString());
        // Picking the suggestion fills the full number and prices it at the mobile rate.
        assertEquals("0.021 €/min", ((TextView) home.findViewById(R.id.TV_info_call)).getText().toString());
    }

    @Test
    public void accountWithoutCreditGetsTheNoCreditDialogAndNoCall() throws Exception {
        // With no credit the recharge dialog is expected instead of any SIP call.
        ana.credit = 0;
        startHome();

        dial("911234567");
        assertNotNull(dialogView(R.id.LY_recargar_incall));
        assertTrue(SipStack.calls().isEmpty());
    }

    @Test
    public void memberCallNobodyAnswersOffersTheCheapCall() throws Exception {
        // The member exists but is never registered on SipStack, so the free call is not answered.
        ProviderServer.createAccount("34622222222");
        startHome();

        dial("622222222");
        // The looper is advanced before the dialog click.
        advance(5000);
        dialogView(R.id.layoutFree).performClick();
        advance(2000);

        Intent offer = nextStarted();
        // An unanswered free call leads to the cheap-call offer screen.
        assertEquals(CheapCallAvailable.class.getName(), offer.getComponent().getClassName());
        Activity screen = TestHost.launch(CheapCallAvailable.class, offer);
        TestHost.settle();
        screen.findViewById(R.id.layoutCheapCallButton).performClick();
        // The cheap call is the second recorded call, to the number without any prefix.
        assertEquals("34622222222", SipStack.calls().get(1));
    }

    @Test
    public void cheapCallTappedWithTheServiceGoneClosesAndWithdrawsTheOffer() {
        SettingsHelper.setPreference(app, "telefono", "34622222222");
        SettingsHelper.setIntPreference(app, "type_of_call", 0);
        Activity screen = TestHost.launch(CheapCallAvailable.class, new Intent(app, CheapCallAvailable.class));
        // The static service is cleared after launch, so the tap finds no service.
        CheapCallAvailable.service = null;
        screen.findViewById(R.id.layoutCheapCallButton).performClick();
        assertTrue(screen.isFinishing());
        // The cheap-call choice is removed, so reading type_of_call falls back to the default -1.
        assertEquals(-1, SettingsHelper.getIntPreference(app, "type_of_call", -1));
    }

    @Test
    public void menuShowsRegistrationAndReconnects() throws Exception {
        startHome();
        SipHome.setTab(SipHome.TAB_CUENTA);
        TestHost.settle();
        TextView status = home.findViewById(R.id.account_status_text);
        assertEquals(home.getString(R.string.acct_registered), status.getText().toString());

        // Changing the password on the provider side makes the forced re-registration fail.
        ana.password = "changed";
        app.sendBroadcast(new Intent(SipService.ACTION_SIP_RE_REGISTER));
        TestHost.settle();
        assertEquals(home.getString(R.string.acct_regfailed), status.getText().toString());

        // The password is put back to the stored one, so a later registration can succeed.
        ana.password = SettingsHelper.getStringPreference(app, "bee_password", "");
        // Tapping the indicator unregisters and starts the reconnecting message screen.
        home.findViewById(R.id.indicator_image_account).performClick();
        TestHost.settle();
        assertEquals(home.getString(R.string.acct_unregistered), status.getText().toString());
        Intent reconnecting = nextStarted();
        assertEquals(home.getString(R.string.reconnecting_to_Melsalia), reconnecting.getStringExtra("messageText"));
        Activity loading = TestHost.launch(AlertLoadingMessage.class, reconnecting);
        // Within 4 s of clock time the loading screen finishes by itself.
        advance(4000);
        assertTrue(loading.isFinishing());

        // Resuming SipHome and restarting services registers the account again with the right
        // password.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        TestHost.startServices();
        TestHost.settle();
        assertEquals(home.getString(R.string.acct_registered), status.getText().toString());
        assertTrue(SipStack.isRegistered(ana.beeNumber));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletMenuShowsProgressWhileRegistering() throws Exception {
        startHome();
        View progress = home.findViewById(R.id.reconnecting_bar);
        View indicator = home.findViewById(R.id.indicator_image_account);
        assertEquals(View.VISIBLE, indicator.getVisibility());

        app.sendBroadcast(new Intent(SipService.ACTION_SIP_RE_REGISTER));
        // Between the state change and the registration's answer.
        for (int i = 0; i < 10 && progress.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, indicator.getVisibility());
        TestHost.settle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }
}

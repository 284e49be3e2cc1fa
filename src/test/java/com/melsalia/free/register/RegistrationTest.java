/*
 * Walks registration from a fresh install through the intro, the number screen and the
 * verification screen into the tabbed home, against a stub provider server whose outbox records
 * every code it sends by SMS or call. The Robolectric telephony shadow sets the SIM state, its
 * number and country, and the ringing call, which decide how a code arrives: typed in, read from
 * an incoming SMS, read from the caller's number, or skipped when the SIM's number is trusted.
 * Other tests cover the refusals and the captcha that follows repeated code requests.
 */
package com.melsalia.free.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.SipHome;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String PHONE = "34611111111";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One shadow of the system TelephonyManager, shared by the whole test, through which SIM
     * state, line number, SIM country and call state are set before a screen reads them.
     */
    private final ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

    @Before
    public void startServer() throws Exception {
        TestHost.freshInstall();
    }

    @After
    public void stopServer() throws Exception {
        TestHost.shutDown();
    }

    /**
     * An unset preference reads as an empty string, which the waits below and the empty bee_number
     * checks depend on.
     */
    private String pref(String name) {
        return SettingsHelper.getStringPreference(context, name, "");
    }

    private static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void text(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** From a fresh start through the intro to the number screen. */
    private static PhoneVerificationSet openSet() throws Exception {
        Activity home = TestHost.launch(SipHome.class, null);
        // On a fresh install SipHome finishes at once and hands over to the intro.
        assertTrue(home.isFinishing());
        IntroMain intro = TestHost.next(home);
        intro.findViewById(R.id.intro_button_continue).performClick();
        return TestHost.next(intro);
    }

    /** Sends the number screen and accepts the terms. */
    private static void send(PhoneVerificationSet set, String number, String email) {
        text(set, R.id.textPhoneNumber, number);
        text(set, R.id.textEmail, email);
        set.findViewById(R.id.buttonSendCode).performClick();
        // The send button raises a terms dialog whose positive button confirms; idling the main
        // looper then runs what that confirmation posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String code(String outboxLine) {
        // Keeps the last four digits of an outbox line, so a line ending in ": 4821" gives 4821; a
        // line not ending in four digits comes back whole.
        return outboxLine.replaceAll(".*(\\d{4})$", "$1");
    }

    /** Info fetches the user id and leads into the tabs; the account is the phone's. */
    private void finishesInTabs(Activity verify, String phone) throws Exception {
        // A non-empty password means registration has answered; bee_number and bee_password must
        // then equal the server's account for that phone.
        TestHost.waitFor(() -> pref("bee_password").length() > 0);
        ProviderServer.Account account = ProviderServer.account(phone);
        assertEquals(account.beeNumber, pref("bee_number"));
        assertEquals(account.password, pref("bee_password"));
        Info info = TestHost.next(verify);
        TestHost.waitFor(() -> pref("user_id").length() > 0);
        assertEquals(account.userId, pref("user_id"));
        info.findViewById(R.id.welcome_beeztel).performClick();
        SipHome home = TestHost.next(info);
        assertFalse(home.isFinishing());
        // The home screen reached from Info stays open and shows the tab pager.
        assertNotNull(home.findViewById(R.id.pager));
    }

    /** Without a ready SIM there is no verification call: the code comes by SMS and is typed in. */
    @Test
    public void newUserRegistersBySmsCode() throws Exception {
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        PhoneVerificationSet set = openSet();
        ((Spinner) set.findViewById(R.id.spinnerCountryList)).setSelection(PhoneNumberHelper.getRegionIndex("ES"));
        // Idling lets the spinner's ES selection reach the screen before the number is sent; the
        // next test types the 34 prefix instead.
        shadowOf(Looper.getMainLooper()).idle();
        send(set, "611111111", "ana@example.com");
        PhoneVerificationVerify verify = TestHost.next(set);
        TestHost.waitFor(() -> !ProviderServer.outbox().isEmpty());
        // Typing the four digits is enough to move on: no verify button is pressed before
        // finishesInTabs waits for the password.
        text(verify, R.id.textVerificationCode, code(ProviderServer.outbox().get(0)));
        finishesInTabs(verify, PHONE);
    }

    /** With a SIM, the provider calls from "902" + code, and the ringing call is read. */
    @Test
    public void verificationCallRingsTheCodeIn() throws Exception {
        PhoneVerificationSet set = openSet();
        text(set, R.id.prefixPhoneNumber, "34");
        send(set, "611111111", "ana@example.com");
        PhoneVerificationVerify verify = TestHost.next(set);
        TestHost.waitFor(() -> !ProviderServer.outbox().isEmpty());
        String call = ProviderServer.outbox().get(0);
        // The regex takes the digits between " from " and the colon, so a line "... from 9024821:
        // ..." rings in as a call from 9024821.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, call.replaceAll(".* from (\\d+):.*", "$1"));
        finishesInTabs(verify, PHONE);
    }

    /**
     * Once the call's wait has ended in the SMS entry, a late "no login" answer sets nothing up
     * again: the call button, free after its 30 s, stays free.
     */
    @Test
    public void lateNoLoginAfterTheCallWaitLeavesTheSmsEntryAlone() throws Exception {
        PhoneVerificationVerify verify = openVerify();
        TestHost.waitFor(() -> !ProviderServer.outbox().isEmpty());
        // 36 s and then 15 s more pass before the broadcast, both past the 30 s the call button
        // waits; 16 s more follow it before the button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        context.sendBroadcast(new Intent("com.melsalia.free.noLogin"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(verify.findViewById(R.id.button_contador).isEnabled());
    }

    /** A trusted-SIM check that the server refuses says so. */
    @Test
    public void refusedTrustedSimCheckSaysSo() throws Exception {
        SettingsHelper.setPreference(context, "region_code", "ES");
        SettingsHelper.setPreference(context, "phone_number", PHONE);
        SettingsHelper.setPreference(context, "email", "ana@example.com");
        // With WHAT_REGISTER set, the screen runs the SIM check instead of asking for a code; the
        // server refuses it here, so the error toast shows and no bee_number is stored.
        TestHost.launch(PhoneVerificationVerify.class, new Intent().putExtra(PhoneVerificationSet.WHAT_REGISTER, true));
        TestHost.waitFor(() -> context.getString(R.string.verification_code_error).equals(lastToast()));
        assertEquals("", pref("bee_number"));
    }

    @Test
    public void smsWithTheCodeFillsItIn() throws Exception {
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        PhoneVerificationVerify verify = openVerify();
        TestHost.waitFor(() -> !ProviderServer.outbox().isEmpty());
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The PDU comes from 34900000000 with the code at the end of its text; unlike the chat
        // tests, the intent carries no format extra.
        sms.putExtra("pdus", new Object[] { deliverPdu("34900000000", "Tu codigo: " + code(ProviderServer.outbox().get(0))) });
        context.sendBroadcast(sms);
        finishesInTabs(verify, PHONE);
    }

    /**
     * The SIM's own number, as the SIM gives it, fills the screen in; sent unchanged, it is trusted
     * (valida_sms_wac.php) and the account is that number's.
     */
    private void trustedSimNumberRegistersWithoutCode(String line, String simCountry, String phone) throws Exception {
        // The SIM's number and country are set before the number screen opens, since that screen
        // fills itself in from them.
        telephony.setLine1Number(line);
        telephony.setSimCountryIso(simCountry);
        PhoneVerificationSet set = openSet();
        shadowOf(Looper.getMainLooper()).idle();
        // The number is sent exactly as the screen filled it in, unedited.
        send(set, ((EditText) set.findViewById(R.id.textPhoneNumber)).getText().toString(), "ana@example.com");
        PhoneVerificationVerify verify = TestHost.next(set);
        finishesInTabs(verify, phone);
        // A trusted number registers with no code sent, so the outbox stays empty.
        assertTrue(ProviderServer.outbox().isEmpty());
    }

    @Test
    public void trustedSimNumberInInternationalDigits() throws Exception {
        // Already in international digits and with no SIM country, 34611111111 becomes the account
        // as given.
        trustedSimNumberRegistersWithoutCode(PHONE, "", PHONE);
    }

    @Test
    public void trustedSimNumberWithPlusAndCountryCode() throws Exception {
        // The plus sign is dropped: +447700900456 registers as 447700900456.
        trustedSimNumberRegistersWithoutCode("+447700900456", "gb", "447700900456");
    }

    @Test
    public void trustedSimNumberInNationalFormOfTheSimsCountry() throws Exception {
        // A national number gets the es SIM's 34 code: 655998877 becomes 34655998877.
        trustedSimNumberRegistersWithoutCode("655998877", "es", "34655998877");
    }

    @Test
    public void numberScreenRejectsMissingCountryBadNumberAndBadEmail() throws Exception {
        PhoneVerificationSet set = openSet();
        // The first press, with neither country nor number, only toasts select_country.
        set.findViewById(R.id.buttonSendCode).performClick();
        assertEquals(context.getString(R.string.select_country), lastToast());
        text(set, R.id.prefixPhoneNumber, "34");
        // With 34 as prefix, a one-digit number toasts wrong_number, and an email cut short after
        // its at sign toasts wrong_email.
        send(set, "1", "ana@example.com");
        assertEquals(context.getString(R.string.wrong_number), lastToast());
        send(set, "611111111", "ana@");
        assertEquals(context.getString(R.string.wrong_email), lastToast());
        // None of the three refusals opened another screen or stored the number.
        assertNull(shadowOf(set).getNextStartedActivity());
        assertEquals("", pref("phone_number"));
    }

    private PhoneVerificationVerify openVerify() {
        // Stores the region, number and email the number screen would have saved, then opens the
        // verification screen asking it to send a code.
        SettingsHelper.setPreference(context, "region_code", "ES");
        SettingsHelper.setPreference(context, "phone_number", PHONE);
        SettingsHelper.setPreference(context, "email", "ana@example.com");
        return TestHost.launch(PhoneVerificationVerify.class, new Intent().putExtra(PhoneVerificationSet.SEND_SMS, true));
    }

    @Test
    public void emptyOrWrongCodeIsRefused() throws Exception {
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        PhoneVerificationVerify verify = openVerify();
        TestHost.waitFor(() -> !ProviderServer.outbox().isEmpty());
        // Pressing verify with nothing typed toasts verification_code_empty.
        verify.findViewById(R.id.buttonVerify).performClick();
        assertEquals(context.getString(R.string.verification_code_empty), lastToast());
        String code = code(ProviderServer.outbox().get(0));
        // The wrong code is 0000 unless that is the real one, in which case 1111, so it never
        // matches.
        text(verify, R.id.textVerificationCode, code.equals("0000") ? "1111" : "0000");
        TestHost.waitFor(() -> context.getString(R.string.verification_code_error).equals(lastToast()));
        // A wrong code stores no bee_number and opens nothing.
        assertEquals("", pref("bee_number"));
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    /** The fourth code request in a row is answered "-1": a captcha dialog with the server's image. */
    @Test
    public void repeatedCodeRequestsAskForTheCaptcha() throws Exception {
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // Three code requests in a row; after them the latest toast is send_code_wait.
        for (int i = 0; i < 3; i++) {
            openVerify();
            TestHost.settle();
        }
        assertEquals(context.getString(R.string.send_code_wait), lastToast());
        openVerify();
        // The captcha image arrives after the dialog appears, so the wait is on the image view
        // becoming visible.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageCaptcha) != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageCaptcha).getVisibility() == View.VISIBLE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ImageView image = dialog.findViewById(R.id.imageCaptcha);
        // A positive bitmap width shows a server image was decoded into the view.
        assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() > 0);
        ((EditText) dialog.findViewById(R.id.editCaptcha)).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> context.getString(R.string.captcha_error).equals(lastToast()));
        // After four requests and a refused captcha, the server has sent one code only.
        assertEquals(1, ProviderServer.outbox().size());
    }

    /** An SMS-DELIVER PDU from the given number, its text in UCS-2. */
    private static byte[] deliverPdu(String from, String text) {
        // 00 is an empty service-centre address and 04 the first octet of an SMS-DELIVER.
        StringBuilder hex = new StringBuilder("0004");
        // The sender's length in digits, then 91 for an international number.
        hex.append(String.format("%02X91", from.length()));
        // Digits go in swapped pairs, padded with F when odd: 34900000000 becomes 34900000000F and
        // then 43 09 00 00 00 F0.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            hex.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        // 00 is the protocol identifier and 08 the UCS-2 data coding, followed by a seven-octet
        // timestamp.
        hex.append("0008").append("42101010000000");
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user-data length counts bytes, two per character: "Tu codigo: 1234" has 15
        // characters and gives 1E.
        hex.append(String.format("%02X", body.length));
        for (byte b : body) {
            hex.append(String.format("%02X", b));
        }
        // Each pair of hex digits becomes one byte.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return pdu;
    }
}

/*
 * Robolectric tests of Agenda, the contact picker and inviter, and of the contact load that
 * starting SipHome triggers. FakeContacts seeds the system contacts provider. The app copies those
 * contacts into its own SQLite tables, contacts2 and tlf_adicionales, and marks as members those
 * whose number has an account on the stub server; setUp creates one for 34622222222, Bea's number.
 * Three helpers support the tests: table reads those tables directly, shown renders the list
 * adapter's rows as plain strings, and click taps a row by its visible text. The flows covered are
 * picking a contact for the dialer or a new chat, inviting non-members by SMS or other apps, and
 * the loading alerts shown while the contact load is still running.
 */
package com.melsalia.free.contactos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalia.free.FakeContacts;
import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.agenda.LoadingAlert;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.SipHome;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestHost.freshInstall();
        TestHost.signIn("34611111111");
        ProviderServer.createAccount("34622222222");
        // The static field outlives the test instance, so it is cleared for Agenda to open against
        // this test's fresh install.
        Agenda.db = null; // a new process: the last test's database is gone
    }

    @After
    public void tearDown() throws Exception {
        TestHost.shutDown();
    }

    /** The rows of a query on the contact tables, their columns joined by spaces. */
    private List<String> table(String sql) {
        // Opens the app's contact database by name with its own helper class. Each call opens and
        // closes it, so polling through table leaves no handles open.
        SQLiteDatabase db = new bbdd_beeztel(app, "com.melsalia.free.db.propio", null, 32).getReadableDatabase();
        List<String> rows = new ArrayList<String>();
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Columns are joined with single spaces, and a null column appears as "null"
                // through StringBuilder.append.
                row.append(i > 0 ? " " : "").append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        db.close();
        return rows;
    }

    /** What the list shows: letter headers, and names with "*" for the member badge. */
    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<String>();
        // The adapter is checked each pass: a list without an adapter yields an empty list instead
        // of failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so no reused view carries
            // stale visibility.
            View row = list.getAdapter().getView(i, null, list);
            // Rows whose contact layout is hidden are left out, so only visible entries count.
            if (row.findViewById(R.id.n_contact_list_layout).getVisibility() != View.VISIBLE) {
                continue;
            }
            // A row with a visible section index is a letter header, and only its letter is
            // recorded.
            if (row.findViewById(R.id.LY_indice_seccion).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.IV_indice_seccion)).getText().toString());
            } else {
                View badge = row.findViewById(R.id.beeztel_user);
                // The badge view may be absent from some row layouts; absent or hidden both count
                // as not a member.
                boolean member = badge != null && badge.getVisibility() == View.VISIBLE;
                rows.add(((TextView) row.findViewById(R.id.contact_name)).getText() + (member ? "*" : ""));
            }
        }
        return rows;
    }

    @Test
    public void startLoadsTheAddressBookWithMemberMarks() throws Exception {
        FakeContacts.add(2, "Bea", null, "622 222 222");
        FakeContacts.add(3, "carlos", "carlos@example.com", "633333333", "+34 644-444-444");
        TestHost.launch(SipHome.class, null);
        // Waits until Bea's member mark is written, which happens after the copy. Waiting only for
        // rows could assert before marking ends.
        TestHost.waitFor(() -> table("SELECT _id FROM contacts2 WHERE beeztel='true'").size() == 1);
        // Expected copy: _id is the first number with spaces dropped, and "carlos" is stored
        // capitalised. Only 34622222222 has an account, so Bea alone is true.
        assertEquals(List.of("622222222 Bea true", "633333333 Carlos false"),
                table("SELECT _id, name, beeztel FROM contacts2 ORDER BY name"));
    }

    @Test
    public void refreshFromTheMenuLoadsTheBookAndMarksMembers() throws Exception {
        SipHome home = TestHost.launch(SipHome.class, null);
        SipHome.setTab(SipHome.TAB_CUENTA);
        TestHost.settle();
        home.findViewById(R.id.contactos_menu).performClick();
        Activity agenda = TestHost.next(home);
        ListView list = (ListView) agenda.findViewById(R.id.LV_agenda);
        FakeContacts.add(2, "Bea", null, "622 222 222");
        FakeContacts.add(3, "carlos", "carlos@example.com", "633333333", "+34 644-444-444");

        // No active network: the refresh stops with the no-connection toast and loads nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(agenda).clickMenuItem(R.id.refresh_contacts);
        assertEquals(agenda.getString(R.string.no_connected_data), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(agenda).clickMenuItem(R.id.refresh_contacts);
        TestHost.waitFor(() -> shown(list).contains("Bea*"));
        assertEquals(List.of("B", "Bea*", "C", "Carlos"), shown(list));
        // Extra numbers are stored without prefix or separators: "+34 644-444-444" becomes
        // 644444444. DISTINCT drops repeated rows of the same number.
        assertEquals(List.of("622222222 true", "633333333 false", "644444444 false"),
                table("SELECT DISTINCT tlf, beeztel FROM tlf_adicionales ORDER BY tlf"));

        // The history tab inside Agenda closes it and moves SipHome to that tab.
        agenda.findViewById(R.id.MS_tab_historial).performClick();
        assertTrue(agenda.isFinishing());
        assertEquals(SipHome.TAB_HISTORIAL, SipHome.getTabSelected());
    }

    @Test
    public void newChatPicksOneOfTheNumbersOfAContactFoundByTabAndSearch() throws Exception {
        FakeContacts.add(2, "Bea", null, "622 222 222");
        FakeContacts.add(3, "carlos", "carlos@example.com", "633333333", "+34 644-444-444");
        SipHome home = TestHost.launch(SipHome.class, null);
        TestHost.waitFor(() -> table("SELECT _id FROM contacts2 WHERE beeztel='true'").size() == 1);
        SipHome.setTab(SipHome.TAB_CHAT);
        TestHost.settle();
        home.findViewById(R.id.BT_NewChatLayout).performClick();
        // Peeking does not consume the request. Its intent is kept for receiveResult, and
        // TestHost.next takes the started Agenda.
        TestHost.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(home).peekNextStartedActivityForResult().intent;
        Activity agenda = TestHost.next(home);
        ListView list = (ListView) agenda.findViewById(R.id.LV_agenda);
        TestHost.settle();
        // This row limits the list to members and LY_todos shows everyone, as the two assertions
        // show.
        agenda.findViewById(R.id.LY_agenda_jaleo).performClick();
        TestHost.settle();
        assertEquals(List.of("B", "Bea*"), shown(list));
        agenda.findViewById(R.id.LY_todos).performClick();
        TestHost.settle();
        assertEquals(List.of("B", "Bea*", "C", "Carlos"), shown(list));

        ((EditText) agenda.findViewById(R.id.agenda_search)).setText("car");
        // The search is case-insensitive: "car" finds "Carlos". It is awaited because filtering
        // completes after the text change.
        TestHost.waitFor(() -> shown(list).equals(List.of("C", "Carlos")));
        click(list, "Carlos");
        // A contact with several numbers opens a dialog listing them, and the row tapped there is
        // the one returned.
        ListView numbers = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.LV_numeros);
        click(numbers, "644444444");
        assertEquals(99, shadowOf(agenda).getResultCode());
        assertEquals("644444444", shadowOf(agenda).getResultIntent().getStringExtra("tlf"));

        // Handing Agenda's result to SipHome opens the chat, with 34 prefixed to the picked number
        // and the contact's name.
        shadowOf(home).receiveResult(request, 99, shadowOf(agenda).getResultIntent());
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals("34644444444", chat.getStringExtra("userAddress"));
        assertEquals("Carlos", chat.getStringExtra("userName"));
    }

    /** SipHome with the address book loaded, and Agenda opened from its left menu's row. */
    private Activity agendaFromMenu(int row) throws Exception {
        // Three contacts, only Bea a member, so the invite list holds Carlos and Dan.
        FakeContacts.add(2, "Bea", null, "622 222 222");
        FakeContacts.add(3, "carlos", "carlos@example.com", "633333333");
        FakeContacts.add(4, "Dan", null, "655555555");
        SipHome home = TestHost.launch(SipHome.class, null);
        // Agenda is opened only after the member mark exists, so its lists reflect the finished
        // load.
        TestHost.waitFor(() -> table("SELECT _id FROM contacts2 WHERE beeztel='true'").size() == 1);
        SipHome.setTab(SipHome.TAB_CUENTA);
        TestHost.settle();
        home.findViewById(row).performClick();
        Activity agenda = TestHost.next(home);
        TestHost.settle();
        return agenda;
    }

    @Test
    public void inviteFromTheLeftMenuTextsTheCheckedNonMembers() throws Exception {
        Activity agenda = agendaFromMenu(R.id.invite_friends_menu);
        ListView list = (ListView) agenda.findViewById(R.id.LV_agenda);
        View send = agenda.findViewById(R.id.BT_enviar_invitacion);
        // The invite flow lists only non-members; Bea is absent.
        assertEquals(List.of("C", "Carlos", "D", "Dan"), shown(list));
        click(list, "Carlos");
        click(list, "Dan");
        // Each tap toggles a check. Tapping Carlos and Dan twice leaves nothing checked, so send
        // stays disabled until Dan is tapped once more.
        click(list, "Carlos");
        click(list, "Dan");
        assertFalse(send.isEnabled());
        click(list, "Dan");
        assertTrue(send.isEnabled());
        send.performClick();
        Intent sms = shadowOf(agenda).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The text after "sms:" begins with a space and holds only Dan's number, the one left
        // checked.
        assertEquals("sms: 655555555", sms.getDataString());
        assertEquals("Hola! Llama gratis con Melsalia: http://calls-app.example/f.php?f=gyt&utm_source=android&utm_medium=invita_amigo",
                sms.getStringExtra("sms_body"));
    }

    @Test
    public void aContactPickedInTheMenusAgendaFillsTheDialer() throws Exception {
        Activity agenda = agendaFromMenu(R.id.contactos_menu);
        click((ListView) agenda.findViewById(R.id.LV_agenda), "Bea");
        SipHome home = (SipHome) SipHome.activity;
        // The request intent given back is Agenda's own, standing for the one SipHome started.
        shadowOf(home).receiveResult(agenda.getIntent(), shadowOf(agenda).getResultCode(), shadowOf(agenda).getResultIntent());
        TestHost.settle();
        assertEquals(SipHome.TAB_DIALER, SipHome.getTabSelected());
        assertEquals("622222222", ((TextView) home.findViewById(R.id.digitsText)).getText().toString());
    }

    @Test
    public void otherExtrasListEveryContactAndAMailInviteToNoOneKeepsTheMembersPick() throws Exception {
        FakeContacts.add(2, "Bea", null, "622 222 222");
        FakeContacts.add(4, "Dan", null, "655555555");
        TestHost.launch(SipHome.class, null);
        TestHost.waitFor(() -> table("SELECT _id FROM contacts2 WHERE beeztel='true'").size() == 1);
        // Launched directly with invitar=false, not from a menu row.
        Activity agenda = TestHost.launch(Agenda.class, new Intent().putExtra("invitar", false));
        ListView list = (ListView) agenda.findViewById(R.id.LV_agenda);
        agenda.findViewById(R.id.LY_todos).performClick();
        TestHost.settle();
        assertEquals(List.of("B", "Bea*", "D", "Dan"), shown(list));
        ((EditText) agenda.findViewById(R.id.agenda_search)).setText("da");
        TestHost.waitFor(() -> shown(list).equals(List.of("D", "Dan")));

        ((EditText) agenda.findViewById(R.id.agenda_search)).setText("");
        TestHost.settle();
        agenda.findViewById(R.id.LY_agenda_jaleo).performClick();
        TestHost.settle();
        // A mail invite with nothing checked still starts a chooser. Afterwards a tap on Bea
        // returns her as a pick with code 99.
        invite(agenda, R.id.layoutMail);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(agenda).getNextStartedActivity().getAction());
        click(list, "Bea");
        assertEquals(99, shadowOf(agenda).getResultCode());
        assertEquals("622222222", shadowOf(agenda).getResultIntent().getStringExtra("tlf"));
    }

    /** Opens the invite dialog and taps one of its ways. */
    private static void invite(Activity agenda, int way) {
        agenda.findViewById(R.id.LY_invitar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(way).performClick();
    }

    @Test
    public void theOtherInviteWaysReachTheirApps() throws Exception {
        Activity agenda = agendaFromMenu(R.id.contactos_menu);
        ListView list = (ListView) agenda.findViewById(R.id.LV_agenda);
        // The mail way narrows the list to contacts with an address, and only Carlos has one.
        invite(agenda, R.id.layoutMail);
        TestHost.settle();
        assertEquals(List.of("C", "Carlos"), shown(list));
        click(list, "Carlos");
        agenda.findViewById(R.id.BT_enviar_invitacion).performClick();
        // The chooser wraps the mail intent in EXTRA_INTENT, so the recipients are read from the
        // wrapped intent.
        Intent mail = shadowOf(agenda).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "carlos@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        invite(agenda, R.id.layoutTwiter);
        assertTrue(shadowOf(agenda).getNextStartedActivity().getDataString().startsWith("http://twitter.com/intent/tweet?text=Llama+gratis"));

        invite(agenda, R.id.layoutFace);
        // The Facebook way records the invite in a preference instead of starting an activity
        // here.
        assertEquals(1, SettingsHelper.getIntPreference(agenda, SettingsHelper.inviteFacebook, 0));

        // The dialog from the Facebook step still has the WhatsApp row hidden. A new dialog built
        // after the package is installed shows it.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.layoutWhatsapp).getVisibility());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(agenda.getPackageManager()).installPackage(whatsApp);
        invite(agenda, R.id.layoutWhatsapp);
        Intent share = shadowOf(agenda).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("f.php?f=gyt&utm_source=android&utm_medium=invita_amigo"));
        // Sharing through WhatsApp also finishes Agenda.
        assertTrue(agenda.isFinishing());
    }

    /** An address book that answers other threads once the test lets it: SipHome's contact load waits in it. */
    public static class SlowBook extends FakeContacts {
        /**
         * One count: the single countDown at the end of the test releases every waiting query.
         */
        static final CountDownLatch ready = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            try {
                // Main-thread queries pass straight through so the UI never blocks. Background
                // queries wait up to 20 seconds and then go on even if not released.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    ready.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            return super.query(uri, projection, selection, args, sort);
        }
    }

    @Test
    public void aNewChatWaitsForTheContactLoadBehindTheLoadingAlert() throws Exception {
        FakeContacts.add(2, "Bea", null, "622 222 222");
        // Registered under the contacts authority, so the app's contact queries reach SlowBook.
        Robolectric.setupContentProvider(SlowBook.class, ContactsContract.AUTHORITY);
        SipHome home = TestHost.launch(SipHome.class, null);
        SipHome.setTab(SipHome.TAB_CHAT);
        TestHost.settle();
        home.findViewById(R.id.BT_NewChatLayout).performClick();
        // The first tap starts the alert while the load still waits in SlowBook.
        TestHost.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity first = TestHost.next(home);
        // A second tap during the same load gets the alert with its second message.
        home.findViewById(R.id.BT_NewChatLayout).performClick();
        Activity second = TestHost.next(home);
        assertAlert(first, R.string.loading_contact_phone);
        assertAlert(second, R.string.loading_contact_phone_2);

        SlowBook.ready.countDown();
        // Releasing the book lets the load end; both alerts then finish and Agenda is started.
        TestHost.waitFor(() -> first.isFinishing() && second.isFinishing());
        assertEquals(Agenda.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertAlert(Activity alert, int text) {
        // An exact class match, so a subclass of LoadingAlert would fail.
        assertEquals(LoadingAlert.class, alert.getClass());
        assertEquals(alert.getString(text), ((TextView) alert.findViewById(R.id.infoTextViewLoadingContact)).getText());
    }

    /** Clicks the list's row that shows the text. */
    private static void click(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Contact rows label by name. Rows without a name view, such as the number dialog's,
            // label by number.
            TextView label = (TextView) row.findViewById(row.findViewById(R.id.contact_name) != null ? R.id.contact_name : R.id.contact_number);
            if (label.getVisibility() == View.VISIBLE && label.getText().toString().equals(text)) {
                // Rows with a checkbox layout are toggled through it. Other rows go through the
                // list's item click, which reaches its listener with the row's id.
                if (row.findViewById(R.id.linearCheckedLayout) != null) {
                    row.findViewById(R.id.linearCheckedLayout).performClick();
                } else {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                }
                return;
            }
        }
        // No matching visible row fails the test with the sought text.
        throw new AssertionError("no row " + text);
    }
}

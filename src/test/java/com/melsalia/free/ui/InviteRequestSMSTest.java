/*
 * Robolectric test of SipHome's weekly prompt to invite contacts by SMS. setUp registers SqlBook
 * as the contacts provider before signing in, so any address-book query made on launch reaches it,
 * and adds one domestic contact. startAWeekLater moves the last prompt 8 days back, launches
 * SipHome and returns the dialog only if it is showing. The single test checks that no prompt
 * appears without international contacts, that declining invites nobody, and that accepting sends
 * both numbers.
 */
package com.melsalia.free.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.melsalia.free.FakeContacts;
import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.mobile.SettingsHelper;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class InviteRequestSMSTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ProviderServer.Account me;

    @Before
    public void setUp() throws Exception {
        TestHost.freshInstall();
        // Registered before signIn and before any SipHome launch.
        Robolectric.setupContentProvider(SqlBook.class, ContactsContract.AUTHORITY);
        me = TestHost.signIn("34611111111");
        SettingsHelper.setPreference(app, "user_id", me.userId);
        // A domestic number written with spaces.
        FakeContacts.add(2, "Bea", null, "622 222 222");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.shutDown();
    }

    /** The address book, answering a selection as the provider's SQL does. */
    public static class SqlBook extends FakeContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The parent's rows are fetched without the selection, which is then applied here.
            Cursor all = super.query(uri, projection, null, null, sort);
            // With no selection the parent's cursor goes back unchanged.
            if (selection == null) {
                return all;
            }
            // A passing null path creates an in-memory database, a new one for each query.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            // Columns are made without types, named after the parent cursor's columns.
            db.execSQL("CREATE TABLE data (" + String.join(",", all.getColumnNames()) + ")");
            while (all.moveToNext()) {
                Object[] row = new Object[all.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    // Every value is copied with getString, so the selection compares against text
                    // values.
                    row[i] = all.getString(i);
                }
                // One placeholder per column, so 3 columns give (?,?,?).
                db.execSQL("INSERT INTO data VALUES (?" + ",?".repeat(row.length - 1) + ")", row);
            }
            all.close();
            // SQLite applies the caller's projection, selection, arguments and sort to the copied
            // rows.
            return db.query("data", projection, selection, args, null, null, sort);
        }
    }

    /** SipHome starts a week after the last prompt, and the answer to invite_choose.php arrives. */
    private AlertDialog startAWeekLater() throws Exception {
        // 8 days is 691,200,000 ms, more than the week between prompts.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        SettingsHelper.setPreference(app, "lastDayInviteRequest", String.valueOf(eightDaysAgo));
        TestHost.launch(SipHome.class, null);
        TestHost.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null covers both no dialog at all and a dialog that has already closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void theWeeklyPromptAsksOnceThereAreInternationalContacts() throws Exception {
        // Only Bea's domestic number is in the book, so no prompt appears.
        assertNull(startAWeekLater());
        assertEquals("311", SettingsHelper.getStringPreference(app, "type_invite_active", ""));

        FakeContacts.add(3, "John", null, "+44 7700 900123");
        AlertDialog prompt = startAWeekLater();
        assertTrue(((TextView) prompt.findViewById(R.id.textTerms)).getText().toString().startsWith("Llama gratis conmigo"));
        // Declining sends no invites and leaves the invited flag false, so the prompt returns a
        // week later.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.settle();
        assertTrue(me.invited.isEmpty());
        assertFalse(SettingsHelper.getBooleanPreference(app, "HAS_INVITED_SMS", false));

        startAWeekLater().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> !me.invited.isEmpty());
        // Both numbers are sent in international form without + or spaces, with Bea's domestic
        // number gaining 34.
        assertEquals(List.of("34622222222", "447700900123"), me.invited);
        assertTrue(SettingsHelper.getBooleanPreference(app, "HAS_INVITED_SMS", false));
    }
}

/*
 * Drives the invite-friends screen against a stub provider server and a fake address book. Each
 * test starts from a fresh install signed in as 34611111111, with Bea's number backed by a server
 * account and Carlos's not. A test checks rows in the list, presses OK and then reads the numbers
 * the server recorded as invited for the signed-in account. The cursor adapter is also built on
 * its own, and one test lets SipHome fill the contact table before the screen is opened with
 * isFromResume.
 */
package com.melsalia.free.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalia.free.FakeContacts;
import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.SipHome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class InvitaAmigosWhatsAppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ProviderServer.Account me;

    @Before
    public void setUp() throws Exception {
        TestHost.freshInstall();
        me = TestHost.signIn("34611111111");
        // Only Bea's number gets an account here; Carlos stays a non-member, which the last test
        // relies on.
        ProviderServer.createAccount("34622222222");
        FakeContacts.add(2, "Bea", null, "622 222 222");
        FakeContacts.add(3, "Carlos", null, "633 333 333");
    }

    @After
    public void tearDown() throws Exception {
        TestHost.shutDown();
    }

    /** The rows as "name number". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView, so no recycled view carries another
            // row's text.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.contact_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.contact_number)).getText());
        }
        return rows;
    }

    @Test
    public void sendsTheCheckedContactsToTheService() throws Exception {
        Activity invite = TestHost.launch(InvitaAmigosWhatsApp.class, null);
        ListView list = (ListView) invite.findViewById(R.id.LV_invite_friends);
        // Both contacts are listed, Bea included although she has an account, and their numbers
        // lose the spaces they were added with.
        assertEquals(List.of("Bea 622222222", "Carlos 633333333"), rows(list));
        invite.findViewById(R.id.CB_invite_all).performClick();
        TestHost.settle();
        invite.findViewById(R.id.ok_button_wa).performClick();
        // With every row checked through invite-all, OK shows the error_internet toast and the
        // screen stays open.
        assertEquals(invite.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(invite.isFinishing());

        // After a tap on Carlos's row, OK closes the screen, the server gets Carlos's number alone
        // in international form, and hasInvited is stored.
        list.getAdapter().getView(1, null, list).findViewById(R.id.linearCheckedLayout).performClick();
        invite.findViewById(R.id.ok_button_wa).performClick();
        assertTrue(invite.isFinishing());
        // The invitation reaches the server after the click returns, so the test polls until the
        // list fills.
        TestHost.waitFor(() -> !me.invited.isEmpty());
        assertEquals(List.of("34633333333"), me.invited);
        assertTrue(SettingsHelper.getBooleanPreference(app, "hasInvited", false));
    }

    @Test
    public void inviteAllSendsEveryRowButTheOneUnchecked() throws Exception {
        // Thirty more contacts, ids 10 to 39 with numbers 600000010 to 600000039, bring the list
        // to 32 rows.
        for (int i = 10; i < 40; i++) {
            FakeContacts.add(i, "Zoe " + i, null, "6000000" + i);
        }
        Activity invite = TestHost.launch(InvitaAmigosWhatsApp.class, null);
        ListView list = (ListView) invite.findViewById(R.id.LV_invite_friends);
        TestHost.settle();
        list.getAdapter().getView(0, null, list).findViewById(R.id.linearCheckedLayout).performClick();
        // Row 0 is drawn once more after its tap; the count below shows the redraw did not check
        // it again.
        list.getAdapter().getView(0, null, list);
        invite.findViewById(R.id.ok_button_wa).performClick();
        TestHost.settle();
        // 32 rows less the unchecked Bea give 31 numbers, the last one added among them as
        // 34600000039.
        assertEquals(31, me.invited.size());
        assertFalse(me.invited.contains("34622222222"));
        assertTrue(me.invited.contains("34600000039"));
    }

    @Test
    public void theCursorListsInviteAllSelectsRowsNotYetDrawn() {
        MatrixCursor phones = new MatrixCursor(new String[] { "_id", Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME });
        phones.addRow(new Object[] { 1, 2, "622222222", "Bea" });
        phones.addRow(new Object[] { 2, 3, "633333333", "Carlos" });
        // Passing true selects every cursor row before any view is drawn, so the map already holds
        // positions 0 and 1 with their numbers.
        assertEquals(Map.of(0, "622222222", 1, "633333333"), new InvitaCheckCursorAdapter(app, phones, true).getSelectedContacts());
    }

    @Test
    public void afterACallItListsTheNonMembersOfTheContactTable() throws Exception {
        TestHost.launch(SipHome.class, null);
        bbdd_beeztel contacts = new bbdd_beeztel(app, "com.melsalia.free.db.propio", null, 32);
        // Launching SipHome fills the contact table in the background; the test waits until it
        // holds one non-member, Carlos.
        TestHost.waitFor(() -> contacts.getNoBeeztelContacts().size() == 1);
        Activity invite = TestHost.launch(InvitaAmigosWhatsApp.class, new Intent().putExtra("isFromResume", true));
        // Opened with isFromResume, the screen lists only that non-member rather than the whole
        // address book.
        assertEquals(List.of("Carlos 633333333"), rows((ListView) invite.findViewById(R.id.LV_invite_friends)));
    }
}

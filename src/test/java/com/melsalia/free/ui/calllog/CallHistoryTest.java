/*
 * Robolectric tests of SipHome's history tab against a call log holding three calls. Two of them
 * are to one number and group into one row. setUp writes the log through logCall before launching
 * SipHome and switching to the history tab, so the list first loads with all three calls. row
 * builds the list's child views before reading one, and confirm accepts whatever confirmation
 * dialog the last action opened. The tests cover the all/missed filters, deleting one row and the
 * whole log, the details screen and calling back.
 */
package com.melsalia.free.ui.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.CallLog.Calls;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.api.SipManager;
import com.melsalia.free.ui.SipHome;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import stubs.sip.SipStack;

/** SipHome's history tab: the grouped list, its filters, deleting, details and calling back. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SipHome home;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestHost.freshInstall();
        TestHost.signIn("34611111111");

        // Newest first: one missed call, then two calls of one number, which make one row.
        logCall("0034622222222", Calls.OUTGOING_TYPE, 3000);
        logCall("0034622222222", Calls.INCOMING_TYPE, 2000);
        logCall("0034633333333", Calls.MISSED_TYPE, 1000);
        TestHost.sipService();
        home = TestHost.launch(SipHome.class, null);
        TestHost.startServices();
        SipHome.setTab(SipHome.TAB_HISTORIAL);
        TestHost.settle();
        // Read after settle, once the history tab's list exists.
        list = home.findViewById(android.R.id.list);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.shutDown();
    }

    private void logCall(String number, int type, long ago) {
        ContentValues cv = new ContentValues();
        cv.put(Calls.NUMBER, number);
        cv.put(Calls.TYPE, type);
        // The date is now minus ago, so a larger ago means an older call.
        cv.put(Calls.DATE, System.currentTimeMillis() - ago);
        cv.put(Calls.DURATION, 30);
        cv.put("account_id", 1);
        // Every logged call has a 30 s duration and account id 1.
        app.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
    }

    private View row(int position, int id) {
        // populateItems builds the child views so getChildAt finds the row, and positions count
        // from the first shown row.
        shadowOf(list).populateItems();
        return list.getChildAt(position).findViewById(id);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsGroupedCallsFiltersAndDeletes() throws Exception {
        // The newest (missed) call is row 0 and the grouped pair is row 1, with its count shown as
        // (2).
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("0034622222222", ((TextView) row(1, R.id.name)).getText().toString());
        assertTrue(((TextView) row(1, R.id.call_count_and_date)).getText().toString().startsWith("(2) "));

        // The missed filter leaves only 0034633333333.
        home.findViewById(R.id.LY_perdidas_llamadas).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("0034633333333", ((TextView) row(0, R.id.name)).getText().toString());

        home.findViewById(R.id.LY_todas_llamadas).performClick();
        // A long click on the grouped row asks to delete it, and confirming removes both of its
        // calls.
        row(1, R.id.primary_action_view).performLongClick();
        confirm();
        TestHost.settle();
        assertEquals(1, list.getAdapter().getCount());

        RoboMenu menu = new RoboMenu(home);
        // The options menu is built by hand, and item 0 clears the whole log after confirmation.
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ((RoboMenuItem) menu.findItem(0)).click();
        confirm();
        TestHost.settle();
        assertEquals(0, list.getAdapter().getCount());
        // With nothing left, the empty view shows.
        assertEquals(View.VISIBLE, home.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void missedFilterStaysWhileTheLogChanges() throws Exception {
        home.findViewById(R.id.LY_perdidas_llamadas).performClick();
        // A new outgoing call is not missed, so the filtered list keeps its single row.
        logCall("0034622222222", Calls.OUTGOING_TYPE, 500);
        TestHost.settle();
        assertEquals(1, list.getAdapter().getCount());

        row(0, R.id.primary_action_view).performLongClick();
        confirm();
        TestHost.settle();
        // Deleting under the missed filter empties the list.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void detailsOfAGroupedRowListItsCalls() throws Exception {
        // Clicking the grouped row opens its details, which list both calls to that number.
        row(1, R.id.primary_action_view).performClick();
        Activity details = TestHost.next(home);
        TestHost.settle();
        assertEquals("0034622222222", ((TextView) details.findViewById(R.id.header_text)).getText().toString());
        assertEquals(2, ((ListView) details.findViewById(R.id.history)).getAdapter().getCount());
    }

    @Test
    public void callBackFromARowPlacesTheCallThroughSip() throws Exception {
        // The call-back icon on the missed-call row places a SIP call to the number without its 00
        // prefix.
        row(0, R.id.secondary_action_icon).performClick();
        TestHost.waitFor(() -> !SipStack.calls().isEmpty());
        assertEquals(List.of("34633333333"), SipStack.calls());
    }
}

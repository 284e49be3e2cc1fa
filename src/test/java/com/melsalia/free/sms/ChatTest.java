/*
 * Covers one-to-one SMS chat against a stub provider server, a stub SIP stack and the chat
 * database the app writes. Sending goes through the server's outbox and spends the account's
 * credit, a failed message can be forwarded again, and deletions and the list's call button are
 * checked. Incoming SMS are built as GSM PDUs and broadcast the way the platform delivers them,
 * then traced into the open chat, the unread badge, the notification and the chat list. Smaller
 * tests cover the cost and Unicode alerts, the length-limited input, the GSM charset and a pushed
 * team message.
 */
package com.melsalia.free.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsalia.free.FakeContacts;
import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.ajustes.AjustesTabsFragment;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.SipHome;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.sip.SipStack;
import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String BEA = "34622222222";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Opens the database name and version the app writes chat rows to, so stored() sees what the
     * screens saved.
     */
    private final DataBaseMessage messages = new DataBaseMessage(app, "xmppDataBaseBeeztel", null, 2);
    private ProviderServer.Account me;
    private SipHome home;

    @Before
    public void setUp() throws Exception {
        TestHost.freshInstall();
        me = TestHost.signIn("34611111111");
        FakeContacts.add(2, "Bea", null, "622 222 222");
        // A new process: no screen has its handler in the receiver yet.
        SMSReceiver.setChatHandler(null, "");
        SMSReceiver.setActiveHandler(null);
        SMSReceiver.cleanAllNotifications();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.shutDown();
    }

    /** The chat's stored messages as "text status" lines. */
    private List<String> stored() {
        List<String> rows = new ArrayList<String>();
        // Each row is the text and the status number; below, 4 marks a message the server sent, 5
        // one that failed and 2 one received.
        for (MessageData m : messages.consultaMensajes(BEA, 10)) {
            rows.add(m.getMessage() + " " + m.getMessageStatus());
        }
        return rows;
    }

    /** SipHome, once it has loaded the address book. */
    private SipHome home() throws Exception {
        TestHost.sipService();
        home = TestHost.launch(SipHome.class, null);
        bbdd_beeztel contacts = new bbdd_beeztel(app, "com.melsalia.free.db.propio", null, 32);
        // Waits until the contact table, filled after SipHome starts, names Bea's national number.
        TestHost.waitFor(() -> contacts.getNameFromNumber("622222222") != null);
        return home;
    }

    /** SipHome's chat tab, and Bea's chat opened from its list. */
    private ChatOneToOne openChat() throws Exception {
        // Saving an empty conversation with Bea first gives the chat tab exactly one row to click.
        messages.saveNewConversation(BEA, 2, false, "Bea");
        home();
        SipHome.setTab(SipHome.TAB_CHAT);
        TestHost.settle();
        ListView list = (ListView) home.findViewById(R.id.listaActiveConversation);
        // Clicking row 0 opens ChatOneToOne, which TestHost.next returns.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ChatOneToOne chat = TestHost.next(home);
        TestHost.settle();
        return chat;
    }

    private static void send(ChatOneToOne chat, String text) {
        ((EditText) chat.findViewById(R.id.inputMessageText)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    @Test
    public void sendGoesThroughTheServiceAndSpendsTheLocalCredit() throws Exception {
        // 0.09 pays for one message at the 0.06 price the cost alert shows.
        me.credit = 0.09;
        ChatOneToOne chat = openChat();
        send(chat, "Hola Bea");
        // Status 4 and a single outbox line show the first message went through the server.
        TestHost.waitFor(() -> stored().equals(List.of("Hola Bea 4")));
        assertEquals(List.of("SMS to " + BEA + " from 34611111111: Hola Bea"), ProviderServer.outbox());

        // 0.03 is left here, under the price: the message fails at once and the recharge dialog opens.
        send(chat, "Otra vez");
        // The second message is stored at once with status 5, without reaching the server.
        assertEquals(List.of("Hola Bea 4", "Otra vez 5"), stored());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.LY_recargar_incall).performClick();
        Intent recharge = shadowOf(chat).getNextStartedActivity();
        assertEquals(AjustesTabsFragment.class.getName(), recharge.getComponent().getClassName());
        // The recharge option opens the settings tabs on tab 0.
        assertEquals(0, recharge.getIntExtra("tab", -1));
        TestHost.settle();
        // Only the first message ever reached the server.
        assertEquals(1, ProviderServer.outbox().size());
    }

    @Test
    public void aMessageTheServiceRefusedIsSentAgainFromTheForwardDialog() throws Exception {
        me.credit = 0.06; // one message: the forward may take it once only
        ChatOneToOne chat = openChat();
        me.credit = 0; // spent elsewhere since the chat asked for the price
        send(chat, "Hola");
        // The server had no credit, so the message is stored as failed, status 5.
        TestHost.waitFor(() -> stored().equals(List.of("Hola 5")));
        me.credit = 0.50;
        ListView list = (ListView) chat.findViewById(R.id.listaOneToOneChat);
        View failed = list.getAdapter().getView(0, null, list);
        // Tapping the status area of the failed row opens the forward dialog, whose OK sends it
        // again.
        failed.findViewById(R.id.info_status_msg_LY).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok_button_NC).performClick();
        // The same row turns from status 5 to 4, with one outbox line, rather than a second stored
        // message.
        TestHost.waitFor(() -> stored().equals(List.of("Hola 4")));
        assertEquals(List.of("SMS to " + BEA + " from 34611111111: Hola"), ProviderServer.outbox());
        // The failed row's view, shown again for the sent message, takes no tap.
        TestHost.settle();
        // Passing the old view as convertView rebinds it for the sent message; performClick
        // returns false because no click listener is left on the status area.
        assertFalse(list.getAdapter().getView(0, failed, list).findViewById(R.id.info_status_msg_LY).performClick());
    }

    @Test
    public void theUnicodeAndCostAlertsAndTheSmsSettings() throws Exception {
        ChatOneToOne chat = openChat();
        EditText input = (EditText) chat.findViewById(R.id.inputMessageText);
        input.setText("Hola");
        assertEquals(View.GONE, chat.findViewById(R.id.infoLayoutUnicode).getVisibility());
        // A touch 2 px from the input's right edge and 5 px from its top opens the cost alert.
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, input.getWidth() - 2, 5, 0));
        AlertDialog cost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Este mensaje cuesta 0.06\u20ac", ((TextView) cost.findViewById(R.id.calltitle_info)).getText().toString());
        cost.findViewById(R.id.ok_button_NC).performClick();

        // A character outside the GSM 7-bit alphabet makes the Unicode notice visible.
        input.setText("Hola \u4f60");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.infoLayoutUnicode).getVisibility());
        chat.findViewById(R.id.BT_info_Unicode).performClick();
        assertEquals(chat.getString(R.string.unicode_title_alert),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.no_saldo_title)).getText());

        shadowOf(chat).clickMenuItem(R.id.sms_settings);
        // The SMS settings menu item opens settings on tab 6.
        assertEquals(6, shadowOf(chat).getNextStartedActivity().getIntExtra("tab", -1));
    }

    @Test
    public void theChatTabAsksOnceWhetherToTakeSmsInTheApp() throws Exception {
        TestHost.launch(SipHome.class, new Intent("com.melsalia.free.phone.action.MESSAGES"));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the question stores recibir_sms as true.
        question.findViewById(R.id.ok_button_question).performClick();
        assertTrue(SettingsHelper.getBooleanPreference(app, "recibir_sms", false));
        TestHost.launch(SipHome.class, new Intent("com.melsalia.free.phone.action.MESSAGES"));
        // The second launch shows no new dialog: the latest is still the first question.
        assertEquals(question, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A context menu's item, as the framework hands it for the row at the position. */
    private static MenuItem contextItem(int id, final int position) {
        // onContextItemSelected reads the row's position from the menu info, so this item carries
        // an AdapterContextMenuInfo with that position and no view.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void deletesMessagesAndChatsAndCallsFromTheList() throws Exception {
        ChatOneToOne chat = openChat();
        send(chat, "uno");
        send(chat, "dos");
        TestHost.waitFor(() -> stored().equals(List.of("uno 4", "dos 4")));
        // Removing the message at position 0 drops "uno" and keeps "dos".
        chat.onContextItemSelected(contextItem(R.id.removeMsgChat, 0));
        assertEquals(List.of("dos 4"), stored());

        // Removing all leaves nothing stored and shows the empty view.
        shadowOf(chat).clickMenuItem(R.id.removeAllChat);
        assertEquals(List.of(), stored());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.empty_chat_one_to_one).getVisibility());

        chat.finish();
        ListView list = (ListView) home.findViewById(R.id.listaActiveConversation);
        // The chat list row's call button places a call through the SIP stub to Bea's
        // international number.
        list.getAdapter().getView(0, null, list).findViewById(R.id.call_button_item_list).performClick();
        TestHost.waitFor(() -> SipStack.calls().equals(List.of(BEA))); // not a member: a cheap call at once
        // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + position,
        // which finds the chat tab's fragment.
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + SipHome.TAB_CHAT);
        tab.onContextItemSelected(contextItem(R.id.removeActiveChat, 0));
        TestHost.settle();
        // Removing the active chat at position 0 empties the list.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** An SMS as the network delivers it: an SMS-DELIVER PDU from an international number, in GSM 7-bit. */
    private void receive(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address: the phone's own
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        pdu.write(from.length());
        pdu.write(0x91); // international, ISDN numbering
        // Two digits per byte, the first in the low nibble and F in the high nibble when the
        // length is odd: 34622222222 gives 43 26 22 22 22 F2.
        for (int i = 0; i < from.length(); i += 2) {
            int next = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(next << 4 | from.charAt(i) - '0');
        }
        pdu.write(0x00); // PID: plain SMS
        pdu.write(0x00); // DCS: GSM 7-bit default alphabet
        pdu.write(new byte[] { 0x52, 0x10, 0x11, 0x21, 0x43, 0x65, 0x40 }); // SCTS 25-01-11 12:34:56, UTC+1
        pdu.write(text.length()); // UDL in septets
        // Septets are packed low bits first: each character's seven bits go above the bits still
        // pending, and every full byte is written, so "Ho" gives C8 and then the leftover 37.
        // Characters are used as their own GSM codes, which holds for the letters, digits, comma
        // and space sent here.
        int bits = 0;
        int value = 0;
        for (char c : text.toCharArray()) {
            value |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8) {
                pdu.write(value & 0xFF);
                value >>>= 8;
            }
        }
        // A last partial byte is written with its high bits zero.
        if (bits > 0) {
            pdu.write(value);
        }
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
        sms.putExtra("format", "3gpp");
        // Sent as an ordered broadcast, as the platform delivers SMS_RECEIVED, then settled so the
        // receivers finish.
        app.sendOrderedBroadcast(sms, null);
        TestHost.settle();
    }

    /** The rows of SipHome's chat list as "name last-message unread". */
    private List<String> conversations() {
        ListView list = (ListView) home.findViewById(R.id.listaActiveConversation);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.openNameConversation)).getText() + " "
                    + ((TextView) row.findViewById(R.id.lastMessageConversation)).getText() + " "
                    + ((TextView) row.findViewById(R.id.smsCountViewOpen)).getText());
        }
        return rows;
    }

    @Test
    public void smsWhileTheChatIsClosedIsKeptUnreadCountedAndNotified() throws Exception {
        FakeContacts.add(3, "Carlos", null, "633333333");
        home();
        // With recibir_sms on, the app takes the incoming SMS.
        SettingsHelper.setPreference(app, "recibir_sms", true);
        receive("34622222222", "Hola, soy Bea");
        // The home screen's badge counts one new SMS.
        assertEquals("1", ((TextView) SipHome.newNotifySMS).getText());
        assertEquals(View.VISIBLE, SipHome.newNotifySMS.getVisibility());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Notification 45454 opens Bea's chat, carrying her contact id 2 from the fake address
        // book.
        Intent open = shadowOf(shadowOf(notifications).getNotification(45454).contentIntent).getSavedIntent();
        assertEquals(ChatOneToOne.class.getName(), open.getComponent().getClassName());
        assertEquals(BEA, open.getStringExtra("userAddress"));
        assertEquals(2L, open.getLongExtra("idContact", -1));
        SipHome.setTab(SipHome.TAB_CHAT);
        TestHost.settle();
        // Bea's row shows her name, the last message and one unread.
        assertEquals(List.of("Bea Hola, soy Bea 1"), conversations());

        ActivityController<ChatOneToOne> chat = Robolectric.buildActivity(ChatOneToOne.class, open).setup();
        TestHost.settle();
        // Opening the chat shows a one-unread header above the message and resets
        // new_sms_notification to 0.
        assertEquals(List.of("1 mensajes no leídos", "Hola, soy Bea"), shown(chat.get()));
        assertEquals(0, SettingsHelper.getIntPreference(app, "new_sms_notification", -1));
        chat.pause().stop().destroy();

        // From two people while another tab shows, the notification opens the chat tab.
        SipHome.setTab(SipHome.TAB_DIALER);
        TestHost.settle();
        receive("34622222222", "Otra cosa");
        receive("34633333333", "Soy Carlos");
        open = shadowOf(shadowOf(notifications).getNotification(45454).contentIntent).getSavedIntent();
        // With two senders the notification carries the messages action, and SipHome opened with
        // it selects the chat tab.
        assertEquals("com.melsalia.free.phone.action.MESSAGES", open.getAction());
        TestHost.launch(SipHome.class, open);
        assertEquals(SipHome.TAB_CHAT, SipHome.getTabSelected());
    }

    /** The texts of the chat's rows. */
    private static List<String> shown(ChatOneToOne chat) {
        ListView list = (ListView) chat.findViewById(R.id.listaOneToOneChat);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows whose message area is hidden are left out.
            if (row.findViewById(R.id.centerPaintLayout).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) row.findViewById(R.id.chatField)).getText().toString());
            }
        }
        return rows;
    }

    @Test
    public void smsForTheOpenChatShowsAtOnce() throws Exception {
        ChatOneToOne chat = openChat();
        receive("34622222222", "Estoy aqui");
        // The open chat shows the message at once and stores it as received, status 2.
        assertEquals(List.of("Estoy aqui"), shown(chat));
        assertEquals(List.of("Estoy aqui 2"), stored());
    }

    @Test
    public void smsReachesTheOpenChatAfterAPauseAndUnderItsNationalNumber() throws Exception {
        home();
        Intent open = new Intent(app, ChatOneToOne.class).putExtra("userAddress", BEA).putExtra("userName", "Bea");
        ActivityController<ChatOneToOne> chat = Robolectric.buildActivity(ChatOneToOne.class, open).setup();
        // After a pause and resume the chat must still take new messages.
        chat.pause().resume();
        receive("34622222222", "Sigo aqui");
        assertEquals(List.of("Sigo aqui"), shown(chat.get()));
        chat.pause().stop().destroy();

        // Reopened under the national number 622222222, the chat still matches a sender of
        // 34622222222 and shows the earlier message too.
        open.putExtra("userAddress", "622222222");
        chat = Robolectric.buildActivity(ChatOneToOne.class, open).setup();
        receive("34622222222", "Por el nacional");
        assertEquals(List.of("Sigo aqui", "Por el nacional"), shown(chat.get()));
    }

    @Test
    public void theInputDropsAPasteOverTheLimit() {
        SquareNameEditText input = new SquareNameEditText(app);
        input.setText("a".repeat(600));
        input.getText().insert(0, "b".repeat(20));
        // Inserting 20 characters into 600 is refused whole: the text stays 600 a's, with no part
        // of the paste kept.
        assertEquals("a".repeat(600), input.getText().toString());
    }

    @Test
    public void theGsmCharsetFollowsTheStandardTables() throws Exception {
        GSMDetectCharset gsm = new GSMDetectCharset("GSM", new String[0]);
        assertEquals(3, GSMDetectCharset.isCharsetGSM7("\u00a1\u00bf\u00e0"));
        // 0x1B escapes to the extension table, so 1B 28, 1B 29 and 1B 65 give {, } and €; 40, 60
        // and 7F are ¡, ¿ and à in the default table, and the rest is Hola and a space.
        byte[] text = { 0x1B, 0x28, 0x35, 0x1B, 0x29, 0x1B, 0x65, 0x40, 0x48, 0x6F, 0x6C, 0x61, 0x20, 0x60, 0x7F };
        assertEquals("{5}\u20ac\u00a1Hola \u00bf\u00e0", gsm.decode(ByteBuffer.wrap(text)).toString());
        // The first nine characters fill the twelve bytes first given: the encoder asks for more room.
        ByteBuffer bytes = gsm.newEncoder().encode(CharBuffer.wrap("{5}\u20ac\u00a1Hola \u00bf\u00e0"));
        // The encoder's buffer can be larger than its output, so only the bytes up to its limit
        // are compared.
        assertArrayEquals(text, Arrays.copyOf(bytes.array(), bytes.limit()));
        // A one-character output buffer cannot take the decoded text, so decode stops with
        // OVERFLOW.
        assertEquals(CoderResult.OVERFLOW, gsm.newDecoder().decode(ByteBuffer.wrap(text), CharBuffer.allocate(1), true));
    }

    @Test
    public void aPushedTeamMessageLandsInTheTeamConversationOfTheShownList() throws Exception {
        home();
        SipHome.setTab(SipHome.TAB_CHAT);
        TestHost.settle();
        // setPackage keeps the broadcast inside the app; typeMsg 1 marks the pushed text as a team
        // message.
        app.sendBroadcast(new Intent("com.melsalia.free.new.sms.push.received").setPackage(app.getPackageName())
                .putExtra("msg", "Bienvenido").putExtra("typeMsg", 1));
        TestHost.settle();
        // The push adds a team conversation to the shown list, with its text and one unread.
        assertEquals(List.of("Equipo Melsalia Bienvenido 1"), conversations());
    }
}

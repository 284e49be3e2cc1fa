package com.melsalia.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.sms.DataBaseMessage;
import com.melsalia.free.sms.MessageData;
import com.melsalia.free.sponsor.SponsorActivity;
import com.melsalia.free.ui.SipHome;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.sip.SipStack;
import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private ProviderServer.Account ana;

    @Before
    public void registeredAccount() throws Exception {
        TestHost.freshInstall();
        app = RuntimeEnvironment.getApplication();
        ana = TestHost.signIn("34611111111");
        // The account's user id goes into the preference the app reads; the first test expects the
        // push registration filed under this account.
        SettingsHelper.setPreference(app, "user_id", ana.userId);
    }

    @After
    public void stopServer() throws Exception {
        TestHost.shutDown();
    }

    /** The push service delivers a message to the app, which runs the service it hands it to. */
    private void push(String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", message));
        // The broadcast is delivered on the paused main looper, which must run before there are
        // started services to create.
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.startServices();
    }

    private Notification notification() {
        // These tests find the push notice under notification id 0.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void sipHomeStartRegistersForPushUnderTheUserId() throws Exception {
        TestHost.launch(SipHome.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.startServices();
        // Registration ends in background work, so the test idles and polls until the server's
        // account lists SipHome's registration id.
        TestHost.waitFor(() -> ana.gcmIds.contains(SipHome.regId));
        assertTrue(SipHome.regId.length() > 0);
    }

    @Test
    public void typeOneNotifiesWithSoundAndOpensSipHomeOnTheAccountTab() throws Exception {
        // Per the assertions, the third field is the title and the fourth is the text.
        push("1|Aviso|Regalo|Tienes 10 minutos gratis");
        Notification n = notification();
        assertEquals("Regalo", shadowOf(n).getContentTitle());
        assertEquals("Tienes 10 minutos gratis", shadowOf(n).getContentText());

        // The intent wrapped in the notification's PendingIntent; resolving it shows that it opens
        // SipHome.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SipHome.class.getName(), app.getPackageManager()
                .resolveActivity(open, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // Launching SipHome with that intent must select the account tab and set the
        // new-notification flag.
        TestHost.launch(SipHome.class, open);
        assertEquals(SipHome.TAB_CUENTA, SipHome.getTabSelected());
        assertTrue(SettingsHelper.getBooleanPreference(app, "new_notification", false));
    }

    /** The chat takes messages once the first run is over, as on any registered device. */
    @Test
    public void typesElevenAndTwelveLandInTheTeamAndNewsConversations() throws Exception {
        SettingsHelper.setPreference(app, "first_run", false);
        push("11|Equipo|Equipo|Bienvenida al chat");
        push("12|Noticias|Noticias|Nuevas tarifas");
        // Opens the app's chat database by its name, version 2, to read back the stored messages.
        DataBaseMessage chat = new DataBaseMessage(app, "xmppDataBaseBeeztel", null, 2);
        // Type 11 lands in the conversation with 34900000000 and type 12 in the one with
        // 349900000000; the newest message is last in each list.
        assertEquals("Bienvenida al chat", last(chat.consultaMensajes("34900000000", 10)));
        assertEquals("Nuevas tarifas", last(chat.consultaMensajes("349900000000", 10)));
    }

    private static String last(List<MessageData> messages) {
        return messages.get(messages.size() - 1).getMessage();
    }

    /** The empty last field of a push with no body is kept; the notice is shown with no text. */
    @Test
    public void aPushWithAnEmptyBodyStillNotifies() throws Exception {
        push("1|Aviso|Regalo|");
        assertEquals("Regalo", shadowOf(notification()).getContentTitle());
        assertEquals("", shadowOf(notification()).getContentText().toString());
    }

    @Test
    public void aTypeThatIsNoNumberPostsNothing() throws Exception {
        push("x|Aviso|Regalo|Nada");
        // A type that is not a number must leave the notification manager empty.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void typeSixStartsTheSipServiceThatRegisters() throws Exception {
        push("6|Melsalia|Melsalia|Conectando");
        // The service is started from a thread of its own; only SipService registers the account.
        TestHost.waitFor(() -> {
            TestHost.startServices();
            return SipStack.isRegistered(ana.beeNumber);
        });
    }

    @Test
    public void sponsorPushOpensTheOfferWallWhichOfflineSaysSoAndCloses() throws Exception {
        push("2|Gana saldo|Ofertas|Completa ofertas");
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        // Clearing the active network makes the device offline before the offer screen starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SponsorActivity sponsor = TestHost.launch(SponsorActivity.class, open);
        assertEquals(app.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
        // The screen warns with a toast and then closes itself.
        assertTrue(sponsor.isFinishing());
    }
}

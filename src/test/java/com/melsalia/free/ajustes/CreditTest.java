/*
 * Robolectric tests of the credit screen, AjustesTabsFragment, in its recharge tab and its
 * free-credit tab. Each test starts from a fresh install with one account signed in on the stub
 * ProviderServer. The test edits the account's public fields before the screen asks the server for
 * them. It then polls with TestHost.waitFor until the text fields are filled, because the server's
 * answers arrive after the screen is shown. The server is shut down after every test.
 */
package com.melsalia.free.ajustes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.contactos.Agenda;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.sponsor.Aarki;
import com.melsalia.free.sponsor.Flurry;
import com.melsalia.free.sponsor.Metaps;
import com.melsalia.free.sponsor.SponsorActivity;
import com.melsalia.free.ui.SipHome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class CreditTest {
    private Application app;
    /**
     * The stub server's record of the signed-in user. Tests set its fields to shape the server's
     * answers and read them back to see what the app sent.
     */
    private ProviderServer.Account ana;

    @Before
    public void registeredAccount() throws Exception {
        TestHost.freshInstall();
        app = RuntimeEnvironment.getApplication();
        ana = TestHost.signIn("34611111111");
    }

    @After
    public void stopServer() throws Exception {
        TestHost.shutDown();
    }

    /**
     * Reads the current text of a TextView on the screen. The poll conditions call it repeatedly,
     * so it always returns the latest text.
     */
    private static String text(AjustesTabsFragment screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void rechargeFromTheMenuShowsBalanceAndPricesInTheChosenCurrency() throws Exception {
        // Set before SipHome starts so the account already carries it when the app fetches its
        // settings. The admob assertion below shows the value ends up in local preferences.
        ana.adPreference = 3;
        SipHome home = TestHost.launch(SipHome.class, null);
        SipHome.setTab(SipHome.TAB_CUENTA);
        // Running the main looper's pending work lets the tab switch take effect before the menu
        // row is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.buy_credit_menu).performClick();
        // The click starts a new activity; TestHost.next hands back that started screen.
        AjustesTabsFragment recharge = TestHost.next(home);
        // Both fields must be filled before the assertions run. The price and the 0.50 balance are
        // loaded independently, so waiting on only one could race the other.
        TestHost.waitFor(() -> text(recharge, R.id.TV_precio).startsWith("5 € = 5.00 €")
                && text(recharge, R.id.txtCredit).equals(" 0.50 €"));
        assertEquals(app.getString(R.string.menu_pay).replace("%", "1"), text(recharge, R.id.TV_metodo_pago));
        assertEquals(3, SettingsHelper.getIntPreference(app, "admob", 0));

        recharge.findViewById(R.id.BT_change_currency).performClick();
        // Item 1 is the second entry of the currency chooser. Both figures scale by the same
        // factor: 5.00 → 5.40 and 0.50 → 0.54 are each × 1.08. This shows that price and balance
        // are converted together.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestHost.waitFor(() -> text(recharge, R.id.TV_precio).startsWith("5 € = 5.40 $")
                && text(recharge, R.id.txtCredit).equals(" 0.54 $"));
        // The choice reaches the server: the account's currency code changes as well as the local
        // display.
        assertEquals("USD", ana.currencyCode);
    }

    @Test
    public void freeCreditShowsThePromoAndTheFreeMinutesLeft() throws Exception {
        ana.minutesLeft = 4;
        // The "tab" extra picks the opening tab. Here 1 is free credit, and the last test uses 0
        // for recharge.
        AjustesTabsFragment free = TestHost.launch(AjustesTabsFragment.class,
                new Intent(app, AjustesTabsFragment.class).putExtra("tab", 1));
        TestHost.waitFor(() -> text(free, R.id.textPromo).contains("Invita a tus amigos y gana minutos gratis.")
                && text(free, R.id.TV_free_minutes_show).length() > 0);
        // The 4 comes from minutesLeft set above. The total of 10 is produced by the stub server
        // and the app's text.
        assertEquals("Minutos gratis: 10, te quedan 4", text(free, R.id.TV_free_minutes_show));
        assertTrue(free.findViewById(R.id.ajustes_free_credit).isSelected());
        assertFalse(free.findViewById(R.id.ajustes_add_credit).isSelected());

        // Parallel arrays: tapping rows[i] must start screens[i]. A new row needs an entry at the
        // same index in both arrays.
        int[] rows = { R.id.LY_sponsorpay, R.id.LY_aarki, R.id.LY_metaps, R.id.LY_flurry, R.id.invita_amigos_layout };
        Class<?>[] screens = { SponsorActivity.class, Aarki.class, Metaps.class, Flurry.class, Agenda.class };
        Intent opened = null;
        for (int i = 0; i < rows.length; i++) {
            free.findViewById(rows[i]).performClick();
            opened = shadowOf(free).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
        // After the loop, opened holds the last intent, the invite-friends row's Agenda, which
        // must carry invitar=true.
        assertTrue(opened.getBooleanExtra("invitar", false));
    }

    @Test
    public void rechargeWithoutTheServiceSaysTheBalanceIsUnavailable() throws Exception {
        // The server is stopped before the screen opens, so the balance request fails and the
        // field shows the unavailable text instead of an amount.
        ProviderServer.stop();
        AjustesTabsFragment recharge = TestHost.launch(AjustesTabsFragment.class,
                new Intent(app, AjustesTabsFragment.class).putExtra("tab", 0));
        TestHost.waitFor(() -> text(recharge, R.id.txtCredit).length() > 0);
        assertEquals(app.getString(R.string.credit_na), text(recharge, R.id.txtCredit));
    }
}

/*
 * Robolectric tests of the rate calculator screen, reached from the rates row in SipHome's account
 * tab. Each test starts from a fresh install with a signed-in account, and opens the screen
 * through fromMenu with item 0 for number mode or 1 for country mode. It then fills the form with
 * calculate, or by clicking the country field, and reads the result fields back through text.
 * Results come from an HTTP answer, so most checks wait for a field to change before asserting.
 */
package com.melsalia.free.tarifas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.TestHost;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequest;
import com.melsalia.free.ui.SipHome;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ws.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class RatesTest {
    /**
     * Set in registeredAccount before every test; used to look up the expected strings.
     */
    private Application app;

    @Before
    public void registeredAccount() throws Exception {
        // Install reset comes first so the user_id written below is not wiped.
        TestHost.freshInstall();
        app = RuntimeEnvironment.getApplication();
        // The signed-in account's id is stored as the user_id preference before any screen is
        // launched.
        SettingsHelper.setPreference(app, "user_id", TestHost.signIn("34611111111").userId);
    }

    @After
    public void stopServer() throws Exception {
        // Runs even when a test fails, so each test starts without the previous one's server or
        // state.
        TestHost.shutDown();
    }

    /**
     * The cast assumes the id names a TextView, and a view of another type throws
     * ClassCastException.
     */
    private static String text(CalculadoraTarifas rates, int id) {
        return ((TextView) rates.findViewById(id)).getText().toString();
    }

    private static void calculate(CalculadoraTarifas rates, String number) {
        ((TextView) rates.findViewById(R.id.ET_tarifas_numero)).setText(number);
        // The click only starts the calculation, and a server answer lands later, so callers that
        // expect one wait with TestHost.waitFor.
        rates.findViewById(R.id.calcular_tarifa).performClick();
    }

    /** The left menu's rates row, then the chooser's item: 0 by number, 1 by country. */
    private static CalculadoraTarifas fromMenu(int item) throws Exception {
        // Launching SipHome with a null intent gives the default start.
        SipHome home = TestHost.launch(SipHome.class, null);
        SipHome.setTab(SipHome.TAB_CUENTA);
        // Idling the main looper lets the tab switch finish, so the rates_menu row exists before
        // it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.rates_menu).performClick();
        // The rates row opens a chooser, and clicking its entry starts the calculator from home.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return TestHost.next(home);
    }

    @Test
    public void numberModeTellsMembersFromOthersAndWantsAnInternationalNumber() throws Exception {
        // Only this number has an account, so it is the member case and 633333333 below is not.
        ProviderServer.createAccount("34622222222");
        CalculadoraTarifas rates = fromMenu(0);
        String free = app.getString(R.string.tarifa_gratis);

        // Spaces and a leading + are typed on purpose, and the number must still be recognised as
        // a member.
        calculate(rates, "+34 622 22 22 22");
        TestHost.waitFor(() -> text(rates, R.id.tarifas_numero_beeztel).equals(free));
        assertEquals(app.getString(R.string.tarifa_usuario_Melsalia_summary_si), text(rates, R.id.TV_numero_es_beeztel));
        assertEquals(View.VISIBLE, rates.findViewById(R.id.callFriendCalc).getVisibility());
        assertEquals(app.getString(R.string.call_free_friend_tariff), text(rates, R.id.callFriendCalc));

        calculate(rates, "0034633333333");
        // A 0034 prefix counts as international too, and a non-member gets the INVITAR text in
        // place of "free".
        TestHost.waitFor(() -> text(rates, R.id.tarifas_numero_beeztel).equals("INVITAR"));
        assertEquals(app.getString(R.string.tarifa_usuario_Melsalia_summary_no), text(rates, R.id.TV_numero_es_beeztel));
        assertEquals("0.021 €/min", text(rates, R.id.tarifas_precio_normal));
        assertEquals(app.getString(R.string.invite_friend_tariff), text(rates, R.id.callFriendCalc));

        // With no 00 or + prefix the alert shows at once, with no wait, and no price is shown.
        calculate(rates, "633333333");
        assertEquals(View.VISIBLE, rates.findViewById(R.id.alertNoInternacional).getVisibility());
        assertEquals("", text(rates, R.id.tarifas_precio_normal));
    }

    /** A number's answer without the member field is left unshown; the screen stays. */
    @Test
    public void numberModeAnswerOfCountryAndPriceAloneShowsNothing() throws Exception {
        CalculadoraTarifas rates = fromMenu(0);
        // Startup traffic settles before the stub provider is stopped, so it cannot land on the
        // server below.
        TestHost.settle();
        ProviderServer.stop();
        // A plain JDK HttpServer on loopback port 80 answers every path with the same fixed body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> {
            // The body has a country line and a price line only, with no member field.
            byte[] body = "Espa\u00f1a\n0.021 \u20ac/min".getBytes(StandardCharsets.UTF_8);
            // The length given is the UTF-8 byte count, which is larger than the character count
            // because ñ and € take more than one byte.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            calculate(rates, "+34 633 33 33 33");
            TestHost.settle();
        } finally {
            server.stop(0);
        }
        // The price field stays empty even though the answer carried a price.
        assertEquals("", text(rates, R.id.tarifas_precio_normal));
    }

    @Test
    public void countryModeShowsTheLandlineAndMobilePrices() throws Exception {
        CalculadoraTarifas rates = fromMenu(1);
        // Clicking the country field opens an AlertDialog listing the countries.
        rates.findViewById(R.id.TV_tarifas_pais).performClick();
        AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = countries.getListView().getAdapter();
        int spain = 0;
        // The list order is not assumed, so the scan looks for the entry whose label ends in
        // (+34).
        while (!String.valueOf(items.getItem(spain)).endsWith("(+34)")) {
            spain++;
        }
        shadowOf(countries).clickOnItem(spain);
        assertEquals(items.getItem(spain), text(rates, R.id.TV_tarifas_pais));

        rates.findViewById(R.id.calcular_tarifa).performClick();
        // The wait is on the mobile price, and both prices are read after it is filled.
        TestHost.waitFor(() -> text(rates, R.id.tarifas_precio_moviles).length() > 0);
        assertEquals("0.010 €/min", text(rates, R.id.tarifas_precio_fijo));
        assertEquals("0.021 €/min", text(rates, R.id.tarifas_precio_moviles));

        // Asked with no encrypted field at all, the country still goes with it.
        assertEquals(2, new WebServiceRequest("http://www.voip-provider.example/zona_privada/ws4/check_country.php",
                new HashMap<String, String>(), new HashMap<String, String>(Map.of("cod_iso", "ES")),
                WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false).doRequest().size());
    }
}

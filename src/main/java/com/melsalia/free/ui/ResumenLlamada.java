/*
 * Shows a summary screen after a call ends: its duration, plus either the contact of a free call,
 * the price of a cheap call after any free seconds, or an incoming-call label, depending on the
 * stored call type. onCreate reads the intent extras and call preferences and derives isGoodCall,
 * isFreeCall and isExternal. initizalizeActivity then uses those flags to choose between an ad
 * banner and a four-star rating panel before filling the views. Star taps, survey check boxes and
 * share buttons all go through the single onClick, which may swap in the survey layout, open the
 * store page, send the survey through WebServiceRequestHelper or open share dialogs. onDestroy
 * releases the ad view and resets the call preferences, so each summary uses the values stored for
 * one call.
 */
package com.melsalia.free.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.melsalia.free.R;
import com.melsalia.free.helper.StringHelper;
import com.melsalia.free.mobile.CryptHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * en esta actividad se muestras las caracteristicas de la llamada
 */

public class ResumenLlamada extends Activity implements OnClickListener {

    private String THIS_FILE;

    Dialog dialog;

    //ESTRELLAS
    ImageView estrella_1, estrella_2, estrella_3, estrella_4;
    int ventana;

    //CHECKBOX
    CheckBox CB_mala_calidad, CB_retardo, CB_cortado, CB_otro;

    // BUTTONS
    ImageView BT_facebook, BT_twitter;
    RelativeLayout bt_volver, bt_invitar;
    LinearLayout CB_resumen_invita = null, CB_resumen_encuesta = null;
    ImageView BTResumenEncuesta = null;

    CheckBox B_entrante = null, B_enviada_gratis = null, B_enviada_barato = null;

    Activity activity;

    //LinearLayout
    LinearLayout LY_banner;

    //Boolean llamada entrante
    private boolean isExternal = false;
    /**
     * Read in onCreate from the hasVoted preference. When true, a good call gets the ad banner
     * instead of the rating stars. The three- and four-star taps store the preference, not this
     * field.
     */
    private boolean hasVoted;

    /**
     * Together with isExternal this encodes the three call kinds chosen in onCreate: free is
     * true/false, cheap is false/false, and received is false/true.
     */
    private boolean isFreeCall = true;

    // Variable para controlar el numero de estrellas
    int num_estrellas = 0;

    //BANNER
    private AdRequest ad;
    private AdView adView;

    private RelativeLayout bannerVolverBT;

    /**
     * Free allowance read from the free_minutes preference. It is compared with the call length in
     * seconds and formatted by getTimeFromSeconds, so it counts seconds. Zero or below, including
     * the -1 written by resetSettings, means no allowance.
     */
    private int totalSecondsFree = 0;

    /**
     * Built together with the activity on the main thread, so runnables posted to it run on the UI
     * thread. The ad listener uses it to close the screen.
     */
    private Handler mHandler = new Handler();

    /**
     * Extras of the launching intent. The summary methods read contacto and numero from it after
     * onCreate has stored it.
     */
    Bundle bundle;
    TextView callTimeTV;
    private TextView callPriceTV; // price/min
    private TextView totalPriceCallTV;
    private TextView currentMoneySymbol;
    private TextView freeMinutesTV;


    private LinearLayout freeMinutesLayout;
    private LinearLayout totalCallPriceLY;
    private LinearLayout callPriceLY;

    private TextView infoUserMsg;

    //Layout Resumen FreeCall
    private TextView contactName;
    private TextView phoneNumber;

    private String userId;

    /**
     * True only when the call lasted at least 20 seconds and no jitter warning was raised. Only
     * then may the rating panel replace the ad banner.
     */
    private boolean isGoodCall = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to landscape and every other device to portrait, before the layout is
        // inflated.
        boolean isTablet = SettingsHelper.getBooleanPreference(ResumenLlamada.this, "isATabletDevice", false);

        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.resumen_inflate);

        userId = SettingsHelper.getStringPreference(this, "user_id", "");

        // getExtras returns null when the intent carries no extras, and the next line would then
        // throw. Callers must therefore always pass extras, at least Descolgar.
        bundle = getIntent().getExtras();
        boolean descolgar = bundle.getBoolean("Descolgar");
        boolean hasJitterActive = bundle.getBoolean("isWarningActivated", false);
        hasVoted = SettingsHelper.getBooleanPreference(ResumenLlamada.this, "hasVoted", false);
        String timeOfCall = bundle.getString("tiempo");
        // A missing or empty duration falls back to zero, so the parsing below and the summary
        // views always get a value.
        if (timeOfCall == null || timeOfCall.length() <= 0)
            timeOfCall = "00:00";


        // Dropping the colons turns the duration into one integer: 00:19 becomes 19 and fails,
        // 00:25 becomes 25 and passes. Any duration of a minute or more, such as 01:05 giving 105,
        // also passes, so the test means at least 20 seconds. The string must hold only digits and
        // colons, or parseInt throws.
        if (Integer.parseInt(timeOfCall.replace(":", "")) >= 20 && hasJitterActive == false) {
            isGoodCall = true;
        }

        activity = this;

        // The default 2 and any value other than 0 or 1, including the -1 left by resetSettings,
        // fall into the received-call branch below.
        int typeOfCall = SettingsHelper.getIntPreference(getApplicationContext(), "type_of_call",2);
        totalSecondsFree = SettingsHelper.getIntPreference(getApplicationContext(), "free_minutes", 0);


        if (typeOfCall == 0) {
            isFreeCall = true;
            isExternal = false;
        } else {
            if (typeOfCall == 1) {
                isFreeCall = false;
                isExternal = false;
            } else {
                isFreeCall = false;
                isExternal = true;
            }
        }

        // finish only asks the platform to close the activity; onCreate still continues, so the
        // views below are set up anyway.
        if (!descolgar) {
            this.finish();
        }

        initizalizeActivity(timeOfCall);
    }


    /**
     * Show views
     */
    private void initUI() {
        // Binds the shared summary views of resumen_inflate. This must run after setContentView
        // and before any initResumen method, because those methods dereference these fields.
        callTimeTV = (TextView) findViewById(R.id.TV_duracion);
        callPriceTV = (TextView) findViewById(R.id.TV_precio);
        totalPriceCallTV = (TextView) findViewById(R.id.TV_precio_total);
        currentMoneySymbol = (TextView) findViewById(R.id.TV_text_free_symbol);
        freeMinutesTV = (TextView) findViewById(R.id.TV_free_minutes_show);
        freeMinutesLayout = (LinearLayout) findViewById(R.id.LY_free_minutes);
        totalCallPriceLY = (LinearLayout) findViewById(R.id.LY_precio_total);
        callPriceLY = (LinearLayout) findViewById(R.id.LY_call_price_all);
        infoUserMsg = (TextView) findViewById(R.id.TV_text_free);

        contactName = (TextView) findViewById(R.id.TV_info_name);
        phoneNumber = (TextView) findViewById(R.id.TV_info_phone);


        findViewById(R.id.info_title_config_main).setVisibility(View.INVISIBLE);

        // The header's return button closes the summary with no other action.
        Button volver_bt=(Button)findViewById(R.id.buttonReturnMenuMain);
        volver_bt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Manage the visibility of views
     *
     * @param timeOfCall
     */
    private void initizalizeActivity(String timeOfCall) {

        //Inicializo la variable de las estrellas
        num_estrellas = 0;

        // Buscamos el banner layout
        LinearLayout banner_layout = (LinearLayout) findViewById(R.id.LY_banner_resumen);
        // Rating panel shown in place of the banner; setGooglePlayLayout wires its stars.
        LinearLayout market_layout = (LinearLayout) findViewById(R.id.LY_free_entrante_valora);

        // Short or jittery calls always get the ad banner. A good call gets the banner only if the
        // user has already voted; otherwise the star rating is shown.
        if (!isGoodCall) {
            banner_layout.setVisibility(View.VISIBLE);
            market_layout.setVisibility(View.GONE);
            userId = SettingsHelper.getStringPreference(ResumenLlamada.this, "user_id", "");

            //Iniciamos el advertiser
            initAdvertiser();

        } else {
            if (hasVoted) {
                banner_layout.setVisibility(View.VISIBLE);
                market_layout.setVisibility(View.GONE);
                userId = SettingsHelper.getStringPreference(ResumenLlamada.this, "user_id", "");

                //Iniciamos el advertiser
                initAdvertiser();

            } else {
                banner_layout.setVisibility(View.GONE);
                market_layout.setVisibility(View.VISIBLE);

                // Iniciamos los Layouts e botones de Google Play
                setGooglePlayLayout();

            }
        }

        // Show views
        initUI();

        // LLAMADA
        callTimeTV.setText(timeOfCall);
        // Converts the stored currency code, EUR by default, into its display symbol through
        // StringHelper.
        currentMoneySymbol.setText(StringHelper.getUnicodeCoin(SettingsHelper.getStringPreference(ResumenLlamada.this, "moneda", "EUR"), ResumenLlamada.this));

        // Received calls take priority. isFreeCall only decides between the free and cheap
        // summaries when isExternal is false.
        if (isExternal) {
            initResumenReceivedCall(timeOfCall);
        } else {
            if (isFreeCall)
                initResumenFreeCall(timeOfCall);
            else
                initResumenCheapCall(timeOfCall);
        }

    }

    /**
     * Show the contact of a free call
     *
     * @param timeOfCall
     */
    private void initResumenFreeCall(String timeOfCall) {

        String name = bundle.getString("contacto");
        String number = bundle.getString("numero");

        // A call with no contact name shows the number in both fields.
        if (name == null)
            name = number;

        contactName.setText(name);
        phoneNumber.setText(number);

        // A free call costs nothing, so every price row is hidden and only the cost message
        // remains.
        callPriceLY.setVisibility(View.GONE);
        freeMinutesLayout.setVisibility(View.GONE);
        totalCallPriceLY.setVisibility(View.GONE);
        infoUserMsg.setText(R.string.ha_costado);


    }

    /**
     * Get the call information about duration
     *
     * @param timeOfCall
     */
    private void initResumenReceivedCall(String timeOfCall) {

        // Received calls are not priced here, so the whole price block and the name are hidden.
        // The number field shows the incoming-call label instead.
        LinearLayout allInfoCallLayout = (LinearLayout) findViewById(R.id.LY_precio);

        allInfoCallLayout.setVisibility(View.GONE);
        contactName.setVisibility(View.GONE);
        phoneNumber.setText(R.string.call_ingoing);
        // setTextSize with a plain float is measured in scaled pixels.
        phoneNumber.setTextSize(18);
        freeMinutesLayout.setVisibility(View.GONE);
        totalCallPriceLY.setVisibility(View.GONE);
        infoUserMsg.setVisibility(View.GONE);

    }

    /**
     * Get the call information about duration and price
     *
     * @param timeOfCall
     */
    private void initResumenCheapCall(String timeOfCall) {

        String name = bundle.getString("contacto");
        String number = bundle.getString("numero");
        String callDuration = timeOfCall;
        // The price preference is expected as a per-minute number, a space, then the currency. An
        // example is 0.06 followed by a space and a symbol.
        String minutePriceString = SettingsHelper.getStringPreference(getApplicationContext(), "precio", "");
        String actualCurrency = StringHelper.getUnicodeCoin(SettingsHelper.getStringPreference(ResumenLlamada.this, "moneda", "EUR"), ResumenLlamada.this);

        double precioSegundo = 0;
        // indexOf greater than zero requires a space after at least one character. With no space,
        // or a leading one, the per-second price stays 0 and every total shows zero.
        if (minutePriceString.indexOf(" ") > 0) {
            // Precio por minuto seguido de la moneda
            double minutePrice = Double.parseDouble(minutePriceString.substring(0, minutePriceString.indexOf(" "))); // Elimina la moneda
            // Example: 0.06 per minute gives 0.001 per second.
            precioSegundo = minutePrice / 60; // No redondeamos para no perder decimales
        }


        if (name == null)
            name = number;

        contactName.setText(name);
        phoneNumber.setText(number);


        // Call length in seconds. A format that getTimeInSecondsFromString does not recognise
        // yields 0.
        int timeCall = getTimeInSecondsFromString(callDuration);


        // The raw preference string, currency included, is shown as the per-minute price.
        callPriceTV.setText(minutePriceString);

        if (totalSecondsFree > 0) {
            // The whole call fits in the allowance. Only the free-time row is shown, filled with
            // the call duration, and nothing is billed.
            if (timeCall <= totalSecondsFree) { // costo 0
                callPriceLY.setVisibility(View.GONE);
                freeMinutesLayout.setVisibility(View.VISIBLE);
                totalCallPriceLY.setVisibility(View.GONE);
                freeMinutesTV.setText(callDuration);
                infoUserMsg.setText(R.string.ha_costado);
            } else {
                // Only part of the call was free. The allowance is shown as time, and the
                // remaining seconds are billed.
                freeMinutesTV.setText(getTimeFromSeconds(totalSecondsFree));

                freeMinutesLayout.setVisibility(View.VISIBLE);
                // Example: a 150-second call with 60 free seconds at 0.001 per second gives 0.001
                // × 90 = 0.09, shown as 0.090 plus the symbol.
                double totalAmount = precioSegundo * (timeCall - totalSecondsFree);
                // %.3f follows the default locale, so the decimal separator may be a comma.
                totalPriceCallTV.setText(String.valueOf(String.format("%.3f", totalAmount)) + actualCurrency);
            }
        } else {
            // No allowance, so the full duration is billed: 150 seconds × 0.001 gives 0.150.
            double totalAmount = precioSegundo * timeCall;
            totalPriceCallTV.setText(String.valueOf(String.format("%.3f", totalAmount)) + actualCurrency);
            freeMinutesLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Formats a second count as HH:MM:SS when there is at least one hour, and as MM:SS otherwise,
     * each field zero-padded to two digits. 3725 gives 01:02:05 and 125 gives 02:05.
     */
    private String getTimeFromSeconds(int seconds) {
        int horas;
        int minutos;
        int segundos;

        horas = seconds / 3600;
        minutos = (seconds / 60) % 60;
        segundos = seconds % 60;

        String time;
        if (horas > 0) {
            time = String.format("%02d", horas) + ":" + String.format("%02d", minutos) + ":" + String.format("%02d", segundos);
        } else {
            time = String.format("%02d", minutos) + ":" + String.format("%02d", segundos);
        }

        return time;
    }

    /**
     * Cuando nos llega el tiempo en un formato de String lo parseamos a int
     *
     * @param timeString
     * @return
     */
    private int getTimeInSecondsFromString(String timeString) {

        // Parses H:MM:SS or MM:SS into seconds, trimming each part: 1:02:03 gives 3723 and 02:30
        // gives 150. Null, empty or any other number of parts returns 0, and a non-numeric part
        // makes parseInt throw.
        int time = 0;

        if (timeString != null && timeString.length() > 0) {
            String[] timeSplited = timeString.split(":");

            if (timeSplited.length == 3) {
                time += Integer.parseInt(timeSplited[0].trim()) * 60 * 60; // Horas
                time += Integer.parseInt(timeSplited[1].trim()) * 60; // Minutos
                time += Integer.parseInt(timeSplited[2].trim()); // Segundos

            } else if (timeSplited.length == 2) {
                time += Integer.parseInt(timeSplited[0].trim()) * 60; // Minutos
                time += Integer.parseInt(timeSplited[1].trim()); // Segundos
            }

        }

        return time;
    }

    @Override
    public void onDestroy() {
        // The ad view is released first, then the call preferences are reset, so a later summary
        // does not reuse this call's type or free allowance.
        super.onDestroy();

        if (adView != null) {
            adView.destroy();
        }

        resetSettings();
    }

    /**
     * Clicks onView
     */
    @Override
    public void onClick(View v) {

        // One listener serves the banner close button, the invite and share buttons, the four
        // stars, the survey check boxes and the survey return controls. Ids not listed are
        // ignored.
        int id = v.getId();

        switch (id) {
            case R.id.LY_invitar_bt_volver_banner:
                finish();
                break;


            case R.id.LY_invitar_btvolver:

                finish();
                break;


            // With one or two stars the choice is shown, and after 600 ms the survey layout
            // replaces this screen so the user can say what went wrong.
            case R.id.estrella_1:

                num_estrellas = 1;

                estrella_1.setImageDrawable(getResources().getDrawable(R.drawable.star1_a));
                estrella_2.setImageDrawable(getResources().getDrawable(R.drawable.star2_g));
                estrella_3.setImageDrawable(getResources().getDrawable(R.drawable.star3_g));
                estrella_4.setImageDrawable(getResources().getDrawable(R.drawable.star4_g));

                // Single-interval timer: because the interval equals the total, onTick does
                // nothing and onFinish fires once after 600 ms. This keeps the highlighted stars
                // visible before the screen changes.
                new CountDownTimer(600, 600) {


                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {

                        initPregunta();
                    }
                }.start();


                break;


            case R.id.estrella_2:

                num_estrellas = 2;

                estrella_1.setImageDrawable(getResources().getDrawable(R.drawable.star1_a));
                estrella_2.setImageDrawable(getResources().getDrawable(R.drawable.star2_a));
                estrella_3.setImageDrawable(getResources().getDrawable(R.drawable.star3_g));
                estrella_4.setImageDrawable(getResources().getDrawable(R.drawable.star4_g));

                new CountDownTimer(600, 600) {


                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {

                        initPregunta();
                    }
                }.start();


                break;


            case R.id.estrella_3:


                num_estrellas = 3;
                estrella_1.setImageDrawable(getResources().getDrawable(R.drawable.star1_a));
                estrella_2.setImageDrawable(getResources().getDrawable(R.drawable.star2_a));
                estrella_3.setImageDrawable(getResources().getDrawable(R.drawable.star3_a));
                estrella_4.setImageDrawable(getResources().getDrawable(R.drawable.star4_g));

                // Three stars or more counts as a vote at once, so later good calls show the
                // banner instead of the rating panel.
                SettingsHelper.setPreference(getApplicationContext(), "hasVoted", true);

                new CountDownTimer(600, 600) {

                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {

                        SettingsHelper.setPreference(getApplicationContext(), "hasVoted", true);

                        // Opens the app's store page through a market URI, records the play flag
                        // and closes the summary.
                        Uri marketUri = Uri.parse("market://details?id=com.melsalia.free");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        SettingsHelper.setPreference(ResumenLlamada.this.activity, "play", "true");
                        startActivity(marketIntent);
                        finish();
                    }
                }.start();

                break;


            // Same flow as three stars, with all four stars highlighted.
            case R.id.estrella_4:

                num_estrellas = 4;

                estrella_1.setImageDrawable(getResources().getDrawable(R.drawable.star1_a));
                estrella_2.setImageDrawable(getResources().getDrawable(R.drawable.star2_a));
                estrella_3.setImageDrawable(getResources().getDrawable(R.drawable.star3_a));
                estrella_4.setImageDrawable(getResources().getDrawable(R.drawable.star4_a));

                SettingsHelper.setPreference(getApplicationContext(), "hasVoted", true);


                new CountDownTimer(600, 600) {

                    public void onTick(long millisUntilFinished) {

                    }

                    public void onFinish() {
                        SettingsHelper.setPreference(getApplicationContext(), "hasVoted", true);
                        Uri marketUri = Uri.parse("market://details?id=com.melsalia.free");
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                        SettingsHelper.setPreference(ResumenLlamada.this.activity, "play", "true");
                        startActivity(marketIntent);
                        finish();
                    }
                }.start();

                break;

            case R.id.LY_invitar_btinvitar:

                inviteFriendsFacebook();


                break;


            // Shows a confirmation dialog whose body text gets the personal invite link, built
            // from the stored user id, appended.
            case R.id.BT_facebook:
                userId = SettingsHelper.getStringPreference(this.activity, "user_id", "");

                LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);

                View view = layoutInflater.inflate(R.layout.facebook_mensaje, null);
                final Button ok_fb = (Button) view.findViewById(R.id.BT_ok_button_Facebook);
                final Button cancel_fb = (Button) view.findViewById(R.id.BT_cancel_button_Facebook);
                TextView body_facebook = (TextView) view.findViewById(R.id.TV_body_facebook);
                body_facebook.setText(body_facebook.getText().toString() + "\n" + "http://invite.example/f.php?f=gyt" + userId + "&utm_source=melsalia&utm_medium=invita_amigo");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(view);
                // A local dialog, separate from the dialog field, so the two button listeners
                // below can dismiss it.
                final Dialog dialog = builder.create();
                ok_fb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The user id is read again and sent encrypted through getData. The device
                        // locale is added as a plain lang parameter of the browser URL.
                        String userId = SettingsHelper.getStringPreference(activity, "user_id", "");
                        String lang = Locale.getDefault().toString();
                        HashMap<String, String> facebook_map = new HashMap<String, String>();
                        facebook_map.put("id_user_b", userId);
                        getData(facebook_map);
                        String url_FB = "http://www.invite.example/zona_privada/ws4/facebook.php?" + getData(facebook_map) + "&lang=" + lang;

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_FB));
                        startActivity(browserIntent);
                        dialog.dismiss();

                    }

                });
                cancel_fb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }

                });
                dialog.show();
                break;

            // Shares the personal invite link through the installed Twitter app when present, and
            // through the web tweet page otherwise. With no network only a toast is shown.
            case R.id.BT_twitter:
                userId = SettingsHelper.getStringPreference(this.activity, "user_id", "");
                final String url = "http://invite.example/f.php?f=gyt" + userId + "&utm_source=melsalia&utm_medium=invita_amigo";
                if (isOnline()) {
                    if (isAppInstalled("com.twitter.android")) {

                        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
                        tweetIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.mensaje_twitter) + " " + url);
                        tweetIntent.setType("text/plain");
                        // setPackage restricts the send intent to the Twitter app, so no chooser
                        // appears.
                        tweetIntent.setPackage("com.twitter.android");
                        activity.startActivity(tweetIntent);
                    } else {

                        // This is the fallback when the Twitter app is absent: the tweet page
                        // opens in the browser, with the message text and the link encoded as
                        // query values.
                        String url_twitter = "http://twitter.com/intent/tweet?text=" + Uri.encode(activity.getResources().getString(R.string.mensaje_twitter) + "!") + "&url=" + Uri.encode(url) + "&via=sample_account";
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_twitter));
                        startActivity(browserIntent);
                    }
                } else {
                    Toast.makeText(activity, R.string.error_internet, Toast.LENGTH_SHORT).show();
                }
                break;

            // A tap on any survey check box sends the survey at once through enviar_info. With two
            // stars or fewer that also closes the screen, so the report holds the state of the box
            // just tapped.
            case R.id.CB_mala_calidad:
            case R.id.CB_retardo:
            case R.id.CB_cortado:
            case R.id.CB_otros:

                enviar_info();
                break;

            case R.id.LY_resumen_encuesta:
            case R.id.BT_return_resumen_pregunta:

                finish();
                break;
        }

    }

    /**
     * Sends the rating survey with the stored credentials, a constant 1, the star count, four 0/1
     * flags and a call type code. The code is e for received, g for free and b for cheap. The
     * check box fields are bound only by initPregunta, so the first branch needs that layout in
     * place.
     */
    private void enviar_info() {
        String bee = SettingsHelper.getStringPreference(this, "bee_number", "");
        String pass = SettingsHelper.getStringPreference(this, "bee_password", "");

        // Two stars or fewer report the check box states and close the screen. Higher ratings send
        // all four flags as 0 and leave the screen open.
        if (num_estrellas <= 2) {
            WebServiceRequestHelper.sendEncuesta(this, this, bee, pass, Integer.toString(1), Integer.toString(num_estrellas),
                    Integer.toString((CB_mala_calidad.isChecked()) ? 1 : 0),
                    Integer.toString((CB_retardo.isChecked()) ? 1 : 0),
                    Integer.toString((CB_cortado.isChecked()) ? 1 : 0),
                    Integer.toString((CB_otro.isChecked()) ? 1 : 0),
                    (isExternal) == true ? "e" : (isFreeCall) ? "g" : "b"); //g = gratis, b = barata, e = externa llamada entrante

            finish();

        } else {
            WebServiceRequestHelper.sendEncuesta(this, this, bee, pass, Integer.toString(1), Integer.toString(num_estrellas), "0",
                    "0", "0", "0",
                    (isExternal) == true ? "e" : (isFreeCall) ? "g" : "b");

        }

    }


    /**
     * ResumenTelefonica
     */

    private void initPregunta() {

        // Replaces the whole content view with the survey layout. Views bound earlier by initUI
        // are no longer on screen, so the survey widgets are bound here from the new layout.
        setContentView(R.layout.resumen_pregunta);

        CB_mala_calidad = (CheckBox) findViewById(R.id.CB_mala_calidad);
        CB_retardo = (CheckBox) findViewById(R.id.CB_retardo);
        CB_cortado = (CheckBox) findViewById(R.id.CB_cortado);
        CB_otro = (CheckBox) findViewById(R.id.CB_otros);

        BTResumenEncuesta = (ImageView) findViewById(R.id.BT_return_resumen_pregunta);

        // The return image and all four check boxes are routed to this activity's onClick.
        BTResumenEncuesta.setOnClickListener(this);
        CB_mala_calidad.setOnClickListener(this);
        CB_retardo.setOnClickListener(this);
        CB_cortado.setOnClickListener(this);
        CB_otro.setOnClickListener(this);

        findViewById(R.id.info_title_config_main).setVisibility(View.INVISIBLE);

        Button volver_bt=(Button)findViewById(R.id.buttonReturnMenuMain);
        volver_bt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * ResumenInvitar
     */
    private void initInvita() {


        // Binds the invite buttons from the current layout to onClick, then sends the survey
        // through enviar_info.
        BT_facebook = (ImageView) findViewById(R.id.BT_facebook);
        BT_twitter = (ImageView) findViewById(R.id.BT_twitter);
        bt_volver = (RelativeLayout) findViewById(R.id.LY_invitar_btvolver);
        bt_invitar = (RelativeLayout) findViewById(R.id.LY_invitar_btinvitar);

        bt_volver.setOnClickListener(this);
        bt_invitar.setOnClickListener(this);
        BT_twitter.setOnClickListener(this);
        BT_facebook.setOnClickListener(this);

        findViewById(R.id.info_title_config_main).setVisibility(View.INVISIBLE);

        Button volver_bt=(Button)findViewById(R.id.buttonReturnMenuMain);
        volver_bt.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        enviar_info();
    }

    /**
     * Binds the four star images, shows each with its _g drawable and routes taps to onClick.
     * onClick swaps in the _a drawables up to the tapped star.
     */
    public void iniStars() {

        estrella_1 = (ImageView) findViewById(R.id.estrella_1);
        estrella_2 = (ImageView) findViewById(R.id.estrella_2);
        estrella_3 = (ImageView) findViewById(R.id.estrella_3);
        estrella_4 = (ImageView) findViewById(R.id.estrella_4);

        estrella_1.setImageDrawable(getResources().getDrawable(R.drawable.star1_g));
        estrella_2.setImageDrawable(getResources().getDrawable(R.drawable.star2_g));
        estrella_3.setImageDrawable(getResources().getDrawable(R.drawable.star3_g));
        estrella_4.setImageDrawable(getResources().getDrawable(R.drawable.star4_g));

        estrella_1.setOnClickListener(this);
        estrella_2.setOnClickListener(this);
        estrella_3.setOnClickListener(this);
        estrella_4.setOnClickListener(this);

    }

    /**
     * getPackageInfo throws NameNotFoundException when no package has that name, and that case is
     * mapped to false.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = activity.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    /**
     * Joins key=value pairs with &, writing null keys or values as empty text. The string is then
     * encrypted with & replaced by |, and returned as one URL-encoded x parameter. A map holding
     * id_user_b=42 becomes x= followed by the encoded cipher of id_user_b=42. HashMap order is
     * unspecified, and if encryption or encoding throws, the plain joined string is returned.
     */
    private String getData(HashMap<String, String> encryptedParameters) {
        String data = "";
        if (encryptedParameters != null) {
            boolean first = true;
            for (Map.Entry<String, String> parameter : encryptedParameters.entrySet()) {
                if (!first) {
                    data += "&";
                } else {
                    first = false;
                }
                String key = (parameter.getKey() == null) ? "" : parameter.getKey();
                String value = (parameter.getValue() == null) ? "" : parameter.getValue();
                data += key + "=" + value;
            }
            try {
                String encryptedParameter = CryptHelper.encryptString(data.replace("&", "|"));
                data = "x=" + URLEncoder.encode(encryptedParameter, "UTF-8");
            } catch (Exception e) {

            }
        }
        return data;
    }



    /*
     * INVITAR AMIGOS
     */

    private void inviteFriendsAll() {

        // Builds the personal invite link and offers it through a system chooser, replacing NOMBRE
        // and EMAIL in the subject and body. The activity closes as soon as the chooser starts.
        String userId = SettingsHelper.getStringPreference(this.activity, "user_id", "");
        final String url = "http://invite.example/f.php?f=gyt" + userId + "&utm_source=melsalia&utm_medium=invita_amigo";

        final Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.asunto_invitar).replace("NOMBRE", "!"));
        i.putExtra(android.content.Intent.EXTRA_TEXT, activity.getResources().getString(R.string.cuerpo_invitar).replace("EMAIL", url).replace("NOMBRE", "!"));
        activity.startActivity(Intent.createChooser(i, activity.getResources().getString(R.string.select_application)));

        activity.finish();
    }

    private void inviteFriendsFacebook() {

        Bundle params = new Bundle();
        params.putString("title", getString(R.string.beez_free_calls));
        params.putString("message", getString(R.string.invite_facebook));


        // Opens the Facebook SDK apprequests dialog with the app id, title and message taken from
        // resources.
        Facebook facebook = new Facebook(getString(R.string.app_id));

        facebook.dialog(this, "apprequests", params, new Facebook.DialogListener() {

            @Override
            public void onComplete(Bundle values) {
                // A non-empty result bundle means requests were sent: a toast confirms and the
                // screen closes. An empty bundle leaves the screen open. Cancel and both error
                // callbacks just close it.
                if (values.size() > 0) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.invite_sended), Toast.LENGTH_SHORT);
                    toast.show();

                    finish();
                }
            }

            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onError(DialogError arg0) {
                finish();
            }

            @Override
            public void onFacebookError(FacebookError arg0) {
                finish();
            }
        });
    }

    private boolean isOnline() {

        // Returns true only when an active network exists and is connected or connecting;
        // getActiveNetworkInfo returns null when there is none.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private void initAdvertiser() {

        //Cargamos los iconos de animacion
        final ImageView abejasTop = (ImageView) findViewById(R.id.banner_animation_top);
        final ImageView abejasDown = (ImageView) findViewById(R.id.banner_animation_bottom);

        final LinearLayout publiView = (LinearLayout) findViewById(R.id.publi_banner_sponsor);

        //BOTON DE CERRAR BANNER
        bannerVolverBT = (RelativeLayout) findViewById(R.id.LY_invitar_bt_volver_banner);
        bannerVolverBT.setOnClickListener(this);

        /**
         * ANIMACION BEEES
         */

        abejasTop.post(new Runnable() {
            @Override
            public void run() {
                // Posting delays the start until the view is attached. The background must be an
                // AnimationDrawable or the cast throws.
                AnimationDrawable frameAnimation = (AnimationDrawable) abejasTop.getBackground();
                frameAnimation.start();
            }
        });

        abejasDown.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) abejasDown.getBackground();
                frameAnimation.start();
            }
        });

        SettingsHelper.getIntPreference(this, "admob", 0);
        // The sponsor block stays hidden, so the ad view set up next is the only advertisement
        // shown.
        publiView.setVisibility(View.GONE);
        initServiceAdvertizerGoogle();

    }

    private void initServiceAdvertizerGoogle() {
        try {

            // Any exception during ad setup is caught below, so the summary still shows without an
            // ad.
            ad = new AdRequest();
            adView = (AdView) findViewById(R.id.adView_resumen);
            adView.setVisibility(View.VISIBLE);

            Set<String> keywords = new HashSet<String>();
            adView.loadAd(ad);

            adView.setAdListener(new AdListener() {

                @Override
                public void onReceiveAd(Ad arg0) {
                    System.out.println("RECEIVE AD");

                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPresentScreen(Ad arg0) {
                    System.out.println("PRESENT SCREEN");

                    // When the ad opens a full-screen view, the ad is destroyed and the summary
                    // closed. Posting to mHandler runs that on the UI thread queue rather than
                    // inside the SDK callback.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            adView.destroy();

                            finish();

                        }
                    });

                }

                @Override
                public void onLeaveApplication(Ad arg0) {
                    System.out.println("LEAVE APPLICATION");
                }

                @Override
                public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
                    System.out.println("FAILED TO RECEIVE ");
                }

                @Override
                public void onDismissScreen(Ad arg0) {
                    System.out.println("DISMISS SCREEEN");

                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * RESUMEN ENCUESTA GOOGLE (VALORACIÓN INICIAL)
     */
    private void setGooglePlayLayout() {
        // Prepares the rating panel: binds the star images and their taps and sets the vote prompt
        // text.
        iniStars();

        final TextView textInfoStar = (TextView) findViewById(R.id.TV_valora_free_text);
        textInfoStar.setText(getString(R.string.vote_us));


    }

    /**
     * Return true if wifi is connected
     *
     * @return
     */
    private boolean isWifiConnectionEnabled() {
        // Compares the active network's type name with WIFI, ignoring case and surrounding spaces.
        // No active network returns false.
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo testConnection = connectivityManager.getActiveNetworkInfo();

        if (testConnection != null) {
            String aux = testConnection.getTypeName();
            if (aux != null && aux.trim().equalsIgnoreCase("WIFI")) {
                return true;
            }
        }
        return false;

    }



    /*
    Reseteo de preferencias de la llamada.
     */
    private void resetSettings(){

        Log.e("Hola","Reseteo los Settings");
        // -1 matches neither 0 nor 1, so a summary opened before the next call stores its type is
        // shown as a received call. A free_minutes value of -1 means no allowance.
        SettingsHelper.setIntPreference(this, "type_of_call", -1);
        SettingsHelper.setIntPreference(this, "free_minutes", -1);
        SettingsHelper.setPreference(this, "have_money_postpay","1");
        SettingsHelper.setPreference(this,"telefono","000000000");

    }
}

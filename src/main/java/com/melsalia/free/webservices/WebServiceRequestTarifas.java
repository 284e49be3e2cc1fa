/*
 * Fetches call rates from a remote service and writes them straight into views the caller passes
 * in. getTarifasNumero shows a progress dialog, requests the rate for one number and, depending on
 * a flag in the reply, turns the given button into either an invite-by-share action or a call
 * action. getTarifasPais fills two text views with a landline and a mobile rate for a country
 * code, trimmed to three decimals. isTablet reports whether the screen size class is large or
 * extra large.
 */
package com.melsalia.free.webservices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.api.ISipService;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequest;
import com.melsalia.free.mobile.WebServiceRequestTask;

import java.util.ArrayList;
import java.util.HashMap;

public class WebServiceRequestTarifas {

	private static String URL_TARIFAS_PAIS = "http://www.voip-provider.example/zona_privada/ws4/check_country.php";
	private static String URL_TARIFAS_NUMERO = "http://www.voip-provider.example/zona_privada/ws4/check_phone.php";

	/**
	 * Nothing is written to the views unless the reply has exactly three entries, country, price
	 * and a flag, so on any other reply the button keeps its earlier state and text.
	 */
	public static void getTarifasNumero(final Activity activity,final String beeNumber,final String beePass,final String friend_number,final TextView es_beeztel,final TextView coste,final TextView precio,final TextView pais,final Button placeCall,final ISipService servicio){
		
		final ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(R.string.loading_title), activity.getString(R.string.loading_lie), true);
		HashMap<String,String> encryptedData = new HashMap<String, String>();
		encryptedData.put("bee", beeNumber);
		encryptedData.put("pass", beePass);
		HashMap<String,String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("friend", friend_number);
		WebServiceRequest numberRatesRequest = new WebServiceRequest(URL_TARIFAS_NUMERO, encryptedData, unencryptedData, WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false) {
			@Override
			public void run(ArrayList<String> response) {
				// The dialog is dismissed before the reply is checked, so it closes on every
				// reply, including null.
				if (dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}
				
				if (response != null) {
					if (response.size() > 0 && response.size() == 3) {
						pais.setText(response.get(0));
						precio.setText(response.get(1));
						
						// Flag "0" gives the not-user summary and an invite button; any other
						// value gives the free summary and a call button.
						if(response.get(2).equals("0")){
							es_beeztel.setText(activity.getResources().getString(R.string.tarifa_usuario_Melsalia_summary_no));
							coste.setText("INVITAR");
							
							placeCall.setVisibility(View.VISIBLE);
							placeCall.setText(activity.getResources().getString(R.string.invite_friend_tariff));
							placeCall.setOnClickListener(new OnClickListener() {

								public void onClick(View v) {

									// The invite link is built from the stored user_id preference,
									// empty when none is stored, and the NOMBRE placeholders in
									// subject and body are replaced by "!".
									String codigoInvitacion= SettingsHelper.getStringPreference(activity, "user_id", "");


									String inv = "http://voip-provider.example/f.php?f=gyt"+codigoInvitacion+"&utm_source=melsalia&utm_medium=invita_amigo";

									Intent i = new Intent(Intent.ACTION_SEND);
									i.setType("text/plain");
									i.putExtra(Intent.EXTRA_SUBJECT,activity.getResources().getString(R.string.asunto_invitar).replace("NOMBRE", "!"));
									i.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.cuerpo_invitar).replace("EMAIL", inv).replace("NOMBRE", "!"));
									activity.startActivity(Intent.createChooser(i,activity.getResources().getString(R.string.select_application)));

									// The activity is finished right after the chooser is started,
									// so it does not remain on the stack when the share ends.
									activity.finish();
								}
							});
							
						}else{
							es_beeztel.setText(activity.getResources().getString(R.string.tarifa_usuario_Melsalia_summary_si));
							coste.setText(activity.getResources().getString(R.string.tarifa_gratis));
							
							placeCall.setText(activity.getResources().getString(R.string.call_free_friend_tariff));
							placeCall.setVisibility(View.VISIBLE);
							placeCall.setOnClickListener(new OnClickListener() {
								
								public void onClick(View v) {
									WebServiceRequestCall.isOnline(activity, servicio, beeNumber, beePass, friend_number, null, friend_number, 3);
								}
							});
						}
					}
				}
			}
		};
		new WebServiceRequestTask().execute(numberRatesRequest);
	}
	
	public static void getTarifasPais(final Activity activity,String user_id,String iso,final TextView tv_fijo,final TextView tv_movil){
		
		HashMap<String,String> encryptedData = new HashMap<String, String>();
		encryptedData.put("id_user", user_id);
		HashMap<String,String> unencryptedData = new HashMap<String, String>();
		unencryptedData.put("cod_iso", iso);
		
		final ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(R.string.loading_title), activity.getString(R.string.loading_lie), true);
		
		WebServiceRequest countryRatesRequest = new WebServiceRequest(URL_TARIFAS_PAIS, encryptedData, unencryptedData, WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false) {

			@Override
			public void run(ArrayList<String> response) {
				if (dialog!=null && dialog.isShowing()){
					dialog.dismiss();
				}
				if (response != null) {
					// Only a reply of exactly two entries, landline rate then mobile rate, updates
					// the views.
					if (response.size() > 0 && response.size() == 2) {
						try {
						// Keep three decimals of the rate followed by its suffix
						String fijo = response.get(0).substring(0,response.get(0).indexOf(".")+4).concat((response.get(0).substring(response.get(0).indexOf(" "))));
						String movil = response.get(1).substring(0,response.get(1).indexOf(".")+4).concat(response.get(1).substring(response.get(1).indexOf(" ")));
						tv_fijo.setText(fijo);
						tv_movil.setText(movil);
						}catch (IndexOutOfBoundsException e) {
							tv_fijo.setText(response.get(0));
							tv_movil.setText(response.get(1));
						}
					}
				}
			}
		};
		new WebServiceRequestTask().execute(countryRatesRequest);
		
	}
	
	/**
	 * Masks the screen layout down to its size bits and returns true for the large and extra-large
	 * size classes only; small, normal and undefined sizes give false.
	 */
	public static boolean isTablet(Context context) {
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
}

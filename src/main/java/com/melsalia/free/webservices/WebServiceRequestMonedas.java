/*
 * Two account requests about currency, each posting the stored account number and password in the
 * background. obtenerMoneda also sends the stored "moneda" currency and runs the given Runnable
 * once a non-empty reply arrives. obtenerPrecios stores the returned price and symbol, and when
 * asked on the first run it also adopts the server's default currency.
 */
package com.melsalia.free.webservices;

import android.content.Context;

import com.melsalia.free.db.DBConfiguration;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequest;
import com.melsalia.free.mobile.WebServiceRequestTask;
import com.melsalia.free.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class WebServiceRequestMonedas {
	private static final String URL_PRECIO_COMPRA = "http://www.voip-provider.example/zona_privada/ws4/precios_compra.php";
	private static final String URL_MONEDA_CAMBIA = "http://www.voip-provider.example/zona_privada/ws4/cambia_mo.php";
	private static DBConfiguration db;
	private static Context contexto;
	private static final String THIS_FILE = "WebServiceRequestMonedas";
	public static void obtenerMoneda(final Context context, final Runnable run){
		String beeNumber = SettingsHelper.getStringPreference(context, "bee_number", "");
		String beePassword = SettingsHelper.getStringPreference(context, "bee_password", "");
		String moneda = SettingsHelper.getStringPreference(context, "moneda", "");

		final HashMap<String, String> accountData = new HashMap<String, String>();
		accountData.put("bee",beeNumber);
		accountData.put("pass",beePassword);
		accountData.put("curr",moneda);
		
		final WebServiceRequest changeCurrencyRequest = new WebServiceRequest(URL_MONEDA_CAMBIA,accountData,null,WebServiceRequest.PROTOCOL.HTTP,WebServiceRequest.METHOD.POST,false) {;
		
			@Override
			public void run(ArrayList<String> response) { 
				if(response != null && response.size() > 0){
					// The reply content is not inspected. A null or empty reply skips the
					// callback, so the caller gets no signal in that case.
					run.run();
				}
			}
		};
		new WebServiceRequestTask().execute(changeCurrencyRequest);
	}
	
	public static void obtenerPrecios(final Context context, final boolean isFirstTime){
		String beeNumber = SettingsHelper.getStringPreference(context, "bee_number", "");
		String beePassword = SettingsHelper.getStringPreference(context, "bee_password", "");

		final HashMap<String, String> accountData = new HashMap<String, String>();
		accountData.put("bee",beeNumber);
		accountData.put("pass",beePassword);
		
		final WebServiceRequest pricesRequest = new WebServiceRequest(URL_PRECIO_COMPRA,accountData,null,WebServiceRequest.PROTOCOL.HTTP,WebServiceRequest.METHOD.POST,false) {;
		
			@Override
			public void run(ArrayList<String> response) { 
				if(response != null && response.size() > 1){
					try{
						// Parsed only to validate it. A value such as 1.25 is stored as the
						// original string; a non-numeric value is logged and the old "valor_euro"
						// is kept.
						Float.parseFloat(response.get(0));
						SettingsHelper.setPreference(context, "valor_euro", response.get(0));
					}catch (NumberFormatException e){
						Log.e(THIS_FILE,"El valor del WS no es float");
					}
					
					// The symbol is saved even when the price failed to parse.
					SettingsHelper.setPreference(context, "valor_euro_symbol", response.get(1));
					// The third line is used only when isFirstTime is true, so later calls never
					// overwrite the stored currency.
					if(isFirstTime && response.size() > 2){
						/*
						 * La primera vez aplicamos la moneda por defecto que indica el servidor.
						 */
						Log.e("Hola","Aplicando moneda"+response.get(2));
						SettingsHelper.setPreference(context, "moneda", response.get(2));
					}
					
				}
			}
		};
		new WebServiceRequestTask().execute(pricesRequest);
	}
	
	
}

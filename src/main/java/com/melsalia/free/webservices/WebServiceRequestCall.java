/*
 * Asks a web service about the number being dialed and then places the call through the SIP
 * service right away or shows a dialog for choosing a free or cheap call, an alert dialog, or a
 * no-credit dialog. isOnline builds the request and runs it through WebServiceRequestTask. Its run
 * callback parses the reply into static fields, which the helper methods and click listeners read
 * later, at click time. The static alertDialog is shared: whatever dialog was last stored there is
 * what the return buttons and dismiss timers close. Free calls store FREE_CALL and dial "@@@" plus
 * the full number, while cheap calls store CHEAP_CALL with the free minutes and dial the bare full
 * number.
 */
package com.melsalia.free.webservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.BadTokenException;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melsalia.free.R;
import com.melsalia.free.ajustes.AjustesTabsFragment;
import com.melsalia.free.api.ISipService;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequest;
import com.melsalia.free.mobile.WebServiceRequestTask;
import com.melsalia.free.ui.TrackerAnalitics;
import com.melsalia.free.ui.dialpad.DialerFragment;
import com.melsalia.free.utils.PreferencesWrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class WebServiceRequestCall {
	/**
	 * These are the values of estadoDestino, the reply's first entry, and of the case chosen in
	 * run. PUSH and LLAMADA_DIRECTA share 3, so a caller passing either one as type takes the push
	 * path.
	 */
	public static final int NOSALDO_NOCONECTADO = 0;
	public static final int CONECTADO = 1;
	public static final int DESCONECTADO = 2;
	public static final int PUSH = 3;
	public static final int LLAMADA_DIRECTA = 3;
	public static final int NOBEEZTEL = 4;
	
	private final static String THIS_FILE = "WebServiceRequestHelper";
	/**
	 * Stored under "type_of_call" by setTypeOfCall.
	 */
	private final static int FREE_CALL = 0;
	private final static int CHEAP_CALL = 1;
	private static String URL_ONLINE	= "http://www.callapp.example/zona_privada/ws4/conectadov5.php";	
	/**
	 * Shared by the listeners and timers in this class, which read the field when they fire. Each
	 * new dialog stored here replaces the one they close.
	 */
	static AlertDialog alertDialog;
	static Builder builder;
	/**
	 * Each reply overwrites these static fields. Listeners built for an earlier dialog therefore
	 * read the newest values, such as precioLlamada or minutosGratis, when clicked.
	 */
	static int estadoDestino;
	static String minutosGratis;
	static String proveedor;
	static String precioLlamada;
	static String moneda;
	static String urlImagen;
	static String urlFacebook;
	static String frasePromocional;
	static String idUser; // Es el id desde la web
	static String haveWeShowPubli;
	static boolean isBeeztelUser; // Si el usuario a llamar es usuario de la app o no
	static String haveSaldoOrPostPay; //¿Alguno de ellos es mayor que 0? SI entonces muestro llamada barata si no muestro no saldo
	static String fraseBarata;
	static String subfraseBarata;
	static String fraseGratis;
	static String subfraseGratis;
	private static PreferencesWrapper prefsWrapper;
	
	/**
	 * Does nothing visible when activity is null. Otherwise it shows a progress dialog and sends a
	 * GET request, and each branch of the reply callback hides that dialog. runOnDismiss is used
	 * only when the choice dialog is cancelled.
	 */
	public static void isOnline(final Activity activity, final ISipService service, String bee, String pass, final String number, final Runnable runOnDismiss, final String nombre, final int type){
		String res = "0x0";
		final String regionCode = SettingsHelper.getStringPreference(activity, "region_code", "");
		// fullPhoneNumber is what gets sent as "friend" and what gets dialed. The raw number is
		// used only in labels and for the contact database update.
		final String fullPhoneNumber = PhoneNumberHelper.getFullCleanPhoneNumber(number, regionCode);
		/*
		 * Necesito realizar 2 inits. 1 con las variables que quiero encriptar de esta manera las introduzco aqui:
		 * */
		HashMap<String,String> hm = new HashMap<String,String>();
		hm.put("bee", bee);
		hm.put("pass", pass);
		hm.put("friend", fullPhoneNumber);
		/*
		 * Y el otro con las que no quiero encriptar cosas de analitics y esas cosas*/
		HashMap<String,String> nonEncryptHM = new HashMap<String,String>();
		nonEncryptHM.put("lang",UtilsWebServices.getDisplayLanguage()); //Idioma del usuario
		nonEncryptHM.put("v","1"); //Versión
		nonEncryptHM.put("res",res); //Resolución (fija)
		// Sends "0" for a mobile network, "1" for any other active network, and "No_type" when
		// there is none.
		nonEncryptHM.put("t_con", getTypeOfNetwork(activity)); //Tipo de conexión
		
		if (activity!=null) {
			/* Loading */
			final ProgressDialog dialog = ProgressDialog.show(activity, activity.getString(R.string.loading_title), activity.getString(R.string.loading_lie), true);
			final WebServiceRequest online = new WebServiceRequest(URL_ONLINE, hm, nonEncryptHM,
					WebServiceRequest.PROTOCOL.HTTP, WebServiceRequest.METHOD.GET, false) 
			{
				@Override
				public void run(ArrayList<String> response) 
				{
					// The reply needs at least 15 entries, indexes 0 to 14. A null or shorter
					// reply skips every dialog and dials a cheap call with "0" free minutes.
					if (response != null && response.size() > 14) 
					{
						
						try
						{
							// A non-numeric status falls back to 0 and is handled like
							// NOSALDO_NOCONECTADO.
							estadoDestino = Integer.parseInt(response.get(0).trim());
						}catch (Exception e) {
							Log.e(THIS_FILE, "No he podido convertir a String el estado del usuario");
							estadoDestino = 0;
						}
						Log.e("Hola", "la respuesta del servidor es "+estadoDestino);
						proveedor = response.get(1);
						precioLlamada = response.get(2);
						urlImagen = response.get(3);
						frasePromocional = response.get(4);
						urlFacebook= response.get(5);
						idUser= response.get(6);
						haveWeShowPubli = response.get(7);
						// Only an entry that is exactly "1" after trimming marks the callee as a
						// user of the app.
						isBeeztelUser = response.get(8).trim().equals("1");
						minutosGratis = response.get(9);
						fraseGratis = response.get(10);
						subfraseGratis = response.get(11);
						fraseBarata = response.get(12);
						subfraseBarata = response.get(13);
						haveSaldoOrPostPay = response.get(14);
						// The currency is the optional 16th entry. It is null when the reply has
						// exactly 15 entries.
						moneda = response.size() > 15 ? response.get(15) : null;
						final LayoutInflater inflater = (LayoutInflater) activity.getSystemService( activity.LAYOUT_INFLATER_SERVICE );	
						if (haveSaldoOrPostPay!=null){
							// Persists the credit flag from the reply. resetSettings puts it back
							// to "1" when the choice dialog is cancelled.
							SettingsHelper.setPreference(activity, "have_money_postpay", haveSaldoOrPostPay);
						}
						Log.e("Hola", "el numero de minutos gratis devueltos es" +minutosGratis);
						DialerFragment.borrarNumeros();
						
						boolean canweCall = false;
						
						// True only when entry 14 trims to "1". For example, " 1" gives true,
						// while "0" or an empty string leaves it false.
						canweCall = canWeCallCheap(response, canweCall);
						//Llamada push a un usuario conectado: se hace directamente la llamada gratis
						if (type == PUSH && estadoDestino == CONECTADO){
							makeFreeCall(service, dialog, activity);
						}else
						{
							ocultarDialog(dialog);
							// Status 0 without credit shows only the no-credit dialog. The
							// call-choice layout is never built in that case.
							if (!canweCall && estadoDestino == NOSALDO_NOCONECTADO){
								showNoSaldoNoConnectedDialog(inflater, isBeeztelUser);
							} else {
								// These two preferences keep the price and number of the pending
								// call. resetSettings restores them to defaults on cancel.
								SettingsHelper.setPreference(activity, "precio", precioLlamada);
								SettingsHelper.setPreference(activity, "telefono", fullPhoneNumber);
								View layout = inflater.inflate(R.layout.call_beeztel, null);
								//Init de los imageview y cosas del final
								TextView textCall = (TextView)layout.findViewById(R.id.textCall);
								TextView textCallFree = (TextView)layout.findViewById(R.id.textCallFree);
								// Wires the return, Facebook and Twitter buttons found in this
								// layout.
								initInvitaAmigosListeners(layout, activity);
								TextView textCallCheapSummary = (TextView)layout.findViewById(R.id.textCallCheapSummary);
								LinearLayout layoutFree = (LinearLayout)layout.findViewById(R.id.layoutFree);
								ImageView abeja = (ImageView) layout.findViewById(R.id.imageView1);
								LinearLayout layoutCheap = (LinearLayout)layout.findViewById(R.id.layoutCheap);
								ProgressBar progressImage = (ProgressBar)layout.findViewById(R.id.progressImage);
								TextView textAdd= (TextView)layout.findViewById(R.id.textAdd);
								//Obtencion de la cadena cortada para la calidad y el saldo a gastar
								String cheapSummary = activity.getString(R.string.call_cheap_calidad);
								String precio = precioLlamada;
								// Cuts the price before "in" only for a long quality label. For
								// example, "0.05 in total" becomes "0.05 ", which then shows as
								// "label (0.05 )". A price starting with "in" (index 0) is not
								// cut.
								if (cheapSummary.length()>18 && precio.indexOf("in")>0){
									precio = precio.substring(0, precio.indexOf("in"));
								}
								cheapSummary = cheapSummary + " ("+precio+")";
								textCallCheapSummary.setText(cheapSummary);
								TextView freeSummary = (TextView)layout.findViewById(R.id.textCallFreeSummary);
									// The choice dialog goes into the static field so that the
									// return button, timers and helper listeners can dismiss it.
									builder = new AlertDialog.Builder(activity);
									builder.setView(layout);
									alertDialog = builder.create();
										GoogleAnalyticsTracker tracker = TrackerAnalitics.getTracker(activity.getApplicationContext());
										if (tracker != null){
											tracker.trackPageView("Ventana Selecction Tipo Llamada");
										}
										try
										{
											Integer.parseInt(minutosGratis);
										}catch(NumberFormatException e){
										}
										// The "%" placeholder is filled with the contact name
										// first, then the raw number, else a single space.
										if (nombre!=null){
												textAdd.setText(activity.getString(R.string.call_phonenumber).replace("%", nombre));
											}else if (number!=null){
												textAdd.setText(activity.getString(R.string.call_phonenumber).replace("%", number));
											}else{
												textAdd.setText(activity.getString(R.string.call_phonenumber).replace("%", " "));
										}
										//Metodo para meter el numero del proveedor si se conoce
										if (nombre!=null && number!=null){
											textCall.setText(number);
										}else if (proveedor!= null){
											textCall.setText(proveedor);
										}
										else{
											if (number!=null){
												textCall.setText(number);
											}
										}
										/*Aqui miro en que caso estoy....*/
										int caso = 0;											
										// Status 1 maps to CONECTADO. Status 0 for an app user
										// maps to DESCONECTADO. Status 2 maps to PUSH, a free call
										// offered after a wait. Anything else, including status 0
										// for a non-app user with credit, maps to NOBEEZTEL.
										if (estadoDestino == CONECTADO){
											caso = CONECTADO;	//Llamada gratis
										}else if(estadoDestino == NOSALDO_NOCONECTADO && isBeeztelUser){
											caso = DESCONECTADO;	//Dialog especial usuario no conectado
										}else if (estadoDestino == DESCONECTADO){	
											caso = PUSH; //Llamada gratis tras la espera
										}else{ 
											caso = NOBEEZTEL; //Llamada barata directa
										}
										switch (caso) {
											//NOTODOSALDO
										case NOSALDO_NOCONECTADO:
											showNoSaldoNoConnectedDialog(inflater, isBeeztelUser);
											break;
										case CONECTADO:
										case PUSH:
											// Both cases share the free-call setup. caso tells
											// showConnectedDialog whether to hold the free button
											// back for the waiting animation.
											showConnectedDialog(activity, number, layoutFree, tracker, service, fullPhoneNumber, caso);
											break;
										case DESCONECTADO:
											// Turns the free row into an alert-the-friend action
											// instead of a call.
											showNoConnectedBeeztelUserDialog(activity, layoutFree, tracker, abeja, textCallFree, freeSummary);
											break;	
										case NOBEEZTEL:
											// Dials the cheap call at once with the reply's free
											// minutes. The dialog below is still built, and it is
											// shown only if the callee status is not 0.
											callNonBeeztelUser(activity, minutosGratis, service, fullPhoneNumber);
											break;
										default:
											break;
										}
										/*Barata*/
										final boolean canWeCallAux = canweCall;
										layoutCheap.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												// With credit, it records a cheap call with the
												// current minutosGratis, dials the bare full number,
												// and closes the dialog 3 seconds later.
												if (canWeCallAux){
													try {
														if (tracker != null){
															//track button click
															tracker.setCustomVar(1, "Button click", "Llamada Barata", 2);
														}
														setTypeOfCall(activity, CHEAP_CALL, minutosGratis);
														// create call
														service.makeCall(fullPhoneNumber, 1);
													} catch (RemoteException e) {
														e.printStackTrace();
													}
													new CountDownTimer(3000,1000){
										            	public void onFinish(){
										            		// Closes whatever dialog the static field holds when
										            		// the timer ends. An IllegalArgumentException from a
										            		// detached window is ignored.
										            		if(alertDialog.isShowing()){
										            			try{
										            				alertDialog.dismiss();
										            			}catch (IllegalArgumentException e) {
										            			}
										            		}
										            	}
														@Override
														public void onTick(long millisUntilFinished) {
														}
													}.start();
												}
												else {
													/* NO PUEDE LLAMAR PORQUE HA PULSADO LA BARATA Y SIN SALDO */
													if(alertDialog.isShowing()){
				            			  				try{
				            			  					alertDialog.dismiss();
				            			  				}catch (IllegalArgumentException e) {
				            			  					System.out.println("View not attached to window manager");
				            			  				}
				            			  			}
													View layout = inflater.inflate(R.layout.no_saldo_in_call, null);
													LinearLayout buyCredit = (LinearLayout) layout.findViewById(R.id.LY_recargar_incall);
													LinearLayout getFreeCredit = (LinearLayout) layout.findViewById(R.id.LY_free_credit_incall);
													LinearLayout invitarIncall = (LinearLayout) layout.findViewById(R.id.LY_invitar_incall);
													ImageView returnInCallBt = (ImageView) layout.findViewById(R.id.BT_return_in_call);
													TextView noSaldoTitle = (TextView) layout.findViewById(R.id.no_sado_in_call_title);
													// In this variant the title and summary use the
													// cheap-call wording, and the invite row is hidden.
													noSaldoTitle.setText(activity.getString(R.string.call_cheap));
													TextView noSaldoSummary = (TextView) layout.findViewById(R.id.no_saldo_summary);
													noSaldoSummary.setText(activity.getString(R.string.no_saldo_call_cheap));
													invitarIncall.setVisibility(View.GONE);
													TextView recargarInCall = (TextView) layout.findViewById(R.id.recargar_incall);
													String textWithPrice = activity.getString(R.string.recargar_saldo);
													// Puts the recharge label in bold, adds a line
													// break, and then shows the price in parentheses,
													// for example "label" then " (0.05 €/min)".
													textWithPrice="<html><b>"+textWithPrice+"</b><br></html>";
													String precio = precioLlamada;
													recargarInCall.setText(Html.fromHtml(textWithPrice + " ("+precio+")"));
													builder = new AlertDialog.Builder(activity);
													builder.setView(layout);
													alertDialog = builder.create();
													// Any failure to show, such as BadTokenException
													// when the activity window is gone, is swallowed, so
													// no dialog appears and nothing crashes.
													try{
														alertDialog.show();
													}catch(BadTokenException e){	
													}catch (Exception e) {
													}
													buyCredit.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															// Opens tab 0 of the settings screen to buy credit.
															// Tab 1 is used for free credit.
															launchSelectedScreen(0, activity);
															alertDialog.dismiss();;
														}
													});
													getFreeCredit.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															launchSelectedScreen(1, activity);
															alertDialog.dismiss();
														}
													});			
													returnInCallBt.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															if (alertDialog!=null && alertDialog.isShowing()) alertDialog.dismiss();
														}
													});	
													invitarIncall.setOnClickListener(new OnClickListener() {
														
														@Override
														public void onClick(View v) {
															if (alertDialog!=null && alertDialog.isShowing()) alertDialog.dismiss();
															// Builds a referral link from the stored user_id. In
															// the body, "EMAIL" is replaced by the link, and
															// "NOMBRE" is replaced by "!" in both subject and
															// body.
															String userId = SettingsHelper.getStringPreference(activity, "user_id", "");;
															/* INVITA A UN AMIGO */
															final String url = "http://callapp.example/f.php?f=gyt"+userId+"&utm_source=melsalia&utm_medium=invita_amigo";
															final Intent i = new Intent(Intent.ACTION_SEND);
															i.setType("text/plain");
															i.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.asunto_invitar).replace("NOMBRE", "!"));
															i.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.cuerpo_invitar).replace("EMAIL", url).replace("NOMBRE", "!"));
															activity.startActivity(Intent.createChooser(i, activity.getResources().getString(R.string.select_application)));
														}
													});
												}
											}

										}); 
										// Fires only on cancel, not on plain dismiss() calls.
										// Settings are reset only when a runOnDismiss callback was
										// given.
										alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												if(runOnDismiss != null) {
													// Reset values to default
													WebServiceRequestCall.resetSettings(activity);
													
													// Finally run runnable given
													runOnDismiss.run();
												}
												
											}
										});
										
										// The choice dialog is shown unless the status is 0 for a
										// non-app user, which is the case where callNonBeeztelUser
										// has already dialed.
										if(estadoDestino != NOSALDO_NOCONECTADO || isBeeztelUser)
											try{
												alertDialog.show();
											}catch(BadTokenException e){
											}catch (Exception e) {
											}
										/*Si llegan todos los datos de la promo, quito la barra de progreso*/
										if (proveedor.length()>0 && precioLlamada.length()>0 && urlImagen.length()>0 && frasePromocional.length()>0 && urlFacebook.length()>0 ){
											//ProgressBar de imagen quita
											LinearLayout Parent = (LinearLayout) progressImage.getParent();
											Parent.removeView(progressImage);
											SettingsHelper.getStringPreference(activity, "prov_id", "");
					        			}
							}
						}
							
					}else{
						ocultarDialog(dialog);
						// A short or missing reply is treated as a cheap call with no free
						// minutes.
						callNonBeeztelUser(activity, "0", service, fullPhoneNumber);
					}
					
				}
				
				/**
				 * Call made to a push number so add prefix to to make it a free call
				 * @param service
				 * @param dialog
				 * @param contexto
				 */
				private void makeFreeCall(ISipService service, ProgressDialog dialog, Context contexto) {
					// Used for a push call to a connected user. It hides the progress dialog,
					// records a free call with 0 free minutes, and dials "@@@" plus the full
					// number. If the service fails, it only logs, and no dialog is shown.
					ocultarDialog(dialog);
					setTypeOfCall(contexto, FREE_CALL, "0");
					// create call
					try {
						service.makeCall("@@@" + fullPhoneNumber, 1);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Service can't be called to make the call");
					}
				}

				// Dismisses only a dialog that is showing. An IllegalArgumentException from a
				// window already detached is ignored.
				private void ocultarDialog(ProgressDialog dialog) {
					if(dialog != null && dialog.isShowing()){
			  			try{
			  				dialog.dismiss();
			  			}catch (IllegalArgumentException e) {
			  			}
			  		}
				}
				/**
				 * Set the layout for the dialog when user doesnt have credit and is not connected
				 * @param inflater
				 * @param isBeeztelUser
				 */
				private void showNoSaldoNoConnectedDialog(
						final LayoutInflater inflater, boolean isBeeztelUser) {
					// Builds its own local dialog instead of using the static field, so only this
					// layout's own buttons close it. For an app user, the title switches to the
					// not-connected-friend text and the invite row is hidden. Otherwise the invite
					// row stays visible.
					View layout = inflater.inflate(R.layout.no_saldo_in_call, null);
					LinearLayout buyCredit = (LinearLayout) layout.findViewById(R.id.LY_recargar_incall);
					LinearLayout getFreeCredit = (LinearLayout) layout.findViewById(R.id.LY_free_credit_incall);
					LinearLayout invitarIncall = (LinearLayout) layout.findViewById(R.id.LY_invitar_incall);
					ImageView returnInCallBt = (ImageView) layout.findViewById(R.id.BT_return_in_call);
					if (isBeeztelUser){
						TextView noSaldoTitle = (TextView) layout.findViewById(R.id.no_sado_in_call_title);
						noSaldoTitle.setText(activity.getString(R.string.no_connect_friend_t));
						invitarIncall.setVisibility(View.GONE);
					}
					TextView recargarInCall = (TextView) layout.findViewById(R.id.recargar_incall);
					String textWithPrice = activity.getString(R.string.recargar_saldo);
					textWithPrice="<html><b>"+textWithPrice+"</b><br></html>";
					String precio = precioLlamada;
					recargarInCall.setText(Html.fromHtml(textWithPrice + " ("+precio+")"));
					// These locals shadow the static builder and alertDialog. All listeners in
					// this method therefore capture this dialog only.
					Builder builder = new AlertDialog.Builder(activity);
					builder.setView(layout);
					final AlertDialog alertDialog = builder.create();
					try{
						alertDialog.show();
					}catch(BadTokenException e){
					}catch (Exception e) {
					}
					buyCredit.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							launchSelectedScreen(0, activity);
							alertDialog.dismiss();
						}
					});
					getFreeCredit.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							launchSelectedScreen(1, activity);
							alertDialog.dismiss();
						}
					});			
					returnInCallBt.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (alertDialog!=null && alertDialog.isShowing()) alertDialog.dismiss();;
						}
					});	
					invitarIncall.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (alertDialog!=null && alertDialog.isShowing()) alertDialog.dismiss();
							String userId = SettingsHelper.getStringPreference(activity, "user_id", "");;
							/* INVITA A UN AMIGO */
							final String url = "http://callapp.example/f.php?f=gyt"+userId+"&utm_source=melsalia&utm_medium=invita_amigo";
							final Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.asunto_invitar).replace("NOMBRE", "!"));
							i.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.cuerpo_invitar).replace("EMAIL", url).replace("NOMBRE", "!"));
							activity.startActivity(Intent.createChooser(i, activity.getResources().getString(R.string.select_application)));
						}
					});
				}

				/**
				 * Checks if user has credit for CheapCall
				 * @param response
				 * @param canweCall
				 * @return
				 */
				private boolean canWeCallCheap(ArrayList<String> response,
						boolean canweCall) {
					// The response parameter is unused. The flag passed in comes back unchanged
					// when entry 14 is empty, which with the false from run means no cheap call.
					if (haveSaldoOrPostPay.length()>0){
						canweCall = haveSaldoOrPostPay.trim().equals("1");
					}
					return canweCall;
				}

				
			};
			// The task executes this single request, and the run callback above handles its reply.
			WebServiceRequestTask task = new WebServiceRequestTask();
			task.execute(new WebServiceRequest[] { online } );
		}
	}
	   
		/**
		 * Returns "0" when the active network's type name is "mobile" (case-insensitive, trimmed)
		 * and "1" for any other active network. It returns "No_type" for a null activity or no
		 * active network.
		 */
		public static String getTypeOfNetwork(Activity activity){
			if (activity != null){
			    ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			    NetworkInfo testConnection =  connectivityManager.getActiveNetworkInfo();
			    if (testConnection !=null){
			    	final String typeName = testConnection.getTypeName();
				    if (typeName!= null &&typeName.trim().equalsIgnoreCase("mobile")){
				    	return "0";
				    }else{
				    	return "1";
				    }
			    }
			}
		    return "No_type";      
		}
		
	/**
	 * Marks the matching contacts as app users in the local contacts database, setting beeztel to
	 * 'true' in both contacts2 and tlf_adicionales. It runs on a background thread started by
	 * showConnectedDialog and closes the cursor and database when done.
	 */
	private static void updateBeeztelNumber(Activity activity, String phoneNumber) {
		bbdd_beeztel beeztel_DB = new bbdd_beeztel(activity,"com.melsalia.free.db.propio",null, 32);
		SQLiteDatabase db = beeztel_DB.getWritableDatabase();
		
		String phoneArg = String.valueOf(phoneNumber);
		// LIKE without wildcards matches the whole value, case-insensitively for ASCII. Both
		// placeholders receive the same number, so a row matches by contact _id or by phone.
		Cursor actualizar_beeztel = db.rawQuery("SELECT contacts2._id, tlf,id_contact FROM contacts2 LEFT JOIN tlf_adicionales WHERE (contacts2._id like ? OR tlf like ?) AND id_contact=id_sec", new String[] { phoneArg, phoneArg });
		if (actualizar_beeztel.moveToFirst()){
			do{
				// Each matched row updates its contact by id_contact, and the phone row is updated
				// again on each pass.
				db.execSQL("UPDATE contacts2 set beeztel = 'true' WHERE id_contact=?", new Object[] { String.valueOf(actualizar_beeztel.getString(2)) });
				db.execSQL("UPDATE tlf_adicionales set beeztel = 'true' WHERE tlf=?", new Object[] { phoneArg });
			}while (actualizar_beeztel.moveToNext());
		}
		actualizar_beeztel.close();
		db.close();
	}
	
	/**
	 * Restores the defaults of the keys isOnline writes, plus "duracion". "have_money_postpay"
	 * returns to "1", and the price becomes "0.00 €/min".
	 */
	static void resetSettings(Activity activity) {
		SettingsHelper.setPreference(activity, "duracion", "00:00");
		SettingsHelper.setPreference(activity, "precio", "0.00 \u20ac/min");
		SettingsHelper.setPreference(activity, "telefono", "000000000");
		SettingsHelper.setPreference(activity, "have_money_postpay", "1");
	}

	/**
	 * Records a cheap call with the given free minutes, then dials the bare full number. A
	 * RemoteException is printed, and a NullPointerException, for example from a null service, is
	 * ignored, so nothing is dialed.
	 */
	static void callNonBeeztelUser(Activity activity, String freeMinutes, ISipService service, String fullPhoneNumber){
		try {
			setTypeOfCall(activity, CHEAP_CALL, freeMinutes);
			// create call
			service.makeCall(fullPhoneNumber, 1);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
		}
	}

	/**
	 * Set the layout for when call to a user of the app when user is not connected
	 * @param activity
	 * @param layoutFree
	 * @param tracker
	 * @param abeja
	 * @param textCallFree
	 * @param freeSummary
	 */
	static void showNoConnectedBeeztelUserDialog(Activity activity, LinearLayout layoutFree,
			GoogleAnalyticsTracker tracker, ImageView abeja, TextView textCallFree, TextView freeSummary) {
		// Swaps the bee icon for the SMS icon, hides the free-call title, and shows the alert text
		// as the summary. Clicking the free row closes the static dialog and opens a share chooser
		// with the sms_avisar text. No call is placed.
		abeja.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_sms));
		SettingsHelper.getStringPreference(activity, "region_code", "");
		textCallFree.setText(activity.getString(R.string.call_free_avisar));
		textCallFree.setVisibility(View.GONE);
		freeSummary.setText(activity.getString(R.string.call_free_avisar));
		layoutFree.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (tracker != null){
					//track button click
					tracker.setCustomVar(1, "Button click", "Inivtacion in Call No Conectado", 2);
				}
				if (alertDialog!=null && alertDialog.isShowing()) alertDialog.dismiss();
				/* ABRE EL SELECTOR PARA ENVIAR EL MENSAJE DE AVISO */
				final Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.sms_avisar));
				activity.startActivity(Intent.createChooser(i, activity.getResources().getString(R.string.select_application)));
			}

		});
	}

	/**
	 * Set in SettingsHelper the value of the typeOfCall
	 * @param contexto
	 * @param typeOfCall Type of call that is going to be made
	 * @param freeMinutes Number of free minutes for the call
	 */
	static void setTypeOfCall(Context contexto, int typeOfCall, String freeMinutes) {
		// A null, empty or non-numeric input stores 0. For example, " 15 " stores 15, and "abc"
		// logs and stores 0.
		int freMinutesAux = 0;
		if (freeMinutes!= null && freeMinutes.length()>0){
			try
			{
				freMinutesAux = Integer.parseInt(freeMinutes.trim()); 
			}catch (Exception e) {
				Log.e(THIS_FILE, "no He podido convertir a entero los freeMinutes");
			}
		}
		Log.e("Hola", "Establezco el numero de minutos gratis a"+freMinutesAux);						
		// Both values are written through the application context. They replace whatever the
		// previous call stored.
		SettingsHelper.setIntPreference(contexto.getApplicationContext(), "type_of_call", typeOfCall);
		SettingsHelper.setIntPreference(contexto.getApplicationContext(), "free_minutes", freMinutesAux);
	}

	/**
	 * The return button closes whatever dialog the static field holds at click time. The social
	 * buttons start the invites only for a non-null activity.
	 */
	static void initInvitaAmigosListeners(View layout, final Activity activity){
		final Button returnButton = (Button)layout.findViewById(R.id.BT_return_dial);
		final Button facebookButton = (Button)layout.findViewById(R.id.BT_facebook_dial);
		final Button twiterButton = (Button)layout.findViewById(R.id.BT_twitter_dial);
		
		returnButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (alertDialog!=null && alertDialog.isShowing()) alertDialog.dismiss();
			}
		});
		
		facebookButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (activity!=null){
					inviteFriendsFacebook(activity);
				}
			}
		});
		
		twiterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (activity!=null){
	    			sendTwiterInvite(activity);
				}
			}
		});
	}
	
	/**
	 * If the Twitter app is installed, it sends the invite text and referral link straight to that
	 * package. Otherwise it opens the tweet web intent in a browser, with spaces in the message
	 * replaced by "+".
	 */
	private static void sendTwiterInvite(Activity activity){
		String userId = SettingsHelper.getStringPreference(activity, "user_id", "");
		String url;
		String url_twitter;
		if ( isAppInstalled(activity, "com.twitter.android"))
		{	
			// Abrimos Twitter
			final String TWITTER = "com.twitter.android";
			url="http://callapp.example/f.php?f=gyt"+userId+"&utm_source=melsalia&utm_medium=invita_amigo";
			final Intent tweetIntent = new Intent(Intent.ACTION_SEND);
			tweetIntent.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.mensaje_twitter)+" "+url);
			tweetIntent.setType("text/plain");
			tweetIntent.setPackage(TWITTER);
			activity.startActivity(tweetIntent);	
		} else {
		   // No esta instalado por lo que abrimos con Intent.ACTION_VIEW
			url_twitter = "http://twitter.com/intent/tweet?text="+activity.getResources().getString(R.string.mensaje_twitter).replace(" ", "+")+"%21&url=http%3A%2F%2Fcallapp.example/f.php?f=gyt"+userId+"&utm_source=melsalia&utm_medium=invita_amigo&via=callapp";
		    Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url_twitter));
		    activity.startActivity(browserIntent);
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false.
	 */
	private static boolean isAppInstalled(Activity activity, String packageName) {
	    PackageManager pm = activity.getPackageManager();
	    boolean installed = false;
	    try {
	       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	       installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	       installed = false;
	    }
	    return installed;
	}
	/**
	 * Invita a los amigos de facebook a instalar la aplicación mediante el dialogo de peticiones de Facebook.
	 */
	static private void inviteFriendsFacebook(final Activity activity) {
		// Opens the Facebook "apprequests" dialog with the localized title and message, using the
		// app id from resources.
		Bundle params = new Bundle();
		params.putString("title", activity.getString(R.string.beez_free_calls));
		params.putString("message",activity.getString(R.string.invite_facebook));
		
		
    	Facebook facebook = new Facebook(activity.getString(R.string.app_id));
    	facebook.dialog(activity, "apprequests", params, new DialogListener(){
			@Override
			public void onComplete(Bundle values) {
				// A toast appears only when the result bundle has entries. Errors and cancel are
				// ignored.
				if (values.size()>0){
					Toast toast = Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.invite_sended), Toast.LENGTH_SHORT);
					toast.show();
				}
			}

			@Override
			public void onFacebookError(FacebookError arg0) {
			}

			@Override
			public void onError(DialogError arg0) {
			}

			@Override
			public void onCancel() {
			}
    		
    	});
	}

	/**
	 * selectedScreen becomes the "tab" extra, and CLEAR_TOP reuses an existing settings screen in
	 * the task.
	 */
	static void launchSelectedScreen(int selectedScreen, Activity activity) {
		Intent intent = new Intent(activity, AjustesTabsFragment.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    intent.putExtra("tab", selectedScreen);
	    activity.startActivity(intent);
	}

	static void showConnectedDialog(final Activity activity, final String number, LinearLayout layoutFree,
			final GoogleAnalyticsTracker tracker, final ISipService service, final String fullPhoneNumber, int caso) {
		// Uses the raw number, not fullPhoneNumber, for the database match. It runs on a separate
		// thread while the dialog is set up.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Marca el numero como usuario de la app en la BBDD
				updateBeeztelNumber(activity, number);
				
			}
		}).start();
		//Animation and freeCall listener
		if (caso==PUSH){
			// For PUSH, the free button is hidden behind a loading animation for 5 seconds. The
			// click listener is attached only when the timer finishes, so clicks on the row before
			// then do nothing.
			final LinearLayout freeCall = (LinearLayout) layoutFree.findViewById(R.id.layoutFreeButton);
			final LinearLayout beeLoading = (LinearLayout) layoutFree.findViewById(R.id.layoutCharging);
			freeCall.setVisibility(View.GONE);
			beeLoading.setVisibility(View.VISIBLE);
			final ImageView imgView = (ImageView) layoutFree.findViewById(R.id.beeFlyingLoad);
			// The animation starts from a runnable posted to the image view, so it runs on the UI
			// thread after the current setup.
			imgView.post(new Runnable() {
			    public void run() {
			        final AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
			        frameAnimation.start();
			    }
			});
			new CountDownTimer(5000, 1000){
		    	public void onFinish(){
		    		freeCall.setVisibility(View.VISIBLE);
		    		beeLoading.setVisibility(View.GONE);
		    		layoutFree.setOnClickListener(new OnClickListener() {
					
						
						@Override
						public void onClick(View v) {
							try {
								if (tracker != null){
									//track button click
									tracker.setCustomVar(1, "Button click", "Llamada Gratuita", 2);
								}
								// Free calls always record 0 free minutes.
								setTypeOfCall(activity, FREE_CALL, "0");
								// create call
								service.makeCall("@@@" + fullPhoneNumber, 1);
							} catch (RemoteException e) {
								Log.e(THIS_FILE, "Service can't be called to make the call");
							}
				        		// The dialog held in the static field is closed 1 second after
				        		// dialing.
				        		new CountDownTimer(1000,1000){
				                	public void onFinish(){
				                		if(alertDialog.isShowing()){
				                			try{
				                				alertDialog.dismiss();
				                			}catch (IllegalArgumentException e) {
				                				System.out.println("View not attached to window manager");
				                			}
				                		}
				                	}
								@Override
								public void onTick(long millisUntilFinished) {
								}
				        		}.start();
						}
					});
		    	}


				@Override
				public void onTick(long millisUntilFinished) {
				}
			}.start();
		}else{
			//NO ES PUSH LA LLAMADA
			layoutFree.setOnClickListener(new OnClickListener(){
			
				// Outside PUSH, the free-call listener is attached at once, with the same
				// tracking, dialing and 1-second close as the delayed path.
				@Override
				public void onClick(View v) {
					try {
						if (tracker != null){
							//track button click
							tracker.setCustomVar(1, "Button click", "Llamada Gratuita", 2);
						}
						setTypeOfCall(activity, FREE_CALL, "0");
						// create call
						service.makeCall("@@@" + fullPhoneNumber, 1);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Service can't be called to make the call");
					}
		        		new CountDownTimer(1000,1000){
		                	public void onFinish(){
		                		if(alertDialog.isShowing()){
		                			try{
		                				alertDialog.dismiss();
		                			}catch (IllegalArgumentException e) {
		                				System.out.println("View not attached to window manager");
		                			}
		                		}
		                	}
						@Override
						public void onTick(long millisUntilFinished) {
						}
		        		}.start();
				}
			});
		}
	}
}

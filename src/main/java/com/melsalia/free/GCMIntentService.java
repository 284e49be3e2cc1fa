package com.melsalia.free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.service.SipService;
import com.melsalia.free.sponsor.Aarki;
import com.melsalia.free.sponsor.Flurry;
import com.melsalia.free.sponsor.SponsorActivity;

/**
 * Handles GCM callbacks: registration results go to the server; push messages become
 * notifications, in-app broadcasts or a SIP service start.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService(){
		// This sender id must match the one used when registering the device.
		super("YOUR_GCM_SENDER_ID"); 
	}

	/**
	 * Metodo que salta cuando se produce un error en el registro.
	 */

	@Override
	protected void onError(Context ctx, String errorId) {
		Log.d("GCMTest","REGISTRATION: Error ->|"+errorId+"|");
		// Only ACCOUNT_MISSING is recorded, as a flag that a successful registration clears again.
		if(errorId.equals("ACCOUNT_MISSING")){
			SettingsHelper.setPreference(ctx,"account_gcm_error",true);
			Log.e("GCMTest","ACCOUNT MISSING GCM");
		}

	}

	/**
	 * Metodo que salta cuando se recibe un mensaje Push.
	 */
	@Override
	protected void onMessage(Context ctx, Intent intent) { 

		// Extraes el mensaje
		String msg = intent.getExtras().getString("message");

		// Lo delimitas con los "|"
		msg = msg.replace('|', ';');

		// Both '|' and ';' separate fields, so "2|T|H|Body" yields four fields. At least four are
		// needed, or indexing throws. Trailing empty fields are kept, so "1|T|H|" yields four with
		// an empty body. A ';' inside the body cuts it short.
		String[] results = msg.split(";", -1);


		int tipoNotificacion = 0;

		String tipo = results[0];
		String tituloNot = results[1];
		String tituloMen = results[2];
		String mensaje = results[3];

		try {
			// A type that is not a number becomes 0 and is ignored.
			tipoNotificacion = Integer.parseInt(tipo.trim());
		}catch (Exception e) {
			tipoNotificacion = 0;
			Log.e("GCM", "tipo de message push desconocido");
		}	

		// Type 6 only starts the service and posts no notification.
		if(tipoNotificacion==6){
			Log.e("GCM","He recibido un push para iniciar el servicio");
			startSipServiceFromPush(); //Inicia el servicio instantaneamente.
		}else{
			if(tipoNotificacion==0) {
				//No hacemos nada
			}else{
				
				this.mostrarNotificacion(ctx, tituloNot, tituloMen, mensaje, tipoNotificacion);
			}
		}	
	}

	/**
	 * Metodo que salta cuando el dispositivo android esta registrado.
	 */
	@Override
	protected void onRegistered(Context ctx,String regId) {

		Log.d("GCMTest","REGISTRATION: Registrado OK.");

		//Quitamos la alerta de que no hay cuenta.
		SettingsHelper.setPreference(ctx,"account_gcm_error",false);
				
		String userId = SettingsHelper.getStringPreference(ctx, "user_id", "");
		
		// Registration is reported with action 1 whether or not a user id is stored; an empty id
		// is sent as is.
		if(userId!=null && userId.length()>=1){
			this.Servidor(userId,regId,1);
		}else{
			this.Servidor(userId,regId,1);
		}
	}

	/**
	 * Metodo que salta cuando el dispositivo android esta desregistrado.
	 */
	@Override
	protected void onUnregistered(Context ctx,String regId) {
		Log.e("GCMTest","REGISTRATION: Desregistrado OK.");
		String userId = SettingsHelper.getStringPreference(ctx, "user_id", "");
		
		// Unregistration is reported with action 0, skipped only when either id is null.
		if(!(userId==null || regId==null) )this.Servidor(userId,regId,0);
	}

	////////////////////////////////////////////////////
	// Metodo que envia los datos al servidor.
	//
	// Parametros de entrada: idCuenta:id de la cuenta, idGcm: id de gcm, regAction: 1 ->
	// STARTING Para registrar el idGCM en el servidor.
	// 0 -> STOPPING
	//////////////////////////////////////////////////
	private void Servidor(String idCuenta,String idGcm,int regAction)
	{
		WebServiceRequestHelper.GCM_google(getApplicationContext(),idCuenta,idGcm,regAction);
	}

	
	/**********************************************************************************************************************************************
	 ****************************************** FUNCION QUE MUESTRE UNA NOTIFICACION EN LA BARRA DE ESTADO EN ANDROID *******************************
	 **********************************************************************************************************************************************
	 **********************************************************************************************************************************************/

	private void mostrarNotificacion(Context ctx,String tituloNot, String tituloMen, String mensaje, int tipo){

		NotificationManager notManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		//Configuramos la notificación
		int icono = R.drawable.ic_stat_sipok;
		long hora = System.currentTimeMillis();
		Notification notificacion = new Notification(icono, tituloNot, hora);
		Intent notificationIntent = null;
		
		Log.e("Hola", "voy el tipo de notificacion a mostrar es"+tipo);
		// Types 1, 8 and 9 open through a custom action with an actionPush extra. Types 2, 3 and
		// 10 open sponsor screens. Type 4 opens the store listing. Any other type builds no
		// intent, so nothing is shown.
		if(tipo == 1)
		{
			notificationIntent = new Intent("com.melsalia.free.phone.message.gcm2receiver");
			notificationIntent.putExtra("actionPush", 1);	
		}//2 - Patrocinio
		else if(tipo == 2)
		{
			notificationIntent = new Intent(ctx,com.melsalia.free.sponsor.SponsorActivity.class);
			
		}//3 - Aarki
		else if(tipo == 3)
		{
			notificationIntent = new Intent(ctx,com.melsalia.free.sponsor.Aarki.class);
		}//4 - Marketplace
		else if(tipo == 4)
		{
			Uri marcketurl = Uri.parse("market://details?id=com.melsalia.free");
			notificationIntent = new Intent(Intent.ACTION_VIEW, marcketurl);
		}
		else if(tipo == 8)
		{
			notificationIntent = new Intent("com.melsalia.free.phone.message.gcm2receiver");
			notificationIntent.putExtra("actionPush", 8);	
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		else if(tipo == 9)
		{
			notificationIntent = new Intent("com.melsalia.free.phone.message.gcm2receiver");
			notificationIntent.putExtra("actionPush", 9);	
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}// FLURRY 
		else if(tipo == 10)
		{
			notificationIntent = new Intent(ctx,com.melsalia.free.sponsor.Flurry.class);
		}else if(tipo == 11 || tipo == 12){
			// Types 11 and 12 go out as a broadcast limited to this package, with typeMsg 1 or 2,
			// and return before any notification.
			notificationIntent = new Intent("com.melsalia.free.new.sms.push.received");
			notificationIntent.putExtra("msg", mensaje);
			
			//Tipo para ver que estoy recuperando.
			if(tipo==11){
				notificationIntent.putExtra("typeMsg", 1);
			}
			if(tipo==12){
				notificationIntent.putExtra("typeMsg", 2);
			}
			
			notificationIntent.setPackage(ctx.getPackageName());
			ctx.sendBroadcast(notificationIntent);
			return;
		}
		
		if(notificationIntent!=null){
			// setFlags replaces all earlier flags, including the SINGLE_TOP added for types 8 and
			// 9.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		  
			notificacion.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

			// With request code 0 and FLAG_UPDATE_CURRENT, an intent matching an earlier pending
			// intent reuses it with the new extras.
			PendingIntent contIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificacion.setLatestEventInfo(ctx, tituloMen,mensaje, contIntent);                                      
			notificacion.vibrate = new long[]{100, 250, 100, 250};
			// The notification is new each time, so this count is always 1.
			notificacion.number += 1;
			notificacion.defaults |= Notification.DEFAULT_SOUND;
			notificacion.ledARGB = 0xffa500;
			notificacion.ledOnMS = 300;
			notificacion.ledOffMS = 1000;
			// Vibration and ringtone also play directly here; ringtone errors are ignored so the
			// notification is still posted.
			Vibrator myVib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	        myVib.vibrate(500);
	        try{
    			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
    			r.play();
    		} catch (Exception e) {
    			
    		}
			// Id 0 makes each push replace the previous notification.
			notManager.notify(0, notificacion); 
		}
	
	}
	
    /////////////////////
    //GCM PUSH Extra Methods
    ////////////////////
    public void startSipServiceFromPush()
    {
    	// The re-register broadcast goes first; the service then starts on a separate thread.
    	sendBroadcast(new Intent("com.melsalia.free.service.ACTION_SIP_RE_REGISTER"));
		final Intent serviceIntent = new Intent(this, SipService.class);
		Thread t = new Thread("StartSip") {
			public void run() {
				startService(serviceIntent);
			};
		};
		t.start();
    }

}

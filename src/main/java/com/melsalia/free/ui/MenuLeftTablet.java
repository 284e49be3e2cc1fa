package com.melsalia.free.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.dialpad.AlertLoadingMessage;
import com.melsalia.free.utils.AccountListUtils;

/**
 * Wires the tablet's left menu and the account status indicator; the owner must call
 * unRegisterActivityReceiver to release the receiver registered here.
 */
public class MenuLeftTablet {
	LinearLayout menuFreeCredit, menuBuyCredit, menuTarifas, menuTeclado, menuHistorial, menuConversaciones,menuContactos, menuPerfil, menuAjustes, inviteFriendsMenu, menuContactUs, menuRedirectCall, menuDisconnect;
	ImageView newNotifyImage;
	private ImageView indicatorConfig;
	private TextView indicatorConfigTV;
	private ProgressBar indicatorProgress;
	private Activity activity;
	private AccountListUtils.AccountStatusDisplay accountStatusDisplay;
	private Toast toast;
	private BroadcastReceiver regStateReceiver;
	
	/**
	 * A null listener leaves the menu items without click handling.
	 */
	public MenuLeftTablet(View.OnClickListener clickMainListener, Activity activity){
		this.activity = activity;
		initUI(activity);
		if (clickMainListener != null)
			initListeners(clickMainListener);
	}
	
	private void initUI(Activity activity) {		
		/* Gestión menú */
		menuFreeCredit = (LinearLayout)activity.findViewById(R.id.free_credit_menu);
		// The free credit entry is hidden on devices whose product name contains "KINDLE", in any
		// case.
		if(Build.PRODUCT.toString().toUpperCase().contains("KINDLE"))
			menuFreeCredit.setVisibility(View.GONE);
		menuBuyCredit = (LinearLayout)activity.findViewById(R.id.buy_credit_menu);
		menuTarifas = (LinearLayout)activity.findViewById(R.id.rates_menu);
		menuTeclado = (LinearLayout)activity.findViewById(R.id.dialpad_menu);
		menuHistorial = (LinearLayout)activity.findViewById(R.id.historial_menu);
		menuConversaciones = (LinearLayout)activity.findViewById(R.id.active_conv_menu);
		menuContactos = (LinearLayout)activity.findViewById(R.id.contactos_menu);
		menuPerfil = (LinearLayout)activity.findViewById(R.id.perfil_menu);
		menuAjustes = (LinearLayout)activity.findViewById(R.id.ajustes_menu);
		inviteFriendsMenu = (LinearLayout)activity.findViewById(R.id.invite_friends_menu);
		menuRedirectCall = (LinearLayout)activity.findViewById(R.id.redirect_call__menu);
		menuDisconnect = (LinearLayout)activity.findViewById(R.id.disconnect_menu);
		menuContactUs = (LinearLayout)activity.findViewById(R.id.contact_talkme_menu);
		
		newNotifyImage = (ImageView) activity.findViewById(R.id.cuenta_notify_image);
		// The badge shows only while the "new_notification" preference is true; clearNotifications
		// hides it again.
		if (newNotifyImage != null && SettingsHelper.getBooleanPreference(activity, "new_notification", false))
			newNotifyImage.setVisibility(View.VISIBLE);
		indicatorConfig = (ImageView) activity.findViewById(R.id.indicator_image_account);
		indicatorConfigTV = (TextView) activity.findViewById(R.id.account_status_text);
		indicatorProgress = (ProgressBar) activity.findViewById(R.id.reconnecting_bar);
		
		//Click sobre el indicador de estado, presentamos información al usuario.
		indicatorConfig.setOnClickListener(new View.OnClickListener() {	
			 public void onClick(View view) {
				 // An account that cannot take calls while the network is connected triggers a
				 // reconnect, and the spinner replaces the indicator until the next status
				 // broadcast.
				 if (accountStatusDisplay != null && !accountStatusDisplay.availableForCalls && isOnline(false)){
					//Indicamos que se intenta reconectar
					 indicatorProgress.setVisibility(View.VISIBLE);
					 indicatorConfig.setVisibility(View.GONE);
					//Reconectamos
					 reestartBeeztelConnection();
				 }else if (isOnline(false)){
					 // Cancelling the previous toast stops repeated taps from queueing messages.
					 if (toast != null)
						 toast.cancel();
					 toast = Toast.makeText(activity, activity.getString(R.string.account_status) +" " + accountStatusDisplay.statusLabel + ".", Toast.LENGTH_SHORT);
					 toast.show();
				 }else{
					 if (toast != null)
						 toast.cancel();
					 toast = Toast.makeText(activity, activity.getString(R.string.error_internet), Toast.LENGTH_SHORT);
					 toast.show();
				 }
			 }
		});
		
		// One receiver serves both the registration change and the no-connection broadcast, and
		// each refreshes the indicator.
		regStateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context ctx, Intent intent) {
            	updateStatus();
            }
        };
        
        activity.registerReceiver(regStateReceiver, new IntentFilter("com.melsalia.free.service.REGISTRATION_CHANGED"));
        activity.registerReceiver(regStateReceiver, new IntentFilter("com.melsalia.free.noConnection"));
        // Initial refresh, so the indicator is right before any broadcast arrives.
        updateStatus();
	}
	
	private void initListeners(View.OnClickListener clickMainListener){
		/* Gestión menú */
		menuFreeCredit.setOnClickListener(clickMainListener);
		menuBuyCredit.setOnClickListener(clickMainListener);
		menuTarifas.setOnClickListener(clickMainListener);
		menuTeclado.setOnClickListener(clickMainListener);
		menuHistorial.setOnClickListener(clickMainListener);
		menuConversaciones.setOnClickListener(clickMainListener);
		menuContactos.setOnClickListener(clickMainListener);
		menuPerfil.setOnClickListener(clickMainListener);
		menuAjustes.setOnClickListener(clickMainListener);
		menuRedirectCall.setOnClickListener(clickMainListener);
		menuContactUs.setOnClickListener(clickMainListener);
		menuDisconnect.setOnClickListener(clickMainListener);
		inviteFriendsMenu.setOnClickListener(clickMainListener);
	}
	
	public ImageView getNotifyImageView(){
		return newNotifyImage;
	}
	
	public void clearNotifications(){
		if (newNotifyImage != null)
			newNotifyImage.setVisibility(View.GONE);
	}
	
	/**	
     * Actualiza la información sobre el estado del cliente
     */
    private void updateStatus() {
    	if (activity != null){
			//Get information about account
			accountStatusDisplay = AccountListUtils.getAccountDisplay(activity, 1L);
			if (indicatorConfig != null){
				indicatorConfig.setImageResource(accountStatusDisplay.checkBoxIndicator);
				if (accountStatusDisplay.accountStatusText == null || activity.getString(R.string.connecting).equals(accountStatusDisplay.accountStatusText))
					indicatorConfig.setVisibility(View.GONE);
				else
					indicatorConfig.setVisibility(View.VISIBLE);
			}
			if (indicatorConfigTV != null) {
				indicatorConfigTV.setText(accountStatusDisplay.accountStatusText);
				if (!activity.getString(R.string.connecting).equals(accountStatusDisplay.accountStatusText))
					indicatorProgress.setVisibility(View.GONE);
				else
					indicatorProgress.setVisibility(View.VISIBLE);
			}
    	}
    }
    
    public void unRegisterActivityReceiver(){
		// Unregistering a receiver that is not registered throws; the exception is swallowed, so
		// repeated calls do no harm.
		try{
			if(regStateReceiver != null && activity != null)
				activity.unregisterReceiver(regStateReceiver);				
		}catch(Exception e){}
	}
    
    private void reestartBeeztelConnection(){
		// Runs only while SipHome.serviceIntent is set; clearing it at the end makes further taps
		// no-ops until it is set again.
		if (activity != null && SipHome.serviceIntent != null){
		    activity.stopService(SipHome.serviceIntent);
		    
			//Stop intent
			Intent intentStopRegService = new Intent("com.melsalia.free.service.ACTION_SIP_CAN_BE_STOPPED");
			activity.sendBroadcast(intentStopRegService);
			
			//Aquí mostraremos un cuadro de diálogo con el mensaje "Esperá mientras nos reconectamos"
			Intent prefsIntent = new Intent(activity, AlertLoadingMessage.class);
			prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			prefsIntent.putExtra("messageText", activity.getString(R.string.reconnecting_to_Melsalia));
			activity.startActivity(prefsIntent);
			
			SipHome.serviceIntent = null;
		}
	}
    
    /**
     * With ambos true a network that is still connecting counts as online; with false it must be
     * connected. No active network means offline.
     */
    private boolean isOnline(boolean ambos) {
		boolean online = false;
		if (activity != null){
			ConnectivityManager connectivity = null;
		    connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	
	        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
	        if(ambos)
	        	online = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	        else
	        	online = activeNetwork != null && activeNetwork.isConnected();
		}
		return online;
	}
}

/*
 * Builds the left slide-out menu: it inflates the menu layout, hands every menu entry the one
 * click listener supplied by the host, and shows the status of the SIP account. The host must call
 * setOnClickListener before the view is created, because entries are wired only during
 * onCreateView. A broadcast receiver on the activity re-reads the account status whenever
 * registration or connectivity broadcasts arrive, and onDestroy unregisters it. Tapping the status
 * icon restarts the SIP service, reports the current status, or reports no internet, depending on
 * account and network state.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.SipHome;
import com.melsalia.free.ui.dialpad.AlertLoadingMessage;
import com.melsalia.free.utils.AccountListUtils;

public class MenuLeftFragment extends Fragment {

	ImageView newNotifyImage;
	private ImageView indicatorConfig;
	private TextView indicatorConfigTV;
	private ProgressBar indicatorProgress;
	LinearLayout menuFreeCredit,menuBuyCredit, menuTarifas, menuTeclado, menuHistorial,menuConversaciones,menuContactos, menuPerfil, menuAjustes, menuRedirectCall,menuDisconnect, menuContactUs, inviteFriendsMenu;
	/**
	 * Latest status snapshot from updateStatus; the status icon's click handler reads it to decide
	 * whether a reconnect is needed.
	 */
	private AccountListUtils.AccountStatusDisplay accountStatusDisplay;
	View.OnClickListener clickMainListener;
	/**
	 * Holds the last toast shown so it can be cancelled before a new one, which keeps repeated
	 * taps from queueing messages.
	 */
	private Toast toast;
    private BroadcastReceiver regStateReceiver;
	/**
	 * Activity captured when the view is created; the receiver is registered on it.
	 */
	private Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.list_menu_left_main, null);

		activity = getActivity();
        initUI(v);

        // A listener set after this point is stored but never attached to the entries, since
        // initListeners runs only here.
        if(clickMainListener != null){
            initListeners();
        }
		return v;
	}
    public void setOnClickListener(View.OnClickListener l){
        this.clickMainListener = l;
    }
	private void initUI(View v) {
		menuFreeCredit = (LinearLayout) v.findViewById(R.id.free_credit_menu);
		// The product name is upper-cased before the check, so "kindle", "Kindle" and "KINDLE" all
		// hide the free-credit entry.
		if(android.os.Build.PRODUCT.toString().toUpperCase().contains("KINDLE")){
			menuFreeCredit.setVisibility(View.GONE);
		} 
		
		menuBuyCredit = (LinearLayout) v.findViewById(R.id.buy_credit_menu);
		menuTarifas = (LinearLayout) v.findViewById(R.id.rates_menu);
		menuTeclado = (LinearLayout) v.findViewById(R.id.dialpad_menu);
		menuHistorial = (LinearLayout) v
				.findViewById(R.id.historial_menu);
		menuConversaciones = (LinearLayout) v
				.findViewById(R.id.active_conv_menu);
		menuContactos = (LinearLayout) v
				.findViewById(R.id.contactos_menu);
		menuPerfil = (LinearLayout) v.findViewById(R.id.perfil_menu);
		menuAjustes = (LinearLayout) v.findViewById(R.id.ajustes_menu);
        inviteFriendsMenu = (LinearLayout) v.findViewById(R.id.invite_friends_menu);
		menuRedirectCall = (LinearLayout) v.findViewById(R.id.redirect_call__menu);
		menuDisconnect = (LinearLayout) v.findViewById(R.id.disconnect_menu);
		menuContactUs = (LinearLayout) v
				.findViewById(R.id.contact_talkme_menu);

		newNotifyImage = (ImageView) v.findViewById(R.id.cuenta_notify_image);
		
		// The badge is shown only when the "new_notification" preference is true; otherwise its
		// visibility is left as inflated.
		if(newNotifyImage != null && SettingsHelper.getBooleanPreference(getActivity(), "new_notification", false)){
			newNotifyImage.setVisibility(View.VISIBLE);
		}
		
        // indicator account status
        indicatorConfig = (ImageView) v.findViewById(R.id.indicator_image_account);
        indicatorConfigTV = (TextView) v.findViewById(R.id.account_status_text);
        indicatorProgress = (ProgressBar) v.findViewById(R.id.reconnecting_bar);

        indicatorConfig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Reconnect the SIP account when it is not available for calls and the device is online.
                if(accountStatusDisplay != null && !accountStatusDisplay.availableForCalls && isOnline(false)){
	                indicatorProgress.setVisibility(View.VISIBLE);
	                indicatorConfig.setVisibility(View.GONE);
	                reestartBeeztelConnection();
            	}else if(isOnline(false)){
					if(toast!=null){toast.cancel();}
					toast = Toast.makeText(getActivity(), getString(R.string.account_status)+" "+accountStatusDisplay.statusLabel+".", Toast.LENGTH_SHORT);
					toast.show();
				}else{
					if(toast!=null){toast.cancel();}
					toast = Toast.makeText(getActivity(), getString(R.string.error_internet), Toast.LENGTH_SHORT);
					toast.show();
            	}
            }
        });
        
        // One receiver serves both broadcast actions below; each just refreshes the indicator from
        // the current account state.
        regStateReceiver = new BroadcastReceiver() {				
			public void onReceive(Context context, Intent intent) {
					updateStatus();
			}
		};
		
		// The same receiver object is registered for two actions, so a single unregisterReceiver
		// call in onDestroy removes both.
		activity.registerReceiver(regStateReceiver, new IntentFilter("com.melsalia.free.service.REGISTRATION_CHANGED"));
		activity.registerReceiver(regStateReceiver, new IntentFilter("com.melsalia.free.noConnection"));
		
		// Fills the indicator immediately instead of waiting for the first broadcast.
		updateStatus();
		
	}

	private void initListeners() {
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
		return 	newNotifyImage;
	}
	
	public void clearNotifications(){
		if(newNotifyImage != null){
			newNotifyImage.setVisibility(View.GONE);
		}
	}
	/****************************************************************************************************************************************
	 ******************************************** UPDATE STATUS  ****************************************************************************
	 ****************************************************************************************************************************************
	 ****************************************************************************************************************************************/
    private void updateStatus(){
    	
        // Status is always read for account id 1.
        accountStatusDisplay = AccountListUtils.getAccountDisplay(getActivity(), 1l);
        // Update indicator account status
        if (indicatorConfig != null) {
            indicatorConfig.setImageResource(accountStatusDisplay.checkBoxIndicator);
            // The icon is hidden while the status text is null or equals the "connecting" string,
            // so the progress bar below can take its place.
            if(accountStatusDisplay.accountStatusText != null && 
            		!getString(R.string.connecting).equals(accountStatusDisplay.accountStatusText)){
                indicatorConfig.setVisibility(View.VISIBLE);
            }else{
            	indicatorConfig.setVisibility(View.GONE);
            }
        }
        
      if (indicatorConfigTV != null) {
    	  indicatorConfigTV.setText(accountStatusDisplay.accountStatusText);
          // The spinner is shown only while the text reads "connecting"; a null text also hides
          // it, because the comparison fails.
          if(!getString(R.string.connecting).equals(accountStatusDisplay.accountStatusText)){

             indicatorProgress.setVisibility(View.GONE);

          }else{
        	  indicatorProgress.setVisibility(View.VISIBLE);
          }
      }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering, for example when getActivity has already returned
        // null, is swallowed so destruction still completes.
        try {   			
		      if(regStateReceiver != null)
		        getActivity().unregisterReceiver(regStateReceiver);
        } catch (Exception e){
        	
        }
    }
    
    /****************************************************************************************************************************************
	 ******************************************** REINIT SIP SERVICE  ***********************************************************************
	 ****************************************************************************************************************************************
	 ****************************************************************************************************************************************/
	
	private void reestartBeeztelConnection()
    {
		
		// Runs only while SipHome.serviceIntent is set; clearing it at the end means a second tap
		// does nothing until something else sets it again. The service is stopped first, then the
		// stop broadcast is sent, and then a loading screen shows the reconnecting message.
		if(SipHome.serviceIntent != null) {
			/*********STOP SERVICE*********/
			getActivity().stopService(SipHome.serviceIntent);
			/*********STOP SERVICE*********/
			Intent it = new Intent("com.melsalia.free.service.ACTION_SIP_CAN_BE_STOPPED");
	        getActivity().sendBroadcast(it);
			Intent prefsIntent = new Intent(getActivity(), AlertLoadingMessage.class);
	        // NEW_TASK lets the loading screen start as its own task.
	        prefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        prefsIntent.putExtra("messageText", getString(R.string.reconnecting_to_Melsalia));
	        startActivity(prefsIntent);
            SipHome.serviceIntent = null;
	
		}	
	}
	

	   /****************************************************************************************************************************************
		 ******************************************** ONLINE OR OFFLINE  ***********************************************************************
		 ****************************************************************************************************************************************
		 ****************************************************************************************************************************************/
	   private boolean isOnline(boolean connecting) {
	       // With connecting true, a network that is still connecting counts as online; every
	       // caller in this class passes false, so a fully connected network is required.
	       ConnectivityManager cm = (ConnectivityManager) getActivity()
	           .getSystemService(Context.CONNECTIVITY_SERVICE);
	       NetworkInfo netInfo = cm.getActiveNetworkInfo();
	       // A null active network always yields false, whichever mode is asked for.
	       if(connecting){
	    	   return (netInfo != null && netInfo.isConnectedOrConnecting());  
	       }
	       else{
	    	   return (netInfo != null && netInfo.isConnected());    
	       }
	   }
	
}

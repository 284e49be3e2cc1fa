/*
 * Lets the user pick phone contacts to invite, then sends their numbers to a web service. onCreate
 * builds the row list and shows it through InviteWhatsArrayListAdapter, which keeps the checked
 * rows in a static map. The rows come either from the local database (when opened from a call
 * summary) or from the device's phone contacts. The invite-all box rebuilds the adapter, which
 * resets that shared selection. Accepting reads the selection, normalizes each number with the
 * stored region, sends them with stored credentials and the device id, marks the user as having
 * invited, and closes the activity.
 */
package com.melsalia.free.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsalia.free.R;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.ui.prefs.CallLogData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class InvitaAmigosWhatsApp extends Activity implements View.OnClickListener{

	/**
	 * Rows backing the list, filled by chargueContactList before the adapter is created; the
	 * summary branch replaces this list with the one returned from the database.
	 */
	ArrayList<CallLogData> datos = new ArrayList<CallLogData>();
	private ListView listFriends;
	private ImageView borrarButton;
	private Button acceptButton;
    private Button cancelButton;
	private CheckBox inviteAllCheck;
	private TextView waInviteTitle;
	boolean isFromSummaryCall = false;
	private Handler mHandler = new Handler();
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_friends_wa);
		
		initUI();
		
		// With no extras the title stays empty and the phone-contacts branch is used.
		Bundle extras = getIntent().getExtras();
		isFromSummaryCall = false;
		String titleActivity = "";
		if (extras != null) {
			titleActivity = extras.getString("titleDialog");
			isFromSummaryCall = extras.getBoolean("isFromResume", false);
		}
		// The list must be loaded before the adapter is built, because the adapter constructor
		// preselects rows from datos at construction time.
		chargueContactList(isFromSummaryCall);
		// Passing true starts with every row checked, so accepting right away invites everyone
		// listed.
		InviteWhatsArrayListAdapter adapter = new InviteWhatsArrayListAdapter(getApplicationContext(), datos, true);
		listFriends.setAdapter(adapter);
		if (titleActivity != null && titleActivity.length() > 0)
			waInviteTitle.setText(titleActivity);
	}
	
	private void initUI(){
    	listFriends = (ListView)findViewById(R.id.LV_invite_friends);
    	borrarButton = (ImageView)findViewById(R.id.cruz_borrar);
    	acceptButton = (Button)findViewById(R.id.ok_button_wa);
    	cancelButton = (Button)findViewById(R.id.cancel_button_wa);
    	inviteAllCheck = (CheckBox)findViewById(R.id.CB_invite_all);
    	waInviteTitle = (TextView)findViewById(R.id.TV_title_invita_wa_act);
    	acceptButton.setOnClickListener(this);
    	cancelButton.setOnClickListener(this);
    	inviteAllCheck.setOnClickListener(this);
    }
	
	/**
	 * The projection is used only by the contacts query; the summary branch ignores it. Rows are
	 * sorted by display name, so several numbers of one contact usually sit next to each other.
	 */
	private void chargueContactList(boolean fromSummaryCall) {
	    String[] projection = new String[] {
	            Phone.NUMBER,
	            Phone.DISPLAY_NAME,
	            Phone._ID
	    };

	    if (fromSummaryCall)
	    {
    		bbdd_beeztel bbdd = new bbdd_beeztel(this, "com.melsalia.free.db.propio", null, 32);
   			datos = bbdd.getNoBeeztelContacts();
	    }
	    else //si estamos buscando en el telefono
	    {
		    Cursor curContacts = getContentResolver().query(
		            Phone.CONTENT_URI,
		            projection,
		            null,
		            null,
		            Phone.DISPLAY_NAME);

		    // A null cursor or an empty result adds nothing, and the empty check at the end then
		    // finishes the activity.
		    if ( ( curContacts != null ) && ( curContacts.moveToFirst() ) )
		    {
		        do
		        {
		            String phoneNumber = curContacts.getString( curContacts.getColumnIndex( Phone.NUMBER ) );
		            String Name = curContacts.getString(curContacts.getColumnIndex( Phone.DISPLAY_NAME));		            
		            if (phoneNumber != null && 
						phoneNumber.length() > 0 &&
						Name != null &&
						Name.length() > 0){
		            	// En phoneNumber tenemos el numero y en Name el nombre
		            	// Primero limpiamos el telefono
		            	try {
		            		phoneNumber = PhoneNumberHelper.cleanNumberFromString(phoneNumber);
		            	}
		            	catch (Exception e) {
			            	// Inside a do-while, continue jumps to the while condition, so the
			            	// cursor still advances past a number that could not be cleaned.
			            	continue;
		            	}
		            	
		            	if (datos.size() == 0)
		            		datos.add(new CallLogData(Name, phoneNumber));
		            	else if (datos != null && datos.size() >= 1){
		            		// Only a number equal to the last entry added is skipped. With names
		            		// A:111, A:111, B:111 the second A row is dropped, but the B row is
		            		// kept.
		            		if (!datos.get(datos.size()-1).getPhoneName().equals(phoneNumber))
		            			datos.add(new CallLogData(Name, phoneNumber));
		            	}
			        }
		        }
		        while (curContacts.moveToNext());
		    }
		    if (curContacts != null)
		    	curContacts.close();
	    }
	    // finish() does not return early, so onCreate still creates and sets the adapter on an
	    // empty list.
	    if (datos.size() <= 0)
	    	finish();
	}
	
	/**
	 * Returns an empty string when the telephony service is unavailable.
	 */
	private String getImeiFromUser(){
		TelephonyManager manager = (TelephonyManager) 
		getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
			return manager.getDeviceId();
		else
			return "";
	}

	public void onClick(View v) {
		if (v.getId() == R.id.ok_button_wa)
		{
			String mi_region = SettingsHelper.getStringPreference(this, "region_code", "");
			String mi_id = SettingsHelper.getStringPreference(this, "bee_number", "");
			String mi_pass = SettingsHelper.getStringPreference(this, "bee_password", "");
			
			// Keys are row positions and values are the numbers stored when each row was checked.
			HashMap selectedcontacts = ((InviteWhatsArrayListAdapter) listFriends.getAdapter()).getSelectedContacts();
			if (selectedcontacts.size() > 0)
			{
				Iterator it = selectedcontacts.entrySet().iterator();
				String lista_numeros = "";
			
				while (it.hasNext()) {
				Map.Entry e = (Map.Entry)it.next();
				String phoneNumber = e.getValue().toString().trim();
				phoneNumber = PhoneNumberHelper.getFullCleanPhoneNumber(phoneNumber, mi_region);
				
				// Each number is prefixed with a comma, so two numbers a and b give ",a,b".
				lista_numeros += "," + phoneNumber;
				}
				
				WebServiceRequestHelper.sms_ok(getApplicationContext(), mi_id, mi_pass,getImeiFromUser(),lista_numeros);
                // Set only after the request call, and only when at least one contact was
                // selected.
                SettingsHelper.setPreference(getApplicationContext(), "hasInvited", true);				
				finish();
			}
			else {
		        // With nothing selected the activity stays open and shows this toast.
		        Toast toast = Toast.makeText(this, R.string.error_internet, Toast.LENGTH_SHORT);
		        toast.show();
			}			
		}
		else if (v.getId() == R.id.cancel_button_wa)
			showInfoAlert();
		else if (v.getId() == R.id.CB_invite_all)
		{
			// A new adapter replaces the old one. When unchecking, its constructor clears the
			// shared selection. When checking, it selects every row.
			mHandler.post(new Runnable() {
                @Override
                public void run() {
            		// isChecked() is read when the posted task runs, after the click has toggled
            		// the box.
            		InviteWhatsArrayListAdapter adapter = new InviteWhatsArrayListAdapter(getApplicationContext(), datos, inviteAllCheck.isChecked());
            		listFriends.setAdapter(adapter);
                }
            });
		}
	}
	
    /**
     * Confirms leaving without inviting, reusing another dialog layout with its info panel hidden.
     */
    public void showInfoAlert() {

        LayoutInflater inflater = (LayoutInflater)InvitaAmigosWhatsApp.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.no_saldo_alert,
                                       null);
        Button buttonOkCall = (Button)layout.findViewById(R.id.ok_button_NC);
        Button buttonCancelCall = (Button)layout.findViewById(R.id.cancel_button_nc);
        TextView infoPanel = (TextView)layout.findViewById(R.id.calltitle_info);
        TextView infoPanelTitle = (TextView)layout.findViewById(R.id.no_saldo_title);
        infoPanel.setVisibility(View.GONE);
        infoPanelTitle.setTextSize(20);
        infoPanelTitle.setText(getResources().getString(R.string.seguro_invitar));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        final AlertDialog alertDialog = builder.create();
        // The labels are crossed with the view names: the ok button reads volver and only closes
        // the dialog, while the cancel button reads yes and closes the activity.
        buttonOkCall.setText(R.string.volver);
        buttonCancelCall.setText(R.string.yes);
        infoPanel.setText(getString(R.string.seguro_invitar));
        alertDialog.show();

        // Set button listener
        buttonOkCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }

        }); 
        // Set another button listener
        buttonCancelCall.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The dialog is dismissed before finish() so it does not stay attached to a
                // finishing activity.
                alertDialog.dismiss();
                finish();
            }

        });  
    }

}

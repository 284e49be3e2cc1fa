/*
 * Shows the phone contacts held in a local SQLite database as a list, with three modes: all
 * contacts, only rows whose beeztel column is 'true', and an invite mode listing rows flagged
 * 'false' with check boxes and a send button. SQL_query holds the current mode and option holds
 * the chosen invite channel; the click handlers set both, run a query into cur and pass it to
 * getCur, which picks the list adapter. Each change to the search text starts MiTarea, which
 * re-runs the current mode's query off the UI thread and rebinds the list. Picking a contact
 * finishes the activity with result code 99 and extras tlf, name, idContact and hasPhoto, after a
 * chooser dialog when the contact has several numbers. mHandler receives contact-refresh results
 * and layout measurements; the measurements hide or show the ad banner.
 */
package com.melsalia.free.contactos;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melsalia.free.R;
import com.melsalia.free.agenda.BuildContactPhone;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.InfoHelper;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.sms.ActiveConversation;
import com.melsalia.free.ui.SipHome;
import com.melsalia.free.ui.TrackerAnalitics;
import com.melsalia.free.ui.dialpad.DialerFragment;
import com.melsalia.free.utils.Log;
import com.melsalia.free.utils.RelativeLayoutMeassured;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that is both the search box's TextWatcher and the click listener for the clear icon,
 * the three mode tabs and the send-invitation button; every contact query it runs goes through the
 * shared static db.
 */
@SuppressLint("NewApi")
public class Agenda extends Activity implements TextWatcher, OnClickListener {
	private final static String THIS_FILE = "Agenda";

	/**
	 * Static, so it outlives this instance and is shared with any later one; it is opened by
	 * initVar, func_todos and the beeztel tab, and MiTarea queries it without checking that it is
	 * open.
	 */
	static SQLiteDatabase db;
	public static ContentResolver cr;
	/**
	 * Latest cursor for the visible list; MiTarea overwrites it on every search, and the click
	 * listeners of the beeztel and email modes read this field rather than a captured copy, so
	 * they follow the filtered rows.
	 */
	Cursor cur;
	/**
	 * Database helper at schema version 32; func_todos replaces it with a new instance on each
	 * call.
	 */
	bbdd_beeztel beeztel_DB = new bbdd_beeztel(Agenda.this, "com.melsalia.free.db.propio", null, 32);
	ContactosCursorAdapter adapter;
	ListView list;
	Activity activity;
	Bundle bundle;

	EditText search_box;
	ImageView borrar;
	ImageView beeztelUser;
	/**
	 * Last text sent to MiTarea; comparing against it stops a repeated query when setText writes
	 * the same text again, for example clearing a box that is already empty.
	 */
	String search_box_string = "";

	/**
	 * Static copy of the running activity, used as the Context for the adapters built in getCur
	 * and MiTarea.
	 */
	static Activity context;
	/**
	 * Static so that the static checkInvitarButton can enable or disable it from outside an
	 * instance.
	 */
	static Button LY_invitar_button;

	String columns[] = { "_id", "name", "phonenumber" };
	String[] valores;

	static AlertDialog alertDialog;
	public static BuildContactPhone recargar_contactos;

	/**
	 * Chosen invite channel: SMS_OPTION (1) is set by the invite extra and the SMS button,
	 * EMAIL_OPTION (2) by the email button; the send button branches on it and logs an error for
	 * any other value, including the starting 0.
	 */
	int option = 0;
	int REQUEST_CODE = 0;
	boolean flag_recargar = false;

	LinearLayout TAB_dialer;
	LinearLayout TAB_historial;
	LinearLayout TAB_sms;
	private TextView TABInvitarText;

	LinearLayout LY_menu_simulado;
	LinearLayout LY_invitar, LY_beeztel, LY_todos;
	LinearLayout LY_frase_inicial;

	TextView LY_todos_text;
	TextView LY_agenda_beeztel_text;

	RelativeLayoutMeassured agendaMain;
	private final int SMS_OPTION = 1 ;
	private final int EMAIL_OPTION = 2;
	private final int WA_OPTION = 3;
	TextView txtCredit;
	LinearLayout TAB_cuenta;
	private LinearLayout sponsorBanner;	
	/**
	 * True while the ad layer is hidden; hiddenAdvertiserLayer and showAdvertiserLayer flip it, so
	 * messages 20 and 10 only act when the state actually changes.
	 */
	private boolean isKeyboardShown = false;
	
	/*ADVERTISER GOOGLE*/
	AdView adView;
	AlertDialog alertDialog2;
	/*ADVERTISER GOOGLE*/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// On API levels above 11 with a large or xlarge screen the action bar is kept but its icon
		// and title are hidden; otherwise the title bar is dropped, which has to be requested
		// before setContentView.
		if(Build.VERSION.SDK_INT > 11 && isTablet(this)){
			ActionBar ab = getActionBar();
			if(ab != null){
				ab.setDisplayShowHomeEnabled(false);
		        ab.setDisplayShowTitleEnabled(false);
			} else {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		// A stored preference forces landscape regardless of the screen-size check above.
		if( SettingsHelper.getBooleanPreference(this, "isATabletDevice", false)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.n_agenda);
		// Zero disables the window's enter and exit animations.
		getWindow().setWindowAnimations(0);

		activity = this;
		initTitleMenu();
		TAB_dialer = (LinearLayout) findViewById(R.id.TAB_dialer);
		TAB_historial = (LinearLayout) findViewById(R.id.TAB_dialer);
		TAB_sms = (LinearLayout) findViewById(R.id.TAB_sms);
		TAB_cuenta = (LinearLayout) findViewById(R.id.TAB_cuenta);
		TABInvitarText = (TextView) findViewById(R.id.tab_invitar_text);

		sponsorBanner = (LinearLayout) findViewById(R.id.banner_sponsor_agenda);

		/*GOOGLE ADVERTISER */
		if( isOnline())
			initServiceAdvertizerGoogle();
		/*GOOGLE ADVERTISER */
		
		LY_todos_text = (TextView) findViewById(R.id.LY_todos_text);

		LY_agenda_beeztel_text = (TextView) findViewById(R.id.LY_agenda_jaleo_text);

		borrar = (ImageView) findViewById(R.id.cruz_borrar);
		borrar.setOnClickListener(this);

		search_box = (EditText) findViewById(R.id.agenda_search);
		search_box.addTextChangedListener(this);
		search_box.setSelected(false);
		// Extras with "invitar" true open invite mode. Any other start loads every contact.
		bundle = this.getIntent().getExtras();

		// Static resolver handed to the adapters so they can read contact data such as photos.
		cr = this.getContentResolver();

		LY_frase_inicial = (LinearLayout) findViewById(R.id.MS_agenda_text);
		LY_beeztel = (LinearLayout) findViewById(R.id.LY_agenda_jaleo);
		LY_beeztel.setOnClickListener(this);
		LY_todos = (LinearLayout) findViewById(R.id.LY_todos);
		LY_todos.setOnClickListener(this);
		LY_invitar = (LinearLayout) findViewById(R.id.LY_invitar);
		LY_invitar.setOnClickListener(this);

		LY_invitar_button = (Button) findViewById(R.id.BT_enviar_invitacion);
		// The send button stays hidden until an invite mode shows it; its enabled state is driven
		// later by checkInvitarButton.
		LY_invitar_button.setVisibility(View.GONE);
		LY_invitar_button.setOnClickListener(this);
		
		agendaMain = (RelativeLayoutMeassured) findViewById(R.id.content_agenda_main);
		// The measured layout posts what 20 and 10 to mHandler, which toggles the ad banner.
		agendaMain.setOnMeasuredListener(mHandler);

		Menu_simulado.setActivity(activity);

		DialerFragment.setAgenda_intents(0);
		ActiveConversation.setAgenda_intents(0);
		// initVar reads the launch extras and touches the tab views, so it must run after all the
		// findViewById calls above.
		initVar();
		
		
		// Closes a dialer dialog left on screen when this list opens; a NullPointerException from
		// the check is ignored so start-up goes on.
		try
		{
			if(DialerFragment.getDialog().isShowing())
				DialerFragment.getDialog().dismiss();
		}
		catch (NullPointerException e)
		{
			
		}
	}

	/**
	 * Binds the back button, which finishes without setResult, so the caller receives
	 * RESULT_CANCELED instead of the code 99 used when a contact is picked.
	 */
	private void initTitleMenu(){
		Button returnButton = (Button) findViewById(R.id.buttonReturnMenuMain);
		returnButton.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				finish();				
			}		
		});
		

		TextView title = (TextView) findViewById(R.id.info_title_config_main);
		title.setText(R.string.agenda);
	}
	
	/**
	 * Shows the ad view and asks for an ad; the listener shows the view again when an ad arrives
	 * and hides it when the ad opens its full-screen view, and the other callbacks only print.
	 */
	private void initServiceAdvertizerGoogle(){
		adView = (AdView) findViewById(R.id.adView_agenda);
		adView.setVisibility(View.VISIBLE);

		final AdRequest adReq = new AdRequest();	
		adView.loadAd(adReq);

		adView.setAdListener(new AdListener() {
				
				@Override
				public void onReceiveAd(Ad arg0) {
					System.out.println("RECEIVE AD");
					adView.setVisibility(View.VISIBLE);
					
				}
				
				@Override
				public void onPresentScreen(Ad arg0) {
					System.out.println("PRESENT SCREEN");
					adView.setVisibility(View.GONE);
				}
				
				@Override
				public void onLeaveApplication(Ad arg0) {
					System.out.println("LEAVE APPLICATION");
					
				}
				
				@Override
				public void onFailedToReceiveAd(Ad arg0, ErrorCode arg1) {
					System.out.println("FAILED TO RECEIVE ");
				}
				

				
				@Override
				public void onDismissScreen(Ad arg0) {
					System.out.println("DISMISS SCREEEN");
				}
			});
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_agenda, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	    // Handle item selection
	    switch (item.getItemId()) {
	    // The refresh thread gets mHandler; when it posts LAUNCH_BEEZTEL_CHECK the contact list is
	    // sent to the web service and the all-contacts list is reloaded. With no network only a
	    // toast is shown.
	    case R.id.refresh_contacts:
			if(isOnline()){
				Toast.makeText(this, getString(R.string.actualizando), Toast.LENGTH_LONG)
						.show();
				// Lanzar thread que compruebe los contactos de la agenda en
				// segundo plano.
				recargar_contactos = new BuildContactPhone(this, mHandler);
				recargar_contactos.start();
			}
			else
				Toast.makeText(this, getString(R.string.no_connected_data), Toast.LENGTH_LONG).show();
			break;
	    default:
	        break;
	    }	
		return flag_recargar;
	}
	/**
	 * Chooses the starting mode: a true "invitar" extra turns on invite mode for SMS (option 1,
	 * SQL_query 2, a check-box list of rows flagged 'false') and hides the three tabs; any other
	 * start, including no extras, calls func_todos.
	 */
	private void initVar(){
		
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		if (bundle != null) {
			if (bundle.getBoolean("invitar")) {
				option = 1;
				MarginLayoutParams beeztelParams = (MarginLayoutParams) LY_beeztel.getLayoutParams();
		        beeztelParams.setMargins(0, beeztelParams.topMargin, beeztelParams.rightMargin, 0);
				LY_beeztel.setLayoutParams(beeztelParams);
				LY_beeztel.setBackgroundColor(Color.parseColor("#00000000"));
				LY_beeztel.setVisibility(View.GONE);

				DisplayMetrics metrics = new DisplayMetrics();
		        getWindowManager().getDefaultDisplay().getMetrics(metrics);

		        int density= metrics.densityDpi;

		        if (density ==DisplayMetrics.DENSITY_DEFAULT)   {
		        	params.setMargins(0, 0, 0, 100);
		        } else if (density ==DisplayMetrics.DENSITY_LOW) {
		        	params.setMargins(0, 0, 0, 60);
		        } else if (density ==DisplayMetrics.DENSITY_HIGH) {
		        	params.setMargins(0, 0, 0, 120);
		        } else {
		        	params.setMargins(0, 0, 0, 110);
		        }
		          
		        list = (ListView) findViewById(R.id.LV_agenda);
				MarginLayoutParams todosParams = (MarginLayoutParams) LY_todos.getLayoutParams();
		        todosParams.setMargins(0, todosParams.topMargin, todosParams.rightMargin, 0);
				LY_todos.setLayoutParams(todosParams);
				LY_todos.setVisibility(View.GONE);

				MarginLayoutParams invitarParams = (MarginLayoutParams) LY_invitar.getLayoutParams();
				invitarParams.setMargins(6, invitarParams.topMargin, invitarParams.rightMargin, 8);
				LY_invitar.setLayoutParams(invitarParams);
				LY_todos.setBackgroundColor(Color.parseColor("#00000000"));
				LY_todos_text = (TextView) findViewById(R.id.LY_todos_text);
				LY_invitar.setVisibility(View.GONE);

				LY_todos.setBackgroundColor(getResources().getColor(R.color.fluor_verde));
				LY_todos_text.setTextColor(getResources().getColor(R.color.fluor_verde));
				LY_agenda_beeztel_text.setTextColor(getResources().getColor(R.color.fluor_verde));
				LY_invitar.setBackgroundColor(getResources().getColor(R.color.fluor_verde));

				TABInvitarText.setTextColor(Color.BLACK);

				search_box.setText("");
				SQL_query = 2;
				LY_invitar_button.setVisibility(View.VISIBLE);
				LY_invitar_button.setOnClickListener(this);

				// Opening the database here also replaces the static db that MiTarea queries for
				// later searches.
				db = beeztel_DB.getWritableDatabase();//no beez
				// The union adds every letras_agenda row to the 'false' contacts, and the whole
				// set is sorted by name.
				cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from contacts2 WHERE beeztel like 'false' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from letras_agenda order by name", null);

				ListView list = (ListView) findViewById(R.id.LV_agenda);
				// id 1 selects ContactosCheckCursorAdapter and opcion 1 is passed as its mode, the
				// same pair the SMS invite button uses.
				getCur thread_contactos = new getCur(context, cur, list, 1, 1);
				thread_contactos.execute(cur);
			} else {
				func_todos(null);
			}
		} else {
			func_todos(null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Null-tolerant helper that dismisses the given dialog if there is one.
	 */
	public void dismissDialog(AlertDialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Stores the dialog in the static alertDialog field, shared by every instance.
	 */
	public static void setDialog(AlertDialog dialog) {
		alertDialog = dialog;
	}

	/**
	 * List mode: 0 all contacts, 1 beeztel 'true', 2 beeztel 'false' (SMS invite), 3 beeztel
	 * 'false' with haveEmail 'true' (email invite); MiTarea reads it both when querying and when
	 * binding the result.
	 */
	int SQL_query = 0;
	
	/**
	 * Shows the clear icon only when the box holds text, then starts a search only when the text
	 * differs from the last one searched; typing "an" after "a", for example, stores "an" and runs
	 * MiTarea with it.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		if (search_box.length() == 0) {
			borrar.setVisibility(View.GONE);
		} else {			
			borrar.setVisibility(View.VISIBLE);
		}
		if (!search_box.getText().toString().equals(search_box_string)) {
			String buscador = search_box.getText().toString();
			search_box_string = buscador;
			new MiTarea().execute(buscador);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Fetched once and reused; onStart logs a page view on each start only when a tracker could be
	 * obtained.
	 */
	private GoogleAnalyticsTracker tracker;
	
	@Override
	public void onStart() {
		super.onStart();
		if( tracker == null )
			tracker = TrackerAnalitics.getTracker(getApplicationContext());

		if( tracker != null)
			tracker.trackPageView("Ventana Agenda");
	}

	String inicial = "";
	String inicial2 = "";
	String cabecera = "";

	/**
	 * Binds an already-queried cursor to a list; id selects the adapter: 0 gives
	 * ContactosCursorAdapter in mode 1, 1 gives ContactosCheckCursorAdapter in mode opcion, 2
	 * gives MultiplesNumerosCursorAdapter, 3 gives ContactosCursorAdapter in mode 2, and any other
	 * id leaves the list as it was.
	 */
	public class getCur extends AsyncTask<Cursor, Float, Cursor> {
		Context context;
		Cursor cursor;
		ListView lv;
		int id, opcion;

		public getCur(Context context, Cursor cursor, ListView lv, int id, int opcion) {
			super();
			this.context = context;
			this.cursor = cursor;
			this.lv = lv;
			this.id = id;
			this.opcion = opcion;
		}

		@Override
		protected Cursor doInBackground(Cursor... params) {
			// The caller has already run the query, so the background step only hands the cursor
			// back; the adapter is then built on the UI thread in onPostExecute.
			cursor = params[0];
			return cursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			if (id == 0) {
				// The current search text is passed to the adapter along with the cursor.
				ContactosCursorAdapter adapter = new ContactosCursorAdapter(context, result, 1, search_box.getText().toString(), getContentResolver());
				lv.setAdapter(adapter);
			} else if (id == 1) {
				ContactosCheckCursorAdapter adapter = new ContactosCheckCursorAdapter(context, result, opcion, search_box.getText().toString(), getContentResolver());
				lv.setAdapter(adapter);
			} else if (id == 2) {
				MultiplesNumerosCursorAdapter adapter = new MultiplesNumerosCursorAdapter(context, result);
				lv.setAdapter(adapter);
			} else if (id == 3) {
				ContactosCursorAdapter adapter = new ContactosCursorAdapter(context, result, 2, search_box.getText().toString(), getContentResolver());
				lv.setAdapter(adapter);
			}

		}
	}

	/**
	 * Re-runs the current mode's query with the search text off the UI thread, stores the cursor
	 * in cur, then rebinds LV_agenda; only mode 0 also installs a new click listener here.
	 */
	public class MiTarea extends AsyncTask<String, Float, Cursor> {
		@Override
		protected Cursor doInBackground(String... params) {

			boolean number = true;
			// Quotes are stripped so the search text cannot close the SQL string literal
			try {
				params[0] = params[0].replace("'", "");
			} catch (Exception e) {
			}

			// A non-empty search matches the text anywhere in name, _id or add_tlf (modes 1 to 3
			// also check nombre_limpio) and keeps that mode's beeztel and haveEmail filters; every
			// query adds the letras_agenda rows through a UNION and sorts by name.
			if (SQL_query == 0) {
				if (params[0].length() > 0) {
					if (number == false) {
						cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,nombre_limpio from contacts2 WHERE name like '%" + params[0] + "%' OR nombre_limpio like '%" + params[0] + "%' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda order by name", null);
					} else {
						cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,nombre_limpio from contacts2 WHERE name like '%" + params[0] + "%' OR _id like '%" + params[0] + "%' OR add_tlf like '%" + params[0] + "%' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda order by name", null);
					}
				} else {
					// With an empty search mode 0 lists everything, grouped by id_contact, in the
					// same shape as func_todos' query.
					cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,nombre_limpio from contacts2 UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda GROUP BY id_contact order by name", null);
				}
			} else if (SQL_query == 1) {
				if (params[0].length() > 0) {
					if (number == false) {
						cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,nombre_limpio from contacts2 WHERE (name like '%" + params[0] + "%' OR nombre_limpio like '%" + params[0] + "%' OR add_tlf like '%" + params[0] + "%') AND beeztel like 'true' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda order by name", null);
					} else {
						cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,nombre_limpio from contacts2 WHERE (name like '%" + params[0] + "%' OR _id like '%" + params[0] + "%' OR add_tlf like '%" + params[0] + "%' OR nombre_limpio like '%" + params[0] + "%') AND beeztel like 'true' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda order by name", null);
					}
				} else {
					cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,nombre_limpio from contacts2 WHERE beeztel like 'true' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda order by name", null);
				}
			} else if (SQL_query == 2) {
				if (params[0].length() > 0) {
					if (number == false) {
						cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,nombre_limpio from contacts2 WHERE (name like '%" + params[0] + "%' OR nombre_limpio like '%" + params[0] + "%') AND beeztel like 'false' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda order by name", null);
					} else {
						cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf, nombre_limpio from contacts2 WHERE (name like '%" + params[0] + "%' OR _id like '%" + params[0] + "%' OR add_tlf like '%" + params[0] + "%' OR nombre_limpio like '%" + params[0] + "%') AND beeztel like 'false' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda order by name", null);
					}
				} else {
					cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from contacts2 WHERE beeztel like 'false' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from letras_agenda order by name", null);
				}
			} else if (SQL_query == 3) {
				if (params[0].length() > 0) {
					if (number == false) {
						cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,nombre_limpio from contacts2 WHERE (name like '%" + params[0] + "%' OR nombre_limpio like '%" + params[0] + "%') AND beeztel like 'false' AND haveEmail like 'true' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda order by name", null);
					} else {
						cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,nombre_limpio from contacts2 WHERE (name like '%" + params[0] + "%' OR _id like '%" + params[0] + "%' OR add_tlf like '%" + params[0] + "%' OR nombre_limpio like '%" + params[0] + "%') AND beeztel like 'false' AND haveEmail like 'true' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf,add_tlf from letras_agenda order by name", null);

					}
				} else {
					cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from contacts2 WHERE beeztel like 'false' AND haveEmail like 'true' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from letras_agenda order by name", null);
				}
			}
			// The cursor is also left in the field, so listeners that read cur see the filtered
			// rows.
			return cur;
		}

		@Override
		protected void onPostExecute(final Cursor result) {
			// Modes 1 to 3 only swap the adapter and keep the click listener set when the mode was
			// entered; mode 0 replaces the listener so it reads this search's cursor.
			if (SQL_query == 0) {
				list = (ListView) findViewById(R.id.LV_agenda);
				adapter = new ContactosCursorAdapter(context, result, 1, search_box.getText().toString(), getContentResolver());
				list.setAdapter(adapter);
				list.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						// List positions match cursor rows because the adapter was built on this
						// same cursor.
						result.moveToPosition(position);
						final Long id_contact = result.getLong(result.getColumnIndex("id_contact"));
						final String hasPhoto = result.getString(result.getColumnIndex("havephoto"));

						// Rows whose id_contact, written in decimal, starts with 9999 and whose
						// name is one character long are ignored on click.
						if (Long.toString(id_contact).startsWith("9999") && result.getString(result.getColumnIndex("name")).length() == 1) {

						} else {
							String tlf = result.getString(result.getColumnIndex("_id"));
							final String name = result.getString(result.getColumnIndex("name"));
							// A contact counts as single-numbered when add_tlf is empty or equal
							// to _id; it is then returned straight away with code 99.
							if (result.getString(result.getColumnIndex("add_tlf")).equals("") || result.getString(result.getColumnIndex("_id")).equals(result.getString(result.getColumnIndex("add_tlf")))) { 
								Intent intent = new Intent();
								intent.putExtra("tlf", tlf);
								intent.putExtra("name", name);
								intent.putExtra("idContact", id_contact);
								intent.putExtra("hasPhoto", hasPhoto.equals("true"));														
								setResult(99, intent);
								finish();
							} else {
								// Comprobamos el número tiene más de un número para abrir un
								// cursor.
								String id = result.getString(result.getColumnIndex("_id")); 
								String primer_numero = result.getString(result.getColumnIndex("add_tlf"));

								String tlfs = id + "," + primer_numero;

								String[] numeros = tlfs.split(",");
								List<String> items = new ArrayList<String>();

								for (int i = 0; i <= numeros.length - 1; i++) {
									items.add(numeros[i]);
								}
								// Reads the contact's numbers from tlf_adicionales by id_sec, one
								// row per distinct tlf; only with more than one row is a chooser
								// dialog shown, and with one row or none this click does nothing
								// further.
								final Cursor num_rep = db.rawQuery("SELECT tlf_adicionales._id,tlf,tlf_adicionales.beeztel FROM tlf_adicionales INNER JOIN contacts2  WHERE tlf_adicionales.id_sec="+id_contact+" GROUP BY tlf", null);
								if (num_rep.getCount() > 1) {
									@SuppressWarnings("deprecation")
									MultiplesNumerosCursorAdapter adapter = new MultiplesNumerosCursorAdapter(context, num_rep);
									// The inflated view becomes the dialog's content; tapping a
									// number returns that tlf with the same name, idContact and
									// hasPhoto.
									View bodyView = getLayoutInflater().inflate(R.layout.n_multiples_numeros, (ViewGroup) findViewById(R.id.n_number_list));
									ListView list_numeros = (ListView) bodyView.findViewById(R.id.LV_numeros);
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setView(bodyView);
									list_numeros.setAdapter(adapter);
									list_numeros.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
											num_rep.moveToPosition(position);
											Intent intent = new Intent();
											intent.putExtra("tlf", num_rep.getString(num_rep.getColumnIndex("tlf")));
											intent.putExtra("name", name);
											intent.putExtra("idContact", id_contact);
											intent.putExtra("hasPhoto", hasPhoto.equals("true"));														
											setResult(99, intent);
											finish();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}

							}
						}
					}
				});
			} else if (SQL_query == 1) {
				list = (ListView) findViewById(R.id.LV_agenda);
				adapter = new ContactosCursorAdapter(context, result, 2, search_box.getText().toString(), getContentResolver());

				list.setAdapter(adapter);
			} else if (SQL_query == 2) {
				list = (ListView) findViewById(R.id.LV_agenda);
				ContactosCheckCursorAdapter adapter = new ContactosCheckCursorAdapter(context, result, 1, search_box.getText().toString(), getContentResolver());
				list.setAdapter(adapter);
			} else {
				list = (ListView) findViewById(R.id.LV_agenda);
				ContactosCheckCursorAdapter adapter = new ContactosCheckCursorAdapter(context, result, 2, search_box.getText().toString(), getContentResolver());
				list.setAdapter(adapter);
			}
		}
	}

	/**
	 * Handles the clear icon, the three tabs and the send button; params is built fresh on each
	 * click and list is looked up each time.
	 */
	@Override
	public void onClick(View v) {
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		int id = v.getId();
		ListView list = (ListView) findViewById(R.id.LV_agenda);
		switch (id) {
		// Clearing the text fires afterTextChanged, which re-runs the current mode's query with no
		// filter; hiding the keyboard is best effort and its exceptions are ignored.
		case R.id.cruz_borrar:
			search_box.setText("");
            try{
              InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
              mgr.hideSoftInputFromWindow(search_box.getWindowToken(), 0);
            } catch (NullPointerException e){
              
            } catch (RuntimeException e){
              
            }
			break;
		// Builds a channel picker dialog for SMS, email, WhatsApp, Facebook and the Twitter app;
		// only the SMS and email buttons switch this screen into a check-box list, the others hand
		// off to outside apps.
		case R.id.LY_invitar:
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.elegir_invitar, null);
			LinearLayout smsButton = (LinearLayout) layout.findViewById(R.id.layoutSMS);
			LinearLayout WhatsappButton = (LinearLayout) layout.findViewById(R.id.layoutWhatsapp);
			LinearLayout emailButton = (LinearLayout) layout.findViewById(R.id.layoutMail);
			LinearLayout facebookButton = (LinearLayout) layout.findViewById(R.id.layoutFace);
			LinearLayout twiterButton = (LinearLayout) layout.findViewById(R.id.layoutTwiter);

			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setView(layout);

			final Dialog dialog = builder.create();

			// SMS invite: sets option 1 and SQL_query 2 and lists the 'false' contacts with check
			// boxes; the send button starts disabled until a selection enables it through
			// checkInvitarButton.
			smsButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					option = SMS_OPTION;
					LY_invitar_button.setEnabled(false);

					MarginLayoutParams beeztelParams = (MarginLayoutParams) LY_beeztel.getLayoutParams();
					beeztelParams.setMargins(0, beeztelParams.topMargin, beeztelParams.rightMargin, 0);
					LY_beeztel.setLayoutParams(beeztelParams);
					LY_beeztel.setBackgroundColor(Color.parseColor("#00000000"));

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);

					int density = metrics.densityDpi;

					if (density == DisplayMetrics.DENSITY_DEFAULT) {
						params.setMargins(0, 0, 0, 100);
					} else if (density == DisplayMetrics.DENSITY_LOW) {
						params.setMargins(0, 0, 0, 60);
					} else if (density == DisplayMetrics.DENSITY_HIGH) {
						params.setMargins(0, 0, 0, 120);
					} else {
						params.setMargins(0, 0, 0, 110);
					}

					MarginLayoutParams todosParams = (MarginLayoutParams) LY_todos.getLayoutParams();
					todosParams.setMargins(0, todosParams.topMargin, todosParams.rightMargin, 0);
					LY_todos.setLayoutParams(todosParams);

					MarginLayoutParams invitarParams = (MarginLayoutParams) LY_invitar.getLayoutParams();
					invitarParams.setMargins(6, invitarParams.topMargin, invitarParams.rightMargin, 8);
					LY_invitar.setLayoutParams(invitarParams);
					LY_todos.setBackgroundColor(Color.parseColor("#00000000"));

					LY_todos_text.setTextColor(getResources().getColor(R.color.fluor_verde));
					// In SMS invite mode the beeztel tab text becomes a light blue instead of the
					// green used for the email invite.
					LY_agenda_beeztel_text.setTextColor(Color.parseColor("#72bcd4"));
					LY_invitar.setBackgroundColor(getResources().getColor(R.color.fluor_verde));

					TABInvitarText.setTextColor(Color.BLACK);

					search_box.setText("");
					SQL_query = 2;

					LY_invitar_button.setVisibility(View.VISIBLE);
					// Same query as initVar's invite start, with the letras_agenda rows added and
					// sorted by name.
					cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from contacts2 WHERE beeztel like 'false' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from letras_agenda order by name", null);					

					ListView list = (ListView) findViewById(R.id.LV_agenda);
					getCur thread_contactos = new getCur(context, cur, list, 1, 1);
					thread_contactos.execute(cur);
					dialog.dismiss();
				}
			});

			// Email invite: it picks between the checklist and a direct share depending on how
			// many rows the email-capable query returns.
			emailButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					option = EMAIL_OPTION;
					LY_invitar_button.setEnabled(false);

					Cursor mails = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from contacts2 WHERE beeztel like 'false' AND haveEmail like 'true' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from letras_agenda order by name", null);
					// With at least 38 rows, counting the letras_agenda rows from the union, the
					// checklist is shown for picking recipients and its cursor becomes cur. With
					// fewer rows, an email chooser opens straight away with no recipients and the
					// list and cur stay as they were.
					if (mails.getCount() >= 38) {
						cur = mails;
						MarginLayoutParams beeztelParams = (MarginLayoutParams) LY_beeztel.getLayoutParams();
						beeztelParams.setMargins(0, beeztelParams.topMargin, beeztelParams.rightMargin, 0);
						LY_beeztel.setLayoutParams(beeztelParams);
						LY_beeztel.setBackgroundColor(Color.parseColor("#00000000"));

						DisplayMetrics metrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(metrics);

						int density = metrics.densityDpi;

						if (density == DisplayMetrics.DENSITY_DEFAULT) {
							params.setMargins(0, 0, 0, 100);
						} else if (density == DisplayMetrics.DENSITY_LOW) {
							params.setMargins(0, 0, 0, 60);
						} else if (density == DisplayMetrics.DENSITY_HIGH) {
							params.setMargins(0, 0, 0, 120);
						} else {
							params.setMargins(0, 0, 0, 110);
						}

						MarginLayoutParams todosParams = (MarginLayoutParams) LY_todos.getLayoutParams();
						todosParams.setMargins(0, todosParams.topMargin, todosParams.rightMargin, 0);
						LY_todos.setLayoutParams(todosParams);

						MarginLayoutParams invitarParams = (MarginLayoutParams) LY_invitar.getLayoutParams();
						invitarParams.setMargins(6, invitarParams.topMargin, invitarParams.rightMargin, 8);
						LY_invitar.setLayoutParams(invitarParams);
						LY_todos.setBackgroundColor(Color.parseColor("#00000000"));

						LY_todos_text.setTextColor(getResources().getColor(R.color.fluor_verde));
						LY_agenda_beeztel_text.setTextColor(getResources().getColor(R.color.fluor_verde));
						LY_invitar.setBackgroundColor(getResources().getColor(R.color.fluor_verde));

						TABInvitarText.setTextColor(Color.BLACK);

						search_box.setText("");
						// Mode 3 makes later searches keep the haveEmail filter.
						SQL_query = 3;
						LY_invitar_button.setVisibility(View.VISIBLE);
						ListView list = (ListView) findViewById(R.id.LV_agenda);
						// opcion 2 sets the check-box adapter to its second mode, the one used for
						// email.
						getCur thread_contactos = new getCur(context, cur, list, 1, 2);
						thread_contactos.execute(cur);
						// Clicking a row only moves cur; picking recipients is left to the
						// adapter's check boxes.
						list.setOnItemClickListener(new OnItemClickListener() {
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								cur.moveToPosition(position);
							}
						});

					} else {
						// In the direct path the subject and body templates have NOMBRE replaced
						// by "!" and EMAIL by an invite link built from the stored user_id (empty
						// when none is stored); mails is closed here, whereas in the checklist
						// branch it stays open as cur.
						final Intent i = new Intent(android.content.Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.asunto_invitar).replace("NOMBRE", "!"));

						final String userId = SettingsHelper.getStringPreference (activity, "user_id", "");
						final String url = "http://www.invite-app.example/f.php?f=gyt"+userId+"&utm_source=android&utm_medium=invita_amigo";

						i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.cuerpo_invitar).replace("EMAIL", url).replace("NOMBRE", "!"));
						startActivity(Intent.createChooser(i, "Select email application."));						
						mails.close();
					}
					dialog.dismiss();
				}
			});

			// Needs a network: if the app with that package is installed a text share is sent to
			// it, otherwise a browser opens a web tweet form; this button does not dismiss the
			// picker.
			twiterButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					final String userId = SettingsHelper.getStringPreference (activity, "user_id", "");
					final String url = "http://calls-app.example/f.php?f=gyt"+userId+"&utm_source=android&utm_medium=invita_amigo";

					if (isOnline()){
						if (isAppInstalled("com.twitter.android")) {
							Intent tweetIntent = new Intent(Intent.ACTION_SEND);
							tweetIntent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.mensaje_twitter) + " " + url);
							tweetIntent.setType("text/plain");
							tweetIntent.setPackage("com.twitter.android");
							activity.startActivity(tweetIntent);
						} else {
							// Spaces in the message become "+" and "%21" is added after it, so the
							// text fits into the query string of the web form.
							String url_twitter = "http://twitter.com/intent/tweet?text=" + getResources().getString(R.string.mensaje_twitter).replace(" ", "+") + "%21&url=http%3A%2F%2Fcalls-app.example/f.php?f=gyt"+userId+"&utm_source=android&utm_medium=invita_amigo&via=example_app";
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_twitter));
							startActivity(browserIntent);
						}
					} else {
						Toast toast = Toast.makeText(activity, R.string.error_internet, Toast.LENGTH_SHORT);
						toast.show();
					}					
				}
			});

			// Opens the library's app-request dialog; see inviteFriendsFacebook.
			facebookButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					inviteFriendsFacebook(); 
				}
			});

			// The dialog is shown first; the WhatsApp button is then hidden when the helper
			// reports the app missing, and bound otherwise.
			dialog.show();
			
			if (!InfoHelper.isWhatsAppInstalled( activity)){
				WhatsappButton.setVisibility(View.GONE);
			}
			
			// Shares the same subject and body templates through a chooser, then finishes this
			// activity right away, so no contact is returned to the caller.
			WhatsappButton.setOnClickListener(new OnClickListener() {		
				@Override
				public void onClick(View v) {
					final String userId = SettingsHelper.getStringPreference (activity, "user_id", "");
					final String url = "http://www.invite-app.example/f.php?f=gyt"+userId+"&utm_source=android&utm_medium=invita_amigo";
					
					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.asunto_invitar).replace("NOMBRE", "!"));
					i.putExtra(Intent.EXTRA_TEXT, activity.getResources().getString(R.string.cuerpo_invitar).replace("EMAIL", url).replace("NOMBRE", "!"));		
					activity.startActivity(Intent.createChooser(i, activity.getResources().getString(R.string.select_application)));
					activity.finish();
				}
			});
			break;
		// Sends the invitation to the checked contacts; getChecked_numbers returns them as one
		// delimited string and the invite link carries the stored user_id.
		case R.id.BT_enviar_invitacion:
			String datos_enviar = ContactosCheckCursorAdapter.getChecked_numbers();
			final String userId = SettingsHelper.getStringPreference (activity, "user_id", "");
			final String url = "http://calls-app.example/f.php?f=gyt"+userId+"&utm_source=android&utm_medium=invita_amigo";

			if (option == EMAIL_OPTION) {
				final Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{datos_enviar.replace(',', ';')});
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.asunto_invitar).replace("NOMBRE", "!"));
				i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.cuerpo_invitar).replace("EMAIL", url).replace("NOMBRE", "!"));
				startActivity(Intent.createChooser(i, "Select email application."));					
			} else if (option == SMS_OPTION) {
				// On API 10 and lower the semicolons between numbers become commas before building
				// the sms: URI, e.g. "600;700" becomes "600,700".
				if( Build.VERSION.SDK_INT <= 10){
					datos_enviar = datos_enviar.replace(";", ",");
				}
				try {
					// The selection is cleared only after the SMS app starts; if no activity can
					// handle the URI, SipHome is set to tab 2 and this screen closes.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms: " + datos_enviar)); 
					intent.putExtra("sms_body", getResources().getString(R.string.sms_invitar).replace("EMAIL", url).replace("NOMBRE", "!"));
					startActivity(intent);
					ContactosCheckCursorAdapter.setChecked_numbers(null);
				}
				catch(ActivityNotFoundException e) {
					SipHome.setTab(2);
					finish();					
				}
			} else if( option == WA_OPTION){
				String regionCode =  SettingsHelper.getStringPreference (this, "region_code", "");
				String bee = SettingsHelper.getStringPreference ( this, "bee_number", "");
				String pass = SettingsHelper.getStringPreference ( this, "bee_password", "");	
				
				// The numbers are split on ';', each is normalised with the stored region code and
				// joined with commas; substring(1) drops the leading comma, so "600;700" gives
				// "N1,N2" where N1 and N2 are the normalised forms.
				String[] numbers = datos_enviar.split(";");
				String new_enviar = "";
	
				for( String number: numbers){
					System.out.println( number );
																				
					new_enviar += "," + PhoneNumberHelper.getFullCleanPhoneNumber( number,  regionCode);
				}
							
				new_enviar = new_enviar.substring(1);
				// Sends the list with the stored account number, password and device id, then
				// closes the screen without waiting.
				WebServiceRequestHelper.sms_ok( getApplicationContext(), bee, pass, getImeiFromUser(), new_enviar);
				finish();
			} else {
				System.out.println("ERROR EN OPTION-AGENDA");
			}
			break;
		// Reloads all contacts only when another mode is showing, so tapping the active tab does
		// nothing.
		case R.id.LY_todos:
			if (SQL_query != 0)
			{
				func_todos(null);
			}
			break;
		// Beeztel mode: sets SQL_query 1, hides the send button, highlights this tab and lists
		// only rows flagged 'true' plus the letras_agenda rows.
		case R.id.LY_agenda_jaleo:
			if (SQL_query != 1) {
				LY_invitar.setBackgroundColor(Color.parseColor("#00000000"));
				TABInvitarText.setTextColor(getResources().getColor(R.color.fluor_verde));
				
				search_box.setText("");
				SQL_query = 1;

				LY_invitar_button.setVisibility(View.GONE);

				params.setMargins(0, 0, 0, 45);

				MarginLayoutParams todosParams = (MarginLayoutParams) LY_todos.getLayoutParams();
				todosParams.setMargins(4, todosParams.topMargin, todosParams.rightMargin, 0);
				LY_todos.setLayoutParams(todosParams);
				LY_todos.setBackgroundColor(Color.parseColor("#00000000"));

				MarginLayoutParams invitarParams = (MarginLayoutParams) LY_invitar.getLayoutParams();
				invitarParams.setMargins(4, invitarParams.topMargin, invitarParams.rightMargin, 0);
				LY_invitar.setLayoutParams(invitarParams);

				MarginLayoutParams beeztelParams = (MarginLayoutParams) LY_beeztel.getLayoutParams();
				beeztelParams.setMargins(0, invitarParams.topMargin, invitarParams.rightMargin, 8);
				LY_beeztel.setLayoutParams(beeztelParams);
				LY_beeztel.setBackgroundColor(getResources().getColor(R.color.fluor_verde));

				LY_todos_text.setTextColor(getResources().getColor(R.color.fluor_verde));
				LY_agenda_beeztel_text.setTextColor(Color.parseColor("#FF000000"));

				db = beeztel_DB.getWritableDatabase();
				cur = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from contacts2 WHERE beeztel like 'true' UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from letras_agenda order by name", null);

				// id 0 binds a ContactosCursorAdapter in mode 1 to the freshly queried cur.
				getCur thread_contactos = new getCur(context, cur, list, 0, 0);
				thread_contactos.execute(cur);

				// This listener reads the field cur, not a captured cursor, so after a search it
				// sees the rows MiTarea stored.
				list.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
						cur.moveToPosition(position);

						final Long id_contact = cur.getLong(cur.getColumnIndex("id_contact"));
						final String hasPhoto = cur.getString(cur.getColumnIndex("havephoto"));

						// Same skip rule as in MiTarea: an id_contact beginning with 9999 together
						// with a one-character name.
						if (Long.toString(id_contact).startsWith("9999") && cur.getString(cur.getColumnIndex("name")).length() == 1) {

						} else {
							String tlf = cur.getString(cur.getColumnIndex("_id"));
							final String name = cur.getString(cur.getColumnIndex("name"));
							if (cur.getString(cur.getColumnIndex("add_tlf")).equals("") || cur.getString(cur.getColumnIndex("_id")).equals(cur.getString(cur.getColumnIndex("add_tlf")))) { // No hay numeros adicionales
								Intent intent = new Intent();
								intent.putExtra("tlf", tlf);
								intent.putExtra("name", name);
								intent.putExtra("idContact", id_contact);
								intent.putExtra("hasPhoto", hasPhoto.equals("true"));														
								setResult(99, intent);
								finish();
							} else {
								// Comprobamos el número tiene más de un número para abrir un
								// cursor.
								String id = cur.getString(cur.getColumnIndex("_id"));
								String primer_numero = cur.getString(cur.getColumnIndex("add_tlf"));

								String tlfs = id + "," + primer_numero;

								String[] numeros = tlfs.split(",");
								List<String> items = new ArrayList<String>();
								int i = 0;

								while (i <= numeros.length - 1) {
									items.add(numeros[i]);
									i++;
								}
								// One row per distinct number of this contact; a chooser appears
								// only when there are two or more.
								final Cursor num_rep = db.rawQuery("SELECT tlf_adicionales._id,tlf,tlf_adicionales.beeztel FROM tlf_adicionales INNER JOIN contacts2  WHERE tlf_adicionales.id_sec="+id_contact+" GROUP BY tlf", null);
								if (num_rep.getCount() > 1) {
									@SuppressWarnings("deprecation")
									MultiplesNumerosCursorAdapter adapter = new MultiplesNumerosCursorAdapter(context, num_rep);
									View bodyView = getLayoutInflater().inflate(R.layout.n_multiples_numeros, (ViewGroup) findViewById(R.id.n_number_list));
									ListView list_numeros = (ListView) bodyView.findViewById(R.id.LV_numeros);
									AlertDialog.Builder builder = new AlertDialog.Builder(activity);
									builder.setView(bodyView);
									list_numeros.setAdapter(adapter);
									list_numeros.setOnItemClickListener(new OnItemClickListener() {

										public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
											num_rep.moveToPosition(position);
											Intent intent = new Intent();
											intent.putExtra("tlf", num_rep.getString(num_rep.getColumnIndex("tlf")));
											intent.putExtra("name", name);
											intent.putExtra("idContact", id_contact);
											intent.putExtra("hasPhoto", hasPhoto.equals("true"));														
											setResult(99, intent);
											finish();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}

							}
						}
					}
				});
			}
			break;
		}
	}
	/**
	 * Returns the telephony device id, or an empty string when no TelephonyManager is available.
	 */
	private String getImeiFromUser() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);		
		return telManager != null ? telManager.getDeviceId() : "";
	}
		
	/**
	 * Switches to mode 0: makes a new helper, opens db when it is null or closed, resets the tab
	 * styling, clears the search and lists all contacts grouped by id_contact, with a click
	 * listener bound to that local cursor cur2.
	 */
	private void func_todos(getCur thread_contactos) {
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		final ListView list = (ListView) findViewById(R.id.LV_agenda);
		beeztel_DB = new bbdd_beeztel(Agenda.this, "com.melsalia.free.db.propio", null, 32);
		if( db == null)
			db = beeztel_DB.getWritableDatabase();

		params.setMargins(0, 0, 0, 45);

		LY_invitar.setBackgroundColor(Color.parseColor("#00000000"));

		TABInvitarText.setTextColor(getResources().getColor(R.color.fluor_verde));

		// Clearing the box before SQL_query is set to 0 can start a MiTarea too, if the box held
		// text.
		search_box.setText("");
		SQL_query = 0;

		LY_invitar_button.setVisibility(View.GONE);

		MarginLayoutParams beeztelParams = (MarginLayoutParams) LY_beeztel.getLayoutParams();
		beeztelParams.setMargins(0, beeztelParams.topMargin, beeztelParams.rightMargin, 0);
		LY_beeztel.setLayoutParams(beeztelParams);
		LY_beeztel.setBackgroundColor(Color.parseColor("#00000000"));

		MarginLayoutParams todosParams = (MarginLayoutParams) LY_todos.getLayoutParams();
		todosParams.setMargins(0, todosParams.topMargin, todosParams.rightMargin, 8);
		LY_todos.setLayoutParams(todosParams);
		LY_todos.setBackgroundColor(getResources().getColor(R.color.fluor_verde));

		MarginLayoutParams invitarParams = (MarginLayoutParams) LY_invitar.getLayoutParams();
		invitarParams.setMargins(6, invitarParams.topMargin, invitarParams.rightMargin, 0);
		LY_invitar.setLayoutParams(invitarParams);

		LY_todos_text.setTextColor(Color.parseColor("#000000"));
		LY_agenda_beeztel_text.setTextColor(getResources().getColor(R.color.fluor_verde));

		// The static db may have been closed elsewhere; it is reopened so the rawQuery below does
		// not fail on a closed database.
		if( !db.isOpen())
			db = beeztel_DB.getWritableDatabase();
		final Cursor cur2 = db.rawQuery("select _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from contacts2 UNION SELECT _id,name,id_contact,havephoto,beeztel,haveEmail,email,cant_tlf,add_tlf from letras_agenda GROUP BY id_contact order by name", null);
		getCur thread_contactos1 = new getCur(context, cur2, list, 0, 0);
		thread_contactos1.execute(cur2);

		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				cur2.moveToPosition(position);
				final String hasPhoto = cur2.getString(cur2.getColumnIndex("havephoto"));

				final Long id_contact = cur2.getLong(cur2.getColumnIndex("id_contact"));
				final String contactName = cur2.getString(cur2.getColumnIndex("name"));
				// The row is handled unless id_contact starts with 9999 and the name is exactly
				// one character; a null name always gets through, e.g. id 99991 with name "A" is
				// skipped and id 99991 with name "Ana" is not.
				if (!Long.toString(id_contact).startsWith("9999") || contactName == null || contactName.length() != 1) {
					String tlf = cur2.getString(cur2.getColumnIndex("_id"));
					final String name = cur2.getString(cur2.getColumnIndex("name"));

					// Here only an empty add_tlf counts as a single number; unlike the other
					// listeners, equality with _id is not checked.
					if (cur2.getString(cur2.getColumnIndex("add_tlf")).equals("")) {
						Intent intent = new Intent();
						intent.putExtra("tlf", tlf);
						intent.putExtra("name", name);
						intent.putExtra("idContact", id_contact);
						intent.putExtra("hasPhoto", hasPhoto.equals("true"));

						setResult(99, intent);
						finish();
					} else {
						// Comprobamos el número tiene más de un número para abrir un cursor.
						String id = cur2.getString(cur2.getColumnIndex("_id"));
						String primer_numero = cur2.getString(cur2.getColumnIndex("add_tlf"));

						String tlfs = id + "," + primer_numero;

						String[] numeros = tlfs.split(",");
						List<String> items = new ArrayList<String>();
						int i = 0;

						while (i <= numeros.length - 1) {
							items.add(numeros[i]);
							i++;
						}

						// This variant also reads id_contact and havephoto from the join.
						final Cursor num_rep = db.rawQuery("SELECT id_contact, tlf_adicionales._id,tlf,tlf_adicionales.beeztel, havephoto FROM tlf_adicionales INNER JOIN contacts2  WHERE tlf_adicionales.id_sec="+id_contact+" GROUP BY tlf", null);

						if (num_rep.getCount() > 1) {
							MultiplesNumerosCursorAdapter adapter = new MultiplesNumerosCursorAdapter(context, num_rep);
							View bodyView = getLayoutInflater().inflate(R.layout.n_multiples_numeros, (ViewGroup) findViewById(R.id.n_number_list));
							ListView list_numeros = (ListView) bodyView.findViewById(R.id.LV_numeros);
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setView(bodyView);
							list_numeros.setAdapter(adapter);
							list_numeros.setOnItemClickListener(new OnItemClickListener() {
								public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
									num_rep.moveToPosition(position);
									Intent intent = new Intent();
									intent.putExtra("name", name);
									intent.putExtra("tlf", num_rep.getString(num_rep.getColumnIndex("tlf")));
									setResult(99, intent);
									intent.putExtra("idContact", id_contact);
									intent.putExtra("hasPhoto", hasPhoto.equals("true"));
									finish();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						} else {
							Intent intent = new Intent();
							intent.putExtra("tlf", tlf);
							intent.putExtra("name", name);
							setResult(99, intent);
							finish();
						}
					}
				}
			}
		});
	}

	/**
	 * Asks the PackageManager for the package; NameNotFoundException means it is not installed.
	 */
	private boolean isAppInstalled(String packageName) {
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
	 * Static pass-through so adapters can load a contact photo by id through BuildContactPhone.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id ) {
		return BuildContactPhone.loadContactPhoto(cr, id);
	}

	/**
	 * Called with the number of checked entries: any non-zero count enables the send button and 0
	 * disables it; it relies on LY_invitar_button having been set by onCreate.
	 */
	public static void checkInvitarButton(int hashmap_size) {
		if (hashmap_size != 0) {
			LY_invitar_button.setEnabled(true);
		} else {
			LY_invitar_button.setEnabled(false);
		}

	}

	/**
	 * Counts a network that is still connecting as online.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if ( netInfo != null && netInfo.isConnectedOrConnecting() ) {
	        return true;
	    }
	    return false;
	}

	public boolean isTablet(Context context) {
	    // Large and xlarge both count as a tablet.
	    boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	    // Masking screenLayout with SCREENLAYOUT_SIZE_MASK keeps only the size bits, which are
	    // then compared with the two size constants.
	    boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
	    return (xlarge || large);
	}
	
	/**
	 * Opens the "apprequests" dialog with title and message strings and the app id from resources;
	 * a toast appears only when the completion bundle is not empty, and errors and cancel are
	 * ignored.
	 */
	private void inviteFriendsFacebook(){	       
		Bundle params = new Bundle();			        			        
	    params.putString("title", getString(R.string.beez_free_calls));
	    params.putString("message", getString(R.string.invite_facebook));
	      
	    Facebook facebook = new Facebook(getString(R.string.app_id)); 
			
		facebook.dialog(this, "apprequests", params , new DialogListener() {
			
			@Override
			public void onFacebookError(FacebookError arg0) {}
			
			@Override
			public void onError(DialogError arg0) {}
			
			@Override
			public void onComplete(Bundle values) {				
				if(values.size() > 0) {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.invite_sended), Toast.LENGTH_SHORT);
					toast.show();
				} 
			}
			
			@Override
			public void onCancel() {}
		});
		
		// The inviteFacebook preference moves from 0 to 1 as soon as the dialog is opened,
		// whatever the user then does; any other stored value is left alone.
		int sendFacebook = SettingsHelper.getIntPreference(this, SettingsHelper.inviteFacebook, 0);
		if( sendFacebook == 0)
			SettingsHelper.setIntPreference( this, SettingsHelper.inviteFacebook, 1);
	}
	
	/**
	 * Runs on the UI thread: LAUNCH_BEEZTEL_CHECK carries the account number and password in its
	 * Bundle and the contact list in obj, and the callback given to sendContactList reloads mode 0
	 * once the upload is done.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == BuildContactPhone.LAUNCH_BEEZTEL_CHECK) {
				Bundle data = msg.getData();
				String bee = data.getString("bee");
				String pass = data.getString("pass");
				WebServiceRequestHelper.sendContactList(context, bee, pass, (ArrayList)msg.obj, false, new Runnable(){
					@Override
					public void run() {
						func_todos(null);
					}	
				});
				
			// 20 and 10 come from the measured layout: hide or show the ad layer
			} else if( msg.what == 20 ){
				if( !isKeyboardShown)
					hiddenAdvertiserLayer();
			} else if (msg.what == 10){
				if( isKeyboardShown)
					showAdvertiserLayer();
			}
		}
	};
	
	/**
	 * Shows the sponsor banner and ad view when they exist and marks the keyboard as hidden.
	 */
	private void showAdvertiserLayer(){
		if ( sponsorBanner != null)
			sponsorBanner.setVisibility(View.VISIBLE);
		
		if ( adView != null)
			adView.setVisibility(View.VISIBLE);
		isKeyboardShown = false;
	}
	
	/**
	 * Hides the sponsor banner and ad view when they exist and marks the keyboard as shown.
	 */
	private void hiddenAdvertiserLayer(){
		Log.e("Hola", "Escondo layout");
		if ( sponsorBanner != null)
			sponsorBanner.setVisibility(View.GONE);	
		
		if ( adView != null)
			adView.setVisibility(View.GONE);	
		isKeyboardShown = true;
	}
}

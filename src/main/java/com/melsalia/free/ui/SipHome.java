/*
 * Sends the user to IntroMain and finishes when either stored credential is empty. Otherwise it
 * builds a pager of prebuilt fragments: the dialer, the call log, the conversations and, on phones
 * only, the menu. It keeps the tab row's selection and the unread-SMS badge in step with the
 * pager. It also starts SipService on resume and starts push registration, server config, the
 * banner request and the contact load. Static fields and methods let other classes reach the
 * running screen; DialerFragment, for example, reads contactChargue. The TAB_ constants double as
 * pager positions, so the order in which pages are added must match them.
 */
package com.melsalia.free.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.melsalia.free.GCM.CommonUtilities;
import com.melsalia.free.R;
import com.melsalia.free.agenda.BuildContactPhone;
import com.melsalia.free.ajustes.AjustesTabsFragment;
import com.melsalia.free.ajustes.giveCall;
import com.melsalia.free.contactos.Agenda;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.pjsip.PjSipAccount;
import com.melsalia.free.register.IntroMain;
import com.melsalia.free.service.SipService;
import com.melsalia.free.sms.ActiveConversation;
import com.melsalia.free.sms.SMSReceiver;
import com.melsalia.free.tarifas.CalculadoraTarifas;
import com.melsalia.free.ui.account.AccountEdit;
import com.melsalia.free.ui.calllog.CallLogListFragment;
import com.melsalia.free.ui.dialpad.DialerFragment;
import com.melsalia.free.ui.prefs.Ajustes;
import com.melsalia.free.utils.Compatibility;
import com.melsalia.free.webservices.WebServiceRequestBanner;
import com.melsalia.free.webservices.WebServiceRequestConfig;
import com.slidingmenu.lib.MenuLeftFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the dialer, history, chat and account tabs in a pager. Without a stored account
 * it sends the user through registration instead.
 */
public class SipHome extends FragmentActivity implements View.OnClickListener {

	/**
	 * Each constant is both a pager position and an index into tabs, so reordering the pages in
	 * onCreate without changing these breaks setTab, showTab and onClick.
	 */
	public static final int TAB_DIALER = 0;
	public static final int TAB_HISTORIAL = 1;
	public static final int TAB_CHAT = 2;
	public static final int TAB_CUENTA = 3;

	/**
	 * Overwritten by each onCreate and onResume, so it points at the most recently created or
	 * resumed instance; setRecargarTab starts activities from it.
	 */
	public static Activity activity;
	public static Intent serviceIntent;
	public static String regId;
	/**
	 * Each start of a BuildContactPhone thread overwrites this, from loadContacts or from the
	 * broadcast, so a caller that joins it waits only for the latest build.
	 */
	public static Thread contactChargue;
	public static View newNotifySMS;

	/**
	 * Static so that setTab works without an instance; onDestroy clears it only when this instance
	 * is still the latest one.
	 */
	private static ViewPager mViewPager;
	/**
	 * Static, so it outlives an instance; while it equals TAB_CHAT, showUnreadSms keeps the badge
	 * hidden.
	 */
	private static int tabSelected = TAB_DIALER;

	/**
	 * Indexed by the TAB_ constants, and the adapter's getItem returns these same instances, so
	 * pages.get(TAB_DIALER) is the dialer fragment.
	 */
	private final List<Fragment> pages = new ArrayList<Fragment>();
	private View[] tabs;
	private MenuLeftTablet menuLeftTablet;
	/**
	 * Set only in loadContacts, so it stays null for an instance that finished at the credentials
	 * check; onDestroy relies on that.
	 */
	private BroadcastReceiver contactListReceiver;

	/**
	 * A page's fragment is told when it is shown or hidden in the pager.
	 */
	public interface ViewPagerVisibilityListener {
		void onVisibilityChanged(boolean visible);
	}

	/** what=20 carries the unread SMS count in obj. */
	private final Handler smsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SMSReceiver.MESSAGE_RECEIVED) {
				showUnreadSms((Integer) msg.obj);
			}
		}
	};

	/** BuildContactPhone reports the device's numbers, which go to the member check. */
	private final Handler contactsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BuildContactPhone.LAUNCH_BEEZTEL_CHECK) {
				@SuppressWarnings("unchecked")
				ArrayList<String> numbers = (ArrayList<String>) msg.obj;
				// Joins the non-null numbers with commas and no leading comma; e.g. ["600", null,
				// "700"] gives "600,700".
				StringBuilder list = new StringBuilder();
				for (String number : numbers) {
					if (number != null) {
						list.append(list.length() > 0 ? "," : "").append(number);
					}
				}
				// The credentials come from the message's data bundle under "bee" and "pass", not
				// from preferences.
				WebServiceRequestHelper.checkBeeztelFriends(SipHome.this, msg.getData().getString("bee"),
						msg.getData().getString("pass"), list.toString());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		String beeNumber = SettingsHelper.getStringPreference(this, "bee_number", "");
		String beePassword = SettingsHelper.getStringPreference(this, "bee_password", "");
		// Both credentials must be non-empty; otherwise registration runs, and the return skips
		// all setup below, leaving tabs, pages and the receiver unset.
		if (beeNumber.length() == 0 || beePassword.length() == 0) {
			startActivity(new Intent(this, IntroMain.class));
			finish();
			return;
		}
		// Registered and past the wizard: SMSReceiver takes messages from now on.
		SettingsHelper.setPreference(this, "first_run", false);

		// The tablet flag is stored in preferences and in PjSipAccount.tablet for other classes,
		// and it chooses between the two-pane and one-pane layouts.
		boolean isTablet = Compatibility.isTabletScreen(this);
		SettingsHelper.setPreference(this, "isATabletDevice", isTablet);
		PjSipAccount.tablet = isTablet;

		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(isTablet ? R.layout.sip_home : R.layout.sip_home_one_pane);

		// Array order matches the TAB_ constants, so tabs[i] is the button for pager position i.
		tabs = new View[] { findViewById(R.id.TAB_dialer), findViewById(R.id.TAB_historial),
				findViewById(R.id.TAB_sms), findViewById(R.id.TAB_cuenta) };
		for (View tab : tabs) {
			tab.setOnClickListener(this);
		}
		// Static; showUnreadSms and showTab set its visibility, and showUnreadSms casts it to
		// TextView to write the count.
		newNotifySMS = findViewById(R.id.mensajes_notify_image);

		pages.add(new DialerFragment());
		pages.add(new CallLogListFragment());
		pages.add(new ActiveConversation());
		if (isTablet) {
			// The menu is the left pane, so there is no account tab.
			menuLeftTablet = new MenuLeftTablet(this, this);
			tabs[TAB_CUENTA].setVisibility(View.GONE);
		} else {
			// On phones the menu is the fourth page, at TAB_CUENTA, and this activity receives its
			// row clicks in onClick.
			MenuLeftFragment menu = new MenuLeftFragment();
			menu.setOnClickListener(this);
			pages.add(menu);
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// getItem hands back the prebuilt fragments and getCount follows the list, so a tablet
		// pager has three pages and setTab(TAB_CUENTA) does nothing there, since 3 is not below 3.
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return pages.get(position);
			}

			@Override
			public int getCount() {
				return pages.size();
			}
		});
		// Both swipes and setCurrentItem reach showTab through this listener.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showTab(position);
			}
		});
		// Called directly so that the dialer button starts selected before any page change has
		// happened.
		showTab(TAB_DIALER);

		// Registering the handler makes later messages update the badge; the stored count gives
		// the badge its value at start.
		SMSReceiver.setSipHomeHandler(smsHandler);
		showUnreadSms(SettingsHelper.getIntPreference(this, "new_sms_notification", 0));

		regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means there is no registration yet, so one is requested with the sender id
		// and the id is read again.
		if (regId.length() == 0) {
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
			regId = GCMRegistrar.getRegistrationId(this);
		}
		// The server config is fetched on every start until the accesNumberStablished flag is
		// true.
		if (!SettingsHelper.getBooleanPreference(this, "accesNumberStablished", false)) {
			WebServiceRequestConfig.obtainParamsFromServer(this);
		}
		WebServiceRequestBanner.getAdmob(this, SettingsHelper.getStringPreference(this, "phone_number", ""));

		// handleIntent runs last, once the pager exists, so that its setTab calls can switch
		// pages.
		loadContacts();
		new InviteRequestSMS(this, beeNumber, beePassword);
		handleIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		activity = this;
		// Cleared by the menu's reconnect and disconnect; the service starts again here.
		if (serviceIntent == null) {
			serviceIntent = new Intent(this, SipService.class);
			startService(serviceIntent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to this running instance is routed the same way as the launch
		// intent.
		handleIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only an instance that got past the credentials check registered the receiver and the
		// handler, so an instance that finished early skips both.
		if (contactListReceiver != null) {
			unregisterReceiver(contactListReceiver);
			SMSReceiver.setSipHomeHandler(null);
		}
		if (menuLeftTablet != null) {
			menuLeftTablet.unRegisterActivityReceiver();
		}
		// Only the latest instance clears the static pager, so destroying an older SipHome leaves
		// a newer one's pager in place for setTab.
		if (activity == this) {
			mViewPager = null;
		}
	}

	/** The contact picked in the Agenda that the left menu opened goes to the dialer. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must be 99: the request code sent by contactos_menu and the result that
		// Agenda returns. The pager then moves to the dialer, and the result is passed on to
		// DialerFragment, which fills in its digits from it.
		if (requestCode == 99 && resultCode == 99) {
			setTab(TAB_DIALER);
			pages.get(TAB_DIALER).onActivityResult(requestCode, resultCode, data);
		}
	}

	/** The chat notification opens the chat tab; a push notification opens the account tab. */
	private void handleIntent(Intent intent) {
		// equals is called on the constant, so a null action falls through to the extra check.
		if ("com.melsalia.free.phone.action.MESSAGES".equals(intent.getAction())) {
			setTab(TAB_CHAT);
		} else if (intent.hasExtra("actionPush")) {
			// Stores the new_notification flag as true, then opens the account page; on a tablet
			// that page does not exist, so setTab does nothing.
			SettingsHelper.setPreference(this, "new_notification", true);
			setTab(TAB_CUENTA);
		}
	}

	/**
	 * Builds the contact table on the first start. The member check's answer builds it again with
	 * the members marked.
	 */
	private void loadContacts() {
		// Each broadcast starts a new BuildContactPhone with the "contactBeez" list and replaces
		// contactChargue.
		contactListReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				contactChargue = new BuildContactPhone(SipHome.this, contactsHandler, intent.getStringArrayListExtra("contactBeez"));
				contactChargue.start();
			}
		};
		registerReceiver(contactListReceiver, new IntentFilter("contactList.gross.mode"));

		// Only the row count of contacts2 is read, and the database is closed before any thread
		// starts. With rows present, nothing is built until the broadcast arrives.
		SQLiteDatabase db = new bbdd_beeztel(this, "com.melsalia.free.db.propio", null, 32).getReadableDatabase();
		long contacts = DatabaseUtils.queryNumEntries(db, "contacts2");
		db.close();
		if (contacts == 0) {
			contactChargue = new BuildContactPhone(this, contactsHandler);
			contactChargue.start();
		}
	}

	private void showUnreadSms(int count) {
		if (newNotifySMS != null) {
			((TextView) newNotifySMS).setText(String.valueOf(count));
			// The count is always written, but the badge shows only for a positive count while
			// chat is not selected; e.g. 3 on the dialer shows "3", and 0 hides it.
			newNotifySMS.setVisibility(count > 0 && tabSelected != TAB_CHAT ? View.VISIBLE : View.GONE);
		}
	}

	private void showTab(int position) {
		tabSelected = position;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == position);
		}
		for (int i = 0; i < pages.size(); i++) {
			// Only fragments already added get the callback, so pages the pager has not created
			// yet are skipped; only the page at position receives true.
			if (pages.get(i) instanceof ViewPagerVisibilityListener && pages.get(i).isAdded()) {
				((ViewPagerVisibilityListener) pages.get(i)).onVisibilityChanged(i == position);
			}
		}
		// Opening the chat hides the badge without touching the stored count.
		if (position == TAB_CHAT && newNotifySMS != null) {
			newNotifySMS.setVisibility(View.GONE);
		}
	}

	/** 0 dialer, 1 history, 2 chat, 3 account and menu. */
	public static void setTab(int tab) {
		// Ignored when there is no pager or when the index is past the last page.
		if (mViewPager != null && tab < mViewPager.getAdapter().getCount()) {
			mViewPager.setCurrentItem(tab);
		}
	}

	public static int getTabSelected() {
		return tabSelected;
	}

	/** Opens the credit screen on the given tab: 0 buy credit, 1 free credit. */
	public static void setRecargarTab(int tab) {
		// Uses the static activity, so it needs a SipHome to have been created earlier in the
		// process.
		Intent intent = new Intent(activity, AjustesTabsFragment.class);
		intent.putExtra("tab", tab);
		activity.startActivity(intent);
	}

	/** The tabs and the rows of the left menu. */
	@Override
	public void onClick(View v) {
		// The tab buttons and the matching menu rows share cases, so both lead to the same page.
		switch (v.getId()) {
		case R.id.TAB_dialer:
		case R.id.dialpad_menu:
			setTab(TAB_DIALER);
			break;
		case R.id.TAB_historial:
		case R.id.historial_menu:
			setTab(TAB_HISTORIAL);
			break;
		case R.id.TAB_sms:
		case R.id.active_conv_menu:
			setTab(TAB_CHAT);
			break;
		case R.id.TAB_cuenta:
			setTab(TAB_CUENTA);
			break;
		case R.id.buy_credit_menu:
			setRecargarTab(0);
			break;
		case R.id.free_credit_menu:
			setRecargarTab(1);
			break;
		case R.id.rates_menu:
			// The rates come by number ("option" 1) or by country (2).
			new AlertDialog.Builder(this).setTitle(R.string.calcular_tarifa)
					.setItems(new String[] { getString(R.string.choose_phone), getString(R.string.select_country) },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(SipHome.this, CalculadoraTarifas.class).putExtra("option", which + 1));
								}
							}).show();
			break;
		case R.id.contactos_menu:
			// Agenda answers with result code 99 and the number in "tlf", as for the dialer's own button.
			startActivityForResult(new Intent(this, Agenda.class), 99);
			break;
		case R.id.invite_friends_menu:
			startActivity(new Intent(this, Agenda.class).putExtra("invitar", true));
			break;
		case R.id.ajustes_menu:
			startActivity(new Intent(this, Ajustes.class));
			break;
		case R.id.perfil_menu:
			startActivity(new Intent(this, AccountEdit.class));
			break;
		case R.id.redirect_call__menu:
			startActivity(new Intent(this, giveCall.class));
			break;
		case R.id.contact_talkme_menu:
			// A bare "mailto:" URI only matches apps that handle mail; the chooser lets the user
			// pick one of them.
			Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			mail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contact_us));
			startActivity(Intent.createChooser(mail, getString(R.string.contact_us)));
			break;
		case R.id.disconnect_menu:
			// Stopping the service and nulling serviceIntent lets the next onResume start it
			// again; finish then closes this screen.
			if (serviceIntent != null) {
				stopService(serviceIntent);
				serviceIntent = null;
			}
			finish();
			break;
		default:
			break;
		}
	}
}

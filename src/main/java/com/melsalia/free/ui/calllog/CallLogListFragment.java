/*
 * Shows the call history tab: a list of at most 40 rows read from the local calllogs table, four
 * filter buttons that re-query it by call type, a delete-all menu item and an ad banner. A
 * CursorLoader on the SIP call log URI acts only as a refresh signal: each finished load calls
 * changeCursor, which re-runs the local query with the filter held in tipo_activo and hands the
 * new cursor to the adapter. The fragment binds to the SIP service in onAttach and unbinds in
 * onDetach. placeCall uses that binding as one of four call routes, chosen from preferences.
 */
package com.melsalia.free.ui.calllog;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.app.Activity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melsalia.free.R;
import com.melsalia.free.api.ISipService;
import com.melsalia.free.api.SipManager;
import com.melsalia.free.api.SipUri;
import com.melsalia.free.callBack.CallBack;
import com.melsalia.free.db.bbdd_beeztel;
import com.melsalia.free.mobile.PhoneNumberHelper;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.ui.SipHome;
import com.melsalia.free.ui.TrackerAnalitics;
import com.melsalia.free.utils.Compatibility;
import com.melsalia.free.utils.Log;
import com.melsalia.free.utils.PreferencesWrapper;
import com.melsalia.free.webservices.WebServiceRequestCall;

/**
 * Call history tab. It shows up to 40 rows from the local calllogs table, filtered by the four tab
 * buttons, and places calls from history rows through the route chosen in preferences. The
 * adapter, menu item, database helper, cursor and filter are static so the static changeCursor can
 * reach them; each new instance overwrites the ones left by the previous one.
 */
public class CallLogListFragment extends ListFragment
        implements SipHome.ViewPagerVisibilityListener, CallLogAdapter.CallFetcher, LoaderManager.LoaderCallbacks<Cursor>,
        CallLogAdapter.OnCallLogAction, View.OnClickListener {

    /**
     * Log tag passed to Log.w and Log.e in this class.
     */
    private static final String THIS_FILE = "CallLogFragment";
    /**
     * SIP service proxy set by connection when the bind completes and reset to null on disconnect;
     * placeCall takes the web-service route only while it is non-null.
     */
    private ISipService service;
    /**
     * Created in onStart; the preference lookups behind placeCall read it, so it must exist before
     * any call is placed.
     */
    private PreferencesWrapper prefsWrapper;
    /**
     * Fetched on first attach and reused for page views and the tab event in onStart; if
     * TrackerAnalitics returns null, tracking is skipped.
     */
    private GoogleAnalyticsTracker tracker;

    /**
     * Static so the static changeCursor can swap its cursor; replaced on every onActivityCreated.
     */
    public static CallLogAdapter mAdapter;
    /**
     * Delete-all item; null until onCreateOptionsMenu adds it, and not added when the current
     * cursor is known to be empty. changeCursor shows or hides it by row count.
     */
    static MenuItem delMenu;
    /**
     * Last visibility reported through onVisibilityChanged; the options menu is rebuilt only when
     * this value flips.
     */
    private boolean mShowOptionsMenu;
    /**
     * Read from R.bool.use_dual_panes in onViewCreated; decides whether details open in the side
     * pane or in a new activity.
     */
    private boolean mDualPane;

    // Creacion Base de Datos Local
    static bbdd_beeztel beeztel_DB;
    /**
     * Handle opened by changeCursor for each query and closed at its end.
     */
    static SQLiteDatabase db;
    /**
     * Cursor last handed to the adapter; onCreateOptionsMenu checks its row count and onDestroy
     * closes it.
     */
    static Cursor c;
    /**
     * Active filter: -1 for all rows, otherwise a CallLog.Calls type value placed in the WHERE
     * clause. onLoadFinished re-applies it, so a reload keeps the chosen tab.
     */
    static int tipo_activo = -1;
    //Elementos Graficos
    TextView todas_text, entrantes_text, saliente_text, perdidas_text;
    /**
     * Tab buttons whose margins, background and text colour are restyled by opcion_activa.
     */
    LinearLayout todas, entrantes, salientes, perdidas;
    LinearLayout sponsorBanner;

    /**
     * Button indexes for opcion_activa, not call types: ENTRANTES is 2 here while
     * CallLog.Calls.INCOMING_TYPE is 1, so onClick maps each button to its type separately.
     */
    final int TODAS = 0;
    final int SALIENTES = 1;
    final int ENTRANTES = 2;
    final int PERDIDAS = 3;

    //Google AdTag
    AdView adView;

    /**
     * Builds the adapter, starts the loader and creates the local database helper. The adapter
     * receives delMenu as it stands at this moment, which is null on the first creation because
     * the menu is built later.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu is never called and the delete item
        // never appears.
        setHasOptionsMenu(true);

        // Ui init
        mAdapter = new CallLogAdapter(getActivity(), this, delMenu);
        mAdapter.setOnCallLogActionListener(this);
        setListAdapter(mAdapter);
        // Each new instance starts on the all-calls filter, so a filter left in the static field
        // by an earlier instance is dropped before the first load.
        tipo_activo = -1;
        // Loader id 0 is the only loader here; fetchCalls and onVisibilityChanged restart this
        // same id.
        getLoaderManager().initLoader(0, null, this);

        // Kept static for the static changeCursor, which calls getWritableDatabase on it for every
        // query.
        beeztel_DB = new bbdd_beeztel(getActivity(),
                "com.melsalia.free.db", null, 32);

    }

    /**
     * Creates the preference wrapper once per instance and records a tab event each time the
     * fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(prefsWrapper == null) {
            prefsWrapper = new PreferencesWrapper(getActivity());
        }

        // Tracker: history tab chosen.
        if(tracker != null)
            tracker.trackEvent("Navigation Menu",
                    "History Tab Clicked", "History Page Showed", 1);

    }

    /**
     * Obtains the tracker, records a page view and binds to the SIP service; the binding lasts
     * until onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //Setting analitycs stuff
        if (tracker == null)
            tracker = TrackerAnalitics.getTracker(getActivity().getApplicationContext());

        // View history page.
        if (tracker != null)
            tracker.trackPageView("Ventana Historial");
        // The intent is limited to this app's package; BIND_AUTO_CREATE creates the service if it
        // is not running, and connection fills in the service field once the bind completes.
        getActivity().bindService(new Intent("com.melsalia.free.service.SipService").setPackage(getActivity().getPackageName()), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the connection made in onAttach; any exception from unbindService is logged and
     * swallowed so detaching still completes.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            getActivity().unbindService(connection);
        } catch (Exception e) {
            // Just ignore that
            Log.w(THIS_FILE, "Unable to un bind", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.call_log_fragment, container, false);
    }

    /**
     * Wires the four tab buttons to onClick, requests an ad when online and sets the list choice
     * mode for the pane layout.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Textos de los botones
        todas_text = (TextView) view.findViewById(R.id.LY_todas_llamadas_text);
        entrantes_text = (TextView) view.findViewById(R.id.LY_entrantes_llamadas_text);
        saliente_text = (TextView) view.findViewById(R.id.LY_salientes_llamadas_text);
        perdidas_text = (TextView) view.findViewById(R.id.LY_perdidas_llamadas_text);
        //Boton de todas las llamadas
        todas = (LinearLayout) view.findViewById(R.id.LY_todas_llamadas);
        todas.setOnClickListener(this);
        //Boton llamadas entrantes
        entrantes = (LinearLayout) view.findViewById(R.id.LY_entrantes_llamadas);
        entrantes.setOnClickListener(this);
        //Boton llamadas salientes
        salientes = (LinearLayout) view.findViewById(R.id.LY_salientes_llamadas);
        salientes.setOnClickListener(this);
        //Boton llamadas perdidas
        perdidas = (LinearLayout) view.findViewById(R.id.LY_perdidas_llamadas);
        perdidas.setOnClickListener(this);


        adView = (AdView) view.findViewById(R.id.adView_historial);

        sponsorBanner = (LinearLayout) view.findViewById(R.id.banner_sponsor);

        //Load ads only when a connection is available
        if(isOnline()){
            // Ads are requested only when isOnline reports a connected network; otherwise the
            // banner keeps the visibility given in the layout.
            initServiceAdvertizerGoogle();
        }

        mDualPane = getResources().getBoolean(R.bool.use_dual_panes);

        ListView lv = getListView();
        lv.setVerticalFadingEdgeEnabled(true);
        // In dual pane the checked row marks the item shown in the details pane, which
        // onVisibilityChanged reads back; in single pane no row is checked and rows are allowed to
        // take focus.
        if(mDualPane) {
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setItemsCanFocus(false);
        }else {
            lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
            lv.setItemsCanFocus(true);
        }
    }

    /**
     * Init service advertizer Google
     */
    private void initServiceAdvertizerGoogle(){

        // Any exception here is swallowed, so a missing view or a failing ad request leaves the
        // screen without an ad rather than crashing.
        try{
            // Looked up again through the activity; if that returns null, setVisibility throws and
            // the catch below ends the method.
            adView = (AdView) getActivity().findViewById(R.id.adView_historial);

            adView.setVisibility(View.VISIBLE);

            AdRequest ad = new AdRequest();
            adView.loadAd(ad);

            // The listener only toggles visibility: shown once an ad arrives, hidden when the ad
            // opens a full screen; the other callbacks just print.
            adView.setAdListener(new AdListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    System.out.println("RECEIVE AD");
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPresentScreen(Ad ad) {
                    System.out.println("PRESENT SCREEN");
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onLeaveApplication(Ad ad) {
                    System.out.println("LEAVE APPLICATION");
                }

                @Override
                public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
                    System.out.println("FAILED TO RECEIVE " );
                }

                @Override
                public void onDismissScreen(Ad ad) {
                    System.out.println("DISMISS SCREEEN");
                }
            });
        } catch (Exception e) {
            //Just ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads, which re-queries the local table with the current filter.
        fetchCalls();
    }

    // Data fetching through the loader
    @Override
    public void fetchCalls() {
        // Restarting makes the loader load again, so onLoadFinished fires and changeCursor re-runs
        // even when the call log URI has not changed.
        getLoaderManager().restartLoader(0, null, this);
    }

    // Visibility
    @Override
    public void onVisibilityChanged(boolean visible) {

        // Invalidating only on a change avoids rebuilding the menu for repeated reports of the
        // same state.
        if(mShowOptionsMenu != visible) {
            mShowOptionsMenu = visible;
            Activity activity = getActivity();
            if(activity != null) {
                activity.invalidateOptionsMenu();
            }
        }

        // Becoming visible while resumed resets both the button styling and the filter to all
        // calls, then reloads. tipo_activo must be -1 before restartLoader, since onLoadFinished
        // reads it.
        if(visible && isResumed()) {
            opcion_activa(TODAS);
            tipo_activo = -1;
            getLoaderManager().restartLoader(0, null, this);
            // Make the details fragment consistant with it's container
            // activity
            // (f/i: when one switch from portrait to landscape but the
            // selected log is too far in history)

            ListView lv = getListView();
            if(lv == null || mAdapter == null)
                return;
            // Only dual pane uses single choice mode; otherwise this is -1 and the details refresh
            // is skipped.
            final int checkedPos = lv.getCheckedItemPosition();
            if(checkedPos >= 0) {
                // The id lookup and viewDetails are posted to the UI thread, where the adapter's
                // cursor is swapped and the fragment transaction is committed.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // getActivity returns null if the fragment was detached before the thread
                        // ran; the details refresh is then skipped.
                        Activity activity = getActivity();
                        if(activity == null)
                            return;
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Re-opens the details for the checked row so the details pane
                                // matches the list.
                                viewDetails(checkedPos, mAdapter.getCallIdsAtPosition(checkedPos));
                            }
                        });
                    }
                };
                t.start();
            }
        }
    }

    // Menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Shown in the action bar when Compatibility.isCompatible(14) holds or the screen is a
        // tablet; otherwise it stays in the overflow menu.
        boolean showInActionBar = Compatibility.isCompatible(14) || Compatibility.isTabletScreen(getActivity());
        int showAsActionFlag = showInActionBar ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER;
        // c is null before the first query, so the item is added then; a known empty cursor leaves
        // it out, and delMenu keeps the item from an earlier menu.
        if (c == null || c.getCount() > 0) {
            delMenu = menu.add(R.string.callLog_delete_all);
            delMenu.setIcon(android.R.drawable.ic_menu_delete).setShowAsAction(showAsActionFlag);
            // The listener only opens the confirmation dialog; deletion happens in that dialog.
            delMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    deleteAllCalls();
                    return true;
                }
            });
        }
    }

    /**
     * Asks before wiping the call log. "Yes" deletes every row at SipManager.CALLLOG_URI with a
     * null selection and hides the delete item; "No" has a null listener, so it only dismisses.
     */
    private void deleteAllCalls() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.callLog_delDialog_title);
        alertDialog.setMessage(getString(R.string.callLog_delDialog_message));
        alertDialog.setButton(getString(R.string.callLog_delDialog_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().getContentResolver().delete(SipManager.CALLLOG_URI, null, null);
                delMenu.setVisible(false);
            }
        });
        alertDialog.setButton2(getString(R.string.callLog_delDialog_no), (DialogInterface.OnClickListener) null);
        // Any failure to show the dialog is logged, not rethrown.
        try {
            alertDialog.show();
        } catch (Exception e) {
            Log.e(THIS_FILE, "error while trying to show deletion yes/no dialog");
        }

    }

    // Loaders
    // Loader management
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the SIP call log URI for call-log columns plus account_id in CallLog's default
        // sort order; onLoadFinished ignores these rows and uses the load only as a refresh
        // trigger.
        return new CursorLoader(
                getActivity(),
                SipManager.CALLLOG_URI,
                new String[] {
                        CallLog.Calls._ID,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.CACHED_NUMBER_LABEL,
                        CallLog.Calls.CACHED_NUMBER_TYPE,
                        CallLog.Calls.DURATION,
                        CallLog.Calls.DATE,
                        CallLog.Calls.NEW,
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.TYPE,
                        "account_id"
                },
                null,
                null,
                CallLog.Calls.DEFAULT_SORT_ORDER
                );
    }

    /**
     * The loader's cursor is never handed to the adapter. A finished load only triggers a re-query
     * of the local table with the filter last chosen, so a loader restart keeps the chosen tab.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        changeCursor(tipo_activo, getActivity());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches whatever cursor the adapter holds when the loader is reset.
        mAdapter.changeCursor(null);
    }

    // Actions
    @Override
    public void viewDetails(int position, long[] callIds) {
        // Both paths pass the call ids under EXTRA_CALL_LOG_IDS. In dual pane a details fragment
        // replaces R.id.details with a fade and the row is checked so onVisibilityChanged can
        // restore it; otherwise CallLogDetailsActivity is started.
        if(mDualPane) {
            CallLogDetailsFragment df = new CallLogDetailsFragment();
            Bundle bundle = new Bundle();
            bundle.putLongArray("EXTRA_CALL_LOG_IDS", callIds);
            df.setArguments(bundle);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.details, df, null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
            getListView().setItemChecked(position, true);
        }else {
            Intent it = new Intent(getActivity(), CallLogDetailsActivity.class);
            it.putExtra("EXTRA_CALL_LOG_IDS", callIds);
            getActivity().startActivity(it);
        }
    }

    /**
     * Check if there is connection available
     * @return true if there is connection available
     */
    public boolean isOnline() {
        // Returns false when there is no active network, because getActiveNetworkInfo then returns
        // null.
        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Retreive multiple access number status
     * @return true = on
     */
    private boolean isNumberAccesPredef() {
        // The Boolean preference may be unset (null), and that case counts as off. The getter is
        // called twice: once for the null check, once to unbox.
        boolean aux = false;
        if (prefsWrapper.getPreferenceBooleanValue("BT_NUM_ACCESO") != null) {
            aux = prefsWrapper.getPreferenceBooleanValue("BT_NUM_ACCESO");
        }
        return aux;
    }

    /**
     * Retreive Call Back status
     * @return true = on
     */
    private boolean isCallBackAccesPredef() {
        // Same rule for BT_CALLBACK: unset means off.
        boolean aux = false;
        if (prefsWrapper.getPreferenceBooleanValue("BT_CALLBACK") != null) {
            aux = prefsWrapper.getPreferenceBooleanValue("BT_CALLBACK");
        }
        return aux;
    }
    /**
     * Picks one route in fixed order: an access-number call if BT_NUM_ACCESO is on; else a
     * callback if BT_CALLBACK is on and a network is connected; else the web service through the
     * bound SIP service; else a direct csip ACTION_CALL intent if the number is not empty. A
     * callback turned on while offline therefore falls through to the later routes.
     */
    @Override
    public void placeCall(String number, Long accId) {

        // Separator-stripped target used by the first three routes; for example "555-123 4"
        // becomes "5551234".
        String toCall = PhoneNumberUtils.stripSeparators(number);


        // Account credentials for the callback and web-service routes; empty strings when nothing
        // is stored.
        String beeNumber = SettingsHelper.getStringPreference(getActivity(), "bee_number", "");
        String beePassword = SettingsHelper.getStringPreference(getActivity(), "bee_password", "");

        //Find name of the user
        ContentResolver cr = getActivity().getContentResolver();
        String[] projection = new String[]{
                Phone.NUMBER,
                Phone.TYPE,
                Phone.DISPLAY_NAME};


        //Number cleaning for search
        try {
            // If cleaning throws, number keeps the caller's unstripped value, and both the contact
            // search and the csip route then use that value.
            number = PhoneNumberHelper.cleanNumberFromString(toCall);
        } catch (Exception e) {
            //Just ignore
        }
        String numberToSearch = PhoneNumberHelper.cleanNumberToSearch(number);

        // Exact match on Phone.NUMBER, so a contact stored in another format is not found and
        // nombre stays empty, which becomes a null name for the web service.
        Cursor pCur = cr.query(
                Phone.CONTENT_URI,
                projection,
                Phone.NUMBER + "=?",
                new String[]{numberToSearch}, Phone.DISPLAY_NAME);
        String nombre ="";
        // Rows come sorted by display name and each one overwrites nombre, so with several
        // matching contacts the name that sorts last wins.
        if (pCur.moveToFirst()) {
            do {
                nombre = pCur.getString(2);

            } while (pCur.moveToNext());
        }
        pCur.close();

        //Checks which kind of call proceed
        if(isNumberAccesPredef()) {
            //Checks if multiple acces number ins checked
            CallBack.makeAccesNumberCall(toCall, getActivity());
        } else if(isCallBackAccesPredef() && isOnline()) {
            // ---> Checks if CallBack is checked

            String fromCall = SettingsHelper.getStringPreference(getActivity(), "phone_number", "");

            //Formating incoming call
            fromCall = fromCall.replace("+","");

            //Launch Call Back process
            CallBack.makeCallBackCall(
                    toCall, //Number to be called
                    fromCall, //Caller number
                    beeNumber, //Bee number
                    beePassword, //Bee number password
                    getActivity());

        } else if(service != null){
            // ---> Checks if direct call is checked
            //Check if call direcly
            WebServiceRequestCall.isOnline(
                    getActivity(), //Activity
                    service, //SipService
                    beeNumber, //User and
                    beePassword, //user password
                    toCall, //Number to be called
                    null, //URI to call (check webservice doc
                    //Add name if it exist
                    nombre.equals("")? null : nombre,
                    0); //Id if exist
        }  else if (!TextUtils.isEmpty(number)){
            // ---> Checks if makes call directly

            Intent it = new Intent(Intent.ACTION_CALL);
            //Formating incoming number
            number = SipUri.getCanonicalSipContact(number, false);

            // Uses the csip scheme with the canonical SIP contact; NEW_TASK is set, and acc_id is
            // added only when the history row supplied an account.
            it.setData(Uri.fromParts("csip", number, null));
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (accId != null) {
                it.putExtra("acc_id", accId);
            }
            startActivity(it);
        }
    }

    /**
     * Keeps service in step with the binding; between attach and connect, and after a disconnect,
     * service is null and placeCall skips the web-service route.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };

    /**
     * Changes the cursor depending on the selected option, creates database object and close it
     * @param tipo call type to show, -1 for all
     */
    public static void changeCursor(int tipo, Context context){
        // Opens the database, runs the filtered query, updates the delete item, swaps the adapter
        // cursor, then closes the handle. It needs beeztel_DB and mAdapter from onActivityCreated;
        // context is not used. Example: tipo CallLog.Calls.MISSED_TYPE (3) runs "SELECT * FROM
        // calllogs WHERE type = 3 ORDER BY date DESC LIMIT 0,40", the 40 newest missed calls.
        db = beeztel_DB.getWritableDatabase();
        // Stored before querying so later loader callbacks re-apply this filter.
        tipo_activo = tipo;

        if(tipo == -1) {
            // LIMIT 0,40 means offset 0 and at most 40 rows, newest first.
            c = db.rawQuery("SELECT * FROM calllogs ORDER BY date DESC "+
                    "LIMIT 0,40",null);
        } else {
            c = db.rawQuery("SELECT * FROM calllogs WHERE type = "+
                    tipo + " ORDER BY date DESC " +
                    "LIMIT 0,40",null);
        }
        //Oculta el menu de borrado si no hay llamadas
        if(delMenu != null){
            // A null cursor leaves the item visible; only a cursor with zero rows hides it.
            if(c != null && c.getCount() == 0)
                delMenu.setVisible(false);
            else
                delMenu.setVisible(true);
        }
        // Clears the adapter's loading state before the new rows are shown.
        mAdapter.setLoading(false);
        mAdapter.changeCursor(c);
        db.close();

    }

    @Override
    public void onDestroy() {
        // Either static may still be null if no query ran; the NullPointerException catch covers
        // that, and when c is null the db.close call is skipped as well.
        try {
            c.close();
            db.close();
        }catch(NullPointerException e) {
            System.out.println("Cursor o BBDD son null");
        }
        // Called after the close attempt so the fragment is torn down whether or not closing
        // succeeded.
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each button restyles itself as selected, then reloads with the matching CallLog.Calls
        // type, or -1 for all.
        switch (v.getId()) {
            case R.id.LY_todas_llamadas:
                opcion_activa(TODAS);
                changeCursor(-1, getActivity());
                break;
            case R.id.LY_salientes_llamadas:
                opcion_activa(SALIENTES);
                changeCursor(CallLog.Calls.OUTGOING_TYPE, getActivity());
                break;
            case R.id.LY_entrantes_llamadas:
                opcion_activa(ENTRANTES);
                changeCursor(CallLog.Calls.INCOMING_TYPE, getActivity());
                break;
            case R.id.LY_perdidas_llamadas:
                opcion_activa(PERDIDAS);
                changeCursor(CallLog.Calls.MISSED_TYPE, getActivity());
                break;
        }
    }
    /**
     * Put the background color to the item of our option and remove to the others.
     * Does not change the cursor.
     * @param activa
     */
    private void opcion_activa(int activa){

        // Highlights exactly one button: fluor_verde background, black text and a bottom margin of
        // 8; the other three get a transparent background, fluor_verde text and a bottom margin of
        // 0. Every branch also zeroes the left margin and keeps the top and right margins. An
        // index other than the four constants changes nothing.
        ViewGroup.MarginLayoutParams mpt_todas;
        ViewGroup.MarginLayoutParams mpt_entrantes;
        ViewGroup.MarginLayoutParams mpt_salientes;
        ViewGroup.MarginLayoutParams mpt_perdidas;

        switch (activa) {
            case TODAS:
                // ***********
                // TODAS
                // ***********
                mpt_todas = (ViewGroup.MarginLayoutParams) todas.getLayoutParams();
                mpt_todas.setMargins(0,mpt_todas.topMargin, mpt_todas.rightMargin,8);
                //Entrantes
                mpt_entrantes = (ViewGroup.MarginLayoutParams) entrantes.getLayoutParams();
                mpt_entrantes.setMargins(0,mpt_entrantes.topMargin,mpt_entrantes.rightMargin,0);
                //Salientes
                mpt_salientes = (ViewGroup.MarginLayoutParams) salientes.getLayoutParams();
                mpt_salientes.setMargins(0,mpt_salientes.topMargin,mpt_salientes.rightMargin,0);
                // Perdidas
                mpt_perdidas = (ViewGroup.MarginLayoutParams) perdidas.getLayoutParams();
                mpt_perdidas.setMargins(0,mpt_perdidas.topMargin,mpt_perdidas.rightMargin,0);


                // The edited params are set back on the view so it lays out again with the new
                // margins.
                todas.setLayoutParams(mpt_todas);
                todas.setBackgroundColor(getResources()
                        .getColor(R.color.fluor_verde));
                todas_text.setTextColor(Color.parseColor("#000000"));
                //Entrantes
                entrantes.setLayoutParams(mpt_entrantes);
                // "#00000000" has alpha 0, so the unselected button shows whatever lies behind it.
                entrantes.setBackgroundColor(Color.parseColor("#00000000"));
                entrantes_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                //Salientes
                salientes.setLayoutParams(mpt_salientes);
                salientes.setBackgroundColor(Color.parseColor("#00000000"));
                saliente_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                //Perdidas
                perdidas.setLayoutParams(mpt_perdidas);
                perdidas.setBackgroundColor(Color.parseColor("#00000000"));
                perdidas_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                break;
            case SALIENTES:
                // ***********
                // SALIENTES
                // ***********
                //TODAS
                mpt_todas = (ViewGroup.MarginLayoutParams) todas.getLayoutParams();
                mpt_todas.setMargins(0,mpt_todas.topMargin, mpt_todas.rightMargin,0);
                //Entrantes
                mpt_entrantes = (ViewGroup.MarginLayoutParams) entrantes.getLayoutParams();
                mpt_entrantes.setMargins(0,mpt_entrantes.topMargin,mpt_entrantes.rightMargin,0);
                //Salientes
                mpt_salientes = (ViewGroup.MarginLayoutParams) salientes.getLayoutParams();
                mpt_salientes.setMargins(0,mpt_salientes.topMargin,mpt_salientes.rightMargin,8);

                mpt_perdidas = (ViewGroup.MarginLayoutParams) perdidas.getLayoutParams();
                mpt_perdidas.setMargins(0,mpt_perdidas.topMargin,mpt_perdidas.rightMargin,0);

                //TODAS
                todas.setLayoutParams(mpt_todas);
                todas.setBackgroundColor(Color.parseColor("#00000000"));
                todas_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                //Entrantes
                entrantes.setLayoutParams(mpt_entrantes);
                entrantes.setBackgroundColor(Color.parseColor("#00000000"));
                entrantes_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                //Salientes
                salientes.setLayoutParams(mpt_salientes);
                salientes.setBackgroundColor(getResources()
                        .getColor(R.color.fluor_verde));
                saliente_text.setTextColor(Color.parseColor("#000000"));
                //Perdidas
                perdidas.setLayoutParams(mpt_perdidas);
                perdidas.setBackgroundColor(Color.parseColor("#00000000"));
                perdidas_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                break;

            case ENTRANTES:
                // ***********
                // ENTRANTES
                // ***********
                //Todas
                mpt_todas = (ViewGroup.MarginLayoutParams) todas.getLayoutParams();
                mpt_todas.setMargins(0,mpt_todas.topMargin, mpt_todas.rightMargin,0);
                //Entrantes
                mpt_entrantes = (ViewGroup.MarginLayoutParams) entrantes.getLayoutParams();
                mpt_entrantes.setMargins(0,mpt_entrantes.topMargin,mpt_entrantes.rightMargin,8);
                //Salientes
                mpt_salientes = (ViewGroup.MarginLayoutParams) salientes.getLayoutParams();
                mpt_salientes.setMargins(0,mpt_salientes.topMargin,mpt_salientes.rightMargin,0);
                //Perdidas
                mpt_perdidas = (ViewGroup.MarginLayoutParams) perdidas.getLayoutParams();
                mpt_perdidas.setMargins(0,mpt_perdidas.topMargin,mpt_perdidas.rightMargin,0);
                //TODAS
                todas.setLayoutParams(mpt_todas);
                todas.setBackgroundColor(Color.parseColor("#00000000"));
                todas_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                //Entrantes
                entrantes.setLayoutParams(mpt_entrantes);
                entrantes.setBackgroundColor(getResources()
                        .getColor(R.color.fluor_verde));
                entrantes_text.setTextColor(Color.parseColor("#000000"));
                //Salientes
                salientes.setLayoutParams(mpt_salientes);
                salientes.setBackgroundColor(Color.parseColor("#00000000"));
                saliente_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                //Perdidas
                perdidas.setLayoutParams(mpt_perdidas);
                perdidas.setBackgroundColor(Color.parseColor("#00000000"));
                perdidas_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                break;

            case PERDIDAS:
                // ***********
                // PERDIDAS
                // ***********
                //Todas
                mpt_todas = (ViewGroup.MarginLayoutParams) todas.getLayoutParams();
                mpt_todas.setMargins(0,mpt_todas.topMargin, mpt_todas.rightMargin,0);
                //Entrantes
                mpt_entrantes = (ViewGroup.MarginLayoutParams) entrantes.getLayoutParams();
                mpt_entrantes.setMargins(0,mpt_entrantes.topMargin,mpt_entrantes.rightMargin,0);
                //Salientes
                mpt_salientes = (ViewGroup.MarginLayoutParams) salientes.getLayoutParams();
                mpt_salientes.setMargins(0,mpt_salientes.topMargin,mpt_salientes.rightMargin,0);
                //Perdidas
                mpt_perdidas = (ViewGroup.MarginLayoutParams) perdidas.getLayoutParams();
                mpt_perdidas.setMargins(0,mpt_perdidas.topMargin,mpt_perdidas.rightMargin,8);
                //TODAS
                todas.setLayoutParams(mpt_todas);
                todas.setBackgroundColor(Color.parseColor("#00000000"));
                todas_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                //Entrantes
                entrantes.setLayoutParams(mpt_entrantes);
                entrantes.setBackgroundColor(Color.parseColor("#00000000"));
                entrantes_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                //Salientes
                salientes.setLayoutParams(mpt_salientes);
                salientes.setBackgroundColor(Color.parseColor("#00000000"));
                saliente_text.setTextColor(getResources()
                        .getColor(R.color.fluor_verde));
                //Perdidas
                perdidas.setLayoutParams(mpt_perdidas);
                perdidas.setBackgroundColor(getResources()
                        .getColor(R.color.fluor_verde));
                perdidas_text.setTextColor(Color.parseColor("#000000"));
                break;
        }
    }
}

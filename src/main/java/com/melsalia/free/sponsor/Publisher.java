/*
 * Shows a full-screen web view of an offer panel whose address is built from the APPLICATION_ID
 * manifest meta-data, a device id, the default locale's country, device and OS details and the
 * screen size, plus an optional trackId from the launching intent. These values live in static
 * fields filled by initData, which onCreate and the static offersAvailable both call before getUrl
 * formats them. Pages open inside the app except links marked for an external browser, and load
 * errors or a missing connection lead to a retry dialog. offersAvailable and its threaded wrapper
 * request the same address to learn whether offers exist.
 */
package com.melsalia.free.sponsor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Publisher extends Activity {
	private static final String TAG = "[CPI] Publisher";
	private static final int RETRY_DIALOG = 1;
	private static final String TRY_AGAIN_STRING = "Service unavailable. Try again?";
	private static final String OS_NAME = "Android";
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int WAIT_TIMEOUT = 10000;
	/**
	 * Marks an offer details page; shouldOverrideUrlLoading sets isOfferLink when a followed link
	 * contains it, and onKeyDown checks it before stepping back.
	 */
	private static final String OFFER_URL = "network-node/offer-details";
	/**
	 * A followed link containing this marker is handed to an outside browser through ACTION_VIEW
	 * instead of loading in the web view.
	 */
	private static final String EXTERNAL_BROWSER_WORD = "#openextwin";

	public static final String SDK_VERSION = "1.4";
	/**
	 * Eight %s slots filled in order by getUrl: app id, device id, country, SDK version, device
	 * name, OS name, API level and density.
	 */
	public static final String SERVER_URL = "http://panel.gwallet.com/network-node/impression?appId=%s&userId=%s&panelId=10&countryCode=%s&sdk=%s&deviceName=%s&osName=%s&osVersion=%s&screenDensity=%s";
	/**
	 * Static, so values persist across instances and are shared with offersAvailable; a field that
	 * an early return in initData leaves unset keeps its earlier value, and String.format writes a
	 * null one as "null".
	 */
	private static String applicationId;
	private static String deviceId;
	private static String countryCode;
	/**
	 * Filled as width, "x", height in pixels, e.g. 720 and 1280 give "720x1280"; empty until a
	 * display is measured.
	 */
	private static String density = "";
	/**
	 * Set by each onCreate from the intent and cleared by offersAvailable; when null, getUrl adds
	 * no trackId parameter.
	 */
	private static String trackId;

	private boolean isOfferLink;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler();

	private ExtendedWebView webView;
	private ProgressBar progress;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static fields must be filled before getUrl runs at the end of this method.
		initData(getApplicationContext());

		Bundle bundle = getIntent().getExtras();
		// The extra is trimmed and lowercased, so " ABC " becomes "abc"; a missing or blank value
		// leaves trackId null.
		if ((bundle != null) && (bundle.getString("trackId") != null)) {
			String trId = bundle.getString("trackId").trim().toLowerCase();
			if (!trId.equals("")) {
				trackId = trId;
			} else {
				trackId = null;
			}
		} else {
			trackId = null;
		}

		// Window features must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		RelativeLayout root = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootWebViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		// Added to the root through getLayout, because init already placed this view inside its
		// own frame tree.
		ExtendedWebView webView = new ExtendedWebView(this);
		webView.setWebViewClient(new CPIWebViewClient());
		this.webView = webView;
		root.addView(webView.getLayout(), rootWebViewParams);

		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Centered above the web view; the client's page start and finish callbacks show and hide
		// it.
		ProgressBar progress = new ProgressBar(this);
		this.progress = progress;
		root.addView(progress, progressParams);
		setContentView(root);

		// Without a connection nothing loads, and the retry dialog offers another check.
		if (checkInternetConnection()) {
			webView.loadUrl(getUrl());
		} else {
			showDialog(RETRY_DIALOG);
		}
	}

	private void showProgress() {
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress() {
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns early, leaving the later fields as they were, when the APPLICATION_ID meta-data is
	 * null or empty, when the package lookup throws, or when no device id is found. deviceId is
	 * looked up only while it is still null, so a found id is kept for the rest of the process.
	 */
	private static void initData(Context context) {
		PackageManager manager = context.getPackageManager();
		try {
			ApplicationInfo appInfo = manager.getApplicationInfo(
					context.getPackageName(),
					PackageManager.GET_META_DATA);

			if (appInfo != null && appInfo.metaData != null) {
				String metaDataApplicationId = appInfo.metaData
						.getString("APPLICATION_ID");
				if (metaDataApplicationId == null
						|| metaDataApplicationId.equals("")) {
					return;
				} else {
					applicationId = metaDataApplicationId.trim();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Init data error: " + e.getMessage()); 
			return;
		}

		if (deviceId == null) {
			TelephonyManager telManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telManager != null) {
				deviceId = telManager.getDeviceId();				
			}
			// Telephony ids that are empty, "0" or fifteen zeros count as absent, and the secure
			// ANDROID_ID is tried instead.
			if (deviceId != null
					&& (deviceId.length() == 0 || deviceId.equals("0") || deviceId
							.equals("000000000000000"))) {
				deviceId = null;
			}
			if (deviceId == null) {
				deviceId = android.provider.Settings.Secure.getString(
						context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);
			}
			if (deviceId == null) {
				Log.e(TAG, "Init data error: deviceId is NULL");
				return;
			}
		}

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			if (metrics != null) {
				density = new StringBuilder().append(metrics.widthPixels)
						.append("x").append(metrics.heightPixels).toString();
			}
		}

		// The default locale's country, which may be an empty string.
		countryCode = Locale.getDefault().getCountry();
	}

	/**
	 * Appends "&trackId=" plus the id only when trackId is set; e.g. trackId "abc" adds
	 * "&trackId=abc" after the formatted address.
	 */
	private static String getUrl() {
		StringBuilder sb = new StringBuilder(String.format(
				SERVER_URL, applicationId, deviceId, countryCode, SDK_VERSION,
				Build.DEVICE, OS_NAME, Build.VERSION.SDK_INT, density));

		sb.append(trackId == null ? "" : "&trackId=" + trackId);

		return sb.toString();
	}

	/**
	 * Back steps back in the web view only when the last followed link was an offer details page
	 * and the current page is such a page; the flag is then cleared, so the next Back falls
	 * through to the default handling, which closes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			String currentUrl = webView.getUrl();
			if (isOfferLink) {
				if (currentUrl != null && currentUrl.contains(OFFER_URL)) {
					isOfferLink = false;
					webView.goBack();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// With the references cleared, the retry dialog skips reloading and the progress helpers
		// do nothing.
		super.onDestroy();
		webView = null;
		progress = null;
	}

	/**
	 * Builds the retry dialog shown through showDialog(RETRY_DIALOG); it cannot be dismissed with
	 * Back, and other ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == RETRY_DIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(TRY_AGAIN_STRING)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (webView != null) {
										dialog.cancel();
										if (checkInternetConnection()) {
											webView.loadUrl(getUrl());
										} else {
											// Still offline: showDialog is posted to the handler,
											// so it runs on a later pass of the UI loop after this
											// click handler returns.
											handler.post(new Runnable() {
												public void run() {
													showDialog(RETRY_DIALOG);
												}
											});
										}
									}
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								// Declining closes the activity.
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									finish();
								}
							});
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Requires an active network that is both available and connected; a network that is only
	 * connecting fails this check.
	 */
	private boolean checkInternetConnection() {
		ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectionManager.getActiveNetworkInfo();
		return (info != null && info.isAvailable() && info.isConnected());
	}

	/**
	 * Drives the progress spinner, the retry dialog on load errors, and where followed links open.
	 */
	private class CPIWebViewClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (errorCode != ERROR_CONNECT) { // connection errors (-6) are ignored here
				// Other errors blank the page before the retry dialog appears; the
				// NullPointerException catch covers webView already cleared by onDestroy.
				hideProgress();
				try {
					webView.loadUrl("about:blank");
					showDialog(RETRY_DIALOG);
				} catch (NullPointerException e) {
				}
			}
		}

		/**
		 * Always returns true, so the web view never loads a followed link by itself: marked links
		 * go to an outside browser, and all others are loaded explicitly. Offer details links also
		 * set isOfferLink first.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if ((url != null) && (url.contains(OFFER_URL))) {
				isOfferLink = true;
			}

			if ((url != null) && (url.contains(EXTERNAL_BROWSER_WORD))) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(browserIntent);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			hideProgress();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgress();
		}
	}

	/**
	 * Nests the web view in frames: mainLayout holds browserFrameLayout, which stacks contentView,
	 * holding this view, under customViewLayout, a hidden layer for fullscreen content from the
	 * chrome client.
	 */
	public class ExtendedWebView extends WebView {

		private void init(Context context) {

			mainLayout = new FrameLayout(context);

			browserFrameLayout = new FrameLayout(context);

			contentView = new FrameLayout(context);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			browserFrameLayout.addView(contentView, params);

			customViewLayout = new FrameLayout(context);

			customViewLayout.setVisibility(View.GONE);

			FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			browserFrameLayout.addView(customViewLayout, coverParams);

			FrameLayout.LayoutParams mainParams =
				new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			mainLayout.addView(browserFrameLayout, mainParams);

			webChromeClinet = new MyWebChromeClient();

			setWebChromeClient(webChromeClinet);

			// Configure the webview

			WebSettings s = getSettings();

			s.setBuiltInZoomControls(true);

			s.setUseWideViewPort(true);

			s.setLoadWithOverviewMode(true);

			s.setSavePassword(true);

			s.setSaveFormData(true);

			s.setJavaScriptEnabled(true);

			s.setPluginsEnabled(true);

			// Places this view in contentView during construction, so it is already in
			// mainLayout's tree when getLayout is called.
			contentView.addView(this);

			setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
		}

		public ExtendedWebView(Context context) {

			super(context);

			init(context);

		}

		public FrameLayout getLayout() {
			return mainLayout;
		}

		/**
		 * True while a fullscreen custom view from the chrome client is shown.
		 */
		public boolean inCustomView() {

			return (customView != null);

		}

		/**
		 * The chrome client returns at once when no custom view is shown.
		 */
		public void hideCustomView() {

			webChromeClinet.onHideCustomView();

		}

		private FrameLayout mainLayout;

		private FrameLayout browserFrameLayout;

		private FrameLayout contentView;

		private FrameLayout customViewLayout;

		/**
		 * Set only by onShowCustomView and cleared by onHideCustomView; non-null means the custom
		 * layer is in use.
		 */
		private View customView;

		private WebChromeClient.CustomViewCallback webChromeClientCallback;

		private MyWebChromeClient webChromeClinet;

		private class MyWebChromeClient extends WebChromeClient {
			private Bitmap mDefaultVideoPoster;
			private ExtendedWebView webView;
			
			/**
			 * Hides the web view, then shows the supplied view in customViewLayout and keeps its
			 * callback; if a custom view is already showing, the new one is ended at once through
			 * its callback.
			 */
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				ExtendedWebView.this.setVisibility(View.GONE);

				// if a view already exists then immediately terminate the new one
				if (customView != null) {
					callback.onCustomViewHidden();
					return;
				}

				customViewLayout.addView(view);
				customView = view;
				webChromeClientCallback = callback;
				customViewLayout.setVisibility(View.VISIBLE);
			}

			/**
			 * Undoes onShowCustomView: removes the view, hides the layer, notifies the saved
			 * callback and shows the web view again; returns at once when nothing is shown.
			 */
			@Override
			public void onHideCustomView() {

				if (customView == null)
					return;

				customView.setVisibility(View.GONE);

				// Remove the custom view from its container.
				customViewLayout.removeView(customView);
				customView = null;
				customViewLayout.setVisibility(View.GONE);

				webChromeClientCallback.onCustomViewHidden();

				ExtendedWebView.this.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Called by offersAvailableAsync on its worker thread, not on the UI thread.
	 */
	public interface PublisherListener {
		public void isOffersAvailable(boolean isOffersAvailable);
	}

	/**
	 * Sends GET requests to the panel address with no trackId, which also clears trackId for every
	 * other user of the static field. HTTP 200 returns true and 206 returns false; any other code
	 * or an exception counts as a failed attempt, and after three failures the result is false. It
	 * blocks on network I/O, so it belongs off the main thread.
	 */
	public static boolean offersAvailable(Context context) {
		int connCount = 0;
		trackId = null;
		initData(context);

		while (connCount < 3) {
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(getUrl());
				urlConnection = (HttpURLConnection) url
						.openConnection();
				// Each attempt can wait ten seconds to connect and ten to read, so three failed
				// attempts can take about a minute.
				urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
				urlConnection.setReadTimeout(CONNECTION_TIMEOUT);
				urlConnection.setRequestMethod("GET");
				int responseCode = urlConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					return true;
				} else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
					return false;
				} else {
					connCount++;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception: " + e.getMessage());
				connCount++;
			} finally {
				// Releases the connection after every attempt, including attempts that return from
				// inside the try.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

		}

		return false;
	}

	/**
	 * Runs offersAvailable on a new thread and passes its result to the listener on that thread; a
	 * null listener means no thread is started.
	 */
	public static void offersAvailableAsync(final Context context, final PublisherListener listener) {
		if (listener == null) { return; }

		new Thread() {
			@Override
			public void run() {
				boolean result = offersAvailable(context);
				listener.isOffersAvailable(result);
			}
		}.start();
	}
}

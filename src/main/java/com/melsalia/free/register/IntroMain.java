package com.melsalia.free.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;

/**
 * First screen of the registration: it presents the app and leads to the phone number screen.
 */
public class IntroMain extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro);

		Button buttonContinue = (Button) findViewById(R.id.intro_button_continue);
		buttonContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(IntroMain.this, PhoneVerificationSet.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration is done once the account is stored: the intro closes like the other
		// registration screens.
		if (SettingsHelper.getStringPreference(this, "bee_number", "").length() != 0
				&& SettingsHelper.getStringPreference(this, "bee_password", "").length() != 0) {
			finish();
		}
	}

	/**
	 * The connection type sent to the web service as t_con: "WIFI", the mobile network's type
	 * name (e.g. "LTE"), or "No_type" without a connection.
	 */
	public static String getTypeOfNetwork(Context context) {
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					return "WIFI";
				}
				String subtype = networkInfo.getSubtypeName();
				return (subtype != null && subtype.length() > 0) ? subtype : networkInfo.getTypeName();
			}
		}
		return "No_type";
	}
}

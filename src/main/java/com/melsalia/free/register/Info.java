/*
 * On start it reads the stored bee number and password and sends them with this activity to
 * getUserID; the begin button then opens SipHome.
 */
package com.melsalia.free.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.ui.SipHome;

/**
 * Welcome screen after a successful verification: it fetches the account's user id and leads into
 * the main screen.
 */
public class Info extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features before setContentView, so this call must stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);

		String beeNumber = SettingsHelper.getStringPreference(this, "bee_number", "");
		String beePassword = SettingsHelper.getStringPreference(this, "bee_password", "");
		WebServiceRequestHelper.getUserID(getApplicationContext(), beeNumber, beePassword, this);

		Button buttonBegin = (Button) findViewById(R.id.welcome_beeztel);
		buttonBegin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Info.this, SipHome.class));
				// Finishing takes the welcome screen off the back stack, so back from SipHome does
				// not return here.
				finish();
			}
		});
	}
}

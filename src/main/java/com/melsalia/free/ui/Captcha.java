/*
 * Shows a captcha image requested for the user's stored phone number and email. The image view is
 * hidden and handed with the progress bar to WebServiceRequestHelper, which performs the request.
 */
package com.melsalia.free.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;

public class Captcha extends Activity {

	private Activity activity;
	private ImageView imageCaptcha;
	private EditText editCaptcha;
	private Button buttonCaptcha;
	private ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.captcha);

		imageCaptcha = (ImageView) findViewById(R.id.imageCaptcha);
		progressBar = (ProgressBar) findViewById(R.id.progressCaptcha);
		editCaptcha = (EditText) findViewById(R.id.editCaptcha);

		String fullPhoneNumber = SettingsHelper.getStringPreference(activity, "phone_number", "");
		String email = SettingsHelper.getStringPreference(activity, "email", "");

		// Every "+" is removed, not only a leading one: "+12345" is sent as "12345".
		fullPhoneNumber = fullPhoneNumber.replace("+", "");

		imageCaptcha.setVisibility(View.INVISIBLE);
		WebServiceRequestHelper.getCaptchaImage(activity, fullPhoneNumber, email, imageCaptcha, progressBar);
	}

}

/*
 * Shows a full-screen loading dialog with an optional bold message taken from the launching intent
 * and a frame animation on the image. Each time the activity starts, it arms a short countdown.
 * When the countdown ends, it broadcasts a registration-changed intent and closes itself. The
 * timer is held in one field so that restarting or destroying the activity cancels the pending
 * countdown.
 */
package com.melsalia.free.ui.dialpad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalia.free.R;

public class AlertLoadingMessage extends Activity{

	private CountDownTimer timerToFinish;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_progress_alert);
		Intent aux = getIntent();
		TextView textinfo = (TextView) findViewById(R.id.infoTextViewLoadingContact);
		// The extra is wrapped in bold tags and parsed as HTML, so any markup inside the message
		// is rendered too. Without the extra, the layout's own text stays.
		if(aux != null && aux.getStringExtra("messageText") != null){
			textinfo.setText(Html.fromHtml("<b>"+aux.getStringExtra("messageText")+"</b>"));
		}
		
		final ImageView imgView = (ImageView) findViewById(R.id.beeFlyingLoad);
        // The animation is started from a posted runnable so it runs once the view is laid out.
        // The cast assumes the image's background is an AnimationDrawable.
        imgView.post(new Runnable() {
          public void run() {
            AnimationDrawable frameAnimation =
                (AnimationDrawable) imgView.getBackground();
            frameAnimation.start();
          }
        });
	}

	@Override
	protected void onStart() {
		super.onStart();
		// timer que al terminar avisa del cambio de registro y cierra la ventana.
		if (timerToFinish != null){
			timerToFinish.cancel();
		}
		// 20000-16000 gives a 4000 ms countdown with 1000 ms ticks, which are ignored.
		timerToFinish = new CountDownTimer(20000-16000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				sendBroadcast(new Intent("com.melsalia.free.service.REGISTRATION_CHANGED"));
				timerToFinish = null;
				finish();
			}
		}.start();		
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timerToFinish != null){
			timerToFinish.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

}

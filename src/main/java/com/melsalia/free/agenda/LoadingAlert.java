package com.melsalia.free.agenda;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalia.free.R;

/**This class is used to shown the Loading_contact_phone banner
 *
 */
public class LoadingAlert extends Activity {
	//receiver that closes this activity on the finish broadcast
    private BroadcastReceiver regStateReceiver = new BroadcastReceiver() {

        // Closes the banner when the contact load broadcasts that it is finished.
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading_progress_alert);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(regStateReceiver, new IntentFilter("com.melsalia.contactphone.finish"));
		//check if we have comming from another intent with the extra "isSecondTime", in that case we change the text
		Intent intent=getIntent();
		if(intent!=null){
			// Only the text changes on a second load; the layout stays the same.
			boolean seconds_time=intent.getBooleanExtra("isSecondTime", false);
			if(seconds_time){
				TextView infoTextView= (TextView) findViewById(R.id.infoTextViewLoadingContact);
	            infoTextView.setText(R.string.loading_contact_phone_2);
			}
		}
		 //Get the imageView and cast it to AnimationDrawable
        final ImageView imgView = (ImageView) findViewById(R.id.beeFlyingLoad);
        // Deferred until the view is attached, because an AnimationDrawable started during
        // onCreate may not run.
        imgView.post(new Runnable() {
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) imgView.getBackground();
                frameAnimation.start();
            }
        });
		
	 }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        if (regStateReceiver != null) {
            unregisterReceiver(regStateReceiver);
        }
    }	
	 @Override
	    public void onBackPressed() {
	        super.onBackPressed();
	        finish();
	    }
}

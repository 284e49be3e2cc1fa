package com.melsalia.free.ui.calllog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The call details on their own screen (one pane): CallLogDetailsFragment, given this intent's
 * extras ("EXTRA_CALL_LOG_IDS") as its arguments.
 */
public class CallLogDetailsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			CallLogDetailsFragment details = new CallLogDetailsFragment();
			details.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
		}
	}
}

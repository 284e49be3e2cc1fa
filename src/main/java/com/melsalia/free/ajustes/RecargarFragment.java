package com.melsalia.free.ajustes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;

public class RecargarFragment extends Fragment {
		
	private static View rootView;
	private LayoutInflater layoutInflater;
	private Activity activity;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		activity = getActivity();
        layoutInflater = inflater;
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view to the container itself.
        rootView = layoutInflater.inflate(R.layout.credito_gratis, container,false);
		// The promo from banner.php and the free minutes left from fm.php.
		WebServiceRequestHelper.getPromo(activity, (TextView) rootView.findViewById(R.id.textPromo),
				(ProgressBar) rootView.findViewById(R.id.loading_indicator));
		WebServiceRequestHelper.getFreeMinutes(SettingsHelper.getStringPreference(activity, "bee_number", ""),
				SettingsHelper.getStringPreference(activity, "bee_password", ""), null,
				(TextView) rootView.findViewById(R.id.TV_free_minutes_show), getString(R.string.free_minutes_left_text));
		return rootView;
	}
}

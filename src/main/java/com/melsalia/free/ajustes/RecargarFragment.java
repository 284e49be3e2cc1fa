/*
 * Builds the free-credit screen by inflating the credito_gratis layout and asking
 * WebServiceRequestHelper to fill in the promo text and the free-minutes count. It then routes
 * clicks on five rows to this fragment's onClick, which starts one sponsor activity or the Agenda.
 * The account number and password come from stored preferences.
 */
package com.melsalia.free.ajustes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsalia.free.R;
import com.melsalia.free.contactos.Agenda;
import com.melsalia.free.mobile.SettingsHelper;
import com.melsalia.free.mobile.WebServiceRequestHelper;
import com.melsalia.free.sponsor.Aarki;
import com.melsalia.free.sponsor.Flurry;
import com.melsalia.free.sponsor.Metaps;
import com.melsalia.free.sponsor.SponsorActivity;

public class RecargarFragment extends Fragment implements View.OnClickListener {
		
	private View rootView;
	private LayoutInflater layoutInflater;
	private Activity activity;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		// The activity is cached here so that onClick can build its intents later without fetching
		// it again.
		activity = getActivity();
        layoutInflater = inflater;
        rootView = layoutInflater.inflate(R.layout.credito_gratis, container,false);
		// The promo from banner.php and the free minutes left from fm.php.
		WebServiceRequestHelper.getPromo(activity, (TextView) rootView.findViewById(R.id.textPromo),
				(ProgressBar) rootView.findViewById(R.id.loading_indicator));
		// Credentials default to empty strings when no account is stored; the count is written
		// into TV_free_minutes_show alongside the free_minutes_left_text label.
		WebServiceRequestHelper.getFreeMinutes(SettingsHelper.getStringPreference(activity, "bee_number", ""),
				SettingsHelper.getStringPreference(activity, "bee_password", ""), null,
				(TextView) rootView.findViewById(R.id.TV_free_minutes_show), getString(R.string.free_minutes_left_text));
		// Every listed row shares this one listener, so a new row needs both an id here and a case
		// in onClick.
		for (int row : new int[] { R.id.LY_sponsorpay, R.id.LY_aarki, R.id.LY_metaps, R.id.LY_flurry, R.id.invita_amigos_layout }) {
			rootView.findViewById(row).setOnClickListener(this);
		}
		return rootView;
	}

	/** Each offer row opens its sponsor's screen; the invite row opens the Agenda to invite friends. */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.LY_sponsorpay:
			startActivity(new Intent(activity, SponsorActivity.class));
			break;
		case R.id.LY_aarki:
			startActivity(new Intent(activity, Aarki.class));
			break;
		case R.id.LY_metaps:
			startActivity(new Intent(activity, Metaps.class));
			break;
		case R.id.LY_flurry:
			startActivity(new Intent(activity, Flurry.class));
			break;
		case R.id.invita_amigos_layout:
			// The boolean extra "invitar" is the only difference from a plain Agenda launch.
			startActivity(new Intent(activity, Agenda.class).putExtra("invitar", true));
			break;
		default:
			break;
		}
	}
}

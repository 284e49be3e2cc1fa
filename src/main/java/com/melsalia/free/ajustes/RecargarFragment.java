package com.melsalia.free.ajustes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsalia.free.R;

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
		return rootView;
	}
}

package com.melsalia.free.ui.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class AccountEditFragment extends Fragment {
	
	/**
	 * Create a new fragment
	 * @return the fragment
	 */
	public static AccountEditFragment newInstance(long profileId){
		AccountEditFragment f = new AccountEditFragment();
		// The fragment always gets an empty arguments bundle attached.
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

}

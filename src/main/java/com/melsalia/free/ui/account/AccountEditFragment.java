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
		// The profile id goes to the fragment in its arguments bundle.
		Bundle b = new Bundle();
		b.putLong("acc_id", profileId);
		f.setArguments(b);
		return f;
	}

}

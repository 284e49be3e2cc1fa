/*
 * A four-tab bar that inflates menu_simulado into itself; tapping a tab finishes the Activity
 * registered through setActivity and passes SipHome the tab index, 0 to 3 in the order dialer,
 * history, chat, settings. Because that Activity is held in a static field, setActivity must be
 * called before any tab is tapped.
 */
package com.melsalia.free.contactos;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melsalia.free.R;
import com.melsalia.free.ui.SipHome;

public class Menu_simulado  extends LinearLayout implements View.OnClickListener{
	
	
	LinearLayout TAB_dialer,TAB_historial,TAB_sms,TAB_cuenta;
	/**
	 * Static, so every instance shares the Activity from the most recent setActivity call.
	 */
	private static Activity activity;
	public Menu_simulado(Context context, AttributeSet attrs) {
		super(context,attrs);

		 LayoutInflater.from(context).inflate(R.layout.menu_simulado,this,true);
		 
		 TAB_dialer=(LinearLayout)findViewById(R.id.MS_tab_dialer);
		 TAB_dialer.setOnClickListener(this);
		 TAB_historial=(LinearLayout)findViewById(R.id.MS_tab_historial);
		 TAB_historial.setOnClickListener(this);
		 TAB_sms=(LinearLayout)findViewById(R.id.MS_tab_chat);
		 TAB_sms.setOnClickListener(this);
		 TAB_cuenta=(LinearLayout)findViewById(R.id.MS_tab_ajustes);
		 TAB_cuenta.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.MS_tab_dialer:
			activity.finish();
			SipHome.setTab(0);
			break;
		case R.id.MS_tab_historial:
			activity.finish();
			SipHome.setTab(1);
			break;
		case R.id.MS_tab_chat:
			activity.finish();
			SipHome.setTab(2);
			break;
		case R.id.MS_tab_ajustes:
			activity.finish();
			SipHome.setTab(3);
			break;
		
		
		default:
			break;
		}
		
	}
	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		Menu_simulado.activity = activity;
	}
}

package com.melsalia.free.ui.prefs;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateFormat;
import android.widget.ListView;

import com.melsalia.free.R;
import com.melsalia.free.api.SipManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * The call history, newest first: a title row for each day, then that day's calls with the
 * contact's name and the number.
 */
public class PrefsFast extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fast_settings);
		ListView historial = (ListView) findViewById(R.id.LV_historial_call);
		historial.setAdapter(new CallLogHistoryAdapter(this, loadHistorial(), false));
	}

	private ArrayList<CallLogData> loadHistorial() {
		ArrayList<CallLogData> datos = new ArrayList<CallLogData>();
		Cursor c = getContentResolver().query(SipManager.CALLLOG_URI,
				new String[] { CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls.DATE },
				null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		if (c == null) {
			return datos;
		}
		java.text.DateFormat formato = DateFormat.getDateFormat(this);
		String dia = null;
		while (c.moveToNext()) {
			String fecha = formato.format(new Date(c.getLong(2)));
			if (!fecha.equals(dia)) {
				// The adapter shows a row named "titleType" as a heading.
				datos.add(new CallLogData("titleType", fecha));
				dia = fecha;
			}
			// Without a cached name the number stands in for it.
			String numero = c.getString(1);
			String nombre = c.getString(0);
			datos.add(new CallLogData(nombre != null ? nombre : numero, numero));
		}
		c.close();
		return datos;
	}
}

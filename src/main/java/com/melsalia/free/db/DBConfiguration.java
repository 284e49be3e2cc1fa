package com.melsalia.free.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsalia.free.callBack.NumAccesData;

import java.util.ArrayList;

/**
 * The access numbers, one row per number: its country name, which starts with the two-letter ISO
 * code ("ESMadrid"), and the number to dial.
 */
public class DBConfiguration extends SQLiteOpenHelper {
	private static final String TABLE = "num_acceso";

	/** Used until the server sends its list. */
	private static final String[][] DEFAULT_NUMBERS = {
			{ "ESMadrid", "+34910000000" },
			{ "ESBarcelona", "+34930000000" },
			{ "GB", "+442000000000" } };

	public DBConfiguration(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pais TEXT, numero TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void removeDataFromTable() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	/**
	 * Each entry is a country name and a number as two SQL string literals, "'ESMadrid','+34...'".
	 * Entries that aren't two literals are skipped.
	 */
	public void saveInfoFromServer(ArrayList<String> values) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (String tuple : values) {
				ArrayList<String> fields = readLiterals(tuple);
				if (fields.size() == 2) {
					insert(db, fields.get(0), fields.get(1));
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void setDefaultListNumAccesProvider() {
		SQLiteDatabase db = getWritableDatabase();
		for (String[] row : DEFAULT_NUMBERS) {
			insert(db, row[0], row[1]);
		}
	}

	/** The numbers of the country with this ISO code, e.g. "ES". */
	public ArrayList<NumAccesData> getNumAccesFromDataBase(String iso) {
		ArrayList<NumAccesData> result = new ArrayList<NumAccesData>();
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "pais", "numero" },
				"substr(pais, 1, 2) = ?", new String[] { iso }, null, null, "_id");
		while (c.moveToNext()) {
			result.add(new NumAccesData(c.getString(0), c.getString(1)));
		}
		c.close();
		return result;
	}

	/** The number saved under this full country name, or "" when there is none. */
	public String getSimpleNumAccesFromDataBase(String countryName) {
		String number = "";
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "numero" }, "pais = ?",
				new String[] { countryName }, null, null, "_id", "1");
		if (c.moveToFirst()) {
			number = c.getString(0);
		}
		c.close();
		return number;
	}

	private static void insert(SQLiteDatabase db, String country, String number) {
		ContentValues cv = new ContentValues();
		cv.put("pais", country);
		cv.put("numero", number);
		db.insert(TABLE, null, cv);
	}

	/** The values of the quoted literals in s; a doubled quote inside one stands for a quote. */
	private static ArrayList<String> readLiterals(String s) {
		ArrayList<String> literals = new ArrayList<String>();
		StringBuilder literal = null;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (literal == null) {
				if (ch == '\'') {
					literal = new StringBuilder();
				}
			} else if (ch != '\'') {
				literal.append(ch);
			} else if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
				literal.append(ch);
				i++;
			} else {
				literals.add(literal.toString());
				literal = null;
			}
		}
		return literals;
	}
}

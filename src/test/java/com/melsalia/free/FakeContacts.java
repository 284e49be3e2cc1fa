/*
 * A test content provider, registered under the contacts authority, that keeps one static list of
 * phone rows and one of e-mail rows. install empties both and registers the provider, add appends
 * a person's rows, and query picks rows by the URI's path. Every row has the same eight columns,
 * so each cursor carries them whatever projection the caller asks for. Inserts, updates and
 * deletes change nothing.
 */
package com.melsalia.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's address book, which Robolectric lacks: people with numbers and an e-mail, served
 * through the ContactsContract URIs the app queries.
 */
public class FakeContacts extends ContentProvider {
    private static final String[] COLUMNS = { "_id", "contact_id", "display_name", "data1", "starred", "photo_id", "lookup", "number" };
    /**
     * Static, so rows added by a test reach the provider instance that Robolectric creates;
     * install runs first in each test because it clears them.
     */
    private static final List<Object[]> phones = new ArrayList<Object[]>();
    private static final List<Object[]> emails = new ArrayList<Object[]>();

    /** Replaces the address book with none and installs it. */
    public static void install() {
        phones.clear();
        emails.clear();
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    public static void add(long id, String name, String email, String... numbers) {
        for (String number : numbers) {
            // One row per number, with _id counting from 1 across all people: add(5, "Ana", null,
            // "600", "700") gives ids 1 and 2, both with contact_id 5 and lookup "key5".
            phones.add(new Object[] { phones.size() + 1, id, name, number, 0, null, "key" + id, number });
        }
        if (email != null) {
            // An e-mail row holds the address in data1 and leaves number null.
            emails.add(new Object[] { emails.size() + 1, id, name, email, 0, null, "key" + id, null });
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        String path = uri.getPath();
        if (path.startsWith("/data/phones")) {
            for (Object[] row : phones) {
                cursor.addRow(row);
            }
        } else if (path.startsWith("/data/emails")) {
            for (Object[] row : emails) {
                cursor.addRow(row);
            }
        } else if (path.startsWith("/phone_lookup/")) {
            String number = uri.getLastPathSegment();
            for (Object[] row : phones) {
                // Matches when either number ends with the other, so looking up 34611111111 finds
                // a stored 611111111, and the other way round.
                if (number.endsWith((String) row[3]) || ((String) row[3]).endsWith(number)) {
                    cursor.addRow(row);
                }
            }
        }
        // Any other path gets a cursor with the columns and no rows.
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

package com.melsalia.free.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract.Contacts;
import android.widget.ImageView;

import com.melsalia.free.agenda.BuildContactPhone;
import com.melsalia.free.models.CallerInfo;


/**
 * Puts a contact's photo in an ImageView, read off the UI thread.
 */
public class ContactsAsyncHelper {

	/**
	 * Shows the default image at once, then the contact's photo when it has one. The view's tag
	 * holds the contact asked for last, so a recycled row doesn't get an older answer.
	 */
	public static void updateImageViewWithContactPhotoAsync(final Context context, final ImageView imageView,
			CallerInfo ci, int defaultResId) {
		imageView.setImageResource(defaultResId);
		if (ci == null || ci.personId <= 0) {
			imageView.setTag(null);
			return;
		}
		final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, ci.personId);
		imageView.setTag(contactUri);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return BuildContactPhone.loadContactPhoto(context.getContentResolver(), ci.personId);
			}

			@Override
			protected void onPostExecute(Bitmap photo) {
				if (photo != null && contactUri.equals(imageView.getTag())) {
					imageView.setImageBitmap(photo);
				}
			}
		}.execute();
	}
}

// Plain stand-in for the aFileChooser library (no registry serves it), written from its callers
// in this app; it is not the library's code and holds only what ReportActivity uses.
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Intent asking any app for a file of any type that can be opened.
	 */
	public static Intent createGetContentIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		return intent;
	}

	/**
	 * Local file path of the uri: the path itself for file: uris, the _data column for content:
	 * uris, null when there is none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		// Only the _data column is read here, unlike the library's getPath, which also resolves
		// document-provider uris (external storage, downloads, media) on newer Android versions.
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
			String[] projection = {MediaStore.MediaColumns.DATA};
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (index >= 0) {
						return cursor.getString(index);
					}
				}
			} catch (Exception e) {
				// A provider without a _data column or that refuses the query gives no path.
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return null;
	}
}

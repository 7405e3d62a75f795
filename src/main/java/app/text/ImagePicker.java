/*
 * Starts the system document picker for any image type and decodes a chosen Uri into a Bitmap
 * through its file descriptor. Each failure is shown to the user as a message, and the caller gets
 * null instead of an exception.
 */
package app.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.MessageUtils;

import java.io.FileDescriptor;
import java.io.IOException;

public class ImagePicker {

	public void pickImage(Activity activity) {
		launchPicker(activity);
	}

	// Decode bitmap safely
	public Bitmap loadBitmap(Activity activity, Uri uri) {
		return decodeSafely(activity, uri);
	}

	private Bitmap decodeSafely(Activity activity, Uri uri) {
		try {
			return decodeOrNull(activity, uri);
		} catch (Exception e) {
			MessageUtils.showMessage(activity, e.getLocalizedMessage());
			return null;
		}
	}

	// Launch area

	private void launchPicker(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// Request code 101 marks the picked image in the activity's onActivityResult.
		activity.startActivityForResult(intent, 101);
	}

	// Decoder area

	private Bitmap decodeOrNull(Activity activity, Uri uri) {
		try {
			return decodeImage(activity, uri);
		} catch (IOException e) {
			MessageUtils.showMessage(activity, e.getLocalizedMessage());
		} catch (Exception e) {
			MessageUtils.showMessage(activity, e.getLocalizedMessage());
		}
		return null;
	}

	private Bitmap decodeImage(Activity activity, Uri uri) throws IOException {
		// Decode through the file descriptor
		ParcelFileDescriptor pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
		FileDescriptor fd = pfd.getFileDescriptor();
		// Decodes at full size with no sampling; BitmapFactory returns null for data it cannot
		// decode, and that null reaches the caller unchanged.
		Bitmap bmp = BitmapFactory.decodeFileDescriptor(fd);
		pfd.close();
		return bmp;

	}
}

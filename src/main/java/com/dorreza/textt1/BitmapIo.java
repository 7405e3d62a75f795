/*
 * Saves bitmaps to app-private storage or to a shared DCIM/TextArt folder, loads bitmaps from
 * assets, finds the box of non-background pixels in a bitmap, and reads the external storage
 * state. The two save methods run the same steps. When format is 2 and MainActivity.saveAsWebp is
 * set, a ".png" name becomes ".webp" and the bitmap is scaled to 512×512. Then format 1 is written
 * as JPEG at quality 90, and any other format as WEBP or PNG at 100, chosen by the same flag. On
 * any exception inside their try block, both methods close the stream, show a toast and return
 * null, so callers must check for null.
 */
package com.dorreza.textt1;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapIo {

    /**
     * Writes into context.getFilesDir() under fileName, replacing any file of that name, and
     * returns that File, or null on failure.
     */
    public static File saveInternal(Context context, Bitmap bitmap, String fileName, int format){
        // Example: "logo.png" with format 2 and WEBP on becomes "logo.webp", and a 300×200 bitmap
        // is stretched to 512×512 without keeping its aspect ratio. A name shorter than four
        // characters makes substring throw here, before the try, so the exception reaches the
        // caller instead of the toast path.
        if (format == 2 && MainActivity.saveAsWebp){
            // change PNG to WEBP
            if (fileName.substring(fileName.length() - 4).equalsIgnoreCase(".png")) {
                fileName = fileName.substring(0, fileName.length() - 4) + ".webp";
                if (bitmap.getHeight() != 512 || bitmap.getWidth() != 512) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
                }
            }
        }
        File f = context.getFilesDir();
        File file = new File(f, fileName);
        OutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            boolean written;
            if (format == 1) {
                written = bitmap.compress(CompressFormat.JPEG, 90, fOut);
            } else {
                if(MainActivity.saveAsWebp){
                    written = bitmap.compress(CompressFormat.WEBP, 100, fOut);
                }
                else {
                    written = bitmap.compress(CompressFormat.PNG, 100, fOut);
                }
            }
            // compress reports failure by returning false, so turning that into an exception sends
            // it down the same close, toast and null path.
            if (!written) throw new IOException("image not written");
            fOut.flush();
            fOut.close();
            return file;
        } catch (Exception e) {
            // Any failure closes the stream, shows a toast and returns null.
            try { if (fOut != null) fOut.close(); } catch (IOException ignored) { }
            Toast.makeText(context, "SD card error :" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Returns a path string for the saved image, or null on failure. On API 29 and up it inserts a
     * MediaStore row under DCIM/TextArt and writes through the returned content URI. The returned
     * path is then built from the public DCIM directory, TextArt and fileName, not read back from
     * MediaStore.
     */
    public static String saveToDcim(Context context, Bitmap bitmap, String fileName, int format) {
        OutputStream fOut = null;

        if (format == 2 && MainActivity.saveAsWebp) { // WEBP
            if (fileName.substring(fileName.length() - 4).equalsIgnoreCase(".png")) {
                fileName = fileName.substring(0, fileName.length() - 4) + ".webp";
                if (bitmap.getHeight() != 512 || bitmap.getWidth() != 512) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 512, 512, true);
                }
            }
        }
        try {
            String path;
            // start saving part
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // Only format 1 is labelled image/jpeg; every other format is labelled image/png.
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, (format == 1) ? "image/jpeg" : "image/png");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + "TextArt");
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                fOut = resolver.openOutputStream(imageUri);

                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
                path = path + File.separator + "TextArt" + File.separator + fileName;
            } else {// saving code for API levels less than 29
                // Below API 29 the file is written directly into the public DCIM/TextArt
                // directory.
                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
                String myDirPath = path + File.separator + "TextArt";

                File myDir = new File(myDirPath);
                if (!myDir.exists()) {
                    // mkdir creates only the last directory and its result is not checked, so a
                    // failure shows up when FileOutputStream opens the file.
                    myDir.mkdir();
                }
                // The returned path is this file's.
                File actFile = new File(myDirPath, fileName);
                fOut = new FileOutputStream(actFile);
                path = actFile.toString();
            }

            boolean written;
            if (format == 1) // JPG
                written = bitmap.compress(CompressFormat.JPEG, 90, fOut);
            else {
                if (MainActivity.saveAsWebp)
                    written = bitmap.compress(CompressFormat.WEBP, 100, fOut);
                else
                    written = bitmap.compress(CompressFormat.PNG, 100, fOut);
            }
            if (!written) throw new IOException("image not written");
            fOut.flush();
            fOut.close();
            return path;
        } catch (Exception e) {
            try { if (fOut != null) fOut.close(); } catch (IOException ignored) { }
            Toast.makeText(context, "SD card error :" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Finds the box of pixels that differ from background and widens it by dw on every side,
     * clamped to the bitmap. right and bottom are inclusive pixel indices. If every sampled pixel
     * equals background, the box stays the whole bitmap.
     */
    public static void findContentBounds(Bitmap bitmap, int background, Rect bounds, int dw) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        boolean found;
        bounds.set(0, 0, w - 1, h - 1);
        // Sampling step is 1 below 500 px on the longer side, 2 from 500 and 3 from 1000. For
        // example, a 1200×800 bitmap checks every third column and row, so content lying only
        // between sampled pixels is not seen.
        int step = 1;
        int k = Math.max(w, h);
        if (k >= 1000)
            step = 3;
        else if (k >= 500)
            step = 2;
        // from left
        found = false;
        // Columns are scanned left to right, each top to bottom; the first column with a differing
        // sample sets left, and the break leaves the outer loop too.
        for (int i = 0; i < w; i += step) {
            for (int j = 0; j < h; j += step) {
                if (bitmap.getPixel(i, j) != background) {
                    found = true;
                    bounds.left = i;
                    break;
                }
            }
            if (found) break;
        }
        // from right
        found = false;
        // Same scan from the last column leftward; the other bounds keep their whole-bitmap values
        // when nothing differs.
        for (int i = w-1; i > 0; i -= step) {
            for (int j = 0; j < h; j += step) {
                if (bitmap.getPixel(i, j) != background) {
                    found = true;
                    bounds.right = i;
                    break;
                }
            }
            if (found) break;
        }
        // from top
        found = false;
        for (int j = 0; j < h; j += step) {
            for (int i = 0; i < w; i += step) {
                if (bitmap.getPixel(i, j) != background) {
                    found = true;
                    bounds.top = j;
                    break;
                }
            }
            if (found) break;
        }
        // from bottom
        found = false;
        for (int j = h-1; j > 0; j -= step) {
            for (int i = 0; i < w; i += step) {
                if (bitmap.getPixel(i, j) != background) {
                    found = true;
                    bounds.bottom = j;
                    break;
                }
            }
            if (found) break;
        }
        // Example with dw 10: left 40 becomes 30, and left 5 becomes -5, which is clamped to 0.
        // right is clamped to w-1 the same way.
        bounds.left -= dw;
        if (bounds.left < 0) bounds.left = 0;
        bounds.right += dw;
        if (bounds.right >= w) bounds.right = w-1;
        // put border on top and bottom
        bounds.top -= dw;
        if (bounds.top < 0) bounds.top = 0;
        bounds.bottom += dw;
        if (bounds.bottom >= h) bounds.bottom = h-1;
    }

	/**
	 * Returns null if the asset cannot be opened; try-with-resources closes the stream after
	 * decoding.
	 */
	public static Bitmap loadAsset(Context context, String fileName) {
		AssetManager am = context.getAssets();
		try (InputStream in = am.open(fileName)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * True only for MEDIA_MOUNTED; a read-only mount and every other state give false.
	 */
	public static boolean isExternalWritable(Context context) {
		String state = Environment.getExternalStorageState();
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		return (mExternalStorageAvailable && mExternalStorageWriteable);
	}
}

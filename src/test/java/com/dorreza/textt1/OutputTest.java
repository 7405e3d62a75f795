/*
 * Tests the Save and Send buttons. Save inserts a JPEG into MediaStore under DCIM/TextArt, has it
 * scanned and offers to view it; a failed write only raises an error toast. Send shares the render
 * through a content URI with a read grant. It targets WhatsApp when that is installed and enabled,
 * clears the text when the clear setting is on, and under ACTION_PICK returns the URI as the
 * result. assertIsRender checks the saved or shared bytes against the on-screen render.
 */
package com.dorreza.textt1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OutputTest extends AppTestBase {
	/**
	 * The content URI that both Send paths hand out; the test reads the shared image back through
	 * it.
	 */
	static final Uri SHARED = Uri.parse("content://com.dorreza.textt1/files/TextArt.jpg");

	private static void assertIsRender(MainActivity a, byte[] jpeg) {
		// 0xFF 0xD8 is the JPEG start-of-image marker. Decoding and comparing the size with
		// renderedBitmap then shows the file is the full render, not scaled.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(a.renderedBitmap.getWidth(), b.getWidth());
		assertEquals(a.renderedBitmap.getHeight(), b.getHeight());
	}

	/** Clicks Send and returns the intent offered in the chooser it starts. */
	private static Intent send(MainActivity a) {
		Intent offered = chosen(a, R.id.buttonSend, "image/*");
		// Every send must carry the URI in EXTRA_STREAM and set the read-grant flag, without which
		// the receiving app cannot open a content URI.
		assertEquals(SHARED, offered.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((offered.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		return offered;
	}

	@Test
	public void saveWritesJpegToMediaStoreAndOffersToOpenIt() throws Exception {
		// as on a device, DCIM sits in the external storage root
		ShadowEnvironment.setExternalStorageDirectory(
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
		MainActivity a = start();
		click(a, R.id.butEditOK);
		ShadowContentResolver resolver = shadowOf(a.getContentResolver());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With no text, Save must only show a toast: nothing is inserted and no new dialog
		// appears, since the latest dialog is still before.
		click(a, R.id.butSave);  // no text yet
		assertEquals(a.getString(R.string.but_send_notext), ShadowToast.getTextOfLatestToast());
		assertTrue(resolver.getInsertStatements().isEmpty());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		click(a, R.id.butEditText);
		type(a, "Saved");
		click(a, R.id.butEditOK);
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// The shadow resolver numbers inserted rows from 1, so registering a stream at /1 captures
		// the bytes of the first save.
		resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
		click(a, R.id.butSave);
		ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals("DCIM/TextArt", insert.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		String name = insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
		// The display name must be TextArt_, then eight digits, an underscore, six digits and
		// .jpg.
		assertTrue(name, name.matches("TextArt_\\d{8}_\\d{6}\\.jpg"));
		assertIsRender(a, saved.toByteArray());
		// This is the path passed to the media scanner. It depends on the external storage root
		// having been set to the parent of DCIM at the start of the test.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/TextArt/" + name;
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));

		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.saved_image, name), shadowOf(asked).getMessage().toString());
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		// The view intent points at the file through a dcim path of the app's own provider rather
		// than the MediaStore row.
		assertEquals(Uri.parse("content://com.dorreza.textt1/dcim/" + name), view.getData());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// a write that fails is not reported as saved
		resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/2"), new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("full");
			}
		});
		click(a, R.id.butSave);
		assertEquals("SD card error :image not written", ShadowToast.getTextOfLatestToast());
		// After the failure no new saved dialog appears, and no null path is handed to the
		// scanner.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(null));
	}

	@Test
	public void sendSharesTheSavedImageOrReturnsItToThePicker() throws Exception {
		MainActivity a = start();  // WhatsApp absent
		click(a, R.id.buttonSend);  // no text yet
		assertEquals(a.getString(R.string.but_send_notext), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		type(a, "Shared");
		// Without WhatsApp installed, the share intent names no package, so any app offered in the
		// chooser can take it.
		assertNull(send(a).getPackage());
		try (InputStream in = a.getContentResolver().openInputStream(SHARED)) {
			assertIsRender(a, in.readAllBytes());
		}
		assertEquals("Shared", a.document.getText());
		// The first send kept the text. With clear set to true in appsets, the next send must
		// empty the document.
		a.getSharedPreferences("appsets", Context.MODE_PRIVATE).edit().putBoolean("clear", true).commit();
		send(a);
		assertEquals("", a.document.getText());

		PackageInfo whatsApp = new PackageInfo();
		whatsApp.packageName = "com.whatsapp";
		shadowOf(a.getPackageManager()).installPackage(whatsApp);
		a.getSharedPreferences("appsets", Context.MODE_PRIVATE).edit().putBoolean("sharewa", true).commit();
		// A new activity is started after installing com.whatsapp and setting sharewa; its Send
		// must target that package.
		MainActivity b = start();
		type(b, "To WhatsApp");
		assertEquals("com.whatsapp", send(b).getPackage());

		// Started for an ACTION_PICK of images, Send returns the shared URI with RESULT_OK and a
		// read grant, then finishes instead of opening a chooser.
		MainActivity c = start(new Intent(Intent.ACTION_PICK).setType("image/*"));
		type(c, "Picked");
		click(c, R.id.buttonSend);
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		Intent result = shadowOf(c).getResultIntent();
		assertEquals(SHARED, result.getData());
		assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(c.isFinishing());
	}
}

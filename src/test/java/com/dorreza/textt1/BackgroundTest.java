/*
 * Robolectric tests of the background tab. Each test starts MainActivity, types text, confirms it,
 * opens the tab, drives the tab's buttons and checks the rendered bitmap, waiting in awaitRender
 * after each change. The first test follows a picked image through rotation, removal, transparency
 * and a PNG save into MediaStore. The second tiles a shipped texture and then shrinks its tiles
 * with the size slider.
 */
package com.dorreza.textt1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends AppTestBase {

	/** Opens the background tab with some text in the document. */
	private MainActivity startOnBackgroundTab(String text) {
		MainActivity a = start();
		type(a, text);
		click(a, R.id.butEditOK);
		click(a, R.id.butBackground);
		return a;
	}

	/**
	 * Loose bounds rather than exact colours, because scaling blends pixels near the edges and
	 * along the red-blue border.
	 */
	private static boolean red(int c) {
		return Color.red(c) > 200 && Color.blue(c) < 60;
	}

	private static boolean blue(int c) {
		return Color.blue(c) > 200 && Color.red(c) < 60;
	}

	/** True when row y repeats itself every p pixels over its first n pixels. */
	private static boolean repeatsEvery(Bitmap b, int y, int p, int n) {
		// Reads up to pixel n - 1 + p, so the row must be at least n + p wide, such as 384 for p
		// 128 and n 256.
		for (int x = 0; x < n; x++)
			if (b.getPixel(x, y) != b.getPixel(x + p, y)) return false;
		return true;
	}

	@Test
	public void pickedImageBecomesBackgroundRotatesAndIsRemoved() throws Exception {
		MainActivity a = startOnBackgroundTab("Hi");
		Bitmap plain = snapshot(a);
		// a 300x100 picture, red on the left half and blue on the right
		Bitmap img = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		img.eraseColor(Color.RED);
		for (int x = 150; x < 300; x++)
			for (int y = 0; y < 100; y++) img.setPixel(x, y, Color.BLUE);
		File f = new File(a.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			img.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		click(a, R.id.butBackFormat1);
		click(a, R.id.butImaSelect);
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		assertEquals(101, picker.requestCode);
		// Delivers the picker result as Android would, with the PNG file's Uri as the data.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		awaitRender(a);
		Bitmap b = snapshot(a);
		// The 300x100 picture keeps a 3:1 ratio at any render size; the delta of 3 px allows for
		// rounding.
		assertEquals(3 * b.getHeight(), b.getWidth(), 3);
		assertTrue(red(b.getPixel(1, 1)));
		assertTrue(blue(b.getPixel(b.getWidth() - 2, b.getHeight() - 2)));
		assertTrue(a.findViewById(R.id.butImaRot1).isEnabled());

		click(a, R.id.butImaRot1);  // left: the right half comes to the top
		awaitRender(a);
		b = snapshot(a);
		// A quarter turn swaps the sides, so the height is now three times the width.
		assertEquals(3 * b.getWidth(), b.getHeight(), 3);
		assertTrue(blue(b.getPixel(1, 1)));
		assertTrue(red(b.getPixel(b.getWidth() - 2, b.getHeight() - 2)));

		click(a, R.id.butImaRot2);  // right: back as picked
		awaitRender(a);
		b = snapshot(a);
		assertEquals(3 * b.getHeight(), b.getWidth(), 3);
		assertTrue(red(b.getPixel(1, 1)));

		click(a, R.id.butImaDelete);
		awaitRender(a);
		b = snapshot(a);
		// The top-left pixel shows the document's plain background colour again, and the size
		// matches the render from before the picture.
		assertEquals(a.document.getColorBack(), b.getPixel(1, 1));
		assertEquals(plain.getWidth(), b.getWidth());
		assertEquals(plain.getHeight(), b.getHeight());
		assertFalse(a.findViewById(R.id.butImaRot1).isEnabled());

		click(a, R.id.butImaTransparent);
		awaitRender(a);
		b = snapshot(a);
		assertEquals(0, Color.alpha(b.getPixel(1, 1)));
		assertEquals(0, Color.alpha(b.getPixel(b.getWidth() - 2, b.getHeight() - 2)));

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		ShadowContentResolver resolver = shadowOf(a.getContentResolver());
		// Registers the stream under the Uri that the save's first insert is expected to get, so
		// the written bytes land in saved.
		resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
		click(a, R.id.buttonBack);
		click(a, R.id.butSave);
		assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues()
				.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		byte[] png = saved.toByteArray();
		// 0x89 followed by "PNG" is the start of the PNG signature.
		assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
		// Decoding the saved file shows that the transparency survived the save, not only the
		// on-screen render.
		assertEquals(0, Color.alpha(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(1, 1)));
	}

	@Test
	public void texturesTileBehindTheTextAtTheSliderSize() throws Exception {
		// three lines leave row 180 free of text; the shipped textures are 128x128
		MainActivity a = startOnBackgroundTab("Textures behind this text\n\n\n.");
		click(a, R.id.butImaTexture);
		List<String> shipped = new ArrayList<>();
		for (String name : a.getAssets().list("textures")) shipped.add("textures/" + name);
		GridView grid = a.findViewById(R.id.GridViewId);
		// Seven is the number of textures shipped in the folder, and the grid must list one cell
		// for each.
		assertEquals(7, shipped.size());
		assertEquals(shipped.size(), grid.getAdapter().getCount());

		grid.performItemClick(null, shipped.indexOf("textures/ice01.jpg"), 0);
		awaitRender(a);
		Bitmap b = snapshot(a);
		Bitmap tile = BitmapFactory.decodeStream(a.getAssets().open("textures/ice01.jpg"));
		// Tiles start at the render's top-left corner, so pixel (x + 128, 180) is tile pixel (x,
		// 52) in the second tile of the second row.
		for (int x = 0; x < 128; x++)
			assertEquals(tile.getPixel(x, 180 - 128), b.getPixel(x + 128, 180));
		assertTrue(repeatsEvery(b, 180, 128, 256));
		// Rules out a 40 px period, so the later check at 40 shows that the slider changed the
		// tile size.
		assertFalse(repeatsEvery(b, 180, 40, 128));

		// drag the texture zoom slider to its low end: a factor of 0.2 gives 40 px tiles
		View slider = a.findViewById(R.id.SizeViewId);
		long t = SystemClock.uptimeMillis();
		// Down, move and up all happen at x 0, the slider's low end.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 5, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 0, 5, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 0, 5, 0));
		awaitRender(a);
		b = snapshot(a);
		assertTrue(repeatsEvery(b, 180, 40, 256));
		assertFalse(repeatsEvery(b, 180, 128, 128));
	}
}

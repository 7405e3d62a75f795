/*
 * Tests presets, fonts, colours and format by driving each tab of MainActivity as a user would.
 * After each step the tests wait for the render and compare snapshots. Document state is read from
 * the Bundle written by saveState, under keys such as ta_preset, ta_font and ta_fontuser. Font
 * tests copy asset fonts into TextArt/fonts on external storage or into the app's files folder,
 * and the picker flow expects request code 200 with ACTION_OPEN_DOCUMENT.
 */
package com.dorreza.textt1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.text.ColorPalette;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 (presets), 5 (fonts), 6 (colours) and 9 (format). */
public class StyleTest extends AppTestBase {

	/** Starts with a typed text and opens the given tab from the main tab. */
	private MainActivity openTab(String text, int button) {
		MainActivity a = start();
		type(a, text);
		// OK returns to the main tab, from which the requested tab button is reachable.
		click(a, R.id.butEditOK);
		click(a, button);
		return a;
	}

	/** Clicks a row of the tab's list as a tap on it would, then waits for the render. */
	private static Bitmap pickRow(MainActivity a, int row) {
		ListView lv = a.findViewById(R.id.listView);
		// The row's own view is built from the adapter and passed along, so a listener that reads
		// the clicked view gets a real one.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getItemIdAtPosition(row));
		awaitRender(a);
		return snapshot(a);
	}

	private static Bitmap tap(MainActivity a, int id) {
		click(a, id);
		awaitRender(a);
		return snapshot(a);
	}

	private static Bitmap touch(MainActivity a, int id, float fx, float fy) {
		View v = a.findViewById(id);
		// A width of 0 would mean the view has not been laid out and every touch would land at
		// 0,0.
		assertTrue(v.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		// Coordinates are fractions of the view's size, so 0.5,0.5 is the centre at any size.
		// dispatchTouchEvent goes through the view's normal dispatch path.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
				v.getWidth() * fx, v.getHeight() * fy, 0));
		awaitRender(a);
		return snapshot(a);
	}

	/** The first column holding a pixel that differs from the top-left (background) one. */
	private static int firstInk(Bitmap b) {
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) != b.getPixel(0, 0)) return x;
		return -1;
	}

	private static Bundle state(MainActivity a) {
		Bundle b = new Bundle();
		// Writing to a fresh Bundle exposes the document's stored keys without touching the
		// activity's own state.
		a.document.saveState(b);
		return b;
	}

	private static File copyAsset(String asset, File to) throws Exception {
		// The parent folders are created so the copy can make the file, and REPLACE_EXISTING lets
		// a file already at the target be overwritten.
		to.getParentFile().mkdirs();
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return to;
	}

	@Test
	public void presetRowSetsPresetFontAndColour() {
		MainActivity a = openTab("Preset", R.id.butPresets);
		Bitmap before = snapshot(a);
		// Font and colour are changed before the row is picked, so the row must reset them: font 0
		// and colorFor(5).
		a.document.setFont(7);
		a.document.setColor(0xFF123456);
		// Rows count from 0, so row 4 is preset 5.
		Bitmap after = pickRow(a, 4);

		Bundle s = state(a);
		assertEquals(5, s.getInt("ta_preset"));
		assertEquals(0, s.getInt("ta_font"));
		assertEquals(ColorPalette.colorFor(5), a.document.getColor());
		assertFalse(after.sameAs(before));
	}

	@Test
	public void fontRowsUserFolderFontAndPickedFontRender() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		copyAsset("fonts/monoton.ttf",
				new File(Environment.getExternalStorageDirectory(), "TextArt/fonts/mine.ttf"));
		MainActivity a = openTab("Fonts", R.id.butFont);
		Bitmap preset = snapshot(a);

		Bitmap monoton = pickRow(a, 11);
		// Rows count from 0 and fonts from 1, so row 11 is font 12 and row 15 is font 16.
		assertEquals(12, state(a).getInt("ta_font"));
		Bitmap pacifico = pickRow(a, 15);
		assertEquals(16, state(a).getInt("ta_font"));
		assertFalse(monoton.sameAs(preset));
		assertFalse(pacifico.sameAs(monoton));

		// user side: the folder's font is listed after the picker row and renders as itself
		click(a, R.id.butFonUsr);
		ListView lv = a.findViewById(R.id.listView);
		// The user list holds the picker row plus the one font in the folder.
		assertEquals(2, lv.getAdapter().getCount());
		TextView label = lv.getAdapter().getView(1, null, lv).findViewById(R.id.textId);
		assertEquals("mine.ttf", label.getText().toString());
		// mine.ttf is a copy of monoton.ttf, so it must render exactly as row 11 did.
		assertTrue(pickRow(a, 1).sameAs(monoton));
		assertEquals("mine.ttf", state(a).getString("ta_fontuser"));

		// the picker row's button opens the document picker; the font it returns is added and used
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.butFontSelectId).performClick();
		ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(200, req.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.getAction());
		assertTrue(req.intent.hasCategory(Intent.CATEGORY_OPENABLE));
		File picked = copyAsset("fonts/pacifico.ttf", new File(a.getFilesDir(), "picked.ttf"));
		// receiveResult matches the result to the request by its intent and delivers the picked
		// file's URI.
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		awaitRender(a);

		// The picked font joins the user fonts, making two fonts and three rows including the
		// picker row.
		assertEquals(2, a.fontManager.getFontCount());
		assertEquals(3, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
		assertEquals("picked.ttf", state(a).getString("ta_fontuser"));
		assertTrue(snapshot(a).sameAs(pacifico));
	}

	@Test
	public void scrolledFontListKeepsTheButtonOnTheFirstRowOnly() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "TextArt/fonts");
		dir.mkdirs();
		// Forty empty files, f10 to f49, make the list long enough to scroll; only their names are
		// listed.
		for (int i = 10; i < 50; i++) new File(dir, "f" + i + ".ttf").createNewFile();
		MainActivity a = openTab("Fonts", R.id.butFont);
		click(a, R.id.butFonUsr);
		ListView lv = a.findViewById(R.id.listView);
		lv.setSelection(30);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);  // the next frames lay it out
		assertEquals(30, lv.getFirstVisiblePosition());
		// After scrolling, the top row is a recycled view, and only position 0 may carry the
		// picker button.
		assertNull(lv.getChildAt(0).findViewById(R.id.butFontSelectId));
		lv.setSelection(0);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);  // the next frames lay it out
		assertNotNull(lv.getChildAt(0).findViewById(R.id.butFontSelectId));
		assertNull(lv.getChildAt(1).findViewById(R.id.butFontSelectId));
	}

	@Test
	public void fontPickedWhileActivityIsRecreatedIsChosen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		copyAsset("fonts/monoton.ttf",
				new File(Environment.getExternalStorageDirectory(), "TextArt/fonts/mine.ttf"));
		ActivityController<MainActivity> c = open(launcherIntent());
		type(c.get(), "Fonts");
		click(c.get(), R.id.butEditOK);
		click(c.get(), R.id.butFont);
		click(c.get(), R.id.butFonUsr);
		ListView lv = c.get().findViewById(R.id.listView);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.butFontSelectId).performClick();
		assertEquals(200, shadowOf(c.get()).getNextStartedActivityForResult().requestCode);

		// Android hands the picker's result to the new activity
		MainActivity again = c.recreate().get();
		awaitRender(again);
		File picked = copyAsset("fonts/pacifico.ttf", new File(again.getFilesDir(), "picked.ttf"));
		// The result goes to the new instance, although the old instance made the request; the
		// font must still be chosen.
		shadowOf(again).callOnActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals("picked.ttf", state(again).getString("ta_fontuser"));
	}

	@Test
	public void pickerColourGoesToTextThenBackground() {
		MainActivity a = openTab("Colour", R.id.butColor);
		Bitmap before = snapshot(a);
		ColorPicker picker = a.findViewById(R.id.Color_picker);

		picker.setColor(0xFF00A000);
		awaitRender(a);
		Bitmap text = snapshot(a);
		assertEquals(0xFF00A000, a.document.getColor());
		// The text colour changes first while the background stays white.
		assertEquals(0xFFFFFFFF, a.document.getColorBack());
		assertFalse(text.sameAs(before));
		// The top-left pixel is still the white background.
		assertEquals(0xFFFFFFFF, text.getPixel(0, 0));

		click(a, R.id.butColBack);
		// The picker is looked up again after the switch, so the test uses the one now shown.
		picker = a.findViewById(R.id.Color_picker);
		picker.setColor(0xFF0000C0);
		awaitRender(a);
		assertEquals(0xFF0000C0, a.document.getColorBack());
		assertEquals(0xFF00A000, a.document.getColor());
		// The top-left pixel now takes the new background colour.
		assertEquals(0xFF0000C0, a.renderedBitmap.getPixel(0, 0));
	}

	@Test
	public void formatButtonsAndPickersChangeTheRender() {
		MainActivity a = openTab("Format text\nab", R.id.butFormat);
		Bitmap left = snapshot(a);
		Bitmap centre = tap(a, R.id.butFormatAli2);
		Bitmap right = tap(a, R.id.butFormatAli3);
		assertFalse(centre.sameAs(left));
		assertFalse(right.sameAs(centre));
		assertFalse(right.sameAs(left));

		Bitmap wide = tap(a, R.id.butFormatMar4);
		// Margin 4 gives a wider render and margin 1 a narrower one than the starting snapshot.
		assertTrue(wide.getWidth() > left.getWidth());
		Bitmap narrow = tap(a, R.id.butFormatMar1);
		assertTrue(narrow.getWidth() < left.getWidth());

		// a touch right of the centre moves the text right
		Bitmap moved = touch(a, R.id.Position_picker, 0.75f, 0.5f);
		// A touch at 0.75 of the width maps to an x offset of 0.5, and 0.5 of the height maps to
		// 0.
		assertEquals(0.5f, a.document.getOffsetX(), 0.02f);
		assertEquals(0f, a.document.getOffsetY(), 0.02f);
		// The text has moved right, so its first ink column lies further right than in the unmoved
		// render.
		assertTrue(firstInk(moved) > firstInk(narrow));

		// a touch up-left of the centre turns the text by 135 degrees
		Bitmap turned = touch(a, R.id.Rotation_picker, 0.25f, 0.25f);
		// A touch at 0.25,0.25 lies up-left of the centre, which maps to 135 degrees.
		assertEquals(135f, a.document.getTextRotation(), 0f);
		// Turning the text changes the height of the render.
		assertNotEquals(moved.getHeight(), turned.getHeight());

		assertNotEquals(turned.getWidth(), turned.getHeight());
		Bitmap square = tap(a, R.id.butFormatAsp2);
		// Before the tap the render is not square. Aspect 2 makes the output square.
		assertEquals(square.getWidth(), square.getHeight());
	}
}

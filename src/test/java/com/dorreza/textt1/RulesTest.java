/*
 * Direct checks of drawing and input rules, run without AppTestBase. They cover bound search with
 * a clamped margin, shrinking a huge render under a memory cap, and paint state not leaking
 * between effects. They also cover how the size, position and rotation pickers map values and
 * touches, font catalogue lookups, and settings fallbacks. Views are laid out in a bare
 * FrameLayout and fed synthetic MotionEvents.
 */
package com.dorreza.textt1;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.text.AppSettings;
import app.text.FontCatalog;
import app.text.TextRenderer;
import app.text.TextStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Calling onTouchEvent directly skips dispatch. Down time and event time are equal and the
		// meta state is 0.
		v.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void layout(View v, int size) {
		FrameLayout parent = new FrameLayout(v.getContext());
		parent.addView(v);
		// An EXACTLY spec in both directions forces a size-by-size square. For example, 320 gives
		// 320x320 with its centre at 160,160, the figure used in the touch arithmetic below.
		int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
		v.measure(spec, spec);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
	}

	@Test
	public void contentBoundsFindTheBoxAndClampItsBorder() {
		Bitmap b = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFFFFFFF);
		Rect r = new Rect();
		BitmapIo.findContentBounds(b, 0xFFFFFFFF, r, 5);
		// A bitmap that is all background yields the whole bitmap as inclusive bounds, 0,0 to
		// 99,49, not an empty rect.
		assertEquals(new Rect(0, 0, 99, 49), r);

		for (int x = 20; x <= 30; x++)
			for (int y = 2; y <= 40; y++)
				b.setPixel(x, y, 0xFF000000);
		BitmapIo.findContentBounds(b, 0xFFFFFFFF, r, 5);
		// A margin of 5 widens the box 20..30 by 2..40 to 15..35 by -3..45. The top is clamped to
		// 0, while right 35 and bottom 45 already lie within 99 and 49.
		assertEquals(new Rect(15, 0, 35, 45), r);
		BitmapIo.findContentBounds(b, 0xFFFFFFFF, r, 0);
		// With margin 0 the result is the exact inclusive box of the black pixels.
		assertEquals(new Rect(20, 2, 30, 40), r);
	}

	@Test
	public void hugeTextShrinksUnderTheMemoryLimit() {
		TextArt art = new TextArt();
		art.setPreset(10);
		art.setCutLines(1000);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 60; i++) sb.append("A long line of text to render large\n");
		art.setText(sb.toString());
		art.setSize(3f);
		TextArt.RenderCache cache = art.render(context, null, null, null);
		Bitmap text = cache.textBitmap;
		// At 4 bytes per ARGB_8888 pixel, the 5 MiB cap allows at most 1,310,720 pixels.
		assertTrue(text.getWidth() * (float) text.getHeight() * 4 <= 5 * 1024 * 1024);
		// Sixty lines must stay taller than wide after the shrink, so the shape of the text is
		// kept.
		assertTrue(text.getHeight() > text.getWidth());
	}

	private static Bitmap draw(TextRenderer r, int preset) {
		TextStyle s = new TextStyle();
		s.setPreset(preset, true);
		r.setTextStyle(s);
		PointF size = new PointF();
		r.measureText("Etched", size, true);
		// Measuring first makes the bitmap exactly the size of the text, so two draws of the same
		// preset can be compared with sameAs.
		Bitmap b = Bitmap.createBitmap((int) size.x, (int) size.y, Bitmap.Config.ARGB_8888);
		r.drawTextToBitmap(b, s, "Etched", Color.WHITE);
		return b;
	}

	@Test
	public void etchedSlabIgnoresTheStrokeAnEarlierEffectLeft() {
		TextRenderer r = new TextRenderer(context, null, null);
		Bitmap first = draw(r, 16);
		// The same renderer is reused, so any stroke width left on its paint would show up when
		// preset 16 is drawn again.
		draw(r, 7);  // ends with a 1.5 px stroke on the shared paint
		assertTrue(draw(r, 16).sameAs(first));
	}

	@Test
	public void sizePickerMapsValueAndFactorAtEndsAndMiddle() {
		SizeViewPicker p = new SizeViewPicker(context);
		final float[] got = new float[1];
		p.setOnSizeChangedListener(f -> got[0] = f);
		// Each pair is {percent, value}. From 0.2 to 1 the value runs linearly from 0 to 0.5, and
		// from 1 to 5 it runs from 0.5 to 1. So 0.6 gives 0.25 and 3 gives 0.75.
		float[][] cases = {{0.2f, 0f}, {1f, 0.5f}, {5f, 1f}, {0.6f, 0.25f}, {3f, 0.75f}};
		for (float[] c : cases) {
			p.setPercent(c[0]);
			assertEquals(c[1], p.getValue(), 0.02f);
			assertEquals(c[0], got[0], 0.1f);
		}
	}

	@Test
	public void positionAndRotationPickersMapAndClampTouches() {
		final float[] pos = new float[2];
		PositionViewPicker pp = new PositionViewPicker(context);
		layout(pp, 320);
		pp.setOnPosChangedListener((x, y) -> { pos[0] = x; pos[1] = y; });
		// In the 320 square with centre 160, x 240 gives (240-160)/160 = 0.5 and y 80 gives
		// (80-160)/160 = -0.5.
		touch(pp, MotionEvent.ACTION_DOWN, 240, 80);
		assertEquals(0.5f, pos[0], 0.001f);
		assertEquals(-0.5f, pos[1], 0.001f);
		// The point -50,400 would give -1.3125 and 1.5, so both values are clamped to the range
		// -1..1.
		touch(pp, MotionEvent.ACTION_MOVE, -50, 400);
		assertEquals(-1f, pos[0], 0.001f);
		assertEquals(1f, pos[1], 0.001f);

		final float[] rot = new float[1];
		RotationViewPicker rp = new RotationViewPicker(context);
		layout(rp, 320);
		rp.setOnRotChangedListener(r -> rot[0] = r);
		// Measured from the centre 160,160: 60,60 (up-left) gives 135, 300,20 (up-right, on the
		// diagonal) gives 225, and 160,20 (straight up) gives 180.
		touch(rp, MotionEvent.ACTION_DOWN, 60, 60);
		assertEquals(135f, rot[0], 0.001f);
		touch(rp, MotionEvent.ACTION_MOVE, 300, 20);
		assertEquals(225f, rot[0], 0.001f);
		touch(rp, MotionEvent.ACTION_MOVE, 160, 20);
		assertEquals(180f, rot[0], 0.001f);
	}

	@Test
	public void fontCatalogLooksUpFromOneAndRejectsOutOfRange() {
		// Catalogue indices start at 1. Index 0 and count()+1 both give an empty string rather
		// than throwing.
		assertEquals("akronim.ttf", FontCatalog.getFileName(1));
		assertEquals("piedra.otf", FontCatalog.getFileName(FontCatalog.count()));
		assertEquals("", FontCatalog.getFileName(0));
		assertEquals("", FontCatalog.getFileName(FontCatalog.count() + 1));
		// Out-of-range indices such as 0 and -3 give the default line spacing of 1.
		assertEquals(1.30f, FontCatalog.getLineSpacing(5), 0f);
		assertEquals(1f, FontCatalog.getLineSpacing(0), 0f);
		assertEquals(1f, FontCatalog.getLineSpacing(-3), 0f);
		assertNotNull(FontCatalog.loadTypeface(context, "android2.kkk"));
		assertNotNull(FontCatalog.loadTypeface(context, FontCatalog.getFileName(26)));
		// An unknown file name gives null rather than an exception.
		assertNull(FontCatalog.loadTypeface(context, "unknown.ttf"));
	}

	@Test
	public void settingsKeepTheirValuesWhenAStoredNumberIsBad() {
		SharedPreferences prefs = context.getSharedPreferences("appsets", Context.MODE_PRIVATE);
		prefs.edit().putString("cutlines", "x").putString("sizebmp", "150").putBoolean("clear", true).commit();
		AppSettings s = new AppSettings();
		s.loadAll(context);
		// After loading, cutLines is 25 despite the stored "x", bitmapSize is 100 despite "150",
		// and clearOnStart is false.
		assertEquals(25, s.cutLines);
		assertEquals(100, s.bitmapSize);
		assertEquals(false, s.clearOnStart);

		prefs.edit().putString("cutlines", "40").commit();
		s.onSettingChanged(context, prefs, "cutlines");
		assertEquals(40, s.cutLines);
		// An empty string for a changed key keeps the last good value, 40, not the default.
		prefs.edit().putString("cutlines", "").commit();
		s.onSettingChanged(context, prefs, "cutlines");
		assertEquals(40, s.cutLines);
	}
}

/*
 * Robolectric tests of the edit flow in MainActivity. A start with no text must open the edit tab.
 * Typed lines must be drawn into the preview bitmap, and a longer line must widen it. The new-text
 * prompt must keep or clear the document, depending on the button pressed. Starting, typing,
 * clicking and snapshots come from the inherited AppTestBase helpers.
 */
package com.dorreza.textt1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EditTest extends AppTestBase {

	/**
	 * Scans every column and, within it, every row, counting pixels that differ from background.
	 * For example, a white 10x10 bitmap holding a 2x3 black block returns 6.
	 */
	static int countDiffering(Bitmap b, int background) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) != background) n++;
		return n;
	}

	@Test
	public void startWithoutTextOpensEditTab() {
		MainActivity a = start();
		assertNotNull(a.findViewById(R.id.edittext));
		// The edit tab is told apart from the main tab by which views exist: edittext is present
		// and butEditText is absent.
		assertNull(a.findViewById(R.id.butEditText));
	}

	@Test
	public void typedLinesAreRenderedIntoThePreview() {
		MainActivity a = start();
		type(a, "Hello\nWorld");
		Bitmap shown = ((FastBitmapDrawable) a.textArtView.getDrawable()).getBitmap();
		// assertSame checks that the view shows the very bitmap the activity holds as
		// renderedBitmap, not another object.
		assertSame(a.renderedBitmap, shown);
		Bitmap first = snapshot(a);
		// More than 100 pixels differing from opaque white shows that text ink was drawn, not only
		// the background.
		assertTrue(countDiffering(first, 0xFFFFFFFF) > 100);

		type(a, "Hello\nWorld, with a much longer line");
		assertTrue(a.renderedBitmap.getWidth() > first.getWidth());
	}

	@Test
	public void newTextAskedYesClearsAndNoKeeps() {
		MainActivity a = start();
		type(a, "Keep me");
		// OK leaves the edit tab, so that butNewText on the main tab can be clicked.
		click(a, R.id.butEditOK);

		click(a, R.id.butNewText);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper for 200 ms lets work queued by the dialog click run before the
		// document is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Keep me", a.document.getText());
		assertNotNull(a.findViewById(R.id.butNewText));

		click(a, R.id.butNewText);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// The positive answer empties the document and returns to the edit tab, shown by edittext
		// existing again.
		assertEquals("", a.document.getText());
		assertNotNull(a.findViewById(R.id.edittext));
	}
}

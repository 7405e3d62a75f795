/*
 * Launches MainActivity with the same MAIN/LAUNCHER intent a home screen sends and waits for the
 * first render. It then draws the whole window decor into an ARGB bitmap and writes it out as a
 * PNG. Native graphics mode makes the drawing produce real pixels.
 */
package com.dorreza.textt1;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command: launches MainActivity as the launcher does and writes its window to
 * target/launch.png. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dorreza.textt1", "com.dorreza.textt1.MainActivity");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Polls at most 200 times, 50 ms apart, so for about 10 seconds. Each pass idles the main
		// looper so that posted render results are delivered. The loop stops once renderedBitmap
		// is set; if it never is, the window is captured anyway.
		for (int i = 0; i < 200 && activity.renderedBitmap == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws. The PNG format is
		// lossless, so the quality value of 100 has no effect on it.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

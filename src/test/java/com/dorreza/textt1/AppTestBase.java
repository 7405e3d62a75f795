package com.dorreza.textt1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's screens as Android does and waits for MainActivity's render thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dorreza.textt1", "com.dorreza.textt1.MainActivity");
	}

	MainActivity start() {
		return start(launcherIntent());
	}

	MainActivity start(Intent intent) {
		return open(intent).get();
	}

	ActivityController<MainActivity> open(Intent intent) {
		ActivityController<MainActivity> c = track(Robolectric.buildActivity(MainActivity.class, intent).setup());
		awaitRender(c.get());
		return c;
	}

	<T extends Activity> ActivityController<T> track(ActivityController<T> c) {
		started.add(c);
		return c;
	}

	/** Waits until the render thread has nothing pending, then hands its bitmap to the UI. */
	static void awaitRender(MainActivity a) {
		try {
			Field pending = MainActivity.class.getDeclaredField("renderPending");
			pending.setAccessible(true);
			for (int i = 0; i < 600 && (pending.getBoolean(a) || a.renderedBitmap == null); i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	/** A copy of the current render, which the render thread may reuse and draw over. */
	static Bitmap snapshot(MainActivity a) {
		return a.renderedBitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Clicks a button and returns the ACTION_SEND intent of the given type in the chooser it starts. */
	static Intent chosen(Activity a, int id, String type) {
		click(a, id);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, offered.getAction());
		assertEquals(type, offered.getType());
		return offered;
	}

	static void type(MainActivity a, String text) {
		((EditText) a.findViewById(R.id.edittext)).setText(text);
		awaitRender(a);
	}

	/** FileProvider keeps the roots it read in a static map, which outlives each test's folders. */
	@Before
	public void forgetFileProviderRoots() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void stopAll() {
		for (ActivityController<? extends Activity> c : started) {
			try {
				c.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already finished by the test
			}
		}
	}
}

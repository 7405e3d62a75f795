/*
 * Lifecycle tests of MainActivity. A styled document must survive stop, destroy and a fresh
 * launch, and recreation must keep the open tab. The back key must offer a rating only after
 * enough starts. The changelog and consent dialogs must appear once, and an uncaught exception
 * must be written to a file and passed on. A second start is shown to be silent by comparing
 * Robolectric's count of shown dialogs before and after it.
 */
package com.dorreza.textt1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import app.text.ColorPalette;
import app.util.AdsPrefs;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LifecycleTest extends AppTestBase {

	/**
	 * The application context, used for string resources and for reading and writing
	 * SharedPreferences directly.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Leaves the edit tab a start without text opens. */
	private static MainActivity mainTab(MainActivity a) {
		// Clicking OK only when it is present makes the helper work whether or not the start
		// opened the edit tab.
		if (a.findViewById(R.id.butEditOK) != null) click(a, R.id.butEditOK);
		return a;
	}

	// job 15
	@Test
	public void stateSurvivesStopAndFreshStartAndRecreateKeepsTab() throws Exception {
		ActivityController<MainActivity> c = open(launcherIntent());
		MainActivity a = c.get();
		type(a, "Kept\ntext");
		click(a, R.id.butEditOK);
		click(a, R.id.butPresets);
		((ListView) a.findViewById(R.id.listView)).performItemClick(null, 3, 3);  // preset 4
		click(a, R.id.buttonBack);
		click(a, R.id.butColor);
		// Switching the colour tab to the background before setColor sends 0xFF123456 to
		// colorBack, which is checked as getColorBack after the restart.
		click(a, R.id.butColBack);
		((ColorPicker) a.findViewById(R.id.Color_picker)).setColor(0xFF123456);
		click(a, R.id.buttonBack);
		click(a, R.id.butFormat);
		click(a, R.id.butFormatAli3);
		click(a, R.id.butFormatAsp2);
		click(a, R.id.butFormatMar4);
		click(a, R.id.buttonBack);
		awaitRender(a);
		// The copy is taken after rendering, so before keeps the full style independent of the
		// activity's document for the isSameAs check.
		TextArt before = new TextArt();
		before.copyFrom(a.document);
		Thread render = a.renderThread;
		// The render thread is read before destroy. Joining it for up to 2 s and asserting that it
		// is dead checks that destroy ends it.
		c.pause().stop().destroy();
		render.join(2000);
		assertFalse(render.isAlive());

		// A second launcher start builds a new activity, so every value asserted below must come
		// from stored state, not from the destroyed instance.
		ActivityController<MainActivity> c2 = open(launcherIntent());
		TextArt after = c2.get().document;
		assertEquals("Kept\ntext", after.getText());
		assertEquals(ColorPalette.colorFor(4), after.getColor());
		assertEquals(0xFF123456, after.getColorBack());
		assertEquals(3, after.getAlign());
		assertEquals(2, after.getAspect());
		assertEquals(4, after.getMargins());
		assertTrue(after.isSameAs(before));  // preset and font too

		click(c2.get(), R.id.butHelpMore);
		MainActivity old = c2.get();
		// recreate runs a configuration-change restart. The Help tab opened just before must still
		// be showing, which the existence of butHelp proves.
		MainActivity again = c2.recreate().get();
		awaitRender(again);
		assertNotSame(old, again);
		assertNotNull(again.findViewById(R.id.butHelp));
	}

	// job 16
	@Test
	public void rateOfferOnBackAfterSetStartsAndNoEndsIt() {
		// Three full start-stop-destroy cycles raise the start count, so the fourth start still
		// finishes on back and the fifth shows the rate offer instead.
		for (int i = 0; i < 3; i++) {
			track(Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup()).pause().stop().destroy();
		}
		MainActivity fourth = mainTab(start());
		fourth.onBackPressed();
		assertTrue(fourth.isFinishing());

		MainActivity fifth = mainTab(start());
		fifth.onBackPressed();
		assertFalse(fifth.isFinishing());
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.offerratetitle), title(offer));
		// After No, the next back press finishes the activity without a new dialog: the latest
		// dialog is still the same offer.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		fifth.onBackPressed();
		assertTrue(fifth.isFinishing());
		assertEquals(offer, ShadowAlertDialog.getLatestAlertDialog());
	}

	// job 17
	@Test
	public void olderStoredVersionShowsChangelogOnce() {
		// Consent is recorded first so the consent form does not open and the changelog can be the
		// latest dialog.
		AdsPrefs.setConsent(app, true);
		// Storing last_version as 0 marks the stored version as older, which should make the first
		// start show the changelog.
		app.getSharedPreferences("changelog", Context.MODE_PRIVATE).edit().putInt("last_version", 0).commit();
		start();
		AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("What's new", title(log));
		assertTrue(shadowOf(log).getMessage().toString().contains("First release."));
		int shown = ShadowDialog.getShownDialogs().size();
		start();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	// job 18
	@Test
	public void firstStartAsksConsentUntilAnswered() {
		start();
		AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.consent_title), title(form));
		form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The default of true means that reading false proves No actually wrote consent as false,
		// rather than leaving it unset.
		assertFalse(app.getSharedPreferences("adsprefs", Context.MODE_PRIVATE).getBoolean("consent", true));
		int shown = ShadowDialog.getShownDialogs().size();
		start();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	// job 19
	@Test
	public void uncaughtExceptionWritesStackTrace() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<>();
		// The handler is set before start, so the handler the app installs finds this one as the
		// default to pass on to; passedOn records what reaches it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try {
			start();
			Thread t = new Thread(() -> {
				throw new IllegalStateException("crash-19");
			});
			t.start();
			t.join();
		} finally {
			// Restoring the handler in finally keeps later tests in the same JVM from using the
			// recording handler.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		File[] logs = new File(Environment.getExternalStorageDirectory(), "StackTraces").listFiles();
		// Exactly one file must be present in StackTraces. If the folder is missing, listFiles
		// returns null and this line throws instead.
		assertEquals(1, logs.length);
		String trace = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
		assertTrue(trace, trace.contains("IllegalStateException: crash-19"));
		assertEquals(1, passedOn.size());
	}
}

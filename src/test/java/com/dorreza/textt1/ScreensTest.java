/*
 * Tests the settings screen, the Help tab and the premium purchase screen. Settings are reached
 * from Help and changed by tapping rows and picking items in the dialogs they open. Their effect
 * is then read back from the main activity's render and Send button label. The @After hook turns
 * the test purchase off again so premium state does not carry into other tests.
 */
package com.dorreza.textt1;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.TextView;

import app.util.AdsPrefs;
import app.util.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTestBase {

	@After
	public void unbuy() {
		// Resetting the test-owned flag keeps noads01 unowned for every later test, since
		// ownership is set through BillingHelper rather than per activity.
		BillingHelper.setOwnedForTest("noads01", false);
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the preference row with this key in the settings list, as a finger would. */
	private static void tap(SettingsActivity s, String key) {
		PreferenceScreen screen = s.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			// Clicking the list row at the preference's index follows the same path as a finger
			// tap. A key not on the screen clicks nothing, and the test then fails on the dialog
			// it expected.
			if (key.equals(screen.getPreference(i).getKey())) s.getListView().performItemClick(null, i, i);
		}
		idle();
	}

	private static void choose(SettingsActivity s, String key, int row) {
		tap(s, key);
		// clickOnItem picks a row in the list dialog that the tapped preference opened.
		shadowOf(latest()).clickOnItem(row);
		idle();
	}

	private static MainActivity helpTab(MainActivity a) {
		if (a.findViewById(R.id.butEditOK) != null) click(a, R.id.butEditOK);
		click(a, R.id.butHelpMore);
		return a;
	}

	// job 12
	@Test
	public void settingsOpenFromHelpAndChangeRenderSendAndPrivacy() {
		PackageInfo wa = new PackageInfo();
		wa.packageName = "com.whatsapp";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.installPackage(wa);
		MainActivity a = start();
		// Twelve words make a long single line, so the cutlines change below has something to
		// wrap.
		type(a, "one two three four five six seven eight nine ten eleven twelve");
		Button send = a.findViewById(R.id.buttonSend);
		// With com.whatsapp installed, the Send button is labelled WhatsApp.
		assertEquals("WhatsApp", send.getText().toString());

		click(helpTab(a), R.id.butSettings);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		SettingsActivity s = track(Robolectric.buildActivity(SettingsActivity.class, started).setup()).get();

		int w0 = a.renderedBitmap.getWidth(), h0 = a.renderedBitmap.getHeight();
		choose(s, "cutlines", 0);  // 10 characters a line
		awaitRender(a);
		int w1 = a.renderedBitmap.getWidth(), h1 = a.renderedBitmap.getHeight();
		// Wrapping at 10 characters turns the line into several short ones, so the render must
		// become taller and narrower.
		assertTrue(w1 + "x" + h1 + " from " + w0 + "x" + h0, h1 > h0 && w1 < w0);

		choose(s, "sizebmp", 4);  // 200%
		awaitRender(a);
		int w2 = a.renderedBitmap.getWidth(), h2 = a.renderedBitmap.getHeight();
		// At 200% each side must grow by more than 1.6 times, which leaves some slack below an
		// exact doubling.
		assertTrue(w2 + "x" + h2 + " from " + w1 + "x" + h1, w2 > 1.6 * w1 && h2 > 1.6 * h1);

		tap(s, "sharewa");
		// Tapping the sharewa row toggles it, and the live activity's button label becomes Share.
		assertEquals("Share", send.getText().toString());

		// The dialog shown before is kept so the privacy tap can be proven to open a new form.
		AlertDialog startForm = latest();
		tap(s, "button_privacy");
		AlertDialog form = latest();
		assertNotSame(startForm, form);
		assertEquals("Ads and your data", title(form));
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive answer on the privacy form records consent.
		assertTrue(AdsPrefs.isConsentGiven(s));
		tap(s, "button_privacy");
		assertNotSame(form, latest());
		// A second privacy tap opens another form, which must contain the view but2.
		assertNotNull(latest().findViewById(R.id.but2));
	}

	// job 13
	@Test
	public void helpTabButtons() {
		MainActivity a = helpTab(start());
		click(a, R.id.butHelp);
		AlertDialog help = latest();
		assertEquals("Help", title(help));
		assertTrue(shadowOf(help).getMessage().toString().contains("Turn your text into a picture."));
		// The Help dialog's neutral button leads to the full changelog, titled All changes.
		help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		AlertDialog full = latest();
		assertEquals("All changes", title(full));
		assertTrue(shadowOf(full).getMessage().toString().contains("First release."));

		// butLog opens a new changelog dialog with the same title and text.
		click(a, R.id.butLog);
		assertNotSame(full, latest());
		assertEquals("All changes", title(latest()));
		assertTrue(shadowOf(latest()).getMessage().toString().contains("First release."));

		Intent share = chosen(a, R.id.butShare, "text/plain");
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must hold both the shareapptext string and a store link naming the
		// package.
		assertTrue(text, text.contains(a.getString(R.string.shareapptext))
				&& text.contains("details?id=com.dorreza.textt1"));

		click(a, R.id.butRate);
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.dorreza.textt1"), rate.getData());

		click(a, R.id.butAbout);
		Intent about = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertNotNull(about.getData());

		click(a, R.id.butPremium);
		// Premium opens the purchase screen, which is named by its nested class.
		assertEquals(JDPInApp.JDPInAppBuyActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	// job 14
	@Test
	public void premiumBuyCloseAndOwned() {
		JDPInApp.JDPInAppBuyActivity p =
				track(Robolectric.buildActivity(JDPInApp.JDPInAppBuyActivity.class).setup()).get();
		Button buy = p.findViewById(R.id.But1Id);
		// Before ownership, Buy leaves ads on and the button enabled.
		buy.performClick();
		assertFalse(AdsPrefs.isAdsRemoved(p));
		assertTrue(buy.isEnabled());
		// Once noads01 is owned, Buy records ads as removed, and the second button closes the
		// screen.
		BillingHelper.setOwnedForTest("noads01", true);
		buy.performClick();
		assertTrue(AdsPrefs.isAdsRemoved(p));
		click(p, R.id.But2Id);
		assertTrue(p.isFinishing());

		// A new purchase screen opened while owned disables Buy and shows buy_premium_text2.
		p = track(Robolectric.buildActivity(JDPInApp.JDPInAppBuyActivity.class).setup()).get();
		assertFalse(p.findViewById(R.id.But1Id).isEnabled());
		assertEquals(p.getString(R.string.buy_premium_text2),
				((TextView) p.findViewById(R.id.Text1Id)).getText().toString());
	}
}

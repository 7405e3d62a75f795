/*
 * Shows a dialog-themed screen with a buy button and a close button. The buy button and every
 * activity result are passed to an AdsController, which is set up in onCreate and disposed in
 * onDestroy.
 */
package com.dorreza.textt1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.text.AdsController;

import app.util.AdsPrefs;

/**
 * Dialog-style activity offering the premium purchase.
 */
public class JDPInApp {
	public static class JDPInAppBuyActivity extends Activity {


		/**
		 * One controller per activity instance; it receives the buy click, activity results and
		 * the final dispose call.
		 */
		private AdsController adsController = new AdsController();
		private android.view.View.OnClickListener buyClickListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adsController.checkNoAds();
			}
		};
		private android.view.View.OnClickListener closeClickListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		};

		Context context;

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Each result is handed to the controller unchanged, after the framework's own
			// handling.
			adsController.onActivityResult(requestCode, resultCode, data);
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			context = this;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setTheme(R.style.My_Theme_HoloDialog);
			setContentView(R.layout.inappbuy);
			Button but = findViewById(R.id.But1Id);
			but.setOnClickListener(buyClickListener);
			Button but2 = findViewById(R.id.But2Id);
			but2.setOnClickListener(closeClickListener);
			// Outside debug mode, when ads are already removed, the buy button is disabled, the
			// alternate text is shown and controller setup is skipped. In debug mode the screen
			// falls through to the normal setup.
			if (AdsPrefs.isAdsRemoved(this))
				if (!MainActivity.debugMode) {
					but.setEnabled(false);
					TextView stx = findViewById(R.id.Text1Id);
					stx.setText(getString(R.string.buy_premium_text2));
					return;
				}
			adsController.init(this, null, false);
		}

		@Override
		public void onDestroy() {
			adsController.dispose();
			super.onDestroy();
		}

	}
}

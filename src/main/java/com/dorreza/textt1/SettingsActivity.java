/*
 * Shows the settings screen from an XML preference resource backed by the shared-preferences file
 * named appsets, and watches that file while the activity lives. Changing the theme to 4 or 5
 * writes a matching reverse value back into the same file. The privacy entry hands off to
 * MainActivity's consent check, and a cached flag records whether the messaging app is installed.
 */
package com.dorreza.textt1;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import app.text.AppSettings;

import app.util.MessageUtils;

public class SettingsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener  {
    /**
     * -1 means not yet checked, 1 installed and 0 not installed; the package lookup runs only on
     * the first call.
     */
    public int whatsAppState=-1;
	
  public boolean isWhatsAppInstalled() {
        if (whatsAppState==-1)
            whatsAppState = MessageUtils.isAppInstalled(this, MainActivity.whatsAppPackage) ? 1:0;
      return whatsAppState == 1;
    }

 @Override
  protected void onCreate(Bundle savedInstanceState) {

    Window window = getWindow();
    // The no-title feature, full-screen flags and theme are all set before super.onCreate and
    // before any content is added to the window.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    new AppSettings().loadAll(window.getContext());
    setTheme(R.style.My_Theme_Preferences1H);

    super.onCreate(savedInstanceState); 

    PreferenceManager prman = getPreferenceManager();  
    // Set before the resource is loaded, so the preferences read and write the appsets file, the
    // same one the change listener is registered on.
    prman.setSharedPreferencesName("appsets");  
    addPreferencesFromResource(R.xml.settings);  

    // Fills whatsAppState up front so later calls skip the package lookup.
    isWhatsAppInstalled();

        Preference bt = findPreference("button_privacy");
        // Returning true marks the click as handled.
        bt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            MainActivity.checkConsentAndShow(SettingsActivity.this);
            return true;
        }
    });
        SharedPreferences prefs = getSharedPreferences("appsets", MODE_PRIVATE);  
        prefs.registerOnSharedPreferenceChangeListener(this);  
       }

  @Override
  protected void onDestroy() {
    // Unregisters from the same file registered in onCreate, so the destroyed activity no longer
    // receives change callbacks.
    getSharedPreferences("appsets", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);  
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

@Override
public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) 
{
	// Other keys, including the reverse key written below, are ignored, so that write does not
	// trigger another theme update.
	if (key.equals("theme")){
      String ths = sharedPreferences.getString("theme", "1"); 
      // The theme is stored as a string, so a non-numeric value throws NumberFormatException here;
      // values other than 4 or 5 leave reverse unchanged.
      int th = Integer.parseInt(ths);  
      if (th == 4)
      {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("reverse", "reverso8");
        editor.commit();
      }
      else if (th == 5)
       {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("reverse", "reverso9");
        editor.commit();
       }
	  }
}

}

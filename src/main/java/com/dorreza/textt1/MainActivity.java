/*
 * Main editing screen of a text-to-image app: the user edits a TextArt document through config
 * pages swapped into one container, and each edit calls scheduleRender, which only raises a flag.
 * A background RenderThread polls that flag, renders a snapshot of the document and posts the
 * bitmap through uiHandler to applyRenderedBitmap, which stores it under bitmapLock and shows it
 * in textArtView. Save, share and pick-mode return read that bitmap under the same lock and choose
 * PNG or JPEG from the background transparency. Document state is saved to the instance Bundle and
 * to the AppState preferences, and restored in onCreate.
 */
package com.dorreza.textt1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.text.AdsController;
import app.text.AppSettings;
import app.text.FontManager;
import app.text.ImageGridAdapter;
import app.text.ImagePicker;
import app.text.PresetImageAdapter;
import app.text.PresetSource;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import app.util.AdsHelper;
import app.util.AdsPrefs;
import app.util.ChangelogDialog;
import app.util.ConsentManager;
import app.util.CookiesDialog;
import app.util.HelpDialog;
import app.util.MessageUtils;
import app.util.RateManager;

import cache.BitmapCache;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

import app.util.CustomizedExceptionHandler;

/**
 * Also listens to the "appsets" preferences: onSharedPreferenceChanged forwards each change to
 * AppSettings, then re-renders or refreshes the send button for the three keys it reacts to.
 */
public class MainActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tag for the debug Log calls here; they are made only while debugMode is true.
     */
    public static String logTag = "@@@@ TextArt";

    /**
     * Static, so shared by every instance; when true, onCreate loads sample text, checkConsent
     * does nothing, and the rate manager gets 1 instead of 5.
     */
    public static boolean debugMode;
    public static boolean saveAsWebp;

    /**
     * The zoomable preview; assigned in onCreate after the first switchTab, and its display matrix
     * is what onPause and onSaveInstanceState persist.
     */
    TextArtView textArtView;

    /**
     * Passed to each TextArt.render call made by the render thread.
     */
    BitmapCache bitmapCache = new BitmapCache();

    // the text, image and format being edited
    TextArt document = new TextArt();

    /**
     * Loaded by settings.loadAll in onCreate and kept current by onSharedPreferenceChanged; its
     * cutLines, bitmapSize, shareWatermark and clearOnStart fields steer rendering and sharing.
     */
    AppSettings settings = new AppSettings();  // prefered item(s)

    /**
     * Holds user-added fonts; the render thread passes it to render, and onActivityResult adds to
     * it when a font file is picked.
     */
    FontManager fontManager = new FontManager(this);  // user fonts, etc

    /**
     * Stays null until the first non-null rendered bitmap arrives; applyRenderedBitmap uses that
     * null to restore the saved matrixState once, and afterwards copies the view's live matrix.
     */
    Matrix imageMatrix = null;  // current position from user actions

    /**
     * String form of the display matrix, read from the Bundle or from AppState preferences, and
     * parsed only for the first bitmap shown.
     */
    String matrixState = "";

    /**
     * Latest bitmap from the render thread, replaced only inside bitmapLock; null before the first
     * render, when getBitmapWidth and getBitmapHeight report 0.
     */
    Bitmap renderedBitmap = null;  // cached rendered bitmap

    /**
     * Texture names shown in the tab-8 grid; loaded in onCreate and indexed by grid position when
     * a cell is tapped.
     */
    PresetSource textureList = new PresetSource();  // textures grid

    /**
     * Guards renderedBitmap so a save or share does not write a bitmap while applyRenderedBitmap
     * replaces it.
     */
    private final Object bitmapLock = new Object();

    /**
     * Loaded from assets in onCreate before any page is styled; styleButtons and styleTextViews
     * apply it to every button and label they reach.
     */
    Typeface appTypeface = null;

    /**
     * Evaluated when the activity object is built, so it sees debugMode as it is at that moment.
     */
    public RateManager rateManager = new RateManager(debugMode ? 1 : 5);

    /**
     * Set when the activity was started with ACTION_PICK; the send path then returns the image to
     * the caller as the activity result instead of starting a share.
     */
    boolean pickMode = false;
    /**
     * Uses the tab numbering listed above switchTab; saved as state_tab so a recreated activity
     * reopens the same page.
     */
    private int currentTab = 0;  // current config tab
    /**
     * Filled in by isWhatsAppInstalled on its first call, so the package lookup runs at most once
     * per activity instance.
     */
    public int whatsAppState = -1;  // -1=unknown, 0=wa missing, 1=wa present

    /**
     * True while the color picker edits the background color, false for the text color;
     * setTextColor reads it to decide which document color to change.
     */
    private boolean colorTargetBack = false;

    /**
     * Package name used both by the install check and by the send intent, so they always refer to
     * the same app.
     */
    public static String whatsAppPackage = "com.whatsapp";

    /**
     * Chooses which list the font tab shows; selectFontSource keeps the current value when called
     * with an id that matches neither source button.
     */
    private boolean useUserFont = false;

    /**
     * Absolute path of the last image written by saveImage; read only when the user accepts the
     * open-it dialog.
     */
    private String savedPath = "";
    /**
     * Shared by both buttons of the saved-image dialog; only the positive button does anything.
     */
    DialogInterface.OnClickListener saveResultListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Open the saved image
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // Wraps the saved file in a content URI from the FileProvider with this authority,
                // and the read-grant flag lets the receiving viewer open it.
                intent.setDataAndType(FileProvider.getUriForFile(MainActivity.this, "com.dorreza.textt1",
                        new File(savedPath)), "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        }
    };

    //----------------------------------------------------------------

    private boolean resetFirstLaunchFlag() {
        // Clears a boolean in AppState preferences with a synchronous commit and returns true in
        // every case, so its result never changes the condition it appears in.
        SharedPreferences prefs = getSharedPreferences("AppState", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("IFLA211013", false);
        ed.commit();
        return true;
    }

    /**
     * Walks the view tree recursively, entering only LinearLayout and ScrollView children; other
     * containers are not entered. Every Button found gets buttonListener, so a page's buttons are
     * handled by id without wiring each one.
     */
    private void styleButtons(ViewGroup parent) {
        boolean isTablet = MessageUtils.isTablet(this);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof LinearLayout) {
                styleButtons((LinearLayout) child);
            } else if (child instanceof ScrollView) {
                styleButtons((android.widget.ScrollView) child);
            } else if (child instanceof android.widget.Button) {
                android.widget.Button btn = (android.widget.Button) child;
                btn.setOnClickListener(buttonListener);
                btn.setTypeface(appTypeface);
                // Tablets get 24dip button text, except on the color tab, which keeps its layout
                // size.
                if (isTablet && currentTab != 4) {
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                }
                // Shrink the left icon to its central 70%
                android.graphics.drawable.Drawable[] drawables = btn.getCompoundDrawables();
                // Sets the left icon's bounds from its intrinsic width to keep the middle 70%: a
                // 40px icon gets padding 6 and size 34, so it is drawn from 6 to 34, 28px wide.
                // Height is taken from the width too, so a non-square icon is drawn square.
                if (drawables != null && drawables.length > 0) {
                    android.graphics.drawable.Drawable d = drawables[0]; // left drawable (icon)
                    if (d != null) {
                        int padding = (int) (d.getIntrinsicWidth() * 0.15);
                        int size = (int) (d.getIntrinsicWidth() * 0.85);
                        d.setBounds(padding, padding, size, size);
                    }
                }
            }
        }
    }

    /**
     * Because Button extends TextView, buttons also fall into the last branch; for tabs 3 and 7
     * this runs after styleButtons, so their buttons end up with this size and the navy text
     * color.
     */
    private void styleTextViews(ViewGroup parent) {
        boolean isTablet = MessageUtils.isTablet(this);
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof LinearLayout) {
                styleTextViews((LinearLayout) child);
            } else if (child instanceof ScrollView) {
                styleTextViews((android.widget.ScrollView) child);
            } else if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setTypeface(appTypeface);
                // 24dip on tablets and 20dip otherwise, replacing any size set in the layout.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isTablet ? 24 : 20);
                tv.setTextColor(0xFF000080);
            }
        }
    }

    private void openStorePage() {
        // The app is marked as rated through rateManager before anything is launched, so it is
        // recorded even if no store opens.
        rateManager.markRated(this, true);
        String packageName = this.getPackageName();
        try {
            // Tries the store app's market: scheme first; when no app handles it, the catch opens
            // the same details page as a web address.
            Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + packageName));
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            // Launching the Market Application failed, use Google Play
            // website instead
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                    + packageName));
            startActivity(intent);
        }
    }

    // Handle events like Click
    View.OnClickListener buttonListener = new View.OnClickListener() {
        // Dispatches on view id; most branches switch to a config tab by number, and the grouped
        // branches map each button of a set to a 1-based option value, store it, then refresh that
        // set's highlight.
        public void onClick(View v) {

            // On the main tab Back quits; on any other tab it goes through switchTab(-1), which
            // also sends the texture page back to the background page.
            if (v.getId() == R.id.buttonBack) {
                if (currentTab == 0) {
                    finish();
                } else {
                    switchTab(-1);
                }
            } else if (v.getId() == R.id.buttonSend) {

                // The targeted send is used only when the watermark setting is on and the app is
                // installed; otherwise the generic share chooser opens.
                if (settings.shareWatermark && isWhatsAppInstalled()) {
                    sendToWhatsApp();
                } else {
                    shareImage();
                }

            } else if (v.getId() == R.id.butEditOK) {
                switchTab(-1);
            } else if (v.getId() == R.id.butEditText) {
                switchTab(1);
            } else if (v.getId() == R.id.butNewText) {
                showNewTextDialog();
            } else if (v.getId() == R.id.butPresets) {
                switchTab(2);
            } else if (v.getId() == R.id.butBackground) {
                switchTab(3);
            } else if (v.getId() == R.id.butColor) {
                switchTab(4);
            } else if (v.getId() == R.id.butImaSelect) {
                // The picked image comes back in onActivityResult, which loads it through
                // loadPickedImage.
                new ImagePicker().pickImage(MainActivity.this);
            } else if (v.getId() == R.id.butImaTexture) {
                switchTab(8);
            } else if (v.getId() == R.id.butImaDelete) {
                // Removing the image and choosing a transparent background both clear image and
                // texture; they differ only in backTrans, 0 here and 1 for the transparent button.
                setImageBitmap(null, false);
            } else if (v.getId() == R.id.butImaTransparent) {
                setImageBitmap(null, true);
            } else if (v.getId() == R.id.butFont) {
                switchTab(5);
            } else if (v.getId() == R.id.butFormat) {
                switchTab(7);
            } else if (v.getId() == R.id.butSave) {
                saveImage(); // saves JPG if normal background
            } else if (v.getId() == R.id.butHelpMore) {
                switchTab(6);
            } else if (v.getId() == R.id.butShare) {
                shareApp();
            } else if (v.getId() == R.id.butRate) {
                openStorePage();
            } else if (v.getId() == R.id.butLog) {
                showChangelog();
            } else if (v.getId() == R.id.butPremium) {
                Intent i = new Intent(MainActivity.this, JDPInApp.JDPInAppBuyActivity.class);
                startActivity(i);
            } else if (v.getId() == R.id.butAbout) {
                Context ctx = MainActivity.this;
                // On a television UI mode one Base64 constant is decoded into the address to open,
                // on other devices another; if no app can view it the error is ignored.
                if (Configuration.UI_MODE_TYPE_TELEVISION == ((UiModeManager) ctx.getSystemService(UI_MODE_SERVICE)).getCurrentModeType()) {
                    byte[] data = android.util.Base64.decode("aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv", 0);
                    String url = new String(data);
                    android.net.Uri builtUri = android.net.Uri.parse(url);
                    android.content.Intent linkIntent =
                            new android.content.Intent(android.content.Intent.ACTION_VIEW)
                                    .setData(builtUri);
                    linkIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ctx.startActivity(linkIntent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        // Ignore
                    }
                } else {
                    byte[] data = android.util.Base64.decode("aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", 0);
                    String url = new String(data);
                    android.net.Uri builtUri = android.net.Uri.parse (url);
                    Intent i = new Intent(Intent.ACTION_VIEW).setData(builtUri);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        ctx.startActivity(i);
                    } catch (ActivityNotFoundException anfe) {
                        // ignore
                    }
                }
            } else if (v.getId() == R.id.butHelp) {
                HelpDialog help = new HelpDialog(
                        MainActivity.this, R.raw.help, R.string.about_title, R.string.changelog_ok_button);
                // The help dialog gets an extra button that opens the full changelog dialog on top
                // of it.
                help.addButton(R.string.button_showlog, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChangelogDialog cd = new ChangelogDialog(MainActivity.this, R.raw.changelog,
                                R.string.changelog_full_title, R.string.changelog_title,
                                R.string.changelog_ok_button, R.string.changelog_show_full);
                        cd.create().show();
                    }
                });
                help.create().show();
            } else if (v.getId() == R.id.butSettings) {
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(i);
            } else if (v.getId() == R.id.butColFore || v.getId() == R.id.butColBack) {
                selectColorTarget(v.getId());
            }
            else if (v.getId() == R.id.butFormatAli1 || v.getId() == R.id.butFormatAli2 || v.getId() == R.id.butFormatAli3)
            {
                // The three alignment buttons map to 1, 2 and 3; the initial 1 is only the
                // starting value before the id checks.
                int align = 1;
                if (v.getId() == R.id.butFormatAli1) {
                    align = 1;
                } else if (v.getId() == R.id.butFormatAli2) {
                    align = 2;
                } else if (v.getId() == R.id.butFormatAli3) {
                    align = 3;
                }
                setAlignment(align);
                updateAlignButtons();
            }
            else if (v.getId() == R.id.butFormatAsp1 || v.getId() == R.id.butFormatAsp2)
            {
                // The two aspect buttons map to 1 and 2; updateAspectButtons then reads the value
                // back from the document.
                int aspect = 1;
                if (v.getId() == R.id.butFormatAsp1) {
                    aspect = 1;
                } else if (v.getId() == R.id.butFormatAsp2) {
                    aspect = 2;
                }
                setAspect(aspect);
                updateAspectButtons();
            }
            else if (v.getId() == R.id.butFormatMar1 || v.getId() == R.id.butFormatMar2 ||
                    v.getId() == R.id.butFormatMar3 || v.getId() == R.id.butFormatMar4)
            {
                // Four margin modes, 1 to 4, stored by setMargin and highlighted by
                // updateMarginButtons.
                int marg = 1;
                if (v.getId() == R.id.butFormatMar1) {
                    marg = 1;
                } else if (v.getId() == R.id.butFormatMar2) {
                    marg = 2;
                } else if (v.getId() == R.id.butFormatMar3) {
                    marg = 3;
                } else if (v.getId() == R.id.butFormatMar4) {
                    marg = 4;
                }
                setMargin(marg);
                updateMarginButtons();
            }
            else if (v.getId() == R.id.butBackFormat1 || v.getId() == R.id.butBackFormat2)
            {
                // Background mode 1 or 2; setBackFormat also recenters the image by resetting the
                // offset.
                int fmt = 1;
                if (v.getId() == R.id.butBackFormat1) {
                    fmt = 1;
                } else if (v.getId() == R.id.butBackFormat2) {
                    fmt = 2;
                }
                setBackFormat(fmt);
                updateBackFormatButtons();
            }
            else if (v.getId() == R.id.butImaRot1) {
                // 1 rotates the background image left and 2 right; both reload the bitmap from its
                // URI.
                rotateImage(1);
            }
            else if (v.getId() == R.id.butImaRot2) {
                rotateImage(2);
            }
            else if (v.getId() == R.id.butFonTA || v.getId() == R.id.butFonUsr) {
                // Switches the font list between the built-in fonts and the user-added fonts.
                selectFontSource(v.getId());
            }
        }
    };

    //----------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so that crashes during the rest of startup also reach
        // the custom handler.
        Thread.setDefaultUncaughtExceptionHandler(
                new CustomizedExceptionHandler("StackTraces"));
        super.onCreate(savedInstanceState);

        // Consent is requested and AdsPrefs initialized before the isConsentGiven check further
        // down reads it.
        requestConsent();

        AdsPrefs.init(this);

        int startTab = 0;

        // A recreated activity resumes on its saved tab; a fresh start uses the main tab.
        if (savedInstanceState != null)
        {
            // restore last tab
            startTab = savedInstanceState.getInt("state_tab", 0);
        }

        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // get parameters if coming from other app
        Intent intent = getIntent();
        String action = intent.getAction();
        // ACTION_PICK means another app wants an image back; see sendToWhatsApp for how pickMode
        // changes sending.
        if (Intent.ACTION_PICK.equals(action)) {
            pickMode = true;
        }

        // Created before switchTab styles any button, since the styling reads appTypeface.
        appTypeface = Typeface.createFromAsset(getAssets(), "fonts/muli.ttf");

        setTheme(R.style.MyThemeNormal);  // must be before setContentView

        // requestWindowFeature above must also come before this call, as the platform rejects
        // window features once content has been set.
        setContentView(R.layout.main);

        // Runs before the document is restored below, so a page that reads the document sees
        // default values here; the format tab is inflated again after the restore.
        switchTab(startTab);

        // Get references to main (non-config) views
        textArtView = findViewById(R.id.text1Id);

        // Image view height limited to 31% of screen
        {
            // Caps the preview at 31% of screen height: a 2000px screen gives 620px. The cast
            // requires the preview's parent to be a LinearLayout.
            int h = MessageUtils.screenHeight(this);
            android.widget.LinearLayout.LayoutParams lp =
                    (android.widget.LinearLayout.LayoutParams) textArtView.getLayoutParams();
            lp.height = (int) (h * 0.31f);
            textArtView.setLayoutParams(lp);
        }

        // Shows the bitmap at natural size and shrinks it only when it is larger than the view.
        textArtView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
        textArtView.setActivity(this);

        // A double tap on the preview opens the text editor; zooming on double tap is turned off
        // just below.
        textArtView.setDoubleTapListener(new ImageViewTouch.OnImageViewTouchDoubleTapListener()
        {
            @Override
            public void onDoubleTap() {
                switchTab(1);
            }
        });

        // disable zoom on double tap
        textArtView.setDoubleTapEnabled(false);

        Button button;
        // Only the two top-bar buttons are wired here; config page buttons get buttonListener from
        // styleButtons.
        button = findViewById(R.id.buttonBack);
        button.setOnClickListener(buttonListener);

        button = findViewById(R.id.buttonSend);
        button.setOnClickListener(buttonListener);

        ((android.widget.Button)findViewById(R.id.buttonBack)).setTypeface(appTypeface);
        ((android.widget.Button)findViewById(R.id.buttonSend)).setTypeface(appTypeface);

        // When consent is missing, the first-launch flag is cleared; resetFirstLaunchFlag returns
        // true, so startup goes on in both cases.
        if (!AdsPrefs.isConsentGiven(this) && !resetFirstLaunchFlag()) {
            return;
        }

        // adsController is given purchaseHandler; every message it posts there runs checkConsent.
        adsController.init(this, purchaseHandler, true);

        // Bundle state is preferred over the AppState preferences written by onPause, since it
        // belongs to this recreated instance.
        if (savedInstanceState != null)
        {
            document.restoreState(this, savedInstanceState);  // includes text
            matrixState = savedInstanceState.getString("state_matrix");
        } else {
            // Load from SharedPreferences
            SharedPreferences settings = getSharedPreferences("AppState", MODE_PRIVATE);
            document.loadFromPreferences(this, settings);
            matrixState = settings.getString("state_matrix", "");
        }

        // Debug runs replace the text with a fixed sample of accented and special characters to
        // exercise glyph rendering.
        if (debugMode)
        {
            document.setText("ABC abc 012345678\nÑñ ÁÉÍÓÚ áéíóú üÜ\nÇç ÀÈÌÒÙ àèìòù");
        }

        // Settings load after the document, so the cut lines and size set below override what the
        // document restored.
        settings.loadAll(this); // load prefered items

        // Apply loaded settings to document
        document.setCutLines(settings.cutLines);
        // bitmapSize is a percentage: a stored 150 becomes a scale of 1.5.
        document.setSize(settings.bitmapSize / 100.0f);

        textureList.load(this);

        // Listening to "appsets" lets later changes to these preferences reach this document while
        // the activity lives; onDestroy unregisters it.
        SharedPreferences sp =
        getSharedPreferences("appsets", Context.MODE_PRIVATE);
        sp.registerOnSharedPreferenceChangeListener(this);  // to be warned on change

        updateSendButton();

        // Starts the render thread and requests the first bitmap; the preview stays empty until
        // the render thread posts it back.
        scheduleRender();

        // no text -> go to edit
        if (!hasText()) {
            // A document without text opens the editor right away.
            switchTab(1);
        }

        // The format tab is inflated again now that the document is restored, so its pickers and
        // highlights show restored values.
        if (savedInstanceState != null && savedInstanceState.getInt("state_tab", 0) == 7) {
            switchTab(7);
        }

        trackScreen(this, "TextArt.Main");

        // check for rating offer
        rateManager.onAppStart(this);

        // check for changelog offer
        ChangelogDialog cd = new ChangelogDialog(this, R.raw.changelog,
                R.string.changelog_full_title, R.string.changelog_title,
                R.string.changelog_ok_button, R.string.changelog_show_full);
        // The changelog dialog is built and shown only when its own check says it is due.
        if (cd.shouldShow())
        {
            cd.build().show();
        }

        AdsHelper.prepare(this);
    }

    @Override
    public void onDestroy() {
        // Interrupting ends the render loop, either through the InterruptedException from sleep or
        // through its isInterrupted checks.
        if (renderThread != null) {
            renderThread.interrupt();
        }

        SharedPreferences sp =
                getSharedPreferences("appsets", Context.MODE_PRIVATE);
        // Pairs with the registration in onCreate, so no callback arrives after destruction.
        sp.unregisterOnSharedPreferenceChangeListener(this);

        adsController.dispose();
        super.onDestroy();
    }

    //---------------------------------------------------------------- // Resume methods

    @Override
    protected void onPause() {
        // Save current params to SharedPreferences
        SharedPreferences settings = getSharedPreferences("AppState", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Saves the live display matrix and the document with a synchronous commit; onCreate reads
        // them back when there is no Bundle.
        editor.putString("state_matrix", MessageUtils.matrixToString(textArtView.getDisplayMatrix()));
        document.saveToPreferences(editor);
        editor.commit();

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    //---------------------------------------------------------------- // Backend events

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys read back in onCreate: state_tab, state_matrix and the document's own
        // entries.
        outState.putInt("state_tab", currentTab);
        outState.putString("state_matrix", MessageUtils.matrixToString(textArtView.getDisplayMatrix()));
        document.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    //---------------------------------------------------------------- // Configuration

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        if (debugMode) {
            Log.d(logTag, "changed:" + key);
        }
        // AppSettings updates its fields first, so the branches below read the new values.
        settings.onSettingChanged(this, prefs, key);

        // cutlines re-renders with the new cut lines, sizebmp rescales (80 becomes 0.8), and
        // sharewa swaps the send button's icon and label.
        if (key.equals("cutlines")) {
            setCutLines(settings.cutLines);
        }
        if (key.equals("sizebmp")) {
            setSizeScale(settings.bitmapSize / 100.0f);
        }
        if (key.equals("sharewa")) {
            updateSendButton();
        }
    }

    /**
     * Icon and label come from the same condition buttonListener uses to route Send, so the button
     * describes the action a tap will take.
     */
    public void updateSendButton() {
        android.widget.Button btn = findViewById(R.id.buttonSend);
        boolean useWhatsApp = settings.shareWatermark && isWhatsAppInstalled();
        android.graphics.drawable.Drawable icon =
            getResources().getDrawable(useWhatsApp ? R.drawable.whatsapp : R.drawable.share);
        String label = getResources().getString(useWhatsApp ? R.string.but_send_wa : R.string.but_send_share);
        btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        btn.setText(label);
        // Repeats the 70% icon shrink from styleButtons, because
        // setCompoundDrawablesWithIntrinsicBounds resets the icon to its full intrinsic bounds.
        android.graphics.drawable.Drawable[] d = btn.getCompoundDrawables();
        if (d != null && d.length > 0 && d[0] != null) {
            int p = (int)(d[0].getIntrinsicWidth() * 0.15);
            int s = (int)(d[0].getIntrinsicWidth() * 0.85);
            d[0].setBounds(p, p, s, s);
        }
    }

    //---------------------------------------------------------------- // Save/share bitmap

    public boolean hasText() {
        // Null or empty text counts as no text; save and share refuse to run without it.
        return document != null && !TextUtils.isEmpty(document.getText());
    }

    public boolean hasTransparency() {
        // backTrans of 1 or more means a transparent background, which is also the test save and
        // share use to switch to PNG.
        return document != null && document.getBackTrans() >= 1;
    }

    public int getBitmapWidth() {
        return renderedBitmap == null ? 0 : renderedBitmap.getWidth();
    }

    public int getBitmapHeight() {
        return renderedBitmap == null ? 0 : renderedBitmap.getHeight();
    }

    public boolean isWhatsAppInstalled() {
        // Cached in whatsAppState, so an app installed or removed after the first check is not
        // noticed by this instance.
        if (whatsAppState == -1) {
            whatsAppState = MessageUtils.isAppInstalled(this, whatsAppPackage) ? 1 : 0;
        }
        return whatsAppState == 1;
    }

    private void sendToWhatsApp() {
        // The ad helper is flushed and the share counted before the no-text check, so both happen
        // even when the send is refused.
        AdsHelper.prepare(this);
        AdsHelper.flush();

        rateManager.recordShare();  // another share!

        // test and show confirmation to reduce user errors
        if (!hasText()) {
            Toast.makeText(this, getResources().getString(R.string.but_send_notext),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Holding bitmapLock keeps applyRenderedBitmap from swapping renderedBitmap while it is
        // written to the file.
        synchronized (bitmapLock) { // in case bitmap being renovated

            // PNG keeps the alpha of a transparent background; JPEG is used for opaque ones.
            boolean saveAsPng = document.getBackTrans() >= 1;

            try {

                // save bitmap to a file and get its URI
                String filename = saveAsPng ? "TextArt.png" : "TextArt.jpg";
                int format = saveAsPng ? 2 : 1;  // format code: 2 for PNG, 1 for JPEG

                // The fixed file name means each send overwrites the file of the previous send of
                // the same type.
                File filePath = BitmapIo.saveInternal(this, renderedBitmap, filename, format);

                // In pick mode the calling app receives a content URI with read permission as the
                // activity result, and this activity then finishes.
                if (pickMode) {
                    // Send image to calling app
                    Intent result = new Intent();
                    Uri uri = FileProvider.getUriForFile(this, "com.dorreza.textt1", filePath);

                    result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    result.setData(uri);

                    //Set we were picked OK
                    setResult(RESULT_OK, result);

                    // clearOnStart empties the document after the image has been handed over,
                    // which also schedules a render of the empty text.
                    if (settings.clearOnStart) {
                        setText("");
                    }

                    finish();
                } else {
                    // send to WhatsApp
                    Intent whatsAppIntent = new Intent(android.content.Intent.ACTION_SEND);
                    whatsAppIntent.setType("image/*");
                    whatsAppIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.dorreza.textt1", filePath));
                    whatsAppIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Restricting the intent to that package sends it straight to the app; the
                    // chooser title is the send label.
                    whatsAppIntent.setPackage(whatsAppPackage);
                    startActivity(Intent.createChooser(whatsAppIntent, getResources().getString(R.string.but_send_wa)));

                    if (settings.clearOnStart) {
                        setText("");
                    }
                }
            } catch (Exception e) {
                // On any exception, pick mode shows the message; otherwise the generic share runs
                // instead, taking bitmapLock again on this thread (Java monitors are reentrant)
                // and repeating the ad flush and share count.
                if (pickMode) {
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                } else {
                    shareImage();
                }
            }
        } // synchronized
    }


    /**
     * Shares a text message with the app name and its store details address through a chooser; any
     * exception is ignored.
     */
    private void shareApp() {
        try {
            android.content.Intent sharingIntent =
                    new android.content.Intent(android.content.Intent.ACTION_SEND);

            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));

            String shareBody = "\n" + getResources().getString(R.string.shareapptext) + "\n";
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody +
                    "https://play.google.com/store/apps/details?id=com.dorreza.textt1" + "\n");

            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.but_share)));
        } catch (Exception ignored) {
        }
    }

    //---------------------------------------------------------------- // ------- Options parameters

    public static void showCookiesDialog(Activity activity, boolean onStart) {
        // isSpanish chooses the language suffix of the policy page address passed to the dialog.
        boolean esp = MessageUtils.isSpanish();
        CookiesDialog cd = new CookiesDialog(activity,
            R.layout.dialog_cookiesandads, R.id.text1,
            R.id.but1, R.id.but2, R.id.but3)
            .setButtonCount(3)
            .setPolicyUrl("http://www.appmaker.example/privacy_" + (esp?"es":"en") + ".html");
        // The startup call shows the dismissable variant; other callers get the plain show.
        if (onStart) {
            cd.showDismissable();
        } else {
            cd.show();
        }
    }

    public void requestConsent() {
        // The manager is kept in consentManager; with IF_REQUIRED, ConsentManager decides whether
        // a form appears.
        consentManager = new ConsentManager();
        consentManager.showConsent(this, ConsentManager.ConsentMode.IF_REQUIRED);
    }

    // shows YES_FORCED if consent is needed, otherwise CookiesDialog
    public static void checkConsentAndShow(Activity activity) {
        // Static so other screens can call it: when consent is needed the forced consent form
        // opens, otherwise the cookies dialog in its startup form.
        ConsentManager mgr = new ConsentManager();
        if (mgr.needsConsent(activity)) {
            mgr.showConsent(activity, ConsentManager.ConsentMode.YES_FORCED);
        } else {
            showCookiesDialog(activity, true);
        }
    }

    private void showChangelog() {
        ChangelogDialog cd = new ChangelogDialog(this, R.raw.changelog,
                R.string.changelog_full_title, R.string.changelog_title,
                R.string.changelog_ok_button, R.string.changelog_show_full);
        cd.create().show();
    }

    //----------------------------------------------------------------

    private final Handler purchaseHandler = new Handler(new Handler.Callback() {
        // Each message from adsController re-checks consent.
        public boolean handleMessage(Message msg) {
            //Handle your message here
            checkConsent();
            // Whatever the message's what value, checkConsent runs; returning true marks it
            // handled so Handler's own handleMessage is skipped.
            return true;
        }
    });

    /**
     * Declared after purchaseHandler but first used in onCreate, when every field initializer has
     * run, so init receives a built handler.
     */
    private AdsController adsController = new AdsController();

    public void checkConsent() {
        // Skipped in debug mode; exceptions from AdsPrefs are caught here so they do not reach
        // whoever posted to purchaseHandler.
        if (!debugMode) {
            try {
                // Ensure consent is requested
                if (!AdsPrefs.isConsentGiven(this)) {
                    AdsPrefs.askConsent(this);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Set by requestConsent during onCreate.
     */
    ConsentManager consentManager = null;

    //----------------------------------------------------------------

    public void shareImage() {
        // Same checks as the targeted send, then a chooser over every app that accepts images; any
        // exception is only shown as a toast.
        AdsHelper.prepare(this);
        AdsHelper.flush();

        rateManager.recordShare();  // another share!

        // test and show confirmation to reduce user errors
        if (!hasText()) {
            Toast.makeText(this, getResources().getString(R.string.but_send_notext),
                    Toast.LENGTH_LONG).show();
            return;
        }

        synchronized (bitmapLock) { // in case bitmap being renovated

            try {
                // Type and fixed name follow the same rule as the targeted send, so both paths
                // write to the same two files.
                boolean saveAsPng = document.getBackTrans() >= 1;
                String filename = saveAsPng ? "TextArt.png" : "TextArt.jpg";
                int format = saveAsPng ? 2 : 1;  // format code: 2 for PNG, 1 for JPEG

                File filePath = BitmapIo.saveInternal(this, renderedBitmap, filename, format);

                android.content.Intent sharingIntent =
                        new android.content.Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("image/*");
                sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.dorreza.textt1", filePath));
                sharingIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.but_send_share)));

                if (settings.clearOnStart) {
                    setText("");
                }
            } catch (Exception e) {
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        } // synchronized
    }

    //-------------------------------------------------------------------

    DialogInterface.OnClickListener newTextListener = new DialogInterface.OnClickListener() {
        // On Yes, posts what=2 to uiHandler with a 100ms delay, so clearing the text and opening
        // the editor run after this click callback has returned; No does nothing.
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Message msg = new Message();
                msg.what = 2;
                uiHandler.sendMessageDelayed(msg, 100);
            }
        }
    };

    public void showNewTextDialog()
    {
        // Asks before wiping the text; both buttons share newTextListener.
        new AlertDialog.Builder(this)
                .setMessage(R.string.newtext_question)
                .setPositiveButton(android.R.string.yes, newTextListener)
                .setNegativeButton(android.R.string.no, newTextListener)
                .show();
    }

    //----------------------------------------------------------------

    public void saveImage() {
        if (debugMode) {
            Log.d(logTag, "SaveImage");
        }
        AdsHelper.prepare(this);
        // Ad helper work happens before the no-text check, as in the share paths, but no share is
        // counted for a save.
        AdsHelper.flush();

        // test and show confirmation to reduce user errors
        if (!hasText()) {
            Toast.makeText(this, getResources().getString(R.string.but_send_notext),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Unlike the fixed share names, the timestamp gives each save its own file, with a .png
        // extension for transparent backgrounds and .jpg otherwise.
        boolean saveAsPng = document.getBackTrans() >= 1;
        int format = saveAsPng ? 2 : 1;  // format code: 2 for PNG, 1 for JPEG
        String fileName = "TextArt"
                + "_" + MessageUtils.timestamp()
                + (saveAsPng ? ".png" : ".jpg");

        boolean OK = false;

        // A null path returns from inside the synchronized block, which releases the lock and
        // skips the dialog below.
        synchronized (bitmapLock) {
            try {
                String filePath = BitmapIo.saveToDcim(this, renderedBitmap, fileName, format);
                if (filePath == null) return;  // saveToDcim has shown the error
                // Scanning registers the new file with the media store so galleries list it; the
                // callback only logs.
                MediaScannerConnection.scanFile(this, new String[]{filePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                if (debugMode) {
                                    Log.d(logTag, "scanned : " + path);
                                }
                            }
                        });
                // Remembered for saveResultListener, which opens this file when the user answers
                // yes.
                savedPath = filePath;
                OK = true;
            } catch (Exception e) {
                Toast.makeText(this, e.getLocalizedMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }

        // show "open with" dialog box
        if (OK) {
            // Reached only when the write and the scan request completed without an exception; the
            // message includes the file name.
            String msg = String
                    .format(getResources().getString(R.string.saved_image), fileName);
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.yes, saveResultListener)
                    .setNegativeButton(android.R.string.no, saveResultListener);
            dialog.show();
        }
    }

    //----------------------------------------------------------------

    public void openFontPicker() {
        fontManager.openFontPicker();
    }

    //----------------------------------------------------------------

    final Handler uiHandler =
            new Handler(new Handler.Callback() {
                // Bound to the looper of the thread that builds the activity, the main one; what=1
                // carries a rendered bitmap from RenderThread, what=2 is the delayed new-text
                // action.
                public boolean handleMessage(Message msg) {
                    //Handle your message here
                    if (msg.what == 1) {  // async render finished
                        // Already on the UI thread here, so runOnUiThread runs the Runnable at
                        // once and msg.obj is read before dispatch returns.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                applyRenderedBitmap((Bitmap) msg.obj);
                            }
                        });
                    } else if (msg.what == 2) {
                        setText("");
                        switchTab(1);
                    }
                    // Returning false lets Handler's default handleMessage, which does nothing,
                    // run as well.
                    return false;
                }
            });

    //----------------------------------------------------------------

    // status of rendering thread, null if not existent
    RenderThread renderThread = null;
    // a render has been requested
    private volatile boolean renderPending = false;
    // sync object
    private Object renderLock = new Object();

    /**
     * Creates the thread on first use only; later calls just raise renderPending, so several edits
     * between two polls lead to a single render.
     */
    public void scheduleRender() {
        if (renderThread == null) {
            renderThread = new RenderThread(this);
            renderThread.start();
        }
        // to be changed by the calling thread
        synchronized (renderLock) {
            // Set under renderLock so it cannot interleave with the render thread's
            // compare-and-clear.
            renderPending = true;
        }
    }

    /**
     * Polling renderer. Every 50ms it checks renderPending and renders a copy of the document. It
     * posts the bitmap to uiHandler as what=1, and clears the flag only if the document did not
     * change meanwhile. It reaches bitmapCache, fontManager and uiHandler through
     * MainActivity.this.
     */
    private class RenderThread extends Thread {
        // worker thread listens for pending render requests
        // it starts a render and sets flag to false after render
        // UI sets flag to true on action

        private MainActivity activity;

        RenderThread(MainActivity act) {
            activity = act;
        }

        public int renderCount = 0;
        public String lastText = "";

        @Override
        public void run() {

            // The previous RenderCache is handed back to each render call, so render always
            // receives what it returned last time.
            TextArt.RenderCache cached = null;

            while (!isInterrupted()) {

                try {
                    // Polling every 50ms bounds the wait between an edit and the start of its
                    // render to about that interval.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }

                // renderPending is volatile, so a flag set on the UI thread is seen here without
                // taking the lock.
                if (!activity.renderPending) continue;

                if (isInterrupted()) break;

                // a render request received -> execute it

                TextArt doc = new TextArt();

                // get a snapshot of the document to avoid concurrent modification
                doc.copyFrom(activity.document);

                // Renders the private snapshot, so the UI thread can keep editing document while
                // this runs.
                cached = doc.render(MainActivity.this,
                        cached, bitmapCache, fontManager);

                // A null result is still posted; applyRenderedBitmap then stores null and leaves
                // the view as it was.
                Bitmap newbm = cached == null ? null : cached.compositeBitmap;

                // bitmap is applied in the ui thread
                Message msg = new Message();
                msg.what = 1;
                msg.obj = newbm;
                uiHandler.sendMessage(msg);

                // for debugging
                renderCount += 1;
                lastText = new String(doc.getText());

                // after render, check again, if a parameter changed, the request is still pending
                // we can check if doc matches main.document,
                // if so, set to false (no new request pending)
                synchronized (activity.renderLock) {
                    // Clears the request only when the document still equals the snapshot: typing
                    // "ab" while "a" renders leaves the flag set, and the next poll renders "ab".
                    if (doc.isSameAs(activity.document)) {
                        activity.renderPending = false;
                    }
                }

            }
        }
    }
    //----------------------------------------------------------------
    // Object renewing its contents

    public void applyRenderedBitmap(Bitmap nuevobm) {
        // use current position rel. to scren if possible
        // otherwise use state recorded at start

        try {

            // Under bitmapLock so saves and shares see either the old or the new bitmap, never a
            // swap in progress.
            synchronized (bitmapLock) { // bitmap being rendered

                renderedBitmap = nuevobm;

                if (renderedBitmap != null) {
                    // The first bitmap restores the persisted matrix; later ones reuse the view's
                    // current matrix so the user's pan and zoom survive each re-render.
                    if (imageMatrix == null) {
                        imageMatrix = new Matrix();
                        MessageUtils.restoreMatrix(matrixState, imageMatrix);
                        if (debugMode) {
                            Log.d(logTag, "MATRIX 1 : " + imageMatrix.toString());
                        }
                    } else {
                        imageMatrix = textArtView.getDisplayMatrix();
                        if (debugMode) {
                            Log.d(logTag, "MATRIX 2 : " + imageMatrix.toString());
                        }
                    }

                    // An identity matrix is passed as null, leaving placement to the view's
                    // display type.
                    textArtView.setImageBitmap(renderedBitmap,
                            imageMatrix.isIdentity() ? null : imageMatrix,  // previous matrix
                            -1, -1);
                }

            }
        } catch (Exception ignored) {
        }
    }

    //----------------------------------------------------------------
    // Tabs and configuration pages
    // tabs: 0 main, 1 edit, 2 presets, 3 background, 4 color, 5 fonts, 6 help, 7 format, 8 textures

    public void switchTab(int newTab) {
        View layout = null;

        // -1 means go back: the texture page returns to the background page, every other page to
        // main.
        if (newTab == -1) {  // back to main screen
            // Leaving the editor hides the keyboard first; the 50ms sleep then blocks the UI
            // thread briefly.
            if (currentTab == 1) {
                EditText edittext = findViewById(R.id.edittext);
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                try {
                    Thread.sleep(50);
                } catch (Exception ignored) {
                }
            }

            if (currentTab == 8) {
                newTab = 3;
            } else {
                newTab = 0;
            }
        }

        trackEvent("TextArt.tab", "" + newTab);
        ((Button) findViewById(R.id.buttonBack)).setText(
                getResources().getString(newTab == 0
                        ? R.string.but_quit : R.string.but_back)
        );

        // Set before inflating, so updateRotateButtons and the styling calls below see the new
        // tab.
        currentTab = newTab;

        // The config container; its previous page is removed before the new one is added.
        ViewGroup configLayout = findViewById(R.id.ConfigLayoutId0);

        // remove old page layout
        configLayout.removeAllViews();

        // A tab number without a case leaves resourceId at 0, so nothing is inflated and the
        // container stays empty.
        int resourceId = 0;
        switch (newTab) {
            case 0: {
                resourceId = R.layout.configmain;
                break;
            }
            case 1: {
                resourceId = R.layout.configedit;
                break;
            }
            case 2: {
                resourceId = R.layout.configlistbmp;
                break;
            }
            case 4: {
                resourceId = R.layout.configcolor;
                break;
            }
            case 3: {
                resourceId = R.layout.configbackground;
                break;
            }
            case 7: {
                resourceId = R.layout.configformat;
                break;
            }
            case 5: {
                resourceId = R.layout.configlistbmpfonts;
                break;
            }
            case 8: {
                resourceId = R.layout.configgridtextures;
                break;
            }
            case 6: {
                resourceId = R.layout.confighelpconfig;
                break;
            }
        }
        if (resourceId != 0) {
            // Inflated without a parent, so the root's layout attributes are dropped and addView
            // gives it default layout params.
            layout = getLayoutInflater().inflate(resourceId, null);
        }

        if (layout != null) {
            configLayout.addView(layout);
        }

        // Apply muli font and sizes to all buttons on inflated layout
        if (newTab == 0
                || newTab == 6
                || newTab == 1
                || newTab == 4
                || newTab == 7
                || newTab == 3
                || newTab == 5)
        {
            // Tabs 2 and 8 are not styled, so their list and grid pages keep their layout fonts.
            styleButtons(configLayout);
        }
        // Apply muli font and style to text views in format and background tabs
        if (newTab == 7
                || newTab == 3)
        {
            styleTextViews(configLayout);
        }

        //----------------------------------------------------------------------------------------
        // actions after inflated layout

        if (newTab == 1) {
            // set text to widget
            final EditText eText = findViewById(R.id.edittext);
            // Filled before the watcher is attached, so loading the text does not call setText or
            // trigger a render.
            eText.setText(document.getText());
            eText.requestFocus();
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.showSoftInput(eText, InputMethodManager.SHOW_IMPLICIT);

            // The watcher belongs to this freshly inflated EditText, so reopening the tab does not
            // stack watchers on one view; each keystroke updates the document and schedules a
            // render.
            eText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s)
                {
                    // use current text as is
                    setText(s.toString()); // render string on bitmap
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        }

        //
        if (newTab == 2) {
            // add listeners
            ListView listView = findViewById(R.id.listView);
            listView.setAdapter(new PresetImageAdapter(this, newTab));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // List rows are 0-based and presets 1-based: row 0 selects preset 1.
                    setPreset(position + 1);
                }
            });
        }

        if (newTab == 5) {
            // 0 matches neither source button, so the list shows whichever source useUserFont
            // already names.
            selectFontSource(0);
        }

        if (newTab == 4) {
            // Likewise keeps the current fore/back target and only refreshes highlight and picker.
            selectColorTarget(0);
        }

        if (newTab == 7) {
            updateAlignButtons();
            updateAspectButtons();
            updateMarginButtons();

            // Both pickers are seeded from the document before their listeners are set, so seeding
            // does not write back into the document.
            PositionViewPicker posController = findViewById(R.id.Position_picker);
            posController.setPosition(document.getOffsetX(), document.getOffsetY());
            posController.setOnPosChangedListener(new PositionViewPicker.OnPosChangedListener() {
                @Override
                public void onPosChanged(float x_per, float y_per)
                {
                    setPosition(x_per, y_per);
                }
            });

            RotationViewPicker rotController = findViewById(R.id.Rotation_picker);
            rotController.setRotationAngle(document.getTextRotation());
            rotController.setOnRotChangedListener(new RotationViewPicker.OnRotChangedListener() {
                @Override
                public void onRotChanged(float rot_deg) {
                    setRotation(rot_deg);
                }
            });
        }

        if (newTab == 3) {
            updateBackFormatButtons();
            // Rotation buttons are enabled only while the background comes from a picked image
            // URI.
            updateRotateButtons();
        }

        if (newTab == 8) {

            SizeViewPicker szController = findViewById(R.id.SizeViewId);
            // The slider's value is the texture zoom.
            szController.setPercent(document.getTextureZoom());
            // Slider changes go straight to setTextureZoom, which stores the zoom and schedules a
            // render.
            szController.setOnSizeChangedListener(new SizeViewPicker.OnValueChangedListener() {
                @Override
                public void onValueChanged(float p) {
                    setTextureZoom(p);
                }
            });

            GridView gridView = findViewById(R.id.GridViewId);
            gridView.setAdapter(new ImageGridAdapter(this, textureList));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores taps whose position lies outside the loaded texture list.
                    if (position >= 0 && position < textureList.count()) {
                        applyTexture(textureList.get(position));
                    }
                }
            });
        }
    }

    //----------------------------------------------------------------

    private static final int PICK_IMAGE_REQUEST = 100;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // adsController gets the first chance; if it consumes the result nothing else runs.
        if (adsController.onActivityResult(requestCode, resultCode, data)) return;
        // Request 100 takes any result code as long as a URI is present; request 101 requires
        // RESULT_OK.
        if (requestCode == PICK_IMAGE_REQUEST && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                loadPickedImage(uri);
            }
        }
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            loadPickedImage(data.getData());
        }

        final int PICK_FONT_REQUEST = 200;

        // A picked font is added, the font tab switches to user fonts, and the newest font, the
        // last index, is selected: with 3 fonts, index 2.
        if (requestCode == PICK_FONT_REQUEST && resultCode == RESULT_OK) {

            fontManager.addFontFromIntent(data);

            // change font
            selectFontSource(R.id.butFonUsr);
            selectUserFont(fontManager.getFontCount() - 1);
        }
    }

    private void loadPickedImage(Uri uri) {
        // The URI is stored before loading so rotateImage can reload it later; if loading fails
        // the URI stays set while the shown image is unchanged.
        document.backUri = uri;
        Bitmap bmp = new ImagePicker().loadBitmap(this, uri);
        if (debugMode) {
            Log.d(logTag, "BMP: " + (bmp == null ? "NULL" : bmp.getWidth() + "," + bmp.getHeight()));
        }
        if (bmp != null) {
            setImageBitmap(bmp, false);  // default transparency
        }
    }

    @Override
    public void onBackPressed() {

        // On the main page a rate offer may take the Back press; only when none is shown does Back
        // leave the activity.
        if (currentTab == 0) {
            // check for rating offer
            boolean asking = rateManager.showRateOffer(this, R.string.offerratetitle,
                    R.drawable.icorate, R.string.offerratequestion,
                    R.string.offerrateyes, R.string.offerrateno, R.string.offerratemaybe);
            if (asking) {
                return;
            }
        }

        // when pressing back, if in config mode, got back; otherwise continue to normal back

        boolean exit = false;
        // Other pages go back one level instead of leaving the activity.
        if (currentTab != 0) {
            switchTab(-1);
        } else {
            exit = true;
        }

        if (exit) {
            super.onBackPressed();  // normal stuff
        }
    }

    // ------------------------------------------------------- animation

    public static Bitmap createBitmapSafe(int width, int height, Bitmap.Config config) {
        // Zero in either dimension returns null instead of a bitmap.
        if (width == 0 || height == 0)
        {
            return null;
        }

        // retry after out of memory, waiting a bit longer each time
        for (int i = 0; i < 10; i++) {
            // Only OutOfMemoryError is caught; each failure runs gc and sleeps i*25ms, so the ten
            // tries wait 0, 25, up to 225ms, 1125ms in total.
            try {
                return Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError e) {
                System.gc();
                try {
                    Thread.sleep(i * 25);
                } catch (InterruptedException ignored) {
                }
            }
        }

        // After ten failures a 100x100 bitmap is returned whatever size was asked for, so callers
        // cannot rely on the requested size.
        return Bitmap.createBitmap(100, 100, config);
    }

    //----------------------------------------------------------------

    // update state and refresh button colors (fore/back)
    private void selectColorTarget(int buttonId) {
        // Any other id leaves colorTargetBack as it is; switchTab passes 0 for that purpose.
        if (buttonId == R.id.butColFore) {
            colorTargetBack = false;
        } else if (buttonId == R.id.butColBack) {
            colorTargetBack = true;
        }

        // The views with the 2 suffix carry the highlight: navy for the chosen target, light gray
        // for the other.
        View v1 = findViewById(R.id.butColFore2);
        View v2 = findViewById(R.id.butColBack2);
        if (colorTargetBack) {
            if (v1 != null) v1.setBackgroundColor(0xf0f0f0f0);  // gray
            if (v2 != null) v2.setBackgroundColor(0xFF000080);   // navy
        } else {
            if (v1 != null) v1.setBackgroundColor(0xFF000080);   // navy
            if (v2 != null) v2.setBackgroundColor(0xf0f0f0f0);  // gray
        }

        ColorPicker picker = findViewById(R.id.Color_picker);
        // Without a picker the color page is not showing, so only the flag and highlights change.
        if (picker == null) return;

        // The listener is removed while the picker is seeded, so any callback during seeding does
        // not reach setTextColor.
        picker.setOnColorChangedListener(null);

        // Color picker height limited to 30% of screen
        {
            int h = MessageUtils.screenHeight(this);
            android.widget.LinearLayout.LayoutParams lp =
                    (android.widget.LinearLayout.LayoutParams) picker.getLayoutParams();
            // 30% of screen height: a 2000px screen gives 600px.
            lp.height = (int) (h * 0.3f);
            picker.setLayoutParams(lp);
        }

        SVBar svBar = findViewById(R.id.Color_svbar);
        picker.addSVBar(svBar);

        // Seeds both the current and the old center color with the stored color of the selected
        // target.
        int colorBack = document.getColor();
        if (colorTargetBack) {
            colorBack = document.getColorBack();
        }
        picker.setColor(colorBack);
        picker.setOldCenterColor(colorBack);

        picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                setTextColor(color);
            }
        });
    }

    //----------------------------------------------------------------

    private void selectFontSource(int resId)
    {
        // Any other id keeps useUserFont as it is, which is how switchTab reopens the last chosen
        // source.
        if (resId == R.id.butFonTA)
        {
            useUserFont = false;
        }
        else if (resId == R.id.butFonUsr)
        {
            useUserFont = true;
        }

        // set color of text buttons
        View v1 = findViewById(R.id.butFonTA2);
        View v2 = findViewById(R.id.butFonUsr2);
        if (useUserFont)
        {
            if (v1 != null) v1.setBackgroundColor(0xf0f0f0f0);  // gray
            if (v2 != null) v2.setBackgroundColor(0xFF000080);   // navy
        }
        else
        {
            if (v1 != null) v1.setBackgroundColor(0xFF000080);   // navy
            if (v2 != null) v2.setBackgroundColor(0xf0f0f0f0);  // gray
        }

        // set adapter
        if (useUserFont)
        {
            ListView listView = findViewById(R.id.listView);
            listView.setAdapter(new FontListAdapter(this));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Row 0 of the user list is the open-picker entry, so row 1 selects user font
                    // 0.
                    selectUserFont(position - 1);  // first is "open picker"
                }
            });
        }
        else
        {
            ListView listView = findViewById(R.id.listView);
            listView.setAdapter(new PresetImageAdapter(this, 5));

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Built-in font numbers start at 1: row 0 selects font 1.
                    setFont(position + 1);
                }
            });
        }

    }

    //----------------------------------------------------------------
    // Events Text

    private void setAlignment(int align) {

        // Each setter from here on changes document and calls scheduleRender, which only flags a
        // render for the background thread.
        document.setAlign(align);
        scheduleRender();  // background renderer if needed

    }

    private void setAspect(int aspect) {

        document.setAspect(aspect);
        scheduleRender();  // background renderer if needed

    }

    private void setImageBitmap(Bitmap bitmap, boolean transparent) {
        // Passing null removes the image, so its URI is dropped and rotation becomes unavailable.
        if (bitmap == null) {
            document.backUri = null;
        }
        document.setBackImage(bitmap);
        document.setTexture("");      // if image -> clear texture path
        document.setOffset(0, 0);  // ensure rotation image at standard pos

        // Transparency is set on every call: picking or rotating an image gives 0, the transparent
        // button gives 1.
        document.setBackTrans(transparent ? 1 : 0);
        scheduleRender();

        // Refreshes the rotate buttons, which only has an effect while tab 3 is showing.
        updateRotateButtons();
    }

    //---------------------------------------------------------------
    // Events background

    private void rotateImage(int direction) {
        // rotates the background image and reloads the bitmap from its URI

        if (document.backUri == null) {
            // Without a picked image URI there is nothing to reload, so rotation does nothing.
            return;
        }

        if (direction == 1) {
            document.rotateBackLeft();
        } else {
            document.rotateBackRight();
        }

        // ensure rotation image at standard pos
        document.setOffset(0, 0);

        // reload the bitmap (use actual uri)
        Bitmap bmp = new ImagePicker().loadBitmap(this, document.backUri);
        // The reload goes through setImageBitmap, which also resets transparency to 0 and
        // schedules a render; the call after it only raises the same flag again.
        if (bmp != null) {
            setImageBitmap(bmp, false);
        }
        scheduleRender(); // background renderer if needed
    }

    //---------------------------------------------------------------

    private void setBackFormat(int format) {
        document.setBackMode(format);
        // Changing the background mode also recenters the image.
        document.setOffset(0, 0);
        scheduleRender();  // background renderer if needed
    }

    private void setTextColor(int color) {
        // Writes to whichever color selectColorTarget chose last.
        if (colorTargetBack) {
            document.setColorBack(color);
        } else {
            document.setColor(color);
        }
        scheduleRender();  // background renderer if needed
    }

    private void setCutLines(int cut) {
        document.setCutLines(cut);
        scheduleRender();  // background renderer if needed
    }

    private void setFont(int font) {
        document.setFont(font);

        scheduleRender();  // background renderer if needed
    }

    private void selectUserFont(int position) {
        // Stores the user font by the name fontManager reports for the position, not by the index.
        document.setFontUser(fontManager.getFontName(position));
        scheduleRender();  // background renderer if needed
    }

    private void setMargin(int mode) {
        document.setMargins(mode);
        scheduleRender();  // background renderer if needed
    }


    // Events config-format

    private void setPosition(float x_per, float y_per) {

        // The offsets are the percentages reported by the position picker.
        document.setOffset(x_per, y_per);
        scheduleRender();

    }

    private void setPreset(int preset) {
        document.setPreset(preset);
        scheduleRender();  // background renderer if needed
    }

    private void setRotation(float textDeg) {
        document.setTextRotation(textDeg);
        scheduleRender();
    }

    private void setSizeScale(float sizePct) {
        document.setSize(sizePct);
        scheduleRender();
    }

    private void setText(String text) {
        document.setText(text);
        scheduleRender();
    }

    // apply a texture from the grid as background
    private void applyTexture(String texture) {
        // like setImageBitmap, but clears the bitmap and sets the texture
        document.setBackImage(null);
        // Unlike setImageBitmap, backUri and backTrans are left as they are.
        document.setOffset(0, 0);
        document.setTexture(texture);
        scheduleRender();
        updateRotateButtons();
    }

    private void setTextureZoom(float zoom) {
        // The value comes from the tab-8 slider.
        document.setTextureZoom(zoom);
        scheduleRender();
    }

    private void onInitComplete() {
    }

    // Update alignment buttons in format tab: highlight selected one
    private void updateAlignButtons() {
        // Each update method colors the selected option navy and the others light gray; null views
        // are skipped, as they exist only while their tab is shown.
        int a = document.getAlign();
        View b1 = findViewById(R.id.butFormatAli1b);
        View b2 = findViewById(R.id.butFormatAli2b);
        View b3 = findViewById(R.id.butFormatAli3b);
        if (b1 != null) b1.setBackgroundColor(a == 1 ? 0xFF000080 : 0xf0f0f0f0);
        if (b2 != null) b2.setBackgroundColor(a == 2 ? 0xFF000080 : 0xf0f0f0f0);
        if (b3 != null) b3.setBackgroundColor(a == 3 ? 0xFF000080 : 0xf0f0f0f0);
    }

    // Update aspect buttons
    private void updateAspectButtons() {
        int a = document.getAspect();
        View b1 = findViewById(R.id.butFormatAsp1b);
        View b2 = findViewById(R.id.butFormatAsp2b);
        if (b1 != null) b1.setBackgroundColor(a == 1 ? 0xFF000080 : 0xf0f0f0f0);
        if (b2 != null) b2.setBackgroundColor(a == 2 ? 0xFF000080 : 0xf0f0f0f0);
    }

    // Update margin buttons
    private void updateMarginButtons() {
        int m = document.getMargins();
        View b1 = findViewById(R.id.butFormatMar1b);
        View b2 = findViewById(R.id.butFormatMar2b);
        View b3 = findViewById(R.id.butFormatMar3b);
        View b4 = findViewById(R.id.butFormatMar4b);
        if (b1 != null) b1.setBackgroundColor(m == 1 ? 0xFF000080 : 0xf0f0f0f0);
        if (b2 != null) b2.setBackgroundColor(m == 2 ? 0xFF000080 : 0xf0f0f0f0);
        if (b3 != null) b3.setBackgroundColor(m == 3 ? 0xFF000080 : 0xf0f0f0f0);
        if (b4 != null) b4.setBackgroundColor(m == 4 ? 0xFF000080 : 0xf0f0f0f0);
    }

    // Update background format buttons
    private void updateBackFormatButtons() {
        int m = document.getBackMode();
        View b1 = findViewById(R.id.butBackFormat1b);
        View b2 = findViewById(R.id.butBackFormat2b);
        if (b1 != null) b1.setBackgroundColor(m == 1 ? 0xFF000080 : 0xf0f0f0f0);
        if (b2 != null) b2.setBackgroundColor(m == 2 ? 0xFF000080 : 0xf0f0f0f0);
    }

    // Update rotation buttons (background tab only)
    private void updateRotateButtons() {
        // Returns unless the background page is showing, since only it holds these buttons.
        if (currentTab != 3) return;
        boolean hasImage = document.backUri != null;
        View b1 = findViewById(R.id.butImaRot1);
        View b2 = findViewById(R.id.butImaRot2);
        if (b1 != null) b1.setEnabled(hasImage);
        if (b2 != null) b2.setEnabled(hasImage);
    }

    //----------------------------------------------------------------

    public void initAnalytics(Activity context) {
    }

    public void logEvent(String view, String logData) {
    }

    //----------------------------------------------------------------

    public synchronized void trackEvent(String field1, String field2) {
        logEvent(field1, field2);
    }

    public synchronized void trackScreen(final Activity context, String view) {
        onInitComplete();

        initAnalytics(context);
    }

    //================================================================
}

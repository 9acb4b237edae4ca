/*
 * Shows the full-screen lock over a locked app and unlocks it on a correct PIN, pattern or
 * fingerprint. onCreate reads the intent into lockSettings and targetPackage, builds the views and
 * runs setupLockView, which applies the background, starts the caller-info and fingerprint tasks
 * and inflates the PIN or pattern view. Every input path ends in onUnlockSuccess or
 * handleWrongInput, and both broadcast the outcome. Success either tells the bound AppLockService
 * to unlock the target or reopens MainActivity. The forgot-password dialogs and their listener
 * classes reach back into targetPackage, shakeView and activityContext, which is why those members
 * are package-visible.
 */
package com.fennodex.fastapplocker.lock;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import ads.BannerAd;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.core.common.util.FastBlur;
import app.util.PreferenceStore;
import app.util.RecoveryEmailSender;
import app.core.storage.FlagStore;
import animation.util.AnimationHelper;

import com.fennodex.fastapplocker.ui.MainActivity;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.vnsolutions.fastappslocker.R;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

public class LockServiceActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, View.OnKeyListener  {
    private static final String TAG = LockServiceActivity.class.getSimpleName();
    private enum ViewState {
        SHOWING,
        SHOWN,
        HIDING,
        HIDDEN,
    }
    /**
     * Milliseconds to wait before retrying a Spass identify that threw IllegalStateException; a
     * tenth of it, 100 ms, is the pause before re-arming after a failed or timed-out scan.
     */
    private static final long FINGERPRINT_RETRY_TIME = 1000;
    /**
     * Package name of the app behind the lock, taken from the launch intent; the dialog OK
     * listeners pass it to LockService.sendHideCommand.
     */
    String targetPackage;
    private AnimatorSet showAnimatorSet;
    private AnimatorSet hideAnimatorSet;
    private WindowManager windowManager;
    private WindowManager.LayoutParams windowLayoutParams;
    private PasswordView.PasswordListener passwordListener;
    private PatternView.PatternListener patternListener;
    private PasswordView passwordView;
    private PatternView patternView;
    private ViewGroup lockViewContainer;
    private PasswordTextView passwordTextView;
    /**
     * Number of characters the user must type before a mismatch counts as wrong; it is set in
     * showNumberPasswordView.
     */
    private int passwordLength = 0;
    private View rootView;
    private RelativeLayout lockRootLayout;
    private ImageButton moreButton;
    private ImageView appIconView;
    private LinearLayout infoLayout;
    private TextView footerText;
    private TextView titleText;
    private LinearLayout adContainer;
    private BannerAd adManager;
    private String appName;
    private LinearLayout callerLayout;
    private TextView callerNameText;
    private TextView callerNumberText;
    private RelativeLayout lockContainer;
    private ImageView backgroundView;
    private ImageView backgroundOverlayView;
    /**
     * When true, LoadCallerInfoTask looks up callerNumber in the contacts and shows the caller
     * block.
     */
    private boolean isPhoneCall = false;
    private Drawable appIcon;
    private LockSettings lockSettings;
    private String callerNumber;
    private FingerprintTask fingerprintTask;
    private Drawable systemWallpaper;
    /**
     * Full-resolution saved background decoded by LoadBackgroundTask; it replaces
     * previewBackground once ready.
     */
    private Bitmap loadedBackground;
    /**
     * Low-resolution copy (a tenth of the display size) shown at once so the saved background does
     * not flash blank while the full image loads.
     */
    private Bitmap previewBackground;
    private SafeServiceConnection appLockConnection;
    private ForegroundAppService foregroundService;
    private FlagStore remoteConfig;
    private PreferenceStore preferenceHelper;
    private Intent launchIntent;
    /**
     * Failed attempts within this activity instance; it is pre-incremented before each broadcast,
     * so the first failure reports 1.
     */
    private int incorrectTimes = 0;
    /**
     * Both messages are posted 50 ms after setupLockView: 342 runs fingerprintTask and 346 builds
     * a fresh banner. Removing a pending message before reposting keeps at most one of each
     * queued.
     */
    Handler delayedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 342) {
                DeviceUtils.executeTask(fingerprintTask, null);
            }

            if (msg.what == 346) {
                reloadAd();
            }
            return false;
        }
    });


    /**
     * Flags for the activity's own Spass identify loop: the retry flag is set in onFinished and
     * consumed in onCompleted, and identifying prevents a second startIdentify while one is
     * running.
     */
    private boolean fingerprintRetryPending = false;
    private boolean fingerprintIdentifying = false;
    /**
     * Cancellation handle for platform fingerprint authentication. A cancelled signal cannot be
     * reused, so FingerprintTask swaps in a new one when it finds this one cancelled.
     */
    private CancellationSignal cancelSignal = new CancellationSignal();
    /**
     * Platform fingerprint results, registered by FingerprintTask.startAndroidFingerprint: a
     * rejected finger goes down the same wrong-input path as a bad PIN, and a match unlocks.
     */
    private final FingerprintManagerCompat.AuthenticationCallback fingerprintCallback = new FingerprintManagerCompat.AuthenticationCallback() {
        @Override
        public void onAuthenticationFailed() {
            try {
                handleWrongInput();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);

            // Cancelling on error marks the signal, so the next authentication start creates a
            // fresh CancellationSignal instead of passing a spent one.
            if (cancelSignal != null) {
                cancelSignal.cancel();
            }

        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            Log.d(TAG, "MarshmallowFingerprint onAuthenticationSucceeded");
            onUnlockSuccess();
        }

    };
    private Handler mainHandler;
    private RecoveryEmailSender emailSender;
    private SpassFingerprint spassFingerprint;
    private Spass spass;
    /**
     * Set from EXTRA_OPEN_MAIN; on success it makes onUnlockSuccess open MainActivity instead of
     * unlocking targetPackage.
     */
    boolean openMainAfterUnlock = false;

    /**
     * Message 1001 re-runs startFingerprintIdentify; it is posted only by the Spass retry paths
     * below and cleared in onDestroy.
     */
    Handler fingerprintHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1001) {
                startFingerprintIdentify();
            }
            return false;
        }
    });
    /**
     * Compares against a fixed literal, unlike the other background checks, which read their
     * values from string resources.
     */
    private boolean isSavedImageBackground(){
        if("saved_image".equals(lockSettings.background)){
            return true;
        }
        return false;
    }

    private boolean isSystemBackground() {
        return getResources().getString(R.string.pref_val_bg_system).equals(lockSettings.background);
    }

    private boolean isTransparentBackground() {
        return getResources().getString(R.string.pref_val_bg_transparent).equals(lockSettings.background);
    }

    /**
     * The ad container becomes visible only once the time_show_locker count reaches 10, the pro
     * signature is absent and the dont_show_ads flag is off. The banner itself is created later by
     * reloadAd through message 346.
     */
    private void showAdIfAllowed() {
        if (remoteConfig.getCount("time_show_locker") < 10) {
            return;
        }

        if (!DeviceUtils.hasProSignature(activityContext)) {
            if (remoteConfig == null || !remoteConfig.getFlag("dont_show_ads")) {
                adContainer = findViewById(R.id.lock_ad_container);
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }
    private int emailSendCount = 0;
    /**
     * Pauses and destroys any previous banner before building a new one, so repeated calls never
     * leave two live banners. Without an adContainer, which only showAdIfAllowed assigns, nothing
     * is loaded.
     */
    private void reloadAd() {
        if (adManager != null) {
            adManager.pause();

            adManager.destroy();
        }

        if (activityContext != null && adContainer != null) {
            adManager = new BannerAd(activityContext, adContainer);
            adManager.load();
            adManager.resume();

        }
    }
    /**
     * Spass results for the activity's own identify loop. Success cancels any queued retry and
     * unlocks. A failed or low-quality scan counts as wrong input, and a timeout does not. Both
     * set the retry flag, so the reader is re-armed in onCompleted.
     */
    private SpassFingerprint.IdentifyListener samsungIdentifyListener = new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int eventStatus) {
            fingerprintIdentifying = false;

            if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
                if (fingerprintHandler.hasMessages(1001)) {
                    fingerprintHandler.removeMessages(1001);
                }

                onUnlockSuccess();
            } else if (eventStatus == SpassFingerprint.STATUS_QUALITY_FAILED || eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED) {
                fingerprintRetryPending = true;

                try {
                    handleWrongInput();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (eventStatus == SpassFingerprint.STATUS_TIMEOUT_FAILED) {
                fingerprintRetryPending = true;
            }
        }

        @Override
        public void onReady() {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onCompleted() {
            fingerprintIdentifying = false;

            // The retry is scheduled only after the SDK reports completion, so the restart never
            // overlaps the session that is still ending; it waits 100 ms.
            if (fingerprintRetryPending) {
                fingerprintRetryPending = false;
                if (fingerprintHandler.hasMessages(1001)) {
                    fingerprintHandler.removeMessages(1001);
                }
                Message message = fingerprintHandler.obtainMessage();
                message.what = 1001;
                fingerprintHandler.sendMessageDelayed(message, FINGERPRINT_RETRY_TIME / 10);
            }
        }
    };

    /**
     * Shakes the footer by 2 dp and broadcasts the app name together with the running failure
     * count.
     */
    private void notifyAccessFailure() {
        shakeView(getApplicationContext(), footerText, 2.0f, 0);
        Intent i = new Intent("com.vnnewsolutions.intent.action.LOCKER_ACCESS_FAIL");
        i.putExtra("app_name", appName);
        i.putExtra("incorrect_times", ++incorrectTimes);
        sendBroadcast(i);
    }

    private void notifyAccessSuccess() {
        sendBroadcast(new Intent("com.vnnewsolutions.intent.action.LOCKER_ACCESS_SUCCESS"));
    }

    /**
     * Set to this in onCreate; the dialogs, tasks and listener classes use it for resources,
     * animations and shakeView.
     */
    Context activityContext;

    /**
     * Picks the lock background from lockSettings.background by comparing it with each preference
     * value in turn. Solid colours set only the view's background colour; image choices set its
     * bitmap or drawable; anything unmatched gets bg_password. Saved, system and blur backgrounds
     * fall back to bg_password when loading throws.
     */
    private void applyBackground() {
        if (backgroundView == null) {
            return;
        }

        // Configurable background.
        String bgDefault = getString(R.string.pref_val_bg_default);
        String bgSystem = getString(R.string.pref_val_bg_system);
        String bgBlur = getString(R.string.pref_val_bg_blur);
        String bgColorBlue = getString(R.string.pref_val_bg_blue);
        String bgColorDarkBlue = getString(R.string.pref_val_bg_dark_blue);
        String bgColorGreen = getString(R.string.pref_val_bg_green);
        String bgColorPurple = getString(R.string.pref_val_bg_purple);
        String bgColorRed = getString(R.string.pref_val_bg_red);
        String bgColorOrange = getString(R.string.pref_val_bg_orange);
        String bgColorTurquoise = getString(R.string.pref_val_bg_turquoise);

        long time;

        // Clears any bitmap left from an earlier call before a colour or new image is applied.
        backgroundView.setImageBitmap(null);// recycle memory
        if (bgColorBlue.equals(lockSettings.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_blue));
        } else if (bgColorDarkBlue.equals(lockSettings.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_dark_blue));
        } else if (bgColorGreen.equals(lockSettings.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_green));
        } else if (bgColorPurple.equals(lockSettings.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_purple));
        } else if (bgColorRed.equals(lockSettings.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_red));
        } else if (bgColorTurquoise.equals(lockSettings.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_turquoise));
        } else if (bgColorOrange.equals(lockSettings.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_orange));
        } else if (isSavedImageBackground()) {
            time = System.currentTimeMillis();
            try {
                loadSavedImageBackground();
            }
            catch (Exception e) {
                backgroundView.setImageResource(R.drawable.bg_password);
                e.printStackTrace();
            }

            time = System.currentTimeMillis() - time;
            Log.d("BGPerformance", "Custom bg performance time = " + time);
        } else if (isSystemBackground()) {
            time = System.currentTimeMillis();
            try {
                systemWallpaper = DeviceUtils.getWallpaper(this);
                backgroundView.setImageDrawable(systemWallpaper);

                backgroundOverlayView.setVisibility(View.VISIBLE);
                // backgroundAlpha is a percentage, so 40 becomes an overlay alpha of 0.4.
                AnimationHelper.setAlpha(backgroundOverlayView, lockSettings.backgroundAlpha*1.f/100);
            } catch (Exception e) {
                backgroundView.setImageResource(R.drawable.bg_password);
            }
            time = System.currentTimeMillis() - time;
            Log.e("BGPerformance", "Custom bg performance time = " + time);
        } else if (bgBlur.equals(lockSettings.background)) {
            time = System.currentTimeMillis();
            try {
                // Set blurred image of app icon background
                setBlurredAppIconBackground();
            }
            catch (Exception e) {
                backgroundView.setImageResource(R.drawable.bg_password);
                e.printStackTrace();
            }
            time = System.currentTimeMillis() - time;
            Log.e("BGPerformance", "Blur performance time = " + time);
        } else if(isTransparentBackground()){
            backgroundOverlayView.setVisibility(View.VISIBLE);
            AnimationHelper.setAlpha(backgroundOverlayView, lockSettings.backgroundAlpha*1.f/100);
        }  else {
            time = System.currentTimeMillis();
            backgroundView.setImageResource(R.drawable.bg_password);
            time = System.currentTimeMillis() - time;
            Log.e("BGPerformance", "default bg performance time = " + time);
        }
    }
    private Bitmap blurredBackground = null;
    /**
     * Runs in two passes posted to backgroundView so that the view has been measured. The first
     * pass draws the target app's icon into a bitmap sized for the view; the next pre-draw grabs
     * the rendered view, shrinks it and blurs it. It always returns true, because failures surface
     * inside the posted code and fall back to bg_password there.
     */
    private boolean setBlurredAppIconBackground() {
        backgroundOverlayView.setVisibility(View.GONE);
        backgroundView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ApplicationInfo appInfo = DeviceUtils.getAppInfo(targetPackage, activityContext);
                    Drawable appIcon = appInfo.loadIcon(getPackageManager());
                    blurredBackground = BitmapUtils.drawableToBitmap(backgroundView, appIcon);
                    blurredBackground = BitmapUtils.copy(blurredBackground);

                    backgroundView.setImageBitmap(blurredBackground);


                    backgroundView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removed at once so that the capture and blur run for a single frame
                            // only.
                            backgroundView.getViewTreeObserver().removeOnPreDrawListener(this);
                            backgroundView.buildDrawingCache();

                            blurredBackground = backgroundView.getDrawingCache();
                            try {
                                // Shrinking by 80 makes the blur cheap; for example, a 1080 by
                                // 1920 view yields a 13 by 24 bitmap, which FastBlur.blur
                                // processes with 7 and true before it is stretched back over the
                                // view.
                                blurredBackground = Bitmap.createScaledBitmap(blurredBackground, backgroundView.getMeasuredWidth() / 80, backgroundView.getMeasuredHeight() / 80, true);
                                blurredBackground = FastBlur.blur(blurredBackground, 7, true);
                                backgroundView.setImageBitmap(blurredBackground);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Returning true lets the current frame draw.
                            return true;
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    if (backgroundView != null) {
                        backgroundView.setImageResource(R.drawable.bg_password);
                    }
                }
            }
        });

        return true;
    }
    /**
     * Starts the full-size decode in the background, then shows a tenth-size copy at once; the
     * result is whether that preview could be shown.
     */
    private boolean loadSavedImageBackground() {

        // Load big image async
        DeviceUtils.executeTask(new LoadBackgroundTask(), null);
        // Load small image to prevent flicker
        return applyBackgroundBitmap(10);
    }

    private void showForgotPasswordDialog() {
        createForgotPasswordDialog(this).show();
    }

    /**
     * Replaces the lock area with the numeric keypad and adds a password text row to infoLayout.
     * It writes lockType 1 back into lockSettings.
     */
    private final boolean showNumberPasswordView() {
        lockViewContainer.removeAllViews();
        patternView = null;

        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout textViewContainer = (LinearLayout)inflater.inflate(R.layout.view_lock_number_textview, null);
        passwordTextView = textViewContainer.findViewById(R.id.passwordTextView);
        infoLayout.addView(textViewContainer);
        passwordView = (PasswordView)inflater.inflate(R.layout.view_lock_number, null);
        lockViewContainer.addView(passwordView);
        passwordView.setListener(passwordListener);
        passwordView.setOkButtonVisibility(View.VISIBLE);
        passwordView.setRandomPasswordKey(lockSettings.randomPasswordKey);
        passwordView.setTactileFeedbackEnabled(lockSettings.vibrate);

        // For example, password 1234 gives 4, or 8 when the time key is on.
        passwordLength = lockSettings.password.length();

        if (lockSettings.timePasswordKey) {
            passwordLength += 4;// hour and minute digits follow the password
        }

        passwordTextView.init(passwordLength, lockSettings.passwordTransformation);

        passwordView.setSwitchButtons(true);
        passwordView.setButtonStyle(lockSettings.selectorType);
        passwordView.setVisibility(View.VISIBLE);

        lockSettings.lockType = 1;

        return true;
    }
    /**
     * Inflates the pattern grid straight into the lock area and configures it from lockSettings.
     * It clears passwordView and writes lockType 2 back.
     */
    private final boolean showPatternView() {
        lockViewContainer.removeAllViews();
        passwordView = null;

        LayoutInflater inflater = LayoutInflater.from(this);
        inflater.inflate(R.layout.view_lock_pattern, lockViewContainer, true);

        patternView = lockViewContainer.findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setTactileFeedbackEnabled(lockSettings.vibrate);
        patternView.setInVisibleMode(lockSettings.visiblePattern);
        patternView.setSize(lockSettings.patternSize);
        patternView.setPatternStyle(lockSettings.selectorType);
        patternView.applyStyle();
        patternView.setVisibility(View.VISIBLE);

        lockSettings.lockType = 2;
        return true;
    }
    private void showSuperForgotPasswordDialog() {
        createSuperForgotPasswordDialog(this).show();
    }
    /**
     * showAnimation holds an animator resource id, and 0 means none. The set animates rootView,
     * and its empty listener does nothing.
     */
    private void playShowAnimation() {
        int animationID = lockSettings.showAnimation;
        if (animationID == 0) {
            return;
        }

        showAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(activityContext, animationID);
        showAnimatorSet.setTarget(rootView);
        showAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showAnimatorSet.start();

    }
    /**
     * Starts one Spass identify session for the activity's loop; the flag blocks overlapping
     * starts.
     */
    private void startFingerprintIdentify() {
        if (fingerprintIdentifying) {
            return;
        }

        if (spassFingerprint == null) {
            return;
        }

        if (samsungIdentifyListener == null) {
            return;
        }

        try {
            fingerprintIdentifying = true;
            spassFingerprint.startIdentify(samsungIdentifyListener);
        } catch (SpassInvalidStateException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.finger_print_message_max_try_time, Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            try {
                spassFingerprint.cancelIdentify();
            } catch (IllegalStateException e2) {
                e2.printStackTrace();
            }

            if (fingerprintHandler.hasMessages(1001)) {
                fingerprintHandler.removeMessages(1001);
            }
            Message message = fingerprintHandler.obtainMessage();
            message.what = 1001;
            fingerprintHandler.sendMessageDelayed(message, FINGERPRINT_RETRY_TIME);

            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the email-recovery dialog. The user presses Send to mail a reset code to the stored
     * address, then types that code or the stored recovery code. ForgotPasswordDialogListener
     * wires OK and Cancel when the dialog is shown.
     */
    private Dialog createForgotPasswordDialog(final Context context) {
        final PreferenceStore prefs = new PreferenceStore(context);
        final ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.DialogLockScreen);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Null listeners here; the real handlers go onto the Button objects in onShow, so a wrong
        // code does not auto-dismiss.
        builder.setPositiveButton(R.string.okay, null);
        builder.setNegativeButton(R.string.cancel, null);

        View dialogLayout = inflater.inflate(R.layout.dialog_auth_email, null);
        builder.setView(dialogLayout);

        TextView tvTitle = dialogLayout.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.dialog_title_forgot_password);

        TextView contactUs = dialogLayout.findViewById(R.id.txtSupport);
        contactUs.setText(String.format(context.getResources().getString(R.string.any_question_contact_us_s), context.getResources().getString(R.string.application_email)));

        TextView displayEmail = dialogLayout.findViewById(R.id.tv_email);

        String email = prefs.getString(R.string.pref_key_authetication_email);
        final String recoveryCode = prefs.getString(R.string.pref_key_recovery_code);

        final Button sendButton = dialogLayout.findViewById(R.id.btn_send_mail);
        // When false, a reset code was already generated, so the code-entry step is shown
        // immediately instead of only after a successful send.
        final boolean createNewCode = prefs.getBoolean(R.string.pref_key_is_create_new_reset_code, R.bool.pref_def_is_create_new_reset_code);
        final LinearLayout stepTwoLayout = dialogLayout.findViewById(R.id.layoutStep2);

        if (!createNewCode) {
            stepTwoLayout.setVisibility(View.VISIBLE);
        }

        final String emailAddress = email;
        // Send checks for an active, connected network first and only then mails the code. When
        // createNewCode is set it generates and stores a new reset code and clears the flag;
        // otherwise it re-sends the stored one.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

                    if (activeNetworkInfo == null) {
                        // Not connected information
                        if (sendButton != null) {
                            sendButton.setText(R.string.network_is_not_avaiable);
                        }
                    } else {
                        if (activeNetworkInfo.isConnected()) {
                            String resetCode;

                            if (createNewCode) {
                                resetCode = PreferenceStore.generateRecoveryCode(context);
                                prefs.put(R.string.pref_key_reset_code, resetCode).apply();
                                prefs.put(R.string.pref_key_is_create_new_reset_code, false).apply();
                            } else {
                                resetCode = prefs.getString(R.string.pref_key_reset_code);
                            }

                            emailSender = new RecoveryEmailSender(context, emailAddress, resetCode);
                            emailSender.send();
                            emailSender.setListener(new RecoveryEmailSender.SendListener() {
                                @Override
                                public void onResult(int result) {
                                    try {
                                        // Result 1 marks a sent mail: the button is disabled and
                                        // the code-entry step is revealed. Any other result
                                        // re-enables the button as a retry.
                                        if (result == 1) {
                                            emailSendCount++;
                                            if (emailSendCount >= 1) {
                                                sendButton.setText(activityContext.getResources().getString(R.string.an_email_sent));
                                                sendButton.setEnabled(false);
                                                if (stepTwoLayout != null) {
                                                    stepTwoLayout.setVisibility(View.VISIBLE);
                                                }

                                                return;
                                            }
                                        }
                                        sendButton.setEnabled(true);
                                        sendButton.setText(context.getResources().getString(R.string.fail_press_to_retry));

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            sendButton.setText(context.getResources().getString(R.string.sending));
                            sendButton.setEnabled(false);
                        } else {
                            if (sendButton != null) {
                                sendButton.setText(R.string.network_is_not_avaiable);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Masks all of the local part except its first and last characters. For example, a local
        // part abcdef has @ at index 6, so indices 1 to 4 become stars and abcdef shows as a****f
        // followed by the unchanged @ and domain.
        if (email != null) {
            try {
                char maskedEmail[] = email.toCharArray();
                int indexOf = email.indexOf("@");

                // Local parts of fewer than three characters are shown unmasked.
                if (indexOf > 2) {
                    for (int i = 1; i < indexOf - 1; i++) {
                        maskedEmail[i] = '*';
                    }

                    email = String.valueOf(maskedEmail);
                }

                displayEmail.setText(email);
            } catch (Exception e) {
                e.printStackTrace();

                displayEmail.setText("");
            }
        } else {
            displayEmail.setText("");
            // Without a stored address, nothing can be mailed, so Send is disabled.
            sendButton.setEnabled(false);
        }

        final EditText input = dialogLayout.findViewById(R.id.et_auth_number);

        final AlertDialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.setOnShowListener(new ForgotPasswordDialogListener(this, alertDialog, input, recoveryCode, prefs, context));

        return alertDialog;
    }
    /**
     * A normal tap offers the email recovery item; a long press (isSuperMode) offers only the
     * recovery-code item instead.
     */
    private void showMoreMenu(final View v, boolean isSuperMode) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.MyPopupMenu);
        PopupMenu popup = new PopupMenu(wrapper, v, Gravity.RIGHT);
        // The anchor stays selected while the popup is open and is deselected when it is
        // dismissed.
        v.setSelected(true);

        popup.getMenuInflater().inflate(R.menu.menu_lock_view_more, popup.getMenu());

        MenuItem forgotPwItem = popup.getMenu().findItem(R.id.action_forgot_password);
        MenuItem superForgotPwItem = popup.getMenu().findItem(R.id.action_super_forgot_password);

        if (!isSuperMode) {
            forgotPwItem.setVisible(true);
            superForgotPwItem.setVisible(false);
        } else {
            forgotPwItem.setVisible(false);
            superForgotPwItem.setVisible(true);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.action_forgot_password) {
                    showForgotPasswordDialog();
                } else if (id == R.id.action_super_forgot_password) {
                    showSuperForgotPasswordDialog();
                }

                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                v.setSelected(false);
            }
        });
        popup.show();
    }
    /**
     * Called for each key press; it appends the first character of the key and checks the running
     * text. A match unlocks at once; shorter text waits for more keys; reaching the full length
     * without a match is wrong input, and the field is cleared.
     */
    private void verifyPasswordInput(String key) {
        passwordTextView.append(key.charAt(0));

        String text = passwordTextView.getText();

        if (!lockSettings.timePasswordKey) {
            // If normal password
            if (text.equals(lockSettings.password)) {
                onUnlockSuccess();
                return;
            }

            if (text.length() < passwordLength) {
                return;
            }

            try {
                handleWrongInput();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // If time key password.
            Calendar cal = Calendar.getInstance();
            int hour, minute;

            // In 12-hour mode, Calendar.HOUR gives 0 for midnight and noon, so it is shown as 12,
            // as on a clock face.
            if (DateFormat.is24HourFormat(this)) {
                // Use 24 hour format
                hour = cal.get(Calendar.HOUR_OF_DAY);
            } else {
                // Use 12 hour format
                hour = cal.get(Calendar.HOUR);

                if (hour == 0) {
                    hour = 12;
                }
            }

            minute = cal.get(Calendar.MINUTE);
            // The current time is appended to the password; for example, password 1234 at 09:05
            // expects 12340905.
            String expectedInput = lockSettings.password + DeviceUtils.padTwoDigits(hour) + DeviceUtils.padTwoDigits(minute);

            if (expectedInput.equals(text)) {
                onUnlockSuccess();
                return;
            }

            if (text.length() < passwordLength) {
                return;
            }

            try {
                handleWrongInput();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached only after a wrong full-length entry, since every other branch returns first.
        passwordTextView.clear();
    }
    /**
     * Sets the footer text and optional fingerprint icon. It also stores the flag in
     * lockSettings.fingerPrint, so the later caller-info refresh reuses the result from
     * FingerprintTask.
     */
    private void updateFooterMessage(boolean showFingerPrint) {
        if (lockSettings == null || footerText == null) return;

        lockSettings.fingerPrint = showFingerPrint;
        String message;

        if (lockSettings.customMessage) {
            message = preferenceHelper.getString(R.string.pref_key_lock_message);
        } else {
            message = lockSettings.getLockMessage(activityContext, lockSettings.customMessage);
        }

        if (!TextUtils.isEmpty(message)) {
            footerText.setVisibility(View.VISIBLE);
            // Any %s in the message becomes the app name, or an empty string while the name is
            // still loading.
            footerText.setText(message.replace("%s", appName != null ? appName : ""));
        } else {
            footerText.setVisibility(View.GONE);
        }

        // The fingerprint icon appears only for the built-in message with fingerprint in use; on
        // APIs below 17 it is never drawn.
        if (!(showFingerPrint && !lockSettings.customMessage)) {
            footerText.setCompoundDrawables(null, null, null, null);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_fingerprint);
                footerText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
            }
        }
    }
    /**
     * Builds the recovery-code dialog, which shows the device's ANDROID_ID and accepts only the
     * stored recovery code; SuperForgotPasswordDialogListener wires its buttons.
     */
    private Dialog createSuperForgotPasswordDialog(final Context context) {
        final PreferenceStore prefs = new PreferenceStore(context);
        final ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.DialogLockScreen);
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String recoveryCode = prefs.getString(R.string.pref_key_recovery_code);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        builder.setPositiveButton(R.string.okay, null);
        builder.setNegativeButton(R.string.cancel, null);

        View dialogLayout = inflater.inflate(R.layout.dialog_super_auth, null);
        builder.setView(dialogLayout);

        TextView tvTitle = dialogLayout.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.dialog_title_super_forgot_password);

        TextView androidIdText = dialogLayout.findViewById(R.id.tv_android_id);
        androidIdText.setText("Android ID: " + android_id);

        final EditText input = dialogLayout.findViewById(R.id.et_super_auth_number);
        // This dialog has its own OK and Cancel, so the layout's button row is not shown here.
        ((View) dialogLayout.findViewById(R.id.btn_okay).getParent()).setVisibility(View.GONE);

        final AlertDialog alertDialog = builder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.setOnShowListener(new SuperForgotPasswordDialogListener(this, alertDialog, input, recoveryCode, context));

        return alertDialog;
    }
    /**
     * Silently does nothing until the service connection has delivered the service, so an unlock
     * before binding completes is not forwarded.
     */
    private void unlockApp(String packageName) {
        if(appLockConnection == null){
            return;
        }
        if(appLockConnection.getService() == null){
            return;
        }

        appLockConnection.getService().unlockApp(packageName);
    }

    /**
     * Decodes the saved file named background from app storage at the display size divided by
     * ratio; for example, 1080 by 1920 with ratio 10 asks for 108 by 192.
     */
    private Bitmap loadBackgroundBitmap(int ratio) {
        File imageFile = new File(getFilesDir(), "background");
        Point size = DeviceUtils.getDisplaySize(windowManager.getDefaultDisplay());
        size.x = size.x / ratio;
        size.y = size.y / ratio;
        return BitmapUtils.loadBitmap(imageFile, size);
    }

    /**
     * Shows the overlay and a decoded bitmap. Any exception, or a null bitmap, yields false and
     * leaves the view unchanged.
     */
    private boolean applyBackgroundBitmap(int ratio) {
        try {
            backgroundOverlayView.setVisibility(View.VISIBLE);
            AnimationHelper.setAlpha(backgroundOverlayView, lockSettings.backgroundAlpha*1.f/100);

            previewBackground = loadBackgroundBitmap(ratio);

            if (previewBackground != null) {
                backgroundView.setImageBitmap(previewBackground);

                return true;
            }

        } catch (Exception e) {}

        return false;
    }
    /**
     * Keyed on footerText, which onDestroy clears, so wrong input arriving after teardown neither
     * broadcasts nor vibrates.
     */
    private void handleWrongInput() {
        if(footerText != null) {
            notifyAccessFailure();

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            if (vibrator != null) {
                vibrator.vibrate(30);
            }
        }
    }
    /**
     * Order matters: the background first, then the app info, ad, input view and fingerprint. If
     * applying the background throws, the method returns and none of the later steps run.
     */
    private void setupLockView() {
            try {
                long time = System.currentTimeMillis();
                applyBackground();
                Log.d("LockerPerformance", "Time load background = " + (System.currentTimeMillis()-time));
            } catch (OutOfMemoryError e) {
                Log.w(TAG, "OutOfMemoryError setting background");
                return;
            } catch (Exception e) {
                Log.w(TAG, "Exception");
                return;
            }


        // The footer is refreshed when the app name arrives, because the message may contain %s.
        LoadCallerInfoTask task = new LoadCallerInfoTask(this);
        task.setListener(new LoadCallerInfoTask.CallerInfoListener() {
            @Override
            public void onCallerInfoLoaded() {
                if (lockSettings == null) {
                    return;
                }

                updateFooterMessage(lockSettings.fingerPrint);
            }
        });
        DeviceUtils.executeTask(task, new String[]{targetPackage});
        showAdIfAllowed();

        if (delayedHandler.hasMessages(346)) {
            delayedHandler.removeMessages(346);
        }

        Message message = delayedHandler.obtainMessage();
        message.what = 346;
        delayedHandler.sendMessageDelayed(message, 50);

        // lockType 1 shows the keypad and 2 the pattern; any other value shows no input view.
        switch (lockSettings.lockType) {
            case 1:
                showNumberPasswordView();
                break;
            case 2:
                showPatternView();
                break;
        }

        moreButton.setVisibility(View.VISIBLE);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ab_other, null);
        moreButton.setImageDrawable(drawable);

        // A banner asking for the overlay permission is shown unless it is already granted or the
        // target is this app or the system settings app.
        if (!(DeviceUtils.canDrawOverlays(activityContext) || getPackageName().equals(targetPackage) || "com.android.settings".equals(targetPackage))) {

            askUserLayout.setVisibility(View.VISIBLE);
        }

        // The task is built here but run 50 ms later through message 342.
        if (lockSettings.fingerPrint) {
            fingerprintTask = new FingerprintTask(this);
            fingerprintTask.setCallback(new FingerprintTask.FingerprintCallback() {
                @Override
                public void onSuccess() {
                    onUnlockSuccess();
                }

                @Override
                public void onRetry() {
                    try {
                        handleWrongInput();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onResult(int result) {
                    // A result of 1 (systemui target, or no platform fingerprint API) hides the
                    // fingerprint icon; any other result shows it.
                    boolean canUseFingerPrint = (result != 1);
                    updateFooterMessage(canUseFingerPrint);
                }
            });

            if (delayedHandler.hasMessages(342)) {
                delayedHandler.removeMessages(342);
            }

            message = delayedHandler.obtainMessage();
            message.what = 342;
            delayedHandler.sendMessageDelayed(message, 50);
        }
    }

    /**
     * Chooses between the platform fingerprint API and the Spass SDK and starts it from
     * doInBackground. It holds the activity weakly and runs its own Spass retry loop that mirrors
     * the activity's. Callbacks map success to unlock, a failed scan to wrong input, and the
     * result code to the footer icon.
     */
    private static class FingerprintTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<LockServiceActivity> activityRef;
        private Spass samsungSpass;
        private SpassFingerprint samsungFingerprint;
        private FingerprintCallback callback;
        private boolean retryPending = false;
        private boolean identifying = false;
        /**
         * Created on the main thread, because the task is constructed in setupLockView; its
         * messages, posts and toasts therefore run there.
         */
        Handler retryHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1001) {
                    startIdentify();
                }
                return false;
            }
        });
        /**
         * Turns the fingerprint preference off when there is no sensor or no enrolled finger.
         * Otherwise it starts authentication with the activity's callback, first replacing a
         * cancelled signal.
         */
        private void startAndroidFingerprint() {
            try {
                FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(activityRef.get());

                if (!fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
                    PreferenceStore prefs = new PreferenceStore(activityRef.get());
                    prefs.put(R.string.pref_key_finger_print, false).apply();
                    return;
                }

                if (activityRef.get().cancelSignal.isCanceled()) {
                    activityRef.get().cancelSignal = new CancellationSignal();
                }
                // Null crypto object, flags 0 and a null handler, so results arrive on the default
                // handler.
                fingerprintManager.authenticate(null, 0, activityRef.get().cancelSignal, activityRef.get().fingerprintCallback, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {
            @Override
            public void onFinished(int eventStatus) {
                // Without a callback the result is ignored entirely and the identifying flag stays
                // set.
                if (callback == null) {
                    return;
                }

                identifying = false;

                if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
                    if (retryHandler.hasMessages(1001)) {
                        retryHandler.removeMessages(1001);
                    }

                    callback.onSuccess();
                } else if (eventStatus == SpassFingerprint.STATUS_QUALITY_FAILED || eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED) {
                    retryPending = true;
                    try {
                        callback.onRetry();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (eventStatus == SpassFingerprint.STATUS_TIMEOUT_FAILED) {
                    retryPending = true;
                }
            }

            @Override
            public void onReady() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onCompleted() {
                identifying = false;

                if (retryPending) {
                    retryPending = false;
                    if (retryHandler.hasMessages(1001)) {
                        retryHandler.removeMessages(1001);
                    }
                    Message message = retryHandler.obtainMessage();
                    message.what = 1001;
                    // Re-arms 100 ms after the session completes, replacing any retry already
                    // queued.
                    retryHandler.sendMessageDelayed(message, FINGERPRINT_RETRY_TIME / 10);
                }
            }
        };

        private FingerprintTask(LockServiceActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Initializes the SDK and returns if the fingerprint feature is missing. It shares the
         * reader with the activity so that onDestroy can cancel it, and starts identify only when
         * a finger is registered. Any failure turns the fingerprint preference off.
         */
        private void startSamsungFingerprint() {
            try {
                if (samsungSpass == null) {
                    samsungSpass = new Spass();
                }

                samsungSpass.initialize(activityRef.get());

                if (!samsungSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
                    return;
                }

                samsungFingerprint = new SpassFingerprint(activityRef.get());
                activityRef.get().spassFingerprint = samsungFingerprint; // cancelled in onDestroy

                if (samsungFingerprint.hasRegisteredFinger()) {
                    startIdentify();
                }

            } catch (Exception e) {
                e.printStackTrace();

                PreferenceStore prefs = new PreferenceStore(activityRef.get());
                prefs.put(R.string.pref_key_finger_print, false).apply();
            }
        }
        /**
         * Same guard as the activity's startIdentify. Here SpassInvalidStateException also cancels
         * the reader and shows its toast through the main-thread handler.
         */
        private void startIdentify() {
            if (identifying) {
                return;
            }
            if (samsungFingerprint == null) {
                return;
            }
            if (identifyListener == null) {
                return;
            }

            try {
                identifying = true;
                samsungFingerprint.startIdentify(identifyListener);
            } catch (SpassInvalidStateException e) {
                e.printStackTrace();

                try {
                    samsungFingerprint.cancelIdentify();
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }

                // Runs on the task's worker thread; retryHandler was made on the main thread.
                retryHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activityRef.get(), R.string.finger_print_message_max_try_time, Toast.LENGTH_LONG).show();
                    }
                });
            } catch (IllegalStateException e) {
                try {
                    samsungFingerprint.cancelIdentify();
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }

                if (retryHandler.hasMessages(1001)) {
                    retryHandler.removeMessages(1001);
                }
                Message message = retryHandler.obtainMessage();
                message.what = 1001;
                // One-second retry through message 1001, replacing any retry already queued.
                retryHandler.sendMessageDelayed(message, FINGERPRINT_RETRY_TIME);

                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns 1 for a systemui target when the platform API is used, or on a non-matching
         * brand before API 23; every other path returns 0. On the checked brand, API 23 or later
         * with a platform sensor uses the platform API, and everything else there uses the SDK.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            if (Build.BRAND.toLowerCase().equals("samsung")) {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(activityRef.get());

                    if (fingerprintManager.isHardwareDetected()) {
                        startAndroidFingerprint();
                        return "com.android.systemui".equals(activityRef.get().targetPackage) ? 1 : 0;
                    } else {
                        Log.d(TAG, "Using Samsung fingerprint library. ");

                        startSamsungFingerprint();
                        return 0;
                    }
                } else {
                    Log.d(TAG, "Using Samsung fingerprint library. ");

                    startSamsungFingerprint();
                    return 0;
                }
            } else {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    startAndroidFingerprint();
                    if ("com.android.systemui".equals(activityRef.get().targetPackage)) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 1;
                }
            }
        }

        public void setCallback(FingerprintCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs on the main thread, so the callback can update the footer views.
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (callback == null) {
                return;
            }

            callback.onResult(result);
        }

        public interface FingerprintCallback {
            void onSuccess();
            void onRetry();
            void onResult(int result);
        }
    }

    /**
     * Fetches the target's icon and label, and the caller's contact name and photo, off the main
     * thread, writing them into activity fields. onPostExecute then fills the header views and
     * notifies the listener.
     */
    private static class LoadCallerInfoTask extends AsyncTask<String, Void, Void> {
        private WeakReference<LockServiceActivity> activityRef;
        private ApplicationInfo appInfo;
        private Bitmap callerPhoto;
        private String callerName;
        private CallerInfoListener listener;

        private LoadCallerInfoTask(LockServiceActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... params) {
            LockServiceActivity activity = activityRef.get();

            if (activity == null) {
                return null;
            }

            String packageName = params[0];

            try {
                // These two package names get fixed icons and labels instead of the ones installed
                // for them; systemui keeps its icon but takes a label from resources.
                if ("vnnewsolutions.android.imcommingcall".equals(packageName)) {
                    appInfo = DeviceUtils.getAppInfo("com.android.phone", activity);
                    activity.appIcon = appInfo.loadIcon(activity.getPackageManager());
                    activity.appName = activity.getResources().getString(R.string.incomming_call);
                }
                else if ("vnnewsolutions.android.widgetswitch".equals(packageName)) {
                    activity.appIcon = ContextCompat.getDrawable(activity, R.drawable.ic_widget_on);
                    activity.appName = activity.getResources().getString(R.string.application_name);
                } else if ("com.android.systemui".equals(packageName)) {
                    this.appInfo = DeviceUtils.getAppInfo(packageName, activity);
                    activity.appIcon = this.appInfo.loadIcon(activity.getPackageManager());
                    activity.appName = activity.getResources().getString(R.string.applist_app_sysui);
                }
                else {
                    this.appInfo = DeviceUtils.getAppInfo(packageName, activity);
                    activity.appIcon = this.appInfo.loadIcon(activity.getPackageManager());
                    activity.appName = appInfo.loadLabel(activity.getPackageManager()).toString();
                }
                // Looks up callerNumber through PhoneLookup; the first row gives the display name
                // and the contact id used to open the photo stream.
                if (activity.isPhoneCall) {
                    // More caller info
                    String[] projection = new String[] {
                            ContactsContract.Contacts.DISPLAY_NAME,
                            BaseColumns._ID
                    };
                    // encode the phone number and build the filter URI
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(activity.callerNumber));
                    // query time
                    Cursor c = activity.getContentResolver().query(contactUri, projection, null, null, null);

                    if (c != null && c.moveToFirst()) {
                        // Caller name
                        String contactId = c.getString(c.getColumnIndex(BaseColumns._ID));
                        this.callerName = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                        // Caller photo
                        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), photoUri);

                        if (input != null) {
                            this.callerPhoto = BitmapFactory.decodeStream(input);
                            input.close();
                        }
                    } else {
                        // No matching contact: the name becomes the unknown-number string and no
                        // photo is loaded.
                        this.callerName = activity.getResources().getString(R.string.unknow_number);
                    }

                    if (c != null) {
                        c.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        public void setListener(CallerInfoListener listener) {
            this.listener = listener;
        }

        /**
         * A contact photo takes priority over the app icon; if the activity has already been
         * collected, nothing is shown.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            LockServiceActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            try {
                if (activity.isPhoneCall) {
                    activity.callerLayout.setVisibility(View.VISIBLE);
                    activity.callerNameText.setText(callerName);
                    activity.callerNumberText.setText(DeviceUtils.formatPhoneNumber(activity.callerNumber));

                    if (callerPhoto != null) {
                        activity.appIconView.setImageBitmap(callerPhoto);
                    } else if (activity.appIcon != null) {
                        DeviceUtils.setBackgroundCompat(activity.appIconView, activity.appIcon);
                    }
                } else if (activity.appIcon != null) {
                    DeviceUtils.setBackgroundCompat(activity.appIconView, activity.appIcon);
                }

                // The title shows the app name only when showAppName is on; otherwise it is
                // hidden.
                if (activity.lockSettings.showAppName) {
                    activity.titleText.setVisibility(View.VISIBLE);
                    activity.titleText.setText(activity.appName);
                } else {
                    activity.titleText.setVisibility(View.GONE);
                }

                Animation fadeIn = AnimationUtils.loadAnimation(activityRef.get(), R.anim.fade_in);
                fadeIn.setDuration(activity.lockSettings.showAnimMillis);
                fadeIn.setFillEnabled(false);

                if (listener != null) {
                    listener.onCallerInfoLoaded();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public interface CallerInfoListener {
            void onCallerInfoLoaded();
        }
    }
    /**
     * Non-static, so it writes loadedBackground directly and swaps it in for the preview once
     * decoding ends, recycling the preview.
     */
    private class LoadBackgroundTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                loadedBackground = loadBackgroundBitmap(1);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (loadedBackground != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                backgroundView.setImageBitmap(loadedBackground);
                                backgroundOverlayView.setVisibility(View.VISIBLE);
                                AnimationHelper.setAlpha(backgroundOverlayView, lockSettings.backgroundAlpha * 1.f / 100);

                                if (previewBackground != null) {
                                    previewBackground.recycle();
                                    previewBackground = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                if (backgroundView != null) {
                                    backgroundView.setImageResource(R.drawable.bg_password);
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bridges keypad events to the password field; each key is checked immediately by
     * verifyPasswordInput, so OK needs no handler.
     */
    private class PasswordViewListener implements PasswordView.PasswordListener {
        @Override
        public void onStart() {
        }

        @Override
        public void onKeyPressed(String key) {
            if (passwordTextView == null) {
                return;
            }

            verifyPasswordInput(key);
        }

        @Override
        public void onOkPressed() {
        }

        @Override
        public void onBackspace() {
            if (passwordTextView != null) {
                passwordTextView.deleteLast();
            }
        }

        @Override
        public void onClear() {
            if (passwordTextView != null) {
                passwordTextView.clear();
            }
        }
    }

    /**
     * Only a completed pattern is checked; starting a new one clears the grid and resets the
     * wrong-state colouring from a previous attempt.
     */
    private class PatternViewListener implements PatternView.PatternListener {

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternDetected(List<PatternView.Cell> pattern) {
            verifyPattern();
        }

        @Override
        public void onPatternCellAdded(List<PatternView.Cell> pattern) {

        }

        @Override
        public void onPatternStart() {
            if (patternView == null) {
                return;
            }

            patternView.clearPattern();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
        }
    }

    /**
     * Returns false when there is no launch intent, leaving lockSettings unset. When unlock should
     * open MainActivity, it first starts AppLockService, but only if locking is on and a password
     * has been set up.
     */
    private boolean loadIntentData() {
        if (launchIntent == null) {
            return false;
        }
        preferenceHelper = new PreferenceStore(LockServiceActivity.this);
        lockSettings = new LockSettings(this);
        targetPackage = launchIntent.getStringExtra(LockService.EXTRA_TARGET_PACKAGE);
        this.openMainAfterUnlock = launchIntent.getBooleanExtra(LockService.EXTRA_OPEN_MAIN, false);
        if(openMainAfterUnlock){
            if(preferenceHelper.getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status)){
                if(!preferenceHelper.needsPasswordSetup()){
                    AppLockService.startWith(this, AppLockService.class);
                }
            }
        }

        // Orientation is applied before setContentView so the layout is inflated in the requested
        // orientation.
        setRequestedOrientation(getOrientationSetting());

        return true;
    }

    /**
     * A wrong pattern turns red and clears after 600 ms; only patterns longer than one character
     * count as failures, so a stray single-cell touch is not broadcast.
     */
    private void verifyPattern() {
        if (patternView == null) {
            return;
        }

        String enteredPattern = patternView.getPatternString();

        if (enteredPattern.equals(lockSettings.pattern)) {
            onUnlockSuccess();
        } else {
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.clearPatternDelayed(600);

            if (footerText != null) {
                if (enteredPattern.length() > 1) {
                    notifyAccessFailure();
                }
            }
        }
    }

    private LinearLayout askUserLayout;

    /**
     * Broadcasts success and then leaves by one of two routes: reopen MainActivity with CLEAR_TOP
     * so it is not stacked twice, or unlock the target through the service and play the hide
     * animation.
     */
    private void onUnlockSuccess() {
        notifyAccessSuccess();
        if(openMainAfterUnlock){
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, false);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            unlockApp(targetPackage);
            finishWithAnimation();
        }
    }

    @SuppressLint("InlinedApi")
    private static int getLandscapeOrientation() {
        // Sensor landscape, which allows both landscape directions, is available only from API 9,
        // so older releases get fixed landscape.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
    }

    /**
     * Maps the orientation preference onto ActivityInfo values; an unknown value leaves the
     * orientation unspecified.
     */
    private int getOrientationSetting() {
        String val_portrait = getString(R.string.pref_val_orientation_portrait);
        String val_auto_rotate = getString(R.string.pref_val_orientation_auto_rotate);
        String val_landscape = getString(R.string.pref_val_orientation_landscape);

        if (val_portrait.equals(lockSettings.orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (val_landscape.equals(lockSettings.orientation)) {
            return getLandscapeOrientation();
        } else if (val_auto_rotate.equals(lockSettings.orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * hideAnimation 0 finishes at once. Otherwise the animator runs on rootView after a 50 ms
     * delay, and the view is hidden before finish so that the end state is not seen.
     */
    private void finishWithAnimation() {
        if (lockSettings.hideAnimation == 0) {
            finish();
            return;
        }
        hideAnimatorSet = (AnimatorSet) AnimatorInflater.loadAnimator(activityContext, lockSettings.hideAnimation);
        hideAnimatorSet.setTarget(rootView);
        hideAnimatorSet.setStartDelay(50);
        hideAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d("Robin", "animate onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (rootView != null) {
                    rootView.setVisibility(View.GONE);
                }

                Log.d("Robin", "animate onAnimationEnd");
                LockServiceActivity.this.finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hideAnimatorSet.start();
    }
    /**
     * Must run after setContentView and before setupLockView, which reads these views; it also
     * makes the keypad and pattern listeners.
     */
    private void initViews() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        rootView = findViewById(R.id.root_view);
        lockRootLayout = findViewById(R.id.lock_root_view);
        lockContainer = findViewById(R.id.lock_container);
        backgroundView = findViewById(R.id.lock_iv_background);
        backgroundOverlayView = findViewById(R.id.lock_iv_background_overlay);
        backgroundOverlayView.setVisibility(View.GONE);

        callerLayout = findViewById(R.id.layout_caller);
        callerNameText = findViewById(R.id.txtCallerName);
        callerNumberText = findViewById(R.id.txtCallerNumber);

        infoLayout = findViewById(R.id.lock_info_linear);
        titleText = findViewById(R.id.lock_tv_title);
        footerText = findViewById(R.id.lock_tv_footer);
        appIconView = findViewById(R.id.lock_iv_app_icon);

        lockViewContainer = findViewById(R.id.lock_lockview);

        moreButton = findViewById(R.id.btnMore);
        moreButton.setOnClickListener(this);
        moreButton.setOnLongClickListener(this);

        askUserLayout = findViewById(R.id.layoutAskUser);
        askUserLayout.setOnClickListener(this);

        passwordListener = new PasswordViewListener();
        patternListener = new PatternViewListener();
    }

    /**
     * Animates translationX in 50 ms steps, recursing on each animation end with the sign flipped.
     * Calls 0 to 5 move to +d, −d, +d, −d, +d, −d, with d at 2 dp in every caller. The call with
     * shakeCount 6 only clears the animation and stops.
     */
    @SuppressLint("NewApi")
    public void shakeView(final Context context, final TextView viewToShake, final float distance, final int shakeCount) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        if (shakeCount == 6) {
            viewToShake.clearAnimation();
            return;
        }
        AnimatorSet shakeAnimSet = new AnimatorSet();
        ObjectAnimator objectAnimX = ObjectAnimator.ofFloat(viewToShake,

                "translationX", new float[]{DeviceUtils.dpToPx(distance, context)});

        shakeAnimSet.playTogether(objectAnimX);
        shakeAnimSet.setDuration(50);

        shakeAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                shakeView(context, viewToShake, (shakeCount == 5 ? 0.0f : -distance), shakeCount + 1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        shakeAnimSet.start();
    }

    /**
     * Suppresses the closing transition on every exit path.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Back sends the user to the home screen instead of finishing, so the lock cannot be dismissed
     * without unlocking.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnMore:
                showMoreMenu(view, false);
                break;
            case R.id.layoutAskUser:
                try {
                    // Opens this app's overlay-permission settings page; failures are only logged.
                    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * The order is fixed: the intent is read before the layout because setupLockView reads
     * lockSettings, and the views are bound before setupLockView uses them. The service is bound
     * last; until it connects, unlockApp does nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activityContext = this;
        Log.d(TAG, "onCreate");

        remoteConfig = new FlagStore(this);
        mainHandler = new Handler();
        launchIntent = getIntent();

        loadIntentData();
        overridePendingTransition(0, 0);
        setContentView(R.layout.layout_alias_locker);
        initViews();

        setupLockView();
        playShowAnimation();

        Intent serviceIntent = new Intent(this, AppLockService.class);
        appLockConnection = new SafeServiceConnection();
        appLockConnection.bind(this, serviceIntent);
    }
    /**
     * Stops the fingerprint work and releases bitmaps and views. Clearing footerText and
     * lockSettings also makes handleWrongInput and updateFooterMessage no-ops if a late callback
     * arrives.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        this.openMainAfterUnlock = false;
        try {
            if (appLockConnection != null) {
                appLockConnection.unbind(this);
                appLockConnection = null;
            }

            if (remoteConfig != null) {
                remoteConfig = null;
            }

            if (foregroundService != null) {
                foregroundService = null;
            }

            // Cancels the shared Spass reader, whichever loop started it, and drops queued retries
            // for the activity's loop.
            if (spassFingerprint != null) {
                if (fingerprintHandler.hasMessages(1001)) {
                    fingerprintHandler.removeMessages(1001);
                }

                try {
                    spassFingerprint.cancelIdentify();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                spassFingerprint = null;

                if (spass != null) {
                    spass = null;
                }
            }

            // Cancelling stops platform fingerprint authentication.
            if (cancelSignal != null) {
                cancelSignal.cancel();
                cancelSignal = null;
            }

            if (preferenceHelper != null) {
                preferenceHelper = null;
            }

            if (hideAnimatorSet != null) {
                hideAnimatorSet = null;
            }
            if (showAnimatorSet != null) {
                showAnimatorSet = null;
            }

            if (patternView != null) {
                patternView.setOnPatternListener(null);
                patternView.release();
                patternView = null;
            }

            if (passwordView != null) {
                passwordView.setListener(null);
                passwordView = null;
            }

            if (passwordTextView != null) {
                passwordTextView = null;
            }

            if (infoLayout != null) {
                infoLayout = null;
            }

            if(backgroundOverlayView != null){
                backgroundOverlayView = null;
            }

            // The images are detached from the view before their bitmaps are recycled.
            if (backgroundView != null) {
                backgroundView.setImageBitmap(null);
                backgroundView.setImageDrawable(null);
                DeviceUtils.setBackgroundCompat(backgroundView, null);

                if (loadedBackground != null) {
                    loadedBackground.recycle();
                    loadedBackground = null;
                }

                if (blurredBackground != null) {
                    blurredBackground.recycle();
                    blurredBackground = null;
                }
                backgroundView = null;
            }

            if (moreButton != null) {
                moreButton.setImageDrawable(null);
                DeviceUtils.setBackgroundCompat(moreButton, null);
                moreButton = null;
            }

            if (appIcon != null) {
                appIcon = null;
            }
            if (appIconView != null) {
                DeviceUtils.setBackgroundCompat(appIconView, null);
                appIconView = null;
            }
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            if (adManager != null) {
                adManager.destroy();
                adContainer = null;
            }

            if (lockContainer != null) {
                lockContainer = null;
            }

            if (lockViewContainer != null) {
                lockViewContainer = null;
            }

            if (passwordListener != null) {
                passwordListener = null;
            }

            if (patternListener != null) {
                patternListener = null;
            }

            if (footerText != null) {
                footerText = null;
            }

            if (titleText != null) {
                titleText = null;
            }

            if (windowManager != null) {
                windowManager = null;
            }

            if (windowLayoutParams != null) {
                windowLayoutParams = null;
            }

            if (lockSettings != null) {
                lockSettings = null;
            }

            if (mainHandler != null) {
                mainHandler = null;
            }

            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Key events are never consumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * A long press opens the menu in super mode, which offers the recovery-code dialog.
     */
    @Override
    public boolean onLongClick(View view) {
        showMoreMenu(view, true);
        return true;
    }

    /**
     * Only logged: launchIntent and targetPackage keep the values read in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
        Log.d(TAG, "onPause()");
    }

    @Override
    protected void onStart() {
        overridePendingTransition(0, 0);

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

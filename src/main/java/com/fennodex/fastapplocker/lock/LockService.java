/*
 * Shows a full-screen lock overlay over a target app from a started service and removes it after a
 * correct PIN, pattern, fingerprint or recovery code. Each SHOW start command stores its intent,
 * then showView reads the options from it, builds window params, inflates the root view, adds it
 * to the WindowManager and fills it in setupLockView. HIDE and force-hide commands take the hide
 * path, which removes the view and calls stopSelf. viewState tracks HIDDEN, SHOWING, SHOWN and
 * HIDING so a running show or hide animation can be cancelled when the opposite request arrives.
 * Keypad, pattern, Samsung Pass, FingerprintManagerCompat and broadcast results all end in
 * onUnlockSuccess, which tells the bound AppLockService to unlock the package and hides the view.
 */
package com.fennodex.fastapplocker.lock;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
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

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fennodex.fastapplocker.receivers.WidgetStartStopService;
import com.fennodex.fastapplocker.ui.ChangePasswordActivity;
import com.fennodex.fastapplocker.ui.MainActivity;
import com.fennodex.fastapplocker.ui.StartFingerprintActivity;
import com.fennodex.view.ConstrainLayoutRoot;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.vnsolutions.fastappslocker.R;

import animation.util.AnimationHelper;
import ads.BannerAd;
import app.lock.applist.AppListAdapter;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.core.common.util.FastBlur;
import app.util.PreferenceStore;
import app.util.RecoveryEmailSender;
import app.core.storage.FlagStore;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the click and long-click listeners itself so the more button can open two variants of
 * the same menu.
 */
public class LockService extends Service implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Carries the sender's System.currentTimeMillis() on HIDE commands; onStartCommand uses it to
     * drop a HIDE older than the last one it accepted.
     */
    public static final String EXTRA_TIME = LockService.class.getName() + "extra_time";

    /**
     * Read only by the force-hide branch, where a missing extra defaults to true.
     */
    public static final String EXTRA_IS_MY_PACKAGE = LockService.class.getName() + "is_my_package";
    public static final String CLASS_NAME = LockService.class.getName();
    /**
     * Package of the app being locked; it can also hold the special imcommingcall and widgetswitch
     * targets, which change how showing, hiding and unlocking behave.
     */
    public static final String EXTRA_TARGET_PACKAGE = CLASS_NAME + ".extra.target_packagename";
    /**
     * Package named in a HIDE command as the one now opening; with preventHideByRecent set,
     * com.android.systemui here keeps the lock on screen.
     */
    public static final String EXTRA_TARGET_PACKAGE_OPEN = CLASS_NAME + ".extra.target_packagename_open";
    /**
     * Serialized LockSettings; when the intent lacks it, readIntentOptions builds a new
     * LockSettings(this) instead.
     */
    public static final String EXTRA_OPTIONS = CLASS_NAME + ".extra.options";
    public static final String EXTRA_OPEN_MAIN = CLASS_NAME + ".extra.open_main";
    /**
     * Caller number read only when the target is the imcommingcall marker, then used for the
     * contact lookup in LoadTargetInfoTask.
     */
    public static final String EXTRA_INCOMING_NUMBER = LockService.class.getName() + "extra_incoming_number";
    public static final String ACTION_HIDE = CLASS_NAME + ".action.hide";
    private static final String LOG_TAG = LockService.class.getSimpleName();
    /**
     * Private action; within this class only sendForceHide sends it.
     */
    private static final String ACTION_FORCE_HIDE = CLASS_NAME + ".action.force_hide";
    /**
     * Set to this service in onCreate; the dialogs, DialogShowListener and PositiveClickListener
     * use it as their Context, so it must be set before any view or dialog is built.
     */
    Context context;
    /**
     * window manager
     */
    private WindowManager windowManager;
    /**
     * Rebuilt by updateLayoutParams on every show and then adjusted in readIntentOptions; showView
     * passes it to addView, so it must be rebuilt before each add.
     */
    private WindowManager.LayoutParams windowParams;

    /**
     * set when the API 26+ overlay layout is used
     */
    private boolean overlayFlagSet;

    /**
     * root views
     */
    private View rootView;
    private RelativeLayout rootLayout;
    private RelativeLayout containerLayout;
    private ViewGroup lockContainer;
    private View navigationBar;
    private TextView titleView, footerView;
    private ImageView appIconView;
    private ImageView backgroundView;
    private ImageView backgroundOverlay;

    private LinearLayout callerLayout;
    private TextView callerNameView;
    private TextView callerNumberView;
    private LinearLayout infoLayout;

    /**
     * current state of view
     */
    private ViewState viewState = ViewState.HIDDEN;

    /**
     * views
     */
    private PatternView patternView;

    private PasswordView passwordView;
    private PasswordTextView passwordTextView;
    /**
     * Number of digits the keypad takes before the next press clears the field: the PIN length,
     * plus 4 when the time key is on, set in showNumberLock.
     */
    private int passwordLength = 0;

    private ImageButton moreButton;
    private PopupMenu moreMenu;

    /**
     * Settings for the current show, replaced on each readIntentOptions and nulled in onDestroy,
     * which is why the hide and footer paths check it for null.
     */
    private LockSettings options;
    /**
     * Only SHOW commands replace this; HIDE and force-hide intents return before it is assigned,
     * so readIntentOptions always reads the latest SHOW.
     */
    private Intent launchIntent;
    /**
     * Package-private because PositiveClickListener reads it to send a HIDE for the current target
     * after a recovery code is accepted.
     */
    String targetPackage;
    private String appName;
    private Drawable appIcon;
    private PreferenceStore prefs;
    private PatternView.PatternListener patternListener;
    private PasswordView.PasswordListener passwordListener;
    private RecoveryEmailSender emailSender;
    private BannerAd adManager;
    private LinearLayout adContainer;
    /**
     * Binding to AppLockService, made at most once per service instance in readIntentOptions and
     * unbound in onDestroy; onUnlockSuccess uses it once connected.
     */
    private SafeServiceConnection appLockConnection;
    /**
     * Flag and counter store consulted by showAdIfNeeded to decide whether the ad container
     * appears.
     */
    private FlagStore remoteConfig;

    private AnimatorSet hideAnimator;
    private AnimatorSet showAnimator;
    /**
     * Timestamp of the newest HIDE accepted; it starts at 0, so the first HIDE stamped with a
     * current time passes the ordering check.
     */
    private long lastHideTime = 0;
    /**
     * While true, further SHOW commands, every hide through hideOrGoHome and the back key are
     * ignored; only onUnlockSuccess for the imcommingcall target clears it.
     */
    private boolean isIncomingCall = false;
    private String callerNumber;
    /**
     * Set for the widgetswitch target; hideOrGoHome then hides without animation and
     * onUnlockSuccess turns locking off.
     */
    private boolean isWidgetSwitch = false;
    /**
     * Set when the target is in AppListAdapter.systemInstallers; like the other target flags it
     * makes the overlay focusable in readIntentOptions.
     */
    private boolean isSpecialApp = false;
    /**
     * True when the target is this app; it makes the overlay focusable and lets framework
     * fingerprint authentication run directly in the service instead of through
     * StartFingerprintActivity.
     */
    boolean isOwnPackage = false;
    /**
     * Result of DeviceUtils.canDrawOverlays, refreshed by updateLayoutParams and getWindowType on
     * API 22 to 25 only.
     */
    private boolean hasOverlayPermission;

    /**
     * Receives results from StartFingerprintActivity over LocalBroadcastManager: success unlocks,
     * failure counts as a wrong attempt, and ACTION_ERROR, though registered, matches neither
     * branch.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (intent.getAction().equals(StartFingerprintActivity.ACTION_SUCCESS)) {
                onUnlockSuccess();
            } else if (intent.getAction().equals(StartFingerprintActivity.ACTION_FAIL)) {
                try {
                    onFingerprintFailed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Wrong attempts in this service instance; onWrongPassword pre-increments it, so the first
     * failure broadcasts 1, and nothing in this class resets it.
     */
    private int incorrectCount = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; callers drive the service with start intents such as those
        // built by startLock, sendHideCommand and sendForceHide.
        return null;
    }

    @Override
    public void onClick(View view) {
        // Only the more button registers this listener, in inflateRootView, so other view ids fall
        // through without action.
        if (view.getId() == R.id.btnMore) {
            showMoreMenu(view, false);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press opens the menu with only the super-forgot entry; returning true consumes
        // the press so onClick does not also open the normal menu.
        showMoreMenu(v, true);
        return true;
    }

    /**
     * Created in onCreate on the main thread; LoadFullBackgroundTask posts its bitmap swap through
     * it, and onDestroy drops the reference.
     */
    private Handler mainHandler;

    /**
     * Decodes the custom background at full display size off the main thread, then swaps it in for
     * the one-tenth-size preview that loadBackgroundImage has already shown.
     */
    private class LoadFullBackgroundTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sample size 1 keeps the full display size; the bitmap goes into a field shared
                // with onPostExecute and onDestroy, which recycles it.
                fullBackgroundBitmap = loadBackgroundBitmap(1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (fullBackgroundBitmap != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                backgroundView.setImageBitmap(fullBackgroundBitmap);
                                backgroundOverlay.setVisibility(View.VISIBLE);
                                AnimationHelper.setAlpha(backgroundOverlay, options.backgroundAlpha / 100f);
                                // The preview stops being displayed once the full bitmap is set,
                                // so its memory is released here; recycling it while the view
                                // still drew it would make drawing fail.
                                if (previewBitmap != null) {
                                    previewBitmap.recycle();
                                    previewBitmap = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any failure during the swap falls back to the bundled default
                                // background image.
                                if (backgroundView != null)
                                    backgroundView.setImageResource(R.drawable.bg_password);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the receiver registration below and every later dialog and task
        // read context.
        context = this;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        remoteConfig = new FlagStore(this);
        // A Handler built without a Looper binds to the current thread; onCreate runs on the main
        // thread, so everything posted through it runs there.
        mainHandler = new Handler();
        // From API 26 a service started through startForegroundService, as the static helpers
        // below do, must call startForeground promptly, so it is done at creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(HelperService.NOTIFICATION_ID, HelperService.buildNotification(this));
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(StartFingerprintActivity.ACTION_SUCCESS);
        filter.addAction(StartFingerprintActivity.ACTION_FAIL);
        filter.addAction(StartFingerprintActivity.ACTION_ERROR);

        // The local registration keeps these fingerprint results inside the app process; onDestroy
        // unregisters the same receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Releases everything the view, ad and fingerprint paths hold; the whole body sits in one
        // try, so an exception part-way skips the remaining releases.
        super.onDestroy();
        try {
            if (remoteConfig != null) {
                remoteConfig = null;
            }
            if (receiver != null)
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

            isOwnPackage = false;
            // Pending Samsung restarts are removed before cancelIdentify so fingerprintHandler
            // cannot start identification again after teardown.
            if (null != spassFingerprint) {
                if (fingerprintHandler.hasMessages(MSG_START_FINGERPRINT)) {
                    fingerprintHandler.removeMessages(MSG_START_FINGERPRINT);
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
            // Stops any FingerprintManagerCompat authentication still listening with the current
            // signal.
            cancellationSignal.cancel();

            // Listeners are removed before end() so ending the animator during teardown does not
            // run onViewHidden or onViewShown on half-released fields.
            if (hideAnimator != null) {
                hideAnimator.removeAllListeners();
                hideAnimator.end();
                hideAnimator.cancel();
                hideAnimator = null;
            }

            if (showAnimator != null) {
                showAnimator.removeAllListeners();
                showAnimator.end();
                showAnimator.cancel();
                showAnimator = null;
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

            if (backgroundOverlay != null) {
                backgroundOverlay = null;
            }

            if (backgroundDrawable != null) {
                backgroundDrawable = null;
            }

            // The full background bitmap is detached from the view before it is recycled so the
            // view is never left drawing a recycled bitmap.
            try {
                if (backgroundView != null) {
                    backgroundView.setImageDrawable(null);
                    backgroundView.setImageBitmap(null);
                    DeviceUtils.setBackgroundCompat(backgroundView, null);
                    if (fullBackgroundBitmap != null) {
                        fullBackgroundBitmap.recycle();
                    }
                    fullBackgroundBitmap = null;
                    backgroundView = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (moreButton != null) {
                DeviceUtils.setBackgroundCompat(moreButton, null);
                moreButton = null;
            }


            if (appIcon != null) {
                appIcon = null;
            }
            if (appIconView != null) {

                DeviceUtils.setBackgroundCompat(appIconView, null);
                appIconView.setImageDrawable(null);
                appIconView = null;
            }

            // The banner's views are removed from the container before the ad object itself is
            // destroyed.
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            if (adManager != null) {
                adManager.destroy();
                adContainer = null;
            }

            if (containerLayout != null) {
                containerLayout = null;
            }
            if (lockContainer != null) {
                lockContainer = null;
            }
            if (passwordListener != null) {
                passwordListener = null;
            }
            if (patternListener != null) {
                patternListener = null;
            }

            if (rootView != null) {
                rootView = null;
            }

            if (footerView != null) {
                footerView = null;
            }

            if (titleView != null) {
                titleView = null;
            }

            if (windowManager != null) {
                windowManager = null;
            }

            if (windowParams != null) {
                windowParams = null;
            }

            if (options != null) {
                options = null;
            }

            // Matches the single bind made in readIntentOptions.
            if (appLockConnection != null) {
                appLockConnection.unbind(context);
                appLockConnection = null;
            }

            if (mainHandler != null) {
                mainHandler = null;
            }
            // Drops a reload still queued by setupLockView so reloadAd does not build a new banner
            // after teardown.
            if (adHandler != null && adHandler.hasMessages(123)) {
                adHandler.removeMessages(123);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no command and is ignored; every branch returns START_NOT_STICKY,
        // so the system does not recreate the service after killing it.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // A missing target is only logged; a SHOW still proceeds with a null targetPackage.
        if (!intent.hasExtra(EXTRA_TARGET_PACKAGE)) {
            Log.w(LOG_TAG, "No packageName provided!");
        }
        if (ACTION_HIDE.equals(intent.getAction())) {
            String target = intent.getStringExtra(EXTRA_TARGET_PACKAGE);
            if (targetPackage == null) {
                Log.w(LOG_TAG, "mPackageName == null");
            }
            // A HIDE applies when nothing has been shown yet or when it names the current target;
            // a HIDE for another package is ignored so it cannot close a lock raised for a
            // different app.
            if (targetPackage == null || targetPackage.equals(target)) {
                Log.d(LOG_TAG, "onStartCommand, HIDE: " + targetPackage + "(current:" + targetPackage + ")");

                // Commands can arrive out of order, so a HIDE stamped earlier than the last
                // accepted one is dropped: after a HIDE stamped 5000 is handled, one stamped 4800
                // returns here without hiding, while one stamped 5200 is accepted and becomes the
                // new lastHideTime.
                if (intent.hasExtra(EXTRA_TIME)) {
                    long timestamp = intent.getLongExtra(EXTRA_TIME, 0);
                    if (timestamp < lastHideTime) {
                        Log.w(LOG_TAG, "Buggy Ignoring unordered HIDE command at " + timestamp + ", last command was " + lastHideTime);
                        return START_NOT_STICKY;
                    }
                    lastHideTime = timestamp;
                }

                String previousPackage = intent.getStringExtra(EXTRA_TARGET_PACKAGE_OPEN);
                // With preventHideByRecent on, a HIDE whose opening package is
                // com.android.systemui leaves the lock up; every other accepted HIDE hides with
                // animation.
                if (options != null && options.preventHideByRecent && "com.android.systemui".equals(previousPackage)) {

                } else {
                    hideOrGoHome(true, true);
                }
                return START_NOT_STICKY;
            } else {
                Log.w(LOG_TAG, "onStartCommand HIDE: Was shown for " + targetPackage + ", not hiding for" + target);
                return START_NOT_STICKY;
            }
        }
        // force hide
        if (ACTION_FORCE_HIDE.equals(intent.getAction())) {
            // Defaults to true, so a force-hide without the extra still acts; it then hides
            // without animation, but only when no target is set or the target is this app.
            boolean isMyPackage = intent.getBooleanExtra(EXTRA_IS_MY_PACKAGE, true);
            if (isMyPackage) {
                if (targetPackage == null || targetPackage.equals(getPackageName())) {
                    hideView(false);
                }
            }
            return START_NOT_STICKY;
        }

        Log.d(LOG_TAG, "onStartCommand, SHOW: " + intent.getStringExtra(EXTRA_TARGET_PACKAGE));
        // While an incoming-call lock is up, new SHOW commands are dropped so nothing replaces the
        // call lock or its stored caller number.
        if (isIncomingCall) {
            return START_NOT_STICKY;
        }
        // readIntentOptions reads settings and target from it on the next showView, including the
        // one from onConfigurationChanged.
        launchIntent = intent;
        // Read here for the flag checks below and read again from launchIntent in
        // readIntentOptions.
        targetPackage = intent.getStringExtra(EXTRA_TARGET_PACKAGE);

        // Special targets: imcommingcall stores the caller number and blocks other commands,
        // widgetswitch marks a lock that turns locking off on unlock, and system installers get a
        // focusable overlay.
        if ("vnnewsolutions.android.imcommingcall".equals(targetPackage)) {
            callerNumber = intent.getStringExtra(EXTRA_INCOMING_NUMBER);
            isIncomingCall = true;
        } else if ("vnnewsolutions.android.widgetswitch".equals(targetPackage)) {
            isWidgetSwitch = true;
            Log.d(LOG_TAG, "isNeedTurnOffService =" + isWidgetSwitch);
        } else if (AppListAdapter.systemInstallers.contains(targetPackage)) {
            isSpecialApp = true;
        }

        // A SHOW during a hide animation cancels it without its end callback, so onViewHidden
        // cannot remove the new view and stop the service behind the new show.
        if (viewState == ViewState.HIDING) {
            Log.w(LOG_TAG, "SHOW called but ViewState was HIDING, canceling HIDE");
            cancelAnimations();
        }

        // Once set, isOwnPackage stays true for later shows in this instance until onDestroy
        // resets it.
        if (targetPackage != null && targetPackage.equals(getPackageName())) {
            isOwnPackage = true;
        }

        showView();

        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.d(LOG_TAG, "onConfigChange");
        // Rebuilding re-reads launchIntent, so the new view gets fresh window params, size and
        // orientation; a hidden or hiding lock is left alone.
        if (viewState == ViewState.SHOWING || viewState == ViewState.SHOWN) {
            showView();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(LOG_TAG, "onLowMemory()");
    }

	/* 
	 * view
	 */

    private Bitmap fullBackgroundBitmap;

    /**
     * Sets desired window params to {@link #windowParams}.
     */
    private void updateLayoutParams() {
        // API 26 and up: TYPE_APPLICATION_OVERLAY with its height from the real display metrics,
        // which include the system bar areas, plus FLAG_LAYOUT_NO_LIMITS so the view can extend
        // past the usual screen bounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);

            windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, metrics.heightPixels,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            windowParams.gravity = Gravity.START | Gravity.TOP;
            // Tells setupLockView to show the navigationView placeholder, which only this layout
            // needs.
            overlayFlagSet = true;
            return;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            hasOverlayPermission = DeviceUtils.canDrawOverlays(this);
            if (!hasOverlayPermission) {
                windowParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
                return;
            }
        }

        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * Order matters: readIntentOptions builds windowParams before addView uses them, and
     * setupLockView needs the view fields that inflateRootView assigns.
     */
    private void showView() {
        Log.v(LOG_TAG, "called showView (mViewState=" + viewState + ")");

        // make sure view is hidden
        if (viewState == ViewState.HIDING || viewState == ViewState.SHOWING) {
            cancelAnimations();
        }

        // Any state other than HIDDEN means a root view may still be attached; it is removed first
        // so the old overlay does not stay under the new one.
        if (viewState != ViewState.HIDDEN) {
            Log.w(LOG_TAG, "called showView but was not hidden");
            try {
                windowManager.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        readIntentOptions();

        rootView = inflateRootView();
        // launch
        try {
            // A failed add is only logged; setup and the show animation still run on the
            // unattached view.
            windowManager.addView(rootView, windowParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupLockView();

        // show
        viewState = ViewState.SHOWING;
        showViewAnimate();
    }

    /**
     * With no show animation resource or a zero duration the view is marked SHOWN at once;
     * otherwise SHOWN is set only when the animator ends, and the duration comes from the animator
     * resource.
     */
    private void showViewAnimate() {
        Log.v(LOG_TAG, "called showViewAnimate (mViewState=" + viewState + ")");

        if (options.showAnimation == 0 || options.showAnimMillis == 0) {
            onViewShown();
        } else {
            showAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, options.showAnimation);
            showAnimator.setTarget(rootView);
            showAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    onViewShown();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            showAnimator.start();
        }
    }

    /**
     * Clearing showAnimator keeps a later cancelAnimations from acting on a finished animator.
     */
    private void onViewShown() {
        Log.v(LOG_TAG, "called onViewShown (mViewState=" + viewState + ")");
        viewState = ViewState.SHOWN;
        showAnimator = null;
    }

    /**
     * hideOnly=false is the back-key path: it launches the home screen and hides only when
     * preventHideByRecent is set, otherwise the view stays until a HIDE command arrives;
     * hideOnly=true hides with the given animate flag.
     */
    private void hideOrGoHome(boolean hideOnly, boolean animate) {
        if (isIncomingCall) {
            return;
        }

        // The widgetswitch lock always closes without animation, whatever hideOnly and animate ask
        // for.
        if (isWidgetSwitch) {
            hideView(false);
            return;
        }
        if (!hideOnly) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            Log.e(LOG_TAG, "ACTION_MAIN ");

            if (options != null && options.preventHideByRecent) {
                hideView(true);
            }
        } else {
            hideView(animate);
        }
    }

    /**
     * From HIDING or HIDDEN it goes straight to onViewHidden, which still pauses the ad and stops
     * the service; from SHOWING it first cancels the show animation so onViewShown cannot
     * overwrite HIDING.
     */
    private void hideView(boolean animate) {
        Log.v(LOG_TAG, "called hideView (mViewState=" + viewState + ")");
        if (viewState == ViewState.HIDING || viewState == ViewState.HIDDEN) {
            Log.w(LOG_TAG, "called hideView not hiding (mViewState=" + viewState + ")");
            onViewHidden();
            return;
        } else if (viewState == ViewState.SHOWING) {
            cancelAnimations();
        }
        viewState = ViewState.HIDING;
        hideViewAnimate(animate);
    }

    /**
     * Without options, as after onDestroy, or without animation the view is removed at once.
     */
    private void hideViewAnimate(boolean animate) {
        Log.v(LOG_TAG, "called hideViewAnimate (mViewState=" + viewState + ")");
        if (options == null) {
            onViewHidden();
            return;
        }
        if (!animate || options.hideAnimation == 0 || options.hideAnimMillis == 0) {
            onViewHidden();
        } else {
            hideAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(context, options.hideAnimation);
            hideAnimator.setTarget(rootView);
            // The hide length comes from options, and the 150 ms start delay keeps the lock
            // briefly on screen before it animates away.
            hideAnimator.setDuration(options.hideAnimMillis);
            hideAnimator.setStartDelay(150);
            hideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (rootView != null) {
                        rootView.setVisibility(View.GONE);
                    }

                    onViewHidden();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            hideAnimator.start();
        }
    }

    /**
     * A field initializer, so the handler binds to the main thread, where the service is
     * constructed; message 123, queued by setupLockView, triggers reloadAd.
     */
    Handler adHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 123) {
                reloadAd();
            }
            return false;
        }
    });

    /**
     * Final step of every hide: only the first call after a show removes the view, while every
     * call pauses the ad, cancels framework fingerprint listening and stops the service.
     */
    private void onViewHidden() {
        Log.e(LOG_TAG, "onViewHidden () ");
        Log.v(LOG_TAG, "called onViewHidden (mViewState=" + viewState + ")");

        if (viewState != ViewState.HIDDEN) {
            viewState = ViewState.HIDDEN;
            rootView.setVisibility(View.INVISIBLE);
            try {
                windowManager.removeView(rootView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        hideAnimator = null;
        if (adManager != null) {
            adManager.pause();
        }
        // The next show arms a new signal in checkFingerprintAvailable.
        cancellationSignal.cancel();
        // The service stops itself after each hide, so the next lock request starts it anew
        // through startLock.
        stopSelf();
    }

    /**
     * Acts only on the animator matching viewState; listeners are removed first so end() and
     * cancel() do not fire onViewShown or onViewHidden, and setting viewState is left to the
     * caller.
     */
    private void cancelAnimations() {
        Log.v(LOG_TAG, "called hideViewCancel (mViewState=" + viewState + ")");
        try {
            if (viewState == ViewState.HIDING) {
                if (hideAnimator != null) {
                    hideAnimator.removeAllListeners();
                    hideAnimator.end();
                    hideAnimator.cancel();
                    hideAnimator = null;
                }
            } else if (viewState == ViewState.SHOWING) {
                if (showAnimator != null) {
                    showAnimator.removeAllListeners();
                    showAnimator.end();
                    showAnimator.cancel();
                    showAnimator = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the pattern string with options.pattern; a wrong pattern turns red and clears after
     * 600 ms, and counts as a wrong attempt only when its string is longer than one character, so
     * a single stray touch is not reported.
     */
    private void checkPattern() {
        if (patternView == null) {
            return;
        }
        String patternString = patternView.getPatternString();

        if (patternString.equals(options.pattern)) {
            onUnlockSuccess();
        } else {
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.clearPatternDelayed(600);

            if (footerView != null && patternString.length() > 1) {
                onWrongPassword();
            }
        }
    }

    /**
     * Successful recovery emails sent from this service instance.
     */
    private int emailSentCount = 0;

    /**
     * Replaces the lock area with the pattern view, applies vibration, visibility, size and style
     * from options, and records lockType 2 so options matches what is on screen.
     */
    private final boolean showPatternLock() {
        lockContainer.removeAllViews();
        passwordView = null;

        LayoutInflater li = LayoutInflater.from(this);
        li.inflate(R.layout.view_lock_pattern, lockContainer, true);
        patternView = lockContainer.findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setTactileFeedbackEnabled(options.vibrate);
        patternView.setInVisibleMode(options.visiblePattern);
        patternView.setSize(options.patternSize);
        patternView.setPatternStyle(options.selectorType);
        patternView.applyStyle();
        patternView.setVisibility(View.VISIBLE);
        options.lockType = 2;
        return true;
    }

    /**
     * Puts the digit display into infoLayout and the keypad into lockContainer; both are freshly
     * inflated because inflateRootView built an empty root for this show.
     */
    private final boolean showNumberLock() {
        lockContainer.removeAllViews();
        patternView = null;
        LayoutInflater li = LayoutInflater.from(this);

        LinearLayout linearLayout = (LinearLayout) li.inflate(R.layout.view_lock_number_textview, null);
        passwordTextView = linearLayout.findViewById(R.id.passwordTextView);
        infoLayout.addView(linearLayout);

        passwordView = (PasswordView) li.inflate(R.layout.view_lock_number, null);
        lockContainer.addView(passwordView);

        passwordView.setListener(passwordListener);
        passwordView.setOkButtonVisibility(View.VISIBLE);
        passwordView.setRandomPasswordKey(options.randomPasswordKey);
        passwordView.setTactileFeedbackEnabled(options.vibrate);

        // With the time key on, the expected input is the PIN plus four digits of the current
        // time, so a 4-digit PIN gives passwordLength 8.
        passwordLength = options.password.length();
        if (options.timePasswordKey) {
            passwordLength = passwordLength + 4;
        }
        passwordTextView.init(passwordLength, options.passwordTransformation);
        passwordView.setSwitchButtons(true);

        passwordView.setButtonStyle(options.selectorType);
        passwordView.setVisibility(View.VISIBLE);
        options.lockType = 1;
        return true;
    }

    /**
     * Writes finger into options.fingerPrint, then shows the lock message with %s replaced by
     * appName, so "Open %s" with appName Camera becomes "Open Camera"; an empty message hides the
     * footer. The fingerprint icon is added only with the built-in message on API 17 and up.
     */
    private void updateFooter(boolean finger) {
        if (options == null || footerView == null) {
            return;
        }
        options.fingerPrint = finger;
        String msg = null;
        // customMessage chooses between the built-in message and the text stored under
        // pref_key_lock_message.
        if (!options.customMessage) {
            msg = options.getLockMessage(context, options.customMessage);
        } else {
            msg = prefs.getString(R.string.pref_key_lock_message);
        }

        if (!TextUtils.isEmpty(msg)) {
            footerView.setVisibility(View.VISIBLE);
            footerView.setText(msg.replace("%s", appName));
        } else {
            footerView.setVisibility(View.GONE);
        }
        if (finger) {
            if (!options.customMessage) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_lock_fingerprint_24dp);
                    footerView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
                }
            } else {
                footerView.setCompoundDrawables(null, null, null, null);
            }
        } else {
            footerView.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * A normal click offers only the forgot-password entry and a long click only the super entry;
     * v stays selected while the menu is open and is deselected on dismiss.
     */
    private void showMoreMenu(View v, boolean isLongClick) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.MyPopupMenu);
        moreMenu = new PopupMenu(wrapper, v, Gravity.RIGHT);
        v.setSelected(true);
        moreMenu.getMenuInflater().inflate(R.menu.menu_lock_view_more, moreMenu.getMenu());

        MenuItem forgotMenu = moreMenu.getMenu().findItem(R.id.action_forgot_password);
        MenuItem superMenu = moreMenu.getMenu().findItem(R.id.action_super_forgot_password);
        if (!isLongClick) {
            forgotMenu.setVisible(true);
            superMenu.setVisible(false);
        } else {
            forgotMenu.setVisible(false);
            superMenu.setVisible(true);
        }
        moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_forgot_password) {
                    showForgotPasswordDialog();
                } else if (itemId == R.id.action_super_forgot_password) {
                    showSuperForgotDialog();
                }
                return true;
            }
        });
        moreMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                v.setSelected(false);
            }
        });
        moreMenu.show();

    }

    /**
     * Returns silently on a mismatch so the keypad keeps taking digits; only a match reaches
     * onUnlockSuccess.
     */
    private void verifyPassword(boolean auto) {
        String input = passwordTextView.getText();
        if (!options.timePasswordKey) {
            if (!input.equals(options.password)) {
                return;
            }
        } else {
            // The time key follows the device clock format: in 24-hour mode 14:07 appends "1407",
            // in 12-hour mode 2:07 PM appends "0207" and 12:30 appends "1230" because hour 0
            // becomes 12. With PIN "1234" at 14:07 in 24-hour mode the expected input is
            // "12341407".
            Calendar cal = Calendar.getInstance();
            int hour = 0;
            boolean is24 = DateFormat.is24HourFormat(this);
            if (is24) {
                hour = cal.get(Calendar.HOUR_OF_DAY);
            } else {
                hour = cal.get(Calendar.HOUR);
                //hour of 0 should be 12
                if (hour == 0)
                    hour = 12;
            }
            int minute = cal.get(Calendar.MINUTE);
            String password = options.password;
            String timePassword = DeviceUtils.padTwoDigits(hour) + DeviceUtils.padTwoDigits(minute);
            if (!(password + timePassword).equals(input)) {
                return;
            }
        }

        onUnlockSuccess();
    }

    /**
     * Returns false without changes when no SHOW intent has been stored; otherwise it replaces
     * options and prefs, binds AppLockService when another app is the target, and rebuilds
     * windowParams.
     */
    private boolean readIntentOptions() {
        if (launchIntent == null) {
            return false;
        }
        options = launchIntent.hasExtra(EXTRA_OPTIONS) ? (LockSettings) launchIntent.getSerializableExtra(EXTRA_OPTIONS) : new LockSettings(this);
        prefs = new PreferenceStore(this);

        targetPackage = launchIntent.getStringExtra(EXTRA_TARGET_PACKAGE);
        // No binding is made while this app itself is the target, and an existing connection is
        // reused for later shows.
        if (!getPackageName().equals(targetPackage)) {
            Intent appLockIntent = new Intent(this, AppLockService.class);
            if (appLockConnection == null) {
                appLockConnection = new SafeServiceConnection();
                appLockConnection.bind(context, appLockIntent);
            }
        }

        updateLayoutParams();
        // Clearing FLAG_NOT_FOCUSABLE lets the overlay take focus and key events, which the
        // back-key listener and text entry need; other targets keep a non-focusable window.
        if (isOwnPackage || isWidgetSwitch || isSpecialApp || isIncomingCall) {
            if (windowParams != null) {
                windowParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                Log.d(LOG_TAG, "Remove flag not focus");
            }
        }

        if (windowParams != null) {
            // Set on the window itself so the overlay's orientation follows the lock settings
            // rather than the app underneath.
            windowParams.screenOrientation = getScreenOrientation();
        }
        return true;
    }

    /**
     * Common end of every unlock path. The success broadcast goes first; widgetswitch stores the
     * lock status as off, stops AppLockService, shows a toast and switches the widget off, and
     * imcommingcall clears isIncomingCall so the hide below is not blocked. AppLockService hears
     * of the unlock only if the binding has connected.
     */
    private void onUnlockSuccess() {
        sendSuccessBroadcast();
        if ("vnnewsolutions.android.widgetswitch".equals(targetPackage)) {
            if (isWidgetSwitch) {
                // commit() writes synchronously, so the stored status is off before AppLockService
                // is stopped on the next lines.
                SharedPreferences sharedPref = getSharedPreferences("com.fennodex.fastapplocker.prefs.default", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putBoolean(getResources().getString(R.string.pref_key_lock_status), false);
                editor.commit();
                AppLockService.stopWith(this, AppLockService.class);
                Toast.makeText(this, getResources().getString(R.string.service_stopped), Toast.LENGTH_SHORT).show();
                sendWidgetBroadcast(false);
            }
        } else if ("vnnewsolutions.android.imcommingcall".equals(targetPackage)) {
            isIncomingCall = false;
        }
        if (appLockConnection != null && appLockConnection.getService() != null) {
            appLockConnection.getService().unlockApp(targetPackage);
        }
        hideOrGoHome(true, true);
    }

    /**
     * SENSOR_LANDSCAPE lets the lock turn between both landscape directions; it needs API 9, hence
     * the plain landscape fallback below that.
     */
    @SuppressLint("InlinedApi")
    private static int getLandscapeOrientation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * Window type for the forgot-password dialogs, which belong to a service and have no activity
     * window: TYPE_APPLICATION_OVERLAY on API 26 and up, TYPE_TOAST on API 22 to 25 without
     * overlay permission, TYPE_SYSTEM_ERROR otherwise.
     */
    private int getWindowType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            hasOverlayPermission = DeviceUtils.canDrawOverlays(this);
            if (!hasOverlayPermission) {
                return WindowManager.LayoutParams.TYPE_TOAST;
            }
        }
        return WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    /**
     * Maps the stored orientation string to a window orientation; any other value, including null,
     * gives SCREEN_ORIENTATION_UNSPECIFIED.
     */
    private int getScreenOrientation() {
        String portrait = getString(R.string.pref_val_orientation_portrait);
        String autoRotate = getString(R.string.pref_val_orientation_auto_rotate);
        String landscape = getString(R.string.pref_val_orientation_landscape);

        if (portrait.equals(options.orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (landscape.equals(options.orientation)) {
            return getLandscapeOrientation();
        } else if (autoRotate.equals(options.orientation)) {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    /**
     * Inflates a new root on every show and rebinds every view field, so references to an earlier
     * view are replaced; the pattern and password listeners are recreated as well.
     */
    private View inflateRootView() {
        Log.v(LOG_TAG, "called inflateRootView (mViewState=" + viewState + ")");

        // inflate root container
        LayoutInflater li = LayoutInflater.from(this);
        // The theme is set before inflating so the layout's theme attributes resolve against the
        // lock theme.
        setTheme(R.style.LockActivityTheme);
        final View view = li.inflate(R.layout.layout_alias_locker, null);
        final ConstrainLayoutRoot constrainLayoutRoot = (ConstrainLayoutRoot) view;
        constrainLayoutRoot.setOnBackKeyListener(new ConstrainLayoutRoot.OnBackKeyListener() {
            @Override
            public boolean onBackKey() {
                // The back key is consumed either way: during a call it does nothing, otherwise it
                // asks MainActivity to finish through a local broadcast and sends the user to the
                // home screen.
                if (isIncomingCall)
                    return true;
                finishMainActivity();
                hideOrGoHome(false, true);
                return true;
            }
        });
        // Focusable in touch mode so the root can receive the back key whenever the window itself
        // is focusable.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        rootLayout = view.findViewById(R.id.lock_root_view);
        containerLayout = view.findViewById(R.id.lock_container);
        backgroundView = view.findViewById(R.id.lock_iv_background);
        backgroundOverlay = view.findViewById(R.id.lock_iv_background_overlay);
        backgroundOverlay.setVisibility(View.GONE);

        callerLayout = view.findViewById(R.id.layout_caller);
        callerNameView = view.findViewById(R.id.txtCallerName);
        callerNumberView = view.findViewById(R.id.txtCallerNumber);
        infoLayout = view.findViewById(R.id.lock_info_linear);
        titleView = view.findViewById(R.id.lock_tv_title);
        footerView = view.findViewById(R.id.lock_tv_footer);
        appIconView = view.findViewById(R.id.lock_iv_app_icon);
        lockContainer = view.findViewById(R.id.lock_lockview);
        navigationBar = view.findViewById(R.id.navigationView);


        moreButton = view.findViewById(R.id.btnMore);
        moreButton.setOnClickListener(this);
        moreButton.setOnLongClickListener(this);

        patternListener = new PatternCallback();
        passwordListener = new PasswordCallback();

        return view;
    }

    /**
     * Keypad events drive passwordTextView; OK and every digit call verifyPassword, so a correct
     * entry unlocks whichever comes first.
     */
    private class PasswordCallback implements PasswordView.PasswordListener {
        @Override
        public void onOkPressed() {
            verifyPassword(true);
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onClear() {
            if (passwordTextView != null) {
                passwordTextView.clear();
            }
        }

        @Override
        public void onBackspace() {
            if (passwordTextView != null) {
                passwordTextView.deleteLast();
            }
        }

        /**
         * When the input already holds passwordLength digits, the press counts as a wrong attempt
         * (only if more than one digit is present), and the field is cleared instead of
         * appending. Otherwise the digit is appended and checked at once, so a
         * correct PIN unlocks without pressing OK.
         */
        @Override
        public void onKeyPressed(String key) {
            if (passwordTextView != null) {
                int length = passwordTextView.getLength();
                if (length >= passwordLength) {
                    if (footerView != null && length > 1) {
                        onWrongPassword();
                    }
                    passwordTextView.clear();
                } else {
                    passwordTextView.append(key.charAt(0));
                    verifyPassword(false);
                }
            }

        }
    }

    /**
     * Only a completed pattern is checked; onPatternCleared wipes the drawing and restores the
     * Correct display mode.
     */
    private class PatternCallback implements PatternView.PatternListener {
        @Override
        public void onPatternStart() {
        }

        @Override
        public void onPatternDetected(List<PatternView.Cell> array) {
            checkPattern();
        }

        @Override
        public void onPatternCleared() {
            if (patternView == null) {
                return;
            }
            patternView.clearPattern();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
        }

        @Override
        public void onPatternCellAdded(List<PatternView.Cell> array) {
        }

    }

    /**
     * Wallpaper drawable for the system background choice; onDestroy drops it.
     */
    private Drawable backgroundDrawable = null;
    private Bitmap previewBitmap;
    /**
     * Holds each stage of the blur in turn: icon bitmap, copy, drawing cache, scaled bitmap and
     * blurred result.
     */
    private Bitmap blurBitmap = null;

    /**
     * Shows the decoded image with the tint overlay. backgroundAlpha runs 0–100 and maps to 0–1,
     * so 40 becomes 0.4. Returns false when no background is set or decoding fails. The bitmap is
     * kept in previewBitmap so LoadFullBackgroundTask can recycle it later.
     */
    private boolean loadBackgroundImage(int sampleSize) {
        if (options.background == null) {
            return false;
        }
        try {
            // The preview is decoded on the main thread, so the small size keeps the lock from
            // waiting on a full-size decode.
            previewBitmap = loadBackgroundBitmap(sampleSize);
            if (previewBitmap == null) {
                return false;
            }

            backgroundView.setImageBitmap(previewBitmap);
            backgroundOverlay.setVisibility(View.VISIBLE);
            AnimationHelper.setAlpha(backgroundOverlay, options.backgroundAlpha / 100f);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reads the file named background from internal storage, scaled to the display size divided by
     * sampleSize with integer division: a 1080×1920 display with sampleSize 10 asks for 108×192.
     */
    private Bitmap loadBackgroundBitmap(int sampleSize) {
        File customBackground = new File(getFilesDir(), "background");
        Point size = DeviceUtils.getDisplaySize(windowManager.getDefaultDisplay());
        size.x = size.x / sampleSize;
        size.y = size.y / sampleSize;

        // load bitmap
        return BitmapUtils.loadBitmap(customBackground, size);
    }

    /**
     * The full-size decode starts first, but the preview always shows first: loadBackgroundImage
     * runs right away on the main thread, and the task's onPostExecute must wait for that thread
     * too.
     */
    private boolean loadCustomBackground() {
        DeviceUtils.executeTask(new LoadFullBackgroundTask(), (Void[]) null);
        return loadBackgroundImage(10);
    }

    /**
     * The work is posted so it runs after the view has been laid out. The target's icon is turned
     * into a bitmap and shown, then on the next pre-draw the view's drawing cache is shrunk by 80
     * in each direction and passed to FastBlur.blur with 7. The result is always true; failures
     * inside the posted code fall back to the default image.
     */
    private boolean blurBackground() {
        backgroundOverlay.setVisibility(View.GONE);
        backgroundView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Drawable drawable = DeviceUtils.getAppInfo(targetPackage, context).loadIcon(getPackageManager());
                    blurBitmap = BitmapUtils.drawableToBitmap(backgroundView, drawable);
                    blurBitmap = BitmapUtils.copy(blurBitmap);
                    backgroundView.setImageBitmap(blurBitmap);

                    backgroundView.getViewTreeObserver().addOnPreDrawListener(
                            new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    // The listener removes itself so the blur is done once rather
                                    // than on every frame.
                                    backgroundView.getViewTreeObserver()
                                            .removeOnPreDrawListener(this);
                                    backgroundView.buildDrawingCache();

                                    blurBitmap = backgroundView.getDrawingCache();

                                    try {
                                        // Integer division by 80: a 1080×1920 view becomes 13×24,
                                        // and the view stretches that tiny blurred bitmap back to
                                        // full size.
                                        blurBitmap = Bitmap.createScaledBitmap(blurBitmap, backgroundView.getMeasuredWidth() / 80, backgroundView.getMeasuredHeight() / 80, true);
                                        blurBitmap = FastBlur.blur(blurBitmap, 7, true);

                                        backgroundView.setImageBitmap(blurBitmap);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                                }
                            });

                } catch (Exception e) {
                    e.printStackTrace();

                    if (backgroundView != null)
                        backgroundView.setImageResource(R.drawable.bg_password);
                }
            }
        });
        return true;
    }

    private boolean isTransparentBackground() {
        String transparent = getResources().getString(R.string.pref_val_bg_transparent);
        return transparent.equals(options.background);
    }

    private boolean isSystemBackground() {
        String systemBg = getResources().getString(R.string.pref_val_bg_system);
        return systemBg.equals(options.background);
    }

    /**
     * "saved_image" marks a user-picked image, which is read from the background file.
     */
    private boolean isCustomBackground() {
        return "saved_image".equals(options.background);
    }

    /**
     * Picks the background from options.background: seven flat colours, the custom image, the
     * system wallpaper, a blur of the app icon, a tinted transparent look, or the bundled image
     * for anything else, including null. Any bitmap from an earlier show is cleared first.
     */
    private void applyBackground() {
        if (backgroundView == null)
            return;
        String back = getString(R.string.pref_val_bg_default);
        String systemBack = getString(R.string.pref_val_bg_system);
        String blurBack = getString(R.string.pref_val_bg_blur);
        String blueBg = getString(R.string.pref_val_bg_blue);
        String darkBlueBg = getString(R.string.pref_val_bg_dark_blue);
        String greenBg = getString(R.string.pref_val_bg_green);
        String purpleBg = getString(R.string.pref_val_bg_purple);
        String redBg = getString(R.string.pref_val_bg_red);
        String orangeBg = getString(R.string.pref_val_bg_orange);
        String turquoiseBg = getString(R.string.pref_val_bg_turquoise);

        backgroundView.setImageBitmap(null);
        if (blueBg.equals(options.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_blue));
        } else if (darkBlueBg.equals(options.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_dark_blue));
        } else if (greenBg.equals(options.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_green));
        } else if (purpleBg.equals(options.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_purple));
        } else if (redBg.equals(options.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_red));
        } else if (turquoiseBg.equals(options.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_turquoise));
        } else if (orangeBg.equals(options.background)) {
            backgroundView.setBackgroundColor(getResources().getColor(R.color.flat_orange));
        } else {
            if (isCustomBackground()) {
                long startTime = System.currentTimeMillis();
                try {
                    // The catch covers failures on this thread only; the async full-size decode
                    // handles its own errors.
                    loadCustomBackground();
                } catch (Exception e) {
                    backgroundView.setImageResource(R.drawable.bg_password);
                    e.printStackTrace();
                }
                long endTime = System.currentTimeMillis();
                Log.d("BGPerformance", "Custom bg performance time = " + (endTime - startTime));
            } else if (isSystemBackground()) {
                long startTime = System.currentTimeMillis();
                try {
                    // A wallpaper failure falls back to the default background.
                    backgroundDrawable = DeviceUtils.getWallpaper(this);
                    backgroundView.setImageDrawable(backgroundDrawable);

                    backgroundOverlay.setVisibility(View.VISIBLE);
                    AnimationHelper.setAlpha(backgroundOverlay, options.backgroundAlpha / 100f);

                } catch (Exception e) {
                    backgroundView.setImageResource(R.drawable.bg_password);
                }

                long endTime = System.currentTimeMillis();
                Log.e("BGPerformance", "Custom bg performance time = " + (endTime - startTime));

            } else if (blurBack.equals(options.background)) {
                long startTime = System.currentTimeMillis();
                try {
                    blurBackground();
                } catch (Exception e) {
                    backgroundView.setImageResource(R.drawable.bg_password);
                    e.printStackTrace();
                }
                long endTime = System.currentTimeMillis();
                Log.e("BGPerformance", "Blur performance time = " + (endTime - startTime));
            } else if (isTransparentBackground()) {
                // Only the tint overlay is shown, its alpha taken from backgroundAlpha, so 60
                // gives 0.6.
                backgroundOverlay.setVisibility(View.VISIBLE);
                AnimationHelper.setAlpha(backgroundOverlay, options.backgroundAlpha / 100f);
            } else {
                long startTime = System.currentTimeMillis();
                backgroundView.setImageResource(R.drawable.bg_password);
                long endTime = System.currentTimeMillis();
                Log.e("BGPerformance", "default bg performance time = " + (endTime - startTime));
            }

        }
    }

    /**
     * Runs after the root view is added: background, target info, ads, the lock widget for
     * lockType, the more button, then fingerprint when enabled.
     */
    private void setupLockView() {
        if (overlayFlagSet) {
            if (navigationBar != null) {
                navigationBar.setVisibility(View.VISIBLE);
            }
        }
        // Any failure while applying the background, including OutOfMemoryError, ends setup here,
        // before target info, ads, the lock widget and fingerprint.
        try {
            long start = System.currentTimeMillis();
            applyBackground();
            Log.d("LockerPerformance", "Time load background = " + (System.currentTimeMillis() - start));
        } catch (OutOfMemoryError e) {
            Log.w(LOG_TAG, "OutOfMemoryError setting background");
            return;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Exception");
            return;
        }

        LoadTargetInfoTask loadTask = new LoadTargetInfoTask(this);
        // Once app info has loaded, the footer is redrawn with appName known and the current
        // fingerprint state.
        loadTask.setCallback(new LoadTargetInfoTask.LoadCallback() {
            @Override
            public void onLoaded() {
                if (options == null) {
                    return;
                }
                updateFooter(options.fingerPrint);
            }
        });
        DeviceUtils.executeTask(loadTask, new String[]{targetPackage});

        showAdIfNeeded();
        // Any reload still queued from an earlier show is dropped, then a fresh one runs after 30
        // ms, after showAdIfNeeded has had its chance to set adContainer.
        if (adHandler.hasMessages(123)) {
            adHandler.removeMessages(123);
        }
        Message msg = adHandler.obtainMessage();
        msg.what = 123;
        adHandler.sendMessageDelayed(msg, 30);
        // 1 is the keypad and 2 the pattern; any other value leaves the lock area empty.
        switch (options.lockType) {
            case 1:
                showNumberLock();
                break;
            case 2:
                showPatternLock();
                break;
            default:
                break;
        }

        // more button
        moreButton.setVisibility(View.VISIBLE);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_ab_other, null);
        moreButton.setImageDrawable(drawable);
        // The fingerprint check runs as a task because it may initialize the Samsung library; its
        // result picks the footer icon.
        if (options.fingerPrint) {
            Log.d(LOG_TAG, "options.fingerPrint = " + options.fingerPrint);
            DeviceUtils.executeTask(new FingerprintCheckTask(), (Void[]) null);
        }
    }

    private void showForgotPasswordDialog() {
        Dialog dialog = createForgotPasswordDialog(context);
        dialog.show();
    }

    private void showSuperForgotDialog() {
        Dialog dialog = createSuperForgotDialog(this);
        dialog.show();
    }

    /**
     * Main-thread handler that restarts Samsung identification on MSG_START_FINGERPRINT and shows
     * toasts for code running on worker threads.
     */
    Handler fingerprintHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_START_FINGERPRINT) {
                startFingerprint();
            }
            return false;
        }
    });

    /**
     * A failed fingerprint counts as a wrong attempt with a 30 ms vibration; once the footer is
     * gone nothing happens.
     */
    private void onFingerprintFailed() {
        if (footerView != null) {
            onWrongPassword();
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(30);
            }
        }
    }

    /**
     * Set by a failed, poor-quality or timed-out Samsung identify; onCompleted consumes it to
     * schedule a restart.
     */
    private boolean fingerprintRetry = false;
    /**
     * Keeps startFingerprint from starting a second identify while one runs; onFinished and
     * onCompleted clear it.
     */
    private boolean fingerprintActive = false;
    final static int MSG_START_FINGERPRINT = 1001;

    /**
     * Samsung Pass results: success cancels pending restarts and unlocks, failure and quality
     * errors count as wrong attempts with a 200 ms vibration, and failures and timeouts restart
     * identification 100 ms after onCompleted. Other statuses end without a restart.
     */
    private SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {

        @Override
        public void onFinished(int eventStatus) {
            fingerprintActive = false;
            if (eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS) {
                if (fingerprintHandler.hasMessages(MSG_START_FINGERPRINT)) {
                    fingerprintHandler.removeMessages(MSG_START_FINGERPRINT);
                }
                onUnlockSuccess();
            } else if (eventStatus == SpassFingerprint.STATUS_QUALITY_FAILED ||
                    eventStatus == SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED) {
                fingerprintRetry = true;
                if (footerView != null) {
                    onWrongPassword();
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (v != null) {
                        v.vibrate(200);
                    }
                }
            } else if (eventStatus == SpassFingerprint.STATUS_TIMEOUT_FAILED) {
                fingerprintRetry = true;
            }
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onCompleted() {
            fingerprintActive = false;
            if (fingerprintRetry) {
                fingerprintRetry = false;
                if (fingerprintHandler.hasMessages(MSG_START_FINGERPRINT)) {
                    fingerprintHandler.removeMessages(MSG_START_FINGERPRINT);
                }
                Message msg = fingerprintHandler.obtainMessage();
                msg.what = MSG_START_FINGERPRINT;
                fingerprintHandler.sendMessageDelayed(msg, 100);
            }
        }

        @Override
        public void onReady() {
        }
    };

    /**
     * Initializes Samsung Pass and starts identification only when the feature is enabled and a
     * finger is registered; any exception stores the fingerprint preference as off.
     */
    private void initSamsungFingerprint() {
        try {
            if (spass == null) {
                spass = new Spass();
            }
            spass.initialize(this);
            if (!spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
                return;
            }
            spassFingerprint = new SpassFingerprint(this);
            if (spassFingerprint.hasRegisteredFinger()) {
                startFingerprint();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new PreferenceStore(this).put(R.string.pref_key_finger_print, false).apply();
        }

    }

    /**
     * Explicit broadcast to WidgetStartStopService carrying the on or off update action;
     * onUnlockSuccess sends off after stopping AppLockService.
     */
    private void sendWidgetBroadcast(boolean widgetOn) {
        Intent widgetIntent = new Intent(this, WidgetStartStopService.class);
        widgetIntent.setAction(widgetOn ? WidgetStartStopService.updateOnAction : WidgetStartStopService.updateOffAction);
        sendBroadcast(widgetIntent);
    }

    private Spass spass;
    private SpassFingerprint spassFingerprint;

    /**
     * One signal per listening session: a cancelled signal stays cancelled, so
     * checkFingerprintAvailable replaces it before authenticating again.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * Callback for direct framework authentication; errors go no further than the base class, so
     * after an error the lock waits for another input.
     */
    private final FingerprintManagerCompat.AuthenticationCallback fingerprintCallback = new FingerprintManagerCompat.AuthenticationCallback() {
        @Override
        public void onAuthenticationFailed() {
            try {
                onFingerprintFailed();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult fingerprintResult) {
            onUnlockSuccess();
        }
    };

    /**
     * Called on FingerprintCheckTask's worker thread. With hardware and enrolled fingers it
     * listens directly when this app is the target or DeviceUtils.isAtLeastP() holds, and
     * otherwise starts StartFingerprintActivity, whose result comes back to the local receiver;
     * com.android.systemui gets neither. Without hardware or enrolled fingers the fingerprint
     * preference is stored as off.
     */
    private void checkFingerprintAvailable() {
        try {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(this);
            if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {
                if (cancellationSignal.isCanceled()) {
                    cancellationSignal = new CancellationSignal();
                }
                // Start listening for authentication events
                if (isOwnPackage || DeviceUtils.isAtLeastP()) {
                    fingerprintManager.authenticate(null, 0, cancellationSignal, fingerprintCallback, null);
                } else {
                    if (!"com.android.systemui".equals(targetPackage)) {
                        Intent intent = new Intent(context, StartFingerprintActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                }
            } else {
                new PreferenceStore(this).put(R.string.pref_key_finger_print, false).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys any earlier banner, then creates, loads and resumes a new one, but only once
     * showAdIfNeeded has set adContainer.
     */
    private void reloadAd() {
        if (adManager != null) {
            adManager.pause();
            adManager.destroy();
        }

        if (context != null && adContainer != null) {
            adManager = new BannerAd(context, adContainer);
            adManager.load();
            adManager.resume();
        }
    }

    /**
     * Ads appear only once the stored count "time_show_locker" reaches 10, never for an install
     * with the pro signature, and not while the "dont_show_ads" flag is set; otherwise the
     * container is made visible for reloadAd.
     */
    private void showAdIfNeeded() {
        long count = remoteConfig.getCount("time_show_locker");
        if (count < 10)
            return;
        if (DeviceUtils.hasProSignature(context))
            return;

        if (remoteConfig != null && remoteConfig.getFlag("dont_show_ads")) {

        } else {
            adContainer = (LinearLayout) rootView.findViewById(R.id.lock_ad_container);
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static with a WeakReference so a pending task does not keep a destroyed service alive; it
     * loads the target's icon and name, and for calls the caller's contact, then fills the views
     * on the main thread.
     */
    private static class LoadTargetInfoTask extends AsyncTask<String, Void, Void> {
        public interface LoadCallback {
            void onLoaded();
        }

        private LoadCallback callback;
        private Bitmap contactPhoto;
        private String contactName;
        private ApplicationInfo appInfo;
        private WeakReference<LockService> serviceRef;

        private LoadTargetInfoTask(LockService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Void doInBackground(String... params) {
            LockService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            // params[0] is the target package passed by setupLockView.
            String target = params[0];
            try {
                // Special targets get fixed names and icons: calls use the phone app's icon,
                // widgetswitch the widget icon, and the system UI a string from resources; any
                // other package uses its own label and icon.
                if ("vnnewsolutions.android.imcommingcall".equals(target)) {
                    appInfo = DeviceUtils.getAppInfo("com.android.phone", service);
                    service.appIcon = appInfo.loadIcon(service.getPackageManager());
                    service.appName = service.getResources().getString(R.string.incomming_call);
                } else if ("vnnewsolutions.android.widgetswitch".equals(target)) {
                    service.appIcon = ContextCompat.getDrawable(service, R.drawable.ic_widget_on);
                    service.appName = service.getResources().getString(R.string.application_name);
                } else if ("com.android.systemui".equals(target)) {
                    appInfo = DeviceUtils.getAppInfo(target, service);
                    service.appIcon = appInfo.loadIcon(service.getPackageManager());
                    service.appName = service.getResources().getString(R.string.applist_app_sysui);
                } else {
                    appInfo = DeviceUtils.getAppInfo(target, service);
                    service.appIcon = appInfo.loadIcon(service.getPackageManager());
                    service.appName = appInfo.loadLabel(service.getPackageManager()).toString();
                }
                // For calls the number goes through PhoneLookup: the first match supplies the
                // contact name and, if present, a photo, while no match shows the unknown-number
                // string.
                if (service.isIncomingCall) {
                    final String CONTACT_ID = ContactsContract.PhoneLookup._ID;
                    final String DISPLAY_NAME = ContactsContract.PhoneLookup.DISPLAY_NAME;

                    String[] PROJECTION = new String[]{DISPLAY_NAME, CONTACT_ID};

                    Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(service.callerNumber));
                    Cursor cursor =
                            service.getContentResolver().query(contactUri, PROJECTION, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        String contactId = cursor.getString(cursor.getColumnIndex(CONTACT_ID));
                        contactName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(service.getContentResolver(), uri);
                        if (input != null) {
                            contactPhoto = BitmapFactory.decodeStream(input);
                            input.close();
                        }
                    } else {
                        contactName = service.getResources().getString(R.string.unknow_number);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        public void setCallback(LoadCallback callback) {
            this.callback = callback;
        }


        /**
         * @param result The result of the operation {@link #doInBackground}.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            LockService service = serviceRef.get();
            if (service == null) {
                return;
            }
            try {
                // A contact photo takes the icon's place; otherwise the app icon is set as the
                // icon view's background.
                if (service.isIncomingCall) {
                    service.callerLayout.setVisibility(View.VISIBLE);
                    service.callerNameView.setText(contactName);
                    service.callerNumberView.setText(DeviceUtils.formatPhoneNumber(service.callerNumber));
                    if (contactPhoto != null) {
                        service.appIconView.setImageBitmap(contactPhoto);
                    } else if (service.appIcon != null) {
                        DeviceUtils.setBackgroundCompat(service.appIconView, service.appIcon);
                    }
                } else {
                    if (service.appIcon != null) {
                        DeviceUtils.setBackgroundCompat(service.appIconView, service.appIcon);
                    }
                }

                // The title shows appName only when showAppName is on and is hidden otherwise.
                if (service.options.showAppName) {
                    service.titleView.setVisibility(View.VISIBLE);
                    service.titleView.setText(service.appName);
                } else {
                    service.titleView.setVisibility(View.GONE);
                }

                Animation appearAnim = AnimationUtils.loadAnimation(serviceRef.get(), R.anim.fade_in);
                appearAnim.setDuration(service.options.showAnimMillis);
                appearAnim.setFillEnabled(false);

                if (callback != null)
                    callback.onLoaded();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * MainActivity listens for ACTION_FINISH locally, so leaving the lock with back also closes
     * the app's own screen.
     */
    private void finishMainActivity() {
        if (context == null) {
            return;
        }
        Intent mainIntent = new Intent(MainActivity.ACTION_FINISH);
        LocalBroadcastManager.getInstance(context).sendBroadcast(mainIntent);
    }

    /**
     * Shakes the footer and broadcasts LOCKER_ACCESS_FAIL with the app name and the running count
     * of wrong attempts.
     */
    private void onWrongPassword() {
        shakeView(getApplicationContext(), footerView, 2f, 0);
        Intent failIntent = new Intent("com.vnnewsolutions.intent.action.LOCKER_ACCESS_FAIL");
        failIntent.putExtra("app_name", appName);
        failIntent.putExtra("incorrect_times", ++incorrectCount);
        sendBroadcast(failIntent);
    }

    /**
     * Sent first on every path through onUnlockSuccess, before any target-specific handling.
     */
    private void sendSuccessBroadcast() {
        Intent successIntent = new Intent("com.vnnewsolutions.intent.action.LOCKER_ACCESS_SUCCESS");
        sendBroadcast(successIntent);
    }

    /**
     * Chooses the fingerprint backend off the main thread and returns 1 when the footer should not
     * show the fingerprint icon: non-Samsung devices on API 22 or lower, and com.android.systemui
     * on the framework path. Samsung devices on API 23 and up with hardware use the framework;
     * other Samsung devices use Samsung Pass and return 0.
     */
    private class FingerprintCheckTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            if (Build.BRAND.toLowerCase().equals("samsung")) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(context);
                    if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                        checkFingerprintAvailable();
                        if ("com.android.systemui".equals(targetPackage)) {
                            return 1;
                        }
                        return 0;
                    }
                }
                Log.d(LOG_TAG, "Using Samsung fingerprint library. ");
                initSamsungFingerprint();
                return 0;
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                checkFingerprintAvailable();
                if ("com.android.systemui".equals(targetPackage)) {
                    return 1;
                }
                return 0;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                if (result == 1) {
                    updateFooter(false);
                } else {
                    updateFooter(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Start fingerPrint method
     */
    private void startFingerprint() {
        // Starts one Samsung identify at a time. SpassInvalidStateException shows a toast through
        // the main-thread handler; IllegalStateException cancels the current identify and retries
        // one second later through MSG_START_FINGERPRINT.
        if (fingerprintActive) {
            return;
        }
        if (spassFingerprint == null || identifyListener == null) {
            return;
        }
        try {
            // Marked active before the call so a restart message arriving meanwhile does not start
            // a second identify.
            fingerprintActive = true;
            spassFingerprint.startIdentify(identifyListener);
        } catch (SpassInvalidStateException e) {
            e.printStackTrace();
            // startFingerprint may run on FingerprintCheckTask's worker thread, so the toast goes
            // through the handler created on the main thread.
            fingerprintHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.finger_print_message_max_try_time, Toast.LENGTH_LONG).show();
                }
            });
        } catch (IllegalStateException e) {
            try {
                spassFingerprint.cancelIdentify();
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
            if (fingerprintHandler.hasMessages(MSG_START_FINGERPRINT)) {
                fingerprintHandler.removeMessages(MSG_START_FINGERPRINT);
            }
            Message msg = fingerprintHandler.obtainMessage();
            msg.what = MSG_START_FINGERPRINT;
            fingerprintHandler.sendMessageDelayed(msg, 1000);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the email-recovery dialog: the send button mails a reset code to the stored address,
     * and the code field is checked by PositiveClickListener, wired in through DialogShowListener
     * when the dialog shows. Null button listeners are passed here so the real ones can replace
     * the default click handling.
     */
    private Dialog createForgotPasswordDialog(final Context context) {
        final PreferenceStore prefs = new PreferenceStore(context);
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(context,
                R.style.DialogLockScreen);
        final AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        builder.setPositiveButton(R.string.okay, null);
        builder.setNegativeButton(R.string.cancel, null);
        View dialogView = inflater.inflate(R.layout.dialog_auth_email, null);
        builder.setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.tv_title)).setText(R.string.dialog_title_forgot_password);
        ((TextView) dialogView.findViewById(R.id.txtSupport))
                .setText(String.format(context.getResources().getString(R.string.any_question_contact_us_s),
                        context.getResources().getString(R.string.application_email)));

        final TextView emailView = dialogView.findViewById(R.id.tv_email);
        String email = prefs.getString(R.string.pref_key_authetication_email);
        // Captured once at creation; PositiveClickListener accepts either this code or the mailed
        // reset code read at click time.
        final String recoveryCode = prefs.getString(R.string.pref_key_recovery_code);
        final Button sendButton = dialogView.findViewById(R.id.btn_send_mail);
        // True means the next send generates a fresh reset code; false means one was already sent,
        // so the code entry step is shown at once.
        final boolean createNewCode = prefs.getBoolean(R.string.pref_key_is_create_new_reset_code,
                R.bool.pref_def_is_create_new_reset_code);
        final LinearLayout step2Layout = dialogView.findViewById(R.id.layoutStep2);
        if (!createNewCode) {
            step2Layout.setVisibility(View.VISIBLE);
        }
        final String authEmail = email;
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);

                    // the active network may be null
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    if (netInfo == null) {
                        if (sendButton != null) {
                            sendButton.setText(R.string.network_is_not_avaiable);
                        }
                    } else if (netInfo.isConnected()) {
                        String recoveryCode = null;
                        // A new code is stored and the flag cleared before sending, so a retry
                        // after a failed send resends the same code rather than a new one.
                        if (createNewCode) {
                            recoveryCode = PreferenceStore.generateRecoveryCode(context);
                            prefs.put(R.string.pref_key_reset_code, recoveryCode).apply();
                            prefs.put(R.string.pref_key_is_create_new_reset_code, false).apply();
                        } else {
                            recoveryCode = prefs.getString(R.string.pref_key_reset_code);
                        }
                        // The result listener is attached right after send(); it updates the
                        // button for both success and failure.
                        emailSender = new RecoveryEmailSender(context, authEmail, recoveryCode);
                        emailSender.send();
                        emailSender.setListener(new RecoveryEmailSender.SendListener() {
                            @Override
                            public void onResult(int result) {
                                try {
                                    // Result 1 is success: the button is disabled with a sent
                                    // message and the code entry step appears; any other result
                                    // re-enables the button for a retry.
                                    if (result == 1) {
                                        emailSentCount++;
                                        if (emailSentCount >= 1) {
                                            sendButton.setText(LockService.this.context.getResources().getString(R.string.an_email_sent));
                                            sendButton.setEnabled(false);
                                            if (step2Layout != null) {
                                                step2Layout.setVisibility(View.VISIBLE);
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

                        // The button shows the sending state and stays disabled until the result
                        // listener updates it.
                        sendButton.setText(context.getResources().getString(R.string.sending));
                        sendButton.setEnabled(false);
                    } else {
                        if (sendButton != null) {
                            sendButton.setText(R.string.network_is_not_avaiable);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Masks all but the first character and the character before "@", and only when "@" is
        // past index 2: "abcdef@host" becomes "a****f@host", while "ab@host" shows unchanged.
        if (email != null) {
            try {
                char[] emailCharArr = email.toCharArray();
                int emailPosition = email.indexOf("@");
                if (emailPosition > 2) {
                    for (int i = 1; i < emailPosition - 1; i++) {
                        emailCharArr[i] = '*';
                    }
                    email = String.valueOf(emailCharArr);
                }
                emailView.setText(email);
            } catch (Exception e) {
                e.printStackTrace();
                emailView.setText("");
            }

        } else {
            emailView.setText("");
            // Without a stored address the send button stays disabled.
            sendButton.setEnabled(false);
        }
        final EditText authNumberText = dialogView.findViewById(R.id.et_auth_number);
        final AlertDialog dialog = builder.create();
        try {
            // The dialog belongs to a service, so its window needs a system type; a failure is
            // only logged and the dialog is still returned.
            dialog.getWindow().setType(getWindowType());
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        // The listener receives the code field, the captured recovery code and the same prefs so
        // PositiveClickListener can compare codes and reset the flag.
        dialog.setOnShowListener(new DialogShowListener(this, dialog, authNumberText, recoveryCode, prefs, context));
        return dialog;
    }


    /**
     * Shows the device's ANDROID_ID and compares the entered code with the stored recovery code. A
     * wrong code shakes the field. A match dismisses the dialog, hides the lock for the current
     * target and opens ChangePasswordActivity with the current settings.
     */
    private Dialog createSuperForgotDialog(final Context context) {
        final PreferenceStore prefs = new PreferenceStore(context);
        String androidID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        final String recoveryCode = prefs.getString(R.string.pref_key_recovery_code);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_super_auth, null);
        builder.setView(dialogView);

        ((TextView) dialogView.findViewById(R.id.tv_title)).setText(R.string.dialog_title_super_forgot_password);
        ((TextView) dialogView.findViewById(R.id.tv_android_id)).setText("Android ID: " + androidID);
        final EditText authNumberText = dialogView.findViewById(R.id.et_super_auth_number);
        final AlertDialog dialog = builder.create();
        try {
            dialog.getWindow().setType(getWindowType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(true);

        Button cancelButton = dialogView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button okayButton = dialogView.findViewById(R.id.btn_okay);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null stored recovery code makes OK do nothing; only an exact string match with
                // it counts.
                if (authNumberText.getText() != null && recoveryCode != null) {
                    if (!authNumberText.getText().toString().equals(recoveryCode)) {
                        shakeView(context, authNumberText, 2f, 0);
                    } else {
                        dialog.dismiss();
                        // The hide goes out as a start command, so it passes the same HIDE
                        // ordering and target checks as any other.
                        sendHideCommand(context, targetPackage);
                        Intent passwordIntent = new Intent(context, ChangePasswordActivity.class);
                        passwordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        LockSettings settings = new LockSettings(context);
                        passwordIntent.putExtra(EXTRA_OPTIONS, settings);
                        context.startActivity(passwordIntent);
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * SHOW intent: it carries no action, only the target, so onStartCommand treats it as a show.
     */
    public static Intent getLockIntent(Context context, String packageName) {
        Intent intent = new Intent(context, LockService.class);
        intent.putExtra(EXTRA_TARGET_PACKAGE, packageName);
        return intent;
    }

    /**
     * Sends the force-hide action through startForegroundService, which relies on onCreate calling
     * startForeground on API 26 and up.
     */
    public static void sendForceHide(Context context, boolean myPackage) {
        Intent forceIntent = new Intent(context, LockService.class);
        forceIntent.setAction(ACTION_FORCE_HIDE);
        forceIntent.putExtra(EXTRA_IS_MY_PACKAGE, myPackage);
        ContextCompat.startForegroundService(context, forceIntent);
    }

    /**
     * Stamps the send time so onStartCommand can drop this HIDE if a later one was already
     * handled.
     */
    public static void sendHideCommand(Context context, String packageName) {
        Intent hideIntent = new Intent(context, LockService.class);
        hideIntent.setAction(ACTION_HIDE);
        hideIntent.putExtra(EXTRA_TIME, System.currentTimeMillis());
        hideIntent.putExtra(EXTRA_TARGET_PACKAGE, packageName);
        ContextCompat.startForegroundService(context, hideIntent);
    }

    /**
     * Starts or re-triggers the lock for packageName as a SHOW command.
     */
    public static void startLock(Context context, String packageName) {
        ContextCompat.startForegroundService(context, getLockIntent(context, packageName));
    }


    /**
     * Animation listener which does nothing.
     */
    public static abstract class AnimationAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Shakes by chained 50 ms animations of translationX, each starting where the previous ended:
     * count 0 moves to +magnitude dp, counts 1 to 5 alternate between −magnitude and +magnitude,
     * and the call with count 6 clears the animation and ends the chain, so one shake is six
     * steps.
     */
    @SuppressLint("NewApi")
    public void shakeView(Context context, final TextView textView,
                          final float movementMagnitude, final int currentCount) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        if (currentCount == 6) {
            textView.clearAnimation();
            return;
        }

        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(textView, "translationX", DeviceUtils.dpToPx(movementMagnitude, context)));
        set.setDuration(50);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                shakeView(context, textView, (currentCount == 5 ? 0
                                : -movementMagnitude), currentCount + 1);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        set.start();
    }

    /**
     * Overlay lifecycle: HIDDEN, then SHOWING, SHOWN, HIDING and back to HIDDEN; a SHOW during
     * HIDING or a hide during SHOWING cancels the running animation.
     */
    private static enum ViewState {
        SHOWING,
        SHOWN,
        HIDING,
        HIDDEN;
    }

}

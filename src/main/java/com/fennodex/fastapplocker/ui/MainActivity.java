/*
 * Hosts the main screen of the app locker: a navigation drawer that swaps fragments into one
 * container, a status line in the drawer header, and a stack of tappable notices asking the user
 * to turn the lock service on or grant overlay or usage-access rights. Start-up goes through
 * password setup and the lock screen before the UI is built, and the static
 * shouldCheckLockOnResume flag together with onResume decides when the lock screen is shown again.
 * Turning the service on or off writes the lock-status preference, starts or stops AppLockService
 * and broadcasts the new state to the widget service. Results from other screens are passed on to
 * every attached fragment.
 */
package com.fennodex.fastapplocker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ads.StubIntegerTask;
import ads.StubIntegerTaskAlt;
import app.lock.applist.AppItem;
import app.lock.applist.AppListAdapter;
import app.util.DeviceAdminUtil;
import app.util.DeviceUtils;
import app.util.PreferenceStore;
import app.core.storage.FlagStore;
import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.lock.LockServiceActivity;
import com.fennodex.fastapplocker.lock.LockSettings;
import com.fennodex.fastapplocker.receivers.DeviceAdminDemoReceiver;
import com.fennodex.fastapplocker.receivers.WidgetStartStopService;
import com.google.android.material.navigation.NavigationView;
import com.vnsolutions.fastappslocker.R;

import java.util.List;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements SettingsFragment.NavigationListener {

    private static final String TAG = MainActivity.class.getName();
    /**
     * Prefix for the action and extra names below; each is the fully qualified class name followed
     * directly by a suffix, with no separator.
     */
    public static final String PREFIX = MainActivity.class.getName();

    public static String ACTION_FINISH = PREFIX + "action_finish";
    public static String EXTRA_SHOW_LOCK_SCREEN = PREFIX + "show_lock_screen";
    public static String EXTRA_GRANT_PERMISSION_MODE = PREFIX + "extra_grant_permission_mode";
    public static String EXTRA_IS_FIRST_TIME = PREFIX + "is_first_time";
    /**
     * Passed to startActivityForResult when the lock screen is opened; onActivityResult does not
     * test for this code.
     */
    public static int REQUEST_CODE_LOCK_SCREEN = 701;

    /**
     * Shared across instances because it is static; onResume checks it and then sets it back to
     * true, while onActivityResult and onRequestPermissionsResult clear it so that coming back
     * from a permission screen or a started activity does not open the lock screen again.
     */
    public static boolean shouldCheckLockOnResume = true;
    /**
     * Set from EXTRA_IS_FIRST_TIME in onCreate and cleared in onPause, so the first-run skip of
     * the lock screen lasts only until the activity is paused.
     */
    public static boolean isFirstTime = false;
    /**
     * Number of times the main screen has been opened, read back from the persistent counter in
     * onCreate; it picks the openings that show the rate dialog.
     */
    private long openMainCount = 0;
    /**
     * The three "shown" flags record whether the matching notice view is currently in
     * noticeContainer, so that show and hide calls never add a view twice or remove one that is
     * not there.
     */
    private boolean serviceOffNoticeShown = false;
    private boolean drawingOverNoticeShown = false;
    private boolean usageStatsNoticeShown = false;
    /**
     * Grant mode taken from the last new intent, or -1 when the extra is absent.
     */
    public int currentGrantMode = -1;

    private Fragment currentFragment;
    private AppListFragment appLockFragment;
    private TextView serviceStatusView;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private androidx.appcompat.app.ActionBar actionBar;
    private NavigationView navigationView;
    private Context context;
    private IntentFilter receiverFilter;

    private LinearLayout serviceOffNotice;
    private LinearLayout drawingOverAppsNotice;
    private LinearLayout usageStatsNotice;
    private AlertDialog rateDialog;
    private StubIntegerTask firstPermissionWatcher;
    private StubIntegerTaskAlt secondPermissionWatcher;
    private BroadcastReceiver finishReceiver;
    private PreferenceStore preferences;
    private FlagStore statistics;
    /**
     * Time the store page was opened from the rate dialog, in epoch milliseconds; onActivityResult
     * measures how long the user stayed away from this value.
     */
    private long storeOpenedAt;
    /**
     * Parent layout that the notice views are added to and removed from at run time.
     */
    private LinearLayout noticeContainer;

    /**
     * Finishes the activity when ACTION_FINISH arrives; the service started and stopped actions in
     * the same filter reach it but cause nothing.
     */
    private class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (ACTION_FINISH.equals(intent.getAction())) {
                finish();
                return;
            }
        }
    }


    /**
     * Shows the service-off notice when the lock-status preference is false and a password already
     * exists; when the service is on, it removes the notice.
     */
    private void updateLockNotice() {
        if (!preferences.getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status)) {
            PreferenceStore pref = new PreferenceStore(this);
            boolean needsPasswordSetup = pref.needsPasswordSetup();
            if (!needsPasswordSetup && !serviceOffNoticeShown) {
                showServiceOffNotice();
            }
        } else {
            hideServiceOffNotice();
        }
    }

    /**
     * Before Lollipop there is no usage-access permission, so the method returns. The notice is
     * only handled when DeviceUtils reports the legacy usage-access check as applicable.
     */
    private void updateUsageStatsNotice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (!DeviceUtils.hasUsageAccessLegacy(context)) {
            return;
        }

        boolean hasPermission = DeviceUtils.hasUsageStatsPermission(context);
        if (hasPermission) {
            hideUsageStatsNotice();
        } else {
            // No notice is shown during first setup, so new users are not asked for usage access
            // before choosing a password.
            boolean needsPasswordSetup = new PreferenceStore(this).needsPasswordSetup();
            if (!needsPasswordSetup) {
                showUsageStatsNotice();
            }

        }
    }

    /**
     * Does nothing until a password exists. Otherwise it opens LockServiceActivity in a cleared
     * new task, naming this package as the target, and finishes this activity so it cannot be seen
     * behind the lock screen.
     */
    private void launchLockScreen(boolean fromBackground) {
        if (!preferences.needsPasswordSetup()) {
            Intent intent = new Intent(context, LockServiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(LockService.EXTRA_TARGET_PACKAGE, getPackageName());
            intent.putExtra(LockService.EXTRA_OPEN_MAIN, true);
            startActivityForResult(intent, REQUEST_CODE_LOCK_SCREEN);
            // Passing 0, 0 turns off the transition animation, so the switch to the lock screen is
            // not animated.
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Maps a grant mode to its "granted" message; any mode other than the overlay and usage-access
     * types gives an empty string and no toast.
     */
    private void showPermissionGrantedToast(int grantMode) {
        final String permissionMsg;
        if (grantMode == AppListFragment.OVERLAY_TYPE) {
            permissionMsg=getResources().getString(R.string.drawing_over_other_apps_granted);
        } else if (grantMode == AppListFragment.USAGE_ACCESS_TYPE) {
            permissionMsg = getResources().getString(R.string.usage_stats_granted);
        }else{
            permissionMsg = "";
        }
        if (!TextUtils.isEmpty(permissionMsg)) {
            Log.d("Minh","Toast permission = "+permissionMsg);
            Toast.makeText(this, permissionMsg, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Broadcasts to WidgetStartStopService with the on or the off action, depending on the new
     * service state.
     */
    private void sendWidgetStartStop(boolean started) {
        Intent intent = new Intent(context, WidgetStartStopService.class);
        intent.setAction(started ? WidgetStartStopService.updateOnAction : WidgetStartStopService.updateOffAction);
        context.sendBroadcast(intent);
    }

    /**
     * Inflates the shared notice layout, sets the overlay text and adds it to noticeContainer.
     * Tapping it asks the app list fragment to open the overlay settings, and does nothing if that
     * fragment is not set.
     */
    private void showDrawingOverNotice() {
        if (!drawingOverNoticeShown) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            drawingOverAppsNotice = (LinearLayout) layoutInflater.inflate(R.layout.view_ask_user_enable_anything, null);
            TextView noticeMessage = drawingOverAppsNotice.findViewById(
                    R.id.txt_notice);
            noticeMessage.setText(R.string.service_drawing_over_other_apps);
            drawingOverAppsNotice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appLockFragment != null) {
                        appLockFragment.openOverlaySettings(0);
                    }
                }
            });
            noticeContainer.addView(drawingOverAppsNotice);
            drawingOverNoticeShown = true;
        }

    }

    /**
     * Tapping this notice removes it, then toggles the service and updates the drawer status line
     * with the result.
     */
    private void showServiceOffNotice() {
        if (!serviceOffNoticeShown) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            serviceOffNotice = (LinearLayout) layoutInflater.inflate(R.layout.view_ask_user_enable_anything, null);
            TextView noticeMessage = serviceOffNotice.findViewById(
                    R.id.txt_notice);
            noticeMessage.setText(R.string.service_notice_off);
            serviceOffNotice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideServiceOffNotice();
                    setServiceStatusText(switchLockService());
                }
            });
            noticeContainer.addView(serviceOffNotice);
            serviceOffNoticeShown = true;
        }
    }

    /**
     * Guards against duplicates and re-checks the permission and password state itself, because it
     * can be reached by a path other than updateUsageStatsNotice.
     */
    private void showUsageStatsNotice() {
        if (usageStatsNoticeShown) {
            return;
        }
        if (DeviceUtils.hasUsageStatsPermission(context)) {
            return;
        }
        PreferenceStore pref = new PreferenceStore(this);
        boolean needsPasswordSetup = pref.needsPasswordSetup();
        if (needsPasswordSetup || usageStatsNoticeShown) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        usageStatsNotice = (LinearLayout) layoutInflater.inflate(R.layout.view_ask_user_enable_anything, null);
        TextView noticeMessage = usageStatsNotice.findViewById(
                R.id.txt_notice);
        noticeMessage.setText(R.string.service_notice_usage_stats_turn_off);
        usageStatsNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appLockFragment != null) {
                    appLockFragment.openUsageAccessSettings(0);
                }
            }
        });
        noticeContainer.addView(usageStatsNotice);
        usageStatsNoticeShown = true;
    }


    /**
     * Creates a recovery code only when none is stored, so an existing code is never replaced;
     * apply() saves it asynchronously.
     */
    private void ensureRecoveryCode() {
        PreferenceStore pref = new PreferenceStore(this);
        String code = pref.getString(R.string.pref_key_recovery_code);
        if  (code == null) {
            code = PreferenceStore.generateRecoveryCode(this);
            pref.put(R.string.pref_key_recovery_code, code).apply();
        }
    }

    /**
     * The hide methods remove a notice only when it is both flagged as shown and has been
     * inflated; otherwise nothing happens.
     */
    private void hideDrawingOverNotice() {
        if (drawingOverNoticeShown && drawingOverAppsNotice != null) {
            noticeContainer.removeView(drawingOverAppsNotice);
            drawingOverNoticeShown = false;
        }
    }

    private void hideServiceOffNotice() {
        if (serviceOffNoticeShown && serviceOffNotice != null) {
            noticeContainer.removeView(serviceOffNotice);
            serviceOffNoticeShown = false;
        }
    }

    private void hideUsageStatsNotice() {
        if (usageStatsNoticeShown && usageStatsNotice != null) {
            noticeContainer.removeView(usageStatsNotice);
            usageStatsNoticeShown = false;
        }
    }

    /**
     * Same pattern as the other notices: when overlays are not allowed, show the notice unless
     * password setup is pending; when they are allowed, remove it.
     */
    private void updatePermissionNotices() {
        boolean canDraw = DeviceUtils.canDrawOverlays(this);
        if (!canDraw) {
            PreferenceStore pref = new PreferenceStore(this);
            boolean needsPasswordSetup = pref.needsPasswordSetup();
            if (!needsPasswordSetup) {
                showDrawingOverNotice();
            }
        } else {
            hideDrawingOverNotice();
        }

    }

    /**
     * Flips the lock-status preference and returns the new state. Switching off always works.
     * Switching on first requires a password, so if setup has to be launched it returns false and
     * leaves the preference and service unchanged.
     */
    public boolean switchLockService() {
        boolean setServiceOn;
        if (
        preferences.getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status)
        ) {
            preferences.put(R.string.pref_key_lock_status, false).apply();
            // The preference is written before the service is stopped or started, so the service
            // and the widget see the new value.
            AppLockService.stopWith(this, AppLockService.class);
            Toast.makeText(this, getResources().getString(R.string.service_stopped), Toast.LENGTH_SHORT).show();
            sendWidgetStartStop(false);
            setServiceOn = false;
        } else {
            if (launchPasswordSetupIfNeeded()) {
                return false;
            }
            preferences.put(R.string.pref_key_lock_status, true).apply();
            AppLockService.startWith(this, AppLockService.class);
            Toast.makeText(this, getResources().getString(R.string.application_name)+" "+getResources().getString(R.string.service_started), Toast.LENGTH_SHORT).show();
            sendWidgetStartStop(true);
            setServiceOn = true;
        }
        return setServiceOn;
    }
    /**
     * Updates the drawer header text to the enabled or disabled string for the given state.
     */
    public void setServiceStatusText(boolean status)
    {
        if (status)
            serviceStatusView.setText(R.string.applock_is_enable);
        else
            serviceStatusView.setText(R.string.applock_is_disable);
    }
    @Override
    public boolean toggleLockService()
    {
        boolean flag = switchLockService();
        setServiceStatusText(flag);
        return flag;
    }
    /**
     * Builds the rate dialog from the dialog_rate layout. The positive button counts presses and
     * opens the store page only when an activity can handle the view intent, recording the time so
     * onActivityResult can judge whether the user stayed long enough to rate.
     */
    public AlertDialog createRateDialog(final Activity activity) {
        AlertDialog.Builder builderAlert = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewDialog = inflater.inflate(R.layout.dialog_rate, null);
        builderAlert.setView(viewDialog);

        TextView txtTitle = viewDialog.findViewById(R.id.tv_title);
        txtTitle.setText(R.string.love_fast_apps_locker);
        TextView txtMessage = viewDialog.findViewById(R.id.tv_android_id);
        txtMessage.setText(R.string.rate_us_to_make_the_app_better);

        AlertDialog alert = builderAlert.create();
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builderAlert.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Pressing the button repeatedly also marks the app as rated: once the
                    // returned press count goes above 5, for example on the sixth press, the
                    // dialog stops being offered.
                    if (statistics.incrementCount("press_rate_button") > 5) {
                        statistics.putFlag("main_rated", true);
                    }

                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                    // Request code 666 is matched in onActivityResult to measure how long the
                    // store page was open.
                    if (activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() >= 1 ) {
                        activity.startActivityForResult(intent, 666);
                        storeOpenedAt = System.currentTimeMillis();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        builderAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // The dialog returned here is built after the buttons are added, so it is the one that has
        // them.
        return builderAlert.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("MainActivity", "onActivityResult");
        // Returning from any activity counts as staying inside the app, so the next onResume does
        // not show the lock screen.
        shouldCheckLockOnResume = false;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
                // Results are passed to every attached fragment; an exception from one is printed
                // and does not stop the others.
                for (Fragment frag : fragments) {
                    try {
                        frag.onActivityResult(requestCode, resultCode, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
        if (requestCode == 666) {
            long currentTime = System.currentTimeMillis();
            long minRateTimeMs = 7 * 1000;
            // A visit counts as a rating only if more than 7000 ms passed since the store opened.
            // For example, coming back 9 s later sets main_rated, while coming back after 3 s
            // shows a reminder toast instead.
            boolean rated = currentTime - storeOpenedAt > minRateTimeMs;
            if (rated) {
                statistics.putFlag("main_rated", true);
            } else {
                Toast.makeText(context, R.string.please_take_a_moment_to_rate_this_app, Toast.LENGTH_SHORT).show();
            }
    }

    }

    /**
     * Back first collapses the app list search if it is open, then opens the drawer if it is
     * closed, and only finishes the activity when the drawer is already open or absent.
     */
    @Override
    public void onBackPressed() {
        if (appLockFragment != null) {
            if (appLockFragment.collapseSearch()) {
                return;
            }
        }
        if (drawerLayout!=null)
        if (!drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.openDrawer(Gravity.START);
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // context and preferences must be set before launchPasswordSetupIfNeeded, which uses both.
        context = this;
        preferences = new PreferenceStore(this);
        final boolean launchedPasswordSetup = launchPasswordSetupIfNeeded();
        // With no password yet, setup is started and this activity ends before any view or
        // receiver is set up.
        if (launchedPasswordSetup) {
            finish();
            return;
        }

        // The receiver and filter are only built here; registration happens in onResume and
        // removal in onPause.
        finishReceiver = new FinishReceiver();
        receiverFilter = new IntentFilter();
        receiverFilter.addCategory("com.fennodex.fastapplocker.intent.category.service_start_stop_event");
        receiverFilter.addAction("com.fennodex.fastapplocker.intent.action.service_started");
        receiverFilter.addAction("com.fennodex.fastapplocker.intent.action.service_stopped");
        receiverFilter.addAction(ACTION_FINISH);


        noticeContainer = findViewById(R.id.linerLayout_tab_and_notice);

        statistics = new FlagStore(this);
        // Every creation increments the stored open counter; the value returned drives the rate
        // dialog schedule below.
        openMainCount = statistics.incrementCount("open_main");

        ensureRecoveryCode();
        Intent intent = getIntent();

        if (intent != null) {
            isFirstTime = intent.getBooleanExtra(EXTRA_IS_FIRST_TIME, false);
            // by default, true
            shouldCheckLockOnResume = intent.getBooleanExtra(EXTRA_SHOW_LOCK_SCREEN, true);
        }


        // On a normal launch the lock screen replaces this activity at once and the rest of
        // onCreate is skipped; on first run the UI is built without locking. Clearing the flag
        // keeps onResume from launching the lock screen a second time.
        if (shouldCheckLockOnResume) {
            if (!isFirstTime) {
                launchLockScreen(false);
                shouldCheckLockOnResume = false;
                return;
            }
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(MainActivity.this, R.color.locker_head_text_color));


        // Any Throwable from setting the action bar is swallowed, and the code goes on to use
        // getSupportActionBar.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable e) {
        }

        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.nav_apps);

        // A fresh start adds a new app list fragment. After re-creation the fragment manager
        // restores it, so only the reference is recovered, and only when the container holds an
        // AppListFragment.
        if (savedInstanceState == null) {
            appLockFragment = new AppListFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.container, appLockFragment);
            ft.commit();
        } else if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof AppListFragment) {
            appLockFragment = (AppListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        navigationView = findViewById(R.id.navigation_view);
        // Each drawer item makes a new fragment, sets the matching title, closes the drawer and
        // checks the item; the fragment then replaces the container contents. Unknown items return
        // true without changing anything.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                switch (menuItem.getItemId()) {
                    case R.id.action_app_lock:
                        // Reassigning appLockFragment points notices and onNewIntent at the app
                        // list that is now shown.
                        currentFragment = appLockFragment = new AppListFragment();
                        actionBar.setTitle(R.string.nav_apps);
                        drawerLayout.closeDrawers();
                        menuItem.setChecked(true);
                        break;
                    case R.id.action_change_lock:
                        currentFragment = new PasswordStyleFragment();
                        actionBar.setTitle(R.string.str_choose_lock_type);
                        drawerLayout.closeDrawers();
                        menuItem.setChecked(true);
                        break;
                    case R.id.action_settings:
                        currentFragment = new SettingsFragment();
                        actionBar.setTitle(R.string.fragment_title_settings);
                        drawerLayout.closeDrawers();
                        menuItem.setChecked(true);
                        break;
                    case R.id.action_lock_screen:
                        currentFragment = new LockSettingsFragment();
                        actionBar.setTitle(R.string.str_lock_setting);
                        drawerLayout.closeDrawers();
                        menuItem.setChecked(true);
                        break;
                    case R.id.action_change_background:
                        currentFragment = new ChangeBackgroundFragment();
                        actionBar.setTitle(R.string.title_activity_change_background);
                        drawerLayout.closeDrawers();
                        menuItem.setChecked(true);
                        break;
                    case R.id.action_about:
                        currentFragment = new MoreFragment();
                        actionBar.setTitle(R.string.str_about);
                        drawerLayout.closeDrawers();
                        menuItem.setChecked(true);
                        break;
                    default:
                        return true;
                }
                // The replace is committed only while the activity is not finishing; the item is
                // reported as handled either way.
                if (!isFinishing()) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.container, currentFragment);
                    transaction.commit();
                    return true;
                }
                return true;
            }
        });

        // The status text lives in the first header view of the navigation drawer.
        serviceStatusView = navigationView.getHeaderView(0).findViewById(R.id.username);

        drawerLayout = findViewById(R.id.drawer);

        // Links the drawer to the toolbar's navigation button; syncState below sets the button to
        // match the drawer's current state.
        androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.any_question_contact_us_s, R.string.any_question_contact_us_s) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // Starts the lock service when the preference says it should run and a password exists, so
        // the service is running after a restart of the app.
        if (preferences.getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status)) {
            if (!preferences.needsPasswordSetup()) {
                AppLockService.startWith(context, AppLockService.class);
            }
        }



        if (!DeviceUtils.hasProSignature(this)) {
            if (openMainCount > 20) {
                long nextAdsShows = statistics.getCount("times_show_next_ads");
                boolean shouldShowAds = nextAdsShows > 0;
            }
        }

        checkDeviceAdmin();

        Log.d(TAG, "onCreate");
        if (statistics != null) {
            if (!statistics.getFlag("main_rated")) {
                // The rate dialog appears only on these exact open counts and only while
                // main_rated is unset. For example, the 5th opening shows it, the 6th to 9th do
                // not, and after the 35th it never appears again.
                if (openMainCount == 5
                        || openMainCount == 10
                        || openMainCount == 11
                        || openMainCount == 13
                        || openMainCount == 14
                        || openMainCount == 16
                        || openMainCount == 17
                        || openMainCount == 19
                        || openMainCount == 22
                        || openMainCount == 23
                        || openMainCount == 25
                        || openMainCount == 29
                        || openMainCount == 34
                        || openMainCount == 35
                ) {
                    rateDialog = createRateDialog((Activity) context);
                    rateDialog.show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.v("MainActivity", "onDestroy");
        // Dismissing the dialog before destruction stops its window from outliving the activity.
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Handles re-delivery to the running activity: it re-reads the lock-screen extra, records a
     * view intent in preferences, and when a grant mode is present goes through the permission
     * follow-up below.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("MainActivity", "onNewIntent");
        super.onNewIntent(intent);
        shouldCheckLockOnResume = intent.getBooleanExtra(EXTRA_SHOW_LOCK_SCREEN, true);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        if (preferences != null) {
            preferences.put(R.string.pref_key_browser_launch_had_tried, true).apply();
        }
    }
        currentGrantMode = intent.getIntExtra(EXTRA_GRANT_PERMISSION_MODE, -1);
        // Only acts when a grant mode was supplied and the app list fragment exists. For any mode
        // other than 0, the overlay right is checked first and then usage access; the first one
        // missing shows its dialog and stops here.
        if (currentGrantMode >= 0) {
            Log.d("Minh","currentModeGrantPermission = "+currentGrantMode);
            if (appLockFragment!=null) {
                showPermissionGrantedToast(currentGrantMode);
                if (currentGrantMode!=0) {
                    // The overlay check runs only on systems where DeviceUtils says an overlay
                    // permission is required.
                    if (DeviceUtils.isOverlayPermissionRequired())
                    if (!DeviceUtils.canDrawOverlays(this)) {
                        Dialog dialog = appLockFragment.getAdapter().createUsagePermissionDialog(this, -1);
                        dialog.show();
                        return;
                    }
                }
                if (currentGrantMode!=0) {
                    if (!DeviceUtils.hasUsageStatsPermission(this)) {
                        AppListAdapter appAdapter = appLockFragment.getAdapter();
                        if (appAdapter != null) {
                            Dialog dialog = appAdapter.createPermissionDialog(this, -1);
                            dialog.show();
                        }
                        return;
                    }
                }
                // With both rights in place, the system settings package is locked and the item
                // selected in the adapter, if any, is saved as locked and redrawn; any exception
                // is printed and ignored.
                try {
                    appLockFragment.lockPackage("com.android.settings");
                    AppListAdapter adapter = appLockFragment.getAdapter();
                    AppItem selectingItem = adapter.getSelectedItem();
                    if (selectingItem != null) {
                        Log.d("Minh","call lock setting package = "+selectingItem.packageName);
                        adapter.saveLockState(true, selectingItem.packageName);
                        adapter.saveChanges();
                        selectingItem.locked = true;
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing isFirstTime here means the first-run exemption from the lock screen ends once
        // the user leaves the screen.
        isFirstTime = false;
        Log.d("MainActivity", "onPause");
        // Unregistering in onPause pairs with the registration in onResume, so ACTION_FINISH is
        // handled only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        // Each watcher still held gets stubAction called once and is then dropped, so a later
        // pause does not call it again.
        if (firstPermissionWatcher != null) {
            firstPermissionWatcher.stubAction();
            firstPermissionWatcher = null;
        }
        if (secondPermissionWatcher != null) {
            secondPermissionWatcher.stubAction();
            secondPermissionWatcher = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("MainActivity", "onRequestPermissionsResult");
        // Like onActivityResult, a permission dialog result stops the next onResume from showing
        // the lock screen, and the result is passed to every fragment.
        shouldCheckLockOnResume = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment frag : fragments) {
                try {
                    frag.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MainActivity", "onResume");
        // The notices are refreshed on every resume, so granting a right in system settings and
        // coming back removes its notice.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, receiverFilter);
        updateLockNotice();
        updateUsageStatsNotice();
        updatePermissionNotices();

        // The lock screen opens on resume unless a result callback just cleared the flag or this
        // is the first run; the flag is then set back to true so later resumes lock again.
        if (shouldCheckLockOnResume) {
            if (!isFirstTime) {
                launchLockScreen(false);
            }
        }
        shouldCheckLockOnResume = true;
    }
    @Override
    public void setTitle(CharSequence aTitle)
    {
        super.setTitle(aTitle);
    }
    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivity", "onStop");
        // Called on every stop of this activity, passing true to LockService.sendForceHide.
        LockService.sendForceHide(context, true);
    }


    /**
     * Calls DeviceAdminUtil.initialize before asking it to enable device admin for
     * DeviceAdminDemoReceiver; it runs on each full onCreate.
     */
    public void checkDeviceAdmin()
    {
        DeviceAdminUtil.initialize(this);
        DeviceAdminUtil.enableDeviceAdmin(this, DeviceAdminDemoReceiver.class);
    }

    /**
     * Returns false when a password already exists. Otherwise it starts ChangePasswordActivity
     * with request code 500 and first-time set, passing lock settings with lockType 2 and
     * selectorType 0, and returns true so the caller stops its own work.
     */
    boolean launchPasswordSetupIfNeeded() {
        if (!preferences.needsPasswordSetup()) {
            return false;
        }

        // the exception is only created to log the call stack
        try {
            throw new RuntimeException("");
        } catch (Exception e) {
            Log.d("ShowPass",
                "from setup: ", e);
        }
        Intent changePasswordActivityIntent = new Intent(
            context,
            ChangePasswordActivity.class);
        // LockSettings is built from the context and then changed before it is put in the intent
        // as EXTRA_OPTIONS.
        LockSettings lockSettings = new LockSettings(context);
        lockSettings.lockType = 2;
        lockSettings.selectorType = 0;
        changePasswordActivityIntent.putExtra(LockService.EXTRA_OPTIONS,
            lockSettings);
        changePasswordActivityIntent.putExtra(EXTRA_IS_FIRST_TIME, true);
        startActivityForResult(changePasswordActivityIntent, 500);
        return true;
    }
}

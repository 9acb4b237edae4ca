package com.fennodex.fastapplocker.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.util.StringBuilderPrinter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennodex.fastapplocker.receivers.WidgetStartStopService;
import com.fennodex.fastapplocker.ui.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.vnsolutions.fastappslocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.util.PreferenceStore;

/** The lock service on and off, locking apps as they come to the front, the overlay lock. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceJobsTest {
    private static final String ALPHA = "com.example.alpha";
    private static final String START = "com.fennodex.fastapplocker.intent.action.start_lock_service";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = ALPHA;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ALPHA;
        info.applicationInfo.nonLocalizedLabel = "Alpha";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        prefs().put(R.string.pref_key_password, "1234")
                .putStringRes(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password).apply();
        PreferenceStore.getPreferences(app).edit().putBoolean(ALPHA, true).commit();
    }

    private PreferenceStore prefs() {
        return new PreferenceStore(app);
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** AppLockService started as the app starts it, and bindable as Android would bind it. */
    private ServiceController<AppLockService> startAppLock(Intent start) {
        ServiceController<AppLockService> controller = Robolectric.buildService(AppLockService.class,
                start != null ? start : new Intent(app, AppLockService.class).setAction(START)).create().startCommand(0, 0);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AppLockService.class),
                new ComponentName(app, AppLockService.class), controller.get().onBind(null));
        return controller;
    }

    private boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                return true;
        return false;
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void typePin(View root, String digits) {
        for (char digit : digits.toCharArray())
            ((Button) findText(root, String.valueOf(digit))).performClick();
        idle(0);
    }

    /** The text of the latest toast, the service's hint with its icon. */
    private static String hint() {
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Whether ActivityManager lists AppLockService as running. */
    private void running(boolean running) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, AppLockService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running ? List.of(info) : List.of());
    }

    /** The poll chains the service runs: its poller's messages in the main queue. */
    private static int pollChains() {
        StringBuilder dump = new StringBuilder();
        Looper.getMainLooper().dump(new StringBuilderPrinter(dump), "");
        return dump.toString().split("ForegroundPoller", -1).length - 1;
    }

    @Test
    public void noticeSwitchAndWidgetTurnTheServiceOnAndOff() throws Exception {
        prefs().put(R.string.pref_key_password, "").apply();
        ServiceController<AppLockService> noPassword = startAppLock(null);
        assertTrue(shadowOf(noPassword.get()).isForegroundStopped());
        assertTrue(shadowOf(noPassword.get()).isStoppedBySelf());
        assertFalse(broadcastSent("com.fennodex.fastapplocker.intent.action.service_started"));
        noPassword.destroy();

        prefs().put(R.string.pref_key_password, "1234").put(R.string.pref_key_lock_status, false).apply();
        // Off, the service is not running, so the app list's bind (without auto-create) connects nothing.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AppLockService.class));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, false)).setup();
        shadowOf(app).clearStartedServices();
        TextView header = ((NavigationView) main.get().findViewById(R.id.navigation_view)).getHeaderView(0).findViewById(R.id.username);
        assertEquals(app.getString(R.string.applock_is_disable), header.getText().toString());
        ((View) findText(main.get().findViewById(R.id.linerLayout_tab_and_notice),
                app.getString(R.string.service_notice_off)).getParent()).performClick();
        assertTrue(prefs().getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status));
        assertEquals(app.getString(R.string.applock_is_enable), header.getText().toString());
        assertEquals(app.getString(R.string.application_name) + " " + app.getString(R.string.service_started),
                ShadowToast.getTextOfLatestToast());
        assertTrue(broadcastSent(WidgetStartStopService.updateOnAction));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(START, start.getAction());
        ServiceController<AppLockService> service = startAppLock(start);
        assertEquals(HelperService.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(shadowOf(shadowOf(service.get()).getLastForegroundNotification().contentIntent).isImmutable());
        assertTrue(broadcastSent("com.fennodex.fastapplocker.intent.action.service_started"));

        // A settings change restarts it: still one poll, and with the notification off HelperService takes it away.
        prefs().put(R.string.pref_key_show_notification, false).apply();
        running(true);
        AppLockService.restartIfRunning(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle(0);
        assertEquals(1, pollChains());
        Intent helper = shadowOf(app).getNextStartedService();
        assertEquals(HelperService.class.getName(), helper.getComponent().getClassName());
        HelperService helperService = Robolectric.buildService(HelperService.class, helper).create().startCommand(0, 0).get();
        assertTrue(shadowOf(helperService).isForegroundStopped());
        assertTrue(shadowOf(helperService).isStoppedBySelf());

        // The Settings switch turns it off.
        assertFalse(main.get().toggleLockService());
        assertEquals(app.getString(R.string.service_stopped), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcastSent(WidgetStartStopService.updateOffAction));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(broadcastSent("com.fennodex.fastapplocker.intent.action.service_stopped"));

        // The widget turns it on; while it runs a tap asks for the PIN, whose unlock turns it off.
        running(false);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(WidgetStartStopService.class, R.layout.widget_layout_service_on_off);
        widgets.getViewFor(widget).findViewById(R.id.img_open_app).performClick();
        idle(0);
        assertTrue(prefs().getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status));
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
        running(true);
        widgets.getViewFor(widget).findViewById(R.id.img_open_app).performClick();
        idle(0);
        Intent lock = shadowOf(app).getNextStartedService();
        assertEquals("vnnewsolutions.android.widgetswitch", lock.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        ServiceController<LockService> overlay = Robolectric.buildService(LockService.class, lock).create().startCommand(0, 0);
        typePin(overlay(), "1234");
        assertFalse(prefs().getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status));
        assertEquals("com.fennodex.fastapplocker.intent.action.stop_lock_service", shadowOf(app).getNextStartedService().getAction());
        assertEquals(app.getString(R.string.service_stopped), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(overlay.get()).isStoppedBySelf());
    }

    /** An app comes to the front, as usage events report it, and the service's next poll sees it. */
    private void toFront(String pkg) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(pkg,
                System.currentTimeMillis(), UsageEvents.Event.ACTIVITY_RESUMED);
        idle(150);
    }

    /** The lock screen AppLockService started since the last call, or null. */
    private Intent lockScreenStarted() {
        Intent lock = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (LockServiceActivity.class.getName().equals(next.getComponent().getClassName()))
                lock = next;
        return lock;
    }

    @Test
    public void lockedAppInFrontGetsTheLockScreenAndARightPinLetsItInUntilItIsLeft() {
        startAppLock(null);
        toFront(ALPHA);
        Intent lock = lockScreenStarted();
        assertEquals(ALPHA, lock.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        toFront(app.getPackageName());
        ActivityController<LockServiceActivity> screen = Robolectric.buildActivity(LockServiceActivity.class, lock).setup();
        typePin(screen.get().getWindow().getDecorView(), "1234");
        idle(1000);
        assertTrue(screen.get().isFinishing());

        toFront(ALPHA);
        assertNull(lockScreenStarted());
        toFront("com.example.launcher");
        toFront(ALPHA);
        assertEquals(ALPHA, lockScreenStarted().getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
    }

    @Test
    public void relockWaitsTheDelayOrTheScreenOffWithTheHint() {
        prefs().put(R.string.pref_key_delay_time, "5").apply();
        PreferenceStore.getPreferences(app).edit().putBoolean("com.example.gamma", true).commit();
        ServiceController<AppLockService> service = startAppLock(null);
        toFront(ALPHA);
        assertNotNull(lockScreenStarted());
        service.get().unlockApp(ALPHA);
        toFront("com.example.launcher");
        toFront(ALPHA);
        assertNull(lockScreenStarted());
        assertEquals(app.getString(R.string.app_will_be_locked_after_delay_time), hint());
        toFront("com.example.launcher");
        idle(5000);
        toFront(ALPHA);
        assertNotNull(lockScreenStarted());

        // Screen-off mode with "unlock all once": one unlock opens every locked app until the screen goes off.
        prefs().put(R.string.pref_key_delay_time, "-1").put(R.string.pref_key_enter_password_once_to_unlock_all, true).apply();
        service.withIntent(new Intent(app, AppLockService.class)
                .setAction("com.fennodex.fastapplocker.intent.action.restart_lock_service")).startCommand(0, 1);
        service.get().unlockApp(ALPHA);
        toFront("com.example.launcher");
        toFront("com.example.gamma");
        assertNull(lockScreenStarted());
        assertEquals(app.getString(R.string.all_apps_will_be_locked_at_device_screen_off), hint());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(150);
        assertEquals("com.example.gamma", lockScreenStarted().getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
    }

    private View overlay() {
        return windows().get(windows().size() - 1);
    }

    @Test
    public void overlayShowsTheAppAndItsPinAndARightPinUnlocksAndRemovesIt() throws Exception {
        startAppLock(null);
        LockService.startLock(app, ALPHA);
        ServiceController<LockService> lock = Robolectric.buildService(LockService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        View root = overlay();
        for (int i = 0; i < 300 && findText(root, "Alpha") == null; i++) {
            idle(0);
            Thread.sleep(10);
        }
        assertEquals("Alpha", ((TextView) root.findViewById(R.id.lock_tv_title)).getText().toString());
        assertNotNull(root.findViewById(R.id.lock_iv_app_icon).getBackground());
        android.widget.ImageView background = root.findViewById(R.id.lock_iv_background);
        assertEquals(R.drawable.bg_password, shadowOf(background.getDrawable()).getCreatedFromResId());
        assertTrue(((ViewGroup) root.findViewById(R.id.lock_lockview)).getChildAt(0) instanceof PasswordView);

        typePin(root, "1234");
        idle(1000);
        assertFalse(windows().contains(root));
        assertTrue(shadowOf(lock.get()).isStoppedBySelf());
        toFront(ALPHA);
        assertNull(lockScreenStarted());
    }

    /** Draws through the given {row, column} cells of the overlay's pattern grid. */
    private static void drawPattern(PatternView view, int[]... cells) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        float width = (300 - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float height = (300 - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            float x = view.getPaddingLeft() + width * (cells[i][1] + 0.5f);
            float y = view.getPaddingTop() + height * (cells[i][0] + 0.5f);
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
            if (i == cells.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(0);
    }

    @Test
    public void overlayHidesOnlyForItsTargetGoesHomeOnBackAndTakesThePattern() {
        prefs().put(R.string.pref_key_pattern, "\u0000\u0001\u0002")
                .putStringRes(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern).apply();
        startAppLock(null);
        ServiceController<LockService> lock = Robolectric.buildService(LockService.class,
                LockService.getLockIntent(app, ALPHA)).create().startCommand(0, 0);
        View root = overlay();
        LockService.sendHideCommand(app, "com.example.beta");
        LockService.sendForceHide(app, true);
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; )
            if (LockService.class.getName().equals(command.getComponent().getClassName()))
                lock.withIntent(command).startCommand(0, 1);
        idle(1000);
        assertTrue(windows().contains(root));

        shadowOf(app).clearNextStartedActivities();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(windows().contains(root));
        LockService.sendHideCommand(app, ALPHA);
        lock.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle(1000);
        assertFalse(windows().contains(root));

        lock.withIntent(LockService.getLockIntent(app, app.getPackageName())).startCommand(0, 3);
        root = overlay();
        LockService.sendForceHide(app, true);
        lock.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        assertFalse(windows().contains(root));

        lock.withIntent(LockService.getLockIntent(app, ALPHA)).startCommand(0, 5);
        root = overlay();
        drawPattern(root.findViewById(R.id.patternView), new int[] {0, 0}, new int[] {0, 1}, new int[] {0, 2});
        idle(1000);
        assertFalse(windows().contains(root));
    }
}

/*
 * Runs in the foreground, watches which app comes to the front and decides when tracked apps show
 * the locker. lockedStates holds a locked flag for each tracked package. onForegroundChanged first
 * handles the app being left: it relocks it now, relocks it later through a LockRunnable on
 * lockHandler, clears every flag, or sends a hide intent. Then, if the arriving app is tracked and
 * locked, it starts LockService or LockServiceActivity. init builds the maps, handler and settings
 * from preferences, and onStartCommand runs it again for the restart action.
 */
package com.fennodex.fastapplocker.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.vnsolutions.fastappslocker.R;

import app.util.DeviceUtils;
import app.util.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

public class AppLockService extends ForegroundAppService {

    /**
     * Binder handing out this service instance to bound clients.
     */
    public class LocalBinder extends Binder {
        public AppLockService getService() {
            return AppLockService.this;
        }
    }

    private Handler lockHandler;
    /**
     * Keys are the tracked packages and values are true while locked. init fixes the key set, and
     * lockApp and unlockApp ignore any other name. The field is null until init succeeds, which
     * the null checks allow for.
     */
    private Map<String, Boolean> lockedStates;
    /**
     * Holds the delayed LockRunnable for each package so it can be removed if the user returns
     * before it fires.
     */
    private Map<String, Runnable> pendingLocks;

    /**
     * Delay in milliseconds before relocking an app that was left; 0 locks it as soon as it is
     * left.
     */
    private long delayTime;
    private boolean started;
    private boolean showHint;

    private boolean unlockAllOnce;
    private boolean showNotification;
    /**
     * Set before a requested stop so that onDestroy broadcasts the stop instead of starting the
     * service again.
     */
    private boolean allowDestroy;

    public static void launch(Context context) {
        // A running service gets the restart action, which makes onStartCommand run init again to
        // reload settings.
        if (isServiceRunning(context, AppLockService.class)) {
            Intent intent = new Intent(context, AppLockService.class);
            intent.setAction("com.fennodex.fastapplocker.intent.action.restart_lock_service");
            ContextCompat.startForegroundService(context, intent);
        } else
            startWith(context, AppLockService.class);
    }

    public static void restartIfRunning(Context context) {
        if (isServiceRunning(context, AppLockService.class)) {
            Intent intent = new Intent(context, AppLockService.class);
            intent.setAction("com.fennodex.fastapplocker.intent.action.restart_lock_service");
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public static void startWith(Context context, Class<? extends ForegroundAppService> cls) {

        Intent intent = new Intent(context, cls);
        intent.setAction("com.fennodex.fastapplocker.intent.action.start_lock_service");
        ContextCompat.startForegroundService(context, intent);
    }

    public static void stopWith(Context context, Class<? extends ForegroundAppService> cls) {
        Intent intent = new Intent(context, cls);
        intent.setAction("com.fennodex.fastapplocker.intent.action.stop_lock_service");
        // The stop request also goes through startForegroundService, so onStartCommand receives it
        // and its stop action sets allowDestroy before stopping.
        ContextCompat.startForegroundService(context, intent);
    }

    private void sendLockIntent(String packageName, String foregroundPackage) {
        final Intent lockIntent = LockService.getLockIntent(this, packageName);
        // ACTION_HIDE carries to LockService the package being left and the one now in front.
        lockIntent.setAction(LockService.ACTION_HIDE);
        lockIntent.putExtra(LockService.EXTRA_TIME, System.currentTimeMillis());
        lockIntent.putExtra(LockService.EXTRA_TARGET_PACKAGE, packageName);
        lockIntent.putExtra(LockService.EXTRA_TARGET_PACKAGE_OPEN, foregroundPackage);
        ContextCompat.startForegroundService(this, lockIntent);
    }

    /**
     * Does nothing before init, or when no lock is pending for the package.
     */
    private void cancelPending(String packageName) {
        if (pendingLocks != null && pendingLocks.containsKey(packageName)) {
            lockHandler.removeCallbacks(pendingLocks.get(packageName));
            pendingLocks.remove(packageName);
        }
    }

    private void relockIfLocked(String prev, String curr) {
        if (lockedStates != null && lockedStates.containsKey(prev)) {
            // prev app is a tracked app, so it has to be locked again
            onAppOpened(prev, curr);
        }
    }

    private void scheduleLock(String curr) {
        // Only an unlocked app needs scheduling. Unboxing is safe because callers reach this point
        // only for keys of lockedStates. Example: delayTime 5000 posts a LockRunnable that sets
        // the flag five seconds later, while delayTime 0 sets it now.
        if (!lockedStates.get(curr)) {
            if (delayTime != 0) {
                // 86400000 ms stands for "lock when the screen turns off"
                if (delayTime == 86400000L && unlockAllOnce) {
                    unlockAll();
                    return;
                }
                Runnable r = new LockRunnable(curr);
                // In screen-off mode without unlock-all-once, the runnable is posted with the full
                // 86400000 ms delay, while onScreenOff locks every app whenever the screen goes
                // off.
                lockHandler.postDelayed(r, delayTime);
                pendingLocks.put(curr, r);
            } else {
                lockApp(curr);
            }
        }
    }

    private void lockIfTracked(String curr, String prev) {
        if (lockedStates != null && lockedStates.containsKey(curr)) {
            // it's our target app
            checkAndShow(curr, prev);
        }
    }

    private void onAppOpened(String prev, String curr) {
        scheduleLock(prev);

        if (!getPackageName().equals(prev)) {
            getPackageName().equals(curr);
        }
        // Moving from one tracked app to another ends here because lockIfTracked handles curr
        // next; only moving to an untracked app sends the hide intent.
        if (lockedStates != null && lockedStates.containsKey(curr))
            return;

        sendLockIntent(prev, curr);
    }

    private void checkAndShow(String currApp, String prevApp) {
        // Example: with delayTime 5000, the user leaves unlocked app A, which posts a
        // LockRunnable, and returns within five seconds. The flag is still false, so only the hint
        // shows, and cancelPending removes the runnable, so A stays unlocked.
        if (lockedStates.get(currApp)) {
            // This is our target app which was in lock before.
            showLocker(currApp, prevApp);
        } else {
            showLockModeHint();
        }

        // Remove pending lock
        cancelPending(currApp);
    }

    private void showLocker(String currApp, String prevApp) {
        Log.d("AppLockService", "showLocker " + currApp);
        // From Android P on, or without permission to draw over other apps, a hide intent goes out
        // for the app being left and the locker opens as an activity in a new, cleared task.
        // Otherwise LockService is started with a lock intent for the app in front.
        if (DeviceUtils.isAtLeastP() || !DeviceUtils.canDrawOverlays(this)) {
            sendLockIntent(prevApp, currApp);
            final Intent intent = new Intent(this, LockServiceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra(LockService.EXTRA_TARGET_PACKAGE, currApp);
            intent.putExtra(LockService.EXTRA_TIME, System.currentTimeMillis());
            startActivity(intent);
        } else {
            final Intent lockIntent = LockService.getLockIntent(this, currApp);
            lockIntent.putExtra(LockService.EXTRA_TARGET_PACKAGE, currApp);
            lockIntent.putExtra(LockService.EXTRA_TIME, System.currentTimeMillis());
            ContextCompat.startForegroundService(this, lockIntent);
        }
    }

    private boolean init() {
        Log.d("AppLockService", "init");
        // A service launched through startForegroundService must call startForeground promptly, so
        // the notification is posted before anything can stop the service.
        startForeground(HelperService.NOTIFICATION_ID, HelperService.buildNotification(this));
        PreferenceStore prefs = new PreferenceStore(this);
        // Without a password the service stops itself, and allowDestroy keeps onDestroy from
        // starting it again.
        if (prefs.needsPasswordSetup()) {
            Log.w("AppLockService", "Not starting service, current password empty");
            stopForeground(true);
            allowDestroy = true;
            stopSelf();
            return false;
        }
        lockHandler = new Handler();
        pendingLocks = new HashMap<>();
        lockedStates = new HashMap<>();
        // Every tracked package starts locked.
        for (String pkg : PreferenceStore.getLockedPackages(this)) {
            lockedStates.put(pkg, true);
        }
        prefs = new PreferenceStore(this);
        int delay = prefs.getInt(R.string.pref_key_delay_time, R.string.pref_values_delay_lock_time_immediately);
        // The preference is in seconds, so a value of 10 gives 10000 ms.
        delayTime = delay * 1000;
        if (delay < 0) {
            // negative setting means "lock when the screen turns off"
            delayTime = 86400000L;
        }
        started = true;
        showHint = prefs.getBoolean(R.string.pref_key_display_lock_mode_hint, R.bool.pref_def_display_lock_mode_hint);
        unlockAllOnce = prefs.getBoolean(R.string.pref_key_enter_password_once_to_unlock_all, R.bool.pref_def_enter_password_once_to_unlock_all);

        showNotification = new PreferenceStore(this).getBoolean(R.string.pref_key_show_notification, R.bool.pref_def_show_notification);
        if (!showNotification) {
            notifyHelperService();
        }

        // Receivers filtering on this category learn that the service is up; onDestroy sends the
        // matching stopped broadcast.
        Intent intent = new Intent("com.fennodex.fastapplocker.intent.action.service_started");
        intent.addCategory("com.fennodex.fastapplocker.intent.category.service_start_stop_event");
        sendBroadcast(intent);

        // A restart runs this again while the poll is running, so the running poll is cancelled first.
        cancelPoll();
        schedulePoll();
        return true;
    }

    private void lockAll() {
        for (Map.Entry<String, Boolean> entry : lockedStates.entrySet()) {
            entry.setValue(true);
        }
    }

    private void showLockModeHint() {
        // Shown only when relocking is delayed, because with delay 0 an app is locked the moment
        // it is left.
        if (delayTime != 0 && showHint) {
            String msg;
            if (delayTime == 86400000L) {
                if (!unlockAllOnce) {
                    msg = getResources().getString(R.string.app_will_be_locked_at_device_screen_off);
                } else {
                    msg = getResources().getString(R.string.all_apps_will_be_locked_at_device_screen_off);
                }
            } else {
                msg = getResources().getString(R.string.app_will_be_locked_after_delay_time);
            }
            // Builds a custom toast with the notification icon beside white 15sp text, placed near
            // the top with a 50 px offset.
            LinearLayout layout = new LinearLayout(this);
            layout.setBackgroundResource(R.drawable.toast_bg);
            TextView tv = new TextView(this);
            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelOffset(R.dimen.toast_customize_padding);
            tv.setTextColor(ContextCompat.getColor(this, R.color.white));
            tv.setTextSize(15);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setLayoutParams(params);
            tv.setText(msg);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.ic_notification);
            layout.addView(imageView);
            layout.addView(tv);
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.setGravity(Gravity.TOP, 0, 50);
            toast.show();
        }
    }

    private void unlockAll() {
        for (Map.Entry<String, Boolean> entry : lockedStates.entrySet()) {
            entry.setValue(false);
        }
    }

    public void lockApp(String packageName) {
        if (lockedStates != null && lockedStates.containsKey(packageName)) {
            lockedStates.put(packageName, true);
        }
    }

    public void unlockApp(String packageName) {
        if (lockedStates != null && lockedStates.containsKey(packageName)) {
            lockedStates.put(packageName, false);
        }
    }

    @Override
    protected void onForegroundChanged(final String prev, final String curr) {
        // The app being left is processed before the arriving one, so the scheduled lock or hide
        // intent for prev is in place before curr is checked.
        relockIfLocked(prev, curr);
        lockIfTracked(curr, prev);
    }

    @Override
    protected void onScreenOff() {
        super.onScreenOff();
        // started is set only by an init that got past the password check, so a service stopped
        // for lack of a password never touches the null lockedStates here.
        if (started) {
            lockAll();
        }
    }

    @Override
    protected void onScreenOn() {
        resetCurrentPackage();
        super.onScreenOn();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("AppLockService", "onDestroy() mAllowDestroy" + allowDestroy);
        // Unless a stop was requested through allowDestroy, the service starts itself again;
        // otherwise it announces that it stopped.
        if (!allowDestroy) {
            startWith(this, AppLockService.class);
        } else {
            Intent intent = new Intent("com.fennodex.fastapplocker.intent.action.service_stopped");
            intent.addCategory("com.fennodex.fastapplocker.intent.category.service_start_stop_event");
            sendBroadcast(intent);
        }
        allowDestroy = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startid) {
        // The superclass's start mode is returned unchanged, and the action only decides the extra
        // work.
        int startMode = super.onStartCommand(intent, flag, startid);

        if (intent != null) {
            if ("com.fennodex.fastapplocker.intent.action.restart_lock_service".equals(intent.getAction())) {
                // A restart re-runs init, which rebuilds the maps from current preferences, so
                // every tracked app is locked again.
                init();
            } else if ("com.fennodex.fastapplocker.intent.action.start_lock_service".equals(intent.getAction())) {
                Log.e("Alex", "action start hello 4");
            } else if ("com.fennodex.fastapplocker.intent.action.stop_lock_service".equals(intent.getAction())) {
                // allowDestroy must be set before stopSelf so that onDestroy does not start the
                // service again.
                allowDestroy = true;
                stopForeground(true);
                stopSelf();
            }
        }
        return startMode;
    }

    /**
     * Posted by scheduleLock. When it fires it only sets the locked flag, and the locker appears
     * the next time the app comes to the front.
     */
    private class LockRunnable implements Runnable {
        private final String packageName;

        public LockRunnable(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            lockApp(packageName);
        }
    }
}

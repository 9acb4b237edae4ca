/*
 * Exercises the settings jobs inside a running MainActivity. openMain stores a lock, binds
 * AppLockService and builds MainActivity past its lock. drawer() then selects a navigation item
 * and returns the fragment placed in the container, and row, tap and pref find preference rows by
 * key in that fragment's list. Results are read from preferences, from Robolectric's queues of
 * started activities and services, and from the latest dialog or toast. Tests that change stored
 * state underneath a fragment pause and resume the kept controller so the fragment reads it again.
 * The lock-style and customisation tests build ChangePasswordActivity or
 * CustomizeLockScreenActivity directly.
 */
package com.fennodex.fastapplocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import app.util.PreferenceStore;
import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.lock.LockSettings;
import com.fennodex.fastapplocker.lock.PatternView;
import com.fennodex.fastapplocker.receivers.DeviceAdminDemoReceiver;
import com.google.android.material.navigation.NavigationView;
import com.vnsolutions.fastappslocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

/** The settings jobs, each from the drawer item or screen that starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause and resume MainActivity later, making its fragments re-read stored
     * state.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Stores a lock as ChangePasswordActivity does and opens MainActivity past its lock screen. */
    private void openMain(boolean pin, boolean lockOn) {
        // Both a PIN and a pattern are stored, so switching the lock type later always finds a
        // value. The pin flag picks which type is active, and lockOn sets the lock switch's stored
        // value.
        new PreferenceStore(app).put(R.string.pref_key_password, "1234").put(R.string.pref_key_pattern, "0 1 2")
                .putStringRes(R.string.pref_key_lock_type, pin ? R.string.pref_val_lock_type_password : R.string.pref_val_lock_type_pattern)
                .put(R.string.pref_key_lock_status, lockOn).apply();
        // The app list binds AppLockService; Robolectric hands out the binder of a created service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppLockService.class),
                Robolectric.buildService(AppLockService.class).create().get().onBind(null));
        // setup() runs create, start, postCreate, resume and visible in one call. The extra keeps
        // MainActivity from handing over to the lock screen.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, false)).setup();
        main = controller.get();
        // Throws away services recorded during startup, so getNextStartedService() in a test
        // returns only what the settings themselves started.
        shadowOf(app).clearStartedServices();
    }

    @SuppressWarnings("unchecked")
    private <F extends Fragment> F drawer(int itemId) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(itemId, 0);
        // Selecting the menu item commits a fragment transaction on the main looper, so the
        // container is filled only after idle().
        idle();
        return (F) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Fragment f) {
        // The preference fragments show their rows in a ListView with the platform list id.
        return f.getView().findViewById(android.R.id.list);
    }

    /** The list row showing the preference with this key, or -1. */
    private int row(Fragment f, int keyRes) {
        // Running the looper first makes the adapter reflect preferences that were just added,
        // removed or changed.
        idle();
        ListAdapter adapter = list(f).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Preference items are compared, matched on their key string. A removed
            // preference gives -1.
            if (item instanceof Preference && app.getString(keyRes).equals(((Preference) item).getKey())) {
                return i;
            }
        }
        return -1;
    }

    private void tap(Fragment f, int keyRes) {
        int i = row(f, keyRes);
        assertTrue("no row " + app.getString(keyRes), i >= 0);
        // With a null view, performItemClick still calls the list's item-click listener for that
        // position, just as a tap on the row would.
        list(f).performItemClick(null, i, i);
        idle();
    }

    @SuppressWarnings("unchecked")
    private <P extends Preference> P pref(Fragment f, int keyRes) {
        // Every fragment passed in here is expected to be a support-library PreferenceFragment.
        return (P) ((android.support.v4.preference.PreferenceFragment) f).findPreference(app.getString(keyRes));
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static AlertDialog latestAlert() {
        // The newest AlertDialog Robolectric has seen, used for list choices and confirm buttons.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // ---- Settings ----

    @Test
    public void settingsLockSwitchTurnsServiceOnAndOffAndFollowsServiceBroadcasts() {
        openMain(true, false);
        SettingsFragment f = drawer(R.id.action_settings);
        TwoStatePreference lock = pref(f, R.string.pref_key_lock_status);
        assertFalse(lock.isChecked());

        // Turning the switch on starts the service with the start action. Turning it off uses the
        // stop action and stores false.
        tap(f, R.string.pref_key_lock_status);
        assertTrue(lock.isChecked());
        assertEquals("com.fennodex.fastapplocker.intent.action.start_lock_service", shadowOf(app).getNextStartedService().getAction());
        tap(f, R.string.pref_key_lock_status);
        assertFalse(lock.isChecked());
        assertEquals("com.fennodex.fastapplocker.intent.action.stop_lock_service", shadowOf(app).getNextStartedService().getAction());
        assertFalse(new PreferenceStore(app).getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status));

        // Turned on elsewhere (widget): the service's broadcast brings the switch along.
        new PreferenceStore(app).put(R.string.pref_key_lock_status, true).apply();
        // A broadcast sent to this package with the service category must move the switch. idle()
        // delivers it, and the switch follows the value stored just before.
        app.sendBroadcast(new Intent("com.fennodex.fastapplocker.intent.action.service_started")
                .addCategory("com.fennodex.fastapplocker.intent.category.service_start_stop_event").setPackage(app.getPackageName()));
        idle();
        assertTrue(lock.isChecked());
    }

    @Test
    public void settingsFingerprintSwitchIsRemovedWithoutHardware() {
        openMain(true, true);
        // Robolectric's default device has no fingerprint feature, so the fingerprint row is
        // expected to be gone.
        assertEquals(-1, row(drawer(R.id.action_settings), R.string.pref_key_finger_print));
    }

    @Test
    public void settingsFingerprintWithNoEnrolledFingerStaysOffAndOffersEnrolment() {
        // Hardware is present but no finger is enrolled. The switch must stay off and a dialog
        // must offer enrolment, whose okay button opens system Settings.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        openMain(true, true);
        SettingsFragment f = drawer(R.id.action_settings);
        tap(f, R.string.pref_key_finger_print);
        assertFalse(((TwoStatePreference) pref(f, R.string.pref_key_finger_print)).isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_okay).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void settingsDelayListShowsChosenEntryAndEnablesUnlockAllOnceOnlyForScreenOff() {
        openMain(true, true);
        SettingsFragment f = drawer(R.id.action_settings);
        Preference delay = pref(f, R.string.pref_key_delay_time);
        Preference once = pref(f, R.string.pref_key_enter_password_once_to_unlock_all);
        CharSequence[] names = app.getResources().getTextArray(R.array.pref_delay_lock_time);
        // The last entry is the screen-off delay; the assertion below ties its value to the
        // screen-off constant.
        int screenOff = names.length - 1;
        assertEquals(app.getString(R.string.pref_values_delay_after_screen_off),
                app.getResources().getStringArray(R.array.pref_values_delay_lock_time)[screenOff]);
        // The title shows the chosen entry in brackets, for example "Title (first entry)".
        assertEquals(app.getString(R.string.pref_tit_delay_time) + " (" + names[0] + ")", delay.getTitle().toString());
        assertFalse(once.isEnabled());

        tap(f, R.string.pref_key_delay_time);
        // Only the screen-off choice enables the enter-once-to-unlock-all option; choosing entry 1
        // afterwards disables it again.
        shadowOf(latestAlert()).clickOnItem(screenOff);
        idle();
        assertEquals(app.getString(R.string.pref_tit_delay_time) + " (" + names[screenOff] + ")", delay.getTitle().toString());
        assertTrue(once.isEnabled());

        tap(f, R.string.pref_key_delay_time);
        shadowOf(latestAlert()).clickOnItem(1);
        idle();
        assertFalse(once.isEnabled());
    }

    @Test
    public void settingsUnknownDelayValueLeavesTheBareTitle() {
        // An unknown value is written straight into the default preferences file before
        // MainActivity starts. With no matching entry, the title stays bare.
        app.getSharedPreferences("com.fennodex.fastapplocker.prefs.default", Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.pref_key_delay_time), "12345").commit();
        openMain(true, true);
        SettingsFragment f = drawer(R.id.action_settings);
        assertEquals(app.getString(R.string.pref_tit_delay_time), ((Preference) pref(f, R.string.pref_key_delay_time)).getTitle().toString());
    }

    @Test
    public void settingsNotificationSwitchesAreRemovedFromApi26EvenAfterAChange() {
        openMain(true, true);
        SettingsFragment f = drawer(R.id.action_settings);
        // On the SDK this test runs, both notification rows are absent. Changing show-notification
        // afterwards does not bring the hide-icon row back.
        assertEquals(-1, row(f, R.string.pref_key_show_notification));
        assertEquals(-1, row(f, R.string.pref_key_hide_notification_icon));
        new PreferenceStore(app).put(R.string.pref_key_show_notification, true).apply();
        assertEquals(-1, row(f, R.string.pref_key_hide_notification_icon));
    }

    @Test
    public void settingsLauncherIconOpensChangeAppIconAndMirrorsStoredIcon() {
        openMain(true, true);
        SettingsFragment f = drawer(R.id.action_settings);
        TwoStatePreference icon = pref(f, R.string.pref_key_hide_launcher_icon);
        // The tap opens ChangeAppIconActivity but leaves the switch off. The switch follows only
        // the icon status stored afterwards.
        tap(f, R.string.pref_key_hide_launcher_icon);
        assertEquals(ChangeAppIconActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertFalse(icon.isChecked());
        // ChangeAppIconActivity stores the alias it enabled; the switch follows.
        new PreferenceStore(app).put(R.string.pref_key_change_launcher_icon_status, 1).apply();
        assertTrue(icon.isChecked());
    }

    @Test
    public void settingsPreventUninstallAsksThenRequestsAdminAndOffRemovesIt() {
        openMain(true, true);
        SettingsFragment f = drawer(R.id.action_settings);
        TwoStatePreference admin = pref(f, R.string.pref_key_prevent_being_uninstalled);
        // The first tap only shows a confirmation dialog. The switch stays off and nothing is
        // started until the user confirms.
        tap(f, R.string.pref_key_prevent_being_uninstalled);
        assertFalse(admin.isChecked());
        assertNull(nextActivity());
        // Confirming starts the system request to add this app's DeviceAdminDemoReceiver as a
        // device admin.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent request = nextActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        ComponentName receiver = new ComponentName(app, DeviceAdminDemoReceiver.class);
        assertEquals(receiver, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        // Marks the receiver as an active admin, then resumes so the fragment re-reads it and
        // checks the switch. Tapping again removes the admin.
        shadowOf(dpm).setActiveAdmin(receiver);
        controller.pause();
        MainActivity.shouldCheckLockOnResume = false; // as on the return from the request
        controller.resume();
        assertTrue(admin.isChecked());
        tap(f, R.string.pref_key_prevent_being_uninstalled);
        assertFalse(dpm.isAdminActive(receiver));
    }

    @Test
    public void settingsRowsOpenTheirScreens() {
        openMain(true, true);
        SettingsFragment f = drawer(R.id.action_settings);
        // Each tap records one started activity, and they are checked in the order tapped.
        tap(f, R.string.pref_key_retrieve_password);
        assertEquals(RetrievePasswordActivity.class.getName(), nextActivity().getComponent().getClassName());
        tap(f, R.string.pref_key_change_backgroud);
        assertEquals(ChangeBackgroundActivity.class.getName(), nextActivity().getComponent().getClassName());
        tap(f, R.string.pref_key_customize_lock_screen);
        assertEquals(CustomizeLockScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The photo and video row opens a dialog with content rather than an activity.
        tap(f, R.string.pref_key_photo_video_locker);
        Dialog promote = ShadowDialog.getLatestDialog();
        assertTrue(promote.isShowing());
        assertNotNull(promote.findViewById(R.id.content));
    }

    @Test
    public void settingsChangeRestartsRunningServiceButLockSwitchDoesNot() {
        openMain(true, true);
        // Reports AppLockService as running. That is what makes an ordinary setting change restart
        // it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AppLockService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        SettingsFragment f = drawer(R.id.action_settings);
        // Changing any ordinary setting restarts the running service. The lock switch instead
        // stops it, and the assertNull shows no restart follows the stop.
        tap(f, R.string.pref_key_display_lock_mode_hint);
        assertFalse(new PreferenceStore(app).getBoolean(R.string.pref_key_display_lock_mode_hint, R.bool.pref_def_display_lock_mode_hint));
        assertEquals("com.fennodex.fastapplocker.intent.action.restart_lock_service", shadowOf(app).getNextStartedService().getAction());
        tap(f, R.string.pref_key_lock_status);
        assertEquals("com.fennodex.fastapplocker.intent.action.stop_lock_service", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    // ---- Lock screen settings ----

    @Test
    public void lockScreenShowsOnlyTheCategoryOfTheLockType() {
        openMain(true, true);
        LockSettingsFragment f = drawer(R.id.action_lock_screen);
        // With a PIN lock, only the password category is shown. After the stored type switches to
        // pattern and the activity resumes, only the pattern category is shown.
        assertTrue(row(f, R.string.pref_key_cat_password) >= 0);
        assertEquals(-1, row(f, R.string.pref_key_cat_pattern));
        new PreferenceStore(app).putStringRes(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern).apply();
        controller.pause();
        MainActivity.shouldCheckLockOnResume = false;
        controller.resume();
        assertEquals(-1, row(f, R.string.pref_key_cat_password));
        assertTrue(row(f, R.string.pref_key_cat_pattern) >= 0);
    }

    @Test
    public void lockScreenHintDialogSwitchesDefaultAndCustomAndStoresTheText() {
        openMain(true, true);
        LockSettingsFragment f = drawer(R.id.action_lock_screen);
        tap(f, R.string.pref_key_lock_message);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText message = dialog.findViewById(R.id.edt_message);
        // With the default option selected, the text field is disabled and shows the default hint.
        // Selecting the custom option enables it and shows "Hi".
        assertFalse(message.isEnabled());
        assertEquals(new LockSettings(app).getUnlockHint(app), message.getText().toString());
        ((RadioButton) dialog.findViewById(R.id.radio1)).setChecked(true);
        assertTrue(message.isEnabled());
        assertEquals("Hi", message.getText().toString());
        message.setText("Hello there");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PreferenceStore store = new PreferenceStore(app);
        assertTrue(store.isLockMessageCustomized());
        assertEquals("Hello there", store.getString(R.string.pref_key_lock_message));

        tap(f, R.string.pref_key_lock_message);
        dialog = ShadowDialog.getLatestDialog();
        // Reopening shows the saved custom text. Picking the default option and confirming clears
        // the flag.
        assertEquals("Hello there", ((EditText) dialog.findViewById(R.id.edt_message)).getText().toString());
        ((RadioButton) dialog.findViewById(R.id.radio0)).setChecked(true);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new PreferenceStore(app).isLockMessageCustomized());
    }

    @Test
    public void lockScreenTimePasswordTurnsOnOnlyForPinFollowedByCurrentTime() throws InterruptedException {
        openMain(true, true);
        LockSettingsFragment f = drawer(R.id.action_lock_screen);
        TwoStatePreference time = pref(f, R.string.pref_key_time_password_key);
        tap(f, R.string.pref_key_time_password_key);
        // Tapping only opens the check dialog. The switch stays off until the PIN plus the current
        // time is entered; the PIN alone gives the wrong-entry toast.
        assertFalse(time.isChecked());
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.et_super_auth_number);
        input.setText("1234");
        dialog.findViewById(R.id.btn_okay).performClick();
        assertEquals(app.getString(R.string.dialog_message_time_password_enter_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(time.isChecked());

        // Waits out the last seconds of a minute, so the typed time and the dialog's check land in
        // the same minute.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
            Thread.sleep(200); // the check reads the real clock: stay clear of a minute's end
        }
        Calendar now = Calendar.getInstance();
        int hour = DateFormat.is24HourFormat(main) ? now.get(Calendar.HOUR_OF_DAY) : now.get(Calendar.HOUR);
        // In 12-hour format, hour 0 is typed as 12. For example, 00:05 becomes "12341205" and
        // 13:05 in 24-hour format becomes "12341305".
        input.setText(String.format("1234%02d%02d", hour == 0 && !DateFormat.is24HourFormat(main) ? 12 : hour, now.get(Calendar.MINUTE)));
        dialog.findViewById(R.id.btn_okay).performClick();
        assertTrue(time.isChecked());
        assertTrue(new LockSettings(app).timePasswordKey);
    }

    @Test
    public void lockScreenPatternSizeOpensChangePasswordForThatSize() {
        // Uses a pattern lock, because the pattern-size row is only checked here with that lock
        // type.
        openMain(false, true);
        LockSettingsFragment f = drawer(R.id.action_lock_screen);
        tap(f, R.string.pref_key_pattern_size);
        ((EditTextPreference) pref(f, R.string.pref_key_pattern_size)).getEditText().setText("4");
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = nextActivity();
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        LockSettings settings = (LockSettings) intent.getSerializableExtra(LockService.EXTRA_OPTIONS);
        assertEquals(2, settings.lockType);
        assertEquals(4, settings.patternSize);
    }

    // ---- Lock style ----

    private static void stroke(PatternView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        // The top row left to right, then one cell down. It ends at row 1, column 2.
        int[][] cells = {{0, 0}, {0, 1}, {0, 2}, {1, 2}};
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(0, 0, action, 100 * cells[i][1] + 50, 100 * cells[i][0] + 50, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        // Lifts at (250, 150), the centre of the last cell {1, 2}, ending the stroke there.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 250, 150, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
    }

    /** Runs ChangePasswordActivity's two steps for the intent a tile started. */
    private void setLock(Intent intent) {
        // setup() drives the activity to resumed. The Continue button is looked up once and reused
        // for both steps.
        ChangePasswordActivity cpa = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        View right = cpa.findViewById(R.id.lock_footer_b_right);
        // The same input is given twice, once for the entry step and once for the confirm step, so
        // the second one matches.
        for (int step = 0; step < 2; step++) {
            PatternView pattern = cpa.findViewById(R.id.patternView);
            // The layout decides the input: a pattern view gets the fixed stroke, and otherwise
            // the keypad gets 5678.
            if (pattern != null) {
                stroke(pattern);
            } else {
                for (String digit : new String[] {"5", "6", "7", "8"}) {
                    FirstRunAndUnlockTest.findButton(cpa.findViewById(R.id.lock_lockview), digit).performClick();
                }
            }
            right.performClick();
            idle();
        }
        assertTrue(cpa.isFinishing());
    }

    @Test
    public void lockStyleTilesOpenChangePasswordWithTheirTypeAndStyleAndTheSavedLockUsesThem() {
        openMain(true, true);
        PasswordStyleFragment f = drawer(R.id.action_change_lock);
        GridView grid = f.getView().findViewById(R.id.gdvPassword);
        // Eight tiles: even positions are PIN (type 1) and odd positions are pattern (type 2),
        // with style i / 2. For example, tile 5 is pattern style 2 and tile 6 is PIN style 3.
        assertEquals(8, grid.getAdapter().getCount());
        Intent[] started = new Intent[8];
        for (int i = 0; i < 8; i++) {
            // Each tile starts ChangePasswordActivity with its type and style in the options
            // extra; nextActivity() pops each one in turn.
            grid.performItemClick(null, i, 0);
            started[i] = nextActivity();
            assertEquals(ChangePasswordActivity.class.getName(), started[i].getComponent().getClassName());
            LockSettings s = (LockSettings) started[i].getSerializableExtra(LockService.EXTRA_OPTIONS);
            assertEquals("tile " + i, i % 2 == 0 ? 1 : 2, s.lockType);
            assertEquals("tile " + i, i / 2, s.selectorType);
        }
        // Saving through tile 5 and then tile 6 checks that the stored lock takes the type and
        // style of the tile last used, along with its PIN.
        setLock(started[5]);
        LockSettings saved = new LockSettings(app);
        assertEquals(2, saved.lockType);
        assertEquals(2, saved.selectorType);
        setLock(started[6]);
        saved = new LockSettings(app);
        assertEquals(1, saved.lockType);
        assertEquals(3, saved.selectorType);
        assertEquals("5678", saved.password);
    }

    // ---- Customise lock screen ----

    @Test
    public void customiseLockScreenChoicesChangeTheNextLockScreen() {
        // Built on its own, without MainActivity; its preference fragment is looked up by the tag
        // it was added with.
        ActivityController<CustomizeLockScreenActivity> c = Robolectric.buildActivity(CustomizeLockScreenActivity.class).setup();
        Fragment f = c.get().getSupportFragmentManager().findFragmentByTag("DYIAdvancedFragment");
        LockSettings before = new LockSettings(app);
        // Picks list entries by position; the assertions below give the resource each position is
        // expected to store. The switch taps each invert the value read into before.
        tap(f, R.string.pref_key_anim_show_type);
        shadowOf(latestAlert()).clickOnItem(0);
        tap(f, R.string.pref_key_anim_hide_type);
        shadowOf(latestAlert()).clickOnItem(5);
        tap(f, R.string.pref_key_orientation);
        shadowOf(latestAlert()).clickOnItem(1);
        tap(f, R.string.pref_key_show_app_name);
        tap(f, R.string.pref_key_vibrate);
        tap(f, R.string.pref_key_ramdom_password_key);
        tap(f, R.string.pref_key_visible_pattern);

        // A fresh LockSettings reads the stored preferences, so it shows what the next lock screen
        // will use.
        LockSettings next = new LockSettings(app); // as LockServiceActivity builds it
        assertEquals(R.animator.slide_in_left, next.showAnimation);
        assertEquals(R.animator.zoom_out, next.hideAnimation);
        assertEquals(app.getString(R.string.pref_val_orientation_landscape), next.orientation);
        assertEquals(!before.showAppName, next.showAppName);
        assertEquals(!before.vibrate, next.vibrate);
        assertEquals(!before.randomPasswordKey, next.randomPasswordKey);
        assertEquals(!before.visiblePattern, next.visiblePattern);
    }

    @Test
    public void customiseLockScreenRecreateKeepsOneFragment() {
        ActivityController<CustomizeLockScreenActivity> c = Robolectric.buildActivity(CustomizeLockScreenActivity.class).setup();
        // Recreation restores the fragment from saved state. Exactly one fragment afterwards means
        // onCreate does not add a second copy.
        c.recreate();
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("DYIAdvancedFragment"));
    }
}

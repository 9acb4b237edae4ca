/*
 * Drives the app's background, launcher-icon, icon-hiding, widget and boot flows under
 * Robolectric, each from the activity, widget click or broadcast that would start it. It then
 * checks the stored preferences, component enabled states, started services and views that result.
 * All helpers share one Application and its PackageManager. start walks an activity through its
 * lifecycle, find and press click visible text, and nextService drains the queue of started
 * services. Tests that need a PIN call seedPin first and drain the main looper with idle after
 * each action, so posted work has run before any assertion.
 */
package com.fennodex.fastapplocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.lock.LockServiceActivity;
import com.fennodex.fastapplocker.receivers.WidgetLaunchApp;
import com.fennodex.fastapplocker.receivers.WidgetStartStopService;
import com.google.android.material.navigation.NavigationView;
import com.vnsolutions.fastappslocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.BitmapUtils;
import app.util.PreferenceStore;

/** Background, launcher icon, hiding the icon, widgets and boot, each from its real start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppearanceAndReceiversJobsTest {
    /**
     * Helpers and assertions use this one Application, so preferences written through prefs() are
     * the ones read back in checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    // ---- helpers ----

    /** Android hands the lock screens AppLockService's binder; Robolectric needs it registered. */
    @Before
    public void registerAppLockServiceBinder() {
        // The binder comes from a service instance built only for this registration, not from any
        // AppLockService a test starts later.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppLockService.class),
                Robolectric.buildService(AppLockService.class).get().onBind(null));
    }

    /**
     * Each call wraps the app in a new PreferenceStore; the tests always end a chain of puts with
     * apply() before relying on the values.
     */
    private PreferenceStore prefs() {
        return new PreferenceStore(app);
    }

    /** The PIN 1234 and lock on, as ChangePasswordActivity stores them. */
    private void seedPin() {
        // The boot test relies on this being the step that adds the password, since lock status
        // alone is already true there before the call.
        prefs().put(R.string.pref_key_password, "1234").putStringRes(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password)
                .put(R.string.pref_key_selector_type, "0").put(R.string.pref_key_lock_status, true).apply();
    }

    private static void idle() {
        // Runs everything posted to the main looper, so click handlers, broadcasts and result
        // callbacks have finished before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds an activity as Android would: one that finishes in onCreate goes no further. */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).create();
        // An activity that called finish() in onCreate is left only created, because Android skips
        // start and resume for a finishing activity.
        if (!c.get().isFinishing())
            c.start().postCreate(null).resume().visible();
        // Idles in both cases, so work posted during onCreate still runs.
        idle();
        return c.get();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * Depth-first search that returns the first shown TextView, buttons included, whose text
     * equals the string exactly. It returns null when nothing matches, and also when the only
     * match is hidden by itself or by an ancestor.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), text);
                if (hit != null)
                    return hit;
            }
        return null;
    }

    /**
     * Keys are clicked in the given order and the looper is drained once at the end; for example,
     * "1", "2", "3", "4" enters a four-digit PIN digit by digit.
     */
    private static void press(View root, String... keys) {
        for (String k : keys) {
            View v = find(root, k);
            // Climbs from the matched label to the nearest ancestor with a click listener, because
            // the text inside a row or key is often not the clickable view. A key that isn't found
            // makes find return null, and this line then fails the test with a
            // NullPointerException.
            while (!v.hasOnClickListeners())
                v = (View) v.getParent();
            v.performClick();
        }
        idle();
    }

    private List<View> overlays() {
        // Lists views added through the WindowManager, such as the lock overlay; the on/off widget
        // test takes the last one as the newest.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Application.WINDOW_SERVICE))).getViews();
    }

    /** Runs the LockService command Android would start next. */
    private void runLockService(Intent command) {
        // Fails fast if the next command isn't addressed to LockService, before building anything.
        assertEquals(LockService.class.getName(), command.getComponent().getClassName());
        // Flags 0 and startId 1, as for a first start of the service.
        Robolectric.buildService(LockService.class, command).create().startCommand(0, 1);
        idle();
    }

    private Intent nextService(Class<?> cls) {
        Intent i;
        // Pops started-service intents until one targets cls. Intents for other services popped on
        // the way are discarded, so a later call cannot find them. Returns null once the queue is
        // empty.
        while ((i = shadowOf(app).getNextStartedService()) != null)
            if (cls.getName().equals(i.getComponent().getClassName()))
                return i;
        return null;
    }

    private void markServiceRunning(Class<?> cls) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, cls);
        // Replaces the whole running-services list with this single entry, so any service marked
        // earlier is no longer listed.
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    // ---- background ----

    @Test
    public void drawerColourTileShowsOnTheNextLockScreen() {
        seedPin();
        // The first launch passes false for EXTRA_SHOW_LOCK_SCREEN so the drawer can be used
        // directly; the second launch below omits it.
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, false));
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.action_change_background, 0);
        idle();
        GridView colours = main.findViewById(R.id.grdMain);
        // Position 0 of the colour grid is expected to store the blue background value.
        colours.performItemClick(null, 0, 0);
        assertEquals(str(R.string.pref_val_bg_blue), prefs().getString(R.string.pref_key_background));

        MainActivity launched = start(MainActivity.class, new Intent(app, MainActivity.class));
        // The relaunch starts a lock activity, whose intent is replayed into LockServiceActivity
        // to see the background it draws.
        Intent lock = shadowOf(launched).getNextStartedActivity();
        LockServiceActivity screen = Robolectric.buildActivity(LockServiceActivity.class, lock).setup().get();
        ImageView bg = screen.findViewById(R.id.lock_iv_background);
        // Compares the ColorDrawable's packed ARGB int with the resolved flat_blue colour.
        assertEquals(ContextCompat.getColor(app, R.color.flat_blue), ((ColorDrawable) bg.getBackground()).getColor());
    }

    @Test
    public void pickedPhotoIsSavedUprightWithTheChosenDarkness() throws Exception {
        // A 40x20 photo whose EXIF says "turn 90 degrees".
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // The image is 40 wide by 20 high; with ROTATE_90 in EXIF, an upright copy is 20 wide by
        // 40 high, which is what the size checks below expect.
        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        BitmapUtils.save(wide, photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Uri uri = Uri.parse("content://media/external/images/1");
        // Every open of the content URI gets a fresh stream on the file, so the app can read the
        // image more than once, for example for bounds and then pixels.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(photo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "Gallery";
        // Makes the pick intent resolve to a gallery activity, so it has a target when it is
        // offered.
        shadowOf(pm).addResolveInfoForIntent(pick, gallery);

        ChangeBackgroundActivity screen = start(ChangeBackgroundActivity.class, new Intent(app, ChangeBackgroundActivity.class));
        ((GridView) screen.findViewById(R.id.grdTop)).performItemClick(null, 0, 0);
        // The first top tile wraps the pick in a chooser and starts it for a result.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Answers with RESULT_OK and the URI as data, as a gallery would.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        // After the image arrives, the darkness dialog is shown under the tag "Alpha".
        BackgroundAlphaDialog dialog = (BackgroundAlphaDialog) screen.getSupportFragmentManager().findFragmentByTag("Alpha");
        View root = dialog.getView();
        ((SeekBar) root.findViewById(R.id.seekbar)).setProgress(70);
        root.findViewById(R.id.btn_okay).performClick();
        idle();

        assertEquals("saved_image", prefs().getString(R.string.pref_key_background));
        assertEquals("70", prefs().getString(R.string.pref_key_background_black_alpha));
        // Reads the saved file back; a 20 by 40 result shows the EXIF rotation was applied before
        // saving.
        Bitmap saved = BitmapUtils.loadBitmap(new File(app.getFilesDir(), "background"), new android.graphics.Point(100, 100));
        assertEquals(20, saved.getWidth());
        assertEquals(40, saved.getHeight());
        // The save leaves no "background2" file behind.
        assertFalse(new File(app.getFilesDir(), "background2").exists());

        // Picked again and closed before the full-size load finishes.
        List<Runnable> loads = new ArrayList<>();
        // Holds AsyncTask work in a list instead of running it, so the dialog can be dismissed
        // while the full-size load is still pending.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ((GridView) screen.findViewById(R.id.grdTop)).performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        ((BackgroundAlphaDialog) screen.getSupportFragmentManager().findFragmentByTag("Alpha")).dismiss();
        screen.getSupportFragmentManager().executePendingTransactions();
        // Runs the held loads after the dialog is gone. No assertion follows, so the test only
        // requires that they complete without throwing.
        loads.forEach(Runnable::run);
        idle();
    }

    @Test
    public void wallpaperAndTransparentGoThroughTheDialogAndCancelChangesNothing() {
        // Blue is stored first, so the cancelled dialog can be seen to leave it unchanged.
        prefs().put(R.string.pref_key_background, str(R.string.pref_val_bg_blue)).apply();
        ChangeBackgroundActivity screen = start(ChangeBackgroundActivity.class, new Intent(app, ChangeBackgroundActivity.class));
        GridView top = screen.findViewById(R.id.grdTop);

        // Position 4 of the top grid opens the dialog tagged "Transparent".
        top.performItemClick(null, 4, 0);
        idle();
        BackgroundAlphaDialog transparent = (BackgroundAlphaDialog) screen.getSupportFragmentManager().findFragmentByTag("Transparent");
        transparent.getView().findViewById(R.id.btn_cancel).performClick();
        idle();
        assertEquals(str(R.string.pref_val_bg_blue), prefs().getString(R.string.pref_key_background));
        // Cancel also writes no darkness value, so the key stays absent.
        assertNull(prefs().getString(R.string.pref_key_background_black_alpha));

        // Position 2 opens "SystemWallpaper". Confirming without moving the seek bar stores the
        // system background with "50".
        top.performItemClick(null, 2, 0);
        idle();
        BackgroundAlphaDialog wallpaper = (BackgroundAlphaDialog) screen.getSupportFragmentManager().findFragmentByTag("SystemWallpaper");
        wallpaper.getView().findViewById(R.id.btn_okay).performClick();
        idle();
        assertEquals(str(R.string.pref_val_bg_system), prefs().getString(R.string.pref_key_background));
        assertEquals("50", prefs().getString(R.string.pref_key_background_black_alpha));
    }

    @Test
    public void recycledTilesShowTheirOwnLabelAndColour() {
        ChangeBackgroundActivity screen = start(ChangeBackgroundActivity.class, new Intent(app, ChangeBackgroundActivity.class));
        GridView colours = screen.findViewById(R.id.grdMain);
        // Builds tile 0, then passes it as convertView for position 6, as a scrolling GridView
        // recycles views. The reused view must show position 6's label and flat_orange colour, not
        // tile 0's.
        View tile = colours.getAdapter().getView(0, null, colours);
        View reused = colours.getAdapter().getView(6, tile, colours);
        assertEquals(app.getResources().getStringArray(R.array.pref_names_background_color)[6],
                ((TextView) reused.findViewById(R.id.txtNameBG)).getText().toString());
        assertEquals(ContextCompat.getColor(app, R.color.flat_orange),
                ((ColorDrawable) reused.findViewById(R.id.imgBG).getBackground()).getColor());
        GridView top = screen.findViewById(R.id.grdTop);
        // The same check for the top grid: position 5 built over a recycled tile shows its own
        // name, and position 4 built over that has no image drawable.
        View custom = top.getAdapter().getView(5, top.getAdapter().getView(0, null, top), top);
        assertEquals(app.getResources().getStringArray(R.array.pref_names_background_custom)[5],
                ((TextView) custom.findViewById(R.id.txtNameBG)).getText().toString());
        assertNull(((ImageView) top.getAdapter().getView(4, custom, top).findViewById(R.id.imgBG)).getDrawable());
    }

    // ---- launcher icon disguise ----

    private int state(String alias) {
        // Reads the enabled state of an activity alias, given by class name, in the app's own
        // package.
        return pm.getComponentEnabledSetting(new ComponentName(app, alias));
    }

    @Test
    public void calendarDisguiseSwapsTheLauncherAliasAndUncheckingRestoresIt() {
        ChangeAppIconActivity screen = start(ChangeAppIconActivity.class, new Intent(app, ChangeAppIconActivity.class));
        // Tapping the calendar row opens an AlertDialog that holds a shortcuts list and a visible
        // Cancel button.
        screen.findViewById(R.id.layoutCal).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Button cancel = picker.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(str(R.string.cancel), cancel.getText().toString());
        RecyclerView list = picker.findViewById(R.id.shortcuts_recycler);
        press(list, str(R.string.calendar));

        // Choosing an entry closes the dialog, enables only the Calendar alias among those
        // checked, stores CALENDAR_ICON and checks the row's switch.
        assertFalse(picker.isShowing());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.fennodex.fastapplocker.MainActivityAlias.Calendar"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.fennodex.fastapplocker.MainActivityAlias"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.fennodex.fastapplocker.MainActivityAlias.Photos"));
        assertEquals(ChangeAppIconActivity.CALENDAR_ICON, prefs().getInt(R.string.pref_key_change_launcher_icon_status, 0));
        assertTrue(((SwitchCompat) screen.findViewById(R.id.switch_cal)).isChecked());

        // A second tap on the checked row asks nothing. With no idle before the checks, the
        // default alias, the disabled calendar alias and DEFAULT_ICON must already hold when
        // performClick returns.
        screen.findViewById(R.id.layoutCal).performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("com.fennodex.fastapplocker.MainActivityAlias"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.fennodex.fastapplocker.MainActivityAlias.Calendar"));
        assertEquals(ChangeAppIconActivity.DEFAULT_ICON, prefs().getInt(R.string.pref_key_change_launcher_icon_status, 0));
    }

    // ---- hiding the icon ----

    @Test
    public void hidingIsRefusedUntilTheDialCodeOpensTheApp() {
        seedPin();
        ActivityController<HideIconActivity> c = Robolectric.buildActivity(HideIconActivity.class, new Intent(app, HideIconActivity.class)).setup();
        HideIconActivity screen = c.get();
        SwitchCompat hide = screen.findViewById(R.id.switch_hide_applock);
        // Before any secret entrance has been tried, turning the switch on is reverted at once,
        // the notice is shown and the hide preference stays false.
        hide.setChecked(true);
        assertFalse(hide.isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_notice).getVisibility());
        assertFalse(prefs().getBoolean(R.string.pref_key_hide_launcher_icon, R.bool.pref_def_hide_launcher_icon));

        // The dial code is edited to 4321.
        screen.findViewById(R.id.btn_edit_dialer_code).performClick();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.edt_name)).setText(" 4321 ");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("4321", ((EditText) screen.findViewById(R.id.edt_dialer_code)).getText().toString());

        // Dialling it: the outgoing call is dropped and the app opens.
        c.pause().stop();
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "4321");
        String[] dialled = {null};
        // Ordered broadcast with "4321" as the initial result data, as a dialler sends it. This
        // final receiver runs last and sees null if the app's receiver cleared the result, which
        // is recorded as "cancelled".
        app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialled[0] = getResultData() == null ? "cancelled" : getResultData();
            }
        }, null, Activity.RESULT_OK, "4321", null);
        idle();
        assertEquals("cancelled", dialled[0]);
        // In place of the call, the app's MainActivity is started.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // Back on the screen, the entrance now reads as tried, so hiding is allowed and the
        // default launcher alias is disabled.
        c.restart().resume();
        assertEquals(str(R.string.already_tried), ((TextView) screen.findViewById(R.id.txt_dialer_had_tried)).getText().toString());
        hide.setChecked(true);
        assertTrue(hide.isChecked());
        assertTrue(prefs().getBoolean(R.string.pref_key_hide_launcher_icon, R.bool.pref_def_hide_launcher_icon));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("com.fennodex.fastapplocker.MainActivityAlias"));
    }

    @Test
    public void browserLinkMarksItsEntranceTried() {
        seedPin();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, false)).setup();
        // A VIEW intent for the address in hide_icon_message_from_browser_web_address, delivered
        // through onNewIntent, is enough to set the browser-tried preference.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(str(R.string.hide_icon_message_from_browser_web_address))));
        assertTrue(prefs().getBoolean(R.string.pref_key_browser_launch_had_tried, R.bool.pref_def_browser_launch_had_tried));
    }

    // ---- widgets ----

    @Test
    public void launchWidgetOpensTheAppAndMarksItsEntranceTried() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The shadow applies the provider's views to a real view, so its button can be clicked.
        int id = widgets.createWidget(WidgetLaunchApp.class, R.layout.widget_layout);
        widgets.getViewFor(id).findViewById(R.id.img_open_app).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(prefs().getBoolean(R.string.pref_key_widget_had_tried, R.bool.pref_def_widget_launch_had_tried));
    }

    @Test
    public void onOffWidgetShowsTheStateAndTurningOffNeedsTheUnlock() {
        seedPin();
        // seedPin turned the lock on; this switches it off so the widget starts in the off state.
        prefs().put(R.string.pref_key_lock_status, false).apply();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetStartStopService.class, R.layout.widget_layout_service_on_off);
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.img_open_app);
        // getCreatedFromResId tells which drawable resource the icon was set from.
        assertEquals(R.drawable.ic_widget_off, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // On: one tap.
        icon.performClick();
        idle();
        assertTrue(prefs().getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status));
        // Turning on takes no PIN and starts AppLockService.
        assertNotNull(nextService(AppLockService.class));
        // The next update shows "on" and keeps the click.
        widgets.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        icon = widgets.getViewFor(id).findViewById(R.id.img_open_app);
        assertEquals(R.drawable.ic_widget_on, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Off: the tap asks for the PIN on the overlay.
        markServiceRunning(AppLockService.class);
        icon.performClick();
        idle();
        assertTrue(prefs().getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status));
        // LockService shows the PIN overlay. Pressing 1, 2, 3, 4 on the newest overlay matches the
        // seeded PIN, which turns the lock off and shows the service_stopped toast.
        runLockService(nextService(LockService.class));
        press(overlays().get(overlays().size() - 1), "1", "2", "3", "4");
        assertFalse(prefs().getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status));
        assertEquals(str(R.string.service_stopped), ShadowToast.getTextOfLatestToast());
    }

    // ---- boot ----

    @Test
    public void bootStartsTheServiceOnlyWhenTheLockIsOnWithAPassword() {
        prefs().put(R.string.pref_key_lock_status, true).apply();
        // Lock status is true but no password is stored yet, so boot must not start
        // AppLockService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(nextService(AppLockService.class));
        // nextService drained the queue above, so the next check sees only what the second boot
        // broadcast starts.
        seedPin();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(nextService(AppLockService.class));
    }
}

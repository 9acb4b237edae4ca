/*
 * Drives MainActivity and its app list under Robolectric, with installed packages, preferences and
 * a bound AppLockService. The tests cover listing, search, refresh, locking by tap and by menu,
 * the usage-access and overlay permission flows, and locking incoming calls. setUp installs five
 * packages, marks Settings and Gamma locked and grants both permissions; tests that need a missing
 * permission take it away before openApps. Helpers find rows and dialogs by walking view trees and
 * settle the main looper, and waitFor covers the list load that completes asynchronously.
 */
package app.lock.applist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.StringBuilderPrinter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.ui.AppListFragment;
import com.fennodex.fastapplocker.ui.MainActivity;
import com.fennodex.fastapplocker.ui.UsageStatsGuideView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.util.PreferenceStore;

/** The app list, locking from it (incoming calls too), and the permission flows around it. */
@RunWith(RobolectricTestRunner.class)
public class AppListJobsTest {
    private Application app;
    private AppLockService service;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The password 1234 with the password lock type is what the incoming-call test later types
        // on the keypad.
        new PreferenceStore(app).put(R.string.pref_key_password, "1234")
                .putStringRes(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password).apply();
        // Settings and the three example apps get launcher activities; the dialer gets none.
        install("com.android.settings", "Settings", true);
        install("com.android.dialer", "Phone", false);
        install("com.example.alpha", "Alpha", true);
        install("com.example.beta", "Beta", true);
        install("com.example.gamma", "Gamma", true);
        // A true boolean under a package name marks it locked, so locked() starts as Settings and
        // Gamma; commit writes it before any activity reads it.
        PreferenceStore.getPreferences(app).edit().putBoolean("com.android.settings", true)
                .putBoolean("com.example.gamma", true).commit();
        usageAccess(true);
        ShadowSettings.setCanDrawOverlays(true);
        // Binding to AppLockService from the app returns this instance's binder, so whatever
        // MainActivity does through the binding can be read back from service.
        service = Robolectric.buildService(AppLockService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AppLockService.class),
                new ComponentName(app, AppLockService.class), service.onBind(null));
    }

    private void install(String pkg, String label, boolean launcher) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (launcher) {
            // A MAIN/LAUNCHER filter on an added activity lets the package manager list the app as
            // launchable.
            ComponentName cn = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
        }
    }

    private void usageAccess(boolean allowed) {
        // Sets the usage-stats app op for this app; MODE_IGNORED leaves access denied.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** The device has a usage-access screen, so MainActivity offers it. */
    private void usageScreen() {
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.settings", "com.android.settings.UsageAccess"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), screen);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling and 10 ms sleeps, about 3 s, because the list fills off the
        // main thread; the final assert fails if the condition never held.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** MainActivity past its self-lock, as the lock screen reopens it, then the drawer's "Apps". */
    private void openApps() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, false)).setup();
        ((NavigationView) controller.get().findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.action_app_lock, 0);
        idle();
        waitFor(() -> fragment().getAdapter() != null && fragment().getAdapter().getItemCount() > 0);
        // Only the app list fragment is attached after the switch.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }

    private AppListFragment fragment() {
        return (AppListFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The rows as shown: "#" before a header, "+" before a locked app. */
    private String rows() {
        AppListAdapter adapter = fragment().getAdapter();
        List<String> rows = new ArrayList<>();
        // Each position gets a fresh holder bound as the adapter would bind it, so labels and
        // checkbox states are read without scrolling; header rows have no txtName.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AppListAdapter.ItemHolder holder = adapter.onCreateViewHolder(
                    fragment().getView().findViewById(R.id.my_recycler_view), adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            TextView name = holder.itemView.findViewById(R.id.txtName);
            rows.add(name == null ? "#" + ((TextView) holder.itemView.findViewById(R.id.listName)).getText()
                    : (((CheckBox) holder.itemView.findViewById(R.id.cbxApps)).isChecked() ? "+" : "") + name.getText());
        }
        return rows.toString();
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view))
            return view;
        // Depth-first and pre-order: the view itself beats its descendants, and the first match in
        // child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null)
                return found;
        }
        return null;
    }

    private static View withText(View root, String text) {
        View found = find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        assertTrue("no " + text, found != null);
        // Returns the parent of the matching text, which is the container that takes the click.
        return (View) found.getParent();
    }

    /** The app row titled title, laid out in the list. */
    private View row(String title) {
        idle();
        View decor = controller.get().getWindow().getDecorView();
        // Measuring and laying out the window at 1080 x 4000 gives every list row a view, so even
        // a row far down can be found.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
        // One more parent up from withText's result reaches the list item itself.
        return (View) withText(fragment().getView(), title).getParent();
    }

    private View notice(int text) {
        return withText(controller.get().findViewById(R.id.linerLayout_tab_and_notice), app.getString(text));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Picks the item from the row's long-press menu; returns the item's label. */
    private String longPressMenu(String title, int itemId) {
        // The long press opens a context menu in its own window; the item is looked up by id in
        // the first menu list found among the windows.
        row(title).performLongClick();
        for (View window : windows()) {
            ListView list = (ListView) find(window, v -> v instanceof ListView);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                MenuItem item = (MenuItem) list.getAdapter().getItem(i);
                if (item.getItemId() == itemId) {
                    // performItemClick with the adapter's id is what a tap on a menu row
                    // dispatches.
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    idle();
                    return item.getTitle().toString();
                }
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }

    private static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void press(Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private String locked() {
        // Sorted, so the string compares the same whatever the storage order.
        return new TreeSet<>(PreferenceStore.getLockedPackages(app)).toString();
    }

    /** Whether the bound AppLockService holds Settings locked (its lockedStates map). */
    @SuppressWarnings("unchecked")
    private boolean serviceLocksSettings() throws Exception {
        // Reads the private lockedStates map through reflection.
        java.lang.reflect.Field states = AppLockService.class.getDeclaredField("lockedStates");
        states.setAccessible(true);
        return ((java.util.Map<String, Boolean>) states.get(service)).get("com.android.settings");
    }

    @Test
    public void appListShowsSectionsSearchRefreshAndShare() throws Exception {
        openApps();
        // Headers split the list into Important, System and Apps; locked apps carry +, and within
        // Apps the locked Gamma sorts before Alpha and Beta.
        assertEquals("[#Important, +Settings, #System, Incoming call, Phone, #Apps, +Gamma, Alpha, Beta]", rows());

        MenuItem search = ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.apps_menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("alp", false);
        // The filter drops the headers and any rows that do not match; an empty query brings back
        // all nine rows.
        waitFor(() -> fragment().getAdapter().getItemCount() == 1);
        assertEquals("[Alpha]", rows());
        ((SearchView) search.getActionView()).setQuery("", false);
        waitFor(() -> fragment().getAdapter().getItemCount() == 9);

        row("Beta").performClick();
        // A tap locks Beta at once, but the order stays the same until the list is rebuilt.
        assertEquals("[#Important, +Settings, #System, Incoming call, Phone, #Apps, +Gamma, Alpha, +Beta]", rows());
        SwipeRefreshLayout swipe = fragment().getView().findViewById(R.id.swipeContainer);
        // A drag from y 100 to 1600 in 150 px steps (DOWN, then MOVEs, then UP at 1600) is long
        // enough to start the refresh spinner.
        for (int y = 100, action = MotionEvent.ACTION_DOWN; y <= 1600; y += 150, action = MotionEvent.ACTION_MOVE)
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, y == 1600 ? MotionEvent.ACTION_UP : action, 100, y, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner animation that ends in onRefresh is not drawn under Robolectric: call its listener.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertFalse(swipe.isRefreshing());
        // After the refresh the list is rebuilt, and the locked Beta and Gamma now come before
        // Alpha.
        assertEquals("[#Important, +Settings, #System, Incoming call, Phone, #Apps, +Beta, +Gamma, Alpha]", rows());

        shadowOf(app).clearNextStartedActivities();
        // Share opens a chooser wrapping a text intent that carries this package's store page.
        shadowOf(controller.get()).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tappingAndTheLongPressMenuLockAndUnlockRows() throws Exception {
        openApps();
        // A tap on an unlocked row locks it, and a second tap unlocks it again.
        row("Alpha").performClick();
        assertEquals("[com.android.settings, com.example.alpha, com.example.gamma]", locked());
        row("Alpha").performClick();
        row("Settings").performClick();
        // Unlocking Settings asks first: Negative keeps it locked and Positive unlocks it.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[com.android.settings, com.example.gamma]", locked());
        row("Settings").performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[com.example.gamma]", locked());

        // The item with id apps_menu_unprotected is labelled lock all and locks Alpha, Beta and
        // Gamma.
        assertEquals(app.getString(R.string.menu_lock_all), longPressMenu("Beta", R.id.apps_menu_unprotected));
        assertEquals("[com.example.alpha, com.example.beta, com.example.gamma]", locked());
        // apps_menu_unprotected_all is labelled unlock all and empties the locked set.
        assertEquals(app.getString(R.string.menu_unlock_all), longPressMenu("Beta", R.id.apps_menu_unprotected_all));
        assertEquals("[]", locked());
        shadowOf(app).clearNextStartedActivities();
        longPressMenu("Beta", R.id.apps_menu_launch_app);
        assertEquals("com.example.beta", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Without usage access a tap only opens the permission dialog, and the menu dialog's Cancel changes nothing.
        usageAccess(false);
        // With usage access off, the tap locks nothing, and the dialog shows its usage-stats part.
        row("Alpha").performClick();
        Dialog permit = latestDialog();
        assertTrue(permit.isShowing());
        assertEquals(View.VISIBLE, permit.findViewById(R.id.layoutUsageStats).getVisibility());
        permit.dismiss();
        longPressMenu("Beta", R.id.apps_menu_unprotected);
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[]", locked());
        // Nothing is locked, so no row carries the + mark.
        assertEquals("[#Important, Settings, #System, Incoming call, Phone, #Apps, Gamma, Alpha, Beta]", rows());
    }

    @Test
    public void permissionScreensOpenAndThePollBringsMainBackWithTheGrant() throws Exception {
        usageAccess(false);
        ShadowSettings.setCanDrawOverlays(false);
        usageScreen();
        // Both permissions are missing and a usage-access screen exists, so both notices show.
        openApps();
        shadowOf(app).clearNextStartedActivities();
        notice(R.string.service_drawing_over_other_apps).performClick();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay screen is opened for this package only.
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        // Without the permissions the service holds Settings unlocked, although it is stored as
        // locked.
        assertFalse(serviceLocksSettings());
        notice(R.string.service_notice_usage_stats_turn_off).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        row("Alpha").performClick();
        // The permission dialog from the tap offers both screens, and btnOverlap opens the overlay
        // one.
        latestDialog().findViewById(R.id.btnOverlap).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        row("Alpha").performClick();
        Dialog permit = latestDialog();
        permit.findViewById(R.id.btnUsageStats).performClick();
        // Choosing usage access closes the dialog before leaving for the settings screen.
        assertFalse(permit.isShowing());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // 500 ms later the guide shows over the usage-access screen until it completes.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View guide = windows().stream().filter(v -> v instanceof UsageStatsGuideView).findFirst().get();
        // Back dismisses the guide with a slide animation; stepping that animation from 0 to 400
        // ms ends it, and the window is removed.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Animation slide = guide.findViewById(R.id.container).getAnimation();
        slide.getTransformation(0, new Transformation());
        slide.getTransformation(400, new Transformation());
        assertFalse(windows().contains(guide));

        usageAccess(true);
        // After the grant the poll starts MainActivity; of the started intents, only the last one
        // carrying the usage-access mode is kept.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent back = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            if (next.getIntExtra(MainActivity.EXTRA_GRANT_PERMISSION_MODE, -1) == AppListFragment.USAGE_ACCESS_TYPE)
                back = next;
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(back.getBooleanExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, true));
        // Delivering that intent to the running activity shows the granted toast. It also lets the
        // service lock Settings and completes the pending lock of Alpha, tapped earlier.
        controller.newIntent(back);
        assertEquals(app.getString(R.string.usage_stats_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(serviceLocksSettings());
        assertEquals("[#Important, +Settings, #System, Incoming call, Phone, #Apps, +Gamma, +Alpha, Beta]", rows());
        assertEquals("[com.android.settings, com.example.alpha, com.example.gamma]", locked());
    }

    @Test
    public void noticesStillOpenTheirScreenAfterMainIsRecreated() throws Exception {
        usageAccess(false);
        usageScreen();
        openApps();
        // After recreation the notices must still reach the new activity instance.
        controller.recreate();
        idle();
        shadowOf(app).clearNextStartedActivities();
        notice(R.string.service_notice_usage_stats_turn_off).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // Leaving without a grant: the poll ends with the fragment.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        StringBuilder queue = new StringBuilder();
        // Dumping the main queue lists its pending messages; none may name AppListFragment once
        // the fragment is destroyed.
        Looper.getMainLooper().dump(new StringBuilderPrinter(queue), "");
        assertFalse(queue.toString(), queue.toString().contains(AppListFragment.class.getName()));
    }

    @Test
    public void incomingCallRowLocksRingingCallsUntilUnlocked() throws Exception {
        install("com.android.phone", "Phone services", false);
        openApps();
        row(app.getString(R.string.incomming_call)).performClick();
        // Locking the incoming-call row first asks for READ_PHONE_STATE, and nothing is locked
        // until it is granted.
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        assertEquals("[android.permission.READ_PHONE_STATE]", Arrays.toString(request.requestedPermissions));
        assertEquals("[com.android.settings, com.example.gamma]", locked());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, the call row is stored as a package name among the locked ones.
        assertEquals("[com.android.settings, com.example.gamma, vnnewsolutions.android.imcommingcall]", locked());

        // A ringing broadcast with a number makes the app start LockService; the last such start
        // is the one used to build the service.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        idle();
        Intent show = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            if (LockService.class.getName().equals(next.getComponent().getClassName()))
                show = next;
        ServiceController<LockService> lock = Robolectric.buildService(LockService.class, show).create().startCommand(0, 1);
        idle();
        // Another app's lock request, then a rotation: the call lock stays.
        lock.withIntent(LockService.getLockIntent(app, "com.example.gamma")).startCommand(0, 2);
        lock.get().onConfigurationChanged(app.getResources().getConfiguration());
        idle();
        View overlay = windows().get(windows().size() - 1);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.layout_caller).getVisibility());
        // Only digits are compared, so number formatting does not matter; with no matching contact
        // the name falls back to unknown number.
        assertTrue(((TextView) overlay.findViewById(R.id.txtCallerNumber)).getText().toString().replaceAll("\\D", "").endsWith("5551234"));
        assertEquals(app.getString(R.string.unknow_number), ((TextView) overlay.findViewById(R.id.txtCallerName)).getText().toString());

        // Typing the password from setUp on the keypad, then two seconds of looper time, unlocks
        // and removes the overlay.
        for (char digit : "1234".toCharArray())
            find(overlay, v -> v instanceof Button && String.valueOf(digit).contentEquals(((Button) v).getText())).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(windows().contains(overlay));
    }
}

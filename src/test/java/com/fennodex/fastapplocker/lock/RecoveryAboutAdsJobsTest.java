/*
 * End-to-end Robolectric tests that drive the app from its real entry points. MainActivity, opened
 * from the launcher, hands over to the lock screen or setup, and LockService shows the overlay.
 * From there the tests exercise recovery by e-mail and by recovery code, recovery e-mail setup,
 * fingerprint unlock, the About screen, the rate prompt, the companion promotion and ad gating.
 * setUp stores a PIN, a fixed Android ID and an installed target package, and binds AppLockService
 * so the lock screens can connect. The helpers chain, with openMain using openLock and openLock
 * using launch, and FlagStore counters and flags are preset before each screen opens.
 */
package com.fennodex.fastapplocker.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.fragment.app.Fragment;

import app.core.storage.FlagStore;
import app.util.PreferenceStore;

import com.fennodex.fastapplocker.ui.*;
import com.fennodex.view.ConstrainLayoutRoot;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.icegreen.greenmail.util.*;
import com.vnsolutions.fastappslocker.R;

import jakarta.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.ArrayList;

/** Each from its real start: recovery, fingerprint, About, rating, promotion and ads. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryAboutAdsJobsTest {
    /**
     * The PIN that the password lock type checks; typePin clicks its digits in this order.
     */
    private static final String PIN = "1234";
    private static final String TARGET = "com.example.target";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();
    /**
     * PreferenceStore holds settings such as the password, lock type and recovery codes, while
     * FlagStore holds the counters and flags that the rate and ad gates read.
     */
    private final PreferenceStore prefs = new PreferenceStore(app);
    private final FlagStore flags = new FlagStore(app);

    @Before
    public void setUp() {
        // AsyncTask bodies run inline on whatever thread calls execute, so no background executor
        // is left between steps or tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);   // results arrive when the looper idles
        // A password plus the password lock type makes launch hand over to the lock screen.
        // recoveryEmailSetupFromFirstRunAndSettings clears the password to reach first-run setup
        // instead.
        prefs.put(R.string.pref_key_password, PIN).putStringRes(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password).apply();
        // A fixed Android ID lets the super recovery dialog's text be compared exactly.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        PackageInfo target = new PackageInfo();
        target.packageName = TARGET;
        // Installing the target package gives LockService.startLock a real app to lock.
        shadowOf(pm).installPackage(target);
        // The locking service runs while a lock shows; the lock screens bind to it.
        AppLockService running = Robolectric.buildService(AppLockService.class).create().get();
        // Any bind to AppLockService receives the binder of the service created just above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AppLockService.class),
                new ComponentName(app, AppLockService.class), running.onBind(null));
    }

    // ---- helpers ----

    private static void idle(long ms) {
        // Advances the paused main looper clock by ms and runs everything posted up to that time;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Raises a FlagStore counter the given number of times, to put it just below or at a gate
     * before the screen that reads it opens.
     */
    private void count(String key, int times) {
        for (int i = 0; i < times; i++)
            flags.incrementCount(key);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private Intent nextActivity(Class<?> expected) {
        // Consumes the oldest queued started-activity intent and fails unless it targets expected,
        // so each call checks the next start in order.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    private <T extends Activity> T start(Class<T> type) {
        // setup runs the activity through create, start and resume with the intent the app sent,
        // so the screen is fully shown.
        return Robolectric.buildActivity(type, nextActivity(type)).setup().get();
    }

    /** MainActivity from the launcher; it finishes at once, handing over to setup or the lock screen. */
    private void launch() {
        // create alone is enough, because isFinishing being true shows MainActivity has already
        // queued the next activity, which the caller then reads with nextActivity.
        assertTrue(Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().get().isFinishing());
    }

    private ActivityController<LockServiceActivity> openLock() {
        launch();
        ActivityController<LockServiceActivity> lock = Robolectric.buildActivity(LockServiceActivity.class,
                nextActivity(LockServiceActivity.class)).setup();
        // Idles 100 ms so that work the lock screen posts after opening has run before the test
        // touches it.
        idle(100);
        return lock;
    }

    private static void typePin(View keys) {
        for (char c : PIN.toCharArray()) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches substrings regardless of case, so the filter below keeps
            // only a Button whose text is exactly the digit. get fails the test if no such key
            // exists.
            keys.findViewsWithText(found, String.valueOf(c), View.FIND_VIEWS_WITH_TEXT);
            found.stream().filter(v -> v instanceof Button && text(v).equals(String.valueOf(c))).findFirst().get().performClick();
        }
    }

    /** Launcher, lock screen, right PIN: MainActivity as the user gets it. */
    private MainActivity openMain() {
        // The right PIN unlocks, and the lock screen then starts MainActivity, which start builds
        // from that intent.
        typePin(openLock().get().findViewById(R.id.lock_lockview));
        MainActivity main = start(MainActivity.class);
        // idle(0) runs what MainActivity posts on opening, before the test reads its state.
        idle(0);
        return main;
    }

    /** After the app's first open (which makes the recovery code), LockService started as its callers do. */
    private ServiceController<LockService> openOverlay() {
        launch();
        // Clearing what launch queued makes getNextStartedService below return the intent
        // startLock sends.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        LockService.startLock(app, TARGET);
        ServiceController<LockService> service = Robolectric.buildService(LockService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        // 500 ms lets the overlay be added to the window manager before overlay() looks for it.
        idle(500);
        assertNotNull(overlay());
        return service;
    }

    private View overlay() {
        // Scans every view added through the shadow window manager. It returns null once the
        // overlay is removed, which the tests use to confirm unlocking.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof ConstrainLayoutRoot)   // the overlay's own root; activities add their decor
                return v;
        }
        return null;
    }

    /** Delivers the HIDE the code sent to the running overlay, as Android would. */
    private void deliverHide(ServiceController<LockService> service) {
        // Picks the first started intent whose action is ACTION_HIDE; get fails the test if none
        // was sent.
        Intent hide = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> LockService.ACTION_HIDE.equals(i.getAction())).findFirst().get();
        // Delivering it through the same controller and idling 1000 ms lets the overlay hide and
        // be removed.
        service.withIntent(hide).startCommand(0, 0);
        idle(1000);
    }

    /** A tap (or long press) on More, then the one entry its menu shows; returns the dialog it opens. */
    private Dialog moreMenu(View more, boolean longPress) {
        if (longPress)
            assertTrue(more.performLongClick());
        else
            more.performClick();
        // The menu is a popup whose content is a ListView. Exactly one entry is expected for both
        // the short-press and the long-press menu.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(1, items.getAdapter().getCount());
        // Clicking position 0 opens that entry's dialog, and idling lets the dialog show before it
        // is returned.
        items.performItemClick(null, 0, 0);
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void assertShakes(View v) {
        // 30 ms into the shake the view must be off its resting X. The 400 ms that follow let the
        // animation finish before the next step.
        idle(30);
        assertNotEquals(0f, v.getTranslationX(), 0.01f);
        idle(400);
    }

    private void opensChangePassword() {
        Intent change = nextActivity(ChangePasswordActivity.class);
        // The change-password screen must receive the lock settings as a Serializable extra and
        // stay open rather than finish.
        assertTrue(change.getSerializableExtra(LockService.EXTRA_OPTIONS) instanceof LockSettings);
        assertFalse(Robolectric.buildActivity(ChangePasswordActivity.class, change).setup().get().isFinishing());
    }

    /** GreenMail on the port recovery_smtp_port names, once no other run holds it. */
    private GreenMail startMailServer() throws InterruptedException {
        // Tries up to 31 times, 2 s apart, because another run may still hold the port; the last
        // failure is rethrown.
        for (int i = 0; ; i++) {
            GreenMail server = new GreenMail(new ServerSetup(Integer.parseInt(app.getString(R.string.recovery_smtp_port)),
                    app.getString(R.string.recovery_smtp_host), ServerSetup.PROTOCOL_SMTP));
            try {
                server.start();
                return server;
            } catch (RuntimeException busy) {
                // stop releases whatever the failed start opened before the next try.
                server.stop();
                if (i == 30)
                    throw busy;
                Thread.sleep(2000);
            }
        }
    }

    private Fragment openDrawerItem(MainActivity main, int item) {
        // performIdentifierAction returns true only if the drawer handled the item. After idling,
        // the fragment now in the container is returned.
        assertTrue(((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0));
        idle(0);
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void clickPreference(Fragment settings, int keyRes) {
        // Walks the settings list and clicks the first Preference whose key matches keyRes,
        // failing the test if none matches.
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && app.getString(keyRes).equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, 0);
                idle(0);
                return;
            }
        }
        fail("no preference " + app.getString(keyRes));
    }

    private void installActivity(String pkg, String action, String category, String scheme) throws Exception {
        // Registers an activity in pkg with a matching intent filter so such intents resolve to
        // it. A null scheme leaves the filter without a data scheme.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null)
            filter.addDataScheme(scheme);
        shadowOf(pm).addIntentFilterForActivity(activity, filter);
    }

    /** A store app that opens market:// links. */
    private void installStore() throws Exception {
        installActivity("com.android.vending", Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");
    }

    private void assertOpensStore(String pkg) {
        // Consumes the next started activity and checks that its data is the store details page
        // for pkg.
        assertEquals(Uri.parse("market://details?id=" + pkg), shadowOf(app).getNextStartedActivity().getData());
    }

    /** The only way to pass the pro check: a key app signed with this app's key. */
    private void installProKey() {
        // This app and the key package get the same signature, and the pro check passes on that
        // match.
        Signature own = new Signature("0a0b0c");
        // The app's own package info is edited in place so that its signatures hold own.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{own};
        PackageInfo pro = new PackageInfo();
        pro.packageName = app.getString(R.string.package_pro_key);
        pro.signatures = new Signature[]{own};
        shadowOf(pm).installPackage(pro);
    }

    private ShadowFingerprintManager fingerprintOn(boolean hardware) {
        // The feature flag, hardware, one enrolled fingerprint and the setting are all switched
        // on. Passing hardware false tests the path without a platform reader.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(hardware);
        reader.setDefaultFingerprints(1);
        prefs.put(R.string.pref_key_finger_print, true).apply();
        return reader;
    }

    private int wrongTries() {
        // Returns the largest incorrect_times from access-fail broadcasts, or 0 if none was sent;
        // -1 stands for a broadcast without the extra.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.vnnewsolutions.intent.action.LOCKER_ACCESS_FAIL".equals(i.getAction()))
                .mapToInt(i -> i.getIntExtra("incorrect_times", -1)).max().orElse(0);
    }

    /** Draws an L through cells 00, 01, 02, 12 of the 3 x 3 grid. */
    private static void drawPattern(PatternView view) {
        // The last entry repeats 12 so that the UP lands on the final cell, which the MOVE before
        // it already added.
        int[][] cells = {{0, 0}, {0, 1}, {0, 2}, {1, 2}, {1, 2}};
        // Cell size is the padded content area split in three, and each point is a cell centre;
        // with width 300 and no padding, column 2 is at x 250.
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(0, 0, action, view.getPaddingLeft() + w * (cells[i][1] + 0.5f),
                    view.getPaddingTop() + h * (cells[i][0] + 0.5f), 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    // ---- forgot password by e-mail ----

    /** More -> forgot password: no e-mail, no network, Send once, step 2, wrong code, right code. */
    private void recoverByEmail(View more) throws Exception {
        // With no recovery e-mail stored, Send is disabled.
        assertFalse(moreMenu(more, false).findViewById(R.id.btn_send_mail).isEnabled());
        ShadowDialog.getLatestDialog().dismiss();
        prefs.put(R.string.pref_key_authetication_email, "owner@example.com").apply();

        Dialog dialog = moreMenu(more, false);
        Button send = dialog.findViewById(R.id.btn_send_mail);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, Send shows the not-available text and no reset code is stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        send.performClick();
        assertEquals(app.getString(R.string.network_is_not_avaiable), text(send));
        assertNull(prefs.getString(R.string.pref_key_reset_code));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The server listens where the app sends recovery mail, so the real send path is
        // exercised.
        GreenMail server = startMailServer();
        String code;
        try {
            send.performClick();
            String sending = app.getString(R.string.sending);
            assertEquals(sending, text(send));
            // Polls up to 750 times, 20 ms apart (about 15 s), while the button still reads
            // "sending", idling each time so the result can post.
            for (int i = 0; i < 750 && sending.equals(text(send)); i++) {
                Thread.sleep(20);
                idle(0);
            }
            assertEquals(app.getString(R.string.an_email_sent), text(send));
            assertFalse(send.isEnabled());
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.layoutStep2).getVisibility());
            // The reset code is stored when the mail is sent, and the one received mail must
            // contain it and go to the stored address.
            code = prefs.getString(R.string.pref_key_reset_code);
            MimeMessage[] mails = server.getReceivedMessages();
            assertEquals(1, mails.length);
            assertEquals("owner@example.com", mails[0].getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(mails[0]).contains(code));
        } finally {
            server.stop();
        }
        dialog.dismiss();

        // The code is made once: the next dialog goes straight to step 2 and keeps it.
        AlertDialog again = (AlertDialog) moreMenu(more, false);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutStep2).getVisibility());
        assertEquals(code, prefs.getString(R.string.pref_key_reset_code));
        EditText input = again.findViewById(R.id.et_auth_number);
        // A wrong code must shake the input and leave the dialog open; the stored code closes it
        // and opens ChangePasswordActivity.
        input.setText("1234567");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertShakes(input);
        assertTrue(again.isShowing());
        input.setText(code);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(again.isShowing());
        opensChangePassword();
    }

    @Test
    public void forgotPasswordByEmailOnLockScreen() throws Exception {
        ActivityController<LockServiceActivity> lock = openLock();
        recoverByEmail(lock.get().findViewById(R.id.btnMore));
        // The lock screen finishes once recovery hands over to change password.
        assertTrue(lock.get().isFinishing());
    }

    @Test
    public void forgotPasswordByEmailOnOverlay() throws Exception {
        ServiceController<LockService> service = openOverlay();
        recoverByEmail(overlay().findViewById(R.id.btnMore));
        // The overlay goes away only through the HIDE that the code sent, delivered here.
        deliverHide(service);
        assertNull(overlay());
    }

    // ---- super recovery ----

    /** Long press on More: device id, wrong code, stored recovery code. */
    private void superRecover(View more, int okButton) {
        String recovery = prefs.getString(R.string.pref_key_recovery_code);
        assertNotNull(recovery);   // made by MainActivity
        Dialog dialog = moreMenu(more, true);
        // On the lock screen this dialog uses the AlertDialog positive button, while on the
        // overlay it uses a view whose id is passed in.
        View ok = okButton == 0 ? ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE) : dialog.findViewById(okButton);
        // The dialog shows the Android ID that setUp stored.
        assertEquals("Android ID: a1b2c3d4e5f6", text(dialog.findViewById(R.id.tv_android_id)));
        EditText input = dialog.findViewById(R.id.et_super_auth_number);
        input.setText("1234567");
        ok.performClick();
        assertShakes(input);
        assertTrue(dialog.isShowing());
        input.setText(recovery);
        ok.performClick();
        assertFalse(dialog.isShowing());
        opensChangePassword();
    }

    @Test
    public void superRecoveryOnLockScreen() {
        ActivityController<LockServiceActivity> lock = openLock();
        superRecover(lock.get().findViewById(R.id.btnMore), 0);
        assertTrue(lock.get().isFinishing());
    }

    @Test
    public void superRecoveryOnOverlay() {
        ServiceController<LockService> service = openOverlay();
        superRecover(overlay().findViewById(R.id.btnMore), R.id.btn_okay);
        deliverHide(service);
        assertNull(overlay());
    }

    // ---- recovery e-mail setup ----

    private RetrievePasswordActivity saveEmail(Intent start, String email) {
        RetrievePasswordActivity screen = Robolectric.buildActivity(RetrievePasswordActivity.class, start).setup().get();
        ((EditText) screen.findViewById(R.id.et_email)).setText(email);
        screen.findViewById(R.id.btn_save).performClick();
        return screen;
    }

    @Test
    public void recoveryEmailSetupFromFirstRunAndSettings() {
        // Clearing the password makes launch hand over to ChangePasswordActivity for first-run
        // setup.
        prefs.put(R.string.pref_key_password, null).apply();
        launch();
        ChangePasswordActivity setup = start(ChangePasswordActivity.class);
        for (int step = 0; step < 2; step++) {   // draw, Continue, draw again, Confirm
            drawPattern(setup.findViewById(R.id.patternView));
            setup.findViewById(R.id.lock_footer_b_right).performClick();
        }
        assertTrue(setup.isFinishing());
        Intent retrieve = nextActivity(RetrievePasswordActivity.class);
        // The first-run flag must travel to RetrievePasswordActivity.
        assertTrue(retrieve.getBooleanExtra(MainActivity.EXTRA_IS_FIRST_TIME, false));
        // An empty address and one without a domain are rejected with a toast; nothing is stored
        // and the screen stays open.
        for (String bad : new String[]{"", "owner@"}) {
            assertFalse(saveEmail(retrieve, bad).isFinishing());
            assertEquals(app.getString(R.string.retrieve_email_invalid), ShadowToast.getTextOfLatestToast());
            assertNull(prefs.getString(R.string.pref_key_authetication_email));
        }
        // Surrounding spaces are trimmed before the address is saved.
        assertTrue(saveEmail(retrieve, " owner@example.com ").isFinishing());
        assertEquals("owner@example.com", prefs.getString(R.string.pref_key_authetication_email));

        // First run goes on to the app, where Settings opens the same screen to change it.
        MainActivity main = start(MainActivity.class);
        clickPreference(openDrawerItem(main, R.id.action_settings), R.string.pref_key_retrieve_password);
        assertTrue(saveEmail(nextActivity(RetrievePasswordActivity.class), "new.owner@example.org").isFinishing());
        assertEquals("new.owner@example.org", prefs.getString(R.string.pref_key_authetication_email));
        // Saving from Settings starts no further activity, unlike the first run, which went on to
        // MainActivity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- fingerprint ----

    @Test
    public void fingerprintOnLockScreen() {
        ShadowFingerprintManager reader = fingerprintOn(true);
        ActivityController<LockServiceActivity> lock = openLock();
        // One failed read sends an access-fail broadcast with incorrect_times 1, and the lock
        // stays open.
        reader.authenticationFails();
        assertEquals(1, wrongTries());
        assertFalse(lock.get().isFinishing());
        reader.authenticationSucceeds();
        assertTrue(lock.get().isFinishing());
        nextActivity(MainActivity.class);
        // Once the screen is torn down, the shadow has no pending authentication, so reporting
        // success throws IllegalStateException.
        lock.pause().stop().destroy();
        assertThrows(IllegalStateException.class, reader::authenticationSucceeds);   // listener cancelled
    }

    @Test
    public void fingerprintOnOverlay() {
        ShadowFingerprintManager reader = fingerprintOn(true);
        ServiceController<LockService> service = openOverlay();
        reader.authenticationFails();
        assertEquals(1, wrongTries());
        reader.authenticationSucceeds();
        idle(1000);
        assertNull(overlay());
        service.destroy();   // the hidden overlay stops itself
        assertThrows(IllegalStateException.class, reader::authenticationSucceeds);   // listener cancelled

        // A second overlay is unlocked by PIN, and its fingerprint listening must also end.
        openOverlay();
        typePin(overlay());
        idle(1000);
        assertNull(overlay());
        assertThrows(IllegalStateException.class, reader::authenticationSucceeds);   // cancelled by the PIN unlock
    }

    /** Before P the overlay hands the reader to StartFingerprintActivity (SDK 35 never does); its broadcasts reach the overlay. */
    @Test
    public void startFingerprintActivityRelaysToOverlay() {
        ShadowFingerprintManager reader = fingerprintOn(true);
        openOverlay();
        // The relay is built directly. Its failure is counted, its success hides the overlay, and
        // it finishes itself.
        ActivityController<StartFingerprintActivity> relay = Robolectric.buildActivity(StartFingerprintActivity.class,
                new Intent(app, StartFingerprintActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        reader.authenticationFails();
        idle(0);
        assertEquals(1, wrongTries());
        reader.authenticationSucceeds();
        idle(1000);
        assertTrue(relay.get().isFinishing());
        assertNull(overlay());
    }

    @Test
    public void samsungWithoutPlatformReaderReachesSamsungPassStandIn() {
        // With this brand and no platform reader, fingerprint takes the brand's own path, which
        // reports no device here, so nothing listens.
        ShadowBuild.setBrand("samsung");
        ShadowFingerprintManager reader = fingerprintOn(false);
        openLock();
        openOverlay();
        // The stand-in reports no device: nothing listens, the setting stays on.
        assertTrue(prefs.getBoolean(R.string.pref_key_finger_print, R.bool.pref_def_finger_print));
        assertThrows(IllegalStateException.class, reader::authenticationSucceeds);
    }

    // ---- About ----

    @Test
    public void aboutScreen() throws Exception {
        installStore();
        MainActivity main = openMain();
        View about = openDrawerItem(main, R.id.action_about).getView();
        assertEquals("V 7.0.2", text(about.findViewById(R.id.tv_version_name)));
        about.findViewById(R.id.layout_update_app_version).performClick();
        assertOpensStore(app.getString(R.string.package_applock_master));
        // Both rows start a chooser whose wrapped EXTRA_INTENT is a SEND to the application's
        // e-mail address.
        for (int row : new int[]{R.id.layout_email, R.id.layout_localization}) {
            about.findViewById(row).performClick();
            Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(app.getString(R.string.application_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
        about.findViewById(R.id.layout_facebook).performClick();
        assertEquals("www.facebook.com", shadowOf(app).getNextStartedActivity().getData().getHost());
        about.findViewById(R.id.layout_rate).performClick();
        assertOpensStore(app.getPackageName());
        // Rate opens this app's store page and shows the five-stars guide toast.
        assertEquals(app.getString(R.string.five_stars_guide), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.layout_change_log).performClick();
        assertEquals(app.getString(R.string.change_log_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        about.findViewById(R.id.txt_open_source).performClick();
        start(OpenSourceLicenseActivity.class);
        about.findViewById(R.id.txt_privacy_policy).performClick();
        start(PrivacyPolicyActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.btn_remove_ads).getVisibility());
        about.findViewById(R.id.btn_remove_ads).performClick();
        assertOpensStore(app.getString(R.string.package_pro_key));

        // With the pro key installed, reopening About hides Remove ads.
        installProKey();
        about = openDrawerItem(main, R.id.action_about).getView();
        assertNotEquals(View.VISIBLE, about.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    // ---- rate prompt ----

    @Test
    public void ratePromptOnListedOpensUntilRated() throws Exception {
        installStore();
        // The counters are preset so that openMain's two opens bring open_main to 10, a value at
        // which the rate dialog shows.
        count("open_main", 8);
        count("press_rate_button", 5);
        MainActivity main = openMain();   // the launcher's open is 9, the unlocked one 10
        assertEquals(10, flags.getCount("open_main"));
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        shadowOf(app).clearNextStartedActivities();
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // The store is started for a result, so the return from it can be simulated.
        Intent store = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertTrue(flags.getFlag("main_rated"));   // the sixth press counts as rated
        // An immediate RESULT_OK return brings up the reminder toast.
        shadowOf(main).receiveResult(store, Activity.RESULT_OK, null);   // back at once: asked again
        assertEquals(app.getString(R.string.please_take_a_moment_to_rate_this_app), ShadowToast.getTextOfLatestToast());

        count("open_main", 2);
        openMain();   // 14 is listed, but the app is rated
        assertEquals(14, flags.getCount("open_main"));
        // The latest dialog is still the first one, so no new rate dialog appeared at 14.
        assertEquals(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- photo/video locker promotion ----

    @Test
    public void promotionOpensCompanionOrItsStorePage() throws Exception {
        installStore();
        Fragment settings = openDrawerItem(openMain(), R.id.action_settings);
        clickPreference(settings, R.string.pref_key_photo_video_locker);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertOpensStore("com.vnnewsolutions.vault");

        installActivity("com.vnnewsolutions.vault", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        clickPreference(settings, R.string.pref_key_photo_video_locker);
        // Once the companion is installed, tapping the dialog's content starts it by its action.
        ShadowDialog.getLatestDialog().findViewById(R.id.content).performClick();
        assertEquals("com.vnnewsolutions.intent.action.OPEN_PHOTO_VIDEO_LOCKER", shadowOf(app).getNextStartedActivity().getAction());
    }

    // ---- ads ----

    private static boolean hasBanner(View root) {
        ViewGroup banner = root.findViewById(R.id.lock_ad_container);
        // A banner counts only if the container is visible and its first child is an AdView.
        return banner.getVisibility() == View.VISIBLE && banner.getChildAt(0) instanceof AdView;
    }

    private boolean lockHasBanner() {
        // Each call opens a fresh lock screen, so the current counters and flags are read again.
        return hasBanner(openLock().get().getWindow().getDecorView());
    }

    @Test
    public void lockScreenBannerThroughStandInUnderItsGates() {
        // With the counter preset to 9 no banner shows, and one more brings it up. The overlay
        // shows it too, and then dont_show_ads or the pro key each hide it.
        count("time_show_locker", 9);
        assertFalse(lockHasBanner());
        count("time_show_locker", 1);
        assertTrue(lockHasBanner());
        openOverlay();
        assertTrue(hasBanner(overlay()));
        flags.putFlag("dont_show_ads", true);
        assertFalse(lockHasBanner());
        flags.putFlag("dont_show_ads", false);
        installProKey();
        assertFalse(lockHasBanner());
    }

    private int interstitialLoads(MainActivity main) {
        // The log is cleared first, so only loads from these three drawer openings are counted.
        ShadowLog.clear();
        for (int item : new int[]{R.id.action_settings, R.id.action_change_lock, R.id.action_change_background})
            openDrawerItem(main, item);
        // The stand-in serves none: each load that passes the gate ends in this log line.
        return (int) ShadowLog.getLogsForTag("InterstitialAds").stream().filter(l -> l.msg.startsWith("Ads load fail")).count();
    }

    @Test
    public void interstitialsThroughStandInUnderTheirGates() {
        count("times_show_full_ads", 7);
        MainActivity main = openMain();
        // At 7 none of the three openings loads an interstitial.
        assertEquals(0, interstitialLoads(main));
        count("times_show_full_ads", 1);   // 8: above 5 and a multiple of 4
        assertEquals(3, interstitialLoads(main));
        // The pro key blocks loads even at a count that passes.
        installProKey();
        assertEquals(0, interstitialLoads(main));
    }
}

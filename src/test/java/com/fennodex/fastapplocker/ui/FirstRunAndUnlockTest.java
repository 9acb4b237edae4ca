/*
 * Drives the app's first-run lock setup and its own lock screen under Robolectric, starting each
 * activity from the intent the previous one recorded, so a flow runs MainActivity, then
 * ChangePasswordActivity or LockServiceActivity, then back to MainActivity much as real launches
 * would. Tests put the state they need into PreferenceStore before launching. They read results
 * back from stored preferences, the queue of started activities and services, toasts, recorded
 * broadcasts and view state. The executor override and the AppLockService binding in setUp must be
 * in place before any activity starts. Helpers turn key labels and {row, column} grid cells into
 * clicks and touch events, so each test reads as a list of user steps.
 */
package com.fennodex.fastapplocker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.PreferenceStore;

import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.lock.LockServiceActivity;
import com.fennodex.fastapplocker.lock.LockSettings;
import com.fennodex.fastapplocker.lock.PasswordTextView;
import com.fennodex.fastapplocker.lock.PatternView;
import com.vnsolutions.fastappslocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** First-run setup in ChangePasswordActivity and unlocking the app itself in LockServiceActivity. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunAndUnlockTest {
    /**
     * Cells as {row, column}: down the left column, then one step right along the bottom row. That
     * makes four cells, and the first-run test expects them to give a four-character pattern
     * string.
     */
    private static final int[][] L_SHAPE = {{0, 0}, {1, 0}, {2, 0}, {2, 1}};
    private Application app;

    @Before
    public void setUp() {
        // One application instance serves every helper, so preferences written by seedPin are the
        // same ones the activities read.
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks (app name, fingerprint, app list) run at once; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The lock screen binds the running AppLockService (MainActivity has started it).
        AppLockService service = Robolectric.buildService(AppLockService.class).create().get();
        // From here on, Robolectric answers a bindService call for this intent with the created
        // service's binder. Without this, the lock screen's bind would never connect.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AppLockService.class),
                new ComponentName(app, AppLockService.class), service.onBind(null));
    }

    // ---- helpers ----

    /** Builds an activity as Android would: one that finishes in onCreate goes no further. */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // create() alone runs onCreate. An activity that calls finish() there, such as
        // MainActivity handing over to setup or the lock, must not be driven through start and
        // resume.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
        }
        // Runs main-looper tasks that are already due, such as AsyncTask results posted back from
        // the inline executor, before the test inspects the activity.
        idle(0);
        return c.get();
    }

    private void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due within it. idle(0)
        // only drains what is due now; a larger value also fires delayed posts such as animations
        // or timed clears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
    }

    /**
     * Pops one entry from Robolectric's queue of started activities, so each call consumes it.
     * Order of calls matters, and null means the queue is empty.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private List<Intent> allStarted() {
        List<Intent> all = new ArrayList<>();
        // Drains the whole queue. Later nextStarted() calls then see only activities started after
        // this point.
        for (Intent i; (i = nextStarted()) != null; ) {
            all.add(i);
        }
        return all;
    }

    private static boolean startsClass(Intent intent, Class<?> type) {
        // Matches on the class name alone. A null intent, or an implicit one with no component,
        // gives false instead of throwing.
        return intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    private void seedPin(String pin) {
        // Stores a PIN, the PIN lock-type value and style "0" in a single apply(). These are the
        // same keys the PIN setup test later finds ChangePasswordActivity writing.
        new PreferenceStore(app).put(R.string.pref_key_password, pin)
                .putStringRes(R.string.pref_key_lock_type, R.string.pref_val_lock_type_password)
                .put(R.string.pref_key_selector_type, "0").apply();
    }

    /** Opens MainActivity from the launcher; with a password set it hands over to the lock screen. */
    private LockServiceActivity openMainToLock() {
        MainActivity main = start(MainActivity.class, launcher());
        // With a password stored, MainActivity is expected to finish at once and hand over to the
        // lock screen instead of showing itself.
        assertTrue(main.isFinishing());
        Intent lock = nextStarted();
        assertTrue(startsClass(lock, LockServiceActivity.class));
        // The lock must target this app's own package and carry the open-main flag. That flag is
        // what sends the user back to MainActivity after unlocking.
        assertEquals(app.getPackageName(), lock.getStringExtra(LockService.EXTRA_TARGET_PACKAGE));
        assertTrue(lock.getBooleanExtra(LockService.EXTRA_OPEN_MAIN, false));
        return start(LockServiceActivity.class, lock);
    }

    private static void press(View root, String... keys) {
        for (String key : keys) {
            // Looks each key up by its visible label, so the test still works when the keypad
            // order is shuffled.
            Button button = findButton(root, key);
            assertNotNull("key " + key, button);
            button.performClick();
        }
    }

    /**
     * Depth-first search that returns the first Button whose text equals the label. It is
     * package-private so SettingsJobsTest can reuse it. contentEquals compares the CharSequence
     * without building a String.
     */
    static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static String digitOrder(View v) {
        if (v instanceof Button) {
            String t = ((Button) v).getText().toString();
            // Only single-digit labels count. A button labelled, say, "OK" adds "", so an
            // unshuffled keypad reads exactly "1234567890".
            return t.matches("\\d") ? t : "";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Concatenates the children's digits in view-tree order, which is the order the
                // keys appear in the layout.
                sb.append(digitOrder(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Lays the 3 x 3 grid out as 300 x 300 px and draws a stroke through the {row, column} cells. */
    private static void draw(PatternView view, int[]... path) {
        // A view that is not attached has no size. Fixing it at 300 x 300 px makes each of the
        // nine cells 100 px square, which is what touch() assumes.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        for (int i = 0; i < path.length; i++) {
            // The first cell starts the stroke with ACTION_DOWN, and each later cell extends it
            // with ACTION_MOVE.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(view, action, path[i]);
        }
        // Lifting at the last cell ends the stroke. On the lock screen this is the moment the
        // pattern gets checked.
        touch(view, MotionEvent.ACTION_UP, path[path.length - 1]);
    }

    private static void touch(PatternView view, int action, int[] cell) {
        // Aims at the centre of a cell: x = 100 * column + 50, y = 100 * row + 50. For example,
        // {2, 1} becomes (150, 250).
        MotionEvent e = MotionEvent.obtain(0, 0, action, 100 * cell[1] + 50, 100 * cell[0] + 50, 0);
        view.dispatchTouchEvent(e);
        // MotionEvent.obtain takes from a shared pool, so each event is given back once it has
        // been dispatched.
        e.recycle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Robolectric records every broadcast the application sends. This keeps only those with
        // the given action, in the order they were sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private String str(int id) {
        return app.getString(id);
    }

    /** ChangePasswordActivity as the style chooser opens it (PasswordStyleFragment: lock type, style). */
    private ChangePasswordActivity changePassword(int lockType, int selectorType) {
        // The settings object is built from the app's current state, given the chosen type and
        // style, and then sent whole as the options extra.
        LockSettings settings = new LockSettings(app);
        settings.lockType = lockType;
        settings.selectorType = selectorType;
        return start(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class).putExtra(LockService.EXTRA_OPTIONS, settings));
    }

    private static void click(Activity a, int id) {
        // performClick runs the click listener synchronously, so its effects can be asserted
        // straight after.
        a.findViewById(id).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---- first run ----

    @Test
    public void firstRunSetsUpAPatternTurnsTheLockOnAndAsksForTheRecoveryEmail() {
        // Nothing is stored yet, so MainActivity finishes and starts setup instead of showing
        // itself.
        MainActivity main = start(MainActivity.class, launcher());
        assertTrue(main.isFinishing());
        Intent setup = nextStarted();
        assertTrue(startsClass(setup, ChangePasswordActivity.class));
        assertTrue(setup.getBooleanExtra(MainActivity.EXTRA_IS_FIRST_TIME, false));
        // Lock type 2 is the pattern type. The setup screen that follows is expected to show a
        // PatternView.
        assertEquals(2, ((LockSettings) setup.getSerializableExtra(LockService.EXTRA_OPTIONS)).lockType);

        ChangePasswordActivity cpa = start(ChangePasswordActivity.class, setup);
        PatternView pattern = cpa.findViewById(R.id.patternView);
        draw(pattern, L_SHAPE);
        // Captured before Continue, because Continue clears the view for the confirm step.
        String drawn = pattern.getPatternString();
        assertEquals(4, drawn.length());
        // The first Continue keeps the stroke and switches the footer to the confirm prompt. The
        // second Continue, after the same shape is drawn again, saves it.
        click(cpa, R.id.lock_footer_b_right);
        assertEquals(str(R.string.pattern_change_confirm), text(cpa, R.id.lock_tv_footer));
        assertEquals("", pattern.getPatternString());
        draw(pattern, L_SHAPE);
        click(cpa, R.id.lock_footer_b_right);

        assertEquals(str(R.string.pattern_change_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(cpa.isFinishing());
        PreferenceStore prefs = new PreferenceStore(app);
        assertEquals(drawn, prefs.getString(R.string.pref_key_pattern));
        assertEquals(2, prefs.getLockType());
        assertEquals("0", prefs.getString(R.string.pref_key_selector_type));
        assertEquals("3", prefs.getString(R.string.pref_key_pattern_size));
        // Written, not just the default.
        assertTrue(app.getSharedPreferences("com.fennodex.fastapplocker.prefs.default", 0)
                .getBoolean(str(R.string.pref_key_lock_status), false));
        assertFalse(prefs.needsPasswordSetup());
        // Other services may have started too, so the test scans all of them for AppLockService
        // instead of taking only the next one.
        boolean serviceStarted = false;
        for (Intent s : shadowOf(app).getAllStartedServices()) {
            serviceStarted |= startsClass(s, AppLockService.class);
        }
        assertTrue(serviceStarted);
        // After saving on first run, the recovery-email screen is expected to follow and to carry
        // the first-time flag on.
        Intent email = nextStarted();
        assertTrue(startsClass(email, RetrievePasswordActivity.class));
        assertTrue(email.getBooleanExtra(MainActivity.EXTRA_IS_FIRST_TIME, false));
    }

    @Test
    public void pinFromTheStyleChooserIsSavedWithItsStyle() {
        // Type 1 is a PIN lock and style 1 is the keypad style. Both must reach the stored
        // preferences unchanged.
        ChangePasswordActivity cpa = changePassword(1, 1);
        View pad = cpa.findViewById(R.id.lock_lockview);
        press(pad, "1", "2", "3", "4");
        click(cpa, R.id.lock_footer_b_right);
        assertEquals(str(R.string.password_change_confirm), text(cpa, R.id.lock_tv_footer));
        press(pad, "1", "2", "3", "4");
        click(cpa, R.id.lock_footer_b_right);

        assertEquals(str(R.string.password_change_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(cpa.isFinishing());
        PreferenceStore prefs = new PreferenceStore(app);
        assertEquals("1234", prefs.getString(R.string.pref_key_password));
        assertEquals(1, prefs.getLockType());
        assertEquals("1", prefs.getString(R.string.pref_key_selector_type));
        assertTrue(startsClass(nextStarted(), RetrievePasswordActivity.class));
    }

    @Test
    public void emptyPinIsRefusedAndAMismatchStartsOver() {
        ChangePasswordActivity cpa = changePassword(1, 0);
        View pad = cpa.findViewById(R.id.lock_lockview);
        // Pressing Continue with no digits entered only shows a toast, and the screen stays on its
        // first step.
        click(cpa, R.id.lock_footer_b_right);
        assertEquals(str(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(str(R.string.password_change_head), text(cpa, R.id.lock_tv_footer));

        press(pad, "1", "2", "3", "4");
        click(cpa, R.id.lock_footer_b_right);
        // A different PIN on the confirm step resets the whole flow: the head text, an empty field
        // and the Continue label all come back, and nothing is stored.
        press(pad, "4", "3", "2", "1");
        click(cpa, R.id.lock_footer_b_right);
        assertEquals(str(R.string.password_change_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(str(R.string.password_change_head), text(cpa, R.id.lock_tv_footer));
        assertEquals("", ((PasswordTextView) cpa.findViewById(R.id.passwordTextView)).getText());
        assertEquals(str(R.string.button_continue), text(cpa, R.id.lock_footer_b_right));
        assertFalse(cpa.isFinishing());
        assertNull(new PreferenceStore(app).getString(R.string.pref_key_password));
    }

    @Test
    public void patternMismatchAndBackStartOverAndCancelCloses() {
        ChangePasswordActivity cpa = changePassword(2, 0);
        PatternView pattern = cpa.findViewById(R.id.patternView);
        draw(pattern, L_SHAPE);
        click(cpa, R.id.lock_footer_b_right);
        // Three cells along the top row cannot match the L shape, so the confirm step fails.
        draw(pattern, new int[] {0, 0}, new int[] {0, 1}, new int[] {0, 2});
        click(cpa, R.id.lock_footer_b_right);
        assertEquals(str(R.string.pattern_change_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(str(R.string.pattern_change_head), text(cpa, R.id.lock_tv_footer));
        // Lets delayed looper tasks run, such as clearing the drawn pattern after the mismatch,
        // before the view is checked.
        idle(600);
        assertEquals("", pattern.getPatternString());
        assertNull(new PreferenceStore(app).getString(R.string.pref_key_pattern));

        draw(pattern, L_SHAPE);
        click(cpa, R.id.lock_footer_b_right);
        // On the confirm step the left button reads Back. It returns to the first step and turns
        // back into Cancel; pressing it again then finishes without storing anything.
        assertEquals(str(R.string.button_back), text(cpa, R.id.lock_footer_b_left));
        click(cpa, R.id.lock_footer_b_left);
        assertEquals(str(R.string.pattern_change_head), text(cpa, R.id.lock_tv_footer));
        assertEquals(str(R.string.cancel), text(cpa, R.id.lock_footer_b_left));
        assertFalse(cpa.isFinishing());
        click(cpa, R.id.lock_footer_b_left);
        assertTrue(cpa.isFinishing());
        assertTrue(new PreferenceStore(app).needsPasswordSetup());
    }

    // ---- unlocking the app ----

    @Test
    public void mainWithAPinShowsTheLockAndTheRightPinOpensMainWithoutRelocking() {
        seedPin("1234");
        LockServiceActivity lock = openMainToLock();
        // Three digits of a four-digit PIN must not unlock. The fourth completes the PIN and
        // unlocks with no OK press.
        press(lock.getWindow().getDecorView(), "1", "2", "3");
        assertFalse(lock.isFinishing());
        press(lock.getWindow().getDecorView(), "4");
        assertTrue(lock.isFinishing());
        Intent back = nextStarted();
        assertTrue(startsClass(back, MainActivity.class));
        // The default here is true, so the assertion passes only if the extra is present and
        // false. That is what stops MainActivity from locking again.
        assertFalse(back.getBooleanExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, true));

        MainActivity main = start(MainActivity.class, back);
        assertFalse(main.isFinishing());
        // Drains everything MainActivity started and checks that none of it is a new lock screen.
        for (Intent i : allStarted()) {
            assertFalse(startsClass(i, LockServiceActivity.class));
        }
    }

    @Test
    public void wrongPinShakesTheFooterCountsTheFailureAndClearsTheField() {
        seedPin("1234");
        LockServiceActivity lock = openMainToLock();
        View decor = lock.getWindow().getDecorView();
        TextView footer = lock.findViewById(R.id.lock_tv_footer);
        PasswordTextView field = lock.findViewById(R.id.passwordTextView);
        press(decor, "9", "9", "9", "9");
        // 25 ms into the footer's shake, the footer is off its rest position.
        idle(25);
        assertNotEquals(0f, footer.getTranslationX(), 0.01f);
        assertEquals("", field.getText());
        // Robolectric's Vibrator shadow keeps the length of the last vibration; a wrong PIN is
        // expected to buzz for 30 ms.
        assertEquals(30, shadowOf((android.os.Vibrator) app.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
        press(decor, "9", "9", "9", "9");
        // Each wrong attempt sends one failure broadcast. The second one carries a running count
        // of 2, so the counter persists across attempts.
        List<Intent> fails = broadcasts("com.vnnewsolutions.intent.action.LOCKER_ACCESS_FAIL");
        assertEquals(2, fails.size());
        assertEquals(2, fails.get(1).getIntExtra("incorrect_times", 0));
        assertFalse(lock.isFinishing());
    }

    @Test
    public void wrongPatternIsCountedAndClearedAndTheRightOneOpensMain() {
        // A detached PatternView turns the L shape into the stored pattern string. The test
        // therefore needs no knowledge of the string's format.
        PatternView encoder = new PatternView(app, null);
        draw(encoder, L_SHAPE);
        new PreferenceStore(app).put(R.string.pref_key_pattern, encoder.getPatternString())
                .putStringRes(R.string.pref_key_lock_type, R.string.pref_val_lock_type_pattern)
                .put(R.string.pref_key_pattern_size, "3").apply();
        LockServiceActivity lock = openMainToLock();
        PatternView pattern = lock.findViewById(R.id.patternView);
        // A two-cell stroke does not match the stored pattern, so lifting the finger counts one
        // failure.
        draw(pattern, new int[] {0, 0}, new int[] {0, 1});
        assertEquals(1, broadcasts("com.vnnewsolutions.intent.action.LOCKER_ACCESS_FAIL").size());
        idle(600);
        assertEquals("", pattern.getPatternString());
        assertFalse(lock.isFinishing());

        // The correct shape unlocks as soon as the finger lifts; no button is pressed.
        draw(pattern, L_SHAPE);
        assertTrue(lock.isFinishing());
        Intent back = nextStarted();
        assertTrue(startsClass(back, MainActivity.class));
        assertFalse(back.getBooleanExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, true));
    }

    @Test
    public void backOnTheLockScreenGoesHomeAndTheLockStays() {
        seedPin("1234");
        LockServiceActivity lock = openMainToLock();
        // A down and an up event together make one complete back press.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent home = nextStarted();
        assertNotNull(home);
        // Back from the lock screen is expected to start the home screen and leave the lock in
        // place rather than finishing it.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(lock.isFinishing());
    }

    @Test
    public void finishBroadcastFromTheLockServiceClosesMain() {
        seedPin("1234");
        // With the lock-screen extra set to false, MainActivity skips the hand-over and stays open
        // even though a PIN is stored.
        MainActivity main = start(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.EXTRA_SHOW_LOCK_SCREEN, false));
        assertFalse(main.isFinishing());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MainActivity.ACTION_FINISH));
        // LocalBroadcastManager delivers through a main-thread handler, so the finish takes effect
        // only after the looper runs.
        idle(0);
        assertTrue(main.isFinishing());
    }

    // ---- PIN options on the lock screen ----

    @Test
    public void timeKeyWantsThePinFollowedByTheHoursAndMinutesAsTheDeviceShowsThem() throws InterruptedException {
        seedPin("12");
        new PreferenceStore(app).put(R.string.pref_key_time_password_key, true).apply();
        for (boolean h24 : new boolean[] {true, false}) {
            // Runs the whole check once for each clock format. The expected digits must follow
            // whichever format the device reports.
            ShadowSettings.set24HourTimeFormat(h24);
            assertEquals(h24, DateFormat.is24HourFormat(app));
            // Waits out the last seconds of a minute, so the test and the lock screen both read
            // the same minute.
            while (Calendar.getInstance().get(Calendar.SECOND) >= 55) {
                Thread.sleep(200); // the lock reads the real clock: stay clear of a minute's end
            }
            LockServiceActivity lock = openMainToLock();
            View decor = lock.getWindow().getDecorView();
            press(decor, "1", "2");
            assertFalse(lock.isFinishing());
            Calendar now = Calendar.getInstance();
            // In 12-hour format, Calendar.HOUR gives 0 at twelve o'clock, and the device shows 12.
            // For example, 00:07 becomes "1207" in 12-hour format and "0007" in 24-hour format.
            int hour = h24 ? now.get(Calendar.HOUR_OF_DAY) : (now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR));
            String time = String.format("%02d%02d", hour, now.get(Calendar.MINUTE));
            // split("") cuts the time into single characters, so "0907" becomes the key presses 0,
            // 9, 0, 7.
            press(decor, time.split(""));
            assertTrue("time key " + (h24 ? "24" : "12") + " h", lock.isFinishing());
            // Clears the started-activity queue so the next pass's openMainToLock reads its own
            // lock intent.
            allStarted();
        }
    }

    @Test
    public void keyOrderIsShuffledAndDigitsUnmaskedOnlyWhenSet() {
        seedPin("1234");
        LockServiceActivity plain = openMainToLock();
        assertEquals("1234567890", digitOrder(plain.findViewById(R.id.lock_lockview)));
        // By default, entered digits are masked with a password transformation.
        assertTrue(((PasswordTextView) plain.findViewById(R.id.passwordTextView)).getTransformationMethod()
                instanceof PasswordTransformationMethod);

        // Key names are used as they stand. Shuffling on and masking off should give all ten
        // digits in a different order, and no transformation at all.
        new PreferenceStore(app).put(R.string.pref_key_ramdom_password_key, true)
                .put(R.string.pref_key_password_transformation, false).apply();
        LockServiceActivity set = openMainToLock();
        String order = digitOrder(set.findViewById(R.id.lock_lockview));
        assertEquals(10, order.length());
        assertNotEquals("1234567890", order);
        assertNull(((PasswordTextView) set.findViewById(R.id.passwordTextView)).getTransformationMethod());
    }

    @Test
    public void footerShowsTheDefaultOrCustomHintWithTheAppName() {
        seedPin("1234");
        // The app name as the package manager loads it; the lock title and hint are both expected
        // to use it.
        String name = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        LockServiceActivity lock = openMainToLock();
        // The default hint has a %s placeholder, filled with the app's name.
        assertEquals(str(R.string.lockview_enter_pin_to_unlock).replace("%s", name), text(lock, R.id.lock_tv_footer));
        assertEquals(name, text(lock, R.id.lock_tv_title));

        new PreferenceStore(app).put(R.string.pref_key_lock_message_customize, true)
                .put(R.string.pref_key_lock_message, "Hands off %s").apply();
        lock = openMainToLock();
        assertEquals("Hands off " + name, text(lock, R.id.lock_tv_footer));
    }

    /** The lock as AppLockService opens it for another app: no readable name, fingerprint on, no hide animation. */
    @Test
    public void lockForAnAppWithoutANameShowsTheHintAndUnlocksWithoutAHideAnimation() {
        seedPin("1234");
        // Fingerprint is on and the hide-animation preference is stored empty. Both follow the way
        // AppLockService opens the lock for another app.
        new PreferenceStore(app).put(R.string.pref_key_finger_print, true)
                .put(R.string.pref_key_anim_hide_type, "").apply();
        // This package is not installed and no open-main flag is set, so no name can be loaded and
        // unlocking should only close the lock.
        LockServiceActivity lock = start(LockServiceActivity.class, new Intent(app, LockServiceActivity.class)
                .putExtra(LockService.EXTRA_TARGET_PACKAGE, "com.example.notinstalled"));
        // Gives posted work, such as fingerprint setup results, time to run before the footer is
        // read.
        idle(100);
        // The name slot in the fingerprint hint is expected to be filled with nothing, since no
        // name could be loaded.
        assertEquals(str(R.string.lockview_use_fingerprint_or_enter_pin_to_unlock).replace("%s", ""),
                text(lock, R.id.lock_tv_footer));
        press(lock.getWindow().getDecorView(), "1", "2", "3", "4");
        assertTrue(lock.isFinishing());
    }
}

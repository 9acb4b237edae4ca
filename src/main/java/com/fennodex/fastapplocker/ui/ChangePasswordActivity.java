/*
 * onCreate reads the first-time flag and LockSettings from the intent, binds the footer buttons
 * and listeners, inflates the number pad or pattern grid for lockSettings.lockType, then starts at
 * the set step. The right footer button moves from the first entry to the confirm step and then to
 * saving. The left button goes back to the first entry or leaves. The shared fields currentStep
 * and footerAction decide what each button does, and firstPassword or firstPattern hold the first
 * entry between steps. Saving writes through PreferenceStore, then completeChange starts
 * AppLockService, records the lock as on in a separate SharedPreferences file and finishes.
 */
package com.fennodex.fastapplocker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.util.PreferenceStore;

import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.lock.LockSettings;
import com.fennodex.fastapplocker.lock.PasswordTextView;
import com.fennodex.fastapplocker.lock.PasswordView;
import com.fennodex.fastapplocker.lock.PatternView;
import com.vnsolutions.fastappslocker.R;

import java.util.List;

/**
 * Two-step setup of a new number password or pattern. The first entry is kept, and the second must
 * match it before it is saved and the lock service is started. LockService.EXTRA_OPTIONS
 * must be in the launch intent, because lockSettings is used without a null check.
 */
public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = ChangePasswordActivity.class.getSimpleName();
    /**
     * Static, so it outlives this activity. Each onCreate overwrites it from the intent, with
     * false when the extra is absent, and confirmNewLock forwards it to RetrievePasswordActivity.
     */
    public static boolean isFirstTimeSetup = false;
    private Context mContext;
    /**
     * A separate preferences file, used here only to record the lock status in completeChange.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private Intent intent;

    private Toolbar toolbar;
    private ActionBar actionBar;
    private PasswordView numberLockView;
    private PatternView patternView;
    private TextView headerText;
    private Button leftButton;
    private Button rightButton;
    private LinearLayout infoLayout;
    private LinearLayout footerLayout;
    private RelativeLayout lockContainerLayout;
    private ViewGroup lockContainer;
    private LockSettings lockSettings;
    /**
     * First entry captured by showConfirmPrompt; showSetPrompt resets it to null.
     */
    private String firstPassword;
    private String firstPattern;
    private FooterAction footerAction;
    private StepType currentStep;
    private PasswordTextView passwordText;
    private PasswordView.PasswordListener numberListener;
    private PatternView.PatternListener patternListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        mContext = this;
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.locker_head_text_color));
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {

        }

        actionBar = getSupportActionBar();
        prefs = getSharedPreferences("com.fennodex.fastapplocker.prefs.default", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Retrieve launch intent
        intent = getIntent();

        if (intent != null) {
            isFirstTimeSetup = intent.getBooleanExtra(MainActivity.EXTRA_IS_FIRST_TIME, false);
        }
        if (intent != null && intent.hasExtra(LockService.EXTRA_OPTIONS)) {
            lockSettings = (LockSettings) intent.getSerializableExtra(LockService.EXTRA_OPTIONS);
        }

        bindViews();
        setupLockView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void bindViews() {

        lockContainerLayout = findViewById(R.id.lock_container);
        infoLayout = findViewById(R.id.lock_info_linear);
        headerText = findViewById(R.id.lock_tv_footer);
        lockContainer = findViewById(R.id.lock_lockview);
        footerLayout = findViewById(R.id.lock_footer_buttons);
        leftButton = findViewById(R.id.lock_footer_b_left);
        rightButton = findViewById(R.id.lock_footer_b_right);
        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        // The listeners must exist before setupLockView runs, because it hands them to the
        // inflated pad or pattern view.
        numberListener = new PasswordListener();
        patternListener = new PatternListener();
    }

    // Lock type 1 is the number pad, 2 is the pattern.
    private void setupLockView() {
        // Any other lock type inflates neither view.
        switch (lockSettings.lockType) {
            case 1:
                showNumberPad();
                break;
            case 2:
                showPatternPad();
                break;
        }
        footerLayout.setVisibility(View.VISIBLE);
        showSetPrompt();
    }

    /**
     * Saves according to the lock type, then opens RetrievePasswordActivity with request code 500
     * when no authentication email is stored. On a mismatch the save method calls showSetPrompt,
     * which sets currentStep back to CONTINUE, so the recovery screen only opens after a
     * successful save.
     */
    private void confirmNewLock() {
        if (lockSettings.lockType == 2) {
            savePattern();
        } else {
            saveNewPassword();
        }

        String email = new PreferenceStore(this).getString(R.string.pref_key_authetication_email);
        if (currentStep == StepType.CONFIRM && email == null) {
            Intent launchIntent = new Intent(mContext, RetrievePasswordActivity.class);
            if (isFirstTimeSetup)
                launchIntent.putExtra(MainActivity.EXTRA_IS_FIRST_TIME, true);
            startActivityForResult(launchIntent, 500);
        }
    }

    /**
     * Compares the second entry with firstPassword. On a mismatch it shows a toast and restarts
     * from the first step, clearing both entries. On a match it stores the password, the password
     * lock type and the selector type as a string, then completes the change.
     */
    private void saveNewPassword() {
        String newPassword = passwordText.getText();
        if (!newPassword.equals(firstPassword)) {
            Toast.makeText(this, R.string.password_change_not_match, Toast.LENGTH_SHORT).show();
            showSetPrompt();
            return;
        }

        PreferenceStore prefs = new PreferenceStore(this);
        prefs.put(R.string.pref_key_password, newPassword);
        prefs.putStringRes(R.string.pref_key_lock_type,
                R.string.pref_val_lock_type_password);

        prefs.put(R.string.pref_key_selector_type, String.valueOf(lockSettings.selectorType));
        prefs.apply();

        Toast.makeText(this, R.string.password_change_saved, Toast.LENGTH_SHORT)
                .show();
        completeChange();
    }


    /**
     * Follows the same flow as saveNewPassword, but for patterns: a mismatch marks the drawn
     * pattern Wrong before restarting, and a match also stores the pattern size as a string.
     */
    private void savePattern() {
        String newPattern = patternView.getPatternString();
        if (newPattern != null && !newPattern.equals(firstPattern)) {
            Toast.makeText(this, R.string.pattern_change_not_match, Toast.LENGTH_SHORT).show();
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            showSetPrompt();
            return;
        }

        PreferenceStore prefs = new PreferenceStore(this);
        prefs.put(R.string.pref_key_pattern, newPattern);
        prefs.putStringRes(R.string.pref_key_lock_type,
                R.string.pref_val_lock_type_pattern);

        prefs.put(R.string.pref_key_pattern_size,
                String.valueOf(lockSettings.patternSize));
        prefs.put(R.string.pref_key_selector_type, String.valueOf(lockSettings.selectorType));
        prefs.apply();

        Toast.makeText(this, R.string.pattern_change_saved, Toast.LENGTH_SHORT).show();
        completeChange();
    }

    /**
     * commit() writes the lock status synchronously before finish() closes the screen.
     */
    private void completeChange() {
        AppLockService.launch(this);
        prefsEditor.putBoolean(getResources().getString(R.string.pref_key_lock_status), true);
        prefsEditor.commit();
        finish();

    }

    /**
     * Displays the proper prompt to confirm a new Password or Pattern.
     */
    private void showConfirmPrompt() {
        // Captures the first entry and moves to the confirm step. An empty pattern keeps the user
        // on the first step without a message, while an empty password shows a toast; in both
        // cases the buttons and step stay unchanged.
        if (lockSettings.lockType == 2) {
            firstPattern = patternView.getPatternString();
            if (firstPattern != null && firstPattern.length() == 0) {
                return;
            }

            headerText.setText(R.string.pattern_change_confirm);
            patternView.clearPattern();
        } else {
            firstPassword = passwordText.getText();
            if (firstPassword.length() == 0) {
                Toast.makeText(this, R.string.password_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // Clearing here makes the second entry start empty, so the two entries are typed
            // independently.
            passwordText.clear();
            headerText.setText(R.string.password_change_confirm);
        }
        leftButton.setText(R.string.button_back);
        rightButton.setText(R.string.button_confirm);
        // From here the left button returns to the first step instead of closing, and the right
        // button saves.
        footerAction = FooterAction.BACK;
        currentStep = StepType.CONFIRM;
    }

    /**
     * Displays the proper prompt to set a new password.
     */
    private void showSetPrompt() {
        if (lockSettings.lockType == 2) {
            // Hides the drawn path while entering and clears the grid after 600 ms, which leaves a
            // Wrong pattern from savePattern visible briefly before it resets.
            patternView.setInVisibleMode(true);
            patternView.clearPatternDelayed(600L);
            actionBar.setTitle(R.string.str_set_a_new_password);
            headerText.setText(R.string.pattern_change_head);
            firstPattern = null;
        } else {
            passwordText.clear();
            actionBar.setTitle(R.string.str_set_a_new_password);
            headerText.setText(R.string.password_change_head);
            firstPassword = null;
        }
        leftButton.setText(R.string.cancel);
        rightButton.setText(R.string.button_continue);
        // The left button now closes without saving, and the right button captures the first
        // entry.
        footerAction = FooterAction.CANCEL;
        currentStep = StepType.CONTINUE;
    }

    /**
     * Shows the PasswordView.
     */
    private final boolean showNumberPad() {
        // Clears the lock container and drops any pattern view, then adds the entry display to
        // infoLayout and the key pad to the lock container.
        lockContainer.removeAllViews();
        patternView = null;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        LinearLayout tvContainer = (LinearLayout) inflater.inflate(
                R.layout.view_lock_number_textview, null);
        passwordText = tvContainer.findViewById(R.id.passwordTextView);
        infoLayout.addView(tvContainer);

        numberLockView = (PasswordView) inflater.inflate(R.layout.view_lock_number, null);
        lockContainer.addView(numberLockView);
        numberLockView.setListener(numberListener);

        // The OK key is hidden because the footer buttons drive the flow, which is why onOkPressed
        // does nothing.
        numberLockView.setOkButtonVisibility(View.INVISIBLE);
        numberLockView.setRandomPasswordKey(false);
        numberLockView.setTactileFeedbackEnabled(false);
        passwordText.init(8, true);
        numberLockView.setSwitchButtons(true);
        numberLockView.setButtonStyle(lockSettings.selectorType);
        Log.e(TAG, "setButtonStyle = " + lockSettings.selectorType);
        numberLockView.setVisibility(View.VISIBLE);
        // Forcing the type keeps later branches in showSetPrompt, showConfirmPrompt and
        // confirmNewLock on the number path.
        lockSettings.lockType = 1;
        return true;
    }


    /**
     * Shows the PatternView.
     */
    private final boolean showPatternPad() {
        lockContainer.removeAllViews();
        numberLockView = null;
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with attachToRoot set to true, so the pattern view is looked up inside
        // lockContainer.
        inflater.inflate(R.layout.view_lock_pattern, lockContainer, true);

        patternView = lockContainer.findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setInVisibleMode(true);
        // Grid size and style come from the LockSettings passed in the intent, and the size is
        // stored again on save.
        patternView.setSize(lockSettings.patternSize);
        patternView.setPatternStyle(lockSettings.selectorType);
        patternView.applyStyle();
        patternView.setVisibility(View.VISIBLE);
        lockSettings.lockType = 2;
        return true;
    }

    @Override
    public void onClick(View v) {

        // Right button: CONTINUE captures the first entry, and any other step saves. Left button:
        // BACK returns to the first entry, and CANCEL finishes without saving.
        switch (v.getId()) {

            case R.id.lock_footer_b_right:
                if (currentStep == StepType.CONTINUE) {
                    showConfirmPrompt();
                } else {
                    confirmNewLock();
                }
                break;

            case R.id.lock_footer_b_left:
                if (footerAction == FooterAction.BACK) {
                    showSetPrompt();
                } else {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like the back key, then the item still goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Enum used to describe the different possible footer actions when adding or changing a lock.
     * The action for the left button is either back or cancel.
     */
    private enum FooterAction {
        BACK,
        CANCEL
    }

    /**
     * Enum used to describe the different steps to confirm new lock setup process.
     */
    private enum StepType {
        /**
         * CONTINUE is the first entry and CONFIRM the second; onClick picks the right button's
         * action from this value.
         */
        CONFIRM,
        CONTINUE
    }

    /**
     * Routes key-pad events into passwordText, which holds the digits entered so far.
     */
    private class PasswordListener implements PasswordView.PasswordListener {

        @Override
        public void onStart() {

        }

        @Override
        public void onClear() {
            passwordText.clear();
        }

        @Override
        public void onKeyPressed(String enteredPin) {
            if (passwordText == null) {
                return;
            }
            passwordText.beginInput();
            // Only the first character of the key string is appended.
            passwordText.append(enteredPin.charAt(0));
        }

        @Override
        public void onOkPressed() {
        }

        @Override
        public void onBackspace() {
            passwordText.deleteLast();
        }

    }

    private class PatternListener implements PatternView.PatternListener {

        @Override
        public void onPatternStart() {

        }

        @Override
        public void onPatternDetected(List<PatternView.Cell> pattern) {
            // The header set by onPatternComplete is immediately replaced with pattern_detected.
            onPatternComplete();
            headerText.setText(R.string.pattern_detected);
        }

        /**
         * Shows the finished pattern as Correct and restores the header for the current step:
         * pattern_change_head on the first entry, pattern_change_confirm on the second. It returns
         * early when no pattern view is shown.
         */
        public void onPatternComplete() {
            if (patternView == null) {
                return;
            }
            // Cancels the delayed clear so the pattern just drawn stays on screen.
            patternView.cancelClearDelay();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
            int textResId;
            if (currentStep == StepType.CONTINUE) {
                textResId = R.string.pattern_change_head;
            } else {
                textResId = R.string.pattern_change_confirm;
            }
            headerText.setText(textResId);
        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded(List<PatternView.Cell> pattern) {
        }

    }

}

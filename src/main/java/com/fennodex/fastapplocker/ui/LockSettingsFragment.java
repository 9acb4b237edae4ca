/*
 * Preference screen for lock settings, backed by a named private shared-preferences file. It shows
 * either the password or the pattern category according to the stored lock type. It opens dialogs
 * for the unlock hint message and for turning on the time password. Pattern-size edits and the
 * background choice are sent to other activities instead of being saved here. From onCreate until
 * onDestroy it listens to the preferences file and calls AppLockService.restartIfRunning whenever
 * any key changes.
 */
package com.fennodex.fastapplocker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.preference.SwitchPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fennodex.fastapplocker.lock.AppLockService;
import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.lock.LockSettings;
import com.vnsolutions.fastappslocker.R;

import app.util.DeviceUtils;
import app.util.PreferenceStore;

import java.util.Calendar;

public class LockSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener {
    /**
     * Preferences file of this screen's manager, kept so the listener registered in onCreate can
     * be unregistered in onDestroy.
     */
    SharedPreferences sharedPrefs;
    private PreferenceScreen screen;
    private PreferenceCategory passwordCategory;
    private PreferenceCategory patternCategory;
    private SwitchPreference passwordTransformSwitch;
    private SwitchPreference timePasswordSwitch;
    private EditTextPreference patternSizePref;
    private Preference messagePref;
    /**
     * Store used to read the lock type, the hint message and its customization flag, and to write
     * the hint dialog's result.
     */
    private PreferenceStore appPrefs;
    private Context context = null;

    /**
     * Text for the hint dialog's field. With false it is the default unlock hint built by
     * LockSettings. With true it is the user's stored message, defaulting to "Hi" when the key is
     * absent; a null or empty stored value becomes "", so this branch never returns null.
     */
    private String getLockMessage(boolean isUserLockMessage) {
        LockSettings lockSettings = new LockSettings(context);
        String lockMessage;
        if (!isUserLockMessage) {
            lockMessage = lockSettings.getUnlockHint(context);
        } else {
            lockMessage = appPrefs.getString(R.string.pref_key_lock_message, "Hi");
            if (TextUtils.isEmpty(lockMessage)) {
                lockMessage = "";
            }
        }
        return lockMessage;
    }

    /**
     * Called from onCreate and again from onResume, so a lock type changed elsewhere shows the
     * right category when returning to this screen. Any lock type other than 1 shows the pattern
     * category.
     */
    private void updatePreferenceVisibility() {
        // lock type 1 is the password lock
        if (appPrefs.getLockType() == 1) {
            screen.removePreference(patternCategory);
            screen.addPreference(passwordCategory);
            // Below Honeycomb the password-transformation switch is taken out of the password
            // category, so it never appears on those versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                passwordCategory.removePreference(passwordTransformSwitch);
            }
        } else {
            screen.removePreference(passwordCategory);
            screen.addPreference(patternCategory);
        }
    }

    /**
     * Builds the hint dialog without showing it. It has two radio options: the default hint in a
     * disabled field, or a customized message in an editable field. Each selection refills the
     * field, so switching to the custom option reloads the stored message and drops unsaved edits.
     * Only OK writes preferences; Cancel does nothing.
     */
    public Dialog createHintMessageDialog(Activity context) {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        final View messageView = context.getLayoutInflater()
                .inflate(R.layout.dialog_edit_hint_message, null);
        builder.setView(messageView);
        TextView tv_title = messageView.findViewById(R.id.tv_title);
        tv_title.setText(R.string.pref_tit_hint_message);
        final RadioButton rdoDefault = messageView.findViewById(R.id.radio0);
        final RadioButton rdoCustomize = messageView.findViewById(R.id.radio1);
        final TextView txtExplain = messageView.findViewById(R.id.txt_explain);
        final EditText edtMessage = messageView
                .findViewById(R.id.edt_message);

        final RadioGroup group = messageView
                .findViewById(R.id.radioGroup1);
        // Registered before group.check below, so the initial check runs this listener and fills
        // the field. Without that order the field would start empty.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String newMessage = null;
                switch (checkedId) {
                    case R.id.radio0:
                        txtExplain.setVisibility(View.GONE);
                        edtMessage.setEnabled(false);
                        newMessage = getLockMessage(false);
                        break;
                    case R.id.radio1:
                        txtExplain.setVisibility(View.VISIBLE);
                        edtMessage.setEnabled(true);
                        newMessage = getLockMessage(true);
                        if (newMessage == null) {
                            return;
                        }
                        break;
                    default:
                        return;
                }
                edtMessage.setText(newMessage);
            }
        });
        // Check the button now
        if (!appPrefs.isLockMessageCustomized()) {
            group.check(R.id.radio0);
        } else {
            group.check(R.id.radio1);
        }

        builder.setPositiveButton(R.string.okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        int id = group.getCheckedRadioButtonId();
                        RadioButton radio = messageView
                                .findViewById(id);
                        Log.d("alert", "" + id);
                        // Any checked id other than radio0 is treated as customized and saves the
                        // field's current text as the message.
                        switch (id) {
                            case R.id.radio0:
                                appPrefs.put(R.string.pref_key_lock_message_customize, false);
                                break;

                            default:
                                appPrefs.put(
                                        R.string.pref_key_lock_message_customize, true);
                                appPrefs.put(R.string.pref_key_lock_message, edtMessage.getText()
                                        .toString());
                                break;
                        }
                        appPrefs.apply();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {

                    }
                });
        return builder.create();
    }

    /**
     * Builds the dialog that gates turning on the time password. The user must type the stored
     * password followed by the current hour and minute, each passed through
     * DeviceUtils.padTwoDigits. Only an exact match checks the switch. The hour follows the
     * device's 12/24-hour setting, so at 14:05 the hour part is 14 in 24-hour mode and 2 in
     * 12-hour mode.
     */
    public Dialog createTimePasswordDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_super_auth, null);
        builder.setView(view);

        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.dialog_title_time_password);
        TextView timePasswordTxt = view.findViewById(R.id.tv_android_id);

        Calendar c = Calendar.getInstance();
        int hour;
        if (DateFormat.is24HourFormat(getActivity())) {
            hour = c.get(Calendar.HOUR_OF_DAY);
        } else {
            hour = c.get(Calendar.HOUR);
            // Calendar.HOUR is 0 at noon and midnight, while the clock shows 12, so the password
            // uses 12 as well.
            if (hour == 0) {
                hour = 12;
            }
        }
        int minute = c.get(Calendar.MINUTE);
        String strTimePassword = DeviceUtils.padTwoDigits(hour) + DeviceUtils.padTwoDigits(minute);
        // The example shown to the user puts three asterisks in place of the stored password,
        // followed by the real time suffix.
        String strMaskPassword = "***" + strTimePassword;

        String message = getResources().getString(R.string.dialog_message_time_password);
        String originalMessage = message + " "
                + String.format(getResources().getString(R.string.dialog_message_time_password_more), strMaskPassword, strTimePassword);

        Spannable spannableStrTimePassword = new SpannableString(originalMessage);
        // The red span starts right after the base message and its separating space and spans the
        // masked example's length. It is correct only while the formatted extra text begins with
        // strMaskPassword.
        int startIndex = message.length() + 1;
        int endIndex = startIndex + strMaskPassword.length();
        spannableStrTimePassword.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        timePasswordTxt.setText(spannableStrTimePassword);

        final EditText superAuthEdit = view.findViewById(R.id.et_super_auth_number);
        superAuthEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        superAuthEdit.setHint(R.string.dialog_message_time_password_edittext);
        final AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside touches don't close the dialog. Cancel leaves the switch unchecked because
        // onPreferenceClick cleared it before showing this dialog.
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_okay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputPass = superAuthEdit.getText().toString();

                int hour1 = 0;
                // The time is read again when OK is pressed rather than reusing the shown value.
                // An entry made just after a minute boundary must therefore use the new minute.
                Calendar cal1 = Calendar.getInstance();
                if (DateFormat.is24HourFormat(getActivity())) {
                    hour1 = cal1.get(Calendar.HOUR_OF_DAY);
                } else {
                    hour1 = cal1.get(Calendar.HOUR);
                    if (hour1 == 0) {
                        hour1 = 12;
                    }
                }
                int minute1 = cal1.get(Calendar.MINUTE);

                // expected input: stored password followed by the current time as hhmm
                String strRealPass = new PreferenceStore(context).getString(R.string.pref_key_password);
                String strTimePassword = DeviceUtils.padTwoDigits(hour1) + DeviceUtils.padTwoDigits(minute1);
                // Exact string comparison of the stored password plus the time suffix. A wrong
                // entry only shows a toast and keeps the dialog open for another try.
                if (inputPass.equals(strRealPass + strTimePassword)) {
                    timePasswordSwitch.setChecked(true);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.dialog_message_time_password_enter_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager manager = getPreferenceManager();
        // Set the name of the preferences file
        manager.setSharedPreferencesName("com.fennodex.fastapplocker.prefs.default");

        // Set the mode of the preferences file
        manager.setSharedPreferencesMode(Context.MODE_PRIVATE);

        addPreferencesFromResource(R.xml.prefs_background);

        sharedPrefs = manager.getSharedPreferences();
        // Paired with the unregister call in onDestroy.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        manager.getSharedPreferences().edit();
        context = getActivity();
        appPrefs = new PreferenceStore(getActivity());
        messagePref = getPreferenceScreen().findPreference(
                getResources().getString(R.string.pref_key_lock_message));
        messagePref.setOnPreferenceClickListener(this);

        screen = (PreferenceScreen) findPreference(getString(R.string.pref_key_screen));

        passwordCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_password));
        patternCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_pattern));

        patternSizePref = (EditTextPreference) findPreference(getString(R.string.pref_key_pattern_size));
        // Edits to the pattern size are intercepted by onPreferenceChange and never stored
        // directly.
        patternSizePref.setOnPreferenceChangeListener(this);

        passwordTransformSwitch = (SwitchPreference) findPreference(getString(R.string.pref_key_password_transformation));
        timePasswordSwitch = (SwitchPreference) findPreference(getString(R.string.pref_key_time_password_key));
        // Clicks on the time-password switch go to onPreferenceClick, which may undo the toggle.
        timePasswordSwitch.setOnPreferenceClickListener(this);
        PreferenceCategory basicSettingCat = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_basic_setting));
        // Must run after the lookups above, since it uses screen and both categories.
        updatePreferenceVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            ListView listView = view.findViewById(android.R.id.list);
            listView.setPadding(0, 0, 0, 0);
            listView.setBackgroundResource(R.color.main_activity_foreground);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String backgroundKey = getString(R.string.pref_key_background);

        String key = preference.getKey();
        if (key.equals(getString(R.string.pref_key_pattern_size))) {
            int size;
            try {
                size = Integer.parseInt((String) newValue);
            } catch (Exception e) {
                size = Integer.parseInt(getActivity()
                        .getString(R.string.pref_def_pattern_size));
            }

            Intent intent = new Intent(getActivity(),
                    ChangePasswordActivity.class);

            LockSettings lockSettings = new LockSettings(getActivity());
            // lock type 2 is the pattern lock
            lockSettings.lockType = 2;
            lockSettings.patternSize = size;

            intent.putExtra(LockService.EXTRA_OPTIONS, lockSettings);
            startActivityForResult(intent, 500);
            return false;
        }

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        String lockMessageKey = getString(R.string.pref_key_lock_message);
        String backgroundKey = getString(R.string.pref_key_background);
        String timePasswordKey = getString(R.string.pref_key_time_password_key);

        Dialog dialog = null;
        if (key.equals(lockMessageKey)) {
            dialog = createHintMessageDialog(getActivity());
            dialog.show();

            return false;
        } else if (key.equals(backgroundKey)) {
            startActivityForResult(new Intent(getActivity(),
                    ChangeBackgroundActivity.class), 500);
            return false;
        } else if (key.equals(timePasswordKey)) {
            // A checked switch here is treated as the user turning it on. It is turned back off,
            // and only a correct entry in the dialog checks it again. Turning it off needs no
            // confirmation.
            if (timePasswordSwitch.isChecked()) {
                timePasswordSwitch.setChecked(false);
                dialog = createTimePasswordDialog(getActivity());
                dialog.show();
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePreferenceVisibility();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Keeps the edit field's text in step with the stored pattern size whenever that key
        // changes.
        if (key.equals(patternSizePref.getKey())) {
            patternSizePref.setText(sharedPreferences.getString(key, null));
        }
        // Runs for every changed key, not only the pattern size.
        AppLockService.restartIfRunning(getActivity());
    }
}

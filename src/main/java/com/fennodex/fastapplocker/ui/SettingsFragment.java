/*
 * Builds the app-lock settings screen from the prefs XML resource and keeps its switches matched
 * to the lock service, the accessibility setting, device-admin state and fingerprint enrolment.
 * onCreate loads the preferences into a private named file, looks up each Preference by key, binds
 * the listeners and picks a fingerprint backend. onResume registers a receiver for service
 * start/stop broadcasts and re-syncs the switches, and onPause unregisters it. Clicks go through
 * onPreferenceClick by key, which opens dialogs or other activities; several switches are set back
 * right away so that the outside setting decides their real state. Any write to the shared
 * preferences re-runs refreshPreferenceSummaries and restarts the lock service, except a write to
 * the lock-status key.
 */
package com.fennodex.fastapplocker.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.preference.PreferenceFragment;
import android.support.v4.preference.SwitchPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import ads.InterstitialAdManager;
import app.util.DeviceAdminUtil;
import app.util.DeviceUtils;
import app.util.PreferenceStore;
import com.fennodex.fastapplocker.lock.AppLockService;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.vnsolutions.fastappslocker.R;

/**
 * One instance acts as the click listener for every bound preference and as the shared-preference
 * listener. The shared-preference listener is registered in bindPreferenceListeners and removed in
 * onDestroy.
 */
@SuppressLint("NewApi")
public class SettingsFragment extends
		 PreferenceFragment implements
		Preference.OnPreferenceChangeListener,
		SharedPreferences.OnSharedPreferenceChangeListener,Preference.OnPreferenceClickListener{
    
	/**
	 * These are the values stored under pref_key_change_launcher_icon_status on API 29 and up.
	 * updateLauncherIconCheck maps 0 to unchecked and 1 or 2 to checked; any other value leaves
	 * the switch as it was.
	 */
	public static int ICON_STATE_NORMAL = 0;
	public static int ICON_STATE_CALENDAR = 1;
	public static int ICON_STATE_PHOTOS = 2;

	// Fingerprint backend in use: Samsung Pass SDK or the compat fingerprint manager
	private static final int FINGERPRINT_MODE_SAMSUNG = 11;
	private static final int FINGERPRINT_MODE_COMPAT = 22;

	/**
	 * These request codes are passed to startActivityForResult. Only REQUEST_DEVICE_ADMIN is acted
	 * on in onActivityResult; results for REQUEST_SETTINGS go straight to super.
	 */
	private static final int REQUEST_DEVICE_ADMIN = 9;
	private static final int REQUEST_SETTINGS = 500;

	
	private static final String TAG = SettingsFragment.class.getName();
    /**
     * The preference manager's shared preferences for the named file. onSharedPreferenceChanged
     * replaces it with the instance that the callback passes in.
     */
    SharedPreferences prefs;
    /**
     * A single editor created in onCreate and reused. The dial-launch dialog commits through it
     * synchronously.
     */
    SharedPreferences.Editor prefsEditor;
    private PreferenceCategory basicSettingsCategory;
    private PreferenceCategory advancedSettingsCategory,selfProtectionCategory;
    /**
     * Set in onAttach and cleared in onDetach. Only the lock-status click calls it.
     */
    private NavigationListener navigationListener;
    private SwitchPreference fingerprintPref, lockStatusPref,showNotificationPref, hideNotificationIconPref,hideLauncherIconPref,speedUpAutoStartPref,
    preventUninstallPref,preventRecentKeyPref;
    private ListPreference delayTimePref;
	private Preference retrievePasswordPref, photoVideoLockerPref,changeBackgroundPref,customizeLockScreenPref;

	private SwitchPreference enterOnceUnlockPref;
	/**
	 * Holds the last value returned by toggleLockService.
	 */
	private boolean lockEnabledFlag = false;
    private FingerprintManagerCompat fingerprintCompat;
    private Spass samsungPass;

    private SpassFingerprint spassFingerprint;
    /**
     * Starts as SAMSUNG from the constructor and becomes COMPAT in setupFingerprintCompat. It
     * decides both what a fingerprint switch click checks and what the fingerprint dialog's OK
     * button does.
     */
    private int fingerprintMode ;
    /**
     * The filter and receiver are built once in onCreate. They are registered in onResume and
     * unregistered in onPause, so broadcasts are only handled while the fragment is resumed.
     */
    private IntentFilter serviceIntentFilter;
    private BroadcastReceiver serviceReceiver;

    private InterstitialAdManager interstitialAdManager;



    /**
     * The host activity must implement this, or onAttach throws. toggleLockService returns the
     * lock state after the toggle, and the lock switch is set to that value.
     */
    public interface NavigationListener {

        public boolean toggleLockService();
    }

    /**
     * Re-reads the stored lock status for each broadcast that matches the service start/stop
     * filter. This keeps the switch correct when the service is started or stopped from elsewhere.
     */
    private class ServiceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received broadcast (action=" + intent.getAction());
            refreshLockStatus();
        }

    }
    /**
     * The registration listener is created here, so it exists before any fingerprint dialog can
     * pass it to registerFinger. It checks the switch when the SDK reports that the registration
     * flow has finished.
     */
    public SettingsFragment() {
		this.lockEnabledFlag = false;
		this.fingerprintMode = FINGERPRINT_MODE_SAMSUNG;
		this.fingerprintRegisterListener = new SpassFingerprint.RegisterListener()
		{
			@Override
			public void onFinished()
			{

				fingerprintPref.setChecked(true);
			}
		};
	}


	/**
	 * Removes the fingerprint switch when no hardware is detected and unchecks it when no finger
	 * is enrolled. The mode becomes COMPAT in every case.
	 */
	private void setupFingerprintCompat(){
		this.fingerprintCompat = FingerprintManagerCompat.from(getActivity());
		if (!this.fingerprintCompat.isHardwareDetected()) {
			this.basicSettingsCategory.removePreference(this.fingerprintPref);
		}
		if (!this.fingerprintCompat.hasEnrolledFingerprints())
			this.fingerprintPref.setChecked(false);
		this.fingerprintMode = FINGERPRINT_MODE_COMPAT;
	}
	/**
	 * If initialize throws, this returns with spassFingerprint still null. Later clicks on the
	 * switch then return without showing a dialog.
	 */
	private void setupSamsungFingerprint(){
		this.samsungPass = new Spass();
		try {
			this.samsungPass.initialize(getActivity());
			// The mode is set only after initialize succeeds. On failure it keeps the
			// constructor's SAMSUNG value, and spassFingerprint stays null.
			fingerprintMode = FINGERPRINT_MODE_SAMSUNG;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// When the device fingerprint feature is off, the switch is removed and spassFingerprint
		// stays null.
		if (this.samsungPass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
			this.spassFingerprint = new SpassFingerprint(getActivity());

			if (!this.spassFingerprint.hasRegisteredFinger()) {
				this.fingerprintPref.setChecked(false);
			}
		}else {
			this.basicSettingsCategory.removePreference(this.fingerprintPref);
		}
	}
	/**
	 * The hide-notification-icon switch is shown only on API 17-25 and only while
	 * show-notification is checked.
	 */
	private void refreshPreferenceSummaries() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && this.showNotificationPref.isChecked()) {
			this.advancedSettingsCategory.addPreference(this.hideNotificationIconPref);
		} else {
			this.advancedSettingsCategory.removePreference(this.hideNotificationIconPref);
		}
		// pref_delay_lock_time must hold the display texts in the order of the ListPreference's
		// values. The title becomes "<pref_tit_delay_time> (<entry>)"; a missing or unknown value
		// leaves the bare title.
		String rawDelayTimeValue = this.delayTimePref.getValue();
		// For example, a stored value found at index 2 makes the title the pref_tit_delay_time
		// text followed by the third display entry in parentheses. An unknown value gives -1 and
		// leaves the bare title.
		int delayTimeValueIndex = this.delayTimePref
				.findIndexOfValue(rawDelayTimeValue);
		CharSequence[] delayTimeDisplayValues = getResources()
				.getTextArray(R.array.pref_delay_lock_time);
		String newSummary = getResources().getString(
				R.string.pref_tit_delay_time);
		if (delayTimeValueIndex >= 0)
			newSummary += " (" + delayTimeDisplayValues[delayTimeValueIndex] + ")";
		this.delayTimePref.setTitle(newSummary);
		// These run on every refresh, so any shared-preference write also re-syncs the
		// launcher-icon switch and the enter-once switch's enabled state.
		updateLauncherIconCheck();
		updateEnterOnceEnabled();

	}

	/**
	 * Enables the enter-once switch only when the delay value equals the
	 * pref_values_delay_after_screen_off string. A null value fails the equals test and disables
	 * it.
	 */
	private void updateEnterOnceEnabled()
	{
		String rawDelayTimeValue = this.delayTimePref.getValue();
		if (getResources().getString(
				R.string.pref_values_delay_after_screen_off).equals(
				rawDelayTimeValue))
			this.enterOnceUnlockPref.setEnabled(true);
		else
			this.enterOnceUnlockPref.setEnabled(false);
	}
	/**
	 * On API 29 and up the switch mirrors the stored integer icon state. Below that it mirrors the
	 * stored hide-icon boolean, falling back to the default from the bool resource.
	 */
	private void updateLauncherIconCheck()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			int state = this.lockPreferences.getInt(R.string.pref_key_change_launcher_icon_status, ICON_STATE_NORMAL);
			if (state == ICON_STATE_NORMAL)
				this.hideLauncherIconPref.setChecked(false);
			else if ((state == ICON_STATE_CALENDAR) || (state == ICON_STATE_PHOTOS))
				this.hideLauncherIconPref.setChecked(true);
		}
		else{
			boolean isChecked = this.lockPreferences.getBoolean(R.string.pref_key_hide_launcher_icon, R.bool.pref_def_hide_launcher_icon);
			this.hideLauncherIconPref.setChecked(isChecked);
		}
	}

	/**
	 * Created in onCreate and read by updateLauncherIconCheck and the dial dialog.
	 * refreshLockStatus builds its own PreferenceStore instead.
	 */
	private PreferenceStore lockPreferences;
	/**
	 * Prefills an EditText with the stored dial number. OK trims the text and commits it under the
	 * same key through prefsEditor, so an all-blank entry is stored as an empty string. That
	 * commit fires onSharedPreferenceChanged, which restarts the service because the key is not
	 * lock status.
	 */
	public Dialog createDialLaunchDialog(Context context)
	{
		final EditText input = new EditText(context);
		String dialLaunchNumber = this.lockPreferences.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number);
		input.setText(dialLaunchNumber);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.pref_tit_dialog_dial_launch);
		builder.setView(input).setCancelable(true);
		builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				String newDialNumber = input.getText().toString().trim();
				SettingsFragment.this.prefsEditor.putString(
						SettingsFragment.this.getResources().getString(
								R.string.pref_key_dial_launch_number),
								newDialNumber);
				SettingsFragment.this.prefsEditor.commit();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		return builder.create();
	}

	/**
	 * The accessibility switch is synced on every call. The admin switch and its summary are
	 * synced only when firstTime is true, and onResume always passes true.
	 */
	public void refreshSecurityToggles(boolean firstTime){
		boolean accessibility = DeviceUtils.isAccessibilityServiceEnabled(getActivity());
		speedUpAutoStartPref.setChecked(accessibility);
		if(firstTime){
			boolean isAdmin = DeviceAdminUtil.isAdminActive();
			preventUninstallPref.setChecked(isAdmin);
			if(isAdmin){
				String title =  getResources().getString(R.string.pref_desc_device_admin);
				Spannable wordtoSpan = new SpannableString(title);
				// The span runs from 0 to the text length, so the whole summary is red. When admin
				// is inactive, the summary is left as it was.
				wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				preventUninstallPref.setSummary(wordtoSpan);
			}
		}
		updateLauncherIconCheck();
	}

	public Dialog createDeviceAdminDialog(Context context) {
		final Dialog dialog;
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// These null-listener buttons are replaced by the listener buttons set further down.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		View layout = inflater.inflate(R.layout.dialog_simple_text_view_uninstalled_lollipop,
				null);
		builder.setView(layout);

		final TextView tvTitle = layout.findViewById(R.id.tv_title);
		final TextView tvDesc = layout.findViewById(R.id.tv_android_id);
		tvTitle.setText(R.string.notice_device_admin_tit);
		tvDesc.setText( R.string.notice_device_admin_desc);

		// Both buttons uncheck the switch. OK then opens the system admin screen, and its result
		// arrives in onActivityResult. The switch turns checked again only when
		// refreshSecurityToggles finds admin active.
		builder.setPositiveButton(R.string.okay,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preventUninstallPref.setChecked(false);
						requestDeviceAdmin();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						preventUninstallPref.setChecked(false);
					}
				});

		dialog = builder.create();
		try {
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// requestWindowFeature must come before the dialog is shown. With cancel and outside-touch
		// both disabled, only the two buttons close the dialog.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Called from onCreate after every preference field has been looked up. changeBackgroundPref
	 * and customizeLockScreenPref get their click listener in onCreate instead.
	 */
	protected void bindPreferenceListeners(){
			this.lockStatusPref.setOnPreferenceClickListener(this);
			this.fingerprintPref.setOnPreferenceClickListener(this);
			this.photoVideoLockerPref.setOnPreferenceClickListener(this);
			this.prefs
			.registerOnSharedPreferenceChangeListener(this);
		this.hideLauncherIconPref.setOnPreferenceClickListener(this);

		this.speedUpAutoStartPref.setOnPreferenceClickListener(this);
		this.preventUninstallPref.setOnPreferenceClickListener(this);
		this.retrievePasswordPref.setOnPreferenceClickListener(this);


		// The speed-up switch is always taken off the screen, but its field is kept, and
		// refreshSecurityToggles still sets it.
		this.selfProtectionCategory.removePreference(this.speedUpAutoStartPref);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
			this.selfProtectionCategory.removePreference(this.preventRecentKeyPref);
		// On API 26 and up the notification switches and the recent-key switch are removed. That
		// makes the API 22 check above apply only on API 22 to 25 for keeping the recent-key
		// switch.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			this.advancedSettingsCategory.removePreference(this.showNotificationPref);
			this.advancedSettingsCategory.removePreference(this.hideNotificationIconPref);
			this.selfProtectionCategory.removePreference(this.preventRecentKeyPref);
		}
	}
	/**
	 * Shown after device admin has been activated. It uses the layout's own buttons: cancel is
	 * hidden and OK dismisses. Because the dialog is not cancelable, OK is the only way out.
	 */
	public Dialog createDeviceAdminNoticeDialog(Context context)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_simple_text_view_uninstalled, null);
		adb.setView(layout);
		TextView tvTitle = layout.findViewById(R.id.tv_title);
		TextView tvDesc = layout.findViewById(R.id.tv_android_id);
		tvTitle.setText(R.string.admin_device_dialog_title);
		tvDesc.setText( R.string.admin_device_dialog_message);

		final AlertDialog dialog = adb.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		Button btnOk = layout.findViewById(R.id.btn_okay);
		Button btnCancel = layout.findViewById(R.id.btn_cancel);
		btnCancel.setVisibility(View.GONE);
		View.OnClickListener deviceDialogListeners = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dialog.dismiss();
			}  
		};

		btnOk.setOnClickListener(deviceDialogListeners);
		return dialog;
	}
    
	/**
	 * Opens the system screen for adding the app's admin component with the notice text as the
	 * explanation. The result comes back under REQUEST_DEVICE_ADMIN.
	 */
	public void requestDeviceAdmin()
	{
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DeviceAdminUtil.getAdminComponent());
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.notice_device_admin_desc));
		startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
	}
	/**
	 * The buttons come from the inflated layout, not from the builder, so each one dismisses the
	 * dialog itself.
	 */
	public Dialog createFingerprintDialog(Context context)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_simple_text_view_uninstalled, null);
		adb.setView(layout);
		TextView tvTitle = layout.findViewById(R.id.tv_title);
		TextView tvDesc = layout.findViewById(R.id.tv_android_id);
		tvTitle.setText(R.string.dialog_title_enable_finger_print);
		tvDesc.setText(R.string.dialog_message_enable_finger_print);
		Button btnCancel = layout.findViewById(R.id.btn_cancel);
		Button btnOk = layout.findViewById(R.id.btn_okay);

		final AlertDialog dialog = adb.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);

		// Cancel only dismisses.
		btnCancel.setOnClickListener(new View.OnClickListener()
		{               
			public void onClick(View v)
			{ 
				dialog.dismiss();
			}
		});
		// In COMPAT mode OK opens the system settings screen; in Samsung mode it starts finger
		// registration.
		btnOk.setOnClickListener(new View.OnClickListener()
		{               
			public void onClick(View v)
			{  
				if(SettingsFragment.this.fingerprintMode == FINGERPRINT_MODE_SAMSUNG){
					// When the SDK object is null, OK only dismisses the dialog.
					if(SettingsFragment.this.spassFingerprint != null)
						SettingsFragment.this.spassFingerprint.registerFinger(getActivity(), SettingsFragment.this.fingerprintRegisterListener);
				}else {
					SettingsFragment.this.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_SETTINGS);
				}
				dialog.dismiss();
			}  
		});
		return dialog;
	}
	private SpassFingerprint.RegisterListener fingerprintRegisterListener;
	/**
	 * Called from onResume and from the broadcast receiver. It reads the stored lock status
	 * through a new PreferenceStore on each call.
	 */
	public void refreshLockStatus() {
		boolean lockStatus = new PreferenceStore(getActivity()).getBoolean(R.string.pref_key_lock_status, R.bool.pref_def_lock_status);
		this.lockStatusPref.setChecked(lockStatus);

	}
	/**
	 * Runs after onCreate has loaded and looked up the preferences that refreshPreferenceSummaries
	 * reads.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		refreshPreferenceSummaries();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( requestCode == REQUEST_DEVICE_ADMIN){
			boolean isAdmin = DeviceAdminUtil.isAdminActive();
			Log.e("Dana", "DeviceAdminUtil.DEVICE_ADMIN_REQUEST  = " );

			// If admin was not granted, nothing is shown. The switch stays unchecked as the admin
			// dialog left it, until the next refreshSecurityToggles.
			if(isAdmin){
				createDeviceAdminNoticeDialog(getActivity()).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fails fast with a clearer message when the host activity does not implement
	 * NavigationListener.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Check that the activity implements the callback interface
        try {
            this.navigationListener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		this.lockPreferences = new PreferenceStore(getActivity());

        // Load the preferences from a resource
        PreferenceManager prefMgr = getPreferenceManager();
        // The file name and mode are set before addPreferencesFromResource, so the XML preferences
        // read and write this private file.
        prefMgr.setSharedPreferencesName("com.fennodex.fastapplocker.prefs.default");
        prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.prefs);

        // Save a reference to the shared preferences (because they
        // will be used so frequently)
        this.prefs = prefMgr.getSharedPreferences();
        this.prefsEditor = prefMgr.getSharedPreferences().edit();
        this.lockStatusPref = (SwitchPreference) findPreference(getString(R.string.pref_key_lock_status));
        this.fingerprintPref = (SwitchPreference) findPreference(getString(R.string.pref_key_finger_print));
        this.basicSettingsCategory = (PreferenceCategory)findPreference(getString(R.string.pref_key_cat_basic_setting));
        this.retrievePasswordPref = findPreference(getString(R.string.pref_key_retrieve_password));
        this.delayTimePref = (ListPreference) findPreference(getString(R.string.pref_key_delay_time));
        this.enterOnceUnlockPref =(SwitchPreference)findPreference(getString(R.string.pref_key_enter_password_once_to_unlock_all));
        this.showNotificationPref =(SwitchPreference)findPreference(getString(R.string.pref_key_show_notification));
        this.hideNotificationIconPref =(SwitchPreference)findPreference(getString(R.string.pref_key_hide_notification_icon));
        this.advancedSettingsCategory = (PreferenceCategory)findPreference(getString(R.string.pref_key_cat_advanced_settings));
		this.hideLauncherIconPref = (SwitchPreference)findPreference(getString(R.string.pref_key_hide_launcher_icon));
		// On API 29 and up the same switch is relabelled for changing the launcher icon, and its
		// click opens ChangeAppIconActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			this.hideLauncherIconPref.setTitle(R.string.pref_tit_change_launcher_icon);
			this.hideLauncherIconPref.setSummary(R.string.pref_pref_change_launcher_icon);
		}

		this.photoVideoLockerPref = findPreference(getString(R.string.pref_key_photo_video_locker));
		this.changeBackgroundPref =  findPreference(getString(R.string.pref_key_change_backgroud));
		this.changeBackgroundPref.setOnPreferenceClickListener(this);
		this.customizeLockScreenPref =  findPreference(getString(R.string.pref_key_customize_lock_screen));
		this.customizeLockScreenPref.setOnPreferenceClickListener(this);
		this.selfProtectionCategory = (PreferenceCategory) findPreference(getString(R.string.pref_key_cat_self_protection));
		this.speedUpAutoStartPref = (SwitchPreference) findPreference(getString(R.string.pref_key_speed_up_auto_start));
		this.preventUninstallPref = (SwitchPreference) findPreference(getString(R.string.pref_key_prevent_being_uninstalled));
		this.preventRecentKeyPref = (SwitchPreference) findPreference(getString(R.string.pref_key_prevent_hide_locker_by_recent_key));

		// The filter matches the service-started and service-stopped actions. A broadcast's
		// categories must all be among the one listed.
		this.serviceReceiver = new ServiceStateReceiver();
        this.serviceIntentFilter = new IntentFilter();
        this.serviceIntentFilter.addCategory("com.fennodex.fastapplocker.intent.category.service_start_stop_event");
        this.serviceIntentFilter.addAction("com.fennodex.fastapplocker.intent.action.service_started");
        this.serviceIntentFilter.addAction("com.fennodex.fastapplocker.intent.action.service_stopped");


        this.bindPreferenceListeners();
        // Below API 22 the fingerprint switch is removed. On Samsung devices above 22, COMPAT is
        // used when hardware is detected, otherwise the Samsung SDK. Other brands above 22 use COMPAT. On
        // exactly API 22 no backend is set up.
        try{
        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1){
        		try {
            		this.fingerprintPref.setChecked(false);
    				this.basicSettingsCategory.removePreference(this.fingerprintPref);
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}else {
        		if(Build.BRAND.toLowerCase().equals("samsung")){
        			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
        				FingerprintManagerCompat fp = FingerprintManagerCompat.from(getActivity());
        				if(fp != null && fp.isHardwareDetected())
        					setupFingerprintCompat();
        				else
        					setupSamsungFingerprint();
        			}
        		}
        		else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
        			setupFingerprintCompat();
        	}
        }catch (Exception e) {
        	e.printStackTrace();
        	try {
        		this.basicSettingsCategory.removePreference(this.fingerprintPref);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		// The ad is loaded here, so it can be shown later from the launcher-icon click. onDestroy
		// releases it.
		this.interstitialAdManager = new InterstitialAdManager(getActivity());
		this.interstitialAdManager.load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Set the title.
        getActivity().setTitle(R.string.fragment_title_settings);

        // The super view holds the list under android.R.id.list. The null check skips restyling
        // when no view is returned.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
        	ListView list = view.findViewById(android.R.id.list);
        	list.setPadding(0, 0, 0, 0);
        	list.setBackgroundResource(R.color.main_activity_foreground);
        }

        return view;
    }

    /**
     * The unregister pairs with the registration in bindPreferenceListeners. The ad manager is
     * nulled, so the guarded show in onPreferenceClick does nothing afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove this as a shared prefs changed listener
        this.prefs.unregisterOnSharedPreferenceChangeListener(this);

        if (this.interstitialAdManager != null) {
            this.interstitialAdManager.destroy();
            this.interstitialAdManager = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.navigationListener = null;
    }

    /**
     * Pairs with the registration in onResume. Android throws if a receiver is unregistered
     * without having been registered.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(this.serviceReceiver);
    }

    /**
     * Accepts every change after logging its key.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.d("prefs", "Preference change! " + preference.getKey());

        return true;
    }

    /**
     * The keys are read from resources on each click. Every branch ends by returning false, so no
     * click is reported as handled.
     */
    @Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		
		String DIAL_LAUNCH_PREF_KEY = getString(R.string.pref_key_dial_launch_number);

		String LOCK_STATUS_PREF_KEY = getString(R.string.pref_key_lock_status);
		String FINGER_PRINT_PREF_KEY = getString(R.string.pref_key_finger_print);
		String INTRUDER_SELFIE_KEY = getString(R.string.pref_key_intruder_selfie);
		String PHOTO_VIDEO_LOCKER_KEY = getString(R.string.pref_key_photo_video_locker);
		String HIDE_LAUNCHER_ICON_KEY = getString(R.string.pref_key_hide_launcher_icon);
		String SPEED_UP_AUTO_START_KEY = getString(R.string.pref_key_speed_up_auto_start);
		String PREVENT_BEING_UNINSTALLED_KEY = getString(R.string.pref_key_prevent_being_uninstalled);
		String CHANGE_BACKGROUND_KEY = getString(R.string.pref_key_change_backgroud);
		String CUSTOMIZE_LOCK_SCREEN_KEY = getString(R.string.pref_key_customize_lock_screen);
		String RETRIEVE_PASSWORD_KEY = getString(R.string.pref_key_retrieve_password);

		if (key.equals(LOCK_STATUS_PREF_KEY))
		{
			// The switch shows the state that the host reports after toggling, not the state the
			// click flipped it to.
			this.lockEnabledFlag = this.navigationListener.toggleLockService();
			this.lockStatusPref.setChecked(this.lockEnabledFlag);


		}else if (key.equals(FINGER_PRINT_PREF_KEY)) {
			// The click has already toggled the switch, so unchecked here means the user turned
			// fingerprint off, and no prompt is needed.
			if (!this.fingerprintPref.isChecked()) {
				return false;
			}
			
			try {
				Dialog fpDialog = null;
					// When a finger is already enrolled, the switch stays on. Otherwise it is
					// turned off until enrolment, and the dialog offers to enrol. Each path either
					// returns or assigns fpDialog, so it is non-null at show.
					if(this.fingerprintMode == FINGERPRINT_MODE_SAMSUNG){
						if(this.spassFingerprint == null){
					        return false;
						}
						if(this.spassFingerprint.hasRegisteredFinger()){
							this.fingerprintPref.setChecked(true);
					        return false;
						}else{
							this.fingerprintPref.setChecked(false);
							fpDialog = createFingerprintDialog(getActivity());
						}
					}else{
						if(this.fingerprintCompat == null){
					        return false;
						}
						if(this.fingerprintCompat.hasEnrolledFingerprints()){
							this.fingerprintPref.setChecked(true);
					        return false;
						}else{
							this.fingerprintPref.setChecked(false);
							fpDialog = createFingerprintDialog(getActivity());
						}
					}
					fpDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		else if (key.equals(INTRUDER_SELFIE_KEY))
		{
			// When the companion app isn't installed, the store page opens only if some activity
			// handles the market URI.
			if (!DeviceUtils.hasLaunchIntent(getActivity(), "com.vnnewsolutions.intruder"))
			{
				// The market intent is started only when some activity resolves it, which avoids
				// ActivityNotFoundException when no store app is installed.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW);
				goToMarket.setData(Uri.parse("market://details?id=com.vnnewsolutions.intruder"));
				List<ResolveInfo> marketHandlers = getActivity().getPackageManager().queryIntentActivities(goToMarket, PackageManager.MATCH_DEFAULT_ONLY);
				if (marketHandlers.size() >= 1)
				{
					getActivity().startActivity(goToMarket);
				}
				return false;
			}
			try {
				// This is an action-only implicit intent. Any exception from starting it, such as
				// no handler, is caught and logged.
				Intent appIntruder = new Intent();
				appIntruder.setAction("com.vnnewsolutions.intent.action.OPEN_INTRUDER_SELFIE");
				startActivityForResult(appIntruder,REQUEST_SETTINGS);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (key.equals(CHANGE_BACKGROUND_KEY))
		{
			Intent i = new Intent(getActivity(), ChangeBackgroundActivity.class);
			startActivityForResult(i,REQUEST_SETTINGS);
		}
		else if (key.equals(CUSTOMIZE_LOCK_SCREEN_KEY))
		{
			Intent i = new Intent(getActivity(), CustomizeLockScreenActivity.class);
			startActivityForResult(i,REQUEST_SETTINGS);
		}
		else if (key.equals(PHOTO_VIDEO_LOCKER_KEY)) {
			Dialog dialog = PromoteDialog.create(getActivity());
			dialog.show();
		}
		else if (key.equals(DIAL_LAUNCH_PREF_KEY))
		{
			Dialog dialLaunchDialog = createDialLaunchDialog(getActivity());
			dialLaunchDialog.show();
		}
		else if (key.equals(SPEED_UP_AUTO_START_KEY))
		{
			// The toggle from the click is undone, and the switch is re-synced from the real
			// accessibility state in onResume.
			if(this.speedUpAutoStartPref.isChecked())
				this.speedUpAutoStartPref.setChecked(false);
			else this.speedUpAutoStartPref.setChecked(true);
			try {
				 Intent accessibilitySettingsIntent = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
				 startActivityForResult(accessibilitySettingsIntent,REQUEST_SETTINGS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The guide overlay is posted 300 ms later on the current thread's looper, after the
			// accessibility settings screen has been started.
			new  Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					DeviceUtils.showGuideOverlay(getActivity());
				}
			}, 300);
		}
		else if (key.equals(PREVENT_BEING_UNINSTALLED_KEY)) {
			// Unchecked after the click means the user turned protection off. Admin is removed,
			// and the plain summary text replaces the red one.
			if (!this.preventUninstallPref.isChecked()) {
				DeviceAdminUtil.removeDeviceAdmin();
				this.preventUninstallPref.setSummary(R.string.pref_desc_device_admin);

			} else {
				// The switch stays off until admin is actually granted through the dialog and the
				// system screen.
				this.preventUninstallPref.setChecked(false);
				Dialog dialog = createDeviceAdminDialog(getActivity());
				dialog.show();
			}
		}
		else if (key.equals(RETRIEVE_PASSWORD_KEY))
		{
			Intent i = new Intent(getActivity(), RetrievePasswordActivity.class);
			startActivityForResult(i, REQUEST_SETTINGS);
		}
		else if(key.equals(HIDE_LAUNCHER_ICON_KEY)){

			// The automatic toggle is undone. The target activity changes the icon, and
			// updateLauncherIconCheck re-syncs the switch from the stored value.
			if(this.hideLauncherIconPref.isChecked())
				this.hideLauncherIconPref.setChecked(false);
			else
				this.hideLauncherIconPref.setChecked(true);
			Intent i;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				i = new Intent(getActivity(), ChangeAppIconActivity.class);
			else
				i = new Intent(getActivity(), HideIconActivity.class);
			startActivityForResult(i, REQUEST_SETTINGS);
			// The interstitial is shown just after the icon activity is started, only while the
			// manager has not been released.
			if (interstitialAdManager != null)
				interstitialAdManager.show();
		}
        
        return false;
	}
    @Override
    public void onResume() {
        super.onResume();

        // On API 33 and up the receiver is registered as not exported, so only broadcasts from the
        // app itself reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(this.serviceReceiver, this.serviceIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(this.serviceReceiver, this.serviceIntentFilter);
		this.refreshSecurityToggles(true);
        this.refreshLockStatus();
    }

    /**
     * For example, changing the delay time restarts the running service, while a write to the
     * lock-status key does not. In both cases the summaries are refreshed first.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("", "SharedPreference change on disk (key="+key+")");

        this.prefs = sharedPreferences;
        this.refreshPreferenceSummaries();

        if (!key.equals(getString(R.string.pref_key_lock_status))) {
            Log.d("", "restating service");
            AppLockService.restartIfRunning(this.getActivity());
        }
    }
}

/*
 * Settings screen that stores whether the launcher icon is hidden, and allows hiding only after at
 * least one other way into the app has been tried: a dialled code, the home-screen widget or a
 * browser link. onResume reloads the three tried flags from PreferenceStore and refreshes their
 * indicators. The switch listener checks those flags before it stores the choice and toggles the
 * launcher icon; otherwise it resets the switch and shakes a notice. The buttons open the dialer
 * with the stored code, the home screen or a web address, and a dialog edits the stored dialer
 * code. onCreate also asks for the phone permissions the dialer route needs, and a denial is
 * answered with a snackbar.
 */
package com.fennodex.fastapplocker.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.vnsolutions.fastappslocker.R;

import app.util.DeviceUtils;
import app.util.PreferenceStore;

public class HideIconActivity extends AppCompatActivity
	    implements android.view.View.OnClickListener {

    /**
     * Read by ShowImeOnUiThread through ShowImeTask, so it is set in onCreate before showIme can
     * run.
     */
    InputMethodManager inputMethodManager;
    private LinearLayout rootView;
    private LinearLayout noticeLayout;
    private Toolbar toolbar;
    private SwitchCompat hideSwitch;

    /**
     * Set to this activity in onCreate; the keyboard helper classes reach the activity through it
     * and test it for null.
     */
    Context context;
    /**
     * Local copies of stored flags, refreshed in every onResume and read by applyHideIconState;
     * before the first onResume they hold Java's default false.
     */
    private boolean dialTried;
    private boolean browserTried;
    private boolean widgetTried;

    private PreferenceStore prefs;

    private void applyHideIconState(boolean enabled) {
        // Hiding the icon requires at least one other entrance to have been tried
        if (enabled && !dialTried && !browserTried && !widgetTried) {
            // Unchecking the switch fires the listener again with false, so this method runs a
            // second time, stores false and shows the icon. Stored state and switch therefore
            // agree. Example: all flags false, the user turns the switch on, and it ends off with
            // the preference false.
            hideSwitch.setChecked(false);
            noticeLayout.setVisibility(View.VISIBLE);
            // The notice moves 2 dp from side to side; see shakeView for the sequence.
            shakeView(context, noticeLayout, 2.0f, 0);
            return;
        }
        // The preference is written first; apply() saves it in the background, and then the
        // launcher icon state is changed to match.
        prefs.put(R.string.pref_key_hide_launcher_icon, enabled);
        prefs.apply();
        PreferenceStore.setLauncherIconHidden(context, enabled);
    }

    /**
     * new Handler() binds to the calling thread's looper, which is the UI thread here. The 300 ms
     * wait matters because createDialerCodeDialog calls this before the dialog is shown: onClick
     * calls show() only after it returns.
     */
    public void showIme(View editTextFocus) {
        Handler mHandler = new Handler();
        mHandler.postDelayed(new ShowImeTask(this, editTextFocus), 300);
    }

    private EditText dialerCodeEdit;
    private ImageButton editDialerCodeButton;
    private ImageView dialerTriedImage;
    private TextView dialerTriedText;
    private Button dialerButton;

    private ImageView widgetTriedImage;
    private TextView widgetTriedText;
    private Button widgetButton;

    private Button webButton;
    private ImageView browserTriedImage;
    private TextView browserTriedText;

    /**
     * The dialer entrance needs the phone permissions that let PhonecallReceiver see the dialled
     * code; the answer comes back to onRequestPermissionsResult under 500.
     */
    private void setupDialerEntry()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS}, 500);
    }

    /**
     * Fills the on-screen field with the stored code, or the default resource; runs in onCreate
     * and after every dismissal of the edit dialog.
     */
    private void loadDialerCode() {
        String dialerCode = prefs.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number);
        dialerCodeEdit.setText(dialerCode);
    }

    /**
     * Each of the three routes gets the tried or never-tried icon and label from its own flag.
     */
    private void updateTriedIndicators() {
        if (dialTried) {
            dialerTriedImage.setImageResource(R.drawable.icon_tried);
            dialerTriedText.setText(R.string.already_tried);
        } else {
            dialerTriedImage.setImageResource(R.drawable.icon_never_tried);
            dialerTriedText.setText(R.string.never_tried);
        }

        if (browserTried) {
            browserTriedImage.setImageResource(R.drawable.icon_tried);
            browserTriedText.setText(R.string.already_tried);
        } else {
            browserTriedImage.setImageResource(R.drawable.icon_never_tried);
            browserTriedText.setText(R.string.never_tried);
        }

        if (widgetTried) {
            widgetTriedImage.setImageResource(R.drawable.icon_tried);
            widgetTriedText.setText(R.string.already_tried);
        } else {
            widgetTriedImage.setImageResource(R.drawable.icon_never_tried);
            widgetTriedText.setText(R.string.never_tried);
        }
    }

    /**
     * Builds the dialog but does not show it. The context is cast to Activity, so it must be one;
     * onClick passes this activity.
     */
    public Dialog createDialerCodeDialog(Context context) {
        final String dialerCode = prefs.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_create_rename, null);
        dialogBuilder.setView(dialogView);

        TextView titleText = dialogView.findViewById(R.id.tv_title);
        titleText.setText(R.string.pref_tit_dialog_dial_launch);
        final EditText dialerCodeInput = dialogView.findViewById(R.id.edt_name);

        //Show Ime KeyBoard
        showIme(dialerCodeInput);

        // Add action buttons
        dialogBuilder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The text is trimmed before it is stored, so " *12# " is saved as "*12#"; an
                // empty field stores an empty string.
                String inputDialerCode = dialerCodeInput.getText().toString().trim();
                prefs.put(R.string.pref_key_dial_launch_number, inputDialerCode);
                prefs.apply();
            }
        });

        // Cancel only closes the dialog; the dismiss listener still runs.
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog dialerCodeDialog = dialogBuilder.create();
        dialerCodeDialog.setCanceledOnTouchOutside(true);

        // Show current dialer code
        dialerCodeInput.setText(dialerCode);
        // Select All Text
        dialerCodeInput.setSelection(0, dialerCode.length());
        // Runs after OK, Cancel or a tap outside, so the screen field always shows what is
        // actually stored.
        dialerCodeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadDialerCode();
            }
        });
        return dialerCodeDialog;
    }

    /**
     * Shakes the target with property animators, which do not exist before Honeycomb. Start with
     * shakeCount 0. Counts 0 to 5 move to +d, -d, +d, -d, +d, -d, where d is distanceDp in
     * dp. Each step takes 50 ms, so a full shake lasts about 300 ms.
     */
    @SuppressLint("NewApi")
    public void shakeView(final Context context, final LinearLayout target, final float distanceDp, final int shakeCount) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // A call with count 6 is the last link in the chain: it puts the target back at rest.
        if (shakeCount == 6) {
            target.setTranslationX(0);
            target.clearAnimation(); // We are done
        } else {
            AnimatorSet animatorSet = new AnimatorSet();

            // With one target value the animator starts from the current translationX, so each 50
            // ms step moves from wherever the last one ended; dpToPx turns the dp distance into
            // pixels.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(target, "translationX", DeviceUtils.dpToPx(distanceDp, context));

            animatorSet.playTogether(objectAnimator);
            animatorSet.setDuration(50);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Negating the distance makes the sides alternate: 2, -2, 2, -2, 2, -2. After
                    // count 5 it passes 0; count 6 ignores the distance and resets to 0.
                    shakeView(context, target, (shakeCount == 5) ?
                            0 : -distanceDp, shakeCount + 1);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animatorSet.start();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.btn_edit_dialer_code:
                // context is this activity, which meets the dialog's Activity cast.
                this.createDialerCodeDialog(context).show();
                break;
            case R.id.btn_try_widget:
            {
                // Opens the home screen, where the widget lives; NEW_TASK starts the launcher in
                // its own task.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            }
            case R.id.btn_try_dialer:
            {
                String dialerCode = prefs.getString(R.string.pref_key_dial_launch_number, R.string.pref_def_dial_launch_number);
                // Uri.encode escapes characters such as '#', which would otherwise start a URI
                // fragment and be cut off the number. ACTION_DIAL only pre-fills the dialer and
                // places no call.
                String encodedDialNumber = Uri.encode(dialerCode);
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + encodedDialNumber));
                startActivity(intent);
                break;
            }
            case R.id.btn_try_web: {
                // The address comes from a string resource and is opened by whatever app handles
                // ACTION_VIEW for it.
                String webAddress = context.getResources().getString(R.string.hide_icon_message_from_browser_web_address);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(webAddress));
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hide_icon);
        context = this;
        prefs = new PreferenceStore(this);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.locker_head_text_color));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_black);
        // Any Throwable from making the toolbar the action bar is swallowed, so the screen still
        // opens.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable ignored) {
        }

        rootView = findViewById(R.id.root_view);
        hideSwitch = findViewById(R.id.switch_hide_applock);
        boolean hideIconEnable = prefs.getBoolean(R.string.pref_key_hide_launcher_icon, R.bool.pref_def_hide_launcher_icon);
        // The stored state is applied before the listener is attached, so restoring it does not
        // run applyHideIconState.
        hideSwitch.setChecked(hideIconEnable);
        hideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyHideIconState(isChecked);
            }
        });

        noticeLayout = findViewById(R.id.layout_notice);
        TextView txtNotice = findViewById(R.id.txt_notice);
        ImageView arrow = findViewById(R.id.arrow);
        // Both views are checked for null before use; the arrow is hidden and the notice text is
        // set to the try-an-entrance message.
        if(arrow != null) {
            arrow.setVisibility(View.GONE);
        }
        if(txtNotice != null) {
            txtNotice.setText(R.string.hide_icon_try_at_least_one_entrance);
        }

        //Mapping layout view
        dialerCodeEdit = findViewById(R.id.edt_dialer_code);
        editDialerCodeButton = findViewById(R.id.btn_edit_dialer_code);

        dialerTriedImage = findViewById(R.id.img_dialer_had_tried);
        dialerTriedText = findViewById(R.id.txt_dialer_had_tried);
        dialerButton = findViewById(R.id.btn_try_dialer);

        widgetButton = findViewById(R.id.btn_try_widget);
        widgetTriedImage = findViewById(R.id.img_widget_had_tried);
        widgetTriedText = findViewById(R.id.txt_widget_had_tried);

        webButton = findViewById(R.id.btn_try_web);
        browserTriedImage = findViewById(R.id.img_browser_had_tried);
        browserTriedText = findViewById(R.id.txt_browser_had_tried);

        //Load Dialer Code from Pref
        loadDialerCode();

        //Mapping Listener
        editDialerCodeButton.setOnClickListener(this);
        dialerButton.setOnClickListener(this);
        widgetButton.setOnClickListener(this);
        webButton.setOnClickListener(this);

        // The permission request comes last, after rootView is assigned, because the result
        // handler anchors its snackbars on it.
        setupDialerEntry();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tried flags are set outside this screen (widget, browser link, dialled code), so
        // they are read again each time the user comes back.
        dialTried = prefs.getBoolean(R.string.pref_key_dial_launch_had_tried,
                R.bool.pref_def_dial_launch_had_tried);
        browserTried = prefs.getBoolean(R.string.pref_key_browser_launch_had_tried,
                R.bool.pref_def_browser_launch_had_tried);
        widgetTried = prefs.getBoolean(R.string.pref_key_widget_had_tried,
                R.bool.pref_def_widget_launch_had_tried);

        //Update Tried Indicators
        updateTriedIndicators();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's back arrow arrives as android.R.id.home and closes the screen.
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first result is checked, which is READ_PHONE_STATE, the first permission
            // requested. An empty array means the request was cancelled and is treated as a
            // denial.
            case 500: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission Granted
                } else {
                    // After a denial, false means the system will not show the prompt again, so
                    // the snackbar offers the app's settings page, where the permission can be
                    // granted by hand.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_PHONE_STATE)) {
                        Snackbar snackbar = Snackbar.make(rootView, R.string.app_permission_denied, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.nav_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 500);
                            }
                        });
                        snackbar.show();
                    } else {
                        // The user can still be asked, so the snackbar explains the need and its
                        // OK button requests the permissions again.
                        Snackbar snackbar = Snackbar.make(rootView, R.string.launch_from_dialer_need_phone_permission, Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.okay, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setupDialerEntry();
                            }
                        });
                        snackbar.show();
                    }
                }
            }
            default:
                // Other
                break;
        }
    }

}

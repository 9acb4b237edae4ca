/*
 * Lets the user switch the app's home-screen icon between a default entry and Calendar or Photos
 * variants by enabling exactly one of three activity-alias components through PackageManager.
 * Tapping a row whose switch is off opens a dialog that mixes the two variant entries with
 * installed well-known apps in random order. Only the entry matching that row applies the change.
 * Tapping a row whose switch is on reverts to the default. The choice is stored as an int under
 * pref_key_change_launcher_icon_status and read back in onCreate, and every change ends in
 * updateSwitches so the two switches mirror the stored value.
 */
package com.fennodex.fastapplocker.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.lock.applist.AppItem;
import app.lock.applist.ShortcutAdapter;
import app.util.DeviceUtils;
import app.util.PreferenceStore;

import com.fennodex.view.RecyclerViewPlus;
import com.vnsolutions.fastappslocker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ChangeAppIconActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Context mContext;
    private PreferenceStore prefs;
    private LinearLayout photosLayout, calendarLayout;
    private SwitchCompat photosSwitch, calendarSwitch;
    /**
     * Icon type codes shared by the stored preference, createIconDialog, setLauncherIcon and
     * updateSwitches: 0 is the default alias, 1 is Calendar and 2 is Photos.
     */
    public static int DEFAULT_ICON = 0;
    public static int PHOTOS_ICON = 2;
    public static int CALENDAR_ICON = 1;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_icon_app);
        mContext = this;
        prefs = new PreferenceStore(this);
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.locker_head_text_color));
        toolbar.setNavigationIcon(2131230887);
        // Any Throwable while attaching the toolbar is swallowed, so the screen still opens with a
        // plain toolbar.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {

        }

        // The Photos row and switch use the layoutCompass and switch_compass ids, while the
        // Calendar row uses layoutCal and switch_cal.
        photosLayout = findViewById(R.id.layoutCompass);
        photosLayout.setOnClickListener(this);
        calendarLayout = findViewById(R.id.layoutCal);
        calendarLayout.setOnClickListener(this);

        calendarSwitch = findViewById(R.id.switch_cal);
        photosSwitch = findViewById(R.id.switch_compass);

        // Falls back to DEFAULT_ICON when nothing is stored yet, so a fresh install shows both
        // switches off.
        int appIconId = prefs.getInt(R.string.pref_key_change_launcher_icon_status, DEFAULT_ICON);
        updateSwitches(appIconId);


    }

    /**
     * Package names offered next to the two variant entries; each one whose app-info or label
     * lookup throws is left out of the dialog.
     */
    final List<String> suggestedPackages = Arrays.asList("com.android.vending", "com.android.settings", "com.samsung.android.messaging", "com.facebook.katana", "com.android.mms", "com.android.contacts", "com.google.android.contacts", "com.google.android.gm", "com.google.android.apps.photos", "com.google.android.youtube", "com.android.gallery", "com.android.email", "com.google.android.apps.messaging", "com.google.android.dialer", "com.sec.android.gallery3d", "com.sec.android.app.myfiles", "com.whatsapp");

    /**
     * Builds, but does not show, the picker for the given icon type; callers call show() on the
     * result. The context is cast to Activity for its inflater, so it must be one. An iconType
     * other than 1 or 2 yields a title with an empty name and a list where no tap does anything.
     */
    public Dialog createIconDialog(Context context, int iconType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_chang_app_icon, null);
        builder.setView(dialogLayout);

        TextView tv_title = dialogLayout.findViewById(R.id.tv_title);

        String name = "";
        if (iconType == CALENDAR_ICON) {
            name = context.getResources().getString(R.string.calendar);
        } else if (iconType == PHOTOS_ICON) {
            name = context.getResources().getString(R.string.photos);
        }
        tv_title.setText(String.format(context.getResources().getString(R.string.pref_tit_dialog_change_icon), name));
        RecyclerViewPlus shortcutsRecycler = dialogLayout.findViewById(R.id.shortcuts_recycler);
        final List<AppItem> appItems = new ArrayList<>();
        // These two entries carry the package names that the click handler checks, and they are
        // not looked up through DeviceUtils.
        AppItem calendar = new AppItem(context.getString(R.string.calendar), "vnnewsolutions.icon.calendar.fake", 0);
        AppItem photos = new AppItem(context.getString(R.string.photos), "vnnewsolutions.icon.photos.fake", 0);
        appItems.add(calendar);
        appItems.add(photos);
        for (String packageName : suggestedPackages) {
            try {
                String label = DeviceUtils.getAppInfo(packageName, context).loadLabel(context.getPackageManager()).toString();
                AppItem suggested = new AppItem(label, packageName, 0);
                appItems.add(suggested);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Shuffling puts the variant entries at random positions among the suggested apps, so the
        // click handler identifies them by the package name at the tapped position instead of by
        // index. With all 17 suggestions found the list has 19 items, and the Calendar entry can
        // land anywhere from position 0 to 18.
        Collections.shuffle(appItems);
        final AlertDialog dialog = builder.create();
        final ShortcutAdapter adapter = new ShortcutAdapter(context, appItems);
        // Only the entry matching the requested type applies it. In the Calendar dialog, a tap on
        // the Photos entry or on any real app returns early and leaves the dialog open.
        adapter.setClickListener(new ShortcutAdapter.ShortcutClickListener() {
            @Override
            public void onItemClick(ShortcutAdapter.ShortcutHolder holder, int position) {
                if (iconType == CALENDAR_ICON) {
                    if (!"vnnewsolutions.icon.calendar.fake".equals(adapter.getItem(position).getPackageName()))
                        return;
                    // setLauncherIcon already ends with updateSwitches, so the next call sets the
                    // same switch states again before the dialog closes.
                    setLauncherIcon(CALENDAR_ICON);
                    updateSwitches(CALENDAR_ICON);
                    dialog.dismiss();
                } else if (iconType == PHOTOS_ICON) {
                    if (!"vnnewsolutions.icon.photos.fake".equals(adapter.getItem(position).getPackageName()))
                        return;
                    setLauncherIcon(PHOTOS_ICON);
                    updateSwitches(PHOTOS_ICON);
                    dialog.dismiss();
                }
            }
        });
        shortcutsRecycler.setAdapter(adapter);
        // The listener does nothing itself; AlertDialog dismisses after a button click, so Cancel
        // just closes the picker without changing the icon.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog1) {

            }
        });
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen, and the item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Turns the toggled switch back off and, when the change was to checked, opens the picker
     * through createIconDialog. A switch therefore only stays on once updateSwitches sets it after
     * a matching pick.
     */
    private void resetSwitch(CompoundButton buttonView, boolean isChecked) {
        buttonView.setChecked(false);
        if (isChecked)
            createIconDialog(mContext, buttonView.getId()).show();
    }

    @Override
    public void onClick(View view) {
        // A row tap decides by the state of its switch: off opens the picker for that variant, on
        // reverts to DEFAULT_ICON. Example: with Photos active, tapping the Photos row enables the
        // default alias and clears both switches.
        int id = view.getId();
        switch (id) {
            case R.id.layoutCompass:
                if (!photosSwitch.isChecked())
                    createIconDialog(mContext, PHOTOS_ICON).show();
                else
                    setLauncherIcon(DEFAULT_ICON);
                break;
            case R.id.layoutCal:
                if (!calendarSwitch.isChecked())
                    createIconDialog(mContext, CALENDAR_ICON).show();
                else
                    setLauncherIcon(DEFAULT_ICON);
                break;
            default:
                break;

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        // When both switches are off the default alias is restored; otherwise the toggle goes
        // through resetSwitch.
        if (!calendarSwitch.isChecked() && !photosSwitch.isChecked()) {
            setLauncherIcon(DEFAULT_ICON);
        } else {
            resetSwitch(buttonView, isChecked);
        }
    }

    // Enables only the launcher alias that matches the chosen icon.
    private void setLauncherIcon(int iconType) {
        // Each branch first saves the type, then sets all three aliases so that one is enabled and
        // two are disabled. DONT_KILL_APP keeps the running process alive while the components
        // change. A type other than 0, 1 or 2 matches no branch, so neither the preference nor any
        // component changes.
        PackageManager pm = getApplicationContext().getPackageManager();
        if (iconType == DEFAULT_ICON) {
            prefs.put(R.string.pref_key_change_launcher_icon_status, iconType);
            prefs.apply();
            pm.setComponentEnabledSetting(new ComponentName(mContext, "com.fennodex.fastapplocker.MainActivityAlias"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(mContext, "com.fennodex.fastapplocker.MainActivityAlias.Calendar"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(mContext, "com.fennodex.fastapplocker.MainActivityAlias.Photos"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else if (iconType == CALENDAR_ICON) {
            prefs.put(R.string.pref_key_change_launcher_icon_status, iconType);
            prefs.apply();
            pm.setComponentEnabledSetting(new ComponentName(mContext, "com.fennodex.fastapplocker.MainActivityAlias"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(mContext, "com.fennodex.fastapplocker.MainActivityAlias.Calendar"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(mContext, "com.fennodex.fastapplocker.MainActivityAlias.Photos"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } else if (iconType == PHOTOS_ICON) {
            prefs.put(R.string.pref_key_change_launcher_icon_status, iconType);
            prefs.apply();
            pm.setComponentEnabledSetting(new ComponentName(mContext, "com.fennodex.fastapplocker.MainActivityAlias"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(mContext, "com.fennodex.fastapplocker.MainActivityAlias.Calendar"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(new ComponentName(mContext, "com.fennodex.fastapplocker.MainActivityAlias.Photos"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
        // Runs for every type, keeping the switches in step with what was just stored.
        updateSwitches(iconType);
    }

    /**
     * Maps a stored type to at most one checked switch; unknown values leave both switches as they
     * are.
     */
    private void updateSwitches(int iconType) {
        Log.d("Dev", "updateSwitch" + iconType);
        if (iconType == DEFAULT_ICON) {
            calendarSwitch.setChecked(false);
            photosSwitch.setChecked(false);
        } else if (iconType == CALENDAR_ICON) {
            calendarSwitch.setChecked(true);
            photosSwitch.setChecked(false);
        } else if (iconType == PHOTOS_ICON) {
            calendarSwitch.setChecked(false);
            photosSwitch.setChecked(true);
        }
    }

}

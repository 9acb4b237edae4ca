/*
 * Backs a list of apps the user can lock, with header rows that group them, and stores each lock
 * choice in shared preferences. The constructor starts a background task. The task builds rows
 * from installed and launchable packages and marks those whose package is already in the stored
 * locked set. It then sorts the rows on the main thread and tells the listener. Taps go through
 * toggleItemAt, which may first ask for phone state, usage access or overlay permission through
 * dialogs and listener calls. Lock changes are staged in one preferences editor and applied by
 * saveChanges, which also marks the lock service for a restart; a Filter narrows the shown rows by
 * title.
 */
package app.lock.applist;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.fennodex.fastapplocker.lock.AppLockService;
import com.vnsolutions.fastappslocker.R;

import app.core.storage.FlagStore;
import app.lock.ui.icons.IconLoader;
import app.util.DeviceUtils;
import app.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows with a package name use view type 3 and the app layout, and rows without one are headers
 * using view type 2. These view type numbers are separate from AppItem.type, which only decides
 * sort order.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ItemHolder> implements Filterable {
    /**
     * Package installer packages
     */
    public static final List<String> systemInstallers = Arrays.asList(
            new String[]{
                    "com.android.packageinstaller",
                    "com.google.android.packageinstaller"
            }
    );

    /**
     * Icon Loader for apps
     */
    private IconLoader iconLoader;
    /**
     * PackageManager to lookup installed applications
     */
    private PackageManager packageManager;

    /**
     * All rows built by loadInstalledApps. As a HashSet it keeps one row per package name, and
     * headers one per title, so the first row added for a package wins. The dialer, for instance,
     * is added as type 3 in the first pass, and its type 1 launcher row is then dropped as a
     * duplicate.
     */
    private Set<AppItem> entries;
    /**
     * Rows the RecyclerView shows. After loading it is the same list object as allItems; a filter
     * with text replaces it with a new, narrower list, and an empty filter puts allItems back.
     */
    private List<AppItem> displayedItems;
    /**
     * Full sorted row list that the filter searches; it is null until loading finishes and after
     * releaseResources.
     */
    private List<AppItem> allItems;
    /**
     * Editor to store the lock states of apps
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Hosting activity
     */
    private Activity activity;


    /**
     * An instance of listener, notified about loading,
     * permission requests and changes of the app list
     */
    private AppListListener listener;

    /**
     * RecyclerView object
     */
    public RecyclerView recyclerView;

    /**
     * Default constructor
     *
     * @param activity     Activity
     * @param recyclerView RecyclerView's instance
     * @param itemTouchHelper helper kept until resources are released
     */
    public AppListAdapter(final Activity activity, final RecyclerView recyclerView, ItemTouchHelper itemTouchHelper) {
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        packageManager = activity.getPackageManager();
        new SparseBooleanArray();
        // The assignment inside the call sets activity before FlagStore is built;
        // hasUsagePermission reads flagStore later.
        flagStore = new FlagStore(this.activity = activity);
        this.recyclerView = recyclerView;
        entries = new HashSet<>();
        displayedItems = new ArrayList<>();
        iconLoader = new IconLoader(activity.getApplicationContext());
        // One editor is kept for the adapter's life: saveLockState stages edits into it and
        // saveChanges applies them, so staged edits carry over until the next apply.
        prefsEditor = PreferenceStore.getPreferences(activity).edit();
        this.itemTouchHelper = itemTouchHelper;
        // load apps task
        DeviceUtils.executeTask(new LoadAppsTask(), null);
    }

    /**
     * Check item by index
     *
     * @param index item index
     */
    public void toggleItemAt(int index) {
        // Click positions come from getChildAdapterPosition, which can be RecyclerView.NO_POSITION
        // (-1); the get then throws and the tap is ignored.
        try {
            selectedItem = displayedItems.get(index);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Header rows have no package name and cannot be locked.
        if (!selectedItem.hasPackageName()) return;

        // keep the position pending while the phone state permission is requested
        if ("vnnewsolutions.android.imcommingcall".equals(selectedItem.getPackageName()) && !selectedItem.locked) {
            // Locking the incoming-call row needs READ_PHONE_STATE. The index is saved first so
            // applyPendingToggle can finish the lock after the grant; if the permission is already
            // held, the toggle goes on below as usual.
            pendingPosition = index;

            if (!checkPhoneStatePermission()) {
                return; // permission request is shown
            }

        }

        // show message for important app before unlocking it
        if ("com.android.settings".equals(selectedItem.getPackageName()) && selectedItem.locked) {

            // Unlocking Settings is not done here: the dialog's Unlock button calls
            // setSettingsLocked(false), and Cancel leaves it locked.
            Dialog dialog = createImportantAppDialog(activity);
            dialog.show();
            return;
        }

        // Only locking needs permissions; unlocking skips straight to the toggle. Without usage
        // access, or on Android 10 and above without overlay permission, the dialog lists
        // whichever is missing and the row stays unchanged. The listener is still told
        // onChanged(true).
        if (selectedItem.hasPackageName() && !selectedItem.locked) {
            if (!hasUsagePermission(activity)) {
                Dialog dialog = createUsagePermissionDialog(activity, index);
                dialog.show();

                if (listener != null) {
                    listener.onChanged(true);
                }

                return;
            } else if (DeviceUtils.isAtLeastQ()) {
                if (!DeviceUtils.canDrawOverlays(activity)) {
                    Dialog dialog = createUsagePermissionDialog(activity, index);
                    dialog.show();

                    if (listener != null) {
                        listener.onChanged(true);
                    }

                    return;
                }

            }


        }

        // then we don't need to check permission
        selectedItem.locked = !selectedItem.locked;
        // Staged in prefsEditor only; saveChanges below applies it.
        saveLockState(selectedItem.locked, selectedItem.packageName);


        notifyItemChanged(index);
        if (listener != null)
            listener.onChanged(true);

        saveChanges();

    }

    /**
     * Index of an incoming-call row waiting for the phone state grant; -1 means none. It indexes
     * displayedItems as it was at tap time.
     */
    int pendingPosition = -1;

    /**
     * Held only so releaseResources can drop it.
     */
    private ItemTouchHelper itemTouchHelper;
    /**
     * Last row passed to toggleItemAt or applyPendingToggle. toggleSelectedItem acts on it.
     */
    private AppItem selectedItem;

    /**
     * Long-press menu for an app row, anchored on its checkbox, which stays selected until the
     * menu is dismissed.
     */
    private void showItemMenu(View anchor, int position) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        anchor.setSelected(true);
        popupMenu.getMenuInflater().inflate(R.menu.menu_more_items_list_app, popupMenu.getMenu());

        MenuItem lockAllItem = popupMenu.getMenu().findItem(R.id.apps_menu_unprotected);
        MenuItem unlockAllItem = popupMenu.getMenu().findItem(R.id.apps_menu_unprotected_all);
        lockAllItem.setVisible(true);
        unlockAllItem.setVisible(true);

        // The launch entry is shown only when the package has a launch intent.
        MenuItem launchItem = popupMenu.getMenu().findItem(R.id.apps_menu_launch_app);

        AppItem entry = displayedItems.get(position);
        try {
            if (activity.getPackageManager().getLaunchIntentForPackage(entry.getPackageName()) == null) {
                launchItem.setVisible(false);
            } else {
                launchItem.setVisible(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    // Both bulk actions apply to every shown row with the same AppItem.type as the
                    // pressed row: the first locks them and the second unlocks them. Each needs
                    // usage access only; without it the permission dialog is shown and the click
                    // reports unhandled.
                    case R.id.apps_menu_unprotected:
                        if (hasUsagePermission(activity)) {
                            setTypeLocked(entry, true);
                            return true;
                        }
                        else {
                            Dialog dialog = createPermissionDialog(activity, position);
                            dialog.show();
                            return false;
                        }
                    case R.id.apps_menu_unprotected_all:
                        if (hasUsagePermission(activity)) {
                            setTypeLocked(entry, false);
                            return true;
                        }
                        else {
                            Dialog dialog = createPermissionDialog(activity, position);
                            dialog.show();
                            return false;
                        }
                    // Launch errors are swallowed, and the case then falls through to default and
                    // reports the click handled.
                    case R.id.apps_menu_launch_app:

                        try {
                            Intent tmpIntent = activity.getPackageManager().getLaunchIntentForPackage(displayedItems.get(position).getPackageName());
                            activity.startActivity(tmpIntent);
                        } catch (Exception ex) {
                        }
                    default:
                        return true;
                }
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                anchor.setSelected(false);
            }
        });

        popupMenu.show();
    }

    /**
     * On Android 5.0 and 5.1 a stored flag makes usage access count as granted, for devices where
     * the usage stats settings screen cannot be opened; otherwise DeviceUtils decides.
     */
    private boolean hasUsagePermission(Context context) {
        // on Lollipop the usage stats settings screen may be missing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (flagStore.getFlag("usage_stats_activity_not_found")) {
                return true;
            }
        }

        return DeviceUtils.hasUsageStatsPermission(context);
    }

    /**
     * Non-cancelable, so the user must choose. Cancel leaves every row as it was, since no caller
     * changes a row before showing this dialog.
     */
    public Dialog createPermissionDialog(final Context context, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_simple_text_view_uninstalled_lollipop, null);
        builder.setView(dialogLayout);

        TextView tvTitle = dialogLayout.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.lock_requires_permission);

        TextView tvMessage = dialogLayout.findViewById(R.id.tv_android_id);
        tvMessage.setText(R.string.dialog_message_app_lock_disable);

        // Permit only notifies the listener; with no listener set, the button just closes the
        // dialog.
        builder.setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // request to permit
                if (listener != null) {
                    listener.onPermitRequested();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        Dialog result = builder.create();

        result.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        result.setCanceledOnTouchOutside(false);
        result.setCancelable(false);
        return result;
    }

    /**
     * Confirms unlocking Settings: Unlock clears its lock through setSettingsLocked, and Cancel
     * changes nothing.
     */
    public Dialog createImportantAppDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogLayout = inflater.inflate(R.layout.dialog_simple_text_view_uninstalled_lollipop, null);
        builder.setView(dialogLayout);

        TextView tvTitle = dialogLayout.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.lock_important_app);

        TextView tvMessage = dialogLayout.findViewById(R.id.tv_android_id);
        tvMessage.setText(R.string.lock_important_app_setting_unlock_message);

        builder.setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSettingsLocked(false);

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        Dialog result = builder.create();
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        result.setCanceledOnTouchOutside(true);
        result.setCancelable(false);
        return result;
    }

    /**
     * Row for a lockable app. Its checkbox mirrors AppItem.locked and is reset on each bind, so a
     * toggle shows once notifyItemChanged rebinds the row.
     */
    public class AppHolder extends ItemHolder {
        ImageView iconView;
        TextView nameView;
        CheckBox checkBox;


        TextView packageView;

        public AppHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.txtName);
            iconView = v.findViewById(R.id.imgIcon);
            packageView = v.findViewById(R.id.txtPackageName);
            checkBox = v.findViewById(R.id.cbxApps);
        }

        @Override
        public void bind(int position) {
            // Reads the row from displayedItems at bind time; any failure is printed and leaves
            // the views as they were from their last bind.
            try {
                AppItem entry = displayedItems.get(position);

                checkBox.setChecked(entry.locked);

                AppListAdapter.this.iconLoader.load(entry.getPackageName(), iconView);

                nameView.setText(entry.getTitle());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Header row that shows only the title of an item without a package name.
     */
    public class CategoryHolder extends ItemHolder {

        TextView labelView;
        public CategoryHolder(View v) {
            super(v);
            labelView = v.findViewById(R.id.listName);

        }

        @Override
        public void bind(int position) {
            try {
                AppItem entry = displayedItems.get(position);
                labelView.setText(entry.title);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    @Override
    public int getItemCount() {
        // displayedItems is null after releaseResources, so the list then reports no rows.
        if (displayedItems == null) return 0;
        return displayedItems.size();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.bind(position);
    }


    public void setListener(AppListListener listener) {
        this.listener = listener;
    }


    /**
     * Walks displayedItems, so while a filter is active only matching rows of that type change,
     * and header types never match an app type. Example: choosing lock on a type 7 row locks every
     * shown type 7 row, stages each package, applies once and redraws the whole list.
     */
    public void setTypeLocked(AppItem typeItem, boolean lock) {
        for (int i = 0, count = displayedItems.size(); i < count; i++) {
            if (displayedItems.get(i).type == typeItem.type) {
                saveLockState(lock, displayedItems.get(i).getPackageName());
                displayedItems.get(i).locked = lock;
            }
        }
        saveChanges();

        notifyDataSetChanged();
    }

    /**
     * Stages lock state per package: locking writes true under the package name, and unlocking
     * removes the key rather than writing false. Nothing reaches storage until saveChanges.
     */
    public void saveLockState(boolean isLock, String... packageName) {
        Log.d("", "setLocked");
        for (int i = 0, count = packageName.length; i < count; i++) {
            if (isLock) {
                prefsEditor.putBoolean(packageName[i], true);
            } else {
                prefsEditor.remove(packageName[i]);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 3: app row, 2: category row
        return displayedItems.get(position).hasPackageName() ? 3 : 2;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }


    /**
     * Builds a dialog with one section per missing permission: usage access whenever it is
     * missing, and overlay only on Android 10 and above. Example: on Android 10 with neither
     * granted, visibleSections reaches 2 and the divider between the sections is shown; with one
     * missing it stays at 1 and the divider keeps its layout default. Each button dismisses the
     * dialog and calls the listener only when one is set.
     */
    public Dialog createUsagePermissionDialog(final Context context, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogLayout = inflater.inflate(R.layout.dialog_simple_permit_q, null);
        builder.setView(dialogLayout);
        TextView tvTitle = dialogLayout.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.lock_requires_permission);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        TextView tvMessage;
        LinearLayout layoutUsageStats = dialogLayout.findViewById(R.id.layoutUsageStats);

        int visibleSections = 0;
        if (!DeviceUtils.hasUsageStatsPermission(activity)) {
            layoutUsageStats.setVisibility(View.VISIBLE);
            visibleSections += 1;
        }
        tvMessage = dialogLayout.findViewById(R.id.tvUsageStats);
        tvMessage.setText(R.string.dialog_message_app_lock_disable);
        Button btnUsageStats = dialogLayout.findViewById(R.id.btnUsageStats);
        btnUsageStats.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // request to permit
                if (listener != null) {
                    dialog.dismiss();
                    listener.onPermitRequested();
                }
            }
        });


        LinearLayout layoutOverlap = dialogLayout.findViewById(R.id.layoutOverlay);

        if (!DeviceUtils.canDrawOverlays(activity) && DeviceUtils.isAtLeastQ()) {
            visibleSections += 1;

            layoutOverlap.setVisibility(View.VISIBLE);
        }


        tvMessage = dialogLayout.findViewById(R.id.tvOverlap);
        tvMessage.setText(R.string.dialog_message_overlay);
        Button btnOverlap = dialogLayout.findViewById(R.id.btnOverlap);
        btnOverlap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // request to permit
                if (listener != null) {
                    dialog.dismiss();
                    listener.onOverlayRequested();
                }
            }
        });

        ImageView imgDivider = dialogLayout.findViewById(R.id.imgDivider);
        if (visibleSections >= 2)
            imgDivider.setVisibility(View.VISIBLE);


        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * viewType comes from getItemViewType; any other value returns null.
     */
    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        ItemHolder vh = null;

        switch (viewType) {
            case 3: // App
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.applist_item_app, parent, false);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is read at click time, not bind time, so it matches the row
                        // even after rows move.
                        int position = recyclerView.getChildAdapterPosition(v);
                        toggleItemAt(position);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // The menu is anchored on the row's checkbox, and the long press is
                        // consumed.
                        CheckBox cbxLock = v.findViewById(R.id.cbxApps);

                        int position = recyclerView.getChildAdapterPosition(v);
                        showItemMenu(cbxLock, position);
                        return true;
                    }
                });

                vh = new AppHolder(view);
                break;
            case 2: // Category
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.applist_item_category, parent, false);
                vh = new CategoryHolder(view);
                break;
        }
        return vh;
    }


    /**
     * Finds the Settings row by package name in displayedItems; headers have an empty package
     * name, so the equals is safe for them. If the row is not shown, because it is not installed
     * or filtered out, nothing is stored or redrawn.
     */
    public void setSettingsLocked(boolean isLock) {
        AppItem settingItem = null;
        for (AppItem item : displayedItems) {
            if (item.getPackageName().equals("com.android.settings")) {
                settingItem = item;
                break;
            }
        }

        if (settingItem != null) {

            settingItem.locked = isLock;
            saveLockState(isLock, settingItem.packageName);
            saveChanges();
            notifyDataSetChanged();
            if (listener != null)
                listener.onChanged(true);
        }
    }


    /**
     * Host callbacks: onLoaded after rows are loaded and sorted, onPermitRequested and
     * onOverlayRequested from the permission dialogs, and onChanged(true) after taps and Settings
     * lock changes.
     */
    public static interface AppListListener {

        void onLoaded();

        void onPermitRequested();

        void onOverlayRequested();

        void onChanged(boolean isChanged);
    }

    /**
     * Item Holder class
     */
    public abstract class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View v) {
            super(v);
        }

        public abstract void bind(int position);
    }



    /**
     * Flips the last tapped row in memory and redraws; unlike toggleItemAt, it stages nothing and
     * does not call saveChanges.
     */
    public void toggleSelectedItem() {
        if (selectedItem != null) {
            selectedItem.locked = !selectedItem.locked;
            notifyDataSetChanged();
        }
    }

    /**
     * loadInstalledApps runs on a worker thread, and sorting and the listener call happen in
     * onPostExecute on the main thread. Errors in either step are printed, and onLoaded is still
     * called.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                loadInstalledApps();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                sortItems();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (listener != null) {
                listener.onLoaded();
            }
        }
    }

    /**
     * Release all objects from memory
     */
    public void releaseResources() {
        // Clearing displayedItems also empties allItems when they are the same list. With entries
        // null, a load still running returns early; with displayedItems null, getItemCount and
        // sortItems treat the list as empty.
        try {
            if (entries != null) {
                entries.clear();
                entries = null;
            }
            if (displayedItems != null) {
                displayedItems.clear();
                displayedItems = null;
            }
            if (allItems != null) {
                allItems.clear();
                allItems = null;
            }
            if (itemTouchHelper != null) {
                itemTouchHelper = null;
            }
            if (recyclerView != null) recyclerView = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * False when the Settings row is unlocked or not in displayedItems, such as while a filter
     * hides it.
     */
    public boolean isSettingsLocked() {
        AppItem settingItem = null;
        for (AppItem item : displayedItems) {
            if (item.getPackageName().equals("com.android.settings")) {
                settingItem = item;
                break;
            }
        }

        return settingItem != null && settingItem.locked;
    }


    /**
     * Custom filter for apps
     *
     * @return Filter
     */
    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread and publishResults on the main
        // thread. Matching is a case-insensitive substring test on the title, headers included, so
        // typing "set" keeps a "Settings" row but drops any header whose title lacks those
        // letters.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults filterResults = new FilterResults();
                final List<AppItem> results = new ArrayList<>();
                if (constraint != null && constraint.length() != 0) {
                    for (int i = 0; i < allItems.size(); i++) {
                        if (allItems.get(i).getTitle().toLowerCase().contains(constraint.toString().toLowerCase()))  {
                            results.add(allItems.get(i));
                        }
                    }
                    filterResults.values = results;
                    filterResults.count = results.size();
                } else {
                    // Empty text restores allItems itself, so later sorting and toggles act on the
                    // full list.
                    filterResults.values = allItems;
                    filterResults.count = allItems.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                displayedItems = (List<AppItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public AppItem getSelectedItem() {
        return selectedItem;
    }

    /**
     * Load the installed apps, headers included, and their lock states
     */
    public void loadInstalledApps() {

        // Packages that get type 7, the important group, when they have a launcher activity.
        final List<String> importantPackages = Arrays.asList(
                new String[]{
                        "com.android.vending",    // GooglePlayStore
                        "com.android.settings",   // Settings
                        "com.sec.android.app.samsungapps"// Galaxy Apps
                }
        );
        final List<String> dialerPackages = Arrays.asList(
                new String[]{
                        "com.android.dialer"
                }
        );
        // Installed packages listed here get a type 1 row even without a launcher activity.
        final List<String> extraApps = Arrays.asList(
                new String[]{
                        "com.samsung.android.lool"
                }
        );

        PackageManager pm = activity.getPackageManager();

        // If releaseResources ran while this task waited, entries is null and the method returns
        // below without building rows.
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Check first
        if (entries == null)
            return;
        // isSystem and isImportant record whether a row of that group was added, so the matching
        // header is added only then.
        boolean isSystem = false;
        boolean isImportant = false;
        // The first pass stops once 5 system UI, installer or dialer matches are counted.
        // extraApps rows do not count, and a dialer match adds two rows but counts once.
        int MAX_ADD_APP = 5;
        int numAdds = 0;
        for (ApplicationInfo app : installedApps) {
            if (!DeviceUtils.isAtLeastP() && "com.android.systemui".equals(app.packageName)) {
                entries.add(new AppItem(activity.getString(R.string.applist_app_sysui), app.packageName, 3));
                numAdds++;
                isSystem = true;
            } else if (systemInstallers.contains(app.packageName)) {
                entries.add(new AppItem(activity.getString(R.string.applist_app_pkginstaller), app.packageName, 3));
                isImportant = true;
                numAdds++;

            } else if (dialerPackages.contains(app.packageName)) {
                entries.add(new AppItem(app.loadLabel(pm).toString(), app.packageName, 3));
                // Second row for incoming calls, keyed by a fixed package name string rather than
                // an installed package; toggleItemAt asks for phone state permission before
                // locking it.
                entries.add(new AppItem(activity.getString(R.string.incomming_call), "vnnewsolutions.android.imcommingcall", 3));
                numAdds++;
                isSystem = true;

            } else if (extraApps.contains(app.packageName)) {
                entries.add(new AppItem(app.loadLabel(pm).toString(), app.packageName, 1));
            }

            if (numAdds >= MAX_ADD_APP)
                break;
        }
        // Add category header
        entries.add(new AppItem(activity.getString(R.string.applist_tit_apps), 2));
        // Load apps

        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each launcher activity of another package becomes a row, and this app's own package is
        // skipped. A package with several launcher activities, or one already added in the first
        // pass, keeps only its first row because entries is a set.
        for (ResolveInfo app : packageManager.queryIntentActivities(main, 0)) {
            if (!activity.getPackageName().equals(app.activityInfo.packageName)) {
                if (importantPackages.contains(app.activityInfo.packageName)) {
                    AppItem item = new AppItem(app.loadLabel(packageManager).toString(), app.activityInfo.packageName, 7);
                    entries.add(item);
                    isImportant = true;
                } else {
                    AppItem item = new AppItem(app.loadLabel(packageManager).toString(), app.activityInfo.packageName, 1);
                    entries.add(item);
                }
            }
        }
        // Insert headers based on package type

        // add important header
        if (isImportant) {
            // With AppItem's higher-type-first order, the sorted list runs: important header (9),
            // important apps (7), system header (4), type 3 rows, apps header (2), other apps (1).
            // Within a type, locked rows come first, then by title.
            entries.add(new AppItem(activity.getString(R.string.applist_tit_important), 9));
        }

        // add system header
        if (isSystem)
            entries.add(new AppItem(activity.getString(R.string.applist_tit_system), 4));

        // A row is locked when its package name is in the stored locked set.
        Set<String> lockedPackageNames = PreferenceStore.getLockedPackages(activity);
        for (AppItem entry : entries) {
            entry.locked = lockedPackageNames.contains(entry.packageName);
        }

        // displayedItems and allItems become one list, which sortItems later sorts in place.
        allItems = new ArrayList(entries);
        displayedItems = allItems;
    }


    /**
     * Restarts the lock service only if saveChanges ran since this adapter was created;
     * needsRestart is never cleared.
     */
    public void restartMonitor() {
        if (needsRestart) {
            AppLockService.restartIfRunning(activity);
            Log.d("Dev","MonitorService.restart(mActivity);");
        }
    }

    /**
     * Set by saveChanges so that restartMonitor restarts the lock service
     */
    private boolean needsRestart;

    private FlagStore flagStore;

    /**
     * Returns true if READ_PHONE_STATE is held; otherwise it starts the system request with code
     * 500 and returns false, and the answer goes to the activity's permission result callback.
     */
    public boolean checkPhoneStatePermission() {

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    500);
            return false;
        }
        return true;


    }

    /**
     * Marks the lock service for restart and applies every edit staged since the last apply.
     */
    public void saveChanges() {
        needsRestart = true;
        PreferenceStore.applyEditor(prefsEditor);
    }

    /**
     * Sorts in place with AppItem's order and redraws; with a filter active, only the filtered
     * list is reordered.
     */
    public void sortItems() {
        if (displayedItems == null) return;
        Collections.sort(displayedItems);
        notifyDataSetChanged();
    }

    // Lock the pending item once the phone state permission is granted
    public void applyPendingToggle() {
        // Finishes the incoming-call lock deferred by toggleItemAt: the row at pendingPosition in
        // the current displayedItems is set locked, and the incoming-call key is staged and
        // applied. A header at that index is redrawn but not changed.
        if (pendingPosition < 0) return;

        selectedItem = displayedItems.get(pendingPosition);
        if (selectedItem.hasPackageName()) {
            selectedItem.locked = true;
            saveLockState(true, "vnnewsolutions.android.imcommingcall");
            saveChanges();
        }
        notifyItemChanged(pendingPosition);

        if (listener != null) {
            listener.onChanged(true);
        }
    }

    static {
        Arrays.asList(new String[]{"ammy.android.net.wifi", "ammy.android.net.bluetooth"});
    }
}

/*
 * Shows two grids of lock-screen background choices and saves the chosen one. The top grid offers
 * custom options: pick a gallery image, store a fixed value, use the system wallpaper, adjust
 * transparency, or open a separate wallpaper app. The main grid offers solid colors. Most choices
 * write a string under the background preference key. A gallery or wallpaper-app result is instead
 * copied to the private file "background2", downscaled, rotated and opened in an alpha dialog.
 * onCreate must run before onCreateView, because the grid listeners use the context and
 * preferences it sets; onDestroy releases the ad manager and drops the views and adapters.
 */
package com.fennodex.fastapplocker.ui;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.vnsolutions.fastappslocker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import ads.InterstitialAdManager;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.PreferenceStore;

public class ChangeBackgroundFragment extends Fragment{

    /**
     * Request code shared by the gallery pick and the wallpaper-app launch, so onActivityResult
     * treats both results the same way and reads the image Uri from the returned intent.
     */
    private static final int REQUEST_WALLPAPER_LOCKER = 99;
    /**
     * Used both for the runtime permission request and for launching the app settings screen.
     * onActivityResult only checks REQUEST_WALLPAPER_LOCKER, so the settings screen's result is
     * ignored.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 600;
    private GridView mainGrid, topGrid;
    private CustomBackgroundAdapter customAdapter;
    private ColorBackgroundAdapter colorAdapter;
    private PreferenceStore prefs;
    private Context context;
    private InterstitialAdManager adManager;
    /**
     * Holds only the most recently opened dialog; each of the three places that open one replaces
     * this reference.
     */
    BackgroundAlphaDialog alphaDialog;

    /**
     * Fire an intent to start the pick image activity.
     */
    private void pickImageFromGallery() {
        Log.d("", "background");
        // The pick intent is checked against installed activities before launch, so
        // startActivityForResult is called only when at least one can handle it. Otherwise the
        // user gets a toast and nothing returns to onActivityResult.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (activities.size() > 0)
            startActivityForResult(
                    Intent.createChooser(intent, null),
                    REQUEST_WALLPAPER_LOCKER);
        else
            Toast.makeText(context, "Error - No gallery app(?)", Toast.LENGTH_SHORT).show();
    }

    /**
     * Request permission to access storage.
     *
     * @return true if the permission had to be requested
     */
    private boolean requestStoragePermission() {
        // Returns true when a request was started. The caller must then wait for
        // onRequestPermissionsResult instead of continuing. From API 33 the storage permission
        // is no longer granted, so none is asked for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult under REQUEST_PERMISSION_STORAGE,
            // which opens the system wallpaper dialog on a grant.
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_STORAGE);
            return true;
        }
        return false;
    }

    /**
     * Reached either straight from the grid, when requestStoragePermission started no request, or
     * after the permission is granted. The dialog gets no image Uri, unlike the gallery path.
     */
    private void showSystemWallpaperDialog() {

        // Open the alpha dialog.
        alphaDialog = BackgroundAlphaDialog.newInstance(null, 1);
        // getActivity() is dereferenced here, so this must only run while the fragment is attached
        // to its activity.
        alphaDialog.show(getActivity().getSupportFragmentManager(), "SystemWallpaper");
        // The listener is attached after show(), and its callback is empty, so nothing in this
        // fragment reacts when the dialog reports a change.
        alphaDialog
                .setListener(
                        new BackgroundAlphaDialog
                                .OnBackgroundChangedListener() {

                            @Override
                            public void onBackgroundChanged() {
                            }
                        }
                );

        // Show an ad.
        if (adManager != null)
            adManager.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick gives a result other than RESULT_OK and does nothing. A successful pick
        // from the gallery or the wallpaper app both continue into the copy below.
        if (requestCode == REQUEST_WALLPAPER_LOCKER && resultCode == Activity.RESULT_OK) {

            // Copy the picked picture.
            final Uri data = intent.getData();
            try {
                // The picked content is copied to a file first, so loadBitmap and getRotation can
                // both work from a file path instead of the content stream.
                InputStream is = context.getContentResolver().openInputStream(data);
                // Private mode truncates, so each pick replaces the previous "background2" file.
                FileOutputStream os = context.openFileOutput("background2", Context.MODE_PRIVATE);
                Log.d("Background2", "Copying " + is);
                DeviceUtils.copyStream(is, os);
                // Limit the decoded size to half the larger screen side, at most 720 px
                Point p = DeviceUtils.getDisplaySize(getActivity().getWindowManager().getDefaultDisplay());
                // Both sides get the same bound. For a 1080x1920 screen, max is 1920, half is 960
                // and min(960, 720) gives 720. For 1280x720, half of 1280 is 640, which stays
                // below the cap.
                p.x = p.y = Math.min(Math.max(p.x, p.y)/2, 720);
                File dst = new File(context.getFilesDir(), "background2");
                Bitmap src = BitmapUtils.loadBitmap(dst, p);
                Log.d("BitmapUtil", "Saving bg2 image size: " + src.getWidth() + "x" + src.getHeight());
                // The decoded bitmap is rotated by the angle read from the copied file, then saved
                // back over that same file, replacing the raw copy with the smaller, upright
                // image.
                BitmapUtils.save(BitmapUtils.rotate(src, BitmapUtils.getRotation(dst)), dst);
            } catch (Exception e) {
                Log.w("Background2", "IOException:", e);
            }

            // Open the alpha dialog.
            alphaDialog = BackgroundAlphaDialog.newInstance(data, 0);
            alphaDialog.show(getActivity().getSupportFragmentManager(), "Alpha");
            alphaDialog
                    .setListener(
                            new BackgroundAlphaDialog
                                    .OnBackgroundChangedListener() {

                                @Override
                                public void onBackgroundChanged() {
                                }
                            }
                    );

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the host activity. The cast to Activity elsewhere relies on that.
        context = getActivity();
        // One store serves both grid listeners. Each put is followed by apply() so the choice is
        // written immediately.
        prefs = new PreferenceStore(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_background, container, false);
        // The top grid shows the custom options. Its click handler relies on the fixed position
        // order that setPreviewImage also uses.
        customAdapter = new CustomBackgroundAdapter(context);
        topGrid = view.findViewById(R.id.grdTop);
        topGrid.setAdapter(customAdapter);
        topGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions mean: 0 gallery, 1 and 3 a stored value, 2 system wallpaper, 4
                // transparency dialog, 5 external wallpaper app. Any other position only reaches
                // the ad check at the end.
                if (position == 0) {
                    pickImageFromGallery();
                } else if (position == 1 || position == 3) {
                    // The value is taken from the values array at the clicked position, so that
                    // array must line up index by index with the names array that sets the item
                    // count.
                    prefs.put(
                            R.string.pref_key_background,
                            customAdapter.getValues()[position]);
                    prefs.apply();

                    Toast.makeText(context, R.string.background_changed, Toast.LENGTH_SHORT).show();
                } else if (position == 2) {
                    // A false return means the permission is already held or the device runs API
                    // 33 or later, so the dialog can open at once. A true return leaves the rest
                    // to onRequestPermissionsResult.
                    if (!requestStoragePermission())
                        showSystemWallpaperDialog();
                } else if (position == 4) {
                    // Open the alpha dialog.
                    alphaDialog = BackgroundAlphaDialog.newInstance(null, 2);
                    alphaDialog.show(getActivity().getSupportFragmentManager(), "Transparent");
                    alphaDialog
                            .setListener(
                                    new BackgroundAlphaDialog
                                            .OnBackgroundChangedListener() {

                                        @Override
                                        public void onBackgroundChanged() {
                                        }
                                    }
                            );

                } else if (position == 5) {
                    // app wallpaper
                    String pack = "com.vnnewsolutions.wallpaperbackground";
                    // If the wallpaper app is installed, it is asked to act on a custom action
                    // through startActivityForResult. Its result goes through the same
                    // gallery-copy path in onActivityResult. A launch failure is only printed.
                    if (DeviceUtils.hasLaunchIntent(context, pack)) {
                        // open app wallpaper

                        try {
                            Intent startIntent = new Intent();
                            startIntent.setAction("com.vnnewsolutions.intent.action.SET_WALLPAPER_LOCKER");
                            startActivityForResult(startIntent, REQUEST_WALLPAPER_LOCKER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Without the app, its store page is opened only when some activity
                        // resolves the market: URI. Otherwise the click does nothing visible.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + pack));
                        PackageManager packageManager = context.getPackageManager();
                        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        if (activities.size() >= 1)
                            context.startActivity(intent);
                    }
                }

                // Every top-grid click except the gallery pick at position 0 tries to show an
                // interstitial.
                if (adManager != null && position != 0)
                    adManager.show();
            }
        });

        colorAdapter = new ColorBackgroundAdapter(context);
        mainGrid = view.findViewById(R.id.grdMain);
        mainGrid.setAdapter(colorAdapter);
        mainGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each color tile maps straight to the color values array by position. Every click
                // stores that value and confirms it with a toast.
                prefs.put(
                        R.string.pref_key_background,
                        colorAdapter.getValues()[position]);
                prefs.apply();
                Toast.makeText(context, R.string.background_changed, Toast.LENGTH_SHORT).show();
            }
        });

        // Load an interstitial ad. One left from an earlier view is released first.
        if (adManager != null)
            adManager.destroy();
        // A new manager is created and loading starts each time the view is built, so an ad is
        // usually ready by the time a grid item is clicked.
        adManager = new InterstitialAdManager(getActivity());
        adManager.load();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The ad manager is destroyed and set to null, so a later onCreateView starts with a fresh
        // one. The other fields are only dropped as references.
        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }

        if (mainGrid != null) {

            mainGrid = null;
        }

        if (topGrid != null) {

            topGrid = null;
        }
        if (prefs != null) {

            prefs = null;
        }
        if (customAdapter != null) {

            customAdapter = null;
        }
        if (colorAdapter != null) {

            colorAdapter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the result of the storage permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE: {

                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and goes to the snackbar branches.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                /* If the storage permission is granted, open the system wallpaper dialog */
                    showSystemWallpaperDialog();
                } else {
                    // Check if permission has been denied permanently and show a snackbar to the user with an
                    // action that leads him to the app settings where he can grant the permission.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, WRITE_EXTERNAL_STORAGE)) {
                        // Both snackbars are anchored to mainGrid, so they need the view created
                        // in onCreateView to still exist.
                        Snackbar snackBar = Snackbar.make(mainGrid,
                                R.string.app_permission_denied,
                                Snackbar.LENGTH_INDEFINITE);
                        snackBar.setAction(R.string.action_settings,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                            intent.setData(uri);
                                            // The settings screen is opened with the storage
                                            // request code. Its result is not handled, so
                                            // returning from settings does not reopen the dialog;
                                            // the user must tap the grid item again.
                                            startActivityForResult(intent, REQUEST_PERMISSION_STORAGE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        snackBar.show();
                    } else {
                        // Permission has been denied just this time
                        Snackbar snackBar = Snackbar.make(mainGrid,
                                R.string.app_permission_denied,
                                Snackbar.LENGTH_LONG);
                        // Tapping okay asks again, and a grant then comes back through this same
                        // method to open the dialog.
                        snackBar.setAction(R.string.okay,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Clicked okay, request permission once again.
                                        requestStoragePermission();
                                    }
                                });
                        snackBar.show();
                    }
                }
            }
        }
    }

    /**
     * Feeds the top grid from two parallel string arrays. The names array sets the count, and the
     * values array is read by position in the click handler. getItem and getItemId carry no data,
     * so callers work from positions. As an inner class, it reads resources through the fragment,
     * so it must be built while the fragment is attached.
     */
    public class CustomBackgroundAdapter extends BaseAdapter {
        private final String[] values;
        private final String[] names;
        private Context context;

        public CustomBackgroundAdapter(Context c) {
            context = c;
            names = getResources().getStringArray(R.array.pref_names_background_custom);
            values = getResources().getStringArray(R.array.pref_values_background_custom);
        }

        public String[] getValues() {
            return values;
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Each preview uses its own scale type. The fixed images at 1, 3 and 5 stretch to fill the
         * tile, the gallery icon stays centred, and the live wallpaper at position 2 is cropped to
         * fill.
         */
        private void setPreviewImage(ImageView iv, int position) {
            ScaleType type = ScaleType.CENTER_INSIDE;
            // Any position not listed, such as 4, shows no image and keeps the scale type.
            if (position == 0) {
                iv.setImageResource(R.drawable.bg_gallery);
                type = ScaleType.CENTER_INSIDE;
            } else if (position == 1) {
                iv.setImageResource(R.drawable.bg_password);
                type = ScaleType.FIT_XY;
            } else if (position == 2) {
                // The system wallpaper preview is the device's current wallpaper, so it changes
                // with the user's setting instead of being a fixed drawable.
                Drawable d = DeviceUtils.getWallpaper(context);
                iv.setImageDrawable(d);
                type = ScaleType.CENTER_CROP;
            } else if (position == 3) {
                iv.setImageResource(R.drawable.bg_blur);
                type = ScaleType.FIT_XY;
            } else if(position == 5) {
                iv.setImageResource(R.drawable.ic_icon_bg_more);
                type = ScaleType.FIT_XY;
            } else {
                iv.setImageDrawable(null);
                return;
            }

            iv.setScaleType(type);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater comes from the context passed in, which is the host activity set in
            // onCreate.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridView = convertView;
            // Items are inflated only when no view is recycled; the name and preview are set for this
            // position every time.
            if (convertView == null) {
                // inflate the grid item layout
                gridView = inflater.inflate(R.layout.background_item, null);
            }

            // set value into textview
            TextView textView = gridView.findViewById(R.id.txtNameBG);
            ImageView imageView = gridView.findViewById(R.id.imgBG);
            textView.setText(names[position]);

            // set preview image for this position
            setPreviewImage(imageView, position);

            return gridView;
        }
    }

    /**
     * Feeds the main grid of colors, with the same parallel-array layout and the same
     * position-only item access as CustomBackgroundAdapter.
     */
    public class ColorBackgroundAdapter extends BaseAdapter {
        private final String[] values;
        private final String[] names;
        private Context context;

        public ColorBackgroundAdapter(Context c) {
            context = c;
            names = getResources().getStringArray(R.array.pref_names_background_color);
            values = getResources().getStringArray(R.array.pref_values_background_color);
        }

        public String[] getValues() {
            return values;
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * Positions 0 to 6 map to fixed colors, with turquoise at 5 and orange at 6, so the color
         * values array must use that same order. A position past 6 returns early and leaves the
         * view's existing background as it was.
         */
        private void setColorPreview(ImageView iv, int position) {
            getString(R.string.pref_val_bg_blue);
            getString(R.string.pref_val_bg_dark_blue);
            getString(R.string.pref_val_bg_green);
            getString(R.string.pref_val_bg_purple);
            getString(R.string.pref_val_bg_red);
            getString(R.string.pref_val_bg_orange);
            getString(R.string.pref_val_bg_turquoise);

            // Starts at zero only to satisfy definite assignment; every branch that reaches
            // setBackgroundColor assigns a color first.
            int color = 0;

            if (position == 0) {
                color = getResources().getColor(R.color.flat_blue);
            } else if (position == 1) {
                color = getResources().getColor(R.color.flat_dark_blue);
            } else if (position == 2) {
                color = getResources().getColor(R.color.flat_green);
            } else if (position == 3) {
                color = getResources().getColor(R.color.flat_purple);
            } else if (position == 4) {
                color = getResources().getColor(R.color.flat_red);
            } else if (position == 5) {
                color = getResources().getColor(R.color.flat_turquoise);
            } else if (position == 6) {
                color = getResources().getColor(R.color.flat_orange);
            } else {
                return;
            }
            // The color is set as the ImageView's background, and no image is set on this
            // adapter's tiles, so the tile shows as a solid color.
            iv.setBackgroundColor(color);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridView = convertView;
            // A new item is inflated only when no recycled view is passed in; the name and color
            // are reapplied on every call.
            if (convertView == null) {
                gridView = new View(context);

                // inflate the grid item layout
                gridView = inflater.inflate(R.layout.background_item, null);
            }

            // set value into textview
            TextView textView = gridView.findViewById(R.id.txtNameBG);
            ImageView imageView = gridView.findViewById(R.id.imgBG);
            textView.setText(names[position]);
            setColorPreview(imageView, position);

            return gridView;
        }
    }
}

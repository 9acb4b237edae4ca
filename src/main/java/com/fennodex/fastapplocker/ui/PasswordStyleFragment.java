/*
 * Grid of eight lock-style thumbnails that alternate password and pattern styles. Tapping one
 * opens ChangePasswordActivity with LockSettings whose lock type and selector index come from the
 * position, and then shows an interstitial ad. On configuration changes the grid uses two columns
 * in portrait and four in landscape. Each cell is sized from the grid width and the screen's
 * aspect ratio. An ad manager is created and loaded each time the view is created, replacing any
 * earlier one, and released in onDestroy.
 */
package com.fennodex.fastapplocker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.fennodex.fastapplocker.lock.LockService;
import com.fennodex.fastapplocker.lock.LockSettings;
import com.vnsolutions.fastappslocker.R;

import ads.InterstitialAdManager;

public class PasswordStyleFragment extends Fragment {
    private PasswordStyleAdapter adapter;
    private GridView gridView;
    private Context context;
    private InterstitialAdManager interstitialAdManager;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called only when the activity handles configuration changes itself; the initial column
        // count comes from the layout.
        gridView.setNumColumns((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? 4 : 2);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dyi_general, container, false);
        // The adapter later casts this context to Activity to read display metrics, so the
        // container must belong to an activity.
        context = container.getContext();

        gridView = rootView.findViewById(R.id.gdvPassword);
        adapter = new PasswordStyleAdapter(context, gridView);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // even items are password styles (type 1), odd items pattern styles (type 2)
                int lockType = position % 2 == 0 ? 1 : 2;
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);

                LockSettings lockSettings = new LockSettings(getActivity());
                lockSettings.lockType = lockType;
                // Position 5 gives lockType 2 (odd) and selectorType 2, matching pt_style_2 at
                // index 5 of styleIcons.
                lockSettings.selectorType = position / 2;

                intent.putExtra(LockService.EXTRA_OPTIONS, lockSettings);
                startActivityForResult(intent, 500);
                // The ad is shown after ChangePasswordActivity has been started.
                if (interstitialAdManager != null) {
                    interstitialAdManager.show();
                }
            }
        });

        // Loaded when the view is created. Released when the view is created again, and in onDestroy.
        if (interstitialAdManager != null) {
            interstitialAdManager.destroy();
        }
        interstitialAdManager = new InterstitialAdManager(getActivity());
        interstitialAdManager.load();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (interstitialAdManager != null) {
            interstitialAdManager.destroy();
            interstitialAdManager = null;
        }
    }

    private static class PasswordStyleAdapter extends BaseAdapter {

        /**
         * The order is load-bearing: the click handler takes the lock type from the index's parity
         * and the selector from index / 2.
         */
        int[] styleIcons = new int[]{R.drawable.pw_style_0, R.drawable.pt_style_0, R.drawable.pw_style_1, R.drawable.pt_style_1, R.drawable.pw_style_2, R.drawable.pt_style_2, R.drawable.pw_style_3, R.drawable.pt_style_3};
        private LayoutInflater inflater = null;
        private Context context;
        private GridView gridView;
        private int thumbnailSpacing;

        public PasswordStyleAdapter(Context context, GridView gridView) {
            this.context = context;
            this.gridView = gridView;
            Resources r = context.getResources();
            thumbnailSpacing = r.getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return (styleIcons == null) ? 0 : styleIcons.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_dyi_gridview_password_items, null);

                holder = new ViewHolder();
                holder.rootView = convertView.findViewById(R.id.root_view);
                holder.imageView = convertView.findViewById(R.id.imgMain);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // Cell width is the grid width divided by the grid_rows integer, minus the spacing.
            // Height keeps the screen's aspect ratio. For example, with a 1000 px grid, grid_rows
            // 2, spacing 10 and a 1080x1920 screen, w = 490 and height = 490 * 1920 / 1080 = 871.
            int w = this.gridView.getWidth() / context.getResources().getInteger(R.integer.grid_rows);
            w = w - this.thumbnailSpacing;
            // Layout params are replaced only when the cell's current width differs from the
            // computed one, so recycled cells that already fit are left alone.
            if (holder.rootView.getWidth() != w) {
                // keep the item at the screen's aspect ratio
                DisplayMetrics metrics = new DisplayMetrics();
                ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                int width = metrics.widthPixels;
                int itemWidth = w;
                int itemHeight = itemWidth * height / width;

                AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth, itemHeight);
                holder.rootView.setLayoutParams(params);
            }

            holder.imageView.setImageResource(styleIcons[position]);
            return convertView;
        }

        static class ViewHolder {
            public FrameLayout rootView;
            public ImageView imageView;
        }
    }
}

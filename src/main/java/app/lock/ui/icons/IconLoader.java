/*
 * Puts app icons into ImageViews. Icons already in memory are set at once; others are loaded on
 * the AsyncTask thread pool and set when loading ends. A static LruCache is shared by every
 * loader, and each view gets its own Drawable built from the cached one. The view's tag holds the
 * package it currently wants, so a load that finishes late can tell whether its result still
 * belongs to that view.
 */
package app.lock.ui.icons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Loads app icons off the main thread and keeps the recent ones in memory.
 */
public class IconLoader {
    /**
     * Shared by all instances. Since sizeOf is not overridden, the limit of 100 counts entries,
     * and the least recently used icon is dropped first.
     */
    private static final LruCache<String, Drawable> cache = new LruCache<>(100);
    private final PackageManager packageManager;

    public IconLoader(Context context) {
        packageManager = context.getPackageManager();
    }

    /**
     * Sets the icon of packageName on imageView. The view is tagged with the package, so a view
     * recycled for another row before the load ends keeps the icon of its new row.
     */
    public void load(final String packageName, final ImageView imageView) {
        // The tag is set first so that any load still running for this view's previous package
        // fails the check in onPostExecute.
        imageView.setTag(packageName);
        Drawable cached = cache.get(packageName);
        if (cached != null) {
            imageView.setImageDrawable(copy(cached));
            return;
        }
        // The view is cleared while loading, so a recycled view does not go on showing its
        // previous row's icon.
        imageView.setImageDrawable(null);
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                try {
                    Drawable icon = packageManager.getApplicationInfo(packageName, 0).loadIcon(packageManager);
                    // LruCache synchronises its methods, so it can be filled from the worker
                    // thread.
                    cache.put(packageName, icon);
                    return icon;
                } catch (PackageManager.NameNotFoundException e) {
                    // For a package that is not installed there is no icon, and the view stays
                    // empty.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Drawable icon) {
                // This runs on the main thread. The icon is set only if the view still asks for
                // the same package.
                if (icon != null && packageName.equals(imageView.getTag())) {
                    imageView.setImageDrawable(copy(icon));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each view gets its own drawable over the shared image, so views never change each other's
     * bounds and the cache holds no view.
     */
    private static Drawable copy(Drawable icon) {
        Drawable.ConstantState state = icon.getConstantState();
        // Drawables without a constant state are shared as they are.
        return state != null ? state.newDrawable() : icon;
    }
}

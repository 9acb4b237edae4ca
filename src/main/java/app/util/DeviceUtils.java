/*
 * Static helpers used across the app. They check the API level, and check overlay, usage-access,
 * accessibility and signature permissions. They read app info and the wallpaper, do unit and text
 * conversions, and copy streams. They also place a guide view over an activity's content and
 * remove it again when the guide reports it is done.
 */
package app.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fennodex.fastapplocker.ui.AccessibilityGuideView;
import com.vnsolutions.fastappslocker.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Static device, permission and view helpers. */
public class DeviceUtils {

    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastP() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAtLeastQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** From Q on, starting the lock screen from the background needs the overlay permission. */
    public static boolean isOverlayPermissionRequired() {
        return isAtLeastQ();
    }

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 the overlay permission is granted at install time, so only a non-null
        // context is needed.
        return context != null && (!isAtLeastM() || Settings.canDrawOverlays(context));
    }

    /** Whether usage access is granted to this app; false for a null context. */
    public static boolean hasUsageStatsPermission(Context context) {
        if (context == null)
            return false;
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only an explicit MODE_ALLOWED counts. MODE_DEFAULT, which means the user never chose,
        // returns false here.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Whether the device has a usage-access settings screen, so the usage-access check applies. */
    public static boolean hasUsageAccessLegacy(Context context) {
        // resolveActivity returns null when no activity handles the intent.
        return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).resolveActivity(context.getPackageManager()) != null;
    }

    /** The pro check: the pro key app is installed and signed with this app's certificate. */
    public static boolean hasProSignature(Context context) {
        // SIGNATURE_MATCH needs both packages installed with the same certificates. When the pro
        // key package is missing the result is SIGNATURE_UNKNOWN_PACKAGE, so the check is false.
        return context.getPackageManager().checkSignatures(context.getPackageName(),
                context.getString(R.string.package_pro_key)) == PackageManager.SIGNATURE_MATCH;
    }

    public static boolean hasLaunchIntent(Context context, String packageName) {
        // Null means the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    public static ApplicationInfo getAppInfo(String packageName, Context context) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException for a package that is not installed.
        return context.getPackageManager().getApplicationInfo(packageName, 0);
    }

    /** The wallpaper, or null when reading it is not allowed or the platform has no wallpaper service. */
    public static Drawable getWallpaper(Context context) {
        try {
            return WallpaperManager.getInstance(context).getDrawable();
        } catch (SecurityException | LinkageError e) {
            return null;
        }
    }

    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        // getSize gives the size available to the app, which can leave out system bars.
        display.getSize(size);
        return size;
    }

    /** Runs the task on the thread pool, so several tasks run in parallel. */
    @SafeVarargs
    public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        // Plain execute() runs AsyncTasks one at a time on a single serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /** 7 -> "07". */
    public static String padTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    public static float dpToPx(float dp, Context context) {
        // For example, 16 dp at density 2.0 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** The number formatted for the default locale's country; null stays null. */
    public static CharSequence formatPhoneNumber(String number) {
        if (number == null)
            return null;
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        // formatNumber returns null when it cannot format, and then the original text is kept.
        return formatted != null ? formatted : number;
    }

    /** Copies in to out and closes both. */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Both streams are closed even when read or write throws, and the exception still reaches
        // the caller.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream. Otherwise only the n bytes actually read are
            // written.
            while ((n = input.read(buffer)) != -1)
                output.write(buffer, 0, n);
        }
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** Whether an accessibility service of this app is enabled. */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The setting is a colon-separated list of package/class entries, and is null when none
        // are enabled. Matching package + "/" finds any service of this package.
        return services != null && services.contains(context.getPackageName() + "/");
    }

    /** Shows the accessibility guide over the activity's content until it reports completion. */
    public static void showGuideOverlay(Activity activity) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final AccessibilityGuideView guide = new AccessibilityGuideView(activity);
        guide.setListener(new AccessibilityGuideView.OnCompleteListener() {
            @Override
            public void onComplete() {
                // The guide removes itself from the same content view it was added to.
                content.removeView(guide);
            }
        });
        // The guide is sized to fill the activity's whole content area.
        content.addView(guide, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Focus lets the guide's key handling close it.
        guide.setFocusableInTouchMode(true);
        guide.requestFocus();
    }

    /** A hint asking for five stars, shown over the store page just opened. */
    public static void showFiveStarsGuide(Activity activity) {
        // The long duration keeps the hint up for a while after returning from the store page.
        Toast.makeText(activity, R.string.five_stars_guide, Toast.LENGTH_LONG).show();
    }
}

/*
 * Launches the app's launcher entry in Robolectric the way the home screen would and follows any
 * activity that entry starts at once. It then asserts that the password change screen is what the
 * user sees and renders it to a PNG. The entry may be an activity alias, so the intent keeps the
 * alias name while the activity built is its target.
 */
package com.fennodex.fastapplocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;

import com.fennodex.fastapplocker.ui.ChangePasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: launches the launcher entry as Android would and saves the screen it shows to target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // Takes the first activity answering MAIN with LAUNCHER in this package; an empty result
        // would throw here.
        ResolveInfo entry = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        String target = entry.activityInfo.targetActivity != null ? entry.activityInfo.targetActivity : entry.activityInfo.name;
        launch.setClassName(context, entry.activityInfo.name);
        // As Android does, an activity that finishes in onCreate goes no further.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), launch).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        Activity main = controller.get();
        // If the entry started another activity, that one is built with setup and taken as the
        // visible screen; otherwise the entry itself is.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity shown = next == null ? main : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        assertEquals(ChangePasswordActivity.class, shown.getClass());
        View decor = shown.getWindow().getDecorView();
        // The window is not attached to a real display, so it is measured and laid out by hand at
        // exactly 1080x1920 before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory the tests run in.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Checks that DeviceUtils.hasProSignature refuses a pro key package whose signature differs from
 * the app's own, using Robolectric's package manager to give both packages their signatures.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.vnsolutions.fastappslocker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private static final Signature OWN = new Signature("0a0b0c");

    private void installProKey(Signature signature) {
        // The app itself is always signed with OWN, so only the argument decides whether the two
        // signatures match.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{OWN};
        PackageInfo pro = new PackageInfo();
        pro.packageName = context.getString(R.string.package_pro_key);
        pro.signatures = new Signature[]{signature};
        shadowOf(context.getPackageManager()).installPackage(pro);
    }

    @Test
    public void proKeyAppSignedByAnotherKeyIsRefused() {
        // Any signature bytes other than OWN's make the pair differ.
        installProKey(new Signature("0d0e0f"));
        assertFalse(DeviceUtils.hasProSignature(context));
    }
}

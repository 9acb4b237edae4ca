/*
 * Keeps the DevicePolicyManager and the app's device-admin ComponentName in static fields, so
 * callers anywhere can check or drop admin rights. initialize and enableDeviceAdmin must both have
 * run before isAdminActive or removeDeviceAdmin are called, since those use both fields.
 */
package app.util;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/** Holds the DevicePolicyManager and the app's device-admin component. */
public class DeviceAdminUtil {
    private static DevicePolicyManager policyManager;
    private static ComponentName adminComponent;

    public static void initialize(Context context) {
        // The application context is used, so the static field never holds an Activity.
        policyManager = (DevicePolicyManager) context.getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /** Records the admin receiver; the request itself is made by the settings screen. */
    public static void enableDeviceAdmin(Context context, Class<? extends DeviceAdminReceiver> receiver) {
        // This only builds the component name; it does not activate anything.
        adminComponent = new ComponentName(context, receiver);
    }

    public static boolean isAdminActive() {
        return policyManager.isAdminActive(adminComponent);
    }

    public static ComponentName getAdminComponent() {
        return adminComponent;
    }

    public static void removeDeviceAdmin() {
        // The active check comes first, so removal is asked for only while this component is an
        // active admin.
        if (isAdminActive())
            policyManager.removeActiveAdmin(adminComponent);
    }
}

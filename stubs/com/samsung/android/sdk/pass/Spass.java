// Stand-in for com.samsung.android.sdk.pass.Spass (Samsung Pass SDK, a vendor jar not served here).
// A plain stand-in for a device SDK: it reports that this device has no Samsung fingerprint feature.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;

    /**
     * Never throws here; the SDK throws SsdkUnsupportedException on unsupported devices.
     */
    public void initialize(Context context) {
    }

    public boolean isFeatureEnabled(int type) {
        return false;
    }
}

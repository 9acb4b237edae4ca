// Stand-in for com.samsung.android.sdk.pass.SpassFingerprint (Samsung Pass SDK, a vendor jar not served here).
// A plain stand-in for a device SDK: there is no Samsung fingerprint device, so no finger is registered,
// identify is refused and registration never finishes.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {
    public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
    public static final int STATUS_TIMEOUT_FAILED = 4;
    public static final int STATUS_QUALITY_FAILED = 12;
    public static final int STATUS_AUTHENTIFICATION_FAILED = 16;

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    public void startIdentify(IdentifyListener listener) {
        throw new SpassInvalidStateException("No registered fingerprint");
    }

    public void cancelIdentify() {
    }

    public void registerFinger(Context context, RegisterListener listener) {
    }
}

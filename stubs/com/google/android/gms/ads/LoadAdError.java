// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK, not served here).
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    /**
     * Only a message is kept; the SDK error also carries a code and domain.
     */
    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

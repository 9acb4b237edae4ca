// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served here).
// A plain stand-in: an empty view that shows nothing; a load reports failure to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Size and unit id are ignored here; the SDK needs both set before loadAd.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // No ad service: every load fails.
        if (adListener != null) {
            adListener.onAdFailedToLoad(new LoadAdError("No ad service"));
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}

/*
 * Wraps a Google Mobile Ads banner: the constructor builds an AdView sized by screen orientation,
 * sets its unit id from resources and attaches it to the given container, then load, pause, resume
 * and destroy forward to that view. Every public method returns early when enabled is false, a
 * flag fixed at construction.
 */
package ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vnsolutions.fastappslocker.R;

public class BannerAd {

  private AdRequest request = null;
  private AdView adView;
  private final Context context;
  private final View container;
  private boolean enabled;

  public BannerAd(final Context ctx, final View adContainer) {
    context = ctx;

    adView = new AdView(context);

    // Portrait uses SMART_BANNER; landscape or any other orientation uses BANNER.
    final AdSize adSize = context.getResources().getConfiguration()
        .orientation == Configuration.ORIENTATION_PORTRAIT ?
          AdSize.SMART_BANNER :
          AdSize.BANNER;

    adView.setAdSize(adSize);
    adView.setAdUnitId(context.getResources().getString(R.string.banner_id));
    container = adContainer;
    enabled = isAdsEnabled();

    // The container must be a ViewGroup; a failed cast is only printed, leaving the ad view
    // unattached.
    try {
      ((ViewGroup) container)
          .addView(adView);
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns true unconditionally, so enabled is always true.
   */
  private boolean isAdsEnabled() {
    return true;
  }

  public void destroy() {
    if (!enabled) {
      return;
    }
    request = null;

    if (adView != null) {
      adView.setAdListener(null);
      adView.destroy();
      // Cleared so later pause and resume calls skip the view.
      adView = null;
    }

    Log.d(TAG, "destroy");
  }

  public void load() {
    if (!enabled) {
      return;
    }

    request = new AdRequest.Builder().build();
    adView.loadAd(request);
  }

  public void pause() {
    if (!enabled) {
      return;
    }

    if (adView != null) {
      adView.pause();
    }

    Log.d(TAG, "pause");
  }

  public void resume() {
    if (!enabled) {
      return;
    }

    if (adView != null) {
      adView.resume();
    }
  }

  private static final String TAG = "BannerAd";
}

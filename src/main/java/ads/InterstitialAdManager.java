/*
 * Loads and shows a full-screen interstitial ad for one activity. The constructor starts Mobile
 * Ads initialization with an empty completion listener, reads a persisted show count and decides
 * once whether ads are enabled; load and show do nothing when they are not. load fills
 * interstitialAd asynchronously through its callback, and show displays an ad only if that
 * callback has already delivered one, so load must be called first.
 */
package ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vnsolutions.fastappslocker.R;

import app.util.DeviceUtils;
import app.core.storage.FlagStore;

public class InterstitialAdManager {

  private final Activity activity;
  private boolean enabled = true;
  private FlagStore stats;
  long timesShown;
  private InterstitialAd interstitialAd;

  public InterstitialAdManager(final Activity activity) {
    this.activity = activity;
    MobileAds.initialize(activity, new OnInitializationCompleteListener() {
      @Override
      public void onInitializationComplete(InitializationStatus initializationStatus) {
      }
    });


    stats = new FlagStore(activity);
    // The count is only read here; nothing in this class increments it.
    timesShown = stats.getCount("times_show_full_ads");
    enabled = shouldShow();
  }

  /**
   * Devices with the pro signature never show ads; otherwise the count must exceed 5 and be a
   * multiple of 4, so 8 and 12 qualify while 4 and 10 do not.
   */
  private boolean shouldShow() {
    return DeviceUtils.hasProSignature(activity) ?
        false :
        timesShown > 5 && timesShown % 4 == 0;
  }

  public void destroy() {
    try {
      if (interstitialAd != null) {
        interstitialAd.setFullScreenContentCallback(null);
        interstitialAd = null;
      }
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  public void load() {
    if (!enabled) {
      return;
    }

    try {
      final AdRequest adRequest = new AdRequest.Builder().build();
      InterstitialAd.load(activity, activity.getResources().getString(R.string.popup_id), adRequest,
          new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(final InterstitialAd ad) {
              interstitialAd = ad;
              Log.i("InterstitialAds", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
              Log.i("InterstitialAds", "Ads load fail"+loadAdError.getMessage());
              // Clearing the field on failure makes show log and skip rather than reuse an earlier
              // ad.
              interstitialAd = null;
            }
          });
      Log.d("INTERSTITIAL", "Loading...");
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }

  public void show() {
    if (!enabled) {
      return;
    }

    try {
      if (interstitialAd != null) {
        interstitialAd.show(activity);
      } else {
        Log.d("InterstitialAds","The interstitial ad wasn't ready yet.");
      }
    } catch (final Exception ex) {
      ex.printStackTrace();
    }
  }
}

/*
 * Builds a new interstitial on every call, requests an ad, and shows it only from the load
 * callback. Display therefore waits for the ad to arrive, and nothing is shown if loading never
 * succeeds.
 */
package app.utils;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class LoadInterstitialAd
{
    /** Loads an interstitial for the activity and shows it once it has loaded. */
    public void initializeAndShowAd(Activity activity, boolean flag)
    {
        InterstitialAd interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Calling show only from onAdLoaded keeps show from running before the ad is ready.
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                // The listener captures this call's local interstitial, so each call shows its own
                // ad.
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}

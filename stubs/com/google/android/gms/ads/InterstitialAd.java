// Stand-in for the Google Mobile Ads SDK's interstitial: it serves no real ad. A load completes at
// once; show() opens AdActivity, which closes at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;

public class InterstitialAd
{
    private final Context context;
    private AdListener adListener = new AdListener() { };

    public InterstitialAd(Context context)
    {
        this.context = context;
    }

    /**
     * The id is ignored here, whereas the SDK's loadAd throws if no ad unit id was set.
     */
    public void setAdUnitId(String adUnitId)
    {
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest)
    {
        adListener.onAdLoaded();
    }

    public void show()
    {
        context.startActivity(new Intent(context, AdActivity.class));
    }
}

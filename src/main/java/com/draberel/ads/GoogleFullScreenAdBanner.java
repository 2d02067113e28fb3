/*
 * Wraps a Google interstitial as the full-screen banner type. show() displays an ad that is
 * already loaded, or otherwise starts a load. The listener displays the ad as soon as it arrives
 * and then notifies the delegate; failures are only forwarded. View, size and lifecycle methods
 * return empty values or do nothing, since the interstitial is shown over the screen rather than
 * placed in a layout.
 */
package com.draberel.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class GoogleFullScreenAdBanner extends AdBanner {
    private InterstitialAd interstitial = null;

    public GoogleFullScreenAdBanner(Context context, AdBannerDelegate delegate, String adUnitId)
    {
        super(context, delegate);
        interstitial = new InterstitialAd(this.context);
        interstitial.setAdUnitId(adUnitId);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                if (GoogleFullScreenAdBanner.this.delegate != null) GoogleFullScreenAdBanner.this.delegate.adBannerDidError();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitial.show();
                if (GoogleFullScreenAdBanner.this.delegate != null) GoogleFullScreenAdBanner.this.delegate.adBannerDidLoad();
            }
        });
    }

    @Override
    public AdBannerType getType() {
        return AdBannerType.FULLSCREEN;
    }

    @Override
    public AdBannerState getState() {
        // State is read from the SDK on each call, rather than kept in a field as GoogleAdBanner
        // does.
        return interstitial.isLoaded() ? AdBannerState.LOADED : AdBannerState.NOT_LOADED;
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public int getViewWidth() {
        return 0;
    }

    @Override
    public int getViewHeight() {
        return 0;
    }

    @Override
    public void show() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        } else {
            AdRequest adRequest =
                    new AdRequest.Builder()
                            .build();
            // The listener's onAdLoaded shows the ad, so a single show() call is enough when
            // nothing is loaded yet.
            interstitial.loadAd(adRequest);
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void destroy() {

    }
}

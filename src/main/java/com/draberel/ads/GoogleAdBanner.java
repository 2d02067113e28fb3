/*
 * Wraps a Google AdView as the non-full-screen banner type. The constructor wires a listener that
 * records the load state and forwards both outcomes to the delegate. The listener shows the view
 * on success and hides it on failure. show() issues a request only while nothing is loaded, so
 * after a failed load, calling show() again retries.
 */
package com.draberel.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class GoogleAdBanner extends AdBanner {
    private AdView adView = null;
    private AdBannerState state = AdBannerState.NOT_LOADED;

    public GoogleAdBanner(Context context, AdBannerDelegate delegate, String adUnitId, AdSize adViewSize)
    {
        super(context, delegate);
        adView = new AdView(this.context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(adViewSize);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                state = AdBannerState.NOT_LOADED;
                // INVISIBLE rather than GONE keeps the banner's space in the layout after a failed
                // load.
                adView.setVisibility(View.INVISIBLE);
                if (GoogleAdBanner.this.delegate != null) GoogleAdBanner.this.delegate.adBannerDidError();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                state = AdBannerState.LOADED;
                adView.setVisibility(View.VISIBLE);
                if (GoogleAdBanner.this.delegate != null) GoogleAdBanner.this.delegate.adBannerDidLoad();
            }
        });
    }

    @Override
    public AdBannerType getType() {
        return AdBannerType.NOT_FULLSCREEN;
    }

    @Override
    public AdBannerState getState() {
        return state;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public int getViewWidth() {
        // Sizes are the configured AdSize converted to pixels for this context, so the host can
        // reserve space before an ad arrives.
        return adView.getAdSize().getWidthInPixels(context);
    }

    @Override
    public int getViewHeight() {
        return adView.getAdSize().getHeightInPixels(context);
    }

    @Override
    public void show() {
        if (adView != null && state == AdBannerState.NOT_LOADED) {
            AdRequest adRequest =
                    new AdRequest.Builder()
                            .build();
            if (adRequest != null) adView.loadAd(adRequest);
        }
    }

    @Override
    public void pause() {
        adView.pause();
    }

    @Override
    public void resume() {
        adView.resume();
    }

    @Override
    public void destroy() {
        adView.destroy();
        // Clearing the field after destroy makes show() stop issuing requests; the other view
        // methods rely on a live adView.
        adView = null;
    }
}

/*
 * Defines the contract shared by ad banners. A subclass builds its ad from the context and reports
 * load success or failure to the optional delegate. It also exposes its state and view size for
 * layout, and follows the host's lifecycle through show, pause, resume and destroy.
 */
package com.draberel.ads;

import android.content.Context;
import android.view.View;

public abstract class AdBanner {
    public enum AdBannerState {NOT_LOADED, LOADED}
    public enum AdBannerType {FULLSCREEN, NOT_FULLSCREEN}

    public interface AdBannerDelegate {
        void adBannerDidLoad();
        void adBannerDidError();
    }

    protected Context context;
    protected AdBannerDelegate delegate;

    public AdBanner(Context context, AdBannerDelegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    public abstract AdBannerType getType();
    public abstract AdBannerState getState();
    public abstract View getView();
    public abstract int getViewWidth();
    public abstract int getViewHeight();

    public abstract void show();
    public abstract void pause();
    public abstract void resume();
    public abstract void destroy();
}

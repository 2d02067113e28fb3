/*
 * Hosts a MediaWebView that opens a start page and hands detected media to the host activity's
 * media detector dialog, then takes URL loads and back navigation from outside. onCreateView must
 * run first, because loadUrl and goBack use the view and handler it creates.
 */
package com.brinerix.avdownloader.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.brinerix.avdownloader.MainActivity;
import com.brinerix.avdownloader.R;
import com.brinerix.avdownloader.common.Config;
import com.draberel.media_webbrowser.MediaWebView;

public class WebBrowserFragment extends Fragment {

	private Activity activity;
	private MediaWebView webBrowser;
	private Handler uiHandler;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		
		// The Handler binds to the thread running onCreateView, so posted work runs there and
		// loadUrl can be called from other threads.
		uiHandler = new Handler();

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_webbrowser, container, false);

		webBrowser = (MediaWebView)rootView.findViewById(R.id.webbrowser);
		// The cast requires the host activity to be a MainActivity.
		webBrowser.setDelegate(((MainActivity)activity).getMediaDetectorDialog());
		webBrowser.loadUrl(Config.WEBBROWSER_START_URL);

		return rootView;
	}

	public void loadUrl(final String url){
		// Empty or invalid URLs are dropped silently, and a null url throws here.
		if(!url.isEmpty() && URLUtil.isValidUrl(url))
		{			
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					webBrowser.loadUrl(url);
				}
			});
		}
	}
	
	public boolean goBack(){
		// False means the view had no history, so nothing was consumed.
		boolean result = false;
		if (webBrowser.canGoBack()) {
			webBrowser.goBack();
			result = true;
		}		
		return result;
	}

}

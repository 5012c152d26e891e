package com.seldato.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Shows one web page (forgot password, credits, report a problem, an ad's link) inside the general
 * host; on the credits page text selection is off.
 */
public class WebViewFragment extends SherlockFragment {

	public boolean isUserSelectionEnable = true;

	private String mUrl;

	public void setUrl(String url) {
		mUrl = url;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mUrl = savedInstanceState.getString("url");
			isUserSelectionEnable = savedInstanceState.getBoolean("isUserSelectionEnable", true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		if (!isUserSelectionEnable) {
			webView.setLongClickable(false);
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		}
		if (mUrl != null) {
			webView.loadUrl(mUrl);
		}
		return webView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", mUrl);
		outState.putBoolean("isUserSelectionEnable", isUserSelectionEnable);
	}
}

/*
 * Stand-in for the Sina Weibo SDK's web sign-in dialog (not served by any registry): shows the
 * authorisation page in a WebView and, when the page redirects to the app's redirect URL, hands its
 * parameters (code, or error) to the WeiboAuthListener. Closing the dialog cancels.
 */
package com.sina.weibo.sdk.auth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboAuthDialog extends Dialog {
    private final String authorizeUrl;
    private final String redirectUrl;
    private final WeiboAuthListener listener;

    public WeiboAuthDialog(Context context, String authorizeUrl, String redirectUrl, WeiboAuthListener listener) {
        super(context);
        this.authorizeUrl = authorizeUrl;
        this.redirectUrl = redirectUrl;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(redirectUrl))
                    return false;
                setOnCancelListener(null);
                dismiss();
                finish(Uri.parse(url));
                return true;
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
        setContentView(webView);
        webView.loadUrl(authorizeUrl);
    }

    private void finish(Uri redirect) {
        Bundle values = new Bundle();
        for (String name : redirect.getQueryParameterNames())
            values.putString(name, redirect.getQueryParameter(name));
        String error = values.getString("error");
        if (error == null)
            listener.onComplete(values);
        else if (error.equals("access_denied") || "21330".equals(values.getString("error_code")))
            listener.onCancel();
        else
            listener.onWeiboException(new WeiboException(error + ": " + values.getString("error_description")));
    }
}

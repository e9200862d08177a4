package com.mibetor.uploader;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mibetor.uploader.properties.Settings;

/** Shows the account page of the signed-in user. */
public final class UserInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        // Links stay inside this screen instead of opening the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The page comes from the account URL stored in the settings, and it is loaded only after
        // the view is the content.
        webView.loadUrl(new Settings(this).getSettingsUrl());

        // The list screen restores its settings when this screen closes.
        setResult(Activity.RESULT_OK);
    }
}

/*
 * Opens the address passed in the WEBSITE_KEY extra in a WebView on the app's themed background,
 * with a shadowed back button that closes the activity.
 */
package com.dalvetec.infinitestudio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.ui.ShadowImageView;
import com.dalvetec.infinitestudio.ui.ThemeManager;
import com.dalvetec.infinitestudio.ui.UIManager;

public class ActivityWeb extends FragmentActivity {

    public static final String WEBSITE_KEY = "WEBSITE_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        ThemeManager.init(this);

        setContentView(R.layout.activity_web_view);

        final ShadowImageView b = (ShadowImageView) findViewById(R.id.back);
        b.setShadow(true);
        UIManager.setPressAction(b);
        b.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        findViewById(R.id.background).setBackgroundColor(ThemeManager.getBackgroundColor());

        Intent intent = getIntent();
        String websiteUrl = intent.getStringExtra(WEBSITE_KEY);

        final WebView webView = (WebView) findViewById(R.id.web_view);

        // Passing true also deletes the disk-cached files, so each visit loads the page from the
        // network again.
        webView.clearCache(true);
        // Overview mode with a wide viewport zooms out so a desktop-width page fits the screen
        // width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Forces a redraw once the page has finished loading.
                webView.invalidate();
            }
        });
        webView.loadUrl(websiteUrl);
    }

}

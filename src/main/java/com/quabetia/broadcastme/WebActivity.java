/*
 * Shows a page in a WebView with JavaScript enabled, taking the URL from the intent extra "url". A
 * progress bar follows page loading and hides at 100 percent. When a navigation URL contains a
 * marker, the full URL is handed to StreamerActivity and this screen closes. A button opens the
 * same starting URL in an external browser.
 */
package com.quabetia.broadcastme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quabetia.broadcastme.main.streaming.StreamerActivity;

public class WebActivity extends AppCompatActivity {

    @BindView(R.id.web_view)
    WebView mWebView;

    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;

    /**
     * Stays null when the intent carries no extras.
     */
    private String url;


    /**
     * Called once from onCreate, so returning to the screen keeps the page where it was.
     */
    private void loadPage(String url) {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBar.setProgress(progress);
                // The bar is hidden only at exactly 100, and nothing here shows it again on later
                // loads.
                if (progress == 100) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // When the redirect URL contains this marker, the full URL is passed to the
                // streamer and this screen closes without loading it; other URLs go through the
                // default handling.
                if (url.contains("com.twitchauth.apps.YOUR_TWITCH_CLIENT_ID")) {
                    Intent startStreaming = new Intent(WebActivity.this, StreamerActivity.class);
                    startStreaming.putExtra("url", url);
                    startActivity(startStreaming);

                    finish();
                    // Returning true keeps the WebView from loading the marked URL.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ButterKnife.bind(this);


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
        }

        loadPage(url);
    }


    @OnClick(R.id.open_browser_button)
    public void openBrowser() {
        // Opens the URL from the intent, not the page the WebView currently shows.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}

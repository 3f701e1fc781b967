/*
 * Walks the info menu that opens from the streamer's controls and the pages it starts. The arrow
 * button and then the help button show the fragment tagged "info". There, get-in-touch must start
 * a chooser around a send-mail intent, and each of four links must start WebActivity with its page
 * in the "url" extra. The last page intent then builds a real WebActivity, which is checked for
 * the page it loads, its progress bar, the open-in-browser button and keeping the page across a
 * pause and resume.
 */
package com.quabetia.broadcastme;

import static com.quabetia.broadcastme.Screens.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.quabetia.broadcastme.main.streaming.StreamerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The info menu (InfoFragment) opened from the streamer's controls, and the pages it opens in
 * WebActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    @Test
    public void getInTouchMailsAndThePagesOpenInWebActivityWhichLoadsAndOpensTheBrowser() {
        StreamerActivity activity = Screens.openStreamer();
        click(activity.findViewById(R.id.arrow_button));
        click(activity.findViewById(R.id.help_button));
        View info = activity.getFragmentManager().findFragmentByTag("info").getView();

        click(info.findViewById(R.id.get_in_touch));
        // getNextStartedActivity takes the started intents one at a time, so each click is checked
        // against its own intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"contact@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The views and addresses are paired by index.
        int[] links = {R.id.faq, R.id.quabetia_streaming_tools, R.id.terms_and_conditions, R.id.privacy_policy};
        String[] urls = {"https://broadcast.example/faq", "https://broadcast.example/tools",
                "https://broadcast.example/terms", "https://broadcast.example/privacy"};
        // After the loop, page holds the intent from the last link, which the WebActivity below is
        // built from.
        Intent page = null;
        for (int i = 0; i < links.length; i++) {
            click(info.findViewById(links[i]));
            page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("url"));
        }

        // setup takes the activity through create, start and resume, so the page is already
        // loading when checked.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, page).setup();
        WebActivity web = controller.get();
        WebView webView = web.findViewById(R.id.web_view);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("https://broadcast.example/privacy", shadowWebView.getLastLoadedUrl());
        View progress = web.findViewById(R.id.progressBar);
        // The bar stays visible at 60 percent progress and is hidden at 100.
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        click(web.findViewById(R.id.open_browser_button));
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://broadcast.example/privacy"), browser.getData());
        // This stands in for a link followed inside the page.
        webView.loadUrl("https://broadcast.example/privacy#cookies"); // a link followed on the page
        // The pause and resume must not load the starting page again, so the last loaded page is
        // still the followed one.
        controller.pause().resume(); // back from the browser, the page is where it was
        assertEquals("https://broadcast.example/privacy#cookies", shadowWebView.getLastLoadedUrl());
    }
}

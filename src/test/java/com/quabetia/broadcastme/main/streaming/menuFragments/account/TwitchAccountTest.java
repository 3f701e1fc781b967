package com.quabetia.broadcastme.main.streaming.menuFragments.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.WebActivity;
import com.quabetia.broadcastme.controlls.PlayerControllersFragment;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;
import com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch.AccountFragmentView;
import com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch.TwitchResponseContent;
import com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch.UserPresenterImplementation;
import com.quabetia.broadcastme.network.ApiService;
import com.quabetia.broadcastme.network.RetrofitException;
import com.quabetia.broadcastme.util.PersistedPreferences;
import com.quabetia.twitch.TwitchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/**
 * The Twitch account job, against the Twitch stand-in: sign-in through WebActivity, the user
 * lookup, streaming to Twitch; then a foreign state, failed lookups and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwitchAccountTest.ShadowRxPlatform.class)
public class TwitchAccountTest {

    /**
     * RxJava asks the system class loader for android.os.Build; there it finds android-all
     * uninstrumented, which cannot initialise. The sandbox's Build answers instead, as on a device.
     */
    @Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
    public static class ShadowRxPlatform {
        @Implementation
        protected static int resolveAndroidApiVersion() {
            return Build.VERSION.SDK_INT;
        }
    }

    private static final String EMAIL = "streamer@example.com";
    private static final String KEY = "live_123_abc";
    private TwitchServer twitch;

    @Before
    public void setUp() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        twitch = TwitchServer.start(new TwitchServer.Account(1, "Streamer", EMAIL, KEY));
    }

    @After
    public void tearDown() {
        twitch.stop();
        // ButterKnife takes clicks again only once its posted re-enable has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StreamerActivity streamer(Intent intent) {
        return Robolectric.buildActivity(StreamerActivity.class, intent).setup().get();
    }

    private static View openAccount(StreamerActivity streamer) {
        PlayerControllersFragment controls = (PlayerControllersFragment) streamer.getFragmentManager().findFragmentById(R.id.controlls);
        controls.setArrowButton();
        controls.getAccountSettingsButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return streamer.getFragmentManager().findFragmentByTag("account").getView();
    }

    private static String stored(String key) {
        return PersistedPreferences.getInstance().getStringValue(RuntimeEnvironment.getApplication(), key, null);
    }

    /**
     * Lookups answer on the main looper from the io thread: runs the looper until done, up to 10 s.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void signInLooksUpUserAndStreamsToTwitch() throws Exception {
        StreamerActivity streamer = streamer(null);
        openAccount(streamer).findViewById(R.id.twitch_log_in_text).performClick();
        WebActivity page = Robolectric.buildActivity(WebActivity.class, shadowOf(streamer).getNextStartedActivity()).setup().get();

        // The browser's part: open the authorize page and hand its redirect to the WebView's client.
        WebView webView = page.findViewById(R.id.web_view);
        HttpsURLConnection browser = (HttpsURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        browser.setInstanceFollowRedirects(false);
        assertEquals(302, browser.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, browser.getHeaderField("Location"));
        assertTrue(page.isFinishing());

        StreamerActivity back = streamer(shadowOf(page).getNextStartedActivity());
        await(() -> KEY.equals(stored("twitch_stream_key")));
        TextView twitchName = back.getFragmentManager().findFragmentByTag("account").getView().findViewById(R.id.twitch_username_value);
        assertEquals(EMAIL, twitchName.getText().toString());

        back.findViewById(R.id.settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        back.getFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.stream_to_twitch_close).performClick();
        assertEquals("rtmp://live.twitch.tv/app/" + KEY, stored("twitch_rtmp_url"));
    }

    @Test
    public void redirectWithAnotherStateKeepsNoToken() {
        PersistedPreferences.getInstance().persistString(RuntimeEnvironment.getApplication(), "twitch_state", "MINE");
        streamer(new Intent().putExtra("url",
                "http://redirect.example/com.twitchauth.apps.YOUR_TWITCH_CLIENT_ID?access_token=t&scope=channel_read&state=OTHER"));
        assertNull(stored("twitch_access_token"));
    }

    @Test
    public void lookupFailsAsHttpErrorForUnknownTokenAndNetworkErrorWithoutServer() throws Exception {
        final List<String> errors = new ArrayList<>();
        new UserPresenterImplementation(new AccountFragmentView() {
            @Override
            public void showTwitchError(String e) {
                errors.add(e);
            }

            @Override
            public void setTwitchUserDetails(TwitchResponseContent details) {
                fail("details for an unknown token");
            }
        }).getUserDetails("unknown");
        await(() -> errors.size() == 1);
        assertEquals("401 Unauthorized", errors.get(0)); // the status line: the body has no "a"

        assertEquals(RetrofitException.Kind.HTTP, lookUpError("unknown").getKind());
        twitch.stop();
        assertEquals(RetrofitException.Kind.NETWORK, lookUpError("unknown").getKind());
    }

    private static RetrofitException lookUpError(String token) {
        try {
            ApiService.Factory.create().getUserChannel("YOUR_TWITCH_CLIENT_ID", "OAuth " + token).toBlocking().first();
        } catch (RetrofitException e) {
            return e;
        }
        throw new AssertionError("the lookup did not fail");
    }

    @Test
    public void signOutClearsTwitchData() {
        Context app = RuntimeEnvironment.getApplication();
        PersistedPreferences.getInstance().persistString(app, "twitch_access_token", "token");
        PersistedPreferences.getInstance().persistString(app, "twitch_email", EMAIL);
        PersistedPreferences.getInstance().persistString(app, "twitch_rtmp_url", "rtmp://live.twitch.tv/app/" + KEY);
        PersistedPreferences.getInstance().persistBoolean(app, "stream_to_twitch", true);
        View account = openAccount(streamer(null));

        account.findViewById(R.id.twitch_username_value).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.log_out_button).performClick();
        for (String key : app.getSharedPreferences("broadcastme_prefs", Context.MODE_PRIVATE).getAll().keySet()) {
            assertFalse(key, key.contains("twitch"));
        }
        assertEquals(View.VISIBLE, account.findViewById(R.id.twitch_log_in_text).getVisibility());
    }
}

package com.quabetia.broadcastme;

import static com.quabetia.broadcastme.Screens.click;
import static com.quabetia.broadcastme.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.quabetia.android.handlers.RtmpHandler;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;
import com.quabetia.broadcastme.util.PersistedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The streamer screen's controls (PlayerControllersFragment in StreamerActivity).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // windows count as visible, so the chronometer ticks
public class StreamerControlsTest {

    private static final PersistedPreferences PREFS = PersistedPreferences.getInstance();

    @Test
    public void arrowOpensSecondaryControlsCloseAndBackReturnAndBackAgainQuits() {
        StreamerActivity activity = Screens.openStreamer();
        View start = activity.findViewById(R.id.start_streaming);
        View primary = activity.findViewById(R.id.primary_controls);
        View secondary = activity.findViewById(R.id.secondary_controls);
        click(activity.findViewById(R.id.arrow_button));
        assertEquals(View.VISIBLE, secondary.getVisibility());
        assertEquals(View.GONE, primary.getVisibility());
        assertFalse(start.isEnabled());
        click(activity.findViewById(R.id.close_button));
        assertEquals(View.VISIBLE, primary.getVisibility());
        assertTrue(start.isEnabled());
        click(activity.findViewById(R.id.arrow_button));
        activity.onBackPressed();
        assertEquals(View.VISIBLE, primary.getVisibility());
        assertEquals(View.INVISIBLE, secondary.getVisibility());
        assertTrue(start.isEnabled());

        // Signed in, quitting keeps the settings; signed out, it clears them.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("quit@mail.example", "secret1");
        PREFS.persistString(activity, "url", "rtmp://host.example/live/a");
        quit(activity);
        assertEquals("rtmp://host.example/live/a", PREFS.getStringValue(activity, "url", null));
        FirebaseAuth.getInstance().signOut();
        StreamerActivity again = Screens.openStreamer();
        quit(again);
        assertNull(PREFS.getStringValue(again, "url", null));
    }

    private static void quit(Activity activity) {
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog.findViewById(R.id.yes_button));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startStopTogglesTheButtonAndChronometerAndTheLiveStatusCopiesThePlaybackLink() {
        PREFS.persistString(RuntimeEnvironment.getApplication(), "device_id", "dev1");
        StreamerActivity activity = Screens.openStreamer();
        activity.streamToTwitch(); // Twitch on and off again, as the settings do
        activity.disableStreamToTwitch();
        View start = activity.findViewById(R.id.start_streaming);
        TextView chronometer = activity.findViewById(R.id.chronometer);
        click(start);
        assertEquals(0, start.getTag());
        assertSame(drawable(activity, R.drawable.stop_rec), start.getBackground().getConstantState());
        // Publishing itself ends at the licence check.
        assertEquals("License not valid!Please check your license!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", chronometer.getText().toString());

        // The SDK's handler reports the connection, as the publisher does once a server takes it.
        RtmpHandler rtmp = new RtmpHandler(activity);
        rtmp.notifyRtmpConnecting("Connecting");
        rtmp.notifyRtmpConnected("Connected");
        idle();
        TextView status = activity.findViewById(R.id.status_text_view);
        assertEquals("Watch it here: https://play.broadcast.example/live/dev1", status.getText().toString());
        click(status);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("https://play.broadcast.example/live/dev1", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals("Link has been copied to clipboard", ShadowToast.getTextOfLatestToast());

        click(start);
        assertEquals(1, start.getTag());
        assertSame(drawable(activity, R.drawable.start_rec), start.getBackground().getConstantState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("00:00", chronometer.getText().toString());
    }

    @Test
    public void stopEndsTheRecordingEvenWhenLocalSavingWasTurnedOffMeanwhile() {
        PREFS.persistBoolean(RuntimeEnvironment.getApplication(), "save_locally", true);
        StreamerActivity activity = Screens.openStreamer();
        click(activity.findViewById(R.id.start_streaming));
        new RtmpHandler(activity).notifyRtmpConnected("Connected");
        idle();
        activity.disableVideoLocally(); // as the settings' check does
        click(activity.findViewById(R.id.start_streaming));
        TextView status = activity.findViewById(R.id.status_text_view);
        assertTrue(status.getText().toString().startsWith("Status :MP4 file saved: "));
    }

    private static Object drawable(Activity activity, int id) {
        return activity.getResources().getDrawable(id, null).getConstantState();
    }
}

package com.quabetia.broadcastme;

import static com.quabetia.broadcastme.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quabetia.broadcastme.main.streaming.StreamerActivity;
import com.quabetia.broadcastme.util.PersistedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The settings menu (SettingsFragment) opened from the streamer's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final PersistedPreferences PREFS = PersistedPreferences.getInstance();
    private StreamerActivity activity;

    @Before
    public void openStreamer() {
        activity = Screens.openStreamer();
    }

    private View openSettings() {
        click(activity.findViewById(R.id.arrow_button));
        click(activity.findViewById(R.id.settings_button));
        return activity.getFragmentManager().findFragmentByTag("settings").getView();
    }

    private String url() {
        return PREFS.getStringValue(activity, "url", null);
    }

    private static void type(int id, String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    private static void press(int id) {
        click(ShadowDialog.getLatestDialog().findViewById(id));
    }

    @Test
    public void urlDialogTakesOnlyRtmpUrlsAndCredentialsGoIntoTheUrlAndOut() {
        View settings = openSettings();
        click(settings.findViewById(R.id.edit_url));
        type(R.id.url_edi_text, "http://host.example/live/key");
        press(R.id.dialog_ok_button);
        assertEquals("Please enter a valid Url!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(R.id.url_edi_text, "rtmp://host.example/live/key");
        press(R.id.dialog_ok_button);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("rtmp://host.example/live/key", url());
        assertEquals("rtmp://host.example/live/key", text(settings, R.id.server_url_value));

        click(settings.findViewById(R.id.use_server_auth_close));
        press(R.id.yes_button);
        assertEquals("Fields must not be empty", ShadowToast.getTextOfLatestToast());
        type(R.id.username_edit_text, "ann");
        type(R.id.password_edit_text, "se$cret\\");
        press(R.id.yes_button);
        assertEquals("rtmp://ann:se$cret\\@host.example/live/key", url());
        assertTrue(PREFS.getBooleanValue(activity, "use_server_auth", false));

        click(settings.findViewById(R.id.use_server_auth_check));
        assertEquals("rtmp://host.example/live/key", url());
        assertFalse(PREFS.getBooleanValue(activity, "use_server_auth", true));
    }

    @Test
    public void bitrateFrom500To4000IsTakenAndOthersRefused() {
        EditText bitrate = openSettings().findViewById(R.id.bitrate_edit_text);
        bitrate.setText("4000");
        bitrate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(4000, PREFS.getIntegerValue(activity, "bitrate", 0));
        bitrate.setText("4001");
        bitrate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Value not supported! Must be between 500 and 4000!", ShadowToast.getTextOfLatestToast());
        assertEquals(4000, PREFS.getIntegerValue(activity, "bitrate", 0));
        for (String notAnInt : new String[]{"", "99999999999"}) {
            bitrate.setText(notAnInt);
            bitrate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertEquals(4000, PREFS.getIntegerValue(activity, "bitrate", 0));
        }
    }

    @Test
    public void resolutionDialogsListTheStoredSetsByWidthAndApplyTheChoice() {
        PREFS.persistStringSet(activity, "resolution_set", new HashSet<>(Arrays.asList("720x1280", "240x320", "480x640")));
        PREFS.persistStringSet(activity, "resolution_landscape_set", new HashSet<>(Arrays.asList("1280x720", "1920x1080", "640x480")));
        View settings = openSettings();
        click(settings.findViewById(R.id.resolution_text));
        assertEquals(Arrays.asList("240x320", "480x640", "720x1280"), choose(1));
        assertEquals("480x640", PREFS.getStringValue(activity, "last_resolution", null));
        assertEquals("480x640", text(settings, R.id.resolution_text));

        click(settings.findViewById(R.id.resolution_landscape_text));
        assertEquals(Arrays.asList("640x480", "1280x720", "1920x1080"), choose(2));
        assertEquals("1920x1080", PREFS.getStringValue(activity, "last_landscape_resolution", null));
        assertEquals("1920x1080", text(settings, R.id.resolution_landscape_text));
    }

    /** Picks an entry of the shown resolution dialog and returns the entries it listed. */
    private static List<String> choose(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.resolution_list_view);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add((String) list.getItemAtPosition(i));
        }
        list.performItemClick(null, position, position);
        assertFalse(dialog.isShowing());
        return shown;
    }

    @Test
    public void saveLocallyTurnsOffAndOnAndTwitchIsGreyedOutWithoutAToken() {
        View settings = openSettings();
        View check = settings.findViewById(R.id.save_video_locally_check);
        View close = settings.findViewById(R.id.save_video_locally_close);
        click(check);
        assertFalse(PREFS.getBooleanValue(activity, "save_locally", true));
        assertEquals(View.GONE, check.getVisibility());
        click(close);
        assertTrue(PREFS.getBooleanValue(activity, "save_locally", false));
        assertEquals(View.GONE, close.getVisibility());

        assertFalse(settings.findViewById(R.id.stream_to_twitch_close).isClickable());
        assertEquals(View.GONE, settings.findViewById(R.id.stream_to_twitch_check).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.grayEditText, null),
                ((TextView) settings.findViewById(R.id.stream_to_twitch)).getCurrentTextColor());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

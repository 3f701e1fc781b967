/*
 * Runs the local MP4 recording path under Robolectric. An Encoder with fake camera and codec
 * entries feeds the RecordController, and frames are pushed before the start, while recording,
 * while paused and after the resume. The test then checks that the file holds only the bytes sent
 * while recording and not paused. The test instance is also the record listener: each callback
 * appends a short word to events, so one list comparison checks both the order and the content of
 * the callbacks. A second test covers a start into a folder that does not exist.
 */
package com.quabetia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.quabetia.android.handlers.EncoderHandler;
import com.quabetia.android.handlers.RecordHandler;
import com.quabetia.broadcastme.util.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Local MP4 recording: the encoder feeds the controller as the engine joins them. */
@RunWith(RobolectricTestRunner.class)
public class RecordControllerTest implements RecordHandler.RecordListener, Encoder.Listener {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own controller and empty
     * event list; the RecordHandler is given this object, so its callbacks land in events.
     */
    final RecordController controller = new RecordController(new RecordHandler(this));

    public void onRecordPause() {
        events.add("pause");
    }

    public void onRecordResume() {
        events.add("resume");
    }

    public void onRecordStarted(String path) {
        events.add("started " + path);
    }

    public void onRecordFinished(String path) {
        events.add("finished " + path);
    }

    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        events.add("illegal");
    }

    public void onRecordIOException(IOException e) {
        events.add("io");
    }

    /**
     * With the next method, this tells the encoder, once setListener hands it this object, that
     * the session records and does not stream.
     */
    public boolean isStreaming() {
        return false;
    }

    public boolean isRecording() {
        return true;
    }

    @Test
    public void recordingKeepsTheSamplesOutsideThePauseAndMovesToPublic() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        EncoderTest.addCodec("c2.vendor.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        EncoderTest.addCodec("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        Encoder encoder = new Encoder(new EncoderHandler(null), context);
        encoder.setUseDefaultCamera(true);
        encoder.setEncodingOrientation(2);
        encoder.setListener(this); // recording, not streaming
        encoder.setRecordController(controller);
        // A 4x2 frame in the camera's layout is 4*2 luma bytes plus 4*2/2 chroma bytes, which is
        // 12, the size of every video frame sent below.
        encoder.setPreviewResolution(4, 2);
        encoder.setOutputResolution(4, 2);
        encoder.setEncoderResolution(4, 2);
        assertTrue(encoder.start());
        // These frames arrive before startRecord, so the expected file must not contain the 1s or
        // the 'a's.
        encoder.sendVideoFrames(EncoderTest.filled(12, 1));
        encoder.sendAudioFrames(EncoderTest.filled(8, 'a'), 8, null);
        String path = new File(folder.getRoot(), "rec.mp4").getPath();
        assertTrue(controller.startRecord(new File(path)));
        encoder.sendVideoFrames(EncoderTest.filled(12, 2));
        encoder.sendAudioFrames(EncoderTest.filled(8, 'b'), 8, null);
        controller.pauseRecord();
        encoder.sendVideoFrames(EncoderTest.filled(12, 3));
        encoder.sendAudioFrames(EncoderTest.filled(8, 'c'), 8, null);
        controller.resumeRecord();
        encoder.sendVideoFrames(EncoderTest.filled(12, 4));
        controller.stopRecord();
        encoder.stop();
        // The listener events are compared only after the main looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("started " + path, "pause", "resume", "finished " + path),
                events);
        // With the fake codecs the file is the frame bytes in send order: 12 bytes of 2, 8 of 'b',
        // then 12 of 4, 32 bytes in all. The paused 3s and 'c's are left out, and no audio follows
        // the resume because none was sent.
        byte[] recorded = EncoderTest.concat(EncoderTest.filled(12, 2), EncoderTest.filled(8, 'b'),
                EncoderTest.filled(12, 4));
        assertArrayEquals(recorded, Files.readAllBytes(new File(path).toPath()));

        // Robolectric's resolver numbers inserted rows from 1.
        Uri item = ContentUris.withAppendedId(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1);
        ByteArrayOutputStream moved = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(item, moved);
        // The move returns the Uri of the inserted row, and the bytes it writes are captured by
        // the output stream registered for that Uri.
        assertEquals(item, Util.moveRecordingToPublic(context, path));
        assertArrayEquals(recorded, moved.toByteArray());
        // The private copy is gone after the move.
        assertFalse(new File(path).exists());
    }

    @Test
    public void startToAFolderThatCannotBeWrittenReportsTheIoError() {
        // The missing subfolder is never created, so the start fails and only "io" is reported,
        // with no "started" event.
        assertFalse(controller.startRecord(new File(folder.getRoot(), "missing/rec.mp4")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("io"), events);
    }
}

package com.quabetia.broadcastme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.quabetia.broadcastme.main.intro.TutorialActivity;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;
import com.quabetia.broadcastme.util.PersistedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The launch job: App, then the launcher activity from the manifest, as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Before
    public void resetDexter() {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    }

    private ActivityController<? extends Activity> launch() {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(activityClass(main), main).setup();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstRunOpensTutorialThenLaterRunReachesStreamer() throws Exception {
        assertTrue(App.getInstance() != null);
        Activity splash = launch().get();
        Intent tutorial = shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        saveScreenshot(splash.getWindow().getDecorView(), new File("target/first-screen.png"));

        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<? extends Activity> later = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent dexter = shadowOf(later.get()).getNextStartedActivity();
        later.pause(); // under the permission dialog, and back once it is answered
        Robolectric.buildActivity(DexterActivity.class, dexter).create();
        later.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(later.get()).getNextStartedActivity();
        assertEquals(StreamerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(later.get().isFinishing());
        later.pause().stop(); // as Android does once the streamer covers it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(later.get()).getNextStartedActivity());
    }

    @Test
    public void splashStopsAskingOnceAPermissionIsRefusedForGood() {
        PersistedPreferences.getInstance().persistBoolean(RuntimeEnvironment.getApplication(), "first_time", false);
        Activity splash = launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screens.refuse(shadowOf(splash).getNextStartedActivity());
        assertEquals("Please allow all the permissions in order for BroadcastMe to function correctly!",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    private static void saveScreenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

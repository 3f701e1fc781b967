package com.quabetia.broadcastme;

import static com.quabetia.broadcastme.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.quabetia.broadcastme.main.register.LoginRegisterActivity;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * "Skip this" on the sign-in screen: the permissions, then the streamer.
 */
@RunWith(RobolectricTestRunner.class)
public class SkipSignInTest {

    @Before
    public void resetDexter() {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    }

    @Test
    public void skipAsksForPermissionsAgainAfterARefusalThenOpensTheStreamer() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) { // refused this time, not for good
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        ActivityController<LoginRegisterActivity> controller = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        LoginRegisterActivity login = controller.get();
        skip(login, app);
        Screens.refuse(dexter(app));
        assertEquals("Please allow all the permissions in order for BroadcastMe to function correctly!",
                ShadowToast.getTextOfLatestToast());

        Intent again = dexter(app);
        app.grantPermissions(permissions);
        Robolectric.buildActivity(DexterActivity.class, again).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(StreamerActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        controller.pause().stop(); // as Android does once the streamer covers it
    }

    @Test
    public void skipStopsAskingOnceAPermissionIsRefusedForGood() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        skip(Robolectric.buildActivity(LoginRegisterActivity.class).setup().get(), app);
        Screens.refuse(dexter(app));
        assertEquals("Please allow all the permissions in order for BroadcastMe to function correctly!",
                ShadowToast.getTextOfLatestToast());
        assertNull(app.getNextStartedActivity());
    }

    private static void skip(LoginRegisterActivity login, ShadowApplication app) {
        app.clearNextStartedActivities(); // the tutorial, shown on the first run
        click(login.findViewById(R.id.skip_this));
    }

    private static Intent dexter(ShadowApplication app) {
        Intent intent = app.getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}

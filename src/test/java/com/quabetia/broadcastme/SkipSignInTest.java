package com.quabetia.broadcastme;

import static com.quabetia.broadcastme.Screens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.quabetia.broadcastme.main.register.LoginRegisterActivity;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/**
 * "Skip this" on the sign-in screen: the permissions, then the streamer.
 */
@RunWith(RobolectricTestRunner.class)
public class SkipSignInTest {

    @Test
    public void skipAsksForPermissionsAgainAfterARefusalThenOpensTheStreamer() {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<LoginRegisterActivity> controller = Robolectric.buildActivity(LoginRegisterActivity.class).setup();
        LoginRegisterActivity login = controller.get();
        app.clearNextStartedActivities(); // the tutorial, shown on the first run
        click(login.findViewById(R.id.skip_this));

        DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, dexter(app)).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        Screens.idle();
        assertEquals("Please allow all the permissions in order for BroadcastMe to function correctly!",
                ShadowToast.getTextOfLatestToast());

        Intent again = dexter(app);
        app.grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(DexterActivity.class, again).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(StreamerActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        controller.pause().stop(); // as Android does once the streamer covers it
    }

    private static Intent dexter(ShadowApplication app) {
        Intent intent = app.getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}

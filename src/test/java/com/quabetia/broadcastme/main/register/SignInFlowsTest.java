package com.quabetia.broadcastme.main.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.karumi.dexter.Dexter;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.main.register.fragments.ForgotPasswordFragment;
import com.quabetia.broadcastme.main.register.fragments.LogInFragment;
import com.quabetia.broadcastme.main.register.fragments.ResetPasswordFragment;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;
import com.quabetia.broadcastme.util.PersistedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sign in, register, forgot and reset password on LoginRegisterActivity, and sign-out from the
 * streamer's account menu, against the in-memory Firebase Auth stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInFlowsTest {

    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final String email = "user" + System.nanoTime() + "@example.com";

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        auth.signOut();
        PersistedPreferences.getInstance().persistBoolean(RuntimeEnvironment.getApplication(), "first_time", false);
    }

    @After
    public void stopActivities() {
        // Stopping removes each activity's listener from the shared FirebaseAuth.
        for (ActivityController<?> controller : started) {
            controller.pause().stop();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    private LoginRegisterActivity open() {
        return start(LoginRegisterActivity.class, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static Class<?> screen(LoginRegisterActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content).getClass();
    }

    private static boolean marked(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor() == activity.getColor(R.color.errorRed);
    }

    private static void assertOpened(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    private static void signIn(LoginRegisterActivity activity, String email, String password, int button) {
        type(activity, R.id.email_edit_text, email);
        type(activity, R.id.password_edit_text, password);
        click(activity, button);
    }

    private static Intent lastResetLink() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        Matcher link = Pattern.compile("https://\\S+").matcher(logs.get(logs.size() - 1).msg);
        assertTrue(link.find());
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link.group()));
    }

    @Test
    public void registerThenSignInReachesStreamer() {
        LoginRegisterActivity register = open();
        signIn(register, email, "secret1", R.id.register_button);
        assertOpened(register, StreamerActivity.class);
        assertTrue(register.isFinishing());

        auth.signOut();
        LoginRegisterActivity logIn = open();
        signIn(logIn, email, "secret1", R.id.login_button);
        assertOpened(logIn, StreamerActivity.class);
        assertEquals(email, auth.getCurrentUser().getEmail());
    }

    @Test
    public void forgotPasswordWritesResetLinkTheAppOpens() {
        auth.createUserWithEmailAndPassword(email, "secret1");
        auth.signOut();
        LoginRegisterActivity activity = open();
        type(activity, R.id.email_edit_text, email);
        click(activity, R.id.forgot_pass_layout);
        assertEquals(ForgotPasswordFragment.class, screen(activity));
        click(activity, R.id.reset_pass_button);

        assertEquals(LogInFragment.class, screen(activity));
        Intent link = lastResetLink();
        assertEquals(LoginRegisterActivity.class.getName(), activity.getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
    }

    /** The reset screen that the link of a new account opens, with "secret2" typed twice. */
    private LoginRegisterActivity openResetLinkWithNewPassword() {
        auth.createUserWithEmailAndPassword(email, "secret1");
        auth.signOut();
        auth.sendPasswordResetEmail(email);
        LoginRegisterActivity activity = start(LoginRegisterActivity.class, lastResetLink());
        assertEquals(ResetPasswordFragment.class, screen(activity));
        type(activity, R.id.new_pass_text, "secret2");
        type(activity, R.id.retype_new_pass_text, "secret2");
        return activity;
    }

    @Test
    public void resetLinkSetsNewPasswordThatSignsIn() {
        LoginRegisterActivity activity = openResetLinkWithNewPassword();
        click(activity, R.id.reset_pass_button);

        assertEquals(LogInFragment.class, screen(activity));
        signIn(activity, email, "secret2", R.id.login_button);
        assertOpened(activity, StreamerActivity.class);
    }

    @Test
    public void leavingTheResetScreenBeforeTheAnswerComesIsSafe() {
        LoginRegisterActivity activity = openResetLinkWithNewPassword();
        activity.findViewById(R.id.reset_pass_button).performClick(); // the answer is posted
        activity.getFragmentManager().popBackStackImmediate(); // Back, before the answer is run
        idle();
        assertEquals(LogInFragment.class, screen(activity));
    }

    @Test
    public void accountMenuShowsUserAndSignsOut() {
        auth.createUserWithEmailAndPassword(email, "secret1");
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StreamerActivity streamer = start(StreamerActivity.class, null);
        click(streamer, R.id.arrow_button);
        click(streamer, R.id.account_settings_button);

        TextView user = streamer.findViewById(R.id.username_value);
        assertEquals(email, user.getText().toString());
        click(streamer, R.id.username_value);
        ShadowDialog.getLatestDialog().findViewById(R.id.log_out_button).performClick();
        assertNull(auth.getCurrentUser());
        assertEquals(View.VISIBLE, streamer.findViewById(R.id.log_in_text).getVisibility());
    }

    @Test
    public void signInScreenRejectsEmptyMalformedAndWrongInput() {
        auth.createUserWithEmailAndPassword(email, "secret1");
        auth.signOut();
        LoginRegisterActivity activity = open();
        View invalid = activity.findViewById(R.id.invalid_credetials_text);

        signIn(activity, "", "", R.id.login_button);
        assertEquals("Email or password must not be empty", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, invalid.getVisibility());

        signIn(activity, "not-an-email", "secret1", R.id.register_button);
        assertEquals("Email provided is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, invalid.getVisibility());
        assertTrue(marked(activity, R.id.email_edit_text));

        signIn(activity, email, "wrong-password", R.id.login_button);
        assertEquals("The password is invalid.", ShadowToast.getTextOfLatestToast());
        assertTrue(marked(activity, R.id.password_edit_text));
        assertNull(auth.getCurrentUser());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void forgotAndResetScreensRejectEmptyUnknownMismatchedAndBadCode() {
        LoginRegisterActivity activity = open();
        click(activity, R.id.forgot_pass_layout);
        click(activity, R.id.reset_pass_button);
        assertTrue(marked(activity, R.id.email_edit_text));
        type(activity, R.id.email_edit_text, email);
        click(activity, R.id.reset_pass_button);
        assertEquals("There is no user record corresponding to this identifier.", ShadowToast.getTextOfLatestToast());
        assertEquals(ForgotPasswordFragment.class, screen(activity));

        activity.onNewIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://broadcastme.example/reset?mode=resetPassword&oobCode=bad")));
        idle();
        type(activity, R.id.new_pass_text, "secret2");
        type(activity, R.id.retype_new_pass_text, "secret3");
        click(activity, R.id.reset_pass_button);
        assertTrue(marked(activity, R.id.new_pass_text) && marked(activity, R.id.retype_new_pass_text));
        assertEquals(1, ShadowToast.shownToastCount());

        type(activity, R.id.retype_new_pass_text, "secret2");
        click(activity, R.id.reset_pass_button);
        assertEquals("The action code is invalid.", ShadowToast.getTextOfLatestToast());
        assertEquals(ResetPasswordFragment.class, screen(activity));
    }
}

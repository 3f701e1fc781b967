package com.quabetia.broadcastme;

import static com.quabetia.broadcastme.Screens.click;
import static com.quabetia.broadcastme.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;
import com.quabetia.broadcastme.main.SplashscreenActivity;
import com.quabetia.broadcastme.main.intro.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tutorial, opened by the splash screen on the first run.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void fourSlidesGrantedPermissionsMoveToTheSecondAndSkipAndDoneClose() {
        ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        ViewPager pager = tutorial.getPager();
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        Intent dexter = shadowOf(tutorial).getNextStartedActivity();
        Robolectric.buildActivity(DexterActivity.class, dexter).create();
        idle();
        assertEquals(1, pager.getCurrentItem());

        String[] titles = {"Welcome to BroadcastMe", "Go live", "Share your stream", "Make it yours"};
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            idle();
            ViewGroup slide = (ViewGroup) slide(pager, i);
            assertTrue(shadowOf(slide).innerText().contains(titles[i]));
            assertEquals(i == 3, slide.findViewById(R.id.done_tutorial) != null);
        }
        assertFalse(tutorial.isFinishing());
        click(slide(pager, 3).findViewById(R.id.done_tutorial));
        assertTrue(tutorial.isFinishing());

        TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        click(slide(again.getPager(), 0).findViewById(R.id.skip_tutorial));
        assertTrue(again.isFinishing());
    }

    private static View slide(ViewPager pager, int position) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }
}

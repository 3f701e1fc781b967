/*
 * Shows a four-page intro built from CustomSlide pages and asks for camera, microphone and storage
 * permissions as soon as it opens. If all three are granted, the pager jumps to the second page;
 * otherwise it stays on the first. The progress button is turned off, so the user leaves through a
 * page's own skip or done control, which finishes this activity.
 */
package com.quabetia.broadcastme.main.intro;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.quabetia.broadcastme.R;

import java.util.List;

public class TutorialActivity extends AppIntro {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add the tutorial slides
        addSlide(CustomSlide.newInstance(R.layout.intro_frag_1, 1));
        // Page order follows the order of these calls; the number passed is stored as the slide's
        // position.
        addSlide(CustomSlide.newInstance(R.layout.intro_frag_2, 2));
        addSlide(CustomSlide.newInstance(R.layout.intro_frag_3, 3));
        addSlide(CustomSlide.newInstance(R.layout.intro_frag_4, 4));

        setSeparatorColor(Color.TRANSPARENT);
        setProgressBarIndeterminateVisibility(false);
        setProgressButtonEnabled(false);
        requestStartupPermissions();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
        // These colours are applied again on every page change, after the parent has handled it,
        // so the arrow and skip button stay white and the indicator dots stay invisible.
        setNextArrowColor(Color.WHITE);
        setIndicatorColor(Color.TRANSPARENT, Color.TRANSPARENT);
        setColorSkipButton(Color.WHITE);
    }

    private void requestStartupPermissions() {
        Dexter.checkPermissions(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if(report.areAllPermissionsGranted()) {
                    // Index 1 is the second slide, so once all three permissions are granted, the
                    // first page is passed over.
                    getPager().setCurrentItem(1);
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continuing without a custom rationale lets the system permission dialog appear
                // at once.
                token.continuePermissionRequest();
            }
        }, Manifest.permission.CAMERA,
           Manifest.permission.RECORD_AUDIO,
           Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }
}

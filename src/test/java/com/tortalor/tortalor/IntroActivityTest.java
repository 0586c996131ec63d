/*
 * Launches IntroActivity and checks that its labels show the app name, and the version name with
 * the code in brackets.
 */
package com.tortalor.tortalor;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.tortalor.tortalor.activity.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void launcherShowsTitleAndVersion() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals("토탈로", ((TextView) intro.findViewById(R.id.text_title)).getText().toString());
        // 2.1 and 21 are the same version name and code that HelperUtilTest reads.
        assertEquals("버전 2.1(21)", ((TextView) intro.findViewById(R.id.text_version)).getText().toString());
    }
}

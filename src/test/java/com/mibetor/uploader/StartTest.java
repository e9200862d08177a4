/*
 * Checks that starting the list screen from the launcher intent, with no session set up by a link
 * and no sign-in performed in this test, sends the user straight on to the login screen.
 */
package com.mibetor.uploader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStandaloneStartOpensLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mibetor.uploader");
        Activity activity = Robolectric.buildActivity(UploadListActivity.class, launch).setup().get();

        // The login screen is expected as the first activity the list starts during setup, before
        // any user action.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}

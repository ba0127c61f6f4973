/*
 * Launches MainActivity once with default preferences and checks the first screen it shows. The
 * running application must be the MyApplication singleton, the fragment in R.id.frameLayout must
 * be the EULA fragment, and the heading must read the agreement title.
 */
package com.galsavo.authshield.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.license.EulaFragment;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchShowsTheEula() {
        // setup() runs the activity through create, start and resume, so the fragment transaction
        // made at creation has been applied before the lookups below.
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = c.get();
            assertTrue(activity.getApplication() instanceof MyApplication);
            assertTrue(MyApplication.getInstance() == activity.getApplication());
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
            assertTrue(shown instanceof EulaFragment);
            assertEquals("End User License Agreement", ((TextView) activity.findViewById(R.id.heading)).getText().toString());
        }
    }
}

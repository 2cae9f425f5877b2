/*
 * Checks the app's start without any web service: the package's launch intent resolves to the
 * sign-in activity, which runs under NeeVoApplication and shows its email, password and login
 * views.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.widgets.NeeVoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Job 1: the launcher the manifest names starts under NeeVoApplication and shows the sign-in form. */
    @Test
    public void launcherShowsSignInForm() throws Exception {
        // getLaunchIntentForPackage resolves the activity that the manifest marks as the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoggedOutActivity.class.getName(), launch.getComponent().getClassName());

        LoggedOutActivity activity = Robolectric.buildActivity(LoggedOutActivity.class, launch).setup().get();
        assertEquals(NeeVoApplication.class, activity.getApplication().getClass());
        // Each of the three form views must exist and be VISIBLE.
        for (int id : new int[]{R.id.email_text, R.id.password_text, R.id.button_login}) {
            View view = activity.findViewById(id);
            assertNotNull(view);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }
}

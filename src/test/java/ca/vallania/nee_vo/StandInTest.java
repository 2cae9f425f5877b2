package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import ca.vallania.nee_vo.services.HttpPostMan;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.standin.WebServiceStandIn;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.function.BooleanSupplier;

/** Runs the app's screens against the web service stand-in of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    public static final String EMAIL = "alex.martin@example.com", PASSWORD = "Propane-1";

    protected static WebServiceStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new WebServiceStandIn("target/standin.p12").start("127.0.0.1", "127.0.0.2");
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @Before
    public void resetStandIn() throws Exception {
        standIn.reset();
        WebProxy.setLoginQuery(null);
    }

    /** Lets the app's network threads answer, running what they post to the main looper. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the action, then lets each request it sends be answered and its callback run on the main looper. */
    public static void answered(Runnable action) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof HttpPostMan && !before.contains(thread)));
    }

    public static void waitForToast(int stringId) {
        String text = RuntimeEnvironment.getApplication().getString(stringId);
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The activity that the given one started next, checked to be of the given class. */
    public static Intent nextStarted(Activity from, Class<?> expected) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        return controller.setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The stand-in's live object with this id in the given list of its data, or null. */
    public static JSONObject find(String list, String id) throws Exception {
        JSONArray array = standIn.data().getJSONArray(list);
        for (int i = 0; i < array.length(); i++)
            if (array.getJSONObject(i).getString("Id").equals(id))
                return array.getJSONObject(i);
        return null;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Signs in through the sign-in form, as a user does, and gives the screen that opens next. */
    public static Intent signIn(LoggedOutActivity activity, String email, String password) {
        type(activity, R.id.email_text, email);
        type(activity, R.id.password_text, password);
        activity.findViewById(R.id.button_login).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static LoggedOutActivity startApp() {
        return launch(LoggedOutActivity.class, null);
    }
}

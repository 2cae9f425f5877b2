/*
 * Checks push handling end to end. A message fed to the messaging service reaches the foreground
 * unit list as a banner. A click on that banner signs in again and opens the named unit. A second
 * test checks that signing in sends the messaging token and the device language to the web
 * service.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import ca.vallania.nee_vo.services.fcm.NeeVoFirebaseMessagingService;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Locale;
import java.util.Map;

public class PushTest extends StandInTest {
    /**
     * Id of the action button inside the banner view, used both to wait for the banner and to
     * click it.
     */
    private static final int BUTTON = com.github.johnpersano.supertoasts.R.id.button;

    /** Job 22: message -> broadcast -> banner in the foreground screen -> click -> signed in again -> the unit opens. */
    @Test
    public void bannerClickOpensTheUnit() throws Exception {
        UnitListActivity list = AccountTest.signedIn(EMAIL, PASSWORD).get();
        // The service is built by Robolectric and called directly with a data map: message gives
        // the banner text, and PropaneDeviceId names the unit to open.
        Robolectric.setupService(NeeVoFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage(Map.of("message", "Cottage: 15 %", "PropaneDeviceId", "1001")));
        waitFor(() -> list.findViewById(BUTTON) != null);
        assertEquals("Cottage: 15 %", ((TextView) list.findViewById(com.github.johnpersano.supertoasts.R.id.message_textview)).getText().toString());

        list.findViewById(BUTTON).performClick();
        // The click goes to the sign-in screen, not straight to the unit, and carries the unit's
        // id as UnitId.
        Intent open = nextStarted(list, LoggedOutActivity.class);
        assertEquals("1001", open.getStringExtra("UnitId"));
        LoggedOutActivity again = launch(LoggedOutActivity.class, open); // signs in with the login kept in memory
        // The sign-in screen forwards to the list, and the list then starts the unit screen for
        // that id.
        UnitListActivity units = launch(UnitListActivity.class, nextStarted(again, UnitListActivity.class));
        Intent unit = nextStarted(units, UnitActivity.class);
        assertEquals("Cottage", new JSONObject(unit.getStringExtra("unitInfo")).getString("CustomName"));
        // unitIdToOpen is null once the unit has opened, so the id is used only once.
        assertNull(units.getNeeVoApplication().unitIdToOpen);
    }

    /** Job 22: after sign-in, the messaging token and the device language reach the web service. */
    @Test
    public void signInSendsTheRegistration() throws Exception {
        signIn(startApp(), EMAIL, PASSWORD);
        waitFor(() -> standIn.requests().stream().anyMatch(r -> r.contains("UpdateRegistrationIdAndLanguage")));
        JSONObject registration = standIn.registration(EMAIL);
        // The registration must carry the token that FirebaseMessaging gives in this test,
        // together with the default locale's language code.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), registration.getString("RegistrationId"));
        assertEquals(Locale.getDefault().getLanguage(), registration.getString("Language"));
    }
}

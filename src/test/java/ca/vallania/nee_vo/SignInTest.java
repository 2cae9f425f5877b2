/*
 * Covers the sign-in screen's flows against the test web service: password sign-in, a rejected
 * password, the forgotten-password path with its forced change, an unknown address, and account
 * creation. Each test fills the form through the shared type and click helpers. It then checks
 * which activity was started, the toast shown, the login kept by WebProxy and the user record
 * stored by the service.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.ui.activity.EditPasswordActivity;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SignInTest extends StandInTest {

    /** Job 2: email and password -> the unit list, with the login kept for the authenticated calls. */
    @Test
    public void signInOpensTheUnitList() throws Exception {
        LoggedOutActivity activity = startApp();
        Intent next = signIn(activity, EMAIL, PASSWORD);
        assertEquals(UnitListActivity.class.getName(), next.getComponent().getClassName());
        // On success, the application reports itself authenticated and WebProxy keeps the email as
        // its login.
        assertTrue(activity.getNeeVoApplication().isAuthenticated());
        assertEquals(EMAIL, WebProxy.getLoginQuery().getLogin());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() {
        LoggedOutActivity activity = startApp();
        type(activity, R.id.email_text, EMAIL);
        type(activity, R.id.password_text, "wrong");
        activity.findViewById(R.id.button_login).performClick();
        // A failed login shows login_failed; the next line checks that the login button is still
        // VISIBLE.
        waitForToast(R.string.login_failed);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_login).getVisibility());
        // No activity was started by the failed attempt.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Jobs 5 and 3: a mailed temporary password signs in into the forced change, then in again, the sign-in screen recreated meanwhile. */
    @Test
    public void forgottenPasswordLeadsThroughTheForcedChange() throws Exception {
        // A kept controller is used instead of launch, so the same activity can later be paused,
        // stopped and recreated.
        ActivityController<LoggedOutActivity> controller = Robolectric.buildActivity(LoggedOutActivity.class).setup();
        LoggedOutActivity activity = controller.get();
        activity.findViewById(R.id.button_forgot_password).performClick();
        waitFor(() -> activity.findViewById(R.id.forgotpass_email_edittext) != null);
        type(activity, R.id.forgotpass_email_edittext, EMAIL);
        // With the forgotten-password form showing, the same button id now sends the reset
        // request.
        activity.findViewById(R.id.button_forgot_password).performClick();
        waitForToast(R.string.sent_password);
        // The temporary password is read from the first mail that the service recorded.
        String mailed = standIn.outbox().get(0).getString("Password");

        // After sending, the sign-in form returns, and the test waits for its email field to
        // reappear.
        waitFor(() -> activity.findViewById(R.id.email_text) != null);
        Intent change = signIn(activity, EMAIL, mailed);
        assertEquals(EditPasswordActivity.class.getName(), change.getComponent().getClassName());
        // The forgot-password extra, set to true, marks this password change as forced.
        assertTrue(change.getBooleanExtra("forgot-password", false));
        // Pausing and stopping the sign-in screen matches leaving it for the password screen,
        // before it is recreated below.
        controller.pause().stop();

        EditPasswordActivity editPassword = launch(EditPasswordActivity.class, change);
        type(editPassword, R.id.new_password_edittext, "Brand-new-1");
        type(editPassword, R.id.confirm_password_edittext, "Brand-new-1");
        editPassword.findViewById(R.id.button_change_password).performClick();
        waitFor(editPassword::isFinishing);
        // The password screen finishes with RESULT_OK and a result intent, which are later
        // delivered to the sign-in screen.
        assertEquals(Activity.RESULT_OK, shadowOf(editPassword).getResultCode());
        Intent result = shadowOf(editPassword).getResultIntent();

        LoggedOutActivity recreated = controller.recreate().get(); // e.g. the system reclaimed it meanwhile
        // The result reaches the recreated instance, with the original change intent as the
        // request.
        shadowOf(recreated).receiveResult(change, Activity.RESULT_OK, result);
        waitFor(() -> shadowOf(recreated).peekNextStartedActivity() != null);
        assertEquals(UnitListActivity.class.getName(), shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
        // WebProxy's login now holds the new password instead of the mailed one, and the service's
        // user no longer has MustChangePassword set.
        assertEquals("Brand-new-1", WebProxy.getLoginQuery().getPassword());
        assertEquals(false, standIn.user(EMAIL).getBoolean("MustChangePassword"));
    }

    @Test
    public void unknownAddressGetsTheAccountError() {
        LoggedOutActivity activity = startApp();
        activity.findViewById(R.id.button_forgot_password).performClick();
        waitFor(() -> activity.findViewById(R.id.forgotpass_email_edittext) != null);
        type(activity, R.id.forgotpass_email_edittext, "nobody@example.com");
        activity.findViewById(R.id.button_forgot_password).performClick();
        waitForToast(R.string.sent_password_account_error);
        // No mail is recorded for an unknown address.
        assertTrue(standIn.outbox().isEmpty());
    }

    /** Job 4: a new account is created and signed in. */
    @Test
    public void createdAccountIsSignedIn() throws Exception {
        LoggedOutActivity activity = startApp();
        activity.findViewById(R.id.button_create_account).performClick();
        waitFor(() -> activity.findViewById(R.id.button_create_account_send) != null);
        type(activity, R.id.create_account_email_edittext, "new.user@example.com");
        type(activity, R.id.create_account_password_edittext, "Secret-9");
        type(activity, R.id.first_name_edittext, "New");
        activity.findViewById(R.id.button_create_account_send).performClick();
        // Without a last name, the form shows required_field_error instead of creating the
        // account.
        waitForToast(R.string.required_field_error);

        type(activity, R.id.last_name_edittext, "User");
        // With the last name filled in, the same click creates the account and signs in, which
        // starts the unit list.
        activity.findViewById(R.id.button_create_account_send).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(UnitListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        JSONObject user = standIn.user("new.user@example.com");
        assertEquals("User", user.getString("LastName"));
        assertEquals("new.user@example.com", WebProxy.getLoginQuery().getLogin());
    }
}

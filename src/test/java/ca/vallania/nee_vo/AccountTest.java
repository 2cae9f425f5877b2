package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.ui.activity.AccountActivity;
import ca.vallania.nee_vo.ui.activity.EditAccountActivity;
import ca.vallania.nee_vo.ui.activity.EditPasswordActivity;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.TermOfUseAcceptanceActivity;
import ca.vallania.nee_vo.ui.activity.TermOfUseActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;
import ca.vallania.nee_vo.ui.activity.UnitListAndAccountActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AccountTest extends StandInTest {
    static final String KIM = "kim.lee@example.com";

    /** Signs in through the form (the sign-in screen then stops) and opens the unit list it starts. */
    static ActivityController<UnitListActivity> signedIn(String email, String password) {
        ActivityController<LoggedOutActivity> start = Robolectric.buildActivity(LoggedOutActivity.class).setup();
        Intent next = signIn(start.get(), email, password);
        start.pause().stop();
        return Robolectric.buildActivity(UnitListActivity.class, next).setup();
    }

    /** The unit list's account menu item, then the screen it starts. */
    static AccountActivity openAccount(UnitListActivity list) {
        shadowOf(list).clickMenuItem(R.id.action_account);
        return launch(AccountActivity.class, nextStarted(list, AccountActivity.class));
    }

    static <T extends Activity> T click(Activity activity, int button, Class<T> next) {
        activity.findViewById(button).performClick();
        return launch(next, nextStarted(activity, next));
    }

    /** Job 16, and the terms of use read from it (job 19). */
    @Test
    public void accountScreenShowsTheUserAndLeadsOn() {
        AccountActivity account = openAccount(signedIn(EMAIL, PASSWORD).get());
        waitFor(() -> text(account, R.id.account_name_textview).equals("Alex Martin"));
        assertEquals(EMAIL, text(account, R.id.account_email_textview));
        assertEquals("5145550101", text(account, R.id.account_phone_textview));
        click(account, R.id.button_edit_account, EditAccountActivity.class);
        click(account, R.id.button_edit_password, EditPasswordActivity.class);
        TermOfUseActivity terms = click(account, R.id.button_term_of_use, TermOfUseActivity.class);
        assertEquals(terms.getString(R.string.term_of_use_text), text(terms, R.id.term_of_use_textview));
    }

    /** Job 17: the user's fields are loaded, an empty required one is refused, the rest saved with updateUser. */
    @Test
    public void editAccountSavesTheFields() throws Exception {
        AccountActivity account = openAccount(signedIn(EMAIL, PASSWORD).get());
        EditAccountActivity edit = click(account, R.id.button_edit_account, EditAccountActivity.class);
        waitFor(() -> text(edit, R.id.last_name_edittext).equals("Martin"));
        assertTrue(((RadioButton) edit.findViewById(R.id.unit_system_metric_radio)).isChecked());
        type(edit, R.id.last_name_edittext, " ");
        edit.findViewById(R.id.button_save_account).performClick();
        waitForToast(R.string.required_field_error);
        assertEquals("Martin", standIn.user(EMAIL).getString("LastName"));

        type(edit, R.id.last_name_edittext, "Martin-Roy");
        ((RadioButton) edit.findViewById(R.id.unit_system_imperial_radio)).setChecked(true);
        edit.findViewById(R.id.button_save_account).performClick();
        waitForToast(R.string.edit_account_updated);
        assertTrue(edit.isFinishing());
        JSONObject user = standIn.user(EMAIL);
        assertEquals("Martin-Roy", user.getString("LastName"));
        assertEquals(1, user.getInt("UnitMeasurementSystem"));
        assertEquals(1, edit.getNeeVoApplication().getProfile().getInt("UnitMeasurementSystem"));
    }

    /** Job 18: unmatched or wrong passwords are refused; after the change the kept login uses the new one. */
    @Test
    public void changedPasswordIsUsedAndTheOldRefused() {
        AccountActivity account = openAccount(signedIn(EMAIL, PASSWORD).get());
        EditPasswordActivity change = click(account, R.id.button_edit_password, EditPasswordActivity.class);
        type(change, R.id.old_password_edittext, PASSWORD);
        type(change, R.id.new_password_edittext, "Propane-9");
        type(change, R.id.confirm_password_edittext, "Propane-8");
        change.findViewById(R.id.button_change_password).performClick();
        waitForToast(R.string.edit_password_mismatch_error);
        type(change, R.id.old_password_edittext, "Propane-0");
        type(change, R.id.confirm_password_edittext, "Propane-9");
        change.findViewById(R.id.button_change_password).performClick();
        waitForToast(R.string.edit_password_error);
        type(change, R.id.old_password_edittext, PASSWORD);
        change.findViewById(R.id.button_change_password).performClick();
        waitForToast(R.string.edit_password_changed);
        assertTrue(change.isFinishing());
        assertEquals("Propane-9", WebProxy.getLoginQuery().getPassword());

        // The sign-in screen signs in again with the kept login, now the new password...
        LoggedOutActivity start = startApp();
        nextStarted(start, UnitListActivity.class);
        // ...and the stand-in refuses the old one.
        type(start, R.id.email_text, EMAIL);
        type(start, R.id.password_text, PASSWORD);
        start.findViewById(R.id.button_login).performClick();
        waitForToast(R.string.login_failed);
    }

    /** Job 19: a user who has not accepted the terms is asked from the unit list, once. */
    @Test
    public void termsAreAcceptedOnce() throws Exception {
        ActivityController<UnitListActivity> list = signedIn(KIM, "Propane-3");
        TermOfUseAcceptanceActivity accept = launch(TermOfUseAcceptanceActivity.class,
                nextStarted(list.get(), TermOfUseAcceptanceActivity.class));
        assertEquals(accept.getString(R.string.term_of_use_text), text(accept, R.id.term_of_use_textview));
        accept.findViewById(R.id.button_accept_term_of_use).performClick();
        waitFor(accept::isFinishing);
        assertTrue(standIn.user(KIM).getBoolean("TermOfUseAccepted"));
        list.pause().resume();
        assertNull(shadowOf(list.get()).getNextStartedActivity());

        UnitListActivity again = launch(UnitListActivity.class, nextStarted(startApp(), UnitListActivity.class));
        assertFalse(again.getNeeVoApplication().mustShowTermOfUse());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Job 20: the framework action bar's two tabs move the pager between the units and the account, and follow a swipe. */
    @Test
    public void tabsMoveThePager() {
        signIn(startApp(), EMAIL, PASSWORD);
        UnitListAndAccountActivity tabs = launch(UnitListAndAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UnitListAndAccountActivity.class));
        ActionBar bar = tabs.getActionBar();
        ViewPager pager = tabs.findViewById(R.id.pager);
        assertEquals(2, bar.getTabCount());
        bar.selectTab(bar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> text(tabs, R.id.account_name_textview).equals("Alex Martin"));
        bar.selectTab(bar.getTabAt(0));
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(1); // a swipe selects the account tab, so the unit list tab leads back
        assertEquals(1, bar.getSelectedNavigationIndex());
        bar.selectTab(bar.getTabAt(0));
        assertEquals(0, pager.getCurrentItem());
    }

    /** Job 21: sign-out drops the login, shows the sign-in form, and the unit list closes on its next resume. */
    @Test
    public void signOutClosesTheUnitList() {
        ActivityController<UnitListActivity> list = signedIn(EMAIL, PASSWORD);
        AccountActivity account = openAccount(list.get());
        LoggedOutActivity start = click(account, R.id.button_logout, LoggedOutActivity.class);
        assertFalse(account.getNeeVoApplication().isAuthenticated());
        assertTrue(account.isFinishing());
        assertEquals(View.VISIBLE, start.findViewById(R.id.button_login).getVisibility()); // no sign-in from a kept login
        assertEquals("", text(start, R.id.password_text));
        list.pause().resume();
        assertTrue(list.get().isFinishing());
    }
}

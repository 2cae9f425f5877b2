/*
 * Drives the unit screens under Robolectric as a user would, clicking views and menu items. Each
 * test signs in through openList and reaches the unit list, then goes on to the unit screen
 * (openCottage), its edit screen (openEdit) or registration (openRegister). The service data
 * behind standIn is read and changed through find. This lets a test set up a case, such as a
 * missing history or a lower authorization limit, before a screen loads, and check afterwards what
 * was saved. Work that finishes later is awaited with waitFor and waitForToast. The list
 * controller and its fragment stay in fields, so later steps can read what the list started and
 * can pause and resume it.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import ca.vallania.nee_vo.ui.activity.RegisterUnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.fragment.AuthorizationListFragment;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;
import ca.vallania.nee_vo.ui.widgets.RangeSeekBar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Jobs 6 to 13: the unit list, the unit screen and what its edit screen leads to, registration. */
public class UnitsTest extends StandInTest {

    /**
     * Kept after openList so helpers can read the Intents the list started through nextStarted,
     * and so a test can pause and resume it to reload the units.
     */
    private ActivityController<UnitListActivity> list;
    /**
     * row and removedUnitLeavesTheList read this fragment's adapter on each call, not the one
     * openList returned, so they see the list after it reloads.
     */
    private UnitListFragment listFragment;

    /** Signs in through the form and opens the unit list it starts, once its units are loaded. */
    private ListAdapter openList() {
        // signIn is given the screen from startApp and returns the Intent the list is built from;
        // setup() then takes the activity through create, start and resume.
        list = Robolectric.buildActivity(UnitListActivity.class, signIn(startApp(), EMAIL, PASSWORD)).setup();
        listFragment = (UnitListFragment) list.get().getFragmentManager().findFragmentById(R.id.unit_list_fragment_root);
        // Until the fragment has an adapter, getListAdapter gives null and every row or count
        // check would fail, so this waits for it.
        waitFor(() -> listFragment.getListAdapter() != null);
        return listFragment.getListAdapter();
    }

    /**
     * Builds a fresh row view with no view to recycle; the tests click these views directly and
     * the click opens the unit just as a tap in the list does.
     */
    private View row(int position) {
        return listFragment.getListAdapter().getView(position, null, listFragment.getListView());
    }

    /** Taps the plain unit "Cottage" (1001) in the list and opens the screen it starts. */
    private UnitActivity openCottage() {
        openList();
        // Row 0 is Cottage, unit 1001, as unitListShowsTheUnitsAndOpensThem checks.
        row(0).performClick();
        // Robolectric only records the Intent a started activity receives; launch builds the unit
        // screen from the one nextStarted finds.
        return launch(UnitActivity.class, nextStarted(list.get(), UnitActivity.class));
    }

    /** The unit screen's details action, once the history is loaded, then the loaded edit screen. */
    private UnitActivity openEdit() {
        UnitActivity unit = openCottage();
        waitFor(() -> ((LineChart) unit.findViewById(R.id.levels_chart)).getData() != null);
        shadowOf(unit).clickMenuItem(R.id.action_details);
        // findViewById gives null until the edit screen's view is in place, so the null check
        // comes before text; the serial 100234 marks that the details have arrived.
        waitFor(() -> unit.findViewById(R.id.serial_number_textview) != null && text(unit, R.id.serial_number_textview).equals("100234"));
        return unit;
    }

    /** Taps the button, then goes back while the stand-in holds its answer, until the screen's fade has ended. */
    private static void leaveWhilePending(Activity activity, int button) {
        // The lock is released only after the back press and the second of main-looper time, so
        // any answer standIn gives can reach the app only after the screen has been left.
        synchronized (standIn) {
            activity.findViewById(button).performClick();
            activity.onBackPressed();
            // In Robolectric's paused looper mode, posted and delayed work on the main thread runs
            // only as this call moves the clock forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Throws ClassCastException if the id is not a TextView and NullPointerException if the view
     * lacks it; callers waiting for a view that may not exist yet check for null first.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }


    /** Job 6: rows with name or serial, level and volume, a footer; a tap opens the plain or the branded screen. */
    @Test
    public void unitListShowsTheUnitsAndOpensThem() throws Exception {
        ListAdapter adapter = openList();
        // Three items for two units: position 2 is the footer, which isEnabled reports as not
        // clickable.
        assertEquals(3, adapter.getCount());
        assertFalse(adapter.isEnabled(2));
        View cottage = row(0), branded = row(1);
        // The volumes are awaited first; once both rows show 320 L and 270 L, the other columns
        // are read.
        waitFor(() -> text(cottage, R.id.text3).equals("320 L") && text(branded, R.id.text3).equals("270 L"));
        assertEquals("Cottage", text(cottage, R.id.text1));
        assertEquals("64%", text(cottage, R.id.text2));
        // The branded row shows a serial, 200871, where Cottage shows its name.
        assertEquals("200871", text(branded, R.id.text1));

        cottage.performClick();
        // The tap hands the unit to the next screen as a JSON string in the unitInfo extra; the
        // class given to nextStarted is the screen expected, UnitActivity here and
        // UnitBrandedActivity for 1002.
        assertEquals("1001", new JSONObject(nextStarted(list.get(), UnitActivity.class).getStringExtra("unitInfo")).getString("Id"));
        branded.performClick();
        assertEquals("1002", new JSONObject(nextStarted(list.get(), UnitBrandedActivity.class).getStringExtra("unitInfo")).getString("Id"));
    }

    /** Job 7: level and limits; a failed history load, or one without a level, shows the error, whose retry loads the chart. */
    @Test
    public void unitScreenShowsLevelLimitsAndHistoryAfterARetry() throws Exception {
        // The history is removed before the screen opens so the first load fails, and kept so it
        // can be put back before the retries.
        Object history = find("Units", "1001").remove("History"); // GetPropaneLevels then answers 400
        UnitActivity unit = openCottage();
        // The tank view's level is read by reflection from its field; 64 is the same value the
        // list shows as 64%.
        assertEquals(64, (int) ReflectionHelpers.getField(unit.findViewById(R.id.propane_tank_view), "tankLevel"));
        View scale = unit.findViewById(R.id.propane_scale_view), error = unit.findViewById(R.id.loading_error_layout);
        // limit1 and limit2 are the unit's two alert levels, 30 and 15; the edit screen shows the
        // same pair as the seek bar's max and min.
        assertEquals(30f, (float) ReflectionHelpers.getField(scale, "limit1"), 0);
        assertEquals(15f, (float) ReflectionHelpers.getField(scale, "limit2"), 0);

        ((ViewGroup) unit.findViewById(R.id.unit_fragment_tabs_view)).getChildAt(1).performClick();
        assertEquals(View.INVISIBLE, scale.getVisibility());
        // The second tab starts the history load; the error layout shows once the failed answer
        // comes back.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // With the history restored but the level set to JSON null, the next load is answered yet
        // still ends on the error.
        find("Units", "1001").put("History", history).put("Level", JSONObject.NULL); // a tank that has not reported yet
        unit.findViewById(R.id.refresh_data_loading).performClick();
        // The retry hides the error at once, before any answer, which is why the next wait can see
        // it become visible again.
        assertEquals(View.INVISIBLE, error.getVisibility());
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // With the level back to 64, the third load draws the chart.
        find("Units", "1001").put("Level", 64);
        unit.findViewById(R.id.refresh_data_loading).performClick();
        LineChart chart = unit.findViewById(R.id.levels_chart);
        waitFor(() -> chart.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, error.getVisibility());
        List<Entry> points = chart.getData().getDataSets().get(0).getEntries();
        assertEquals(7, points.size()); // 8 readings, one without a level
        assertEquals(7f, points.get(6).getX(), 0);
        assertEquals(64f, points.get(6).getY(), 0);
        // The chart's left axis carries the same two limits as the scale, 30 at index 0 and then
        // 15 at index 1.
        assertEquals(30f, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0);
        assertEquals(15f, chart.getAxisLeft().getLimitLines().get(1).getLimit(), 0);
    }

    /** Job 8: the details are loaded, the edits saved with updatePropaneDevice, the unit screen shows them. */
    @Test
    public void editUnitSavesNameAndAlerts() throws Exception {
        UnitActivity unit = openEdit();
        RangeSeekBar bar = unit.findViewById(R.id.notification_range_seek_bar);
        // The edit fields are awaited through the capacity, 500 L, before the rest are read.
        waitFor(() -> text(unit, R.id.capacity_textview).equals("500 L"));
        assertEquals("Cottage", text(unit, R.id.custom_name_textedit));
        assertEquals("64%", text(unit, R.id.level_textview));
        // The seek bar's upper thumb holds the first alert level (30) and its lower thumb the
        // second (15).
        assertEquals(30, bar.getSelectedMaxValue().intValue());
        assertEquals(15, bar.getSelectedMinValue().intValue());

        type(unit, R.id.custom_name_textedit, "Chalet");
        // Setting 40 before 20 keeps the max above the min at every step: first 40 over the old
        // 15, then 20 under 40.
        bar.setSelectedMaxValue(40);
        bar.setSelectedMinValue(20);
        ((Switch) unit.findViewById(R.id.fill_detection_switch)).setChecked(false);
        shadowOf(unit).clickMenuItem(R.id.action_save);
        waitForToast(R.string.updated_unit);
        // The unit in standIn's data now carries the edits: NotifyAt1 from the max thumb,
        // NotifyAt2 from the min thumb, NotifyFillDetection from the switch.
        JSONObject saved = find("Units", "1001");
        assertEquals("Chalet", saved.getString("CustomName"));
        assertEquals(40, saved.getInt("NotifyAt1"));
        assertEquals(20, saved.getInt("NotifyAt2"));
        assertFalse(saved.getBoolean("NotifyFillDetection"));
        // Back on the unit screen, the title follows the new name and the scale's first limit
        // follows the new max, 40.
        waitFor(() -> "Chalet".equals(String.valueOf(unit.getTitle())));
        assertEquals(40f, (float) ReflectionHelpers.getField(unit.findViewById(R.id.propane_scale_view), "limit1"), 0);
    }

    /** Job 9: confirm, then the dialog of each answer: 1 recorded, 2 one already open, 3 the company takes none. */
    @Test
    public void fillRequestShowsEachAnswer() throws Exception {
        UnitActivity unit = openEdit();
        // Indexed by answer minus one: answers 1, 2 and 3 give the success, already-open and error
        // messages.
        int[] messages = {R.string.fill_request_response_alert_success_message,
                R.string.fill_request_response_alert_limit_warning_message, R.string.fill_request_response_alert_error_message};
        // The same unit asks three times; the second request finds the first still open, which
        // gives answer 2.
        for (int answer = 1; answer <= 3; answer++) {
            // Before the third request, the company with id 10 is made to take none, which gives
            // answer 3.
            if (answer == 3)
                find("Companies", "10").put("FillRequestAvailable", false);
            unit.findViewById(R.id.request_fill_button).performClick();
            assertEquals(unit.getString(R.string.question_fill_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // Each request goes out only through the confirm dialog's positive button; the next
            // dialog then holds the answer.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            String expected = unit.getString(messages[answer - 1]);
            waitFor(() -> expected.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        }
        // Of the three requests only the first was recorded.
        assertEquals(1, standIn.fillRequests().length());
    }

    /** Job 10: the call button asks for CALL_PHONE; once granted, the support number is called. */
    @Test
    public void callButtonCallsSupportOnceAllowed() {
        UnitActivity unit = openEdit();
        unit.findViewById(R.id.call_service_button).performClick();
        // Without the permission, the click asks for CALL_PHONE instead of calling.
        ShadowActivity.PermissionsRequest request = shadowOf(unit).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action;
        // getNextStartedActivity takes it off the queue, so the next read sees the call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(unit).getNextStartedActivity().getAction());

        // Granting in the shadow application makes the app's later checks pass; the result
        // callback is then called by hand with the request's own code.
        shadowOf(unit.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        unit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(unit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:18005550199", call.getDataString());
        unit.findViewById(R.id.call_service_button).performClick(); // allowed now: the click itself calls
        assertEquals("tel:18005550199", shadowOf(unit).getNextStartedActivity().getDataString());
    }

    /** Job 11: the authorizations are listed and one revoked; a new access code is generated and shared. */
    @Test
    public void shareAccessRevokesAndSharesACode() throws Exception {
        UnitActivity unit = openEdit();
        unit.findViewById(R.id.view_authorized_users_button).performClick();
        // The authorizations replace the unit fragment in the same container, so the test waits
        // until unit_fragment_root holds an AuthorizationListFragment.
        waitFor(() -> unit.getFragmentManager().findFragmentById(R.id.unit_fragment_root) instanceof AuthorizationListFragment);
        ListFragment users = (ListFragment) unit.getFragmentManager().findFragmentById(R.id.unit_fragment_root);
        waitFor(() -> users.getListAdapter() != null);
        // Row 0 is Kim Lee, the only authorization, which is why the list is empty after the
        // revoke.
        View kim = users.getListAdapter().getView(0, null, users.getListView());
        assertEquals("Kim Lee", text(kim, R.id.authorization_name_textview));
        kim.findViewById(R.id.button_revoke_authorization).performClick();
        // The revoke goes out only through the confirm dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.authorization_list_revoked);
        // A-3 is Kim's authorization in standIn's data; find gives null once it is gone.
        assertNull(find("Authorizations", "A-3"));
        waitFor(() -> users.getListAdapter().isEmpty());

        // The add button opens the code screen; its generate button turns into the share button
        // once a code exists, as its text shows.
        unit.findViewById(R.id.button_add_authorization).performClick();
        waitFor(() -> unit.findViewById(R.id.button_generate_authorization) != null);
        unit.findViewById(R.id.button_generate_authorization).performClick();
        waitFor(() -> text(unit, R.id.button_generate_authorization).equals(unit.getString(R.string.share_code)));
        String code = text(unit, R.id.activation_code_edittext);
        // Index 4 of Vouchers is the new entry, after the four already there; it ties the code
        // shown to unit 1001.
        assertEquals("1001", standIn.data().getJSONArray("Vouchers").getJSONObject(4).getString("UnitId"));
        assertEquals(code, standIn.data().getJSONArray("Vouchers").getJSONObject(4).getString("Code"));
        // The second click shares: the started Intent is a chooser whose wrapped Intent carries
        // the code as its text.
        unit.findViewById(R.id.button_generate_authorization).performClick();
        Intent share = shadowOf(unit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(code, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Job 11's limit: at the unit's maximum of authorizations the service answers 409; a late answer is dropped. */
    @Test
    public void generatingAtTheMaximumShowsTheLimit() throws Exception {
        // With a maximum of 1 and one authorization already there, generating is refused with 409.
        find("Units", "1001").put("MaxAuthorizations", 1); // Kim's access is the one
        UnitActivity unit = openEdit();
        unit.findViewById(R.id.view_authorized_users_button).performClick();
        waitFor(() -> unit.findViewById(R.id.button_add_authorization) != null);
        unit.findViewById(R.id.button_add_authorization).performClick();
        waitFor(() -> unit.findViewById(R.id.button_generate_authorization) != null);
        unit.findViewById(R.id.button_generate_authorization).performClick();
        waitForToast(R.string.maximum_authorizations);
        // After the refusal the code field stays empty.
        assertEquals("", text(unit, R.id.activation_code_edittext));

        // Answers that arrive after the user has left the screen, the limit or an error, are dropped.
        answered(() -> leaveWhilePending(unit, R.id.button_generate_authorization));
        // The back press left the code screen, so add is clicked again to reach generate.
        unit.findViewById(R.id.button_add_authorization).performClick();
        waitFor(() -> unit.findViewById(R.id.button_generate_authorization) != null);
        // The next answer is forced to 500, so the second late answer is the error case.
        standIn.failNext(500);
        answered(() -> leaveWhilePending(unit, R.id.button_generate_authorization));
    }

    /** Job 12: removal closes the unit screen; the list, back in front, no longer holds the unit. */
    @Test
    public void removedUnitLeavesTheList() throws Exception {
        UnitActivity unit = openEdit();
        // Removal takes two steps: remove_unit_button brings up the delete button, and that button
        // sends the removal.
        unit.findViewById(R.id.remove_unit_button).performClick();
        waitFor(() -> unit.findViewById(R.id.button_delete_unit) != null);
        unit.findViewById(R.id.button_delete_unit).performClick();
        waitFor(unit::isFinishing);
        // Unit 1001 no longer appears among the user's units in standIn's data.
        assertFalse(standIn.user(EMAIL).getJSONArray("Units").toString().contains("1001"));
        // Pausing and resuming the list loads the units again; the count drops from 3 to 2, the
        // branded unit plus the footer.
        list.pause().resume();
        waitFor(() -> listFragment.getListAdapter().getCount() == 2);
        // The branded unit, 200871, has moved up to row 0.
        assertEquals("200871", text(row(0), R.id.text1));
    }

    /**
     * Opens registration from the list's menu; the controller is returned so a test can pause,
     * stop and destroy the screen itself.
     */
    private ActivityController<RegisterUnitActivity> openRegister() {
        openList();
        shadowOf(list.get()).clickMenuItem(R.id.action_register_unit);
        return Robolectric.buildActivity(RegisterUnitActivity.class, nextStarted(list.get(), RegisterUnitActivity.class)).setup();
    }

    /** Job 13: the help popup over the blur; a good code, then the nickname (required) saved with the unit's alerts. */
    @Test
    public void registeredUnitIsNamed() throws Exception {
        RegisterUnitActivity register = openRegister().get();
        register.findViewById(R.id.unit_register_help_button).performClick();
        // Robolectric keeps the last popup shown on the application's shadow.
        PopupWindow help = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(help.isShowing());
        // The blur layer shows with the popup and is set to GONE, not INVISIBLE, once close is
        // tapped.
        assertEquals(View.VISIBLE, register.findViewById(R.id.blurLayout).getVisibility());
        help.getContentView().findViewById(R.id.popup_btn_close).performClick();
        assertFalse(help.isShowing());
        assertEquals(View.GONE, register.findViewById(R.id.blurLayout).getVisibility());

        type(register, R.id.activation_code_edittext, "NEWTANK1");
        register.findViewById(R.id.button_register_unit).performClick();
        // The update button appears only after the code has been accepted.
        waitFor(() -> register.findViewById(R.id.button_update_unit) != null);
        // Saving with no nickname is refused with the required-field toast.
        register.findViewById(R.id.button_update_unit).performClick();
        waitForToast(R.string.required_field_error);
        type(register, R.id.custom_name_edittext, "Shed");
        register.findViewById(R.id.button_update_unit).performClick();
        waitFor(register::isFinishing);
        // The registered unit is 1004, saved with NotifyAt1 25 and NotifyAt2 10, though the test
        // never touches the alert controls.
        JSONObject unit = find("Units", "1004");
        assertEquals("Shed", unit.getString("CustomName"));
        assertEquals(25, unit.getInt("NotifyAt1"));
        assertEquals(10, unit.getInt("NotifyAt2"));
        assertTrue(standIn.user(EMAIL).getJSONArray("Units").toString().contains("1004"));
    }

    /** Job 13's refusals: an empty code, then each other answer of registerPropaneDevice with its message; a late one is dropped. */
    @Test
    public void registerAnswersShowTheirMessages() {
        ActivityController<RegisterUnitActivity> controller = openRegister();
        RegisterUnitActivity register = controller.get();
        // With no code typed, the click gives the required-field toast.
        register.findViewById(R.id.button_register_unit).performClick();
        waitForToast(R.string.required_field_error);
        String[] codes = {"OLDTANK1", "NOTACODE", "USEDTNK1", "FULLTNK1"}; // answers 4, 2, 5, 3
        // Messages in code order: answers 4, 2, 5 and 3 give expired, refused, already used and
        // refused again, so 2 and 3 share a message.
        int[] messages = {R.string.RegisterUnitTableViewController_alert_expired_message,
                R.string.RegisterUnitTableViewController_alert_refused_message,
                R.string.RegisterUnitTableViewController_alert_already_used_message,
                R.string.RegisterUnitTableViewController_alert_refused_message};
        for (int i = 0; i < codes.length; i++) {
            type(register, R.id.activation_code_edittext, codes[i]);
            register.findViewById(R.id.button_register_unit).performClick();
            waitForToast(messages[i]);
        }
        // No code was accepted, so the update button never appeared.
        assertNull(register.findViewById(R.id.button_update_unit));

        // The code typed last, FULLTNK1, is sent once more, and the screen is destroyed right
        // after the click.
        answered(() -> {
            register.findViewById(R.id.button_register_unit).performClick();
            controller.pause().stop().destroy(); // the user leaves before the answer
        });
    }
}

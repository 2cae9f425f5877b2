package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.vallania.nee_vo.ui.activity.UnitListActivity;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;

import com.github.mikephil.charting.charts.LineChart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;

/** Jobs 14 and 15 (and 9, 10 from the branded screen): the branded unit 1002 of the stand-in's data. */
public class BrandedTest extends StandInTest {

    /**
     * Skin colours the branded screen should apply: BUTTON for button text and the tank button's
     * filter, BANNER for the campaign text, MAIN for the tank's level circle. Color.parseColor
     * returns an ARGB int, so these compare directly with getCurrentTextColor and Paint.getColor.
     */
    static final int BUTTON = Color.parseColor("#E65100"), BANNER = Color.parseColor("#0D47A1"), MAIN = Color.parseColor("#1565C0");

    /** Signs in, opens the unit list and from it the branded unit 1002, as a user does. */
    static UnitBrandedActivity openBranded() {
        // signIn returns the intent that the sign-in screen started, so launching that intent
        // builds the unit list exactly as it opens after a real login.
        UnitListActivity list = launch(UnitListActivity.class, signIn(startApp(), EMAIL, PASSWORD));
        // The list lives in a fragment of the activity, so it is looked up after launch has run
        // setup on the activity.
        UnitListFragment fragment = (UnitListFragment) list.getFragmentManager().findFragmentById(R.id.unit_list_fragment_root);
        // The adapter is set only once the unit list call answers, so opening a unit before then
        // would find no row for 1002.
        waitFor(() -> fragment.getListAdapter() != null);
        // Opens the unit through the fragment's own method, the same path a tap on its row takes.
        fragment.openUnit("1002");
        // nextStarted also asserts that the started class is UnitBrandedActivity, so a unit routed
        // to the plain unit screen fails here.
        return launch(UnitBrandedActivity.class, nextStarted(list, UnitBrandedActivity.class));
    }

    /**
     * True when any recorded request line starts with the prefix. Callers pass the method and
     * path, so the match covers the query string as far as the prefix goes.
     */
    static boolean requested(String prefix) {
        return standIn.requests().stream().anyMatch(r -> r.startsWith(prefix));
    }

    /** Lets the calls of the screen opened for the n-th time answer: waits for the last one it makes, then a second more. */
    static void settle(int n) {
        // Counts the campaign requests for company 20 recorded so far, so the n-th opening of the
        // screen waits for a count of n. The campaign call is taken as the last call the screen
        // makes.
        waitFor(() -> standIn.requests().stream().filter(r -> r.contains("/GetCompanyCampaigns/20")).count() == n);
        // waitFor keeps idling the main looper while this extra second passes. Callbacks of calls
        // that answer just after the campaign call therefore still run before a test checks that
        // something did not happen.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static int visibility(UnitBrandedActivity unit, int id) {
        return unit.findViewById(id).getVisibility();
    }

    /**
     * Waits for a showing dialog other than previous. Passing the dialog just handled skips that
     * dialog, and passing null accepts any dialog. Only the latest dialog is polled, so a dialog
     * replaced between two polls is never returned.
     */
    static AlertDialog nextDialog(AlertDialog previous) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Job 14: the skin's colours, the unit's tank outline, the outdoor weather and the three tabs. */
    @Test
    public void brandedUnitShowsSkinTankWeatherAndTabs() {
        UnitBrandedActivity unit = openBranded();
        // The title is the unit's serial number, the same 200871 that the edit screen shows in its
        // serial field.
        assertEquals("200871", unit.getTitle().toString());
        assertEquals(BANNER, ((TextView) unit.findViewById(R.id.comm_text_view)).getCurrentTextColor());
        assertEquals(BUTTON, ((Button) unit.findViewById(R.id.request_fill_button)).getCurrentTextColor());
        // The tank button's icon is checked for a filter of the button colour in SRC_ATOP mode,
        // which keeps the icon's shape and replaces its colour.
        assertEquals(new PorterDuffColorFilter(BUTTON, PorterDuff.Mode.SRC_ATOP),
                ((ImageButton) unit.findViewById(R.id.btn_tank_view)).getColorFilter());

        // TankFormType 1, the vertical cylinder: its outline spans y 5.825..204.175, the level circle sits at its middle.
        View tank = unit.findViewById(R.id.propane_tank_view);
        // A view that was never attached to a window has no size. The test therefore measures it
        // at a fixed width of 248 with free height and lays it out by hand before drawing.
        tank.measure(View.MeasureSpec.makeMeasureSpec(248, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        tank.layout(0, 0, 248, tank.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(248, tank.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        tank.draw(canvas);
        // The legacy canvas shadow records draw calls instead of pixels, so the first drawn circle
        // can be read back with its centre and its paint.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // The middle of the outline's span: (5.825 + 204.175) / 2 = 105, checked within 0.01.
        assertEquals(105.0, drawn.getDrawnCircle(0).centerY, 0.01);
        assertEquals(MAIN, drawn.getDrawnCircle(0).paint.getColor());

        // Quebec, the place nearest to the unit, feels -11.2 °C.
        waitFor(() -> visibility(unit, R.id.outdoor_temp_layout) == View.VISIBLE);
        // A felt temperature of -11.2 is shown without decimals, as -11 followed by the degree
        // sign.
        assertEquals("-11º", ((TextView) unit.findViewById(R.id.outdoor_temp_txtview)).getText().toString());
        assertEquals(R.drawable.weather_snow, shadowOf(((ImageView) unit.findViewById(R.id.outdoor_temp_imgview)).getDrawable()).getCreatedFromResId());
        // The prefix must match the query exactly, including the parameter order and the units
        // setting.
        assertTrue(requested("GET /data/2.5/weather?lat=46.81&lon=-71.21&units=metric&appid=standin"));

        // The chart tab swaps out the tank. The chart becomes VISIBLE, and the tank turns
        // INVISIBLE, so it keeps its space.
        unit.findViewById(R.id.btn_chart_view).performClick();
        waitFor(() -> visibility(unit, R.id.levels_chart) == View.VISIBLE);
        // The first data set of the chart must hold 5 entries for this unit's data.
        assertEquals(5, ((LineChart) unit.findViewById(R.id.levels_chart)).getData().getDataSets().get(0).getEntries().size());
        assertEquals(View.INVISIBLE, visibility(unit, R.id.propane_tank_view));

        // The dealer tab switches without a network wait, so its view and the hidden weather box
        // are checked right after the click.
        unit.findViewById(R.id.btn_dealer_view).performClick();
        assertEquals(View.VISIBLE, visibility(unit, R.id.communication_tab_view));
        assertEquals(View.INVISIBLE, visibility(unit, R.id.outdoor_temp_layout));
    }

    /** Jobs 14 and 10: the dealer's valid contacts get buttons (empty FacebookUrl, null MessengerId none); the call asks CALL_PHONE first. */
    @Test
    public void dealerTabOpensContactsAndCallsTheDealer() {
        UnitBrandedActivity unit = openBranded();
        unit.findViewById(R.id.btn_dealer_view).performClick();
        // The contact buttons appear only after the dealer loads, so the test waits on one of them
        // before it checks the rest.
        waitFor(() -> visibility(unit, R.id.img_btn_website) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(unit, R.id.img_btn_email));
        assertEquals(View.VISIBLE, visibility(unit, R.id.call_service_button));
        // GONE rather than INVISIBLE: a contact the dealer lacks takes no room in the row.
        assertEquals(View.GONE, visibility(unit, R.id.img_btn_facebook));
        assertEquals(View.GONE, visibility(unit, R.id.img_btn_messenger));

        unit.findViewById(R.id.img_btn_website).performClick();
        // getNextStartedActivity removes the intent it returns, so each later call sees only what
        // the next click started.
        Intent website = shadowOf(unit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://flammebleue.example", website.getDataString());

        // A resolver for a mailto SENDTO intent is registered so that the email button finds a
        // mail app to hand off to.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "mail.example.Compose";
        shadowOf(unit.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        unit.findViewById(R.id.img_btn_email).performClick();
        // The started intent carries the mail intent inside EXTRA_INTENT, the way a chooser wraps
        // its target.
        Intent mail = shadowOf(unit).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@flammebleue.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        unit.findViewById(R.id.call_service_button).performClick();
        // Without the permission, the click only asks for CALL_PHONE. Under Robolectric that
        // request also shows up as a started ACTION_REQUEST_PERMISSIONS activity, which this line
        // consumes so that the call intent comes next.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(unit).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(unit).getNextStartedActivity().getAction());
        // Both steps are needed: the shadow's grant makes the permission check pass, and the
        // result callback resumes the call.
        shadowOf(unit.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        unit.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(unit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dealer's number is placed in a tel: URI as plain digits.
        assertEquals("tel:4185550177", call.getDataString());
    }

    @Test
    public void dealerWebsiteThatIsNotAUrlHidesItsButton() throws Exception {
        // Edits the live dealer data before the screen opens, so the dealer call returns a website
        // without a scheme and a messenger id.
        find("Dealers", "D2").put("Website", "flammebleue.example").put("MessengerId", "flammebleue");
        UnitBrandedActivity unit = openBranded();
        // Waits on the messenger button, which shows once the dealer loads; the website button is
        // then checked at the same point.
        waitFor(() -> visibility(unit, R.id.img_btn_messenger) == View.VISIBLE);
        assertEquals(View.GONE, visibility(unit, R.id.img_btn_website));
        unit.findViewById(R.id.img_btn_messenger).performClick();
        // The messenger id is appended to a fixed messaging address over http.
        assertEquals("http://m.me/flammebleue", shadowOf(unit).getNextStartedActivity().getDataString());
    }

    /** Job 14: the first campaign of the company in the banner; a click counts it and opens its link. */
    @Test
    public void campaignBannerCountsTheClickAndOpensTheLink() throws Exception {
        UnitBrandedActivity unit = openBranded();
        TextView banner = unit.findViewById(R.id.comm_text_view);
        // The banner turns VISIBLE only after the campaign call answers.
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // The check uses startsWith because the banner's text can continue past the campaign's
        // opening words.
        assertTrue(banner.getText().toString().startsWith("Spring tune-up: 15% off"));
        banner.performClick();
        Intent link = shadowOf(unit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://flammebleue.example/spring", link.getDataString());
        // The click count reaches the service after the link opens, so it is polled. clickCount
        // throws a checked exception, which the lambda turns into an AssertionError.
        waitFor(() -> {
            try {
                return standIn.clickCount("C1") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void noCampaignHidesTheBanner() throws Exception {
        // An empty campaign list goes into the live data before opening, so the campaign call
        // answers with no campaign.
        standIn.data().put("Campaigns", new JSONArray());
        UnitBrandedActivity unit = openBranded();
        // A banner that stays hidden gives no event to wait for, so settle waits for the campaign
        // call and one second more.
        settle(1);
        assertEquals(View.INVISIBLE, visibility(unit, R.id.comm_text_view));
    }

    /** Job 14: the company logo is fetched once, kept in the files dir, then read from there. */
    @Test
    public void cachedLogoIsNotFetchedAgain() {
        UnitBrandedActivity first = openBranded();
        // The logo's file name is built from the company id 20 and is stored in the app's files
        // directory.
        File cached = new File(first.getFilesDir(), "IMG-20");
        waitFor(cached::exists);
        assertEquals(View.VISIBLE, visibility(first, R.id.company_logo_img));

        // Launching with the first screen's intent opens the same unit and company, and at that
        // point the cached file already exists.
        UnitBrandedActivity second = launch(UnitBrandedActivity.class, first.getIntent());
        // Checked right after setup with no wait, before any network answer could arrive.
        assertEquals(View.VISIBLE, visibility(second, R.id.company_logo_img));
        // settle(2) waits for both screens' campaign calls, so a logo fetch by the second screen
        // would be recorded by then.
        settle(2);
        // Exactly one image request is made across both openings.
        assertEquals(1, standIn.requests().stream().filter(r -> r.contains("/GetImage/")).count());
    }

    /** The weather switch of the remote config stand-in has no setter: a zero latitude takes the no-call branch. */
    @Test
    public void zeroCoordinateMakesNoWeatherCall() throws Exception {
        // Set before the screen opens, so both the unit list and the branded screen see latitude
        // 0.
        find("Units", "1002").put("Latitude", 0);
        UnitBrandedActivity unit = openBranded();
        // Absence cannot be waited for, so settle gives the screen time to make the call if it
        // would.
        settle(1);
        assertFalse(requested("GET /data/2.5/weather"));
        assertEquals(View.INVISIBLE, visibility(unit, R.id.outdoor_temp_layout));
    }

    /** Job 9 from the branded screen: confirm, send, and the answer's dialog with the company's message. */
    @Test
    public void fillRequestFromTheDealerTab() throws Exception {
        UnitBrandedActivity unit = openBranded();
        unit.findViewById(R.id.btn_dealer_view).performClick();
        unit.findViewById(R.id.request_fill_button).performClick();
        // With null, the first dialog to show is taken: the confirmation.
        AlertDialog confirm = nextDialog(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passing confirm makes the wait skip the confirmation and catch the dialog that follows
        // the request's answer.
        AlertDialog answer = nextDialog(confirm);
        // The message ends with a newline and then the company's text, so the company part comes
        // after the app's own text.
        assertTrue(shadowOf(answer).getMessage().toString().endsWith("\nDelivery within 48 hours."));
        // The first fill request recorded by the service carries this unit's id.
        assertEquals("1002", standIn.fillRequests().getJSONObject(0).getString("UnitId"));
    }

    /** Job 15: the details menu opens the branded edit screen, which loads the unit and saves its name. */
    @Test
    public void editUnitBrandedSavesTheName() throws Exception {
        UnitBrandedActivity unit = openBranded();
        // The details item shows the edit screen as a fragment in the same activity, so its views
        // are looked up on unit.
        shadowOf(unit).clickMenuItem(R.id.action_details);
        // The field can exist before the unit loads, so the wait also checks its text.
        waitFor(() -> unit.findViewById(R.id.serial_number_textview) != null
                && "200871".equals(((TextView) unit.findViewById(R.id.serial_number_textview)).getText().toString()));
        assertEquals("27%", ((TextView) unit.findViewById(R.id.level_textview)).getText().toString());
        type(unit, R.id.custom_name_textedit, "Shop");
        shadowOf(unit).clickMenuItem(R.id.action_save);
        // The toast marks the save's answer, so the data is read only after it shows.
        waitForToast(R.string.updated_unit);
        assertEquals("Shop", find("Units", "1002").getString("CustomName"));
        // Saving the name must leave NotifyAt1 at 40.
        assertEquals(40, find("Units", "1002").getInt("NotifyAt1"));
        // After the save, the edit fragment leaves the back stack, and the title then shows the
        // new name.
        waitFor(() -> unit.getFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Shop", unit.getTitle().toString());
    }

    /** Job 15: from the edit screen, the unit's authorizations in the skin's colour; a revoke removes one. */
    @Test
    public void authorizationListBrandedRevokes() throws Exception {
        UnitBrandedActivity unit = openBranded();
        shadowOf(unit).clickMenuItem(R.id.action_details);
        waitFor(() -> unit.findViewById(R.id.view_authorized_users_button) != null);
        unit.findViewById(R.id.view_authorized_users_button).performClick();
        // The list view can exist before its rows load, so the wait checks for the adapter as
        // well.
        waitFor(() -> unit.findViewById(android.R.id.list) != null && ((ListView) unit.findViewById(android.R.id.list)).getAdapter() != null);
        ListView list = unit.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        assertEquals(1, rows.getCount());
        // The row is built through the adapter with no convert view, giving a fresh row to
        // inspect.
        View row = rows.getView(0, null, list);
        assertEquals("Sam Roy", ((TextView) row.findViewById(R.id.authorization_name_textview)).getText().toString());
        Button revoke = row.findViewById(R.id.button_revoke_authorization);
        // The revoke button takes the skin's BUTTON colour.
        assertEquals(BUTTON, revoke.getCurrentTextColor());

        revoke.performClick();
        // Confirms the revoke in the dialog that the click opened.
        nextDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.authorization_list_revoked);
        // The adapter is read from the view on every poll, so an adapter set after the revoke is
        // also seen.
        waitFor(() -> ((ListView) unit.findViewById(android.R.id.list)).getAdapter().getCount() == 0);
        // The quoted id is searched in the array's JSON text, so the authorization must be absent
        // from every entry.
        assertFalse(standIn.data().getJSONArray("Authorizations").toString().contains("\"A-1\""));
    }

    /** Job 15: from the edit screen, the removal asks, removes the unit and closes the screen, back to the list. */
    @Test
    public void deleteUnitBrandedRemovesTheUnit() throws Exception {
        UnitBrandedActivity unit = openBranded();
        shadowOf(unit).clickMenuItem(R.id.action_details);
        waitFor(() -> unit.findViewById(R.id.remove_unit_button) != null);
        unit.findViewById(R.id.remove_unit_button).performClick();
        // The delete confirmation is a view inside the screen, not a dialog, so the test waits on
        // it by id.
        waitFor(() -> unit.findViewById(R.id.button_delete_unit) != null);
        Button delete = unit.findViewById(R.id.button_delete_unit);
        assertEquals(BUTTON, delete.getCurrentTextColor());
        delete.performClick();
        // Only the activity's finishing is checked; Robolectric does not bring the list back by
        // itself.
        waitFor(unit::isFinishing);
        // Of the user's two units, only 1001 remains in the stored list.
        assertEquals("[\"1001\"]", standIn.user(EMAIL).getJSONArray("Units").toString());
    }
}

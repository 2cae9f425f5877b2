/*
 * Shows one tank unit's settings, lets the user edit its name and notification options, and offers
 * calling the support number or requesting a fill. onCreateView wires the views and listeners,
 * then calls loadUnitDetails, whose asynchronous WebProxy callback fills every control and stores
 * the support phone number and fill-request flag in fields. The call button and the save action
 * later read those fields and the controls' current state. The hosting activity must be a
 * UnitActivity, because the unit's Id and other fields come from its getUnitInfo JSON, and a
 * successful save writes the edited values back into that same object. Each server callback checks
 * for a detached activity before touching the UI, except the dealer-details and image-download
 * callbacks.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.models.Dealer;
import ca.vallania.nee_vo.services.queries.SendFillRequestQuery;
import ca.vallania.nee_vo.services.queries.UpdatePropaneDeviceRequestQuery;
import ca.vallania.nee_vo.services.utils.UnitMeasurementSystemHelper;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.widgets.RangeSeekBar;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for all three switches and the range bar. Any switch toggle
 * re-runs the visibility check, and any change to the bar rewrites the alert-level text.
 */
public class EditUnitFragment extends NeeVoFragment implements
                                                    CompoundButton.OnCheckedChangeListener,
                                                    RangeSeekBar.OnRangeSeekBarChangeListener {
    private TextView serialNumberTextView;
    private TextView capacityTextView;
    private TextView levelTextView;
    /**
     * An editable field; if it holds no text on save, no custom name is put in the update query.
     */
    private EditText customNameTextView;
    private Switch alertsSwitch;
    private TextView alertsLevelsTextView;
    /**
     * The selected maximum is loaded from and saved as NotifyAt1, and the selected minimum as
     * NotifyAt2.
     */
    private RangeSeekBar notificationRangeSeekBar;
    private Switch fillDetectionSwitch;
    private Switch notifyDispatchSwitch;
    private TextView notifyDispatchTextView;
    /**
     * Read by setDealerDetails, which hides the call button when this is null.
     */
    private Dealer dealer;
    /**
     * Turns a raw capacity into display text once the user's measurement system has been fetched
     * asynchronously.
     */
    private UnitMeasurementSystemHelper unitSystem;
    private Button buttonCallService;
    private Button buttonRequestFill;
    private ImageView companyLogo;
    /**
     * The request code of the CALL_PHONE prompt, read back by UnitActivity.
     */
    public static final int REQUEST_CALL_PHONE_PERMISSION = 1;

    /**
     * Set from CompanySupportPhoneNumber in the device-details response, or from the dealer's
     * phone in setDealerDetails, and read when a call is placed.
     */
    private String companySupportPhoneNumber;
    /**
     * Mirrors CompanyFillRequestAvailable from the device-details response; when false, the
     * request-fill button is hidden.
     */
    private boolean fillRequestAvailable = false;

    /**
     * Binds the views, attaches the click and change listeners, registers this fragment with the
     * UnitActivity, and starts the asynchronous detail load. Controls show their layout defaults
     * until that load's callback fills them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_edit_unit, container, false);

        // The explicit casts are needed because this findViewById result is used as a View
        // subtype; the later assignments rely on generic inference instead.
        serialNumberTextView = (TextView) view.findViewById(R.id.serial_number_textview);
        capacityTextView = (TextView) view.findViewById(R.id.capacity_textview);
        levelTextView = (TextView) view.findViewById(R.id.level_textview);
        customNameTextView = (EditText) view.findViewById(R.id.custom_name_textedit);
        alertsSwitch = (Switch) view.findViewById(R.id.alerts_levels_switch);
        alertsLevelsTextView = (TextView) view.findViewById(R.id.alerts_levels_textview);
        notificationRangeSeekBar = (RangeSeekBar) view.findViewById(R.id.notification_range_seek_bar);
        fillDetectionSwitch = (Switch) view.findViewById(R.id.fill_detection_switch);
        notifyDispatchTextView = (TextView) view.findViewById(R.id.notify_when_dispatched_text);
        notifyDispatchSwitch = (Switch) view.findViewById(R.id.on_dispatch_switch);
        Button authUsersButton = (Button) view.findViewById(R.id.view_authorized_users_button);
        Button removeUnitButton = (Button) view.findViewById(R.id.remove_unit_button);
        buttonCallService = view.findViewById(R.id.call_service_button);
        buttonRequestFill = view.findViewById(R.id.request_fill_button);
        companyLogo = view.findViewById(R.id.company_logo_image_view);

        // A single helper instance is kept so the capacity callback in loadUnitDetails can reuse
        // it.
        unitSystem = new UnitMeasurementSystemHelper();


        // Opens the authorized-users screen through the host activity's navigation, tagged with
        // the fragment's name.
        authUsersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthorizationListFragment fragToNavigate = new AuthorizationListFragment();

                getNeeVoActivity().navigateTo(fragToNavigate, "AuthorizationListFragment");
            }
        });

        // Opens the unit-removal screen in the same way as the authorized-users button.
        removeUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteUnitFragment fragToNavigate = new DeleteUnitFragment();

                getNeeVoActivity().navigateTo(fragToNavigate, "DeleteUnitFragment");
            }
        });



        // From API 23, CALL_PHONE is a runtime permission. If it is missing, only the prompt is
        // shown and no call is made on this tap; if granted, or on older releases, the call is
        // placed at once.
        buttonCallService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(getNeeVoActivity(),
                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // do not have permission request it
                        ActivityCompat.requestPermissions(getNeeVoActivity(),
                                new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PHONE_PERMISSION);
                    }
                    else {
                        callSupportPhoneNumber();
                    }
                }
                else {
                    callSupportPhoneNumber();
                }
            }
        });

        // Asks for confirmation first; only the Yes button sends the fill request, and No just
        // closes the dialog.
        buttonRequestFill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.question_fill_title))
                        .setMessage(getResources().getString(R.string.question_fill_msg))
                        .setPositiveButton(R.string.common_action_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendFillRequest();
                            }
                        })
                        .setNegativeButton(R.string.common_action_no, null)
                        .create();

                // Avoid the question getting dismissed
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.show();
            }
        });

        // All three switches share onCheckedChanged. Only the alerts switch changes what
        // refreshControlVisibility shows, but the other two still trigger it.
        alertsSwitch.setOnCheckedChangeListener(this);
        fillDetectionSwitch.setOnCheckedChangeListener(this);
        notifyDispatchSwitch.setOnCheckedChangeListener(this);

        // Clearing the color filter shows each thumb drawable without the tint set on it.
        alertsSwitch.getThumbDrawable().clearColorFilter();
        fillDetectionSwitch.getThumbDrawable().clearColorFilter();
        notifyDispatchSwitch.getThumbDrawable().clearColorFilter();


        // With notify-while-dragging on, the alert-level text updates live during a drag instead
        // of only on release.
        notificationRangeSeekBar.setNotifyWhileDragging(true);
        notificationRangeSeekBar.setOnRangeSeekBarChangeListener(this);

        // Registration comes before the load so the activity already holds this fragment while the
        // request is pending.
        getUnitActivity().setEditUnitFragment(this);
        loadUnitDetails();

        // Without this flag, onCreateOptionsMenu is not called and the Save action would not
        // appear.
        setHasOptionsMenu(true);

        setActivityTitle(getResources().getString(R.string.title_unit_detail));

        return view;
    }

    /**
     * ACTION_CALL dials directly rather than opening the dialer, which is why CALL_PHONE is
     * requested first. Any exception from building or starting the intent, such as no handler for
     * calls, becomes a long toast. The method is public so it can be invoked from outside the
     * fragment.
     */
    public void callSupportPhoneNumber() {
        try {
            Intent phoneIntent = new Intent(Intent.ACTION_CALL);
            phoneIntent.setData(Uri.parse("tel:" + companySupportPhoneNumber));
            startActivity(phoneIntent);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Unable to complete action. Device does not support voice calling.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sends a fill request for the current unit. If the unit info has no Id, the JSONException is
     * only logged and the query goes out without a device id. The reply's SendFillRequest code
     * chooses the dialog: 1 for success, 2 for a limit warning, 3 for an error; any other code
     * shows nothing.
     */
    public void sendFillRequest() {
        SendFillRequestQuery query = new SendFillRequestQuery();

        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {
            query.setPropaneDeviceId(getUnitActivity().getUnitInfo().getString("Id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            webProxy.sendFillRequest(query, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // Avoids using resources or building a dialog after the fragment has lost its
                    // activity.
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    // Empty strings mean no dialog; they stay empty for unknown codes or when
                    // parsing throws.
                    String alertTitle = "", alertMessage = "";

                    try {
                        switch (response.getJSONObject().getInt("SendFillRequest")) {
                            case 1:
                                alertTitle = getResources().getString(R.string.fill_request_response_alert_success_title);
                                alertMessage = getResources().getString(R.string.fill_request_response_alert_success_message);

                                // Append the provider's custom message, if there is one.
                                String customMessage = response.getJSONObject().isNull("FillRequestCustomMesssage") ? null : response.getJSONObject().getString("FillRequestCustomMesssage");
                                // For example, success text "Request sent" with custom message
                                // "Call us" becomes "Request sent" on one line and "Call us" on
                                // the next.
                                if (customMessage != null && !customMessage.equals("") && !customMessage.isEmpty()){
                                    alertMessage += "\n";
                                    alertMessage += response.getJSONObject().getString("FillRequestCustomMesssage");
                                }
                                break;

                            case 2:
                                alertTitle = getResources().getString(R.string.fill_request_response_alert_limit_warning_title);
                                alertMessage = getResources().getString(R.string.fill_request_response_alert_limit_warning_message);
                                break;

                            case 3:
                                alertTitle = getResources().getString(R.string.fill_request_response_alert_error_title);
                                alertMessage = getResources().getString(R.string.fill_request_response_alert_error_message);
                                break;

                            default:
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A dialog is built only when both strings were filled in by codes 1 to 3.
                    if (!alertTitle.equals("") && !alertMessage.equals("")) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(alertTitle)
                                .setMessage(alertMessage)
                                .setNeutralButton(getResources().getString(R.string.common_action_ok), null)
                                .show();
                    }
                }

                @Override
                public void onError(int httpCode) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    // A failed HTTP call gives only a generic error toast; the httpCode is not
                    // used.
                    Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });

        } catch (MissingCredentialsException e) {
            // Without credentials, the request is never sent and the user gets no feedback beyond
            // the log.
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ignores which control changed and recomputes visibility from the alerts switch alone.
        refreshControlVisibility();
    }

    /**
     * The level text and range bar are shown only while critical-level alerts are on. GONE frees
     * their layout space when they are hidden.
     */
    private void refreshControlVisibility() {
        if (alertsSwitch.isChecked()) {
            alertsLevelsTextView.setVisibility(View.VISIBLE);
            notificationRangeSeekBar.setVisibility(View.VISIBLE);
        }
        else {
            alertsLevelsTextView.setVisibility(View.GONE);
            notificationRangeSeekBar.setVisibility(View.GONE);
        }
    }

    /**
     * The format arguments go maximum first, then minimum, and the int casts truncate. For
     * example, a selected max of 40.9 and min of 20.0 are passed as 40 and 20. The string resource
     * may contain HTML markup, which fromHtml turns into styled text.
     */
    private void refreshPercentValue() {
        final Spanned htmlTextToDisplay = Html.fromHtml(getString(R.string.alerts_levels_text,
                        (int)notificationRangeSeekBar.getSelectedMaxValue(),
                        (int)notificationRangeSeekBar.getSelectedMinValue()));

        alertsLevelsTextView.setText(htmlTextToDisplay);
    }

    @Override
    public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Number minValue, Number maxValue) {
        // The values passed in are ignored; refreshPercentValue reads the bar's selection
        // directly.
        refreshPercentValue();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Provide menu resource to inflate
        inflater.inflate(R.menu.menu_simple_save, menu);
    }

    /**
     * Save is handled here and returns true. Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                saveUnitDetails();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Throws ClassCastException if this fragment is hosted by anything other than a UnitActivity.
     */
    private UnitActivity getUnitActivity() {
        return (UnitActivity)getNeeVoActivity();
    }

    /**
     * Fetches the device details for the unit's Id and fills every control from the reply. If the
     * Id is missing, id stays null and is still passed to the proxy.
     */
    private void loadUnitDetails() {
        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        String id = null;
        try {
            id = getUnitActivity().getUnitInfo().getString("Id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            webProxy.getPropaneDeviceDetails(id, new ICallback() {
            @Override
            public void onResult(CallResponse response) {
                if (getActivity() == null) {
                    return; // Calling activity was closed
                }

                try {
                    // Each getDouble, getBoolean or getString below throws if its key is missing.
                    // That aborts the rest of this block, leaving the controls set so far and the
                    // rest at their defaults.
                    double capacity = response.getJSONObject().getDouble("TankCapacity");
                    // The serial number is read as a double and later shown with no decimals, so
                    // 123456.0 displays as "123456".
                    double serialNumber = getUnitActivity().getUnitInfo().getDouble("SerialNumber");
                    String customName = getUnitActivity().getUnitInfo().getString("CustomName");
                    double currentLevel = getUnitActivity().getCurrentLevel();

                    boolean notifyCriticalLevels = response.getJSONObject().getBoolean("NotifyCriticalLevels");
                    boolean notifyFillDetection = response.getJSONObject().getBoolean("NotifyFillDetection");

                    boolean notifyDispatchEnabled = response.getJSONObject().getBoolean("NotifyDispatchEnabled");
                    boolean notifyDispatch = response.getJSONObject().getBoolean("NotifyDispatch");

                    int notifyAt1Value;
                    int notifyAt2Value;

                    // With org.json, a JSON null read by getString comes back as the text "null",
                    // which is why that value is tested for along with empty.
                    companySupportPhoneNumber = response.getJSONObject().getString("CompanySupportPhoneNumber");
                    fillRequestAvailable = response.getJSONObject().getBoolean("CompanyFillRequestAvailable");

                    if(companySupportPhoneNumber == null || companySupportPhoneNumber == "null" || companySupportPhoneNumber.isEmpty()){
                        buttonCallService.setVisibility(View.GONE);
                    }

                    // The button is only ever hidden here, never re-shown, so it starts visible
                    // from the layout.
                    if(!fillRequestAvailable){
                        buttonRequestFill.setVisibility(View.GONE);
                    }

                    // Rounds to a whole percent with a literal percent sign; for example, 42.6
                    // gives "43%".
                    levelTextView.setText(String.format(Locale.getDefault(), "%.0f%%", currentLevel));
                    serialNumberTextView.setText(String.format(Locale.getDefault(), "%.0f", serialNumber));

                    if (customName == null || customName == "null") {
                        customNameTextView.setText("");
                    }
                    else {
                        customNameTextView.setText(customName);
                    }

                    // A positive capacity is formatted once the measurement system arrives, on the
                    // main thread, after the long cast drops any fraction (250.7 becomes 250). A
                    // zero or negative capacity shows "---" straight away.
                    if (capacity > 0) {
                        unitSystem.getUnitSystem(getNeeVoActivity())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(system -> {
                                    capacityTextView.setText(unitSystem.getMeasurementValueTextDisplay(system, (long) capacity));
                                });
                    } else {
                        capacityTextView.setText("---");
                    }

                    // The bar's absolute bounds are the fallback when the server has no saved
                    // levels.
                    int defaultMaxLevel = (int) notificationRangeSeekBar.getAbsoluteMaxValue();
                    int defaultMinLevel = (int) notificationRangeSeekBar.getAbsoluteMinValue();

                    // A "null" NotifyAt1 falls back to the bar's absolute maximum, and a "null"
                    // NotifyAt2 to its absolute minimum. A missing key throws instead and ends the
                    // update.
                    notifyAt1Value = response.getJSONObject().getString("NotifyAt1") != "null" ? response.getJSONObject().getInt("NotifyAt1") : defaultMaxLevel;
                    notifyAt2Value = response.getJSONObject().getString("NotifyAt2") != "null" ? response.getJSONObject().getInt("NotifyAt2") : defaultMinLevel;

                    // setChecked fires onCheckedChanged only if the state actually changes, which
                    // is why refreshControlVisibility is also called explicitly at the end.
                    alertsSwitch.setChecked(notifyCriticalLevels);

                    // The maximum is applied before the minimum, the same pairing that
                    // saveUnitDetails uses.
                    notificationRangeSeekBar.setSelectedMaxValue(notifyAt1Value);
                    notificationRangeSeekBar.setSelectedMinValue(notifyAt2Value);

                    // The dispatch option and its label appear only when the server reports the
                    // feature enabled for this unit.
                    if (notifyDispatchEnabled) {
                        notifyDispatchTextView.setVisibility(View.VISIBLE);
                        notifyDispatchSwitch.setVisibility(View.VISIBLE);
                    }
                    else {
                        notifyDispatchTextView.setVisibility(View.GONE);
                        notifyDispatchSwitch.setVisibility(View.GONE);
                    }

                    notifyDispatchSwitch.setChecked(notifyDispatch);
                    fillDetectionSwitch.setChecked(notifyFillDetection);

                    // Runs last so the level text and visibility reflect the values just loaded.
                    refreshPercentValue();
                    refreshControlVisibility();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int httpCode) {
                if (getActivity() == null) {
                    return; // Calling activity was closed
                }

                // Loading failures give a generic toast, and the controls keep their layout
                // defaults.
                Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
            }
        });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the dealer record, loads it into the dealer field and then updates the call button.
     * Nothing happens if there is no UnitActivity, and request errors are silently ignored.
     */
    private void loadDealerDetails(String dealerId) {
        if (getUnitActivity() == null) {
            return;
        }

        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {
            webProxy.getDealerDetails(dealerId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        // initFromJson fills the existing dealer object from the reply; if it
                        // throws JSONException, setDealerDetails is skipped.
                        dealer.initFromJson(response.getJSONObject());

                        setDealerDetails();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int httpCode) {

                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the call button only when there is a dealer with a non-empty phone number. That number
     * also replaces companySupportPhoneNumber, so later calls dial the dealer.
     */
    private void setDealerDetails() {
        if(dealer == null){
            buttonCallService.setVisibility(View.GONE);
        }
        else {
            companySupportPhoneNumber = dealer.getPhoneNumber();

            if(companySupportPhoneNumber == null || companySupportPhoneNumber == "null" || companySupportPhoneNumber.isEmpty()) {
                buttonCallService.setVisibility(View.GONE);
            }
            else {
                buttonCallService.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the update from the controls' current state and, on success, copies the same values
     * into the activity's unit info before leaving the screen. An empty name field leaves the
     * query's custom name unset.
     */
    private void saveUnitDetails() {
        UpdatePropaneDeviceRequestQuery query = new UpdatePropaneDeviceRequestQuery();

        try {
            query.setPropaneDeviceId(getUnitActivity().getUnitInfo().getString("Id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (customNameTextView.getText().length() > 0) {
            query.setCustomName(customNameTextView.getText().toString());
        }

        query.setNotifyCriticalLevels(alertsSwitch.isChecked());
        // Values go out as doubles, while the load path read them back with getInt.
        query.setNotifyAt1(notificationRangeSeekBar.getSelectedMaxValue().doubleValue());
        query.setNotifyAt2(notificationRangeSeekBar.getSelectedMinValue().doubleValue());

        query.setNotifyFillDetection(fillDetectionSwitch.isChecked());

        query.setNotifyDispatch(notifyDispatchSwitch.isChecked());

        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {
            // Unit info is updated only after the server confirms the save, so a failed save
            // leaves it as it was.
            webProxy.updatePropaneDevice(query, new ICallback() {
            @Override
            public void onResult(CallResponse response) {
                if (getActivity() == null) {
                    return; // Calling activity was closed
                }

                // Keep modified information in the unit info.
                try {
                    // The activity's shared unit info is kept in step with what was saved, so the
                    // activity keeps the new values.
                    getUnitActivity().getUnitInfo().put("NotifyCriticalLevels", alertsSwitch.isChecked());
                    getUnitActivity().getUnitInfo().put("NotifyAt1", notificationRangeSeekBar.getSelectedMaxValue().doubleValue());
                    getUnitActivity().getUnitInfo().put("NotifyAt2", notificationRangeSeekBar.getSelectedMinValue().doubleValue());

                    if (customNameTextView.getText().length() > 0) {
                        getUnitActivity().getUnitInfo().put("CustomName", customNameTextView.getText());
                    }
                    else {
                        // Stores the text "null" for an empty name, which the load path turns back
                        // into an empty field.
                        getUnitActivity().getUnitInfo().put("CustomName", "null");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Toast.makeText(getActivity(),
                        getResources().getString(R.string.updated_unit),
                        Toast.LENGTH_LONG).show();

                // Goes back to the previous screen once the save succeeds; on error, the user
                // stays here.
                getNeeVoActivity().onBackPressed();
            }

            @Override
            public void onError(int httpCode) {
                if (getActivity() == null) {
                    return; // Calling activity was closed
                }

                Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
            }
        });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached images live in the app's private files directory, named by their image id.
     */
    private String getCompanyImagePath(String imageName) {
        File directory = getNeeVoActivity().getApplicationContext().getFilesDir();
        return new File(directory, imageName).getAbsolutePath();
    }

    /**
     * Uses the locally cached logo when a file for CompanyImageId exists, otherwise downloads it.
     * A failed read of the id leaves it null.
     */
    private void loadCompanyImage(JSONObject unitDetails) {
        String companyImageId = null;
        try {
            companyImageId = unitDetails.getString("CompanyImageId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // For a null id or either of the listed values, the logo is hidden and nothing is fetched.
        if (companyImageId == null || companyImageId.equals("00000000-0000-0000-0000-000000000000") || companyImageId.equals("null")) {
            companyLogo.setVisibility(View.GONE);
            return;
        }

        File file = new File(getCompanyImagePath(companyImageId));

        if (file.exists()) {
            // decodeFile returns null for an unreadable file, in which case the image view is left
            // with no bitmap.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

            companyLogo.setVisibility(View.VISIBLE);
            companyLogo.setImageBitmap(bitmap);
        }
        else {
            loadDealerImageFromServer(companyImageId);
        }
    }

    /**
     * Downloads the image as Base64, decodes and displays it, then caches it as a PNG file named
     * by the id so the next loadCompanyImage reads it locally. Any failure in decoding, displaying
     * or writing is caught and only logged.
     */
    private void loadDealerImageFromServer(String companyImageId) {
        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        try {
            webProxy.getImage(companyImageId, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    try {
                        String base64TileIconData = response.getJSONObject().getString("Image");
                        byte[] iconRawData = Base64.decode(base64TileIconData, Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(iconRawData, 0, iconRawData.length);

                        companyLogo.setVisibility(View.VISIBLE);
                        companyLogo.setImageBitmap(decodedByte);

                        // Save Image to directory.
                        FileOutputStream outputStream = new FileOutputStream(getCompanyImagePath(companyImageId));
                        // PNG is lossless, so the quality value of 100 has no effect on the saved
                        // file.
                        decodedByte.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(int httpCode) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    // Shows a generic error toast if the download fails, and the logo keeps
                    // whatever visibility it had.
                    Toast.makeText(getActivity(), getResources().getString(R.string.info_error), Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }
}

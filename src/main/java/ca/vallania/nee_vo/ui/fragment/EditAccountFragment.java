/*
 * Edits the user's profile in two web calls. onCreateView wires the save button and starts
 * loadUserInfos, whose callback fills the form and checks the radio button that matches
 * UnitMeasurementSystem. saveUserInfos validates the form and sends an UpdateUserQuery. On success
 * it writes the same four values into the application's kept profile JSON and then goes back.
 * Every callback returns early when the fragment is no longer attached to an activity.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.UpdateUserQuery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the user's name, phone number and unit system. The fields are filled from getUserInfos
 * and saved with updateUser; the first and last names are required.
 */
public class EditAccountFragment extends NeeVoFragment {

    /**
     * Fields, because both the load callback and the save handler reach these views after
     * onCreateView has returned.
     */
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText phoneEditText;
    private RadioButton metricRadioButton;
    private RadioButton imperialRadioButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_account, container, false);

        firstNameEditText = (EditText) view.findViewById(R.id.first_name_edittext);
        lastNameEditText = (EditText) view.findViewById(R.id.last_name_edittext);
        phoneEditText = (EditText) view.findViewById(R.id.phone_number_edittext);
        metricRadioButton = (RadioButton) view.findViewById(R.id.unit_system_metric_radio);
        imperialRadioButton = (RadioButton) view.findViewById(R.id.unit_system_imperial_radio);
        Button saveButton = (Button) view.findViewById(R.id.button_save_account);

        saveButton.setOnClickListener(v -> {
            UnitFragment.hideKeyboardFrom(getActivity(), v);
            saveUserInfos();
        });

        // Runs once per view creation, so the form is filled again from the server whenever the
        // view is recreated.
        loadUserInfos();

        setActivityTitleWithColor(getResources().getString(R.string.edit_account_title));
        return view;
    }

    private void loadUserInfos() {
        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {
            webProxy.getUserInfos(new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    JSONObject profile = response.getJSONObject();
                    // With no profile object the fields stay empty and neither radio button is
                    // checked by this code.
                    if (profile == null) {
                        return;
                    }
                    firstNameEditText.setText(AccountFragment.field(profile, "FirstName"));
                    lastNameEditText.setText(AccountFragment.field(profile, "LastName"));
                    phoneEditText.setText(AccountFragment.field(profile, "PhoneNumber"));
                    // optInt gives 0 for a missing or non-numeric value, so anything other than 1
                    // checks metric.
                    if (profile.optInt("UnitMeasurementSystem") == 1) {
                        imperialRadioButton.setChecked(true);
                    } else {
                        metricRadioButton.setChecked(true);
                    }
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

    private void saveUserInfos() {
        // Final, so that the update callback can write the exact values that were sent into the
        // kept profile.
        final String firstName = firstNameEditText.getText().toString().trim();
        final String lastName = lastNameEditText.getText().toString().trim();
        final String phoneNumber = phoneEditText.getText().toString().trim();
        // Mirrors the load: imperial checked sends 1, anything else sends 0.
        final int unitSystem = imperialRadioButton.isChecked() ? 1 : 0;

        // The phone number may be empty; only the two names are required.
        if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();
            return;
        }

        UpdateUserQuery query = new UpdateUserQuery();
        query.setFirstName(firstName);
        query.setLastName(lastName);
        query.setPhoneNumber(phoneNumber);
        query.setUnitMeasurementSystem(unitSystem);

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {
            webProxy.updateUser(query, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    // The kept profile follows, so the new unit system shows at once.
                    JSONObject profile = getNeeVoActivity().getNeeVoApplication().getProfile();
                    // With no kept profile, only the server copy is updated.
                    if (profile != null) {
                        try {
                            // Uses the values captured before sending, not the contents of the
                            // fields when the callback runs.
                            profile.put("FirstName", firstName);
                            profile.put("LastName", lastName);
                            profile.put("PhoneNumber", phoneNumber);
                            profile.put("UnitMeasurementSystem", unitSystem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    Toast.makeText(getActivity(), R.string.edit_account_updated, Toast.LENGTH_LONG).show();
                    // Leaves the screen only after success; on error the form stays filled so it
                    // can be sent again.
                    getNeeVoActivity().backPressed();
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
            // Without kept credentials the update is not sent and no message is shown.
            e.printStackTrace();
        }
    }
}

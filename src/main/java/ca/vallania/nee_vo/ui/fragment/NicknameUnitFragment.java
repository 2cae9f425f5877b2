/*
 * Lets the user give a unit a custom name or skip back to the previous screen. The unit's current
 * details arrive as a JSON string in the UnitInfo argument. On update, the name is checked for
 * emptiness, then an UpdatePropaneDeviceRequestQuery is built from the new name plus the unit's
 * existing id and notification settings and sent through WebProxy. Success returns to the previous
 * screen; failure shows an error and keeps the form for another try.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.UpdatePropaneDeviceRequestQuery;

import org.json.JSONException;
import org.json.JSONObject;

public class NicknameUnitFragment extends NeeVoFragment {

    private EditText txtCustomName;
    /**
     * Parsed from the UnitInfo argument in onCreateView; stays null when no arguments are given.
     */
    private JSONObject unitInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the Layout of the Fragment
        View view = inflater.inflate(R.layout.fragment_nickname_unit, container, false);

        txtCustomName = (EditText)view.findViewById(R.id.custom_name_edittext);
        Button btnUpdate = (Button)view.findViewById(R.id.button_update_unit);
        Button btnSkip = (Button)view.findViewById(R.id.button_skip);

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    saveUnitDetails();
                }
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNeeVoActivity().onBackPressed();
            }
        });

        Bundle args = getArguments();
        if (args != null) {
            try {
                // The argument holds the unit as serialized JSON text; a parsing failure is only
                // logged.
                unitInfo = new JSONObject(args.getString("UnitInfo"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setActivityTitleWithColor(getResources().getString(R.string.title_register_unit));

        return view;
    }

    public boolean validateForm() {
        // TextUtils.isEmpty treats null and a zero-length entry as empty; a name made only of
        // spaces passes.
        if (TextUtils.isEmpty(txtCustomName.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void saveUnitDetails() {
        UpdatePropaneDeviceRequestQuery query = new UpdatePropaneDeviceRequestQuery();
        query.setCustomName(txtCustomName.getText().toString());

        // The notification settings are copied unchanged from unitInfo, so this update alters only
        // the custom name. A missing key stops the copying at that field and is only logged.
        try {
            query.setPropaneDeviceId(unitInfo.getString("Id"));
            query.setNotifyCriticalLevels(unitInfo.getBoolean("NotifyCriticalLevels"));
            query.setNotifyAt1(unitInfo.getDouble("NotifyAt1"));
            query.setNotifyAt2(unitInfo.getDouble("NotifyAt2"));
            query.setNotifyFillDetection(unitInfo.getBoolean("NotifyFillDetection"));
            query.setNotifyDispatch(unitInfo.getBoolean("NotifyDispatch"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {
            webProxy.updatePropaneDevice(query, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    if (getActivity() == null) {
                        return;
                    }

                    Toast.makeText(NicknameUnitFragment.this.getActivity(), getResources().getString(R.string.updated_unit), Toast.LENGTH_LONG).show();
                    // Success leaves the screen through back navigation; the error path keeps it
                    // open so the name can be sent again.
                    getNeeVoActivity().onBackPressed();
                }

                @Override
                public void onError(int responseCode) {
                    if (getActivity() == null) {
                        return;
                    }

                    Toast.makeText(NicknameUnitFragment.this.getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            // A MissingCredentialsException from WebProxy is only logged, so nothing is shown to
            // the user and the screen stays as it is.
            e.printStackTrace();
        }
    }

}

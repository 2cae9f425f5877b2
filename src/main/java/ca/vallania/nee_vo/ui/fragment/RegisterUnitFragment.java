/*
 * Lets the user type an activation code, registers the unit with the server, and on acceptance
 * hands the returned unit details to the nickname screen. A tap on the register button runs
 * validateForm, builds a RegisterPropaneDeviceRequestQuery from the code and passes it to addUnit.
 * addUnit sends it through WebProxy and maps the numeric "RegisterPropaneDevice" answer through
 * RegisterUnitReturnCode to choose either navigation or a toast. A separate help button opens a
 * full-screen instructions popup over a blurred background, and the popup's close button undoes
 * both.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.RegisterPropaneDeviceRequestQuery;

import io.alterac.blurkit.BlurLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUnitFragment extends NeeVoFragment {


    /**
     * Visible and blurring only while the help popup is open; the help and close listeners toggle
     * it together.
     */
    private BlurLayout blurLayout;
    private Button btnRegisterUnit;
    /**
     * Replaced by a new window on every help tap, so the close listener dismisses whichever popup
     * the field holds when it is clicked.
     */
    private PopupWindow mHelpPopup;
    private Button mHelpButton;
    private EditText txtActivationCode;

    public RegisterUnitFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_unit, container, false);

        txtActivationCode = rootView.findViewById(R.id.activation_code_edittext);
        btnRegisterUnit = rootView.findViewById(R.id.button_register_unit);
        blurLayout = rootView.findViewById(R.id.blurLayout);

        // Set Listeners

        btnRegisterUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validateForm shows its own toast when it fails, so nothing more is done here.
                if (validateForm()) {
                    RegisterPropaneDeviceRequestQuery query = new RegisterPropaneDeviceRequestQuery();
                    // The code is sent exactly as typed, with no trimming; a code made only of
                    // spaces passes validateForm because TextUtils.isEmpty checks length only.
                    query.setAuthorizationCode(txtActivationCode.getText().toString());
                    addUnit(query);
                }
            }
        });


        mHelpButton = rootView.findViewById(R.id.unit_register_help_button);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Inflate the custom layout
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated with no parent; the PopupWindow below gives the view its
                    // match-parent size in both directions.
                    final View popupView = inflater.inflate(R.layout.custom_popup_layout, null);

                    // Create a new popup window
                    mHelpPopup = new PopupWindow(popupView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                    mHelpPopup.setAnimationStyle(R.style.popup_window_animation );

                    TextView txtUnitStatus = popupView.findViewById(R.id.popup_txt_instructions);
                    txtUnitStatus.setText(R.string.RegisterTank_popup_instructions);



                    // Get a reference to the close button in the custom layout
                    final Button closeButton = popupView.findViewById(R.id.popup_btn_close);

                    // Set a click listener for the close button
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dismiss the popup window and remove the blur
                            mHelpPopup.dismiss();
                            // Pausing the blur and hiding its layout undo the VISIBLE and
                            // startBlur pair set when the popup was shown.
                            blurLayout.pauseBlur();
                            blurLayout.setVisibility(View.GONE);
                        }
                    });

                    // Show the popup window at the center of the screen
                    mHelpPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
                    blurLayout.setVisibility(View.VISIBLE);
                    blurLayout.startBlur();

            }
        });


        setActivityTitleWithColor(getResources().getString(R.string.title_register_unit));
        return rootView;
    }

    /**
     * Returns false and shows a long toast when the activation code field is empty; any non-empty
     * text counts as valid.
     */
    public boolean validateForm() {

        // REQUIRED FIELD
        if (TextUtils.isEmpty(txtActivationCode.getText())) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void addUnit(RegisterPropaneDeviceRequestQuery registerNewPropaneDeviceQuery) {
        // Disabled so a second tap cannot send a duplicate registration while one is pending. Both
        // onResult and onError turn it back on, as does the missing-credentials path.
        btnRegisterUnit.setEnabled(false);
        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {
            webProxy.registerPropaneDevice(registerNewPropaneDeviceQuery, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    // The answer can arrive after the fragment has left its activity; no view or
                    // toast is touched then.
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    btnRegisterUnit.setEnabled(true);
                    try {
                        // The field arrives as text and is parsed to an int, e.g. "3" gives
                        // MaximumAuthorizations and the refused toast, while "0" or "9" give
                        // Unknown. A missing key throws JSONException and ends in the
                        // unknown-error toast below.
                        RegisterUnitReturnCode registerStatus = RegisterUnitReturnCode.lookup(Integer.parseInt(response.getJSONObject().getString("RegisterPropaneDevice")));
                        // Navigate to edit unit name
                        if (registerStatus == RegisterUnitReturnCode.Accepted)
                        {
                            try {
                                // If the details object is missing, the error is only printed: no
                                // toast is shown, and the user stays here with the button enabled
                                // again.
                                JSONObject innerResponse = response.getJSONObject().getJSONObject("PropaneDeviceDetails");
                                migrateToNicknameFragment(innerResponse);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }


                        }
                        // Show Refused status
                        else if (registerStatus == RegisterUnitReturnCode.Refused || registerStatus == RegisterUnitReturnCode.MaximumAuthorizations) {
                            Toast.makeText(getActivity(), R.string.RegisterUnitTableViewController_alert_refused_message, Toast.LENGTH_LONG).show();

                        } else if (registerStatus == RegisterUnitReturnCode.Expired) {
                            Toast.makeText(getActivity(), R.string.RegisterUnitTableViewController_alert_expired_message, Toast.LENGTH_LONG).show();

                        } else if (registerStatus == RegisterUnitReturnCode.AlreadyUsed) {
                            Toast.makeText(getActivity(), R.string.RegisterUnitTableViewController_alert_already_used_message, Toast.LENGTH_LONG).show();

                        }
                        else {
                            Toast.makeText(getActivity(), R.string.RegisterUnitTableViewController_alert_unknown_message, Toast.LENGTH_LONG).show();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.RegisterUnitTableViewController_alert_unknown_message, Toast.LENGTH_LONG).show();

                    }


                }

                @Override
                public void onError(int errorCode) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    btnRegisterUnit.setEnabled(true);
                    // Every transport error code gets the same generic message; errorCode itself
                    // is not inspected.
                    Toast.makeText(getActivity(), R.string.RegisterUnitTableViewController_alert_error_message, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            btnRegisterUnit.setEnabled(true);
        }

    }


    /**
     * Passes the unit details as a JSON string under "UnitInfo" and swaps this fragment out with a
     * fade. The container is the NeeVo activity's root view id, and no back-stack entry is added.
     */
    private void migrateToNicknameFragment(JSONObject unitInfo)
    {
        Bundle bundle=new Bundle();
        bundle.putString("UnitInfo",unitInfo.toString()) ;

        NicknameUnitFragment nicknameUnitFragment= new NicknameUnitFragment();
        nicknameUnitFragment.setArguments(bundle);

        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(getNeeVoActivity().getRoot().getId(),nicknameUnitFragment).commit();

    }


    /**
     * Constants mirror the server's registration codes. lookup switches on literals, not on value,
     * so a new code needs both a constant and a case.
     */
    enum RegisterUnitReturnCode {
        Unknown(0),
        Accepted(1),
        Refused(2),
        MaximumAuthorizations(3),
        Expired(4),
        AlreadyUsed(5);

        private int value;

        private RegisterUnitReturnCode(int value) {
            this.value = value;
        }

        /**
         * Any number outside 1 to 5, including 0 and negatives, yields Unknown, which shows the
         * unknown-error toast.
         */
        public static RegisterUnitReturnCode lookup(int value) {
            switch (value) {
                case 1:
                    return Accepted;
                case 2:
                    return Refused;
                case 3:
                    return MaximumAuthorizations;
                case 4:
                    return Expired;
                case 5:
                    return AlreadyUsed;
                default:
                    return Unknown;
            }
        }
    }
}

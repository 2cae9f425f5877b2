/*
 * Collects the sign-up form, checks the four required fields locally, and sends an AccountQuery
 * through createAccount. The host activity is held in mListener from onAttach to onDetach, and
 * only when it implements OnFragmentInteractionListener. On success the callback builds a
 * LoginQuery from the email and password that were sent, pops this fragment, and then passes the
 * login on. A 400 error gets its own message; any other failure shows the general error.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.Activity;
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
import ca.vallania.nee_vo.services.queries.AccountQuery;
import ca.vallania.nee_vo.services.queries.LoginQuery;

import java.util.Locale;

/**
 * Creates an account with createAccount. Email, password, first and last names are required.
 * Once created, the screen goes back to the sign-in form and hands the new login to the hosting
 * activity, which signs in with it.
 */
public class CreateAccountFragment extends NeeVoFragment {

    /**
     * Implemented by the activity hosting this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onAccountCreated(LoginQuery loginQuery);
    }

    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText phoneEditText;
    private RadioButton imperialRadioButton;

    /**
     * Null when the host does not implement the interface, or after onDetach; the success callback
     * checks for null before using it.
     */
    private OnFragmentInteractionListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        emailEditText = (EditText) view.findViewById(R.id.create_account_email_edittext);
        passwordEditText = (EditText) view.findViewById(R.id.create_account_password_edittext);
        firstNameEditText = (EditText) view.findViewById(R.id.first_name_edittext);
        lastNameEditText = (EditText) view.findViewById(R.id.last_name_edittext);
        phoneEditText = (EditText) view.findViewById(R.id.phone_number_edittext);
        imperialRadioButton = (RadioButton) view.findViewById(R.id.unit_system_imperial_radio);
        Button createButton = (Button) view.findViewById(R.id.button_create_account_send);

        createButton.setOnClickListener(v -> {
            UnitFragment.hideKeyboardFrom(getActivity(), v);
            createAccount();
        });

        //Show back button
        getNeeVoActivity().toggleTopLeftBackButton(true);

        setActivityTitleWithColor(getResources().getString(R.string.create_account_title));
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The instanceof test keeps a host without the interface from causing a
        // ClassCastException; mListener then stays null.
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void createAccount() {
        // The email and names are trimmed, but the password is kept exactly as typed, so its
        // spaces count.
        final String email = emailEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString();
        String firstName = firstNameEditText.getText().toString().trim();
        String lastName = lastNameEditText.getText().toString().trim();

        // The phone number is optional: only these four fields are checked, and if any is empty
        // nothing is sent.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();
            return;
        }

        AccountQuery query = new AccountQuery();
        query.setEmail(email);
        query.setPassword(password);
        query.setFirstName(firstName);
        query.setLastName(lastName);
        query.setPhoneNumber(phoneEditText.getText().toString().trim());
        // Sends only the language code of the device locale, for example "fr" for a French
        // Canadian locale.
        query.setLanguage(Locale.getDefault().getLanguage());
        // Sends 1 when imperial is checked and 0 otherwise, so leaving imperial unchecked means
        // metric.
        query.setUnitMeasurementSystem(imperialRadioButton.isChecked() ? 1 : 0);

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        webProxy.createAccount(query, new ICallback() {
            @Override
            public void onResult(CallResponse response) {
                if (getActivity() == null) {
                    return; // Calling activity was closed
                }

                Toast.makeText(getActivity(), R.string.create_account_created, Toast.LENGTH_LONG).show();

                // Built from the values captured before sending, not from the fields, which may
                // have been edited since.
                LoginQuery loginQuery = new LoginQuery();
                loginQuery.setLogin(email);
                loginQuery.setPassword(password);

                // Back to the sign-in form first, so the login runs in its views.
                OnFragmentInteractionListener listener = mListener;
                // The listener is copied just above because this pop can detach the fragment, and
                // onDetach then sets mListener to null.
                getFragmentManager().popBackStackImmediate();
                if (listener != null) {
                    listener.onAccountCreated(loginQuery);
                }
            }

            @Override
            public void onError(int httpCode) {
                if (getActivity() == null) {
                    return; // Calling activity was closed
                }

                // 400: the address is already used.
                Toast.makeText(getActivity(), httpCode == 400 ? R.string.create_account_error : R.string.info_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}

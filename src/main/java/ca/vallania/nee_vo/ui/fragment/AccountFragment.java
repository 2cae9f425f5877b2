/*
 * Shows the signed-in user's name, email and phone, and offers the account actions. The three text
 * views are found in onCreateView and filled by loadUserInfos, which runs from onResume so that
 * edits show on return. Each profile value is read through the static field helper, which the edit
 * and authorization screens also use. Logging out goes through the application first, then starts
 * the sign-in screen and closes this one.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.activity.EditAccountActivity;
import ca.vallania.nee_vo.ui.activity.EditPasswordActivity;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;
import ca.vallania.nee_vo.ui.activity.TermOfUseActivity;

import org.json.JSONObject;

/**
 * The signed-in user's infos, reloaded on every resume, and the ways to edit the account, change
 * the password, read the terms of use and sign out.
 */
public class AccountFragment extends NeeVoFragment {

    /**
     * Kept as fields because the web callback fills them after onCreateView has returned.
     */
    private TextView nameTextView;
    private TextView emailTextView;
    private TextView phoneTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        nameTextView = (TextView) view.findViewById(R.id.account_name_textview);
        emailTextView = (TextView) view.findViewById(R.id.account_email_textview);
        phoneTextView = (TextView) view.findViewById(R.id.account_phone_textview);
        Button editAccountButton = (Button) view.findViewById(R.id.button_edit_account);
        Button editPasswordButton = (Button) view.findViewById(R.id.button_edit_password);
        Button termOfUseButton = (Button) view.findViewById(R.id.button_term_of_use);
        Button logoutButton = (Button) view.findViewById(R.id.button_logout);

        editAccountButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), EditAccountActivity.class)));
        editPasswordButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), EditPasswordActivity.class)));
        termOfUseButton.setOnClickListener(v -> startActivity(new Intent(getActivity(), TermOfUseActivity.class)));
        logoutButton.setOnClickListener(v -> logout());

        setActivityTitleWithColor(getResources().getString(R.string.account_title));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreateView refreshes the infos each time the user comes
        // back from the edit screens.
        loadUserInfos();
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
                    // A response with no JSON object leaves the texts as they are.
                    if (profile == null) {
                        return;
                    }
                    // Both names are joined and then trimmed, so an empty last name leaves no
                    // trailing space and two empty names give an empty text.
                    nameTextView.setText(String.format("%s %s", field(profile, "FirstName"), field(profile, "LastName")).trim());
                    emailTextView.setText(field(profile, "Email"));
                    phoneTextView.setText(field(profile, "PhoneNumber"));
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
            // Without kept credentials no request is sent, and the texts stay as they are.
            e.printStackTrace();
        }
    }

    /**
     * A missing key or a JSON null gives an empty text.
     */
    static String field(JSONObject profile, String key) {
        // isNull is true both for an absent key and for a JSON null value, so both give an empty
        // string.
        return profile.isNull(key) ? "" : profile.optString(key);
    }

    /**
     * Drops the kept login and goes back to the sign-in screen. The unit list closes on its next
     * resume, as it is no longer authenticated.
     */
    private void logout() {
        getNeeVoActivity().getNeeVoApplication().logout();

        Intent intent = new Intent(getActivity(), LoggedOutActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if LoggedOutActivity is already in the task, the
        // activities above it are closed and it comes to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Closes the account screen so that Back from the sign-in screen does not return to it.
        getActivity().finish();
    }
}

/*
 * Lets a user request a temporary password by email. A button click hides the keyboard, disables
 * the button and sends a TemporaryPasswordQuery through WebProxy. The asynchronous callback then
 * either shows a confirmation and leaves the screen, or re-enables the button and shows one of two
 * error messages, with HTTP 410 getting its own account message.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.queries.TemporaryPasswordQuery;

import java.net.HttpURLConnection;

public class ForgotPasswordFragment extends NeeVoFragment {

    /**
     * Disabled while a request is in flight so repeated taps cannot send several recovery
     * requests; only the error path turns it back on.
     */
    private Button forgotPasswordBtn;
    private EditText email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the Layout of the Fragment
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        email = (EditText) view.findViewById(R.id.forgotpass_email_edittext);
        forgotPasswordBtn = (Button) view.findViewById(R.id.button_forgot_password);
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnitFragment.hideKeyboardFrom(getActivity(), view);
                sendPasswordRecovery();
            }
        });

        //Hide keyboard
        getNeeVoActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Show back button
        getNeeVoActivity().toggleTopLeftBackButton(true);

        setActivityTitleWithColor(getResources().getString(R.string.title_forgot_password));
        return view;
    }

    /**
     * Sends the email field's text exactly as entered, with no local check; the server's response
     * alone decides which message appears.
     */
    private void sendPasswordRecovery() {
        forgotPasswordBtn.setEnabled(false);
        TemporaryPasswordQuery query = new TemporaryPasswordQuery();
        query.setEmail(email.getText().toString());

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        webProxy.sendTemporaryPassword(query, new ICallback() {
            @Override
            public void onResult(CallResponse callResponse) {

                // The callback can arrive after the fragment has left its activity; returning
                // early avoids showing a toast or navigating with no host.
                if (getActivity() == null) {
                    return;
                }

                Toast.makeText(ForgotPasswordFragment.this.getActivity(),
                        R.string.sent_password, Toast.LENGTH_LONG).show();
                getNeeVoActivity().backPressed();
            }

            @Override
            public void onError(int responseCode) {
                if (getActivity() == null) {
                    return;
                }

                forgotPasswordBtn.setEnabled(true);
                // HTTP 410 (Gone) gets its own account message; every other code, for example 404
                // or 500, falls back to the generic error.
                if (responseCode == HttpURLConnection.HTTP_GONE) {
                    Toast.makeText(ForgotPasswordFragment.this.getActivity(),
                            R.string.sent_password_account_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForgotPasswordFragment.this.getActivity(),
                            R.string.sent_password_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}

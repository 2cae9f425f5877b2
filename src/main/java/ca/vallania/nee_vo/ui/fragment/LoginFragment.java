/*
 * Shows the sign-in form, fills it from stored credentials and signs in automatically when both a
 * username and a password were saved. login swaps the button for a progress bar and sends a
 * LoginQuery through WebProxy. On success the host activity, which must implement
 * AuthenticationListener, may claim the result; otherwise the form is cleared and UnitListActivity
 * starts. mUsername carries the last username between resumes, and onStop resets the form so the
 * screen is clean when the user returns. The create-account and forgot-password buttons push their
 * fragments onto the host.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.security.Credentials;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.ui.activity.UnitListActivity;
import ca.vallania.nee_vo.ui.listener.AuthenticationListener;

import org.json.JSONException;

public class LoginFragment extends NeeVoFragment {

    private static final String LOG_TAG = "LoginFragment";

    public static final int REQUEST_CREATE_ACCOUNT = 1;
    public static final int REQUEST_CHANGE_PASSWORD = 2;

    /**
     * Filled from stored credentials at creation. After a successful default login, mUsername is
     * replaced with the entered email so onResume can put it back.
     */
    private String mUsername = null;
    private String mPassword = null;

    private EditText email_text;
    private EditText password_text;
    private Button mLogin;
    private ProgressBar loadingIndicator;

    /**
     * Set in onAttach from the host activity; consulted first on each successful login.
     */
    private AuthenticationListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mLogin = (Button) view.findViewById(R.id.button_login);
        Button btnCreate = (Button) view.findViewById(R.id.button_create_account);
        Button btnForgotPassword = (Button) view.findViewById(R.id.button_forgot_password);

        email_text = (EditText) view.findViewById(R.id.email_text);
        password_text = (EditText) view.findViewById(R.id.password_text);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.login_progress_bar);

        mLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                login();
            }
        });

        btnCreate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CreateAccountFragment fragmentCreateAccount = new CreateAccountFragment();
                getNeeVoActivity().navigateTo(fragmentCreateAccount, "CreateAccountFragment");
            }
        });

        btnForgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ForgotPasswordFragment fragmentForgotPassword = new ForgotPasswordFragment();
                getNeeVoActivity().navigateTo(fragmentForgotPassword, "ForgotPasswordFragment");
            }
        });

        loadCredentials();
        initForm();

        return view;
    }

    /**
     * Copies credentials only when the manager reports that it loaded stored ones; otherwise both
     * fields stay null and no auto-login happens.
     */
    private void loadCredentials() {
        boolean ok = getNeeVoActivity().getNeeVoApplication().getCredentialsManager().loadStoredCredentials();
        if (ok) {
            Credentials credentials = getNeeVoActivity().getNeeVoApplication().getCredentialsManager().getCredentials();
            mUsername = credentials.getUsername();
            mPassword = credentials.getPassword();
        }
    }

    /**
     * Must run after loadCredentials. Auto-login needs both values; with only a username stored,
     * the form is filled but nothing is sent.
     */
    public void initForm() {
        boolean autoLogin = false;
        if (mUsername != null && mPassword != null) {
            autoLogin = true;
        }

        email_text.setText(mUsername);
        password_text.setText(mPassword);

        if (autoLogin) {
            mLogin.requestFocus();
            login();
        }
    }

    private void clearFields() {
        email_text.setText("");
        password_text.setText("");
    }

    /**
     * A null argument leaves the matching field unchanged, so a caller can update just one of
     * them.
     */
    public void setFields(String username, String password) {
        if (username != null)
            email_text.setText(username);

        if (password != null)
            password_text.setText(password);
    }

    /**
     * Shows either the login button or the progress bar, not both; hiding the button while waiting
     * prevents a second submission.
     */
    private void setLoginButtonVisibility(Boolean isVisible) {
        if (isVisible) {
            loadingIndicator.setVisibility(View.GONE);
            mLogin.setVisibility(View.VISIBLE);
        } else {
            loadingIndicator.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores only the username; the password field was cleared in onStop and stays empty.
        email_text.setText(mUsername);
        getNeeVoActivity().setTitle("");
        getNeeVoActivity().toggleTopLeftBackButton(false);
        getNeeVoActivity().setTitle("");
    }

    public void login() {
        setLoginButtonVisibility(false);

        final LoginQuery loginQuery = new LoginQuery();
        loginQuery.setLogin(email_text.getText().toString());
        loginQuery.setPassword(password_text.getText().toString());

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        webProxy.login(loginQuery, new ICallback() {
            @Override
            public void onResult(CallResponse result) {

                if (getActivity() == null) {
                    return;
                }

                // A listener returning true takes over the result, so the form simply becomes
                // usable again. With no listener, or when it returns false, the default path opens
                // the unit list.
                if (LoginFragment.this.mListener != null && LoginFragment.this.mListener.onLogin(loginQuery, result.getJSONObject())) {
                    setLoginButtonVisibility(true);
                } else {

                    //Remember last valid username
                    mUsername = email_text.getText().toString();

                    //Clear the fields
                    clearFields();

                    Intent intent = new Intent(getActivity(), UnitListActivity.class);
                    startActivity(intent);

                    // Stays false when the response lacks MustChangePassword, so a missing key
                    // only skips the warning.
                    Boolean mustChangePassword = false;
                    try {
                        mustChangePassword = result.getJSONObject().getBoolean("MustChangePassword");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (mustChangePassword) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.must_change_password), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onError(int responseCode) {
                // Clears the static login query held by WebProxy before the detach check, so it is
                // reset even when no activity remains to show the toast.
                WebProxy.setLoginQuery(null);

                if (getActivity() == null) {
                    return;
                }

                Toast.makeText(getActivity(), getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                setLoginButtonVisibility(true);
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time when the host does not implement AuthenticationListener, rather
        // than on the first login.
        try {
            mListener = (AuthenticationListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AuthenticationListener");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen wipes both fields and restores the button, so a returning user does
        // not see a stuck progress bar or a kept password.
        clearFields();
        setLoginButtonVisibility(true);
    }

}

/*
 * Checks the password form locally and sends a ChangePasswordQuery through changePassword.
 * onCreateView reads the forgot-password mode from the activity's intent into a field. Both
 * changePassword and its callback read that field: it decides where the old password comes from
 * and how the screen ends. The application is told of the new password before either exit path
 * runs.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.Activity;
import android.content.Intent;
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
import ca.vallania.nee_vo.services.queries.ChangePasswordQuery;
import ca.vallania.nee_vo.services.queries.LoginQuery;

/**
 * Changes the password: the new one is typed twice, and an empty or unmatched one sends nothing.
 * With the activity extra "forgot-password" (a forced change after a temporary password), the
 * current password is the one just used to sign in, and the screen ends with RESULT_OK and the
 * new password in the "password" extra. After a change, the kept login uses the new password.
 */
public class EditPasswordFragment extends NeeVoFragment {

    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    /**
     * Set once in onCreateView and read by changePassword and its callback to choose the
     * old-password source and the exit path.
     */
    private boolean forgotPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_password, container, false);

        oldPasswordEditText = (EditText) view.findViewById(R.id.old_password_edittext);
        newPasswordEditText = (EditText) view.findViewById(R.id.new_password_edittext);
        confirmPasswordEditText = (EditText) view.findViewById(R.id.confirm_password_edittext);
        Button changePasswordButton = (Button) view.findViewById(R.id.button_change_password);

        forgotPassword = getActivity().getIntent().getBooleanExtra("forgot-password", false);
        if (forgotPassword) {
            // Hidden because, in this mode, the old password is not typed.
            oldPasswordEditText.setVisibility(View.GONE);
        }

        changePasswordButton.setOnClickListener(v -> {
            UnitFragment.hideKeyboardFrom(getActivity(), v);
            changePassword();
        });

        setActivityTitleWithColor(getResources().getString(R.string.edit_password_title));
        return view;
    }

    private void changePassword() {
        // Passwords are not trimmed, so leading or trailing spaces are part of the password and of
        // the match check.
        final String newPassword = newPasswordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();
        LoginQuery loginQuery = WebProxy.getLoginQuery();
        // In forgot-password mode the old password comes from WebProxy's kept login, or is null
        // when there is none; otherwise it is the typed field.
        String oldPassword = forgotPassword
                ? (loginQuery != null ? loginQuery.getPassword() : null)
                : oldPasswordEditText.getText().toString();

        // The old password is checked for emptiness only when it was typed.
        if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)
                || (!forgotPassword && TextUtils.isEmpty(oldPassword))) {
            Toast.makeText(getActivity(), R.string.required_field_error, Toast.LENGTH_LONG).show();
            return;
        }
        // The comparison is exact, so "abc" and "abc " do not match.
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(getActivity(), R.string.edit_password_mismatch_error, Toast.LENGTH_LONG).show();
            return;
        }

        ChangePasswordQuery query = new ChangePasswordQuery();
        query.setOldPassword(oldPassword);
        query.setNewPassword(newPassword);

        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {
            webProxy.changePassword(query, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    // Runs before either exit path, so the kept login already holds the new
                    // password when the screen closes.
                    getNeeVoActivity().getNeeVoApplication().onPasswordChanged(newPassword);

                    if (forgotPassword) {
                        // The new password goes back to the caller in the result intent under
                        // "password".
                        Intent data = new Intent();
                        data.putExtra("password", newPassword);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), R.string.edit_password_changed, Toast.LENGTH_LONG).show();
                        getNeeVoActivity().backPressed();
                    }
                }

                @Override
                public void onError(int httpCode) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    // 400: the current password is wrong.
                    Toast.makeText(getActivity(), httpCode == 400 ? R.string.edit_password_error : R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Entry screen for signing in: it hosts a tagged LoginFragment, registers for Firebase messaging,
 * and stores on the application a unit id passed in by a notification click. After a login it
 * records the profile in the application, sends the messaging registration to the backend, and may
 * open the password screen first. A new account or a changed password is fed back into the login
 * fragment, which then logs in again.
 */
package ca.vallania.nee_vo.ui.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.fcm.FirebaseCloudMessagingHelper;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.ui.fragment.CreateAccountFragment;
import ca.vallania.nee_vo.ui.fragment.LoginFragment;
import ca.vallania.nee_vo.ui.listener.AuthenticationListener;
import ca.vallania.nee_vo.ui.widgets.NeeVoApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggedOutActivity extends NeeVoActivity implements
        AuthenticationListener,
        CreateAccountFragment.OnFragmentInteractionListener
{
    private LoginFragment mLoginFragment;
    ActionBar actionBar;

    private FirebaseCloudMessagingHelper mFirebaseCloudMessagingHelper;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logged_out);

        //Firebase messaging
        mFirebaseCloudMessagingHelper = new FirebaseCloudMessagingHelper();
        // Registration runs on every creation, ahead of onLogin, which later sends the
        // registration id to the backend.
        mFirebaseCloudMessagingHelper.registerFirebaseCloudMessaging(LoggedOutActivity.this);

        mRoot = (ViewGroup) findViewById(R.id.logged_out_fragment_root);
        if (savedInstanceState == null) {
            addDefaultFragment();
        } else {
            mLoginFragment = (LoginFragment) getFragmentManager().findFragmentByTag("login");
        }

        // Receives the UnitId parameter from the notification click
        String unitIdToOpen = getIntent().getStringExtra("UnitId");
        // The extra is absent on a normal launch, and in that case any earlier unitIdToOpen is
        // left unchanged.
        if (unitIdToOpen != null) {
            NeeVoApplication application = getNeeVoApplication();
            application.unitIdToOpen = unitIdToOpen;
        }

        actionBar = getActionBar();

        // Keeps the soft keyboard hidden when the window first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    private void addDefaultFragment()
    {
        mLoginFragment = new LoginFragment();
        getFragmentManager().beginTransaction().add(getRoot().getId(), mLoginFragment, "login").commit();
    }

    // CreateAccountFragment.OnFragmentInteractionListener
    @Override
    public void onAccountCreated(LoginQuery loginQuery)
    {
        // mLoginFragment is assigned in addDefaultFragment, and found again by its tag after
        // recreation, so the new account is logged in automatically.
        if (mLoginFragment != null) {
            mLoginFragment.setFields(loginQuery.getLogin(), loginQuery.getPassword());
            mLoginFragment.login();
        }
    }

    // AuthenticationListener
    @Override
    public boolean onLogin(LoginQuery loginQuery, JSONObject profile)
    {
        // The application records the login first; then the messaging registration is sent and the
        // profile is checked for a forced password change. Returns true only when the password
        // screen was launched, false otherwise.
        NeeVoApplication application = getNeeVoApplication();
        application.onLogin(loginQuery, profile);

        mFirebaseCloudMessagingHelper.sendRegistrationIdToBackend();

        //Change password if needed
        Boolean mustChangePassword = false;
        // A profile without a boolean MustChangePassword makes getBoolean throw, so
        // mustChangePassword stays false and the login goes on normally.
        try {
            mustChangePassword = profile.getBoolean("MustChangePassword");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mustChangePassword) {
            Intent i = new Intent(this, EditPasswordActivity.class);
            // Sets the "forgot-password" extra to true for the password screen; its result returns
            // to onActivityResult under REQUEST_CHANGE_PASSWORD.
            i.putExtra("forgot-password", true);
            startActivityForResult(i, LoginFragment.REQUEST_CHANGE_PASSWORD);
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the password screen is handled. The new password is read
        // from its "password" result extra, and login is retried with the kept login, since the
        // form was cleared when this screen stopped.
        if (requestCode == LoginFragment.REQUEST_CHANGE_PASSWORD && resultCode == RESULT_OK)
        {
            mLoginFragment.setFields(WebProxy.getLoginQuery().getLogin(), data.getStringExtra("password"));
            mLoginFragment.login();
        }
    }
}

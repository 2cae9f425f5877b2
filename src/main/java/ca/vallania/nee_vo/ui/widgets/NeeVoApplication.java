package ca.vallania.nee_vo.ui.widgets;

import android.app.Application;
import android.preference.PreferenceManager;

import ca.vallania.nee_vo.security.Credentials;
import ca.vallania.nee_vo.security.CredentialsManager;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

/**
 * Holds the signed-in user's profile and login for every screen. The login goes to WebProxy for
 * the authenticated calls and to the CredentialsManager, which keeps it in memory only.
 */
public class NeeVoApplication extends Application
{
    /**
     * Unit id handed over by a notification click. The unit list opens it and clears it.
     */
    public String unitIdToOpen;

    private CredentialsManager mCredentialsManager;
    private JSONObject mProfile;
    private NeeVoActivity mCurrentActivity;

    @Override
    public void onCreate()
    {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        mCredentialsManager = new CredentialsManager(this);
    }

    public CredentialsManager getCredentialsManager()
    {
        return mCredentialsManager;
    }

    public void onLogin(LoginQuery loginQuery, JSONObject profile)
    {
        mProfile = profile;
        WebProxy.setLoginQuery(loginQuery);

        Credentials credentials = new Credentials();
        credentials.setUsername(loginQuery.getLogin());
        credentials.setPassword(loginQuery.getPassword());
        mCredentialsManager.setCredentials(credentials);
        mCredentialsManager.store();
    }

    /**
     * Keeps the new password for the later calls, after a successful changePassword.
     */
    public void onPasswordChanged(String password)
    {
        LoginQuery loginQuery = new LoginQuery();
        loginQuery.setLogin(WebProxy.getLoginQuery().getLogin());
        loginQuery.setPassword(password);
        onLogin(loginQuery, mProfile);
    }

    public void logout()
    {
        WebProxy.setLoginQuery(null);
        mCredentialsManager.clearStoredCredentials();
        mProfile = null;
    }

    public boolean isAuthenticated()
    {
        return WebProxy.getLoginQuery() != null;
    }

    public JSONObject getProfile()
    {
        return mProfile;
    }

    /**
     * True while the signed-in user has not accepted the terms of use.
     */
    public boolean mustShowTermOfUse()
    {
        return isAuthenticated() && mProfile != null && !mProfile.optBoolean("TermOfUseAccepted", true);
    }

    public void setCurrentActivity(NeeVoActivity activity)
    {
        mCurrentActivity = activity;
    }

    /**
     * Puts the kept login back into WebProxy when it was dropped (e.g. by a failed login).
     */
    public void reloadCredentials()
    {
        Credentials credentials = mCredentialsManager.getCredentials();
        if (WebProxy.getLoginQuery() == null && credentials != null) {
            LoginQuery loginQuery = new LoginQuery();
            loginQuery.setLogin(credentials.getUsername());
            loginQuery.setPassword(credentials.getPassword());
            WebProxy.setLoginQuery(loginQuery);
        }
    }

    /**
     * 0 (default): automatic, 1: base host only, 2: fallback host only.
     */
    public int getWebsiteToUse()
    {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("WebsiteToUse", 0);
    }
}

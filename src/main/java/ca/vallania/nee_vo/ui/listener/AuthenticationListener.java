package ca.vallania.nee_vo.ui.listener;

import ca.vallania.nee_vo.services.queries.LoginQuery;

import org.json.JSONObject;

/**
 * Told by LoginFragment of a successful login, with the profile the service returned.
 */
public interface AuthenticationListener {

    /**
     * Returns true when the listener takes over the navigation after the login.
     */
    boolean onLogin(LoginQuery loginQuery, JSONObject profile);
}

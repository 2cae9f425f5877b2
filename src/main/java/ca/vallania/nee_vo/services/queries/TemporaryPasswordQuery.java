package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address a temporary password is mailed to (AccountService.svc/SendTemporaryPassword).
 * queryString() is a JSON object holding the keys that were set, named after their setters.
 */
public class TemporaryPasswordQuery {

    private String email;

    public void setEmail(String email) {
        this.email = email;
    }

    public String queryString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("Email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

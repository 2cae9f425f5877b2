package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The authorization code a unit is registered with (DataService.svc/RegisterPropaneDevice).
 * queryString() is a JSON object holding the keys that were set, named after their setters.
 */
public class RegisterPropaneDeviceRequestQuery {

    private String authorizationCode;

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String queryString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("AuthorizationCode", authorizationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

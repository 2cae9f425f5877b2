package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push registration id and the device language sent to DataService.svc/UpdateRegistrationIdAndLanguage.
 * queryString() is a JSON object holding the keys that were set, named after their setters.
 */
public class UpdateRegistrationIdAndLanguageQuery {

    private String registrationId;
    private String language;

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String queryString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("RegistrationId", registrationId);
            json.putOpt("Language", language);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

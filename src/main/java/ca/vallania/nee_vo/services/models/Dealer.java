package ca.vallania.nee_vo.services.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A unit's dealer and its ways of contact (DataService.svc/GetDealerDetails). A missing value is
 * null; a JSON null reads as the text "null".
 */
public class Dealer {

    private String phoneNumber;
    private String email;
    private String website;
    private String facebookUrl;
    private String messengerId;

    public void initFromJson(JSONObject json) throws JSONException {
        if (json == null)
            throw new JSONException("No dealer");
        phoneNumber = json.optString("PhoneNumber", null);
        email = json.optString("Email", null);
        website = json.optString("Website", null);
        facebookUrl = json.optString("FacebookUrl", null);
        messengerId = json.optString("MessengerId", null);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getMessengerId() {
        return messengerId;
    }
}

package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current and the new password sent to DataService.svc/ChangePassword.
 * queryString() is a JSON object holding the keys that were set, named after their setters.
 */
public class ChangePasswordQuery {

    private String oldPassword;
    private String newPassword;

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String queryString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("OldPassword", oldPassword);
            json.putOpt("NewPassword", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

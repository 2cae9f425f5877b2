/*
 * Gathers the fields of a new account through setters and turns them into a JSON request body.
 * Each setter only stores its value, and queryString reads every field when it runs. Call it after
 * the setters; each call builds a fresh text.
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The new account sent to AccountService.svc/CreateUser.
 * queryString() is a JSON object holding the keys that were set, named after their setters.
 */
public class AccountQuery {

    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String language;
    /**
     * Boxed so that an unset system stays null and is left out of the body instead of being sent
     * as 0.
     */
    private Integer unitMeasurementSystem;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setUnitMeasurementSystem(Integer unitMeasurementSystem) {
        this.unitMeasurementSystem = unitMeasurementSystem;
    }

    public String queryString() {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips a null value, so a field never set is absent rather than written as
            // JSON null. A query with nothing set gives {}.
            json.putOpt("Email", email);
            json.putOpt("Password", password);
            json.putOpt("FirstName", firstName);
            json.putOpt("LastName", lastName);
            json.putOpt("PhoneNumber", phoneNumber);
            json.putOpt("Language", language);
            json.putOpt("UnitMeasurementSystem", unitMeasurementSystem);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

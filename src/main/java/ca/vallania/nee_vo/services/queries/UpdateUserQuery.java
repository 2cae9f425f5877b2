/*
 * Holds the profile changes of the signed-in user and writes them as a JSON request body. Each
 * field stays null until its setter runs, and putOpt omits null fields.
 * TermOfUseAcceptanceActivity sets only the acceptance flag, so its body is
 * {"TermOfUseAccepted":true}.
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile fields sent to DataService.svc/UpdateUser; keys left unset keep their value.
 * queryString() is a JSON object holding the keys that were set, named after their setters.
 */
public class UpdateUserQuery {

    private String firstName;
    private String lastName;
    private String phoneNumber;
    private String language;
    /**
     * Boxed so that an unset system is omitted. Passing null to the setter unsets it again.
     */
    private Integer unitMeasurementSystem;
    private Boolean termOfUseAccepted;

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

    /**
     * Takes a primitive, so once this is called the flag can no longer be left out of the body of
     * this query.
     */
    public void setTermOfUseAccepted(boolean termOfUseAccepted) {
        this.termOfUseAccepted = termOfUseAccepted;
    }

    public String queryString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("FirstName", firstName);
            json.putOpt("LastName", lastName);
            json.putOpt("PhoneNumber", phoneNumber);
            json.putOpt("Language", language);
            json.putOpt("UnitMeasurementSystem", unitMeasurementSystem);
            json.putOpt("TermOfUseAccepted", termOfUseAccepted);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

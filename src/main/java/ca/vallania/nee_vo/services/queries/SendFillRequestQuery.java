package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The unit a fill is asked for (DataService.svc/SendFillRequest).
 * queryString() is a JSON object holding the keys that were set, named after their setters.
 */
public class SendFillRequestQuery {

    private String propaneDeviceId;

    public void setPropaneDeviceId(String propaneDeviceId) {
        this.propaneDeviceId = propaneDeviceId;
    }

    public String queryString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("PropaneDeviceId", propaneDeviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

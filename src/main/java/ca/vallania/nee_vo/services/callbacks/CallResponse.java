package ca.vallania.nee_vo.services.callbacks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One answer of the web service: the HTTP code and, for a 2xx answer, the body as text. The body
 * is parsed on each call to getJSONObject or getJSONArray.
 */
public class CallResponse {

    private int responseCode;
    private String rawResponse;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     * The body as a JSON object, or null when there is no body or it is not an object.
     */
    public JSONObject getJSONObject() {
        if (rawResponse == null)
            return null;
        try {
            return new JSONObject(rawResponse);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The body as a JSON array, or null when there is no body or it is not an array.
     */
    public JSONArray getJSONArray() {
        if (rawResponse == null)
            return null;
        try {
            return new JSONArray(rawResponse);
        } catch (JSONException e) {
            return null;
        }
    }
}

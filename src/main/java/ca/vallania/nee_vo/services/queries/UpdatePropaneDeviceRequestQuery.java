/*
 * Gathers a unit's id, name and notification settings and writes them as a JSON request body. The
 * setters take primitives but the fields are boxed, so each field stays null until its setter
 * runs. queryString leaves out every field that is still null.
 */
package ca.vallania.nee_vo.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of a unit sent to DataService.svc/UpdatePropaneDevice; a name left unset clears it.
 * queryString() is a JSON object holding the keys that were set, named after their setters.
 */
public class UpdatePropaneDeviceRequestQuery {

    private String propaneDeviceId;
    private String customName;
    private Boolean notifyCriticalLevels;
    /**
     * Two alert thresholds, each sent only once its setter has run. Nothing here checks their
     * range or how they compare with each other.
     */
    private Double notifyAt1;
    private Double notifyAt2;
    private Boolean notifyFillDetection;
    private Boolean notifyDispatch;

    public void setPropaneDeviceId(String propaneDeviceId) {
        this.propaneDeviceId = propaneDeviceId;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setNotifyCriticalLevels(boolean notifyCriticalLevels) {
        this.notifyCriticalLevels = notifyCriticalLevels;
    }

    public void setNotifyAt1(double notifyAt1) {
        this.notifyAt1 = notifyAt1;
    }

    public void setNotifyAt2(double notifyAt2) {
        this.notifyAt2 = notifyAt2;
    }

    public void setNotifyFillDetection(boolean notifyFillDetection) {
        this.notifyFillDetection = notifyFillDetection;
    }

    public void setNotifyDispatch(boolean notifyDispatch) {
        this.notifyDispatch = notifyDispatch;
    }

    public String queryString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("PropaneDeviceId", propaneDeviceId);
            json.putOpt("CustomName", customName);
            json.putOpt("NotifyCriticalLevels", notifyCriticalLevels);
            // putOpt throws a JSONException for a NaN or infinite Double. The catch below then
            // returns only the keys put before it, so NotifyAt2 and the later flags would be
            // missing.
            json.putOpt("NotifyAt1", notifyAt1);
            json.putOpt("NotifyAt2", notifyAt2);
            json.putOpt("NotifyFillDetection", notifyFillDetection);
            // Each flag is sent only after its setter has run. A false that was set explicitly is
            // still written, since only null is skipped.
            json.putOpt("NotifyDispatch", notifyDispatch);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}

package ca.vallania.nee_vo.services.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One advertising campaign of a unit's company (DataService.svc/GetCompanyCampaigns): its id,
 * the text of the banner ("Title") and the link it opens ("Link").
 */
public class CompanyCampaign {

    private String campaignId;
    private String description;
    private String url;

    public void initFromJson(JSONObject json) throws JSONException {
        campaignId = json.getString("Id");
        description = json.getString("Title");
        url = json.optString("Link", null);
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}

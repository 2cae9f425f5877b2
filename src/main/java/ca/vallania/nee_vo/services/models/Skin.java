package ca.vallania.nee_vo.services.models;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The colours and logo of a branded unit, read from its "ThemeInfo" object. Colours arrive as
 * "#RRGGBB" strings and are kept as colour ints.
 */
public class Skin {

    private int mainColor;
    private int secondaryColor;
    private int textColor;
    private int buttonColor;
    private int bannerTextColor;
    private int chartLineColor;
    private String imageId;

    /**
     * A missing or invalid colour throws, leaving the colours after it unread.
     */
    public void initFromJson(JSONObject json) throws JSONException {
        mainColor = Color.parseColor(json.getString("MainColor"));
        secondaryColor = Color.parseColor(json.getString("SecondaryColor"));
        textColor = Color.parseColor(json.getString("TextColor"));
        buttonColor = Color.parseColor(json.getString("ButtonColor"));
        bannerTextColor = Color.parseColor(json.getString("BannerTextColor"));
        chartLineColor = Color.parseColor(json.getString("ChartLineColor"));
        // A JSON null reads as the text "null", which callers treat as no image.
        imageId = json.optString("ImageId", null);
    }

    public int getMainColor() {
        return mainColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getButtonColor() {
        return buttonColor;
    }

    public int getBannerTextColor() {
        return bannerTextColor;
    }

    public int getChartLineColor() {
        return chartLineColor;
    }

    public String getImageId() {
        return imageId;
    }
}

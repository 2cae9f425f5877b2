/*
 * Hosts the screen for a single unit. onCreate parses the unit JSON from the "unitInfo" intent
 * extra, stores it along with its "Level", and builds the unit's Skin from "ThemeInfo" before any
 * fragment is added. Fragments such as EditUnitBrandedFragment then read this state back through
 * the getters. The activity also themes the action bar and status bar. It passes the call-phone
 * permission result to whichever UnitBrandedFragment registered itself through setUnitFragment.
 */
package ca.vallania.nee_vo.ui.branded.activity;

import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.services.utils.Connectivity;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.ui.branded.fragment.UnitBrandedFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitBrandedActivity extends NeeVoActivity {

    /**
     * Copy of the base class skin taken in onCreate and used to tint the back arrow.
     */
    private Skin mUnitSkin;
    /**
     * Stays null until a fragment registers itself; the permission callback does nothing while it
     * is null.
     */
    private UnitBrandedFragment unitFragment;
    private JSONObject unitInfo;
    private JSONArray unitLevels;
    /**
     * Set from the unit JSON's "Level" in onCreate; the edit screen shows it as the unit's
     * percentage.
     */
    private Double currentLevel;


    public JSONObject getUnitInfo() {
        return unitInfo;
    }

    public void setUnitInfo(JSONObject unitInfo) {
        this.unitInfo = unitInfo;
    }

    public JSONArray getUnitLevels() {
        return unitLevels;
    }

    public void setUnitLevels(JSONArray unitLevels) {
        this.unitLevels = unitLevels;
    }

    public Double getCurrentLevel() {
        return currentLevel;
    }

    public void setCurrentLevel(Double currentLevel) {
        this.currentLevel = currentLevel;
    }

    public void setUnitFragment(UnitBrandedFragment unitFragment) {
        this.unitFragment = unitFragment;
    }

    @Override
    public void setUnitSkin(Skin unitSkin) {
        super.setUnitSkin(unitSkin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unit);

        // Construct proper Skin object and pass to `setUnitSkin`

        try {
            String unitInfoJsonString = getIntent().getStringExtra("unitInfo");
            setUnitInfo(new JSONObject(unitInfoJsonString));
            // A JSONException at any of these steps skips the rest, so the unit's skin is not set
            // from ThemeInfo in that case.
            setCurrentLevel(getUnitInfo().getDouble("Level"));
            Skin unitSkin = new Skin();
            unitSkin.initFromJson(getUnitInfo().getJSONObject("ThemeInfo"));
            setUnitSkin(unitSkin);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The fragment container is looked up here; addDefaultFragment later adds into the id from
        // getRoot().
        mRoot = (ViewGroup) findViewById(R.id.unit_fragment_root);
        mUnitSkin = super.getUnitSkin();

        ActionBar actionBar = getSupportActionBar();
        View contentView = findViewById(android.R.id.content);

        // One ColorDrawable serves as the bar, stacked bar and content background, and the back
        // arrow is tinted with the skin's button color.
        if (actionBar != null) {

                ColorDrawable colorDrawable = new ColorDrawable();
                colorDrawable.setColor(getResources().getColor(R.color.app_background));
                actionBar.setBackgroundDrawable(colorDrawable);
                actionBar.setStackedBackgroundDrawable(colorDrawable);

                Drawable backArrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_back);
                updateHomeIndicatorDrawable(actionBar, mUnitSkin.getButtonColor(), backArrow);
                contentView.setBackground(colorDrawable);
        }

        // Update system status bar color
        Window window = this.getWindow();
        // setStatusBarColor exists only from Lollipop (API 21) onward.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_background));
        }

        // On recreation the fragment manager restores the existing fragment, so adding only on
        // first creation avoids a duplicate.
        if(savedInstanceState == null){
            addDefaultFragment();
        }

    }

    private void addDefaultFragment(){
        UnitBrandedFragment fragment = new UnitBrandedFragment();
        getFragmentManager().beginTransaction().add(getRoot().getId(), fragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The phone call starts only if the device can place calls, a result exists (the array
            // is empty when the request is cancelled), the first permission was granted, and a
            // fragment is registered.
            case UnitBrandedFragment.REQUEST_CALL_PHONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (Connectivity.doesDeviceHaveCallCapability(getActivity()) && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(unitFragment != null){
                        unitFragment.callSupportPhoneNumber();
                    }
                }
            }
        }
    }

    public void updateHomeIndicatorDrawable(ActionBar actionBar, int color, Drawable upArrow){
        // mutate gives this drawable its own state, so the color filter does not tint other users
        // of the same resource; SRC_ATOP keeps the arrow's shape.
        upArrow.mutate();
        upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);
    }

}

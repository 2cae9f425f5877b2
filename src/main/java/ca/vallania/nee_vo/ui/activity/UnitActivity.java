/*
 * Displays one unit: onCreate parses the JSON passed in the unitInfo extra, caches its Level as
 * currentLevel and adds a UnitFragment to mRoot. The unit data, a level array and a registered
 * EditUnitFragment are held as plain fields behind getters and setters. A granted phone-call
 * permission is routed to the registered fragment.
 */
package ca.vallania.nee_vo.ui.activity;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.utils.Connectivity;
import ca.vallania.nee_vo.ui.fragment.EditUnitFragment;
import ca.vallania.nee_vo.ui.fragment.UnitFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitActivity extends NeeVoActivity
{
    private JSONObject unitInfo;
    /**
     * Set only through setUnitLevels; onCreate leaves it null.
     */
    private JSONArray unitLevels;
    private Double currentLevel;
    private EditUnitFragment editUnitFragment;

    public JSONObject getUnitInfo()
    {
        return unitInfo;
    }

    public void setUnitInfo(JSONObject unitInfo)
    {
        this.unitInfo = unitInfo;
    }

    public JSONArray getUnitLevels()
    {
        return unitLevels;
    }

    public void setUnitLevels(JSONArray unitLevels)
    {
        this.unitLevels = unitLevels;
    }

    public Double getCurrentLevel()
    {
        return currentLevel;
    }

    public void setCurrentLevel(Double currentLevel)
    {
        this.currentLevel = currentLevel;
    }

    public void setEditUnitFragment(EditUnitFragment fragment)
    {
        this.editUnitFragment = fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unit);

        //region Get Unit Info
        try {
            // If parsing fails, unitInfo stays null. If only Level is missing or not a number,
            // unitInfo is set but currentLevel stays null.
            setUnitInfo(new JSONObject(getIntent().getStringExtra("unitInfo")));
            setCurrentLevel(unitInfo.getDouble("Level"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //endregion

        mRoot = (ViewGroup) findViewById(R.id.unit_fragment_root);

        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment()
    {
        Fragment unitFragment = new UnitFragment();
        getFragmentManager().beginTransaction().add(getRoot().getId(), unitFragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The call is placed only when all four checks pass: the request code matches, the device
        // can make calls, the first result is PERMISSION_GRANTED, and a fragment is registered. A
        // cancelled request delivers an empty grantResults, which the length check turns into no
        // action.
        if (requestCode == EditUnitFragment.REQUEST_CALL_PHONE_PERMISSION)
        {
            if (Connectivity.doesDeviceHaveCallCapability(getActivity()))
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    if (editUnitFragment != null) {
                        editUnitFragment.callSupportPhoneNumber();
                    }
                }
            }
        }
    }

}

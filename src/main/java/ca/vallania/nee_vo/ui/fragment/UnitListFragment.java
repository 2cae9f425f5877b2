package ca.vallania.nee_vo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.activity.AccountActivity;
import ca.vallania.nee_vo.ui.activity.RegisterUnitActivity;
import ca.vallania.nee_vo.ui.activity.UnitActivity;
import ca.vallania.nee_vo.ui.adapter.UnitAdapter;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.widgets.NeeVoApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The units of the signed-in user, loaded on every resume. The list handed to UnitAdapter ends
 * with one extra element, shown as the footer row. A unit with a ThemeInfo object opens in the
 * branded screen, any other in the plain one.
 */
public class UnitListFragment extends NeeVoListFragment {

    private final List<JSONObject> units = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUnits();
    }

    private void loadUnits() {
        WebProxy webProxy = new WebProxy(getNeeVoActivity());
        try {
            webProxy.getAllDisplayPropaneDevices(new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    units.clear();
                    JSONArray array = response.getJSONArray();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        try {
                            units.add(array.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The footer row takes the last slot; its data is never shown.
                    units.add(new JSONObject());
                    setListAdapter(new UnitAdapter(UnitListFragment.this, units));

                    // A notification asked for this unit: open it once.
                    NeeVoApplication application = getNeeVoActivity().getNeeVoApplication();
                    if (application.unitIdToOpen != null) {
                        String unitId = application.unitIdToOpen;
                        application.unitIdToOpen = null;
                        openUnit(unitId);
                    }
                }

                @Override
                public void onError(int httpCode) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    Toast.makeText(getActivity(), R.string.info_error, Toast.LENGTH_LONG).show();
                    setListShown(true);
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the loaded unit with this id, its JSON in the "unitInfo" extra. An unknown id opens
     * nothing.
     */
    public void openUnit(String id) {
        for (JSONObject unit : units) {
            if (id != null && id.equals(unit.optString("Id", null))) {
                Class<?> screen = unit.optJSONObject("ThemeInfo") != null ? UnitBrandedActivity.class : UnitActivity.class;
                Intent intent = new Intent(getActivity(), screen);
                intent.putExtra("unitInfo", unit.toString());
                startActivity(intent);
                return;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_unit_list, menu);
        updateMenuColors(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_register_unit) {
            startActivity(new Intent(getActivity(), RegisterUnitActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_account) {
            startActivity(new Intent(getActivity(), AccountActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

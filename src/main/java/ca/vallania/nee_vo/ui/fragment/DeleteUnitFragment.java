package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.ui.activity.UnitActivity;

import org.json.JSONObject;

/**
 * Asks whether the unit of the hosting UnitActivity is to be removed from the account. Removing
 * it closes the unit screen, back to the list, which reloads without it.
 */
public class DeleteUnitFragment extends NeeVoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_unit, container, false);

        Button deleteButton = (Button) view.findViewById(R.id.button_delete_unit);
        Button cancelButton = (Button) view.findViewById(R.id.button_cancel_delete_unit);

        deleteButton.setOnClickListener(v ->
                deleteUnit(getNeeVoActivity(), ((UnitActivity) getNeeVoActivity()).getUnitInfo()));
        cancelButton.setOnClickListener(v -> getNeeVoActivity().backPressed());

        setActivityTitle(getResources().getString(R.string.delete_unit_title));
        return view;
    }

    /**
     * Removes the unit (its "Id") with deletePropaneDevice, then closes the unit screen. Used by
     * the plain and the branded screens.
     */
    public static void deleteUnit(NeeVoActivity activity, JSONObject unitInfo) {
        WebProxy webProxy = new WebProxy(activity);
        try {
            webProxy.deletePropaneDevice(unitInfo.optString("Id"), new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    if (activity.isFinishing()) {
                        return; // Calling activity was closed
                    }

                    Toast.makeText(activity, R.string.delete_unit_deleted, Toast.LENGTH_LONG).show();
                    activity.finish();
                }

                @Override
                public void onError(int httpCode) {
                    if (activity.isFinishing()) {
                        return; // Calling activity was closed
                    }

                    Toast.makeText(activity, R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }
}

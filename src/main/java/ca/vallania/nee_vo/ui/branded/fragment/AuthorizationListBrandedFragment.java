package ca.vallania.nee_vo.ui.branded.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.fragment.AuthorizationListFragment;

import java.util.List;

import org.json.JSONObject;

/**
 * The people who were given access to the unit of the hosting UnitBrandedActivity, reloaded on
 * every resume, each with a revoke button in the skin's button color.
 */
public class AuthorizationListBrandedFragment extends NeeVoBrandedListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorization_list, container, false);

        // Access codes are generated from the plain unit screen only.
        view.findViewById(R.id.button_add_authorization).setVisibility(View.GONE);

        getUnitActivity().updateHomeIndicatorDrawable(getUnitActivity().getSupportActionBar(),
                getUnitActivity().getUnitSkin().getButtonColor(),
                ContextCompat.getDrawable(getUnitActivity().getApplicationContext(), R.drawable.ic_action_back));

        setActivityTitle(getResources().getString(R.string.authorization_list_title));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    private UnitBrandedActivity getUnitActivity() {
        // Throws ClassCastException when hosted by any other activity.
        return (UnitBrandedActivity) getNeeVoActivity();
    }

    private void reload() {
        if (getActivity() == null) {
            return; // Calling activity was closed
        }
        AuthorizationListFragment.loadAuthorizations(getNeeVoActivity(), getUnitActivity().getUnitInfo(), this::showAuthorizations);
    }

    private void showAuthorizations(List<JSONObject> authorizations) {
        if (getActivity() == null) {
            return; // Calling activity was closed
        }
        setListAdapter(new AuthorizationListFragment.AuthorizationAdapter(getActivity(), authorizations,
                getUnitActivity().getUnitSkin().getButtonColor(),
                authorization -> AuthorizationListFragment.confirmRevoke(getNeeVoActivity(), authorization, this::reload)));
    }
}

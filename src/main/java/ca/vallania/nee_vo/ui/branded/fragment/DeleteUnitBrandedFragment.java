/*
 * Builds the branded delete screen from the same layout as the plain one, tinting both buttons and
 * the back arrow with the hosting unit's skin colour. The delete button hands off to
 * DeleteUnitFragment.deleteUnit, which both screens share, and cancel goes back through the
 * activity.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.branded.activity.UnitBrandedActivity;
import ca.vallania.nee_vo.ui.fragment.DeleteUnitFragment;

/**
 * Asks whether the unit of the hosting UnitBrandedActivity is to be removed from the account, with
 * the buttons in the skin's button color. Removing it closes the unit screen, back to the list.
 */
public class DeleteUnitBrandedFragment extends NeeVoBrandedFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_unit, container, false);

        Button deleteButton = (Button) view.findViewById(R.id.button_delete_unit);
        Button cancelButton = (Button) view.findViewById(R.id.button_cancel_delete_unit);

        // Read once, so both buttons and the home indicator get the same skin colour.
        int buttonColor = getUnitActivity().getUnitSkin().getButtonColor();
        deleteButton.setTextColor(buttonColor);
        cancelButton.setTextColor(buttonColor);

        // The unit info is read when the button is clicked; removing the unit, the toast and
        // closing the screen all happen in deleteUnit's callbacks.
        deleteButton.setOnClickListener(v -> DeleteUnitFragment.deleteUnit(getNeeVoActivity(), getUnitActivity().getUnitInfo()));
        cancelButton.setOnClickListener(v -> getNeeVoActivity().backPressed());

        getUnitActivity().updateHomeIndicatorDrawable(getUnitActivity().getSupportActionBar(), buttonColor,
                ContextCompat.getDrawable(getUnitActivity().getApplicationContext(), R.drawable.ic_action_back));

        setActivityTitle(getResources().getString(R.string.delete_unit_title));
        return view;
    }

    /**
     * The cast throws ClassCastException if any other activity hosts this fragment.
     */
    private UnitBrandedActivity getUnitActivity() {
        return (UnitBrandedActivity) getNeeVoActivity();
    }
}

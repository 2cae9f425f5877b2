/*
 * Inflates the terms-of-use layout and sets the activity title through NeeVoFragment's
 * colored-title helper.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.vallania.nee_vo.R;

/**
 * Shows the terms of use (the term_of_use_text string).
 */
public class TermOfUseFragment extends NeeVoFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_term_of_use, container, false);

        setActivityTitleWithColor(getResources().getString(R.string.term_of_use_title));
        return view;
    }
}

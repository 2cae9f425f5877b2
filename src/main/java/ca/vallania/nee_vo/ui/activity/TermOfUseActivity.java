/*
 * Shows the terms-of-use fragment: after base setup it inflates its layout, records the container
 * in mRoot and adds the fragment there.
 */
package ca.vallania.nee_vo.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.TermOfUseFragment;

public class TermOfUseActivity extends NeeVoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_term_of_use);

        mRoot = (ViewGroup) findViewById(R.id.term_of_use_fragment_root);

        // On recreation the fragment manager puts back the earlier fragment, so nothing is added
        // here.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment() {
        Fragment termOfUseFragment = new TermOfUseFragment();
        getFragmentManager().beginTransaction().add(getRoot().getId(), termOfUseFragment).commit();
    }
}

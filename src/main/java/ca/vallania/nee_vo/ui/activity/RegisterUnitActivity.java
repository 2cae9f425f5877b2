/*
 * Shows the unit-registration fragment: the base class sets up shared services, then the
 * register-unit layout is inflated and its container becomes mRoot.
 */
package ca.vallania.nee_vo.ui.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.RegisterUnitFragment;

public class RegisterUnitActivity extends NeeVoActivity
{
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register_unit);

        mRoot = (ViewGroup) findViewById(R.id.register_unit_fragment_root);

        if (savedInstanceState == null)
        {
            addDefaultFragment();
        }
    }

    private void addDefaultFragment()
    {
        Fragment registerUnitFragment = new RegisterUnitFragment();
        // Added without a tag or a back-stack entry, so a back press with an empty stack finishes
        // the activity instead of removing this fragment.
        getFragmentManager().beginTransaction().add(getRoot().getId(), registerUnitFragment).commit();
    }
}

/*
 * Hosts the unit list. NeeVoActivity.backPressed never finishes this class, so with an empty back
 * stack the back button does nothing here. Each resume checks the application's login and
 * terms-of-use state.
 */
package ca.vallania.nee_vo.ui.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;
import ca.vallania.nee_vo.ui.widgets.NeeVoApplication;

public class UnitListActivity extends NeeVoActivity
{
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unit_list);

        mRoot = (ViewGroup) findViewById(R.id.unit_list_fragment_root);
        if (savedInstanceState == null)
        {
            addDefaultFragment();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        NeeVoApplication application = getNeeVoApplication();

        // Runs on every resume, so an unauthenticated state closes the list whenever it returns to
        // the front; finish does not stop the terms check below from running.
        if (!application.isAuthenticated())
            finish();

        // Show Term of Use Activity if required
        if (application.mustShowTermOfUse()) {
            // Opened again on every resume for as long as mustShowTermOfUse stays true.
            Intent i = new Intent(this, TermOfUseAcceptanceActivity.class);
            startActivity(i);
        }

    }

    private void addDefaultFragment()
    {
        Fragment unitListFragment = new UnitListFragment();
        getFragmentManager().beginTransaction().add(getRoot().getId(), unitListFragment).commit();
    }

}

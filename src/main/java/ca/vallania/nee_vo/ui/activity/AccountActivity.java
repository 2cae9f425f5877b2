/*
 * Shows the account fragment: after the base class sets up shared services, onCreate inflates the
 * edit-account layout, stores its container in mRoot and adds a new AccountFragment there.
 */
package ca.vallania.nee_vo.ui.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.AccountFragment;

public class AccountActivity extends NeeVoActivity
{
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account);

        mRoot = (ViewGroup) findViewById(R.id.edit_account_fragment_root);
        // A saved bundle means the framework restores the earlier fragment itself, so adding one
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }

    }

    private void addDefaultFragment()
    {
        Fragment accountFragment = new AccountFragment();
        getFragmentManager().beginTransaction().add(getRoot().getId(), accountFragment).commit();
    }
}

/*
 * Shows the edit-account fragment in the same order as the other single-fragment screens: base
 * setup, then the layout, then mRoot from the layout's container, then the first fragment.
 */
package ca.vallania.nee_vo.ui.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.EditAccountFragment;

public class EditAccountActivity extends NeeVoActivity
{
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account);

        mRoot = (ViewGroup) findViewById(R.id.edit_account_fragment_root);
        if (savedInstanceState == null) {
            addDefaultFragment();
        }

    }

    /**
     * Uses mRoot's id, so it must run after mRoot is assigned in onCreate; the fragment is added
     * without a tag or a back-stack entry.
     */
    private void addDefaultFragment()
    {
        Fragment editAccountFragment = new EditAccountFragment();
        getFragmentManager().beginTransaction().add(getRoot().getId(), editAccountFragment).commit();
    }
}

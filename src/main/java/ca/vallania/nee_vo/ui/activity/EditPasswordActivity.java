/*
 * Shows the password-editing fragment inside the edit-password layout, after the base class has
 * set up shared services.
 */
package ca.vallania.nee_vo.ui.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.ViewGroup;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.EditPasswordFragment;

public class EditPasswordActivity extends NeeVoActivity
{
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_password);

        mRoot = (ViewGroup) findViewById(R.id.edit_password_fragment_root);
        // Only a first launch adds the fragment. On recreation the fragment manager restores it,
        // and a second add would overlay two copies.
        if (savedInstanceState == null) {
            addDefaultFragment();
        }

    }

    private void addDefaultFragment()
    {
        Fragment editPasswordFragment = new EditPasswordFragment();
        getFragmentManager().beginTransaction().add(getRoot().getId(), editPasswordFragment).commit();
    }
}

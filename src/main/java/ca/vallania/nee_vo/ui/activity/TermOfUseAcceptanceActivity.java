/*
 * Adds the terms fragment only on a fresh start, and runs the accept flow from the button's click.
 * A failed update shows a toast and leaves the screen open, so the user can tap again. onDestroy
 * disposes the latest subscription, so its callbacks don't run once the activity is destroyed.
 */
package ca.vallania.nee_vo.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.UpdateUserQuery;
import ca.vallania.nee_vo.ui.fragment.TermOfUseFragment;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Opened by the unit list while the signed-in user has not accepted the terms of use. The accept
 * button records the acceptance with updateUser, marks the kept profile, and closes the screen.
 */
public class TermOfUseAcceptanceActivity extends NeeVoActivity {

    /**
     * Holds only the latest request. A second tap replaces it, and only that one is disposed in
     * onDestroy.
     */
    private Disposable acceptDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_term_of_use_acceptance);

        mRoot = (ViewGroup) findViewById(R.id.term_of_use_acceptance_fragment_root);
        // The terms must be accepted: there is no way up from here.
        toggleTopLeftBackButton(false);

        // After a recreation, the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            Fragment termOfUseFragment = new TermOfUseFragment();
            getFragmentManager().beginTransaction().add(getRoot().getId(), termOfUseFragment).commit();
        }

        Button acceptButton = (Button) findViewById(R.id.button_accept_term_of_use);
        acceptButton.setOnClickListener(v -> acceptTermOfUse());
    }

    private void acceptTermOfUse() {
        UpdateUserQuery query = new UpdateUserQuery();
        query.setTermOfUseAccepted(true);

        try {
            acceptDisposable = new WebProxy(this).updateUser(query).subscribe(() -> {
                JSONObject profile = getNeeVoApplication().getProfile();
                // When no profile is kept, only the service is updated and the screen still
                // closes.
                if (profile != null) {
                    try {
                        profile.put("TermOfUseAccepted", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                finish();
            }, error -> {
                Toast.makeText(this, R.string.info_error, Toast.LENGTH_LONG).show();
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (acceptDisposable != null) {
            acceptDisposable.dispose();
        }
    }
}

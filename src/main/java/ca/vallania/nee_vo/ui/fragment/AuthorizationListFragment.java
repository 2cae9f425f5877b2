/*
 * Lists the people authorized on the current unit and lets the user revoke them or add one. The
 * fragment's own methods are thin. reload passes the unit info to the static loadAuthorizations,
 * whose listener is showAuthorizations, and showAuthorizations rebuilds the adapter. The adapter's
 * revoke button calls confirmRevoke with reload as its callback, so the list is fetched again
 * after each revocation. The static helpers take the activity and an optional button color as
 * parameters instead of reading fragment state. Every web callback checks that the activity is not
 * finishing before touching the UI.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.ui.activity.UnitActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The people who were given access to the unit of the hosting UnitActivity, reloaded on every
 * resume. A row's button revokes its authorization; the add button opens
 * GenerateAuthorizationFragment, whose code can be shared.
 */
public class AuthorizationListFragment extends NeeVoListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_authorization_list, container, false);

        Button addButton = (Button) view.findViewById(R.id.button_add_authorization);
        addButton.setOnClickListener(v ->
                getNeeVoActivity().navigateTo(new GenerateAuthorizationFragment(), "GenerateAuthorizationFragment"));

        setActivityTitle(getResources().getString(R.string.authorization_list_title));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume, rather than once, keeps the list current whenever the screen
        // comes back to the front.
        reload();
    }

    private void reload() {
        if (getActivity() == null) {
            return; // Calling activity was closed
        }
        // The cast needs the host to be a UnitActivity; any other host throws ClassCastException
        // here.
        loadAuthorizations(getNeeVoActivity(), ((UnitActivity) getNeeVoActivity()).getUnitInfo(), this::showAuthorizations);
    }

    private void showAuthorizations(List<JSONObject> authorizations) {
        if (getActivity() == null) {
            return; // Calling activity was closed
        }
        // Each load builds a new adapter that replaces all the old rows; null as the color keeps
        // the layout's own revoke text color.
        setListAdapter(new AuthorizationAdapter(getActivity(), authorizations, null, this::revoke));
    }

    private void revoke(JSONObject authorization) {
        // After a successful revoke, reload fetches the whole list again instead of removing the
        // row locally.
        confirmRevoke(getNeeVoActivity(), authorization, this::reload);
    }

    /**
     * Receives the authorization rows once loaded.
     */
    public interface AuthorizationsListener {
        void onAuthorizations(List<JSONObject> authorizations);
    }

    /**
     * Receives the row whose revoke button was clicked.
     */
    public interface RevokeListener {
        void onRevoke(JSONObject authorization);
    }

    /**
     * Loads the authorizations of the unit (its "Id") with getPropaneDeviceAuthorizations. Used by
     * the plain and the branded lists.
     */
    public static void loadAuthorizations(NeeVoActivity activity, JSONObject unitInfo, AuthorizationsListener listener) {
        WebProxy webProxy = new WebProxy(activity);
        try {
            // A unit with no "Id" sends an empty string, because optString defaults to "".
            webProxy.getPropaneDeviceAuthorizations(unitInfo.optString("Id"), new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    if (activity.isFinishing()) {
                        return; // Calling activity was closed
                    }

                    // Starts empty so that the listener always gets a list, even when the response
                    // holds no array.
                    List<JSONObject> authorizations = new ArrayList<>();
                    JSONArray array = response.getJSONArray();
                    // A null array ends the loop at once, which gives an empty list.
                    for (int i = 0; array != null && i < array.length(); i++) {
                        // An element that is not a JSON object is logged and skipped; the
                        // remaining rows are still delivered.
                        try {
                            authorizations.add(array.getJSONObject(i));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onAuthorizations(authorizations);
                }

                @Override
                public void onError(int httpCode) {
                    if (activity.isFinishing()) {
                        return; // Calling activity was closed
                    }

                    Toast.makeText(activity, R.string.info_error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks, then revokes the authorization (its "Id") with revokePropaneDeviceAuthorization, and
     * runs onRevoked once it is gone.
     */
    public static void confirmRevoke(NeeVoActivity activity, JSONObject authorization, Runnable onRevoked) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.authorization_list_revoke_question, displayName(authorization)))
                .setPositiveButton(R.string.common_action_yes, (dialog, which) -> {
                    // The request is built only after Yes; No just closes the dialog and sends
                    // nothing.
                    WebProxy webProxy = new WebProxy(activity);
                    try {
                        webProxy.revokePropaneDeviceAuthorization(authorization.optString("Id"), new ICallback() {
                            @Override
                            public void onResult(CallResponse response) {
                                if (activity.isFinishing()) {
                                    return; // Calling activity was closed
                                }

                                Toast.makeText(activity, R.string.authorization_list_revoked, Toast.LENGTH_LONG).show();
                                // Runs only on success; on error the list is left as it was.
                                onRevoked.run();
                            }

                            @Override
                            public void onError(int httpCode) {
                                if (activity.isFinishing()) {
                                    return; // Calling activity was closed
                                }

                                Toast.makeText(activity, R.string.info_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    } catch (MissingCredentialsException e) {
                        e.printStackTrace();
                    }
                })
                .setNegativeButton(R.string.common_action_no, null)
                .show();
    }

    /**
     * "FirstName LastName", or the email when the row has no name.
     */
    static String displayName(JSONObject authorization) {
        // Two empty names trim to "", which falls back to the email; a row with only the last name
        // "Roy" gives "Roy" once the leading space is trimmed.
        String name = String.format("%s %s", AccountFragment.field(authorization, "FirstName"),
                AccountFragment.field(authorization, "LastName")).trim();
        return name.isEmpty() ? AccountFragment.field(authorization, "Email") : name;
    }

    /**
     * One row per authorization: its holder's name and email, and a revoke button, drawn in
     * buttonColor when one is given.
     */
    public static class AuthorizationAdapter extends ArrayAdapter<JSONObject> {

        /**
         * Boxed so that null can mean the revoke button keeps the layout's color.
         */
        private final Integer buttonColor;
        private final RevokeListener revokeListener;

        public AuthorizationAdapter(Context context, List<JSONObject> authorizations, Integer buttonColor, RevokeListener revokeListener) {
            super(context, R.layout.authorization_list_item, authorizations);
            this.buttonColor = buttonColor;
            this.revokeListener = revokeListener;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when the list offers one, and inflates a new one only
            // otherwise.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.authorization_list_item, parent, false);
            final JSONObject authorization = getItem(position);

            ((TextView) view.findViewById(R.id.authorization_name_textview)).setText(displayName(authorization));
            ((TextView) view.findViewById(R.id.authorization_email_textview)).setText(AccountFragment.field(authorization, "Email"));

            Button revokeButton = (Button) view.findViewById(R.id.button_revoke_authorization);
            // When buttonColor is null, setTextColor is never called and the button keeps the
            // color it already has.
            if (buttonColor != null) {
                revokeButton.setTextColor(buttonColor);
            }
            // The click listener is set again on every bind, so a recycled row revokes its current
            // item and not the one it showed before.
            revokeButton.setOnClickListener(v -> revokeListener.onRevoke(authorization));
            return view;
        }
    }
}

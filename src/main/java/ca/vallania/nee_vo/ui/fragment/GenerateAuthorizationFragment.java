/*
 * Generates an access authorization code for the unit shown by the host UnitActivity, then lets
 * the user share it. One button drives both steps: didGenerateCode starts false, so the first
 * click calls the web service. A successful response writes the code into a read-only field and
 * turns the button into a green share button that sends the code through the system share chooser.
 * Errors and a server conflict show a toast instead.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.ui.activity.UnitActivity;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateAuthorizationFragment extends NeeVoFragment {

    private Button generateCodeButton;
    private EditText generatedCodeTextView;
    /**
     * Becomes true only after a code is received; from then on the button shares instead of
     * generating.
     */
    private Boolean didGenerateCode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Inflate the Layout of the Fragment
        View view = inflater.inflate(R.layout.fragment_generate_authorization, container, false);
        generatedCodeTextView = (EditText) view.findViewById(R.id.activation_code_edittext);
        generateCodeButton = (Button) view.findViewById(R.id.button_generate_authorization);
        // Removing the key listener makes the field non-editable while it still displays text, so
        // the shown code cannot be typed over.
        generatedCodeTextView.setKeyListener(null);
        generateCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClicked();
            }
        });
        setActivityTitle(getResources().getString(R.string.title_add_authorization));
        return view;
    }

    /**
     * Assumes the host activity is a UnitActivity; any other host makes this cast throw.
     */
    private UnitActivity getUnitActivity() {
        return (UnitActivity) getNeeVoActivity();
    }

    private void buttonClicked() {
        if (didGenerateCode) {
            shareCode();
        } else {
            generateCode();
        }
    }

    private void generateCode() {
        WebProxy webProxy = new WebProxy(getNeeVoActivity());

        // Reads the unit id from the host's unit JSON under the key Id.
        String unitId = null;
        try {
            unitId = getUnitActivity().getUnitInfo().getString("Id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Disabled before the call so taps cannot stack requests. The error, parse-failure and
        // missing-credentials paths turn it back on, while a 409 response leaves it disabled.
        generateCodeButton.setEnabled(false);
        try {
            webProxy.generateAccessAuthorizationVoucher(unitId, new ICallback() {
                @Override
                public void onResult(CallResponse callResponse) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    // A 409 Conflict arrives as a result rather than an error and shows the
                    // maximum-authorizations message.
                    if (callResponse.getResponseCode() == HttpURLConnection.HTTP_CONFLICT) {
                        Toast.makeText(GenerateAuthorizationFragment.this.getActivity(),
                                R.string.maximum_authorizations, Toast.LENGTH_LONG).show();
                    } else {

                        try {
                            JSONObject result = callResponse.getJSONObject();
                            // The code is read from the key spelled AutorizationVoucher; if that
                            // key is missing, the button is re-enabled so the user can retry.
                            String code = result.getString("AutorizationVoucher");
                            generatedCodeTextView.setText(code);
                            generatedCodeTextView.setTextIsSelectable(true);
                            mutateCreateBtnToShareBtn();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            generateCodeButton.setEnabled(true);
                        }
                    }
                }

                @Override
                public void onError(int responseCode) {
                    if (getActivity() == null) {
                        return; // Calling activity was closed
                    }

                    Toast.makeText(GenerateAuthorizationFragment.this.getActivity(),
                            R.string.info_error, Toast.LENGTH_LONG).show();
                    generateCodeButton.setEnabled(true);
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
            generateCodeButton.setEnabled(true);
        }
    }

    /**
     * Switches the button to its share state; it is re-enabled here because generateCode disabled
     * it.
     */
    private void mutateCreateBtnToShareBtn() {
        didGenerateCode = true;
        generateCodeButton.setEnabled(true);
        generateCodeButton.setText(R.string.share_code);
        generateCodeButton.setBackground(getResources().getDrawable(R.drawable.custom_green_button));
    }

    private void shareCode() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, generatedCodeTextView.getText().toString());
        sendIntent.setType("text/plain");
        // Passing a null title shows the system chooser with its default heading.
        startActivity(Intent.createChooser(sendIntent, null));
    }

}

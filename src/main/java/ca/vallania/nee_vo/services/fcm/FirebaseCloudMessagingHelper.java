package ca.vallania.nee_vo.services.fcm;

import java.util.Locale;

import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.UpdateRegistrationIdAndLanguageQuery;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import timber.log.Timber;

/**
 * Gets the push registration id (the messaging token) and sends it, with the device language, to
 * the web service so that it can address this device.
 */
public class FirebaseCloudMessagingHelper
{
    private NeeVoActivity mActivity;
    private String mRegistrationId;

    /**
     * The token arrives on the main thread, before the user can sign in.
     */
    public void registerFirebaseCloudMessaging(NeeVoActivity activity)
    {
        mActivity = activity;
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> mRegistrationId = token);
    }

    /**
     * Needs a signed-in user (WebProxy's login) and the token; without either nothing is sent.
     */
    public void sendRegistrationIdToBackend()
    {
        if (mActivity == null || mRegistrationId == null) {
            Timber.w("[FirebaseCloudMessagingHelper] - (sendRegistrationIdToBackend) - No registration id yet");
            return;
        }

        UpdateRegistrationIdAndLanguageQuery query = new UpdateRegistrationIdAndLanguageQuery();
        query.setRegistrationId(mRegistrationId);
        query.setLanguage(Locale.getDefault().getLanguage());

        try {
            new WebProxy(mActivity).updateRegistrationIdAndLanguage(query, new ICallback() {
                @Override
                public void onResult(CallResponse response) {
                    Timber.i("[FirebaseCloudMessagingHelper] - (sendRegistrationIdToBackend) - Registration id sent");
                }

                @Override
                public void onError(int returnCode) {
                    Timber.w("[FirebaseCloudMessagingHelper] - (sendRegistrationIdToBackend) - Error %d", returnCode);
                }
            });
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }
}

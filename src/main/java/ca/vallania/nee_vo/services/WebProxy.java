/*
 * Routes the app's web-service calls through one HTTP helper: each endpoint method builds an
 * HttpPostMan from a request string, a service path, the stored login string and an HTTP method,
 * then hands it to executePostman. executePostman waits once for connectivity, picks the base or
 * fallback URL, runs the request and maps the HTTP status onto the caller's ICallback. The stored
 * LoginQuery and the fallback deadline are static, so every WebProxy instance shares them.
 * setLoginQuery must run before any method that needs credentials, or that method throws
 * MissingCredentialsException before sending anything.
 */
package ca.vallania.nee_vo.services;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.queries.AccountQuery;
import ca.vallania.nee_vo.services.queries.ChangePasswordQuery;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.services.queries.RegisterPropaneDeviceRequestQuery;
import ca.vallania.nee_vo.services.queries.SendFillRequestQuery;
import ca.vallania.nee_vo.services.queries.TemporaryPasswordQuery;
import ca.vallania.nee_vo.services.queries.UpdatePropaneDeviceRequestQuery;
import ca.vallania.nee_vo.services.queries.UpdateRegistrationIdAndLanguageQuery;
import ca.vallania.nee_vo.services.queries.UpdateUserQuery;
import ca.vallania.nee_vo.services.utils.Connectivity;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;
import ca.vallania.nee_vo.util.PostManParam;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

public class WebProxy {

    private Context context;
    /**
     * May be null when the two-argument constructor is given no activity; every toast is guarded
     * against that, and URL selection then behaves as if setting 1 were chosen.
     */
    private NeeVoActivity neeVoActivity;

    static final String WEBSERVICE_BASE_URL = "https://telematics.service.example:4432/v1.5/";
    static final String WEBSERVICE_FALLBACK_URL = "https://telematics02.service.example:4432/v1.5/";
    /**
     * One minute: once fallback is switched on, requests go to the fallback URL for this long.
     */
    static final int FALLBACK_MODE_DURATION = 60000;//in millis
    /**
     * Deadline in SystemClock.elapsedRealtime() milliseconds; it starts at 0, so fallback is off
     * until turnOnFallback sets it.
     */
    private static Long fallbackModeUntil = 0L;
    /**
     * elapsedRealtime counts since boot and is not affected by wall-clock changes; with a deadline
     * of 160000, a call at 159999 returns true and one at 160001 returns false.
     */
    public static synchronized boolean isInFallbackMode() {
        return SystemClock.elapsedRealtime() <= fallbackModeUntil;
    }

    /**
     * Shared by all instances; while it is null, every method that sends the login string throws
     * MissingCredentialsException.
     */
    private static LoginQuery loginQuery;

    public static LoginQuery getLoginQuery() {
        return loginQuery;
    }

    public static void setLoginQuery(LoginQuery loginQuery) {
        WebProxy.loginQuery = loginQuery;
    }

    /**
     * Lets callers check for a stored login before calling a method that would otherwise throw.
     */
    public boolean isReadyToWork(){
        return loginQuery != null;
    }

    /**
     * The activity serves both as the context for the connectivity check and as the target for
     * toasts.
     */
    public WebProxy(NeeVoActivity context){
        this.context = context;
        neeVoActivity = context;
    }

    /**
     * The context is only used to check connectivity; the activity may differ from it or be null.
     */
    public WebProxy(Context context, NeeVoActivity activity) {
        this.context = context;
        neeVoActivity = activity;
    }

//**********************User management**************************
    public void createAccount(AccountQuery query ,ICallback callback){
        // Needs no stored login, so it can run before the user has signed in.
        String queryString = query.queryString();
        PostManParam manParam = new PostManParam();
        // With fallback skipped, a network error or a 302 goes straight to the failure path
        // instead of switching to the fallback URL.
        manParam.shouldSkipFallBack = true;
        executePostman(
                new HttpPostMan(queryString, "AccountService.svc/CreateUser", "", HttpPostMan.HTTPMethod.Post), callback,
                manParam);
    }

    public void login(LoginQuery query ,ICallback callback){
        // The credentials travel in the login slot with an empty request string; this call does
        // not store the query, so the caller must still call setLoginQuery.
        String loginUsr = query.queryString();
            executePostman(
                new HttpPostMan("", "DataService.svc/Login", loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

    public void sendTemporaryPassword(TemporaryPasswordQuery query , ICallback callback) {
        // Needs no stored login, since it serves users who cannot sign in.
        String queryString = query.queryString();
        executePostman(
                new HttpPostMan(queryString, "AccountService.svc/SendTemporaryPassword","", HttpPostMan.HTTPMethod.Post),
                callback);
    }

    public void changePassword(ChangePasswordQuery query , ICallback callback) throws MissingCredentialsException {
        // The check runs before the request is built, so the exception reaches the caller
        // synchronously and nothing is sent.
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        String changePwd = query.queryString();

        executePostman(
                new HttpPostMan( changePwd, "DataService.svc/ChangePassword", loginUsr, HttpPostMan.HTTPMethod.Post),
                callback);
    }

    public void updateUser(UpdateUserQuery query , ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        String updateParams = query.queryString();

        executePostman(
                new HttpPostMan(updateParams, "DataService.svc/UpdateUser", loginUsr, HttpPostMan.HTTPMethod.Post),
                callback);
    }

    /**
     * The login check runs at call time, so the exception is thrown before any Completable exists.
     */
    public Completable updateUser(UpdateUserQuery query) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        // A result only completes the Completable and discards the response; a failure becomes an
        // Error whose message is the code, so 401 gives Error("401"). If the login is cleared
        // before subscription, the inner call throws inside create, and RxJava delivers that as
        // onError.
        return Completable.create(emitter -> updateUser(query, new ICallback() {
            @Override
            public void onResult(CallResponse response) {
                emitter.onComplete();
            }

            @Override
            public void onError(int returnCode) {
                emitter.onError(new Error(String.valueOf(returnCode)));
            }
        }));
    }

    public void getUserInfos(ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        executePostman(
                new HttpPostMan("", "DataService.svc/User", loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

    /**
     * Same wrapping as the Completable version, but the Single emits the CallResponse on success;
     * the login check also runs at call time.
     */
    public Single<CallResponse> getUserInfos() throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();

        return Single.create(emitter -> getUserInfos(new ICallback() {
            @Override
            public void onResult(CallResponse response) {
                emitter.onSuccess(response);
            }

            @Override
            public void onError(int returnCode) {
                emitter.onError(new Error(String.valueOf(returnCode)));
            }
        }))
            .map(res -> (CallResponse) res)
            // Subscribed on the main thread, where the offline retry's CountDownTimer can run.
            .subscribeOn(AndroidSchedulers.mainThread());
    }

    public void updateRegistrationIdAndLanguage(UpdateRegistrationIdAndLanguageQuery query, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        String queryString = query.queryString();
        executePostman(
                new HttpPostMan( queryString, "DataService.svc/UpdateRegistrationIdAndLanguage", loginUsr, HttpPostMan.HTTPMethod.Post),
                callback);
    }

//******************Device Management**************************
    public void registerPropaneDevice(RegisterPropaneDeviceRequestQuery query, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        String queryString = query.queryString();
        executePostman(
            new HttpPostMan( queryString, "DataService.svc/RegisterPropaneDevice", loginUsr, HttpPostMan.HTTPMethod.Post),
            callback);
    }

    /**
     * The id is appended as given, so "abc" yields the path
     * DataService.svc/GetPropaneDeviceAuthorizations/abc.
     */
    public void getPropaneDeviceAuthorizations(String deviceId, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        executePostman(
                new HttpPostMan("", "DataService.svc/GetPropaneDeviceAuthorizations/" + deviceId, loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

    public void revokePropaneDeviceAuthorization(String deviceId, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        // Like the other device actions, this one is sent as a GET with the id in the path and no
        // request string.
        executePostman(
                new HttpPostMan("", "DataService.svc/RevokePropaneDeviceAuthorization/" + deviceId, loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }


    public void generateAccessAuthorizationVoucher(String deviceId, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        executePostman(
            new HttpPostMan("", "DataService.svc/GenerateAccessAutorizationVoucher/" + deviceId, loginUsr, HttpPostMan.HTTPMethod.Get),
            callback);

    }

    public void generateTransferAuthorizationVoucher(String deviceId, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        executePostman(
                new HttpPostMan("", "DataService.svc/GenerateTransfertAutorizationVoucher/" + deviceId, loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);

    }

    public void deletePropaneDevice(String deviceId, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        executePostman(
                new HttpPostMan("", "DataService.svc/DeletePropaneDevice/" + deviceId, loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

    public void getAllDisplayPropaneDevices(ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        executePostman(
                new HttpPostMan("", "DataService.svc/GetAllDisplayPropaneDevices", loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

    public void getPropaneLevels(String deviceId, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        executePostman(
                new HttpPostMan("", "DataService.svc/GetPropaneLevels/" + deviceId, loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

    public void getPropaneDeviceDetails(String deviceId, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        executePostman(
                new HttpPostMan("", "DataService.svc/GetPropaneDeviceDetails/" + deviceId, loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

//******************Fill-up Management*************************
    public void getImage(String imageId, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        executePostman(
                new HttpPostMan("", "DataService.svc/GetImage/" + imageId, loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

    public void updatePropaneDevice(UpdatePropaneDeviceRequestQuery query, ICallback callback) throws MissingCredentialsException {
        // Unlike the id-based device calls, this one posts a request string alongside the login.
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        String queryString = query.queryString();

        executePostman(
            new HttpPostMan( queryString, "DataService.svc/UpdatePropaneDevice", loginUsr, HttpPostMan.HTTPMethod.Post),
            callback);
    }

//**************Send Fill-up Request**************************
    public void sendFillRequest(SendFillRequestQuery query, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();
        String queryString = query.queryString();

        executePostman(
            new HttpPostMan( queryString, "DataService.svc/SendFillRequest", loginUsr, HttpPostMan.HTTPMethod.Post),
            callback);
    }

    //***************Advertisement Management**************************
    public void getCompanyCampaigns(String zipCode, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        // The zip code is appended to the path as given, with no request string.
        String loginUsr = loginQuery.queryString();

        executePostman(
            new HttpPostMan("", "DataService.svc/GetCompanyCampaigns/" + zipCode, loginUsr, HttpPostMan.HTTPMethod.Get),
            callback);
    }

    public void getDealerDetails(String zipCode, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();

        executePostman(
                new HttpPostMan("", "DataService.svc/GetDealerDetails/" + zipCode, loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

    public void updateCampaignClickCount(String campaignId, ICallback callback) throws MissingCredentialsException {
        if (loginQuery == null)
            throw new MissingCredentialsException();
        String loginUsr = loginQuery.queryString();

        executePostman(
                new HttpPostMan("", "DataService.svc/UpdateCampaignClickCount/" + campaignId, loginUsr, HttpPostMan.HTTPMethod.Get),
                callback);
    }

    /**
     * Both public overloads start with retry false, so an offline request waits and retries at
     * most once.
     */
    public <T> void executePostman(HttpPostMan postman, ICallback callback) {
        executePostman(postman, callback, false, new PostManParam());
    }

    public <T> void executePostman(HttpPostMan postman, ICallback callback, PostManParam param) {
        executePostman(postman, callback, false, param);
    }

    private <T> void executePostman(final HttpPostMan postman, final ICallback callback, Boolean retry, final PostManParam param) {
        // Offline handling: the first attempt is deferred, and the second attempt, if still
        // offline, fails.
        if (!Connectivity.isConnected(context)) {
            if (retry){
                if (neeVoActivity != null) {
                    // Second offline attempt: the toast is shown only if an activity is present,
                    // and the callback always gets 400.
                    Toast.makeText(neeVoActivity, String.format("%s:%s", neeVoActivity.getString(R.string.service_unavailable), neeVoActivity.getString(R.string.webproxy_error_1)), Toast.LENGTH_SHORT)
                            .show();
                }
                callback.onError(HttpURLConnection.HTTP_BAD_REQUEST);
            }
            else {
                // Waits 2.5 seconds, ignoring the 1-second ticks, then re-enters with retry true;
                // the connectivity check runs again at that point.
                new CountDownTimer(2500, 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        executePostman(postman, callback, true, param);
                    }
                }.start();
            }
            // Returning here keeps an offline request from reaching the network.
            return;
        }

        // The URL is resolved per request, so a fallback window opened by an earlier failure
        // applies to later requests.
        postman.setURL(getWsURL());

        postman.execute(new HttpPostMan.ResponseListener<T>() {
            @Override
            public void onError(Exception e) {

                // If the switch is refused, or the request skips fallback, a toast is shown and
                // the failure reaches the callback as 400, as being offline does.
                if (!param.shouldSkipFallBack && turnOnFallback()){
                    // After a successful switch the postman is repointed at the fallback URL and
                    // flagged to retry; the callback is not called in this branch.
                    postman.setURL(getWsURL());
                    postman.setRetry(true);
                }
                else {
                    if (neeVoActivity != null) {
                        Toast.makeText(neeVoActivity, String.format("%s:%s", neeVoActivity.getString(R.string.service_unavailable), neeVoActivity.getString(R.string.webproxy_error_3)), Toast.LENGTH_SHORT)
                            .show();
                    }
                    callback.onError(HttpURLConnection.HTTP_BAD_REQUEST);
                }
                // Runs in both branches, waking any thread waiting on the postman's monitor once
                // the outcome is handled.
                synchronized(postman) {
                    postman.notify();
                }
            }

            @Override
            public void onResponse(CallResponse response) {

                // Maps the HTTP status onto the callback; some statuses end with a toast only and
                // never reach the callback.
                switch (response.getResponseCode()) {
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        // A 302 is treated like an unreachable server; if fallback is refused or
                        // skipped, the user sees a toast but the callback is never invoked.
                        if (!param.shouldSkipFallBack && turnOnFallback()){
                            postman.setURL(getWsURL());
                            postman.setRetry(true);
                        }
                        else {
                            if (neeVoActivity != null) {
                                Toast.makeText(neeVoActivity, String.format("%s:%s", neeVoActivity.getString(R.string.service_unavailable), neeVoActivity.getString(R.string.webproxy_error_2)), Toast.LENGTH_SHORT)
                                    .show();
                            }
                        }
                        break;
                    case HttpURLConnection.HTTP_GONE:     // 410
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:    //500
                    case HttpURLConnection.HTTP_BAD_REQUEST: //400
                    case HttpURLConnection.HTTP_UNAUTHORIZED: //401
                        // These four statuses reach onError with the server's own code, unlike
                        // network failures, which are reported as 400.
                        callback.onError(response.getResponseCode());
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND: //404
                        // A 404 is shown to the user as a need to update the app; the callback is
                        // not invoked.
                        showMustUpdateMessage();
                        break;
                    default:
                        // Every other status, including 200 and codes not listed above, goes to
                        // onResult, so callers must inspect the response code themselves.
                        callback.onResult(response);
                }
                // Wakes waiters on the postman's monitor after every response, whichever branch
                // ran.
                synchronized(postman) {
                    postman.notify();
                }
            }
        });
    }

    /**
     * Skipped silently when there is no activity to show the toast on.
     */
    private void showMustUpdateMessage() {
        if (neeVoActivity != null) {
            Toast.makeText(neeVoActivity, R.string.must_update, Toast.LENGTH_SHORT)
                    .show();
        }
    }


    //This table ensures the selectedWSUrl to be a valid value
    private synchronized String getWsURL(){
        // Setting 1 forces the base URL, setting 2 forces the fallback URL, and any other value
        // follows the fallback window; for example, setting 0 with the deadline still ahead yields
        // the fallback URL.
        int selectedWSUrl;
        if (neeVoActivity != null){
            selectedWSUrl = neeVoActivity.getNeeVoApplication().getWebsiteToUse();
        }
        else {
            // Without an activity the base URL is always used, and turnOnFallback always refuses.
            selectedWSUrl = 1;
        }
        Log.d("WebProxy", String.format("The WebsiteToUse is (%d).", selectedWSUrl));
        switch (selectedWSUrl) {
            case 1:
                return WEBSERVICE_BASE_URL;
            case 2:
                return WEBSERVICE_FALLBACK_URL;
        }
        // With automatic selection, the base URL is used unless a fallback window is open.
        return !isInFallbackMode() ? WEBSERVICE_BASE_URL : WEBSERVICE_FALLBACK_URL;
    }

    /**
     * Returns true only when it opens a new window; a forced setting or a window already open
     * yields false, so a request that fails during the window goes to the failure path instead of
     * retrying again.
     */
    private synchronized boolean turnOnFallback(){
        int selectedWSUrl;
        if (neeVoActivity != null){
            selectedWSUrl = neeVoActivity.getNeeVoApplication().getWebsiteToUse();
        }
        else {
            selectedWSUrl = 1;
        }
        // A forced choice of 1 or 2 disables automatic fallback, so failures go straight to the
        // failure path.
        switch (selectedWSUrl) {
            case 1:
            case 2:
                return false;
        }
        if (isInFallbackMode())
            return false;
        // For example, at 100000 ms of uptime the deadline becomes 160000, and getWsURL returns
        // the fallback URL until then.
        fallbackModeUntil = SystemClock.elapsedRealtime() + FALLBACK_MODE_DURATION;
        Log.d("WebProxy", String.format("Fallback mode enabled for %d seconds.", FALLBACK_MODE_DURATION));
        return true;
    }
}

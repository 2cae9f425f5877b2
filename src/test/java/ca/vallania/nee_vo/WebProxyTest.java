/*
 * Checks how WebProxy turns call outcomes into callbacks, through its login call and an Answer
 * that records whichever of onResult or onError arrives. For each case, standIn is made to fail
 * its next request with a chosen code, is moved to another address or stopped, or the network is
 * taken away. The test then waits for the answer or shows that none came. Fallback mode is kept in
 * a static field of WebProxy that outlives each test, so leaveFallbackMode clears it by reflection
 * and restarts standIn after every test.
 */
package ca.vallania.nee_vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.callbacks.CallResponse;
import ca.vallania.nee_vo.services.callbacks.ICallback;
import ca.vallania.nee_vo.services.queries.LoginQuery;
import ca.vallania.nee_vo.ui.activity.LoggedOutActivity;

import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Job 23: the rules every call rests on. */
public class WebProxyTest extends StandInTest {

    /**
     * Records one outcome; arrived turns true once either field is set, so a test can wait for it
     * or show that no callback came.
     */
    static class Answer implements ICallback {
        CallResponse result;
        Integer error;

        @Override
        public void onResult(CallResponse response) {
            result = response;
        }

        @Override
        public void onError(int returnCode) {
            error = returnCode;
        }

        boolean arrived() {
            return result != null || error != null;
        }
    }

    private final LoggedOutActivity activity = startApp();

    private Answer login(WebProxy webProxy) {
        LoginQuery query = new LoginQuery();
        query.setLogin(EMAIL);
        query.setPassword(PASSWORD);
        Answer answer = new Answer();
        webProxy.login(query, answer);
        return answer;
    }

    @After
    public void leaveFallbackMode() throws Exception {
        // fallbackModeUntil is static; without resetting it, a test that entered fallback would
        // leave the next one in it.
        Field until = WebProxy.class.getDeclaredField("fallbackModeUntil");
        until.setAccessible(true);
        until.set(null, 0L);
        // Restarted because several tests stop standIn or move it to another address.
        standIn.stop();
        startStandIn();
    }

    @Test
    public void errorCodesReachOnError() {
        for (int code : new int[]{400, 401, 410, 500}) {
            standIn.failNext(code);
            // A fresh WebProxy for each code; each code reaches onError unchanged.
            Answer answer = login(new WebProxy(activity));
            waitFor(answer::arrived);
            assertEquals(Integer.valueOf(code), answer.error);
        }
    }

    @Test
    public void notFoundAsksForAnUpdateAndCallsNothing() throws Exception {
        standIn.failNext(404);
        Answer answer = login(new WebProxy(activity));
        waitForToast(R.string.must_update);
        // The sleep and idle give any late callback time to land; none does, so 404 brings only
        // the must_update toast.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer.arrived());
    }

    @Test
    public void unansweredBaseHostMovesToTheFallbackForSixtySeconds() throws Exception {
        standIn.stop();
        standIn.start("127.0.0.2");
        Answer answer = login(new WebProxy(activity));
        waitFor(answer::arrived);
        assertEquals(200, answer.result.getResponseCode());
        assertTrue(WebProxy.isInFallbackMode());
        assertEquals(1, standIn.requests().size());

        standIn.stop(); // the fallback host fails too: the switch is refused and the caller told
        Answer refused = login(new WebProxy(activity));
        waitFor(refused::arrived);
        assertEquals(Integer.valueOf(400), refused.error);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.webproxy_error_3)));

        // Fallback lasts 60 seconds by the clock, so 61 seconds later it has ended.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        assertFalse(WebProxy.isInFallbackMode());
    }

    @Test
    public void redirectMovesToTheFallbackOnlyInAutomaticMode() {
        // When the host choice is automatic, a 302 moves the call to the fallback like a silent
        // base host does.
        standIn.failNext(302);
        Answer answer = login(new WebProxy(activity));
        waitFor(answer::arrived);
        assertEquals(200, answer.result.getResponseCode());
        assertTrue(WebProxy.isInFallbackMode());
    }

    @Test
    public void pinnedHostDoesNotMove() throws Exception {
        // WebsiteToUse 1 pins the host: the 302 then gives the webproxy_error_2 toast, no callback
        // and no fallback.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("WebsiteToUse", 1).commit();
        standIn.failNext(302);
        Answer answer = login(new WebProxy(activity));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.webproxy_error_2)));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(answer.arrived());
        assertFalse(WebProxy.isInFallbackMode());
    }

    @Test
    public void offlineWaitsOnceThenGivesBadRequest() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Answer answer = login(new WebProxy(activity));
        // With no active network, nothing has arrived after 2.4 seconds; by 2.6 onError has 400
        // and no request has reached standIn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertFalse(answer.arrived());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Integer.valueOf(400), answer.error);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.webproxy_error_1)));
        assertNull(answer.result);
        assertTrue(standIn.requests().isEmpty());

        // A login query is set before getUserInfos; its observable ends with an error whose
        // message is the code, 400.
        WebProxy.setLoginQuery(new LoginQuery()); // the reactive call retries the same way
        TestObserver<CallResponse> user = new WebProxy(activity).getUserInfos().test();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        user.assertError(error -> error.getMessage().equals("400"));
    }
}

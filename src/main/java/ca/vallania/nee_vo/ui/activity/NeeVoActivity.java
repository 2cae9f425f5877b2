/*
 * Base activity: onCreate locks portrait, sets up networking, remote config, crash logging and the
 * RxJava error handler, styles the bars, and starts a user-info fetch when credentials exist.
 * Subclasses set their content and assign mRoot, the container used by navigateTo and by fragment
 * adds. Back presses pop fragments before finishing. While resumed, the activity is the
 * application's current activity and listens for notification broadcasts, and a click on the
 * banner reopens LoggedOutActivity with the unit id.
 */
package ca.vallania.nee_vo.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.services.WebProxy;
import ca.vallania.nee_vo.services.exception.MissingCredentialsException;
import ca.vallania.nee_vo.services.fcm.NotificationHelper;
import ca.vallania.nee_vo.services.models.Skin;
import ca.vallania.nee_vo.ui.widgets.NeeVoApplication;
import ca.vallania.nee_vo.util.CrashlyticsTree;
import ca.vallania.nee_vo.util.SharedPreferencesManager;

import com.androidnetworking.AndroidNetworking;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import timber.log.Timber;

@SuppressLint("Registered")
public class NeeVoActivity extends AppCompatActivity
{
    /**
     * Null until a subclass assigns it in onCreate. getRoot, navigateTo and the subclasses'
     * fragment adds all read its id, so it must be set first.
     */
    public ViewGroup mRoot;
    public Skin mUnitSkin;

    public ViewGroup getRoot()
    {
        return mRoot;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Force PORTRAIT mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Initialize library
        AndroidNetworking.initialize(getApplicationContext());

        // Remote config - default values
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // The 3600-second cache expiry reuses config fetched within the last hour. Fetched values
        // take effect only once activate runs after a successful fetch, so a failed fetch keeps
        // the current or default values.
        FirebaseRemoteConfig.getInstance().fetch(3600).addOnCompleteListener(this, task -> {
            if (task.isSuccessful())
                FirebaseRemoteConfig.getInstance().activate();
        });

        // Crashlytics
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Timber / Crashlytics, planted once for the process
        if (Timber.treeCount() == 0)
            Timber.plant(new CrashlyticsTree());

        // RxJava Error Handler
        RxJavaPlugins.setErrorHandler(Timber::e);

        // Status bar appearance
        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        if (Build.VERSION.SDK_INT >= 21) {
            // Overwritten later in this same onCreate by updateActionBarAppearance, which sets the
            // status_bar_background colour.
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
        }

        // Add a back arrow to an activity's action bar.
        toggleTopLeftBackButton(true);

        // Set the action bar background and back arrow colors
        updateActionBarAppearance();

        // Initialize the shared preferences manager
        SharedPreferencesManager.instance(getApplicationContext());

        // Fetch the current user infos
        // Without a stored login getUserInfos throws, so the user-info fetch is skipped and
        // creation continues.
        try {
            WebProxy webProxy = new WebProxy(this);
            // Subscribed without an error callback, so a failed fetch goes to the RxJava error
            // handler set above and is logged through Timber instead of reaching this code.
            webProxy.getUserInfos()
                    .doOnSuccess(callResponse -> Timber.i("[NeeVoActivity] - (onCreate) - Users infos fetched"))
                    .subscribe();
        } catch (MissingCredentialsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true consumes the key-down of the hardware menu key; every other key gets the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        // System back and the action bar's up arrow both go through backPressed, so they behave
        // the same.
        backPressed();
    }

    public void toggleTopLeftBackButton(Boolean showBackButton)
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(showBackButton);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            backPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void backPressed()
    {
        // Fragments pushed by navigateTo are popped one per press before the activity closes. For
        // example, after two navigateTo calls, two presses return to the first fragment and a
        // third press finishes.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            // The unit list is never closed by the back button
            if (this instanceof UnitListActivity)
                return;

            finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each time a screen resumes, the application learns which activity is in front and
        // reloads the stored credentials.
        NeeVoApplication application = getNeeVoApplication();
        application.setCurrentActivity(this);
        application.reloadCredentials();

        // Registered here and unregistered in onPause, so only the resumed activity shows
        // notification banners, and each registration is matched by exactly one unregister.
        registerReceiver(notificationReceiver, new IntentFilter("NeeVoNotification"));
    }

    public Skin getUnitSkin()
    {
        return mUnitSkin;
    }

    public void setUnitSkin(Skin unitSkin)
    {
        mUnitSkin = unitSkin;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver(notificationReceiver);
    }

    public NeeVoApplication getNeeVoApplication()
    {
        return (NeeVoApplication) getApplication();
    }

    public void navigateTo(Fragment fragment, String tag)
    {
        // Replaces whatever fills mRoot and records the step on the back stack under the tag,
        // which backPressed later pops; the fade is the only transition.
        getFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(getRoot().getId(), fragment)
                .addToBackStack(tag)
                .commit();
    }

    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
    }

    /**
     * One ColorDrawable in the app background colour is shared by the action bar, its stacked bar
     * and the content view. Without an action bar, only the status bar colour changes.
     */
    public void updateActionBarAppearance()
    {
        ActionBar actionBar = getSupportActionBar();
        View rootView = findViewById(android.R.id.content);

        if (actionBar != null) {
            ColorDrawable dr = new ColorDrawable();
            dr.setColor(getResources().getColor(R.color.app_background));

            actionBar.setBackgroundDrawable(dr);
            actionBar.setStackedBackgroundDrawable(dr);

            updateHomeIndicatorDrawable(actionBar, getResources().getColor(R.color.primary_text_color));

            rootView.setBackground(dr);
        }

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 21) {
            window.setStatusBarColor(getResources().getColor(R.color.status_bar_background));
        }
    }

    public void updateHomeIndicatorDrawable(ActionBar actionBar, int color)
    {
        Drawable actionBarHomeIndicator = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_action_back);
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        actionBarHomeIndicator.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(actionBarHomeIndicator);
    }

    /**
     * Lets the anonymous receiver reach the activity, since this inside it refers to the receiver.
     */
    public Activity getActivity() {
        return NeeVoActivity.this;
    }

    // Notifications
    public BroadcastReceiver notificationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            NotificationHelper.ShowNotificationBanner(getActivity(), intent, onClickWrapper);

            // For an ordered broadcast this hands RESULT_OK back to the sender once the banner is
            // shown.
            setResultCode(Activity.RESULT_OK);
        }
    };

    OnClickWrapper onClickWrapper = new OnClickWrapper("OnClickBanner", (view, token) -> {
        // The token is cast to an Intent and read for PropaneDeviceId. That id is sent as the
        // UnitId extra, which LoggedOutActivity.onCreate stores as application.unitIdToOpen.
        Intent i = (Intent) token;
        String unitId = i.getStringExtra("PropaneDeviceId");
        Intent mainActivityIntent = new Intent(getApplicationContext(), LoggedOutActivity.class);
        mainActivityIntent.setAction(Intent.ACTION_MAIN);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.putExtra("UnitId", unitId);
        startActivity(mainActivityIntent);
    });

}

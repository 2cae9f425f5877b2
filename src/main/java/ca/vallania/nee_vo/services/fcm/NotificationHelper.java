package ca.vallania.nee_vo.services.fcm;

import android.app.Activity;
import android.content.Intent;

import ca.vallania.nee_vo.R;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.OnClickWrapper;

public class NotificationHelper
{
    /**
     * Shows the notification's text ("message" extra) as a banner on top of the activity. Its
     * button hands the notification intent to onClickWrapper as the token; SuperToasts only calls
     * a click wrapper from a BUTTON toast.
     */
    public static void ShowNotificationBanner(Activity activity, Intent intent, OnClickWrapper onClickWrapper)
    {
        SuperActivityToast banner = new SuperActivityToast(activity, SuperToast.Type.BUTTON);
        banner.setText(intent.getStringExtra("message"));
        banner.setDuration(SuperToast.Duration.EXTRA_LONG);
        banner.setButtonText(activity.getString(R.string.notification_banner_open));
        banner.setOnClickWrapper(onClickWrapper, intent);
        banner.show();
    }
}

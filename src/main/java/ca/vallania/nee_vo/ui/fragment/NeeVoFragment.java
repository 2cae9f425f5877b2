/*
 * Base fragment for the app's screens. Subclasses store a title while creating their view, and
 * onResume applies it to the host NeeVoActivity, falling back to the app name when the title is
 * null or empty. It also offers a helper that tints menu icons and a typed accessor for the host.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class NeeVoFragment extends Fragment {
    private CharSequence mActivityTitle;

    public void setActivityTitle(String title) {
        mActivityTitle = title;
    }

    /**
     * Wraps the title in an HTML font tag whose color attribute is the integer value of the
     * primary text color resource.
     */
    public void setActivityTitleWithColor(String actTitle) {
        mActivityTitle = Html.fromHtml("<font color='" + getResources().getColor(R.color.primary_text_color) + "'>" + actTitle + "</font>");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mActivityTitle != null && mActivityTitle.length() > 0) {
            getNeeVoActivity().setTitle(mActivityTitle);
        } else {
            getNeeVoActivity().setTitle("Nee-Vo");
        }
    }

    /**
     * Invoked when we want to recolor the menu icons
     *
     * @param menu The builtin Menu object for this view
     */
    public void updateMenuColors(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            final Drawable drawable = menu.getItem(i).getIcon();

            int color = getResources().getColor(R.color.main_button_background_color);

            if (drawable != null) {
                // Mutate so the color filter doesn't affect other users of the same drawable
                drawable.mutate();
                // SRC_ATOP keeps the icon's shape and alpha and paints it in the button background
                // color.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns null while detached and throws if the host is not a NeeVoActivity.
     */
    public NeeVoActivity getNeeVoActivity() {
        return (NeeVoActivity) this.getActivity();
    }
}

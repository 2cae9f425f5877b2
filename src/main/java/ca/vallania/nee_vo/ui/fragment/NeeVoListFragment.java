/*
 * List-based counterpart of the app's base fragment. A plain string title set by the subclass is
 * applied to the host NeeVoActivity on each resume, or the app name when none was set, and menu
 * icons can be tinted in the button background color.
 */
package ca.vallania.nee_vo.ui.fragment;

import android.app.ListFragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

public class NeeVoListFragment extends ListFragment {

    /**
     * Unlike the non-list base fragment, the title here is plain text with no HTML coloring.
     */
    private String mActivityTitle;

    public void setActivityTitle(String title) {
        mActivityTitle = title;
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mInflater) {
        super.onCreateOptionsMenu(menu, mInflater);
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
                // SRC_ATOP recolors the icon's opaque pixels while keeping its shape.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Null while detached; throws if the host is not a NeeVoActivity.
     */
    public NeeVoActivity getNeeVoActivity() {
        return (NeeVoActivity) this.getActivity();
    }
}

/*
 * Sets the host activity's title each time the fragment resumes and tints options menus with the
 * host's skin button color. A title stored with setActivityTitle before resume is wrapped in an
 * HTML font tag colored from a resource; otherwise a fixed default is shown. The host must be a
 * NeeVoActivity.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

/**
 * An extension of the Fragment 
 */
public class NeeVoBrandedFragment extends Fragment {
	
	private String mActivityTitle;
    		
	public void setActivityTitle(String activityTitle) {
		mActivityTitle = activityTitle;
    }
    
	@Override
    public void onResume() {
    	super.onResume();
    	
    	// A null or empty title falls back to the fixed default text, with no color applied.
    	if (mActivityTitle == null || mActivityTitle.length() <= 0){ 
    		getNeeVoActivity().setTitle("Nee-Vo");
    	} else {
    		getNeeVoActivity().setTitle(Html.fromHtml("<font color='" + this.getResources().getColor(R.color.action_bar_title_color) + "'>" + mActivityTitle + "</font>" ));
    	}    	
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Tints menu icons, or the titles of items without an icon, with the skin's button color.
	 */
	public void updateMenuColors(Menu menu) {
		for(int i=0; i < menu.size(); i++) {
			Drawable icon = menu.getItem(i).getIcon();
			MenuItem item = menu.getItem(i);
			
			int buttonColor = getNeeVoActivity().getUnitSkin().getButtonColor();			
			
			if(icon != null) {
				// mutate() gives this icon its own drawable state, so the color filter does not
				// spread to other places that use the same icon resource.
				icon.mutate();
				icon.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
			} else {
				// Items without an icon get a foreground color span over the whole title, from
				// index 0 to its length.
				SpannableString s = new SpannableString(item.getTitle());  
		        s.setSpan(new ForegroundColorSpan(buttonColor), 0, s.length(), 0);
		        item.setTitle(s);			
			}
		}
	}

	/**
	 * Throws ClassCastException if the host is not a NeeVoActivity, and returns null while the
	 * fragment is detached, so callers here run only while attached.
	 */
	public NeeVoActivity getNeeVoActivity() {
		return (NeeVoActivity) getActivity();
	}	
}

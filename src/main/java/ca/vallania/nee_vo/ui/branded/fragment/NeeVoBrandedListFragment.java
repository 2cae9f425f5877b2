/*
 * The list variant of the branded fragment. It shares the same title and menu behaviour: each
 * resume sets the host title, either to a fixed default or to the stored title in a
 * resource-colored font tag. updateMenuColors tints a given menu with the skin's button color. The
 * options-menu override only delegates to the superclass, so tinting happens only where a caller
 * passes a menu to updateMenuColors.
 */
package ca.vallania.nee_vo.ui.branded.fragment;

import android.app.ListFragment;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.activity.NeeVoActivity;

/**
 * An extension of the ListFragment 
 */
public class NeeVoBrandedListFragment extends ListFragment {
	
	private String mActivityTitle;
    		
	public void setActivityTitle(String activityTitle) {
		mActivityTitle = activityTitle;
    }
    
	@Override
    public void onResume() {
    	super.onResume();
    	
    	// The default title is used for both null and empty strings, and is left uncolored.
    	if (mActivityTitle == null || mActivityTitle.length() <= 0){ 
    		getNeeVoActivity().setTitle("Nee-Vo");
    	} else {
    		getNeeVoActivity().setTitle(Html.fromHtml("<font color='" + this.getResources().getColor(R.color.action_bar_title_color) + "'>" + mActivityTitle + "</font>" ));
    	}    	
    }
	
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);        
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
				// Mutating first keeps the filter on this icon instance rather than on every
				// drawable that shares its resource state.
				icon.mutate();
				icon.setColorFilter(buttonColor, PorterDuff.Mode.SRC_ATOP);
			} else {
				// Titles of icon-less items are colored by a span covering characters 0 to length.
				SpannableString s = new SpannableString(item.getTitle());  
		        s.setSpan(new ForegroundColorSpan(buttonColor), 0, s.length(), 0);
		        item.setTitle(s);			
			}
		}
	}

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The cast fails with ClassCastException for any other host activity type; getActivity is null
	 * before attach and after detach.
	 */
	public NeeVoActivity getNeeVoActivity() {
		return (NeeVoActivity) getActivity();
	}	
}

/*
 * Builds a horizontal strip of two tabs and keeps track of which one is selected. The constructor
 * adds one equal-width TextView per label and paints them with updateTabs. A click on a tab goes
 * through select, which ignores the tab already selected, repaints, and only then notifies the
 * listener if one is set. The selection starts at index 0, and no listener is told of that
 * starting state.
 */
package ca.vallania.nee_vo.ui.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.listener.UnitFragmentTabsListener;

/**
 * The two tabs of the unit screen: index 0 is the scale and tank, index 1 the level history chart.
 * A tap on the other tab selects it and tells the listener.
 */
public class UnitFragmentTabs extends LinearLayout {

	/**
	 * Holds exactly the two tab views; its length drives both loops, so it must stay the same
	 * length as the labels array in the constructor.
	 */
	private final TextView[] mTabs = new TextView[2];
	private int mSelectedIndex = 0;
	private UnitFragmentTabsListener mListener;

	public UnitFragmentTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		int[] labels = { R.string.unit_fragment_tabs_scale, R.string.unit_fragment_tabs_chart };
		// Converts 12 dp to pixels; at a density of 2.0 this gives 24 px of padding on every side.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < mTabs.length; i++) {
			// A copy made for each pass, because the lambda cannot capture the changing loop
			// variable i.
			final int index = i;
			TextView tab = new TextView(context);
			tab.setText(labels[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(v -> select(index));
			// A width of 0 with a weight of 1 splits the strip evenly between the tabs.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			mTabs[i] = tab;
		}
		// Paints the starting selection; without it both tabs keep the default look until the
		// first click.
		updateTabs();
	}

	public void setUnitFragmentTabsListener(UnitFragmentTabsListener listener) {
		mListener = listener;
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	private void select(int index) {
		// Tapping the tab that is already selected does nothing and fires no callback.
		if (index == mSelectedIndex)
			return;
		mSelectedIndex = index;
		updateTabs();
		if (mListener != null)
			mListener.onSelectedIndexChanged(index);
	}

	private void updateTabs() {
		for (int i = 0; i < mTabs.length; i++) {
			boolean selected = i == mSelectedIndex;
			mTabs[i].setSelected(selected);
			// The selected tab gets white text on a filled background; the other gets colored text
			// on a transparent background.
			mTabs[i].setTextColor(selected ? Color.WHITE : Color.argb(255, 116, 132, 157));
			mTabs[i].setBackgroundColor(selected ? Color.argb(255, 71, 78, 101) : Color.TRANSPARENT);
		}
	}
}

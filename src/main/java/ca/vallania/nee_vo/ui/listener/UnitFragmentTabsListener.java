package ca.vallania.nee_vo.ui.listener;

/**
 * Told by UnitFragmentTabs when the user selects another tab.
 */
public interface UnitFragmentTabsListener {

    void onSelectedIndexChanged(int selectedIndex);
}

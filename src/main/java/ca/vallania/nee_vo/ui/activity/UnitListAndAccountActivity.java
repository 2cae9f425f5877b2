/*
 * Top-level screen with two swipeable pages, the unit list and the account, kept in step with
 * platform action bar tabs. A page swipe selects the matching tab and a tab selection moves the
 * pager, so tab position and page index must stay equal. Like UnitListActivity, each resume closes
 * the screen when the application is not authenticated and opens the terms-of-use screen when
 * required.
 */
package ca.vallania.nee_vo.ui.activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ca.vallania.nee_vo.R;
import ca.vallania.nee_vo.ui.fragment.AccountFragment;
import ca.vallania.nee_vo.ui.fragment.UnitListFragment;
import ca.vallania.nee_vo.ui.widgets.NeeVoApplication;

public class UnitListAndAccountActivity extends NeeVoActivity implements ActionBar.TabListener
{
    PagerAdapter mPagerAdapter;
    ViewPager mViewPager;
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_list_and_account);

        // Uses the platform action bar from getActionBar, not the support action bar the base
        // class configures. The tabs and the page listener both go through this one.
        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Given the platform fragment manager, which owns the page fragments after they are first
        // created.
        mPagerAdapter = new UnitListAndAccountPagerAdapter(this, getFragmentManager());
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mPagerAdapter);
        // A swipe selects the page's tab, so tapping the other tab is a selection, not a reselect.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When a tab tap moves the pager, this selects the tab that is already selected.
                // That reaches the empty onTabReselected, so the two listeners do not loop.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // Tabs are added in page order, which makes each tab's getPosition equal its page index
        // for onTabSelected.
        for (int i = 0; i < mPagerAdapter.getCount(); i++)
        {
            actionBar.addTab(
                    actionBar.newTab()
                        .setText(mPagerAdapter.getPageTitle(i))
                        .setTabListener(this));
        }
        // Turns off the up arrow on the platform action bar for this top-level screen.
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        NeeVoApplication application = getNeeVoApplication();
        if (!application.isAuthenticated())
            finish();

        // Show Term of Use Activity if required
        if (application.mustShowTermOfUse()) {
            Intent i = new Intent(this, TermOfUseAcceptanceActivity.class);
            startActivity(i);
        }

    }


    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Moves the pager to the tapped tab's page, which in turn fires onPageSelected.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {

    }

    /**
     * Page 0 is the unit list and page 1 is the account. getItem, pageTitles and getCount must
     * agree on that order and size. getItem is called only when the fragment manager holds no
     * fragment for a page yet.
     */
    class UnitListAndAccountPagerAdapter extends FragmentPagerAdapter
    {
        private UnitListAndAccountActivity owner;

        public UnitListAndAccountPagerAdapter(UnitListAndAccountActivity owner, FragmentManager fm)
        {
            super(fm);
            this.owner = owner;
        }

        @Override
        public Fragment getItem(int position)
        {
            switch (position) {
                case 0:
                    return new UnitListFragment();
                case 1:
                    return new AccountFragment();
                default:
                    // Any position other than 0 or 1 yields no fragment; a getCount of 2 keeps the
                    // pager from asking for one.
                    return null;
            }
        }

        /**
         * Resolved once, when the adapter is constructed, through the enclosing activity's
         * resources.
         */
        final String[] pageTitles = new String[]
                {
                    getResources().getString(R.string.unit_list_tab),
                    getResources().getString(R.string.account_tab)
                };

        @Override
        public CharSequence getPageTitle(int position)
        {
            // A position past 1 throws ArrayIndexOutOfBoundsException.
            return pageTitles[position];
        }

        @Override
        public int getCount()
        {
            // Must equal the length of pageTitles, or getPageTitle goes out of bounds.
            return 2;
        }

    }
}

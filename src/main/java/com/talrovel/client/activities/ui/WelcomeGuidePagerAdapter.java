/*
 * Supplies the five welcome guide pages, creating a WelcomeGuideFragment for each position with
 * its one-based screen number as the argument.
 */
package com.talrovel.client.activities.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class WelcomeGuidePagerAdapter extends FragmentPagerAdapter {

    public WelcomeGuidePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = new WelcomeGuideFragment();
        Bundle args = new Bundle();
        // Positions 0 to 4 become screens 1 to 5, matching the cases in WelcomeGuideFragment.
        args.putInt(WelcomeGuideFragment.ARG_OBJECT, i + 1); // Our object is just an integer :-P
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // For example, position 0 gives "OBJECT 1".
        return "OBJECT " + (position + 1);
    }

    @Override
    public int getCount() {
        // The number of welcome guide screens.
        return 5;
    }
}

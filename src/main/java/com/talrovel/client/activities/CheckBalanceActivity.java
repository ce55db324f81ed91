/*
 * Shows current and expired balance entries in two pager tabs. Every onResume calls initViews,
 * which shows progress, creates the two fragments if needed and calls loadBalances. loadBalances
 * picks VoucherChecker with the stored service credentials when config_voucher_type is 1, and
 * BalanceChecker otherwise. Each listener either hides progress and fills both tabs, or hides
 * progress and shows the error row.
 */
package com.talrovel.client.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.activities.ui.CheckBalanceFragment;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.model.BalanceEntry;
import com.talrovel.client.registration.BalanceChecker;
import com.talrovel.client.registration.VoucherChecker;
import com.br.vivo.travelwifi.R;

import java.util.ArrayList;

public class CheckBalanceActivity extends BaseActivityWithTransition
{
    private static final String TAG = AccuRoamPreferences.getTag(CheckBalanceActivity.class);
    TextView errorText;
    View errorList;
    View progressBar;
    CheckBalanceFragment currentTab;
    CheckBalanceFragment expiredTab;

    /**
     * Only the value 1 selects the voucher checker. Any other value uses the balance checker.
     */
    int voucherType = 0;

    public class TabsPagerAdapter extends FragmentPagerAdapter
    {
        private Context context;

        public TabsPagerAdapter(Context context, FragmentManager fm)
        {

            super(fm);
            this.context = context;
        }

        @Override
        public int getCount()
        {
            // The pager always has exactly two pages: index 0 for current entries and 1 for
            // expired ones.
            return 2;
        }

        @Override
        public Fragment getItem(int tab)
        {
            if (tab == 0)
            {
                return currentTab;
            }
            else
            {
                // Any index other than 0 returns the expired tab.
                return expiredTab;
            }
        }

        @Override
        public CharSequence getPageTitle(int tab)
        {
            switch (tab)
            {
                case 0:
                    return context.getString(R.string.check_balance_current_tab);
                case 1:
                    return context.getString(R.string.check_balance_expired_tab);
                default:
                    // Titles exist only for indexes 0 and 1.
                    return null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_balance_activity);
        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.CHECK_BALANCE);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabsPagerAdapter(this, getSupportFragmentManager()));
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        // This is read in onCreate, which runs before the first onResume, so loadBalances always
        // sees the stored setting.
        voucherType = AccuRoamPreferences.getInt(this, "config_voucher_type", 0);
    }

    @Override
    protected void onResume()
    {
        // Views and balances are rebuilt on every resume, so returning to the screen
        // refreshes the data.
        initViews();
        super.onResume();
    }

    private void initViews()
    {
        errorText = (TextView) findViewById(R.id.error_string);
        errorList = findViewById(R.id.error_list);
        // The error row is hidden and progress is shown again on every refresh. A successful
        // callback does not touch the error row.
        errorList.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        // Fragments are created once and kept, since the pager caches them. getItem hands out
        // whatever these fields hold when the pager asks.
        if (currentTab == null)
        {
            currentTab = new CheckBalanceFragment();
        }
        if (expiredTab == null)
        {
            expiredTab = new CheckBalanceFragment();
        }

        loadBalances();
        FontLoader.applyFont(findViewById(R.id.coordinator), getAssets());
    }

    private void loadBalances()
    {
        if (voucherType == 1)
        {
            VoucherChecker checker = new VoucherChecker(this,
                                                        AccuRoamPreferences.getServiceUsername(this),
                                                        AccuRoamPreferences.getServicePassword(this));
            // The voucher and balance listeners do the same view updates. On error the tabs keep
            // whatever lists they last received.
            checker.checkVouchers(new VoucherChecker.VoucherListener()
            {
                @Override
                public void onVouchers(ArrayList<BalanceEntry> vouchers, ArrayList<BalanceEntry> expiredVouchers)
                {
                    progressBar.setVisibility(View.GONE);
                    currentTab.updateVoucherList(vouchers);
                    expiredTab.updateVoucherList(expiredVouchers);
                }

                @Override
                public void onError(String error)
                {
                    progressBar.setVisibility(View.GONE);
                    errorList.setVisibility(View.VISIBLE);
                    errorText.setText(error);
                }
            });
        }
        else
        {
            BalanceChecker checker = new BalanceChecker(this);
            checker.checkBalance(new BalanceChecker.BalanceListener()
            {
                @Override
                public void onBalance(ArrayList<BalanceEntry> vouchers, ArrayList<BalanceEntry> expiredVouchers)
                {
                    progressBar.setVisibility(View.GONE);
                    currentTab.updateVoucherList(vouchers);
                    expiredTab.updateVoucherList(expiredVouchers);
                }

                @Override
                public void onError(String error)
                {
                    progressBar.setVisibility(View.GONE);
                    errorList.setVisibility(View.VISIBLE);
                    errorText.setText(error);
                }
            });
        }
    }
}

/*
 * Lists purchasable packages from PackageDao and passes the chosen one to one of two payment paths
 * picked by FeatureFlags. Each resume rebuilds the list and, while the current-packages container
 * is visible, installs a new CheckBalanceFragment and starts an asynchronous balance check;
 * balanceLoading drives the loading view until the balance listener clears it. Tapping a package
 * stores it in selectedPackage; provider two first opens AdditionalDetailsDialog and pays from
 * onDetailsEntered, while provider one pays straight away. Both launch with requestCode, and
 * onActivityResult turns the outcome into a local purchase broadcast and a success or failure
 * dialog built by onCreateDialog.
 */
package com.talrovel.client.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.PackageDao;
import com.talrovel.accuroam.core.dao.entity.PackageEntity;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.activities.ui.AdditionalDetailsDialog;
import com.talrovel.client.activities.ui.CheckBalanceFragment;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.model.BalanceEntry;
import com.talrovel.client.registration.BalanceChecker;
import com.talrovel.client.registration.Ipay88Loader;
import com.talrovel.client.registration.StripeLoader;
import com.br.vivo.travelwifi.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the details dialog's listener, so the name and phone entered for provider two arrive
 * in onDetailsEntered, and a dismissal arrives in onCancelled.
 */
public class PurchasePackageActivity extends BaseActivityWithTransition implements AdditionalDetailsDialog.AdditionalDetailsListener
{
    private static final String TAG = AccuRoamPreferences.getTag(PurchasePackageActivity.class);

    // Request code for the payment activity, checked in onActivityResult
    private static int requestCode = 1;

    /**
     * Replaced by a new fragment on each resume that runs the balance check; the balance callback
     * feeds it the credit list.
     */
    private CheckBalanceFragment balanceFragment;

    /**
     * Holds one inflated row per package and is emptied before each rebuild, so rows are never
     * duplicated across resumes.
     */
    private ViewGroup packageList;

    private View masterView;

    private View currentPackagesContainer, loadingView;

    private TextView loadingText;

    /**
     * True from the start of a balance check until its listener reports a balance or an error;
     * updateLoadingVisibility shows the spinner only while it is set.
     */
    private boolean balanceLoading = false;

    /**
     * Set on each tap and read later by onDetailsEntered or the provider-one pay call; a cancelled
     * details dialog leaves it unchanged.
     */
    private PackageEntity selectedPackage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Remove the title bar from this activity
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView adds content, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Load the package layouts
        setContentView(R.layout.purchase_package_activity);

        Navigation.setupNavigationDrawer(this, Navigation.ScreenType.PURCHASE_PACKAGE);
    }

    @Override
    protected void onResume()
    {
        // Views are rebuilt on every resume, so returning from a payment screen shows the current
        // DAO contents and a fresh balance.
        initViews();

        super.onResume();
    }

    // Update views elements that might have change while it was paused
    private void initViews()
    {
        loadingText = (TextView) findViewById(R.id.loading_text);
        loadingText.setText(R.string.purchase_loading_packages_text);

        loadingView = findViewById(R.id.loading);
        packageList = (ViewGroup) findViewById(R.id.list_view);
        packageList.removeAllViews();

        currentPackagesContainer = findViewById(R.id.current_packages_container);

        // Reset first so that a hidden or missing container leaves the loading view hidden.
        balanceLoading = false;
        // Only need to check balance if the balance fragment is there
        if ((currentPackagesContainer != null)
                    && (currentPackagesContainer.getVisibility() == View.VISIBLE))
        {
            balanceLoading = true;
            // A new fragment replaces whatever was in the slot before, so repeated resumes do not
            // stack fragments.
            balanceFragment = new CheckBalanceFragment();
            android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.current_packages_fragment, balanceFragment);
            ft.commit();

            // Only need to do this if the balance fragment is there
            checkBalance();
        }

        populatePackages();
        updateLoadingVisibility();

        masterView = findViewById(R.id.master_view);
        // The font is applied to the whole tree after the rows are added, so the new rows get it
        // too.
        FontLoader.applyFont(masterView, getAssets());
    }

    private void purchasePackage(View v, PackageEntity item)
    {
        if (AppLog.debugEnabled)
        {
            AppLog.logDebug(TAG, "Want to purchase package "+item.getPackageId());
        }
        selectedPackage = item;

        // Provider two is checked first, so it wins if both flags are on; with neither set nothing
        // is launched and only an error is logged.
        if (FeatureFlags.usesPurchaseProviderTwo(this))
        {
            AdditionalDetailsDialog.newInstance().show(getSupportFragmentManager(), "dialog");
        }
        else if (FeatureFlags.usesPurchaseProviderOne(this))
        {
            // Payment starts only if initialization succeeds; on failure the user sees nothing and
            // only an error is logged.
            if (StripeLoader.initialize4(this))
            {
                // Passes the "working_uuid" preference (empty string if unset) and the package's
                // price and text; requestCode routes the result back to onActivityResult.
                StripeLoader.pay(this,
                                 AccuRoamPreferences.getString(this, "working_uuid", ""),
                                 selectedPackage.getAmount(),
                                 selectedPackage.getCurrencyCode(),
                                 selectedPackage.getName(),
                                 selectedPackage.getDescription(),
                                 requestCode);
            }
            else
            {
                if (AppLog.errorEnabled)
                {
                    AppLog.logError(TAG, "Problem initialising Stripe");
                }
            }
        }
        else
        {
            if (AppLog.errorEnabled)
            {
                AppLog.logError(TAG, "Programming error - tried to purchase, but appropriate payment provider not set");
            }
        }
    }

    @Override
    public void onDetailsEntered(String fullName, String phone)
    {
        if (AppLog.debugEnabled)
        {
            AppLog.logDebug(TAG, "Full Name is: " + fullName + "Phone is: " + phone);
        }

        Context context = getApplicationContext();
        Ipay88Loader.initialize3(context);

        // Milliseconds since the epoch, used to make each transaction reference different.
        long txid = new Date().getTime();
        String userId = AccuRoamPreferences.getString(context, "working_uuid", "");
        String pkgid = String.format("%X", selectedPackage.getPackageId());
        // Builds "user:time:package" with both numbers in upper-case hex; for example, user "abc",
        // time 255 and package id 26 give "abc:FF:1A".
        String transactionId = userId + ":" + String.format("%X", txid) + ":" + pkgid;

        // The email comes from the "op_sub_id" preference and is null when that is not set.
        String email = AccuRoamPreferences.getStringOrNull(context, "op_sub_id");

        if (AppLog.debugEnabled)
        {
            AppLog.logDebug(TAG, "Full Name is: " + fullName + "," +
                                 "Phone is: " + phone + "," +
                                 "Ref is: " + transactionId + ", " +
                                 "email is: " + email);
        }

        Ipay88Loader.pay(this, transactionId,
                         selectedPackage.getAmount(),
                selectedPackage.getCurrencyCode(), selectedPackage.getName(), selectedPackage.getDescription(),
                fullName, email, phone, requestCode);
    }

    @Override
    public void onCancelled()
    {
        if (AppLog.debugEnabled)
        {
            AppLog.logDebug(TAG, "Dismissed");
        }
    }

    /**
     * Handles the result of the payment activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (AppLog.debugEnabled)
        {
            AppLog.logDebug(TAG, "onActivityResult()");
        }

        super.onActivityResult(requestCode, resultCode, data);
        // The parameter requestCode hides the static field, so the field has to be named through
        // the class to compare the two.
        if (requestCode == PurchasePackageActivity.requestCode)
        {
            if (FeatureFlags.usesPurchaseProviderTwo(this))
            {
                // Provider two's outcome is read from the loader's own status, not from resultCode
                // or data; status values other than 1 and 2 show nothing.
                int status = Ipay88Loader.getStatus();

                if (AppLog.debugEnabled) AppLog.logDebug(TAG, "status: " + status);

                switch (status)
                {
                    case 2:
                        if (AppLog.debugEnabled)
                        {
                            AppLog.logDebug(TAG, "failed with error: " + Ipay88Loader.getDescription());
                        }

                        // Skips the dialog when the activity is already finishing, where showing
                        // it would attach to a window that is going away.
                        if (!isFinishing())
                        {
                            showDialog(12346);
                        }
                        break;

                    case 1:
                        // The broadcast goes out before the success dialog, so listeners act even
                        // if the dialog is never shown.
                        sendPurchaseBroadcast();
                        if (!isFinishing())
                        {
                            showDialog(12345);
                        }
                        break;
                }
            }
            if (FeatureFlags.usesPurchaseProviderOne(this))
            {
                // Any result other than RESULT_OK, such as a user cancel, shows no dialog and
                // sends no broadcast.
                if (resultCode == RESULT_OK)
                {
                    // Missing data gives a null error, which counts as success in the check below.
                    String error = (data != null) ? data.getStringExtra("EXTRA_ERROR") : null;

                    // error is empty in case of success
                    if (StringUtils.isEmpty(error))
                    {
                        sendPurchaseBroadcast();
                        if (!isFinishing())
                        {
                            showDialog(12345);
                        }
                    }
                    else
                    {
                        if (!isFinishing())
                        {
                            showDialog(12346);
                        }
                    }
                }
            }
            else
            {
                if (AppLog.errorEnabled)
                {
                    AppLog.logError(TAG, "Programming error - onActivityResult called, but appropriate payment provider not set");
                }
            }
        }
    }

    // A package bought: opens the purchase window and lifts bans so that authentication is tried again
    private void sendPurchaseBroadcast()
    {
        // LocalBroadcastManager delivers this only to receivers registered with it in the same
        // app; the action is the package name plus ".receivers.ACTION_PURCHASE", and the extra is
        // always true.
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(getPackageName() + ".receivers.ACTION_PURCHASE").putExtra("EXTRA_ATTEMPT_AUTHORIZATION", true));
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 12345:
                // Closing the success dialog finishes the activity and leaves the purchase screen.
                return new MessageDialog(this, R.string.ipay88_purchase_success_title,
                                              R.string.ipay88_purchase_success_message,
                                              R.string.button_close)
                {
                    @Override
                    protected void onClosed()
                    {
                        finish();
                    }
                };
            case 12346:
                // Closing the failure dialog keeps the user on the list so they can pick a package
                // again.
                return new MessageDialog(this, R.string.ipay88_purchase_fail_title,
                                              R.string.ipay88_purchase_fail_message,
                                              R.string.button_close)
                {
                    @Override
                    protected void onClosed()
                    {
                        // Do nothing
                    }
                };
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Inflates one row per package and wires each row to purchasePackage. A null list leaves
     * packageList as initViews left it, emptied; an empty list shows an empty, visible list.
     */
    private void populatePackages()
    {
        PackageDao packageDao = new PackageDao(this);
        List<PackageEntity> packages = packageDao.getAll();
        if (packages != null)
        {
            packageList.setVisibility(View.VISIBLE);

            packageList.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            for (final PackageEntity pkg : packages)
            {
                // Inflating with no parent ignores the row root's layout params; addView below
                // attaches the row.
                View itemView = inflater.inflate(R.layout.purchase_package_item, null);

                TextView name = (TextView) itemView.findViewById(R.id.package_name);
                name.setText(pkg.getName());

                TextView description = (TextView) itemView.findViewById(R.id.package_description);
                description.setText(pkg.getDescription());

                TextView descriptionSub = (TextView) itemView.findViewById(R.id.package_description_subtext);
                // GONE rather than INVISIBLE, so a package with no subtext takes no vertical
                // space.
                if (StringUtils.isEmpty(pkg.getDescriptionSubtext()))
                {
                    descriptionSub.setVisibility(View.GONE);
                }
                else
                {
                    descriptionSub.setVisibility(View.VISIBLE);
                    descriptionSub.setText(pkg.getDescriptionSubtext());
                }

                TextView price = (TextView) itemView.findViewById(R.id.package_price);
                price.setText(pkg.getAmount());

                TextView currency = (TextView) itemView.findViewById(R.id.package_currency);
                currency.setText(pkg.getDisplayedCurrency());

                // The listener captures this loop's final pkg, so each row buys its own package.
                itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        purchasePackage(v, pkg);
                    }
                });

                packageList.addView(itemView);
            }

            FontLoader.applyFont(masterView, getAssets());
        }
    }

    private void updateLoadingVisibility()
    {
        if (balanceLoading)
        {
            loadingView.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE keeps the loading view's space, so the layout does not shift when loading
            // ends.
            loadingView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs the balance lookup and, through the listener, updates the container, the fragment and
     * the loading state.
     */
    private void checkBalance()
    {
        BalanceChecker checker = new BalanceChecker(this);
        checker.checkBalance(new BalanceChecker.BalanceListener()
        {
            @Override
            public void onBalance(ArrayList<BalanceEntry> credits,
                                   ArrayList<BalanceEntry> debits)
            {
                if (AppLog.debugEnabled)
                {
                    AppLog.logDebug(TAG, "checkBalance.onComplete()");
                }
                // An empty credit list hides the container with GONE; on later resumes initViews
                // then sees it as not visible and skips the balance check.
                if (!credits.isEmpty())
                {
                    currentPackagesContainer.setVisibility(View.VISIBLE);
                    balanceFragment.updateVoucherList(credits);
                }
                else
                {
                    currentPackagesContainer.setVisibility(View.GONE);
                }

                // Cleared only after the container is updated, so the spinner stays up until the
                // credit list has been shown.
                balanceLoading = false;
                updateLoadingVisibility();
            }

            @Override
            public void onError(String message)
            {
                // On error the container keeps its current visibility and the message is not shown
                // to the user; only the loading view is hidden.
                balanceLoading = false;

                if (AppLog.errorEnabled)
                {
                    AppLog.logError(TAG, "Failed to check balance");
                }

                updateLoadingVisibility();
            }
        });
    }
}

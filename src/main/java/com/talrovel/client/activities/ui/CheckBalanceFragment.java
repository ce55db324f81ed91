/*
 * Shows a list of balance entries, one inflated row per BalanceEntry, inside the layout created in
 * onCreateView. onCreateView must run before updateVoucherList, which otherwise logs an error and
 * does nothing. Each call clears the container and rebuilds every row. For each field of an entry,
 * the row either fills the matching TextView or hides its wrapper, so a missing value or a layout
 * without that view leaves no empty slot. Data amounts are shown in units of one million bytes and
 * drive a progress bar tinted with the app's highlight colour.
 */
package com.talrovel.client.activities.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.client.model.BalanceEntry;
import com.br.vivo.travelwifi.R;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CheckBalanceFragment extends Fragment {
    private static final String TAG = AccuRoamPreferences.getTag(CheckBalanceFragment.class);


    // Null until onCreateView has inflated the layout; updateVoucherList checks for this
    // before touching any views.
    View rootView = null;



    public CheckBalanceFragment() {}




    /**
     * A null list leaves the current rows untouched, while an empty list clears them and leaves an
     * empty visible container.
     */
    public void updateVoucherList(ArrayList<BalanceEntry> voucherList) {
        if (voucherList == null) {
            return;
        }

        if (rootView == null) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Somehow updateVoucherList called, but onCreateView wasn't?");
            }

            return;
        }

        ViewGroup entriesContainer = rootView.findViewById(R.id.balance_list);
        entriesContainer.setVisibility(View.VISIBLE);
        // Rows are rebuilt from scratch on each call, so repeated updates do not stack duplicate
        // rows.
        entriesContainer.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ColorStateList highlightColour = ColorStateList.valueOf(getResources().getColor(R.color.highlight_app_color));

        for (BalanceEntry entry : voucherList) {
            View listItemLayout = inflater.inflate(R.layout.check_balance_item, null);

            TextView voucherCodeView = listItemLayout.findViewById(R.id.voucher_code);
            if (voucherCodeView != null) {
                // Unlike the other fields, the code has no empty check, so a present view always
                // gets it, even when null or empty.
                voucherCodeView.setText(entry.voucherCode);
            } else {
                listItemLayout.findViewById(R.id.voucher_code_wrapper).setVisibility(View.GONE);
            }

            TextView voucherPackNameView = listItemLayout.findViewById(R.id.voucher_pack_name);
            if (voucherPackNameView != null && ! StringUtils.isEmpty(entry.packName)) {
                voucherPackNameView.setText(entry.packName);
            } else {
                listItemLayout.findViewById(R.id.voucher_pack_name_wrapper).setVisibility(View.GONE);
            }

            TextView expiresView = listItemLayout.findViewById(R.id.expires);
            if (expiresView != null && ! StringUtils.isEmpty(entry.expires)) {
                expiresView.setText(entry.expires);
            } else {
                listItemLayout.findViewById(R.id.expires_wrapper).setVisibility(View.GONE);
            }

            TextView dataRemainingView = listItemLayout.findViewById(R.id.data_remaining);
            if (dataRemainingView != null && entry.dataRemaining != null) {

                // The data remaining should be output in terms of MB, not bytes.
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMinimumFractionDigits(2);
                nf.setMaximumFractionDigits(2);

                // Divides by one million and formats with exactly two decimals in the default
                // locale; for example, 2,500,000 gives "2.50", or "2,50" where the comma is the
                // decimal separator.
                dataRemainingView.setText(nf.format(entry.dataRemaining / 1000000.0));

                ProgressBar progressBar = listItemLayout.findViewById(R.id.data_remaining_bar);
                if (progressBar != null) {
                    // Below API 21 setProgressTintList is unavailable, so the drawable is tinted
                    // through DrawableCompat instead; highlightColour is used only on the newer
                    // path.
                    if (Build.VERSION.SDK_INT < 21) {
                        // Var for a bit of colour-tinting...
                        Drawable progressDrawable = DrawableCompat.wrap(progressBar.getIndeterminateDrawable());
                        int cl = ContextCompat.getColor(getContext(), R.color.highlight_app_color);
                        DrawableCompat.setTint(progressDrawable, cl);
                        progressBar.setProgressDrawable(DrawableCompat.unwrap(progressDrawable));

                    } else {

                        progressBar.setProgressTintList(highlightColour);
                    }

                    // Without a positive total the bar's progress is never set, which also avoids
                    // dividing by zero.
                    if (entry.dataTotal != null && entry.dataTotal > 0) {
                        // Set the progress bar progress to the proportion of the data remaining.
                        int percentageDataRemaining = (int) ((entry.dataRemaining * 100L) / entry.dataTotal);
                        if (percentageDataRemaining > 100) {
                            percentageDataRemaining = 100;
                        }
                        if (percentageDataRemaining < 0) {
                            percentageDataRemaining = 0;
                        }

                        // The bar shows the inverse of the percentage remaining.
                        progressBar.setProgress(100 - percentageDataRemaining);
                    }
                }

            } else {
                listItemLayout.findViewById(R.id.data_remaining_wrapper).setVisibility(View.GONE);
            }

            TextView timeRemainingView = listItemLayout.findViewById(R.id.time_remaining);
            if (timeRemainingView != null && entry.timeRemaining != null) {

                // Integer division by 60 truncates; for example, 125 is shown as "2".
                timeRemainingView.setText(Long.toString(entry.timeRemaining / 60));
            } else {
                listItemLayout.findViewById(R.id.time_remaining_wrapper).setVisibility(View.GONE);
            }

            entriesContainer.addView(listItemLayout);
        }

        // Fonts are applied to the whole root after every row is added, so the new rows get them
        // too.
        FontLoader.applyFont(rootView, getContext().getAssets());
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.check_balance_list, container, false);

        // Kept in the field so updateVoucherList can later find balance_list; until then it stays
        // null.
        this.rootView = rootView;

        return rootView;
    }
}

package com.talrovel.client.activities;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovel.accuroam.core.support.FeatureFlags;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.activities.ui.fastscrollspinner.FastScrollSpinnerAdapter;

/**
 * Spinner item view at 18 for the large text variant. Otherwise it uses 14 with black text; the
 * large variant keeps the view's own colour. The font is applied last.
 */
class CountryCitySelector$1 extends FastScrollSpinnerAdapter {
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView selectedItem = (TextView) super.getView(position, convertView, parent);

        if (FeatureFlags.isLargeTextVariant(getContext())) {
            selectedItem.setTextSize(18);
        } else {
            selectedItem.setTextSize(14);
            selectedItem.setTextColor(Color.BLACK);
        }
        FontLoader.applyFont(selectedItem, getContext().getAssets());

        return selectedItem;
    }
}

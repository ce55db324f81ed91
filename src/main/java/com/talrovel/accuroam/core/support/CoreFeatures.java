package com.talrovel.accuroam.core.support;

import android.app.Activity;

/**
 * Map screen title switches. Operator-branded builds show their own title bar, so the map title
 * is hidden and the title bar shows the city search title.
 */
public class CoreFeatures {

    public static boolean isMapTitleHidden(Activity activity) {
        return BrandingUtils.isOperatorBranded(activity);
    }

    public static boolean isCityTitleEnabled(Activity activity) {
        return BrandingUtils.isOperatorBranded(activity);
    }
}

package com.talrovel.accuroam.core.support;

import android.content.Context;

/**
 * Operator-branded builds (Mobily) carry the operator's own menu: SMS activation and the tariff
 * page instead of status and search.
 */
public class BrandingUtils {

    public static boolean isOperatorBranded(Context context) {
        return FeatureFlags.isMobily(context);
    }
}

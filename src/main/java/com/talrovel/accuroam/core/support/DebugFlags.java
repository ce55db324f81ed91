package com.talrovel.accuroam.core.support;

import android.content.Context;

public class DebugFlags {

    /**
     * Detail logging (one line per record) is on for VM test builds only.
     */
    public static boolean isDetailLoggingEnabled(Context context) {
        return FeatureFlags.isVmTestBuild(context);
    }
}

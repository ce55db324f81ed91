/*
 * IntentService whose worker thread calls DataSync.reduceHotspotsTable, with the service as
 * context, for each non-null intent; a null intent does nothing.
 */
package com.talrovel.accuroam.core.dao;

import android.app.IntentService;
import android.content.Intent;

import com.talrovel.accuroam.core.support.DataSync;

public final class ManageHotspotTableService extends IntentService {
    
    public ManageHotspotTableService(String tag) {
        super(tag);
    }
    
    public ManageHotspotTableService() {
        super("ManageHotspotTableService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        DataSync.reduceHotspotsTable(this);
    }
}

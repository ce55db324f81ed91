/*
 * Click listener that opens HotSpotInfoActivity for one hotspot, passing both its id and the whole
 * HotspotDetails object as extras.
 */
package com.talrovel.client.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.talrovel.accuroam.core.dao.entity.HotspotDetails;

/**
 * OnClick Listener for a hotSpot. Upon user click event, it navigates to the
 * hotSpot information screen.
 *
 */
public final class HotSpotClickListener implements View.OnClickListener {
    private final Context context;
    private final HotspotDetails hotSpot;

    public HotSpotClickListener(Context context, HotspotDetails hotSpot) {
        this.context = context;
        this.hotSpot = hotSpot;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this.context, HotSpotInfoActivity.class);
        intent.putExtra(HotSpotInfoActivity.EXTRA_HOT_SPOT_ID, hotSpot.getHotspotId());
        // putExtra accepts an object only as Parcelable or Serializable, so HotspotDetails must be
        // one of these for this call to compile.
        intent.putExtra("hotSpotInfo", hotSpot);

        this.context.startActivity(intent);
    }
}

package com.talrovel.client.activities;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.talrovel.accuroam.core.dao.entity.HotspotDetails;
import com.talrovel.accuroam.core.support.ValueHelper;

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
        // The id and the details both go through ValueHelper, so HotSpotInfoActivity must read
        // them back with the matching ValueHelper methods.
        intent.putExtra(HotSpotInfoActivity.EXTRA_HOT_SPOT_ID, ValueHelper.identity(hotSpot.getHotspotId()));
        intent.putExtra("hotSpotInfo", ValueHelper.identity(hotSpot));

        this.context.startActivity(intent);
    }
}

/*
 * Persists a SeekBar's position as an int preference under a fixed key. onProgressChanged writes
 * every change, whether from the user or from code, so the stored value tracks the bar while it is
 * dragged. Touch start and stop need no handling.
 */
package com.talrovel.client.common.activities.ui;

import android.content.Context;
import android.widget.SeekBar;

import com.talrovel.accuroam.core.AccuRoamPreferences;

public class SeekBarPreferenceListener implements SeekBar.OnSeekBarChangeListener {

    public SeekBarPreferenceListener(Context context, String key) {
    	this.context = context;
    	this.key = key;
    }
    
    @Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		AccuRoamPreferences.setInt(this.context, key, progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private final Context context;
    private final String key;
    
}

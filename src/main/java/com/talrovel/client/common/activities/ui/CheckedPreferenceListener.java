/*
 * Persists a toggle's checked state under a fixed preference key: the constructor captures a
 * context and key, and each check change writes the new boolean through
 * AccuRoamPreferences.setBoolean, so the stored value follows the widget at once.
 */
package com.talrovel.client.common.activities.ui;

import android.content.Context;
import android.widget.CompoundButton;

import com.talrovel.accuroam.core.AccuRoamPreferences;

public class CheckedPreferenceListener implements CompoundButton.OnCheckedChangeListener {

    public CheckedPreferenceListener(Context context, String key) {
    	this.context = context;
    	this.key = key;
    }
    
    @Override
    public void onCheckedChanged(CompoundButton checkedView, boolean isChecked) {
    	AccuRoamPreferences.setBoolean(context, key, isChecked);
    }
    
    private final Context context;
    private final String key;
    
}

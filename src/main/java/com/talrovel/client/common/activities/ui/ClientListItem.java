/*
 * Holds the icon, label and click handler for one row shown by ClientListAdapter; a null icon
 * makes the row hide its icon.
 */
package com.talrovel.client.common.activities.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ClientListItem {
	public Drawable icon;
	public String label;
	public View.OnClickListener clickListener;
	
	public ClientListItem(Drawable icon, String label, View.OnClickListener clickListener) {
		this.icon = icon;
		this.label = label;
		this.clickListener = clickListener;
	}
}

/*
 * Cutout menu entry as a TextView; View's own setTransitionName satisfies CutoutMenuItem, and
 * setMenuText only sets the text.
 */
package com.talrovel.client.common.activities.ui.cutoutmenu;

import android.content.Context;
import android.widget.TextView;

/**
 * A text entry of the CutoutMenuView.
 */
public class CutoutMenuItemView extends TextView implements CutoutMenuItem {

	public CutoutMenuItemView (Context context) {
		super (context);
	}

	public void setMenuText (String menuText) {
		setText (menuText);
	}
}

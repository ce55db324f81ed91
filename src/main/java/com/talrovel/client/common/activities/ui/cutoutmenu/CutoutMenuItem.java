/*
 * Lets the cutout menu treat an entry as anything that can take a transition name.
 */
package com.talrovel.client.common.activities.ui.cutoutmenu;

/**
 * An entry of the CutoutMenuView. Implemented by views, which supply setTransitionName.
 */
public interface CutoutMenuItem {

	void setTransitionName (String transitionName);
}

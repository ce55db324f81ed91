/*
 * Single-method callback that MessageFragment invokes after dismissing itself from its close
 * button.
 */
package com.talrovel.client.common.activities.ui;

public abstract class CloseListener {
	public abstract void onClose();
}

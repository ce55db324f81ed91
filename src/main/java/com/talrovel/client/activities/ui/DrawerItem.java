package com.talrovel.client.activities.ui;

/**
 * Items that could appear in a simple navigation drawer.
 */
public class DrawerItem {

	/**
	 * Drawable resource id set on the row icon by DrawerItemAdapter.
	 */
	private int icon;
	private String title;

    /**
     * Create a drawer item
     * @param icon     drawable to represent item
     * @param title    title text of the item
     */
	public DrawerItem(int icon, String title) {
		this.icon = icon;
		this.title = title;
	}

	/**
	 * @return drawable of the item
	 */
	public int getIcon() {
		return icon;
	}

    /**
     * @return title text of the item
     */
	public String getTitle() {
		return title;
	}


	@Override
	public String toString() {
		// ArrayAdapter uses toString for default row text, so the title serves as the label.
		return title;
	}
}

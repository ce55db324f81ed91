/*
 * Abstract base for a titled dialog wrapping the list_view layout. The constructor builds a
 * borderless, non-cancelable window, sets the title text and exposes the ListView for callers to
 * fill. A back press dismisses the dialog and then calls onClosed, which subclasses implement.
 */
package com.talrovel.client.common.activities.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.AppResources;

public abstract class ListDialog extends Dialog {

    public ListDialog(Context context, int titleId) {
		this(context, context.getString(titleId));
	}
	
	public ListDialog(Context context, String title) {
		super(context);

		// requestWindowFeature has to run before setContentView; the transparent background lets
		// the layout draw its own frame.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(AppResources.Layout.list_view);
		setCancelable(false);

		this.titleView = (TextView) findViewById (AppResources.Id.view_title);
		this.titleView.setText(title);

		this.listView = (ListView) findViewById (AppResources.Id.list_view);

		FontLoader.applyFont(findViewById (AppResources.Id.top_view), context.getAssets());
	}

	public ListView getListView() {
	    return this.listView;
	}

	@Override
	public void onBackPressed() {
	    // Dismiss comes first, so onClosed runs once the dialog is already going away.
	    this.dismiss();
	    onClosed();
	}
	
    protected abstract void onClosed();

    private ListView listView;
    private TextView titleView;
}

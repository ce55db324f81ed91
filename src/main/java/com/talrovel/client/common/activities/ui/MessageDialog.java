/*
 * Abstract one-button message dialog on the message_view layout. The resource-ID constructors
 * resolve strings and delegate to the String constructor, which fills the title, the HTML-rendered
 * message and the button label. Both the close button and the back key dismiss the dialog and then
 * call onClosed, so subclasses get one notification on either path.
 */
package com.talrovel.client.common.activities.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.AppResources;

public abstract class MessageDialog extends Dialog {

	public MessageDialog(Context context, int titleId, int messageId, int okButtonTitleId) {
		this(context, context.getString(titleId), context.getString(messageId), context.getString(okButtonTitleId));
	}
	
	public MessageDialog(Context context, int titleId, String message, int okButtonTitleId) {
		this(context, context.getString(titleId), message, context.getString(okButtonTitleId));
	}
	
	public MessageDialog(Context context, String title, String message, String okButtonTitle) {
		super(context);

		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(AppResources.Layout.message_view);
		// Not cancelable, so back is routed only through onBackPressed below, which still reports
		// the close.
		setCancelable(false);
		
		((TextView) findViewById (AppResources.Id.message_view_title)).setText(title);
		((TextView) findViewById (AppResources.Id.message_view_message)).setText(Html.fromHtml(message));
		
		Button closeButton = (Button) findViewById (AppResources.Id.message_view_close_button); 
		closeButton.setText(okButtonTitle);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onClosed();
			}
		});
		
		FontLoader.applyFont(findViewById (AppResources.Id.top_view), context.getAssets());
	}

	@Override
	public void onBackPressed() {
	    this.dismiss();
	    onClosed();
	}
	
    protected abstract void onClosed();
}

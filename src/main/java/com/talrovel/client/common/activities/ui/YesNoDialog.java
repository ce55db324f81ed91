package com.talrovel.client.common.activities.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.AppResources;

/**
 * This dialog presents a yes/no choice to the user.
 * This may be extended in order to be notified when the user chooses YES or NO.
 */
public abstract class YesNoDialog extends Dialog {

	 /**
	  * Constructor.
	  *
	  * @param context	the context
	  * @param titleId	the resource id of the text for the dialog title
	  * @param messageId  the resource id of the text for the dialog message
	  * @param cancelable if true the user may cancel the dialog with a second click outside the dialog
	  */
	public YesNoDialog (Context context, int titleId, int messageId, boolean cancelable) {
	    // Uses the accept and decline strings as the button labels.
	    this (context,
			  titleId,
			  messageId,
			  cancelable,
			  AppResources.Strings.accept,
			  AppResources.Strings.decline);
	}

	/**
	 * Constructor.
	 *
	 * @param context	the context
	 * @param titleId	the resource id of the text for the dialog title
	 * @param message	the message text
	 * @param cancelable if true the user may cancel the dialog with a second click outside the dialog
	 * @param yesId	  the resource id of the text for the yes button
	 * @param noId	   the resource id of the text for the no button
	 */
	public YesNoDialog (Context context,
					    int titleId,
					    String message,
					    boolean cancelable,
					    int yesId,
					    int noId) {

		// The message string is shown as given; only the title and button labels are resolved from
		// resources.
		this (context,
		      context.getString (titleId),
		      message,
		      cancelable,
		      context.getString (yesId),
		      context.getString (noId));
	}

	/**
	 * Constructor.
	 *
	 * @param context	the context
	 * @param titleId	the resource id of the text for the dialog title
	 * @param messageId  the resource id of the text for the dialog message
	 * @param cancelable if true the user may cancel the dialog with a second click outside the dialog
	 * @param yesId	  the resource id of the text for the yes button
	 * @param noId	   the resource id of the text for the no button
	 */
	public YesNoDialog (Context context,
							int titleId,
							int messageId,
							boolean cancelable,
							int yesId,
							int noId) {

		this (context,
			  context.getString (titleId),
			  context.getString (messageId),
			  cancelable,
			  context.getString (yesId),
			  context.getString (noId));
	}

	/**
	 * Constructor.
	 *
	 * @param context	the context
	 * @param title	  the title for the dialog title
	 * @param message	the message for the dialog message
	 * @param cancelable if true the user may cancel the dialog with a second click outside the dialog
	 * @param yes		the text for the yes button
	 * @param no		 the text for the no button
	 */
	public YesNoDialog (Context context,
						String title,
						String message,
						boolean cancelable,
						String yes,
						String no) {

		super (context);
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		getWindow ().setBackgroundDrawable (new ColorDrawable (0));
		setContentView (AppResources.Layout.yes_no_view);
		// Cancelling here means an outside touch; the back key is handled separately by
		// onBackPressed.
		setCancelable (cancelable);
		setCanceledOnTouchOutside (cancelable);

		// Set the dialog title.
		TextView titleView = (TextView) findViewById (AppResources.Id.yes_no_view_title);
		// The title view stays visible even when the title is empty.
		titleView.setText (title);

		// Set the dialog message.
		TextView messageView = (TextView) findViewById (AppResources.Id.yes_no_view_message);
		messageView.setText (message);

		Button button = (Button) findViewById (AppResources.Id.yes_no_view_yes_button);
		button.setText (yes);
		button.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View view) {
				// dismiss() does not fire the cancel listener, so each button delivers exactly one
				// callback.
				dismiss ();
				onYes ();
			}
		});

		button = (Button) findViewById (AppResources.Id.yes_no_view_no_button);
		button.setText (no);
		button.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				dismiss ();
				onNo ();
			}
		});

		// A cancel, such as a touch outside, is reported as a "no".
		setOnCancelListener (new OnCancelListener () {
			@Override
			public void onCancel (DialogInterface dialogInterface) {
				onNo ();
			}
		});
		setOnCancelListener (new OnCancelListener () {
			@Override
			public void onCancel (DialogInterface dialog) {
				onNo ();
			}
		});

		FontLoader.applyFont (findViewById (AppResources.Id.top_view), context.getAssets ());
	}

	/**
	 * Overrides the default behavior to cancel the dialog when the back key is pressed.
	 */
	@Override
	public void onBackPressed () {
		// Back always dismisses and reports "no", whatever was passed as cancelable, because super
		// is not called.
		dismiss ();
		onNo ();
	}

	/**
	 * Override this to call the appropriate method when user chooses YES.
	 */
	public abstract void onYes ();

	/**
	 * Override this to do something when user chooses NO. This implementation is a no-op.
	 */
	public void onNo () {
	}
}

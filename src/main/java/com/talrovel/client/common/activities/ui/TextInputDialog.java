package com.talrovel.client.common.activities.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.AppResources;

/**
 * This dialog lets a user enter a string value.
 */
public abstract class TextInputDialog extends Dialog {

	/**
	 * Constructor.
	 *
	 * @param context	the context
	 * @param titleId	the resource id of the text for the dialog title
	 * @param messageId  the resource id of the text for the dialog message
	 * @param valuePrompt the initial text of the value input field
	 */
	public TextInputDialog (Context context,
						    int titleId,
						    int messageId,
						    String valuePrompt) {

		// Resolves both resource ids up front and passes the initial text through unchanged.
		this (context,
			  context.getString (titleId),
			  context.getString (messageId),
			  valuePrompt);
	}
	/**
	 * Constructor.
	 *
	 * @param context	the context
	 * @param title	  the title for the dialog title
	 * @param message	the message for the dialog message
	 * @param valuePrompt the initial text of the value input field
	 */
	public TextInputDialog (Context context,
							String title,
							String message,
							String valuePrompt) {

		super (context);
		// Must run before setContentView; Android rejects window feature requests once content is
		// added.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		// A fully transparent window background lets the layout's own shape show without the
		// default dialog frame.
		getWindow ().setBackgroundDrawable (new ColorDrawable (0));
		setContentView (AppResources.Layout.text_input_dialog);
		// Not cancelable, so the dialog ends only through the two buttons or the back override
		// below.
		setCancelable (false);

		// Set the dialog title.
		TextView titleView = (TextView) findViewById (AppResources.Id.text_input_title);
		titleView.setText (title);
		// title must not be null. An empty title hides the title view rather than leaving a blank
		// row.
		if (title.isEmpty ()) {
			titleView.setVisibility (View.GONE);
		}

		// Set the dialog message.
		TextView messageView = (TextView) findViewById (AppResources.Id.text_input_message);
		// The message is parsed as HTML, so literal '<' or '&' in plain text is interpreted as
		// markup.
		messageView.setText (Html.fromHtml (message));

		// Set the default entry text.
		final EditText valueField = (EditText) findViewById (AppResources.Id.text_input_value);
		valueField.setText (valuePrompt);
		// Selecting all means the first keystroke replaces the prompt instead of appending to it.
		valueField.selectAll ();

		// Make sure the keyboard shows when the dialog appears.
		getWindow ().setSoftInputMode (LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		Button button = (Button) findViewById (AppResources.Id.text_input_cancel_button);
		button.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View view) {
				// The dialog is dismissed before the result is delivered. Cancel always reports a
				// null value.
				dismiss ();
				onResult (false, null);
			}
		});

		button = (Button) findViewById (AppResources.Id.text_input_ok_button);
		button.setOnClickListener (new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				dismiss ();
				onResult (true, valueField.getText ().toString ());
			}
		});

		FontLoader.applyFont (findViewById (AppResources.Id.top_view), context.getAssets ());
	}

	/**
	 * Overrides the default behavior to cancel the dialog when the back key is pressed.
	 */
	@Override
	public void onBackPressed () {
		// Back is handled like Cancel even though the dialog is not cancelable.
		dismiss ();
		onResult (false, null);
	}

	/**
	 * This will be called when user chooses OK or cancels the dialog.
	 *
	 * @param yes		true if the user chose 'ok'
	 * @param value	 the entered value
	 */
	protected abstract void onResult (boolean yes, String value);
}

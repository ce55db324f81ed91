/*
 * DialogFragment form of the one-button message, reusing the message_view layout. newInstance
 * stores the title, message and button label in the arguments bundle, which survives fragment
 * recreation. onViewCreated reads them back to fill the views and wires the close button to
 * dismiss and then notify an optional CloseListener.
 */
package com.talrovel.client.common.activities.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.AppResources;

public class MessageFragment extends DialogFragment {

	/**
	 * Held only in memory, unlike the bundle arguments; while it is null, the close button just
	 * dismisses.
	 */
	private CloseListener listener = null;

	public static MessageFragment newInstance(String title, String message, String okButtonTitle) {
		MessageFragment fragment = new MessageFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("okButtonTitle", okButtonTitle);
		fragment.setArguments(args);
		return fragment;
	}
	
	public void setListener(CloseListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// use the same layout as the message dialog
		return inflater.inflate(AppResources.Layout.message_view, container);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Assumes creation through newInstance, because the arguments bundle is read without a
		// null check and the keys must match those written there.
		String title 		= getArguments().getString("title");
		String message 		= getArguments().getString("message");
		String okButtonTitle= getArguments().getString("okButtonTitle");
		
		((TextView) view.findViewById (AppResources.Id.message_view_title)).setText(title);
		((TextView) view.findViewById (AppResources.Id.message_view_message)).setText(Html.fromHtml(message));
		
		Button closeButton = (Button) view.findViewById (AppResources.Id.message_view_close_button); 
		closeButton.setText(okButtonTitle);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(listener != null)
					listener.onClose();
			}
		});
		
		// getContext() is available here because the view exists only while the fragment is
		// attached.
		FontLoader.applyFont(view.findViewById (AppResources.Id.top_view), getContext().getAssets());

	}
	
}

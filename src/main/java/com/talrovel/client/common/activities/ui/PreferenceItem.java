package com.talrovel.client.common.activities.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import com.talrovel.accuroam.core.AccuRoamPreferences;

/**
 * Encapsulates information needed by the preferences view.
 */
public class PreferenceItem {

	/**
	 * Implemented by the caller to determine if the item is enabled. If the item is not enabled then
	 * the item click listener will not be invoked.
	 */
	public interface EnabledCheck {
		/**
		 * Evaluated on each click, so the answer can change while the item is on screen.
		 */
		boolean isAllowed();
	}

	private View				  		view				  = null;
	private String				  		label				  = null;
	private String				  		description		  = null;

	private CompoundButton.OnCheckedChangeListener checkedListener    = null;
	private android.widget.AdapterView.OnItemClickListener itemClickListener = null;
	private SeekBar.OnSeekBarChangeListener        seekBarListener    = null;
	private boolean								  checked            = false;
	private int									  progress           = 0;
	private EnabledCheck							  enabledCheck	  = null;
	private Integer								  defaultValue  	  = null;
	private Integer								  minimumValue  	  = null;
	/**
	 * Defaults to true; only the constructor that takes a visible flag changes it.
	 */
	private Boolean								  visible      	  = true;
	private String[]								  choices   		  = null;
	private String 								  key;

	/**
	 * Constructor.
	 *
	 * @param view  the view for the item's content
	 * @param label the label to show in the view
	 * @param description description to show below the label
	 */
	public PreferenceItem (View view, String label, String description) {
		this.label = label;
		this.description = description;
		this.view = view;
	}

	/**
	 * Constructor.
	 *
	 * @param view  the view for the item's content
	 * @param label the label to show in the view
	 * @param description description to show below the label
	 * @param clickListener listener to invoke when the item is clicked and enabled
	 */
	public PreferenceItem (View view, final String label, String description, final OnItemClickListener clickListener) {

		this (view, label, description);

		// The enabled check runs at click time, not at construction. With no enabledCheck set,
		// isEnabled() is true and every click is forwarded.
		itemClickListener = new OnItemClickListener () {
			@Override
			public void onItemClick (AdapterView <?> adapterView, View view, int position, long id) {
				if (PreferenceItem.this.isEnabled ())
					clickListener.onItemClick (adapterView, view, position, id);
			}
		};
	}

	/**
	 * Constructor.
	 *
	 * @param view    the view
	 * @param label   the label
	 * @param description description to show below the label
	 * @param visible whether or not to show
	 */
	public PreferenceItem (View view, String label, String description, boolean visible) {
		this (view, label, description);
		this.visible = visible;
	}

	/**
	 * Constructor.
	 *
	 * @param view	  the view for the item's content
	 * @param label	 the label to show in the view
	 * @param description description to show below the label
	 * @param key		 the key for the checked preference
	 * @param context	the current context
	 * @param statusCheck an object that will allow us to determine the status of the item
	 */
	public PreferenceItem (View				   view,
						   String				   label,
						   String			  	description,
						   final String			key,
						   final Context		   context,
						   EnabledCheck statusCheck) {

		// Five arguments resolve to the plain checked constructor, which loads the stored value
		// and installs the listener. enabledCheck is attached after that and only gates
		// isEnabled(); it does not gate check changes.
		this (view, label, description, key, context);
		this.enabledCheck = statusCheck;
	}

	/**
	 * Constructor.
	 *
	 * @param view	  the view for the item's content
	 * @param label	 the label to show in the view
	 * @param description description to show below the label
	 * @param key		 the key for the checked preference
	 * @param context	the current context
	 * @param checkedListener an additional listener to notify when the value is changed
	 */
	public PreferenceItem (View						   view,
						   String					   label,
						   String			  			description,
						   final String					key,
						   Context				   context,
						   final CompoundButton.OnCheckedChangeListener checkedListener) {

		this (view, label, description);

		this.key = key;
		// The initial state comes from the store so the switch can show the saved value before any
		// change.
		this.checked = AccuRoamPreferences.getBoolean (context, key);
		final CheckedPreferenceListener listener = new CheckedPreferenceListener (context, key);

		this.checkedListener = new OnCheckedChangeListener () {
			@Override
			public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {

				// Order: store first, then the caller's listener, then the cached field. While the
				// caller's listener runs, isChecked() still returns the previous value.
				listener.onCheckedChanged (compoundButton, isChecked);
				if (checkedListener != null) {
					checkedListener.onCheckedChanged (compoundButton, isChecked);
				}

				PreferenceItem.this.checked = isChecked;
			}
		};
	}

	/**
	 * Constructor.
	 *
	 * @param view	  the view for the item's content
	 * @param label	 the label to show in the view
	 * @param description description to show below the label
	 * @param key		 the key for the checked preference
	 * @param context	the current context
	 * @param choices the text labels of the options in the list
	 * @param currentChoiceView the text view to put the currently selected value name into
	 * @param progressListener the progress listener, if any. This will be called after the default listener.
	 */
	public PreferenceItem (View						  view,
						   String				 	  label,
						   String			  		 description,
						   final String				  key,
						   Context			   context,
						   String[]				   choices,
						   TextView 			   currentChoiceView,
						   final SeekBar.OnSeekBarChangeListener progressListener) {

		this (view, label, description);

		this.key = key;
		// Progress is an index into choices and defaults to 0 when nothing is stored.
		this.progress = AccuRoamPreferences.getInt (context, key, 0);
		this.choices = choices;
		// choices must be assigned before this call, since the text is looked up by progress.
		showCurrentChoice (currentChoiceView);

		final SeekBarPreferenceListener listener = new SeekBarPreferenceListener (context, key);

		this.seekBarListener = new SeekBar.OnSeekBarChangeListener () {
			@Override
			public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
				// Same order as the checked listener: store, caller, then the field and the text.
				// getProgress() inside progressListener still returns the old index.
				listener.onProgressChanged (seekBar, progress, fromUser);
				if (progressListener != null) {
					progressListener.onProgressChanged (seekBar, progress, fromUser);
				}

				PreferenceItem.this.progress = progress;
				showCurrentChoice (currentChoiceView);
			}

			// Touch start and stop are neither stored nor forwarded to progressListener.
			@Override
			public void onStartTrackingTouch (SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch (SeekBar seekBar) {
			}
		};
	}

	/**
	 * Show the current choice in an associated text view.
	 *
	 * @param view the view
	 */
	private void showCurrentChoice (TextView view) {
		// Any lookup failure shows empty text. For example, with three choices and a stored
		// progress of 5, the text is "". Null choices also give "".
		try {
			view.setText (choices[progress]);
		} catch (Exception e) {
			view.setText ("");
		}
	}

	/**
	 * Constructor.
	 *
	 * @param view		the view for the item's content
	 * @param label	  the label to show in the view
	 * @param description description to show below the label
	 * @param key		 the key for the checked preference
	 */
	public PreferenceItem (View view, String label, String description, final String key, Context context) {

		this (view, label, description);

		this.key = key;
		this.checked = AccuRoamPreferences.getBoolean (context, key);
		final CheckedPreferenceListener listener = new CheckedPreferenceListener (context, key);

		// Persists the change before updating the cached flag, so isChecked() matches the store
		// after each toggle.
		this.checkedListener = new OnCheckedChangeListener () {
			@Override
			public void onCheckedChanged (CompoundButton compoundButton, boolean isChecked) {
				listener.onCheckedChanged (compoundButton, isChecked);
				PreferenceItem.this.checked = isChecked;
			}
		};
	}

	/**
	 * @return the descriptive text for the item
	 */
	public String getDescription () {
		return description;
	}

	/**
	 * @return the value, or null
	 */
	public Integer getMinimumValue () {
		return minimumValue;
	}

	/**
	 * @return the value, or null
	 */
	public Integer getDefaultValue () {
		return defaultValue;
	}

	/**
	 * @return the checked changed listener. May be null.
	 */
	public OnCheckedChangeListener getCheckedListener () {
		return checkedListener;
	}

	/**
	 * @return the item click listener. May be null.
	 */
	public OnItemClickListener getItemClickListener () {
		return itemClickListener;
	}

	/**
	 * @return the seekbar listener. May be null.
	 */
	public OnSeekBarChangeListener getSeekBarListener () {
		return seekBarListener;
	}

	/**
	 * @return the view for the item
	 */
	public View getView () {
		return view;
	}

	/**
	 * @return string value for the preference
	 */
	public String getLabel () {
		return label;
	}

	/**
	 * @return true if checked
	 */
	public boolean isChecked () {
		return checked;
	}

	/**
	 * @return true if the item is enabled
	 */
	public boolean isEnabled () {
		// A missing check counts as enabled.
		return enabledCheck == null || enabledCheck.isAllowed ();
	}

	/**
	 * @return true if the item is visible
	 */
	public boolean isVisible () {
		return visible;
	}

	/**
	 * @return the progress
	 */
	public int getProgress () {
		return progress;
	}

	/**
	 * @return the choice count
	 */
	public int getChoiceCount () {
		// Zero when this item was not built with choices.
		return choices != null ? choices.length : 0;
	}
}

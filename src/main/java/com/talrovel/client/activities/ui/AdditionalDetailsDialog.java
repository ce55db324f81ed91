/*
 * Full-screen dialog that collects a full name and a phone number, then reports them to the host
 * activity through AdditionalDetailsListener. onCreateView wires up the views and links the phone
 * field to the country code picker. It also attaches one TextWatcher to both inputs, so every edit
 * re-runs updateSaveButton, which shows the save button only while the form is valid. Save reads
 * the name and the picker's full international number, calls onDetailsEntered and dismisses. Close
 * dismisses and calls onCancelled. The host activity must implement AdditionalDetailsListener,
 * because both buttons cast getActivity() to it.
 */
package com.talrovel.client.activities.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.br.vivo.travelwifi.R;
import com.hbb20.CountryCodePicker;

public class AdditionalDetailsDialog extends DialogFragment {

    public static final String TAG = AccuRoamPreferences.getTag(AdditionalDetailsDialog.class);



    private EditText fullNameInput;
    private CountryCodePicker countryCodePicker;
    private EditText phoneInput;
    private Button saveButton;

    /**
     * These are set only when save is pressed, so they hold the values last passed to the listener
     * and start out empty.
     */
    private String fullName = "";
    private String fullPhone = "";



    /**
     * Shared by both inputs, and only onTextChanged acts, re-checking validity on every keystroke.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButton();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    public AdditionalDetailsDialog() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this dialog.
     *
     * @return A new instance of AdditionalDetailsDialog.
     */
    public static AdditionalDetailsDialog newInstance() {

        return new AdditionalDetailsDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the layout and grab handles to stuff.
        View rootView = inflater.inflate(R.layout.ipay88_additional_details_dialog, container, false);
        // Dismisses first, then tells the host. The cast throws ClassCastException if the activity
        // does not implement AdditionalDetailsListener.
        rootView.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Inform the listener that they've cancelled the dialog, oopsie!
                ((AdditionalDetailsListener)getActivity()).onCancelled();
            }
        });

        fullNameInput = rootView.findViewById(R.id.full_name);

        countryCodePicker = rootView.findViewById(R.id.ccp);
        countryCodePicker.setAutoDetectedCountry(true);

        phoneInput  = rootView.findViewById(R.id.phone_number);
        // Binds the phone field to the picker, so isValidFullNumber and getFullNumberWithPlus read
        // the digits typed here combined with the selected country code.
        countryCodePicker.registerCarrierNumberEditText(phoneInput);

        saveButton = rootView.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                fullName = fullNameInput.getText().toString();
                // This is the picker's full number with a leading plus and the country code, not
                // the raw text of phoneInput.
                fullPhone = countryCodePicker.getFullNumberWithPlus();

                if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG, "Full Name is: " + fullName + "Phone is: " + fullPhone);
                }

                // Inform the listener that we've interacted with the dialog.
                ((AdditionalDetailsListener)getActivity()).onDetailsEntered(fullName, fullPhone);
                dismiss();
            }
        });


        // Runs once before the watchers are attached, so the button starts hidden for the empty
        // form. It must come after saveButton is assigned, because updateSaveButton uses it.
        updateSaveButton();
        fullNameInput.addTextChangedListener(textWatcher);
        phoneInput.addTextChangedListener(textWatcher);
        fullNameInput.requestFocus();


        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretch the width and height of the Dialog to fill the parent Activity.
        Dialog dialog = getDialog();
        // Sizing happens here, after super.onStart, once the dialog and its window exist.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public interface AdditionalDetailsListener {

        void onDetailsEntered(String fullName, String phone);
        void onCancelled();
    }


    /**
     * The phone is valid only if the field is non-empty and the picker accepts the combined number
     * for the selected country. The name is checked separately in updateSaveButton.
     */
    private boolean isFormValid() {

        if (StringUtils.isEmpty(phoneInput.getText().toString())) {
            return false;
        }

        if ( ! countryCodePicker.isValidFullNumber()) {
            return false;
        }

        return true;
    }

    private void updateSaveButton() {

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the form does not
        // shift as the button appears.
        if (! StringUtils.isEmpty(fullNameInput.getText().toString()) && isFormValid()) {
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.INVISIBLE);
        }
    }

}

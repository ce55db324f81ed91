/*
 * Builds a problem report dialog in code: a label, a spinner of problem choices, a label and a
 * text field, stacked vertically. OK turns the spinner position into a number through
 * feedback_problem_ints and hands it with the text to the host activity. Close reports through a
 * separate callback that carries no data. No fragment arguments are used, so the dialog holds its
 * state only in its views.
 */
package com.talrovel.client.activities.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;

/**
 * Dialog to report a problem: a problem type picked from feedback_problem_choices and a free text.
 * The host activity must implement ProblemFeedbackListener; the buttons cast getActivity() to it.
 */
public class ProblemFeedbackFragment extends DialogFragment {

    /**
     * Both methods run from the dialog's button handlers on the UI thread.
     */
    public interface ProblemFeedbackListener {
        /**
         * @param problemType the value of feedback_problem_ints at the position of the chosen type.
         */
        void onProblemSubmitted(int problemType, String details);

        void onCloseClicked();
    }

    public ProblemFeedbackFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so nothing is put into the fragment's arguments.
     */
    public static ProblemFeedbackFragment newInstance() {
        return new ProblemFeedbackFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // feedback_problem_ints must match feedback_problem_choices in length and order: picking
        // the third choice sends problemInts[2], and a shorter int array throws when that position
        // is picked.
        final int[] problemInts = getResources().getIntArray(R.array.feedback_problem_ints);

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);

        TextView typeLabel = new TextView(getActivity());
        typeLabel.setText(R.string.feedback_problem_type);
        content.addView(typeLabel);

        final Spinner problemSpinner = new Spinner(getActivity());
        problemSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.feedback_problem_choices)));
        content.addView(problemSpinner);

        TextView detailsLabel = new TextView(getActivity());
        detailsLabel.setText(R.string.feedback_description_text);
        content.addView(detailsLabel);

        final EditText detailsInput = new EditText(getActivity());
        detailsInput.setHint(R.string.feedback_description_hint);
        content.addView(detailsInput);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.feedback_problem_header)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The text is passed as typed, possibly empty.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ProblemFeedbackListener) getActivity()).onProblemSubmitted(
                                problemInts[problemSpinner.getSelectedItemPosition()],
                                detailsInput.getText().toString());
                    }
                })
                .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    // Only the callback runs here; the AlertDialog's own button handling dismisses
                    // the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ProblemFeedbackListener) getActivity()).onCloseClicked();
                    }
                })
                .create();
    }
}

/*
 * Builds a rating dialog in code: a five-star bar above a label and a text field. OK passes the
 * whole number of stars and the typed text to the host activity; Close calls onRatingCloseClicked
 * with nothing. No fragment arguments are used, so state lives only in the views.
 */
package com.talrovel.client.activities.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.br.vivo.travelwifi.R;

/**
 * Dialog to rate the app: one to five stars and a free text.
 * The host activity must implement RatingFeedbackListener; the buttons cast getActivity() to it.
 */
public class RatingFeedbackFragment extends DialogFragment {

    public interface RatingFeedbackListener {
        /**
         * @param rating the number of whole stars chosen.
         */
        void onRatingSubmitted(int rating, String details);

        void onRatingCloseClicked();
    }

    public RatingFeedbackFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so nothing is put into the fragment's arguments.
     */
    public static RatingFeedbackFragment newInstance() {
        return new RatingFeedbackFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);

        final RatingBar ratingBar = new RatingBar(getActivity());
        ratingBar.setNumStars(5);
        // A step of 1 keeps the rating to whole stars, 0 to 5.
        ratingBar.setStepSize(1);
        // Wrapped so that the bar shows exactly numStars stars.
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content.addView(ratingBar, barParams);

        TextView detailsLabel = new TextView(getActivity());
        detailsLabel.setText(R.string.feedback_rating_details_text);
        content.addView(detailsLabel);

        final EditText detailsInput = new EditText(getActivity());
        detailsInput.setHint(R.string.feedback_rating_details_hint);
        content.addView(detailsInput);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.feedback_rating_intro)
                .setView(content)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // getRating returns a float; with step 1 it is already whole, so 4.0 becomes
                    // 4, and an untouched bar gives 0.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((RatingFeedbackListener) getActivity()).onRatingSubmitted(
                                (int) ratingBar.getRating(), detailsInput.getText().toString());
                    }
                })
                .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    // No rating or text is passed on close.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((RatingFeedbackListener) getActivity()).onRatingCloseClicked();
                    }
                })
                .create();
    }
}

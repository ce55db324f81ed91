/*
 * Lets the user either report a problem or give a rating. Each button opens a dialog fragment, and
 * that fragment calls back into this activity through the listener interfaces it implements. Both
 * submit callbacks build a Feedback record holding the current time, a type code, an int value and
 * free text. They store it through FeedbackDao, call ConnectionAnalytics.uploadAll, and then show
 * dialog 1. Closing dialog 1 finishes the activity, so each successful submission ends this
 * screen.
 */
package com.talrovel.client.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.dao.FeedbackDao;
import com.talrovel.accuroam.core.dao.entity.Feedback;
import com.talrovel.accuroam.core.support.ConnectionAnalytics;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.activities.ui.ProblemFeedbackFragment;
import com.talrovel.client.activities.ui.RatingFeedbackFragment;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.br.vivo.travelwifi.R;

import java.util.Date;

/**
 * Activity to submit feedback.
 */
public class GiveFeedbackActivity extends BaseActivityWithTransition
        implements ProblemFeedbackFragment.ProblemFeedbackListener,
        RatingFeedbackFragment.RatingFeedbackListener {

    private static final String logTag =
            AccuRoamPreferences.getTag(GiveFeedbackActivity.class);

    /**
     * Assigned in bindViews on every resume, not in onCreate.
     */
    private Button problemButton;
    private Button rateButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.give_feedback_activity);

        Navigation.setupNavigationDrawer(GiveFeedbackActivity.this, Navigation.ScreenType.GIVE_FEEDBACK);

    }

    @Override
    protected void onResume() {
        // Runs on each resume, so the buttons are looked up again, their click listeners are
        // replaced and the font is reapplied each time the screen comes back.
        bindViews();
        super.onResume();
    }

    /**
     * Binds the feedback buttons to their dialogs and applies the font.
     */
    private void bindViews() {
        problemButton = (Button) findViewById(R.id.feedback_choice_problem);
        rateButton= (Button) findViewById(R.id.feedback_choice_rate);


        problemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fragments are shown under the same "dialog" tag in the support fragment
                // manager.
                ProblemFeedbackFragment.newInstance().show(GiveFeedbackActivity.this.getSupportFragmentManager(), "dialog");
            }


        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatingFeedbackFragment.newInstance().show(GiveFeedbackActivity.this.getSupportFragmentManager(), "dialog");
            }
        });

        FontLoader.applyFont(findViewById(R.id.master_view), getAssets());
    }

    @Override
    public void onProblemSubmitted(int problemType, String details){

        Feedback feedback = new Feedback();
        // Milliseconds since the epoch, taken at submit time rather than when the dialog was
        // opened.
        feedback.setUpdatedTimestamp(new Date().getTime());
        // 0 marks a problem report
        feedback.setFeedbackType(0);
        // For a problem report the int value carries the problem type chosen in the fragment.
        feedback.setIntValue(problemType);
        feedback.setTextValue(details);

        FeedbackDao feedbackDao = new FeedbackDao(this);
        // Both problem reports and ratings go through insertRating; the feedback type set above is
        // what tells them apart.
        feedbackDao.insertRating(feedback);

        // Called only after the record has been inserted.
        ConnectionAnalytics.uploadAll(this);

        // A dialog is not shown on an activity that is already finishing, where showing it could
        // fail; the stored record is kept either way.
        if (!isFinishing()) {
            showDialog(1);
        }

    }

    /**
     * Nothing happens here, so the activity stays on the choice screen.
     */
    @Override
    public void onCloseClicked() {

    }

    /**
     * Nothing happens here, so the activity stays on the choice screen.
     */
    @Override
    public void onRatingCloseClicked() {

    }

    @Override
    public void onRatingSubmitted(int rating , String details){

        Feedback feedback = new Feedback();
        feedback.setUpdatedTimestamp(new Date().getTime());
        // 1 marks a rating
        feedback.setFeedbackType(1);
        // For a rating the int value carries the rating picked in the fragment.
        feedback.setIntValue(rating);
        feedback.setTextValue(details);

        FeedbackDao feedbackDao = new FeedbackDao(this);
        feedbackDao.insertRating(feedback);

        ConnectionAnalytics.uploadAll(this);

        if (!isFinishing()) {
            showDialog(1);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                // Thank-you dialog for both submit paths; its close action finishes the activity
                // instead of just dismissing the dialog.
                return new MessageDialog(this, R.string.feedback_thanks_title,
                        R.string.feedback_thanks_message,
                        R.string.button_close) {

                    @Override
                    protected void onClosed() {
                        GiveFeedbackActivity.this.finish();
                    }

                };
            default:
                // Any other id falls through to the framework default.
                return super.onCreateDialog(id);
        }
    }
}

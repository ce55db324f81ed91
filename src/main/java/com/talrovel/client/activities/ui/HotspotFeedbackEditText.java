package com.talrovel.client.activities.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * This is an EditText whose text changing methods can be hooked without having to
 * worry about validators and watchers initiating circular loops of activities.
 * 
 * Text can be set through setNewText() without the user text watcher being called:
 * a no-op watcher is installed while the text is set, and the user watcher is
 * restored in a post() so that it is re-attached after pending text change callbacks.
 */
public class HotspotFeedbackEditText extends AppCompatEditText {
    /**
     * The watcher most recently attached through setUserOnlyOnTextChangeListener. Each call
     * replaces it, so at most one watcher is tracked here.
     */
    TextWatcher savedWatcher;

    /** Number of setNewText restores still waiting to run, and the watcher they will restore. */
    private int pendingRestores;
    private TextWatcher restoreWatcher;

    public HotspotFeedbackEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For all user implemented setText calls, pass in a listener and we will keep
     * track of it so we can isolate the callback for that call only
     * @param userListener  the user listener only
     */
    public void setUserOnlyOnTextChangeListener(TextWatcher userListener) {
        // On the first call savedWatcher is still null. Any failure here is swallowed so that the
        // new listener is still attached.
        try {
            removeTextChangedListener(savedWatcher);
        } catch (Throwable anything) {
            // Ignore failures when removing the previous listener
        }
        if (userListener != null) {
            addTextChangedListener(userListener);
        }
        savedWatcher = userListener;
    }

    /**
     * Use this to set text without actually launching any listeners
     * @param text  the new text string
     */
    public void setNewText(CharSequence text) {
        // Captured before the first pending no-op watcher overwrites savedWatcher, so the posted
        // runnable can put it back. It may be null if no user watcher was ever set.
        if (pendingRestores++ == 0) {
            restoreWatcher = savedWatcher;
        }
        final TextWatcher previousWatcher = restoreWatcher;

        // The no-op watcher becomes the tracked one, so the callbacks fired by setText reach it
        // instead of the user watcher.
        setUserOnlyOnTextChangeListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        setText(text);

        /*
        Restore the previous listener after the pending text change callbacks
         */
        post(new Runnable() {
            @Override
            public void run() {
                // Runs on a later message-loop pass, after the change callbacks from setText have
                // finished.
                if (--pendingRestores == 0) {
                    setUserOnlyOnTextChangeListener(previousWatcher);
                }
            }
        });
    }
}

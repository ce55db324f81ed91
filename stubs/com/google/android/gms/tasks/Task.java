// Stand-in for Google Play services (not on the class path): only the members this app calls.
package com.google.android.gms.tasks;

/** The result of an asynchronous request; the stand-in's requests complete at once. */
public class Task<TResult> {

    private final boolean successful;
    private final TResult result;

    public Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public TResult getResult() {
        return result;
    }
}

// Stand-in for Play services' Task (served only from Google's registry): a task that is
// already finished, successfully or not, and hands itself to each listener added.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Called inline here; the Play services Task posts the listener to the main thread
        // instead.
        listener.onComplete(this);
        return this;
    }
}

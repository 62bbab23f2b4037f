/*
 * Stand-in for Play services' Task, which no registry here serves: a result that arrives later.
 * Completion and every listener run on the main looper.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Completes the task on the main looper, then runs the listeners added so far. */
    protected void complete(final TResult result, final Exception exception) {
        // Completion waits for the main looper, unlike Play services, where setResult completes at
        // once.
        handler.post(() -> {
            this.result = result;
            this.exception = exception;
            complete = true;
            for (Runnable listener : waiting)
                listener.run();
            waiting.clear();
        });
    }

    private Task<TResult> whenComplete(Runnable listener) {
        if (complete)
            handler.post(listener);
        else
            waiting.add(listener);
        return this;
    }

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (exception == null)
                listener.onSuccess(result);
        });
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null)
                listener.onFailure(exception);
        });
    }

    public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }
}

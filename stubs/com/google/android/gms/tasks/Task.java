// Stand-in for com.google.android.gms.tasks.Task (Play services Tasks API): the outcome of an asynchronous call.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** The result; throws IllegalStateException if the task is not complete or failed. */
    public abstract TResult getResult();

    /** The failure, or null. */
    public abstract Exception getException();

    /** The listener runs on executor once the task completes. */
    public abstract Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener);
}

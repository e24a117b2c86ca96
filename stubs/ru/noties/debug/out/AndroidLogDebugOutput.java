// Stand-in for ru.noties.debug.out.AndroidLogDebugOutput (noties Debug 2.x): writes Debug's lines to android.util.Log.
package ru.noties.debug.out;

import android.util.Log;

public class AndroidLogDebugOutput implements DebugOutput {

    private final boolean isDebug;

    /** With isDebug false (a release build) verbose and debug lines are dropped; info, warn and error are kept. */
    public AndroidLogDebugOutput(boolean isDebug) {
        this.isDebug = isDebug;
    }

    @Override
    public void log(int priority, Throwable throwable, String tag, String message) {
        if (!isDebug && priority < Log.INFO) {
            return;
        }
        if (throwable != null) {
            message = message.isEmpty() ? Log.getStackTraceString(throwable) : message + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, message);
    }
}

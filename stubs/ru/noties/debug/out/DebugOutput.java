// Stand-in for ru.noties.debug.out.DebugOutput (noties Debug 2.x logging library): where Debug sends its lines.
package ru.noties.debug.out;

public interface DebugOutput {
    /** priority is an android.util.Log priority (Log.VERBOSE .. Log.ERROR); throwable may be null. */
    void log(int priority, Throwable throwable, String tag, String message);
}

// Stand-in for ru.noties.debug.Debug (noties Debug 2.x logging library): static v/d/i/w/e with the calling class as tag.
package ru.noties.debug;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

import ru.noties.debug.out.DebugOutput;

public final class Debug {

    private static volatile DebugOutput output;

    private Debug() {
    }

    public static void init(DebugOutput debugOutput) {
        output = debugOutput;
    }

    public static void v(String message, Object... args) { log(Log.VERBOSE, null, message, args); }

    public static void d() { log(Log.DEBUG, null, null); }
    public static void d(String message, Object... args) { log(Log.DEBUG, null, message, args); }

    public static void i(String message, Object... args) { log(Log.INFO, null, message, args); }

    public static void w(String message, Object... args) { log(Log.WARN, null, message, args); }
    public static void w(Throwable throwable, String message, Object... args) { log(Log.WARN, throwable, message, args); }

    public static void e(String message, Object... args) { log(Log.ERROR, null, message, args); }
    public static void e(Throwable throwable, String message, Object... args) { log(Log.ERROR, throwable, message, args); }
    public static void e(Throwable throwable) { log(Log.ERROR, throwable, null); }

    /** Nothing is written before init. A null message logs the calling method's name. */
    private static void log(int priority, Throwable throwable, String message, Object... args) {
        final DebugOutput out = output;
        if (out == null) {
            return;
        }
        StackTraceElement caller = caller();
        String tag = "Debug";
        if (caller != null) {
            String cls = caller.getClassName();
            cls = cls.substring(cls.lastIndexOf('.') + 1);
            int inner = cls.indexOf('$');
            tag = inner > 0 ? cls.substring(0, inner) : cls;
        }
        String text;
        if (message == null) {
            text = caller != null ? caller.getMethodName() + "()" : "";
        } else if (args == null || args.length == 0) {
            text = message;
        } else {
            try {
                text = String.format(message, args);
            } catch (IllegalFormatException e) {
                text = message + ' ' + Arrays.toString(args);
            }
        }
        out.log(priority, throwable, tag, text);
    }

    private static StackTraceElement caller() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Debug.class.getName())) {
                return element;
            }
        }
        return null;
    }
}

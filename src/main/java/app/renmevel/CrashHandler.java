package app.renmevel;

import android.content.Context;
import android.util.Log;

/**
 * The default uncaught-exception handler: logs the crash through Logger, then hands it to the
 * handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    Context context;
    Thread.UncaughtExceptionHandler previous;

    /**
     * A null previous handler means the default handler in place now.
     */
    public CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous != null ? previous : Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.logError(CrashHandler.class.getSimpleName(), "uncaughtException", thread.getName() + ": " + Log.getStackTraceString(throwable));
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}

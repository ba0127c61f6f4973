/*
 * Schedules a wake-up alarm that first fires fifteen minutes from now and then about every fifteen
 * minutes, broadcasting to Receiver, which calls IpUpdater.runCheck. schedule and cancel build the
 * same PendingIntent, so cancel removes the alarm that schedule set. The alarm keeps repeating
 * until cancel is called.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.renmevel.IpUpdater;

/**
 * Retries the address update: while scheduled, the alarm runs IpUpdater.runCheck every fifteen
 * minutes until a successful update cancels it.
 */
public class AlarmScheduler {

    /**
     * Created on the first getInstance call and reused after that; the object holds no state of
     * its own.
     */
    private static AlarmScheduler instance = null;

    public static AlarmScheduler getInstance() {
        if (instance == null) instance = new AlarmScheduler();
        return instance;
    }

    private PendingIntent retryIntent(Context context) {
        // Request code 0 and the same explicit Receiver intent make each call match the same
        // PendingIntent, which is what lets cancel find the scheduled alarm.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, Receiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time since boot keeps counting through sleep, and the WAKEUP type wakes the
        // device; inexact lets the system batch the alarm with others.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, retryIntent(context));
    }

    public void cancel(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(retryIntent(context));
    }

    /**
     * Receives the alarm and checks the address again.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The application context outlives this receiver call, so the updater is not tied to
            // the broadcast's context.
            new IpUpdater(context.getApplicationContext()).runCheck(null);
        }
    }
}

/*
 * Checks three application-wide behaviours of MyApplication, which Robolectric creates before each
 * test: the store-update dialog and its market link, the default uncaught-exception handler set at
 * start-up, and the licence check, which returns false here.
 */
package com.galsavo.authshield.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import app.renmevel.CrashHandler;
import app.renmevel.Logger;
import com.galsavo.authshield.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import w5.UpdateDialog;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void aNewerStoreVersionIsOfferedWithALinkToTheStorePage() {
        try (ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup()) {
            // showUpdateDialog receives the store version; the dialog it shows is an UpdateDialog
            // whose message names that version, and its positive button opens the app's market
            // page.
            MyApplication.getInstance().showUpdateDialog(c.get(), "2.0");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof UpdateDialog);
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("2.0"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets any work posted by the click run before the started intent is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent store = shadowOf(c.get()).getNextStartedActivity();
            assertEquals("market://details?id=com.ril.rilpass", store.getDataString());
        }
    }

    @Test
    public void anUncaughtExceptionIsLoggedByTheCrashHandler() {
        // The default handler for every thread must already be the CrashHandler when the test
        // starts.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        boolean before = Logger.debugEnabled;
        // Debug logging is switched on so the handler's line reaches the log; the flag is static,
        // so finally restores its old value for later tests.
        Logger.debugEnabled = true;
        try {
            // Called directly with a new, unstarted thread, so no real crash takes place.
            handler.uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        } catch (RuntimeException handedOn) {
            // the previous handler may rethrow
        } finally {
            Logger.debugEnabled = before;
        }
        // The first CrashHandler entry carries the exception's class and message in the form
        // Throwable.toString gives them.
        assertTrue(ShadowLog.getLogsForTag("CrashHandler").get(0).msg.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    public void theSecurityProviderCheckFailsWithoutPlayServices() {
        assertFalse(MyApplication.getInstance().hasValidLicense(RuntimeEnvironment.getApplication()));
    }
}

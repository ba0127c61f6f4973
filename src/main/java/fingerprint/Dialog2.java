/*
 * Shows a fingerprint prompt and, in the FINGERPRINT stage, runs a sensor scan only while the
 * fragment is resumed: onResume starts it with a fresh CancellationSignal and onPause cancels it.
 * A recognised finger closes the dialog and hands the result's CryptoObject, with success true, to
 * the host activity's fingerprint handler. A non-matching finger only changes the message. An
 * error only closes the dialog. setCryptoObject and setStage take effect only if called before the
 * dialog is created and resumed, because onCreateDialog and onResume read them.
 */
package fingerprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.galsavo.authshield.activity.ExtraLayerSecurity;
import com.galsavo.authshield.activity.NotifyScreen;

/**
 * Asks for a fingerprint and reports a recognised finger to the host's FingerprintAuthenticator.
 * A cancelled or failed scan reports nothing, so the action waiting for the finger is not resumed.
 * In the NEW_FINGERPRINT_ENROLLED stage the key was invalidated by a newly enrolled finger: the
 * dialog only says so.
 */
public class Dialog2 extends DialogFragment {

    public enum Stage {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED
    }

    /**
     * Passed as is to authenticate. The CryptoObject that comes back in the success result is the
     * one reported to the host.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private Stage stage = Stage.FINGERPRINT;
    /**
     * Non-null only from onResume to onPause in the FINGERPRINT stage. A new signal is made on
     * each resume because a cancelled signal stays cancelled.
     */
    private CancellationSignal cancellationSignal;

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is picked once, when the dialog is built, so a later setStage does not
        // change the text already shown.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Finger Protect")
                .setMessage(stage == Stage.FINGERPRINT ? "Touch the fingerprint sensor"
                        : "A new fingerprint was added to this device. Turn Finger Protect on again to use it.")
                .setNegativeButton("CANCEL", null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The enrolment notice only informs the user, so no scan is started and no signal is
        // created.
        if (stage != Stage.FINGERPRINT) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        // No flags and no handler are given. Each of the three callbacks below ends one path:
        // success reports, failure rewrites the message, and an error dismisses.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                report(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                // not recognised: the sensor keeps listening
                ((AlertDialog) getDialog()).setMessage("Not recognised, try again");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Cancelling from onPause also leads to an error callback, which may arrive after
                // the fragment is gone, so the dialog is dismissed only while the fragment is
                // still added.
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
            }
        }, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null when the scan never started, as in the enrolment stage, or when it has already been
        // cancelled; clearing the field keeps a second pause from cancelling again.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void report(FingerprintManager.CryptoObject result) {
        // The host is read before the dismissal, while the fragment is still attached, so the
        // report below still reaches the activity.
        Activity host = getActivity();
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
        // Only these two host types receive the result. Under any other host the finger is
        // recognised and the dialog closes, but no report is made.
        if (host instanceof NotifyScreen) {
            ((NotifyScreen) host).getScannerHelper().onAuthResult(true, result);
        } else if (host instanceof ExtraLayerSecurity) {
            ((ExtraLayerSecurity) host).getFingerprintAuth().onAuthResult(true, result);
        }
    }
}

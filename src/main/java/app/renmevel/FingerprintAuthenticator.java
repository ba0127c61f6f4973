/*
 * Runs a fingerprint prompt tied to an Android Keystore AES key and hands the outcome to the
 * hosting screen. startAuthentication gates on a stored PIN flag and a settings flag, then checks
 * permission, sensor, lock screen and enrolled fingerprints. If all pass, it creates two keys,
 * builds an AES/CBC/PKCS7 cipher and calls showAuthDialog. showAuthDialog initialises the cipher
 * with the key and shows a Dialog2 in fingerprint stage, or in new-enrollment stage if that fails.
 * onAuthResult encrypts a fixed message on success and passes the bytes, or null on failure, to a
 * NotifyScreen or ExtraLayerSecurity context.
 */
package app.renmevel;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.galsavo.authshield.activity.ExtraLayerSecurity;
import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.activity.SetPin;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import app.license.SettingsFragment;

import fingerprint.Dialog2;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintAuthenticator {

    Context context;
    /**
     * Kept so startAuthentication can skip a second prompt while this one is still showing.
     */
    Dialog2 dialog;
    KeyStore keyStore;
    KeyGenerator keyGenerator;
    private SharedPreferences prefs;

    public FingerprintAuthenticator(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void onAuthResult(boolean success, FingerprintManager.CryptoObject cryptoObject) {

        if (success) {
            // The cipher comes from the authenticated CryptoObject; a key created with user
            // authentication required only lets its cipher work after that authentication.
            encryptSecret(cryptoObject.getCipher());
        } else {
            // Failure reaches whichever of the two screen types the context is as a null payload;
            // any other context gets no callback.
            if (context instanceof NotifyScreen) {
                ((NotifyScreen) this.context).handleFingerResult(null);
            } else if (context instanceof ExtraLayerSecurity) {
                ((ExtraLayerSecurity) this.context).onFingerprintAuthenticated(null);
            }
        }
    }

    /**
     * Returns false on any exception, including a missing key or one invalidated by a new
     * fingerprint enrollment; showAuthDialog treats false as the new-enrollment case.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher, String keyName, KeyStore keyStore,
                               KeyGenerator keyGenerator) {
        try {
            // load(null) is needed before an AndroidKeyStore instance can be read; it takes no
            // stream or password.
            keyStore.load(null);
            SecretKey key = (SecretKey)
                    keyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void encryptSecret(Cipher cipher) {
        try {
            // Encrypts a fixed string with the platform default charset; the bytes only show that
            // the unlocked cipher works and are passed on as the payload.
            byte[] encrypted = cipher.doFinal("Very secret message".getBytes());

            if (context instanceof NotifyScreen) {
                ((NotifyScreen) this.context).handleFingerResult(encrypted);
            } else if (context instanceof ExtraLayerSecurity) {
                ((ExtraLayerSecurity) this.context).onFingerprintAuthenticated(encrypted);
            }

        } catch (BadPaddingException | IllegalBlockSizeException e) {
            // Encryption failure shows a toast and a log line but reaches neither screen callback.
            Toast.makeText(
                    context,
                    "Failed to encrypt the data with the generated key. "
                            + "Retry the purchase",
                    Toast.LENGTH_LONG).show();
            Log.e("TAG", "Failed to encrypt the data with the generated key." + e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void showAuthDialog(Cipher cipher, String key, KeyStore keyStore,
                               KeyGenerator keyGenerator) {
        if (initCipher(cipher, key, keyStore, keyGenerator)) {
            dialog = new Dialog2();
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
            dialog.setCryptoObject(cryptoObject);
            // prefs is assigned only in startAuthentication, so this method relies on that having
            // run first.
            prefs.getBoolean(context
                            .getString(R.string.use_fingerprint_to_authenticate_key),
                    true);
            // The dialog is shown through the screen's framework fragment manager under the tag
            // "myFragment".
            dialog.setStage(Dialog2.Stage.FINGERPRINT);

            if (context instanceof NotifyScreen) {
                dialog.show(((NotifyScreen) context).getFragmentManager(), "myFragment");
            } else if (context instanceof ExtraLayerSecurity) {
                dialog.show(((ExtraLayerSecurity) context).getFragmentManager(), "myFragment");
            }

        } else {
            // initCipher failed, so the dialog opens in NEW_FINGERPRINT_ENROLLED stage with a
            // cipher that was not initialised.
            dialog = new Dialog2();
            dialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            dialog.setStage(Dialog2.Stage.NEW_FINGERPRINT_ENROLLED);

            if (context instanceof NotifyScreen) {
                dialog.show(((NotifyScreen) context).getFragmentManager(), "myFragment");
            } else if (context instanceof ExtraLayerSecurity) {
                dialog.show(((ExtraLayerSecurity) context).getFragmentManager(), "myFragment");
            }
        }
    }

    /**
     * Generates an AES key under keyName for encryption and decryption in CBC mode with PKCS7
     * padding, usable only after user authentication.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createKey(String keyName, boolean invalidatedByEnrollment, KeyStore keyStore,
                          KeyGenerator keyGenerator) {
        try {
            keyStore.load(null);
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // setInvalidatedByBiometricEnrollment exists only from API 24, hence the
            // strictly-greater check; on API 23 the flag argument has no effect.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByEnrollment);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            // Checked key-store failures become unchecked, so a failure here aborts
            // startAuthentication.
            throw new RuntimeException(exc);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void startAuthentication() {

        // Continues only when no PIN flag is set or a fingerprint setup is flagged as in progress,
        // and clears that flag so it covers a single run. With a PIN set and no setup running, a
        // NotifyScreen gets useFingerprint turned off and a null result, and nothing else happens.
        if (!MyApplication.getInstance().getBooleanPref(SetPin.SET_PIN_KEY, context)
                || SettingsFragment.fingerSetupInProgress) {
            SettingsFragment.fingerSetupInProgress = false;
        } else {
            if (context instanceof NotifyScreen) {
                AppConfig.useFingerprint = false;
                ((NotifyScreen) context).handleFingerResult(null);
            }
            return;
        }

        // Stops a second prompt from stacking when this instance's dialog is already visible.
        if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) return;


        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        // Without USE_FINGERPRINT the method returns with no toast and no callback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // A phone without a sensor has no FingerprintManager at all.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            Toast.makeText(context, "Finger Scanner hardware not supported!", Toast.LENGTH_SHORT).show();
        } else {
            String DEFAULT_KEY_NAME = "default_key";
            String KEY_NOT_INVALIDATED = "key_not_invalidated";
            try {
                // Each run replaces the keyStore and keyGenerator fields that the getters below
                // return and that createKey and showAuthDialog receive.
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            } catch (KeyStoreException e) {
                throw new RuntimeException(
                        "Failed to get an instance of KeyStore", e);
            }
            try {
                keyGenerator = KeyGenerator
                        .getInstance(KeyProperties.KEY_ALGORITHM_AES,
                                "AndroidKeyStore");
            } catch (NoSuchAlgorithmException |
                    NoSuchProviderException e) {
                throw new RuntimeException(
                        "Failed to get an instance of KeyGenerator", e);
            }
            Cipher defaultCipher;
            try {
                defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            } catch (NoSuchAlgorithmException |
                    NoSuchPaddingException e) {
                throw new RuntimeException("Failed to get an instance of Cipher",
                        e);
            }


            // Set here, before showAuthDialog, which reads it.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);

            // Keystore keys that require user authentication cannot be generated without a secure
            // lock screen, so this check comes before createKey.
            if (!keyguardManager.isKeyguardSecure()) {
                // Show a message that the user hasn't set up a lock screen.
                Toast.makeText(context,
                        "Secure lock screen hasn't set up.\n"
                                + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint",
                        Toast.LENGTH_LONG).show();

            } else {
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    Toast.makeText(context,
                            "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint",
                            Toast.LENGTH_LONG).show();

                } else {
                    // Two keys are created on every run; only DEFAULT_KEY_NAME, which new
                    // enrollments invalidate, goes to showAuthDialog.
                    createKey(DEFAULT_KEY_NAME, true, getKeyStore(), getKeyGenerator());
                    createKey(KEY_NOT_INVALIDATED, false, getKeyStore(),
                            getKeyGenerator());
                    showAuthDialog(defaultCipher, DEFAULT_KEY_NAME, getKeyStore(),
                            getKeyGenerator());
                }
            }

        }
    }

    /**
     * null until startAuthentication has passed the hardware check.
     */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    public KeyGenerator getKeyGenerator() {
        return keyGenerator;
    }

}

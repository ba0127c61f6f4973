/*
 * Asks for a PIN, either to choose one or to check it. When choosing, only digits are accepted, at
 * least four of them ("123" and "12a4" are refused, "0000" is taken). The SHA-256 hex of the PIN
 * is stored under pin_hash and the set_pin flag is set to true. When checking, the typed PIN is
 * hashed and compared with the stored hash. Both successes end with RESULT_OK.
 */
package com.galsavo.authshield.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import java.security.NoSuchAlgorithmException;

import crypto.AesCipher;

/**
 * Sets a PIN (extra SET_PIN_KEY true) or checks the stored one (false); RESULT_OK when done.
 * SET_PIN_KEY is also the "sp" preference that tells whether a PIN is set.
 */
public class SetPin extends AppCompatActivity {

    public static final String SET_PIN_KEY = "set_pin";
    /**
     * Only the hash is kept, so a PIN can be compared but not read back.
     */
    private static final String PIN_HASH_KEY = "pin_hash";

    EditText pinInput;
    boolean settingPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pin);
        settingPin = getIntent().getBooleanExtra(SET_PIN_KEY, false);
        pinInput = findViewById(R.id.et_pin);
        ((TextView) findViewById(R.id.tv_pin_title)).setText(settingPin ? "Choose a PIN of 4 digits or more" : "Enter your PIN");
        findViewById(R.id.but_pin_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(pinInput.getText().toString());
            }
        });
    }

    private void submit(String pin) {
        MyApplication app = MyApplication.getInstance();
        try {
            if (settingPin) {
                // Refused entries keep the screen open with the text left in place.
                if (!pin.matches("\\d{4,}")) {
                    Toast.makeText(this, "The PIN needs 4 digits or more", Toast.LENGTH_SHORT).show();
                    return;
                }
                app.putStringPref(PIN_HASH_KEY, AesCipher.hash(pin), this);
                app.putBooleanPref(SET_PIN_KEY, true, this);
            } else if (!AesCipher.hash(pin).equals(app.getStringPref(PIN_HASH_KEY, this))) {
                pinInput.setText("");
                Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (NoSuchAlgorithmException e) {
            // If hashing is unavailable the screen stays open and no result is set.
            return;
        }
        setResult(RESULT_OK);
        finish();
    }
}

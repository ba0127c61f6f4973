/*
 * Shows an incoming access request (user, organisation, app, IP, location, date) parsed from a
 * JSON string in the launching intent. The user can deny it, allow it, or mark the current Wi-Fi
 * network as trusted. Deny goes from a confirmation dialog straight to sendDecision. Allow goes
 * through the same confirmation, an optional fingerprint scan, then a second dialog offering
 * accept or prompt, each of which calls sendDecision. Because the scan is asynchronous,
 * pendingAction records which step to resume, and onFingerprintAuthenticated reads it. Trusting a
 * network goes through IpUpdater instead, and every request field is an instance field that
 * parseNotificationDetails refills on each new intent.
 */
package com.galsavo.authshield.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import model.AccountItem;
import model.NotificationItem;

import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import app.renmevel.FingerprintAuthenticator;
import app.renmevel.IpUpdater;
import app.renmevel.Logger;
import app.renmevel.ProgressDialogHelper;
import app.renmevel.RandomKeyGen;
import app.renmevel.ResultCallback;
import app.renmevel.RsaCipher;

import auth.store.AuthDatabaseHelper;

import androidx.core.content.ContextCompat;

import cz.msebera.android.httpclient.Header;

import crypto.AesCipher;

import network.HttpRequester;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Handles its own clicks: setListeners registers this activity for the three action rows and the
 * three help icons, and onClick dispatches on the view id.
 */
public class ExtraLayerSecurity extends AppCompatActivity implements OnClickListener {
    private Context context;
    private String logTag = getClass().getSimpleName();
    private TextView nameText;
    private TextView organisationText;
    private TextView appNameText;
    private TextView ipAddressText;
    private TextView locationText;

    private TextView dateText;
    private TextView actionInfoText;
    private LinearLayout actionNoLayout;
    private LinearLayout actionYesLayout, trustNetLayout;

    CheckBox trustNetCheckBox;

    /**
     * The first three values travel as the "decision" field of the encrypted payload;
     * trustNetworkKey never leaves the device and only marks a pending fingerprint step.
     */
    public final String denyDecision = "deny";
    public final String acceptDecision = "accept";
    public final String promptDecision = "prompt";
    public final String trustNetworkKey = "trust_network";

    ImageView acceptMailHelpIcon, denyMailHelpIcon, trustNetHelpIcon;

    /**
     * Request fields start empty and are replaced on each parse; an empty string means the value
     * is missing, which validateRequest rejects for name, organisation, IP, location and date.
     */
    String userName = "", organization = "", ipAddress = "", appId = "", location = "", date = "";
    String appName = "", extraInfo = "";
    FingerprintAuthenticator fingerprintAuth;
    /**
     * Stays null until a notification parses far enough to build it; submitTrustNetworkRequest
     * refuses to send while it is null.
     */
    NotificationItem requestInfo = null;
    /**
     * Set by onClick only after validation passes, and read later by the dialogs and the
     * fingerprint resume, so it must hold the user's latest choice before any dialog opens.
     */
    public boolean allowAccess = false;
    /**
     * Any value other than trustNetworkKey or "extrasecuritydialog", including the initial empty
     * string, is sent as the decision itself when a scan succeeds.
     */
    String pendingAction = "";
    boolean trustNetChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound before parseNotificationDetails runs, because populateViews writes
        // straight into them.
        setContentView(R.layout.extrasecuritylayer_frag);
        bindViews();
        setListeners();
        MyApplication.getInstance().applyFontRecursively(this, findViewById(R.id.extrasecurity));
        parseNotificationDetails();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent in parseNotificationDetails reads the new
        // extras; without it a reused instance would show the first request again.
        setIntent(intent);
        parseNotificationDetails();
    }

    private void parseNotificationDetails() {
        try {
            // Also the point where context is set; validateRequest, the dialogs and sendDecision
            // all use it, so this method must run before any click is handled.
            context = this;
            String details = getIntent().getStringExtra("Notification_Details");
            // org.json getString throws when a key is absent, so any missing key or malformed text
            // jumps to the catch below, skipping populateViews and leaving fields from the
            // previous parse.
            JSONObject json = new JSONObject(details);
            userName = json.getString("User") != null ? json.getString("User") : "";
            organization = json.getString("Organization") != null ? json.getString("Organization") : "";
            ipAddress = json.getString("IP") != null ? json.getString("IP") : "";
            appId = json.getString("appId") != null ? json.getString("appId") : "";
            // Builds "city,country"; for example city "Oslo" and country "Norway" give
            // "Oslo,Norway", an empty country gives "Oslo,", and both empty give "", which
            // validateRequest rejects.
            StringBuilder builder = new StringBuilder();
            if (json.getString("city") != null && !json.getString("city").isEmpty()) {
                builder.append(json.getString("city") + ",");
            }
            if (json.getString("country") != null && !json.getString("country").isEmpty()) {
                builder.append(json.getString("country"));
            }
            if (builder.toString() != null) {
                location = "" + builder.toString();
            }
            if (json.getString("Date") != null) {
                date = json.getString("Date");
            }
            if (json.getString("AppName") != null) {
                appName = json.getString("AppName");
            }
            // This snapshot copies the values before populateViews trims them, so its IP may still
            // carry spaces or edge commas, while the ipAddress field is cleaned afterwards.
            requestInfo = new NotificationItem();
            requestInfo.setAppId(appId);
            requestInfo.setAppName(appName);
            requestInfo.setDate(date);
            requestInfo.setUserName(userName);
            requestInfo.setOrganization(organization);
            requestInfo.setLocation(location);
            requestInfo.setIpAddress(ipAddress);
            populateViews();
        } catch (Exception e) {
            // Errors are printed only in debug builds; otherwise the screen silently keeps its
            // previous contents.
            if (AppConfig.debug)
                e.printStackTrace();
        }
    }

    /**
     * Returns false and shows a toast for the first failed check, in this order: non-Wi-Fi
     * connection, then name, organisation, IP, location and date. No active network passes the
     * first check and falls through to the field checks.
     */
    private boolean validateRequest() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            Toast.makeText(context, "You are already com.ril.authshield secure location", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (userName.isEmpty()) {
            Toast.makeText(context, "No Name", Toast.LENGTH_SHORT).show();
            return false;
        } else if (organization.isEmpty()) {
            Toast.makeText(context, "No Info", Toast.LENGTH_SHORT).show();
            return false;
        } else if (ipAddress.isEmpty()) {
            Toast.makeText(context, "No IP", Toast.LENGTH_SHORT).show();
            return false;
        } else if (location.isEmpty()) {
            Toast.makeText(context, "No Location", Toast.LENGTH_SHORT).show();
            return false;
        } else if (dateText.getText().toString().isEmpty()) {
            Toast.makeText(context, "No Date Time", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * When the "sp" preference show_scanner_popup is true, a fingerprint scan must succeed before
     * submitting; otherwise the request is sent at once. With the flag on and an SDK below M,
     * nothing is started and no message is shown.
     */
    private void startTrustNetworkFingerprint() {
        SharedPreferences pref = getSharedPreferences("sp", Context.MODE_PRIVATE);
        boolean showFingerprintPopup = pref.getBoolean(getString(R.string.show_scanner_popup), false);
        if (showFingerprintPopup) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "permission not granted!", Toast.LENGTH_SHORT).show();
            } else {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!fingerprintManager.isHardwareDetected()) {
                        Toast.makeText(context, "Finger Scanner hardware not supported!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Recorded before the scan starts, so onFingerprintAuthenticated knows to
                        // call submitTrustNetworkRequest.
                        pendingAction = trustNetworkKey;
                        fingerprintAuth = new FingerprintAuthenticator(context);
                        fingerprintAuth.startAuthentication();
                    }
                }
            }
        } else {
            submitTrustNetworkRequest();
        }
    }

    private void bindViews() {
        nameText = findViewById(R.id.tv_extralayer_name);
        organisationText = findViewById(R.id.tv_extralayer_organisation);
        appNameText = findViewById(R.id.tv_extralayer_appname);
        ipAddressText = findViewById(R.id.tv_extralayer_ipAddrss);
        locationText = findViewById(R.id.tv_extralayer_locAdd);
        dateText = findViewById(R.id.tv_extralayer_latestDate);
        actionInfoText = findViewById(R.id.tv_extralayer_actiontakeninfo);
        actionNoLayout = findViewById(R.id.ll_action_taken_no);
        actionYesLayout = findViewById(R.id.ll_action_taken_yes);
        trustNetLayout = findViewById(R.id.ll_action_trustnet);
        trustNetCheckBox = findViewById(R.id.chk_trustnetwork);
        acceptMailHelpIcon = findViewById(R.id.img_help_acceptmail);
        denyMailHelpIcon = findViewById(R.id.img_help_denymail);
        trustNetHelpIcon = findViewById(R.id.img_help_trustnet);
    }

    /**
     * Asks whether to trust the connected Wi-Fi network, named by its SSID. OK leads to
     * startTrustNetworkFingerprint, and CANCEL unchecks the trust checkbox.
     */
    private void showTrustNetworkDialog() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        if (wifiInfo.getBSSID() != null) {
            macAddress = wifiInfo.getBSSID();
        }
        String networkName = "";
        if (wifiInfo.getSSID() != null) {
            networkName = wifiInfo.getSSID();
        }
        // SSIDs are reported wrapped in quotes
        if (!networkName.isEmpty() && networkName.length() > 2) {
            // For example "\"HomeNet\"" (9 chars) becomes substring(1, 8) = HomeNet; the first and
            // last characters are removed whatever they are, and a string of two characters or
            // fewer is left as is.
            networkName = networkName.substring(1, networkName.length() - 1);
        }
        // Not cancellable, so the dialog closes only through a button, and the checkbox is reset
        // only through CANCEL.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Dialog_MyTheme)
                .setCancelable(false).setTitle("Alert!")
                .setMessage("Do you want to trust " + networkName + " as your trusted network?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startTrustNetworkFingerprint();
                    }
                });
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // This triggers the checkbox listener with isChecked false, which only records the
                // state.
                trustNetCheckBox.setChecked(false);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Sends the chosen decision for the current request to the server of the stored account, shows
     * progress while the post runs, and closes the activity on a success or timeout reply.
     */
    private void sendDecision(final boolean allow, final String decision) {
        try {
            AccountItem credentials = AuthDatabaseHelper.getInstance(context).getCurrentCredential();
            // Without a stored account, the method logs and returns with no message, so the screen
            // stays open.
            if (credentials == null) {
                Log.e(logTag, "credentials is null");
                return;
            }
            // Only this JSON, decision plus IP, is encrypted; username, deviceId and appId go as
            // plain form parameters.
            JSONObject requestObject = new JSONObject();
            requestObject.put("decision", decision);
            requestObject.put("ip", ipAddress);
            String decisionJson = requestObject.toString();
            Log.e(logTag, decisionJson);
            HttpRequester client = new HttpRequester();
            RequestParams requestParams = new RequestParams();
            requestParams.put("username", userName);
            requestParams.put("deviceId", MyApplication.getInstance().getDeviceId(context));
            requestParams.put("appId", appId);
            RsaCipher rsaCipher = new RsaCipher();
            // A fresh random challenge is made per request. The AES key is derived from it with
            // deriveKey(challenge, 32), and the challenge is RSA-encrypted with the account's
            // public key, so the server must decrypt the challenge to derive the same key.
            String challenge = RandomKeyGen.generate(16, null);
            String encryptedPayload = new AesCipher().encrypt(decisionJson, AesCipher.deriveKey(challenge, 32));
            requestParams.put("payload", encryptedPayload);
            Log.e("payload", encryptedPayload);
            // NO_WRAP keeps the Base64 text on one line, so it travels as a single form value.
            String encryptedChallenge = Base64.encodeToString(rsaCipher.rsaEncrypt(challenge, credentials.getPublicKey()), Base64.NO_WRAP);
            requestParams.put("challengeResponse", encryptedChallenge);
            String url = "";
            if (credentials.getSecureFlagInt() == 0) {
                url = "http://" + credentials.getAppIp() + ":" + credentials.getAppPort() + "/mfid/requestSession_updateDeviceDecisionIp.action";

            }
            if (credentials.getSecureFlagInt() == 1) {
                url = "https://" + credentials.getAppIp() + ":" + credentials.getAppPort() + "/mfid/requestSession_updateDeviceDecisionIp.action";
            }
            Logger.logInfo(logTag, "doInBackground", url);
            if (url.isEmpty())
                return;

            client.post(context, url, requestParams, new AsyncHttpResponseHandler() {
                // Created lazily in onStart and dismissed in onFinish, so it is shown for exactly
                // the life of this request.
                ProgressDialogHelper progressDialog;

                @Override
                public void onStart() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialogHelper(ExtraLayerSecurity.this);
                    }
                    if (progressDialog != null)
                        progressDialog.show();
                }

                @Override
                public void onFinish() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String response = new String(responseBody);
                        // Replies are plain text. The listed error texts must match exactly,
                        // ignoring case, and only show a toast. "success" or "RequestTimeOut"
                        // anywhere in the reply closes the activity. Any other reply is ignored,
                        // and the screen stays open.
                        if (response.equalsIgnoreCase("Please enter username") ||
                                response.equalsIgnoreCase("Please enter Application Name") ||
                                response.equalsIgnoreCase("device id is empty") ||
                                response.equalsIgnoreCase("Please enter challenge") ||
                                response.equalsIgnoreCase("Decryption failed") ||
                                response.equalsIgnoreCase("Get Request Not Allowed") ||
                                response.equalsIgnoreCase("error") ||
                                response.equalsIgnoreCase("default/exception")) {
                            Toast.makeText(context, getString(R.string.activation_not_completed),
                                    Toast.LENGTH_SHORT).show();

                        } else if (response.equalsIgnoreCase("User is not associated to PushToken")) {
                            Toast.makeText(context, getString(R.string.not_associated_user),
                                    Toast.LENGTH_SHORT).show();
                        } else if (response.equalsIgnoreCase("Device not registered")) {
                            Toast.makeText(context, getString(R.string.device_not_registered),
                                    Toast.LENGTH_SHORT).show();
                        } else if (response.contains("success")) {
                            Toast.makeText(context, getString(R.string.updatedec_success), Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (response.contains("RequestTimeOut")) {
                            Toast.makeText(context, getString(R.string.req_timeout), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Any transport or HTTP error keeps the activity open, so the user can choose
                    // again.
                    Toast.makeText(context, "process failed", Toast.LENGTH_SHORT).show();
                }
            }, credentials.getSecureFlagInt());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The checkbox gets its own listener because it reports checked-state changes rather than
     * clicks.
     */
    private void setListeners() {
        actionNoLayout.setOnClickListener(ExtraLayerSecurity.this);
        actionYesLayout.setOnClickListener(ExtraLayerSecurity.this);
        trustNetLayout.setOnClickListener(ExtraLayerSecurity.this);
        acceptMailHelpIcon.setOnClickListener(ExtraLayerSecurity.this);
        denyMailHelpIcon.setOnClickListener(ExtraLayerSecurity.this);
        trustNetHelpIcon.setOnClickListener(ExtraLayerSecurity.this);
        trustNetCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trustNetChecked = isChecked;
                // Uses the same network test as the trust row in onClick. On a non-Wi-Fi
                // connection or with no network, the box stays checked and no dialog opens.
                if (isChecked) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)
                            Toast.makeText(context, "You are already com.ril.authshield secure location", Toast.LENGTH_SHORT).show();
                        else {
                            showTrustNetworkDialog();
                        }
                    }
                }
            }
        });
    }

    private void populateViews() {
        userName = userName.trim();
        organization = organization.trim();
        ipAddress = ipAddress.trim();
        if (ipAddress.startsWith(",")) {
            if (ipAddress.length() > 1)
                ipAddress = ipAddress.substring(1);
            else
                ipAddress = "";
        }
        if (ipAddress.endsWith(",")) {
            if (ipAddress.length() > 1)
                ipAddress = ipAddress.substring(0, ipAddress.length() - 1);
            else
                ipAddress = "";
        }
        date = date.trim();
        nameText.setText(userName);
        appNameText.setText(appName);
        organisationText.setText(organization);
        ipAddressText.setText(ipAddress);
        locationText.setText(location);
        dateText.setText(date);
    }

    /**
     * Second step of the allow path. Inside this dialog's own layout, the view with id
     * ll_action_taken_no sends acceptDecision and the one with ll_action_taken_yes sends
     * promptDecision.
     */
    private void showExtraSecurityDialog() {
        final Dialog dialog = new Dialog(context, R.style.Dialog_MyTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_security_feature, null, false);
        View rootView = dialogView.findViewById(R.id.dialog_extrasecurity_screen);
        MyApplication.getInstance().applyFontRecursively(context, rootView);
        LinearLayout acceptLayout = dialogView.findViewById(R.id.ll_action_taken_no);
        LinearLayout promptLayout = dialogView.findViewById(R.id.ll_action_taken_yes);
        TextView tvMiddleSection = dialogView.findViewById(R.id.tv_middlesection);
        promptLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                sendDecision(allowAccess, promptDecision);
            }
        });

        acceptLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                sendDecision(allowAccess, acceptDecision);
            }
        });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Confirmation step shared by allow and deny. Its text depends on allowAccess. The tick
     * continues the chosen path, and the cross only closes the dialog, leaving the request
     * unanswered.
     */
    private void showAcceptanceDialog() {
        final Dialog dialog = new Dialog(context, R.style.Dialog_MyTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_acceptance_mails, null, false);
        View rootView = dialogView.findViewById(R.id.dialog_acceptancemail_screen);
        MyApplication.getInstance().applyFontRecursively(context, rootView);
        ImageView yesImage = dialogView.findViewById(R.id.img_tick);
        ImageView noImage = dialogView.findViewById(R.id.img_cross);
        TextView tvMiddleSection = dialogView.findViewById(R.id.tv_middlesection);
        String confirmationText = allowAccess ? "Are you sure you want to access  your email?" : "Are you sure you dont want to access  your email?";
        tvMiddleSection.setText(confirmationText);
        yesImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (allowAccess) {
                    SharedPreferences pref = getSharedPreferences("sp", Context.MODE_PRIVATE);
                    // Allow is guarded by the same fingerprint preference, permission and hardware
                    // checks as trusting a network; deny is sent straight away without a scan.
                    if (pref.getBoolean(getString(R.string.show_scanner_popup), false)) {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(context, "permission not granted!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!fingerprintManager.isHardwareDetected()) {
                                Toast.makeText(context, "Finger Scanner hardware not supported!", Toast.LENGTH_SHORT).show();
                            } else {
                                // Marker that makes onFingerprintAuthenticated open
                                // showExtraSecurityDialog instead of sending a decision.
                                pendingAction = "extrasecuritydialog";
                                fingerprintAuth = new FingerprintAuthenticator(context);
                                fingerprintAuth.startAuthentication();
                            }
                        }
                    } else {
                        showExtraSecurityDialog();
                    }
                } else {
                    sendDecision(allowAccess, denyDecision);
                }
            }
        });

        noImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });

        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * showAcceptanceDialog reads the allowAccess field, which onClick sets just before this call.
     */
    private void onAccessChosen(boolean allowAccess) {
        showAcceptanceDialog();
    }

    /**
     * Sends the trust-network update through IpUpdater with a progress dialog shown until the
     * callback. A result containing "success" or "RequestTimeOut" closes the activity; a null or
     * other result only dismisses the progress.
     */
    private void submitTrustNetworkRequest() {
        final Dialog progressDialog = new ProgressDialogHelper(context);
        progressDialog.show();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(String result) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                if (result != null) {
                    if (result.contains("success")) {
                        Toast.makeText(context, getString(R.string.updatedec_success), Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (result.contains("RequestTimeOut")) {
                        Toast.makeText(context, getString(R.string.req_timeout), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        };
        // requestInfo is null when no notification has parsed as far as building it, so there is
        // nothing to send.
        if (requestInfo != null) {
            IpUpdater ipUpdater = new IpUpdater(getApplicationContext());
            ipUpdater.sendIpUpdate("" + ipAddress, 1, 0, callback, this.requestInfo);
        } else {
            progressDialog.dismiss();
            Toast.makeText(context, "Invalid Data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the scanner created for the current pending action. Without one, a new instance is
     * returned each call, and it is not stored.
     */
    public FingerprintAuthenticator getFingerprintAuth() {
        if (fingerprintAuth != null)
            return fingerprintAuth;
        else
            return new FingerprintAuthenticator(this);
    }

    // Resumes the action that was waiting for a successful fingerprint scan
    public void onFingerprintAuthenticated(byte[] alias){
        // Compares ignoring case. pendingAction is not reset here, so it keeps its value until the
        // next scan is started.
        if (pendingAction.equalsIgnoreCase(trustNetworkKey)) {
            submitTrustNetworkRequest();
        } else if (pendingAction.equalsIgnoreCase("extrasecuritydialog")) {
            showExtraSecurityDialog();
        } else {
            sendDecision(allowAccess, pendingAction);
        }
    }


    @Override
    public void onClick(View v) {
        // Both access rows validate first, then set allowAccess, then require a network before
        // opening the confirmation. A failed validation leaves allowAccess unchanged.
        switch (v.getId()) {
            case R.id.ll_action_taken_no:
                if (validateRequest()) {
                    allowAccess = false;
                    if (AppUtils.getInstance().isNetworkConnected(context))
                        onAccessChosen(allowAccess);
                    else
                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.ll_action_taken_yes:
                if (validateRequest()) {
                    allowAccess = true;
                    if (AppUtils.getInstance().isNetworkConnected(context))
                        onAccessChosen(allowAccess);
                    else
                        Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.ll_action_trustnet:
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Same rule as the checkbox listener: only an active Wi-Fi connection reaches the
                // trust dialog.
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        Toast.makeText(context, "You are already com.ril.authshield secure location", Toast.LENGTH_SHORT).show();
                    } else {
                        showTrustNetworkDialog();
                    }
                }
                break;
            case R.id.img_help_acceptmail:
                // Each help icon passes its own title resource and help text constant to
                // openHelpScreen.
                MyApplication.getInstance().openHelpScreen(context, getString(R.string.extrasecurity_acceptmail_title), AppConfig.helpAcceptMail);
                break;
            case R.id.img_help_denymail:
                MyApplication.getInstance().openHelpScreen(context, getString(R.string.extrasecurity_denymail_title), AppConfig.helpDenyMail);
                break;

            case R.id.img_help_trustnet:
                MyApplication.getInstance().openHelpScreen(context, getString(R.string.extrasecurity_trustnetwork_title), AppConfig.helpTrustNet);
                break;
        }

    }
}

/*
 * Serves as the app's Application object and as a shared toolbox reached through getInstance():
 * dialogs and toasts, string and boolean preferences in the private "sp" store, image decoding and
 * rotation, QR decoding, fonts, and the associated-user token sync. The sync runs as a chain.
 * syncAssociatedUsers groups the stored credentials by server. requestNextSession then posts one
 * encrypted request per server, starting the next only from the previous response handler, and
 * collects the decrypted SeedInfo lists in fetchedTokens. onTokensFetched checks that list against
 * the local database, saves it as JSON and broadcasts "OTPFILTER". The chain shares the fields
 * sessionKey and fetchedTokens, so only one sync should be in flight at a time.
 */
package com.galsavo.authshield.app;

import model.AccountItem;
import model.SeedInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.galsavo.authshield.activity.Help;
import com.galsavo.authshield.activity.NotifyScreen;
import com.ril.rilpass.R;

import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import app.renmevel.CertUtils;
import app.renmevel.CrashHandler;
import app.renmevel.IntegrityChecker;
import app.renmevel.IpUpdater;
import app.renmevel.ProgressDialogHelper;
import app.renmevel.RandomKeyGen;
import app.renmevel.RsaCipher;
import app.renmevel.VersionChecker;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.NoSuchPaddingException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

import crypto.AesCipher;

import typetoken.TypeToken;

import network.HttpRequester;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;

import w5.UpdateDialog;

import app.renmevel.ResultCallback;
import callback.UpdateCallback;

import com.google.zxing.common.HybridBinarizer;

import auth.store.AuthDatabaseHelper;

public class MyApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in onCreate to the running application object; getInstance() reads it.
     */
    static MyApplication sInstance = null;

    /**
     * Accumulates the SeedInfo lists returned by each server during one sync run. It is null
     * before a run starts and is set back to null when the chain reaches its end.
     */
    ArrayList<SeedInfo> fetchedTokens = null;


    public static boolean isUnknownDevice() {
        // true when the device reports its manufacturer as "unknown"
        if (Build.MANUFACTURER.equalsIgnoreCase("unknown")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the object stored by onCreate. Before onCreate has run, each call builds a new
     * MyApplication that is never stored, so each such call gets a different object.
     */
    public static MyApplication getInstance() {

        return sInstance == null ? new MyApplication() : sInstance;
    }

    public static boolean isTamperDetected(Context context) {
        boolean isTampered = false;

        return isTampered;
    }

    public boolean isCompromised(Context context) {
        boolean isCompromised;
        isCompromised = false;
        return isCompromised;
    }






    /**
     * The result is exactly what tryInit() reports on a new IntegrityChecker built for the given
     * context.
     */
    public boolean hasValidLicense(Context context) {
        return new IntegrityChecker(context).tryInit();
    }

    /**
     * Shows a plain message dialog whose only button dismisses it. The context must be able to
     * host a dialog, which normally means an Activity.
     */
    public void showAlert(Context context,String message){
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Holds the random key for the request currently in flight. requestNextSession overwrites it
     * per server, and the response handler reads it back to decrypt. This works only because each
     * request starts after the previous response has been handled.
     */
    String sessionKey = "";

    /**
     * Builds either an "expires in N days" or an "expired" message for one account and shows it in
     * a dialog with an OK button. Any exception, such as one from showing a dialog on a context
     * without a window, is printed in debug builds and otherwise swallowed.
     */
    private void showExpiryWarning(AccountItem appEntry, Context activity, int daysForExpiry) {
        try {

            String notificationDate = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(new Date());

            // A null context returns here, before any account field is read.
            if (activity == null) return;
            String alertHeader = appEntry.getUsrName();
            String deviceType = appEntry.getDevice();
            String appName = appEntry.getApplication();
            // The unit is singular only for exactly 1. For example, 1 gives "expire in 1 day" and
            // 3 gives "expire in 3 days".
            String messageToShow = appEntry.getApplication() + " token is going to expire in " + daysForExpiry + " " + (daysForExpiry == 1 ? "day" : "days") + ". Please revalidate token before expiry to avoid any inconvenience.";
            // Zero or negative days replace the countdown text with the expired message, which
            // names the application, organisation and device.
            if (daysForExpiry <= 0) {
                messageToShow = "Your token has expired for " + appEntry.getApplication() + " for " + appEntry.getOrganisation() + " with " + appEntry.getDevice() + ". " + "Please revalidate token before expiry to avoid any inconvenience.";
            }

            new AlertDialog.Builder(activity)
                    .setMessage(messageToShow)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } catch (Exception e) {
            // Stack traces are printed only when AppConfig.debug is set; the user sees nothing.
            if (AppConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes an image in two passes. The first reads only the dimensions, and the second decodes
     * with a power-of-two inSampleSize so neither side falls far below idealSize. Opening the
     * stream can throw IOException, which reaches the caller.
     */
    public Bitmap decodeSampledBitmap(Context context, Uri uri, int idealSize) throws IOException {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
        // allocating pixels. That is why the stream must be opened a second time for the real
        // decode.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int scale = 1;

        int width = options.outWidth, height = options.outHeight;
        // Halves while both halves stay at or above idealSize. Example: 1600x1200 with idealSize
        // 400 halves once to 800x600 (scale 2), then stops because 600/2 = 300 < 400. If the
        // bounds could not be read, outWidth is -1, -1/2 is 0, and scale stays 1.
        while (true) {
            if (width / 2 < idealSize || height / 2 < idealSize) {
                break;
            }
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        sampleOptions.inSampleSize = scale;

        // A fresh stream is required because the bounds pass consumed the first one. The result
        // can be null if the content cannot be decoded.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, sampleOptions);
        }
    }

    /**
     * Shows a titled dialog. Without the OK button it has no buttons at all and closes only
     * through the dialog's default cancel behaviour, such as the back key.
     */
    public void showDialog(Context context, String title, String message, boolean isOkToBeShown) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(title);
        if (isOkToBeShown)
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
        AlertDialog dl = dialog.create();
        dl.show();
    }

    /**
     * Starts a sync of associated users for every stored credential that has a server address.
     * With no network it returns at once and the callback is never called, so callers must not
     * wait on it in that case.
     */
    public void syncAssociatedUsers(final Context context, final ResultCallback callback) {

        if (!IpUpdater.isNetworkConnected(context)) {
            // No connectivity
            // dont do anything
            return;
        }

        ArrayList<AccountItem> allAccounts = AuthDatabaseHelper.getInstance(context).getAllCredentials();
        final ArrayList<String> syncUrls = new ArrayList<>();

        // Credentials with a null or empty app IP are skipped. A secure flag of 1 gives an https
        // URL; any other value gives http.
        for (int i = 0; i < allAccounts.size(); i++) {
            AccountItem account = allAccounts.get(i);
            if (account.getAppIp() != null && !account.getAppIp().isEmpty()) {

                String url = "";
                if (account.getSecureFlagInt() == 1)
                {
                    url = "https://" + account.getAppIp() + ":" + account.getAppPort() + "/mfid/requestSession_getAssociatedUser.action";
                }
                else
                {
                    url = "http://" + account.getAppIp() + ":" + account.getAppPort() + "/mfid/requestSession_getAssociatedUser.action";
                }
                syncUrls.add(url);
            }
        }

        // Passing the list through a HashSet removes duplicate URLs, so accounts that share host,
        // port and scheme are contacted once. The order of the servers after this step is not
        // defined.
        HashSet<String> uniqueUrls = new HashSet<>();
        uniqueUrls.addAll(syncUrls);
        syncUrls.clear();
        syncUrls.addAll(uniqueUrls);


        // Group the accounts by the sync url they belong to
        Map<String, ArrayList<AccountItem>> urlMap = new HashMap<>();

        for (int i = 0; i < syncUrls.size(); i++) {
            String url = syncUrls.get(i);
            ArrayList<AccountItem> allAccountsWithSameUrl = new ArrayList<>();
            for (int j = 0; j < allAccounts.size(); j++) {
                AccountItem account = allAccounts.get(j);
                String currentUrl="";
                if (account.getSecureFlagInt()==1){
                    currentUrl = "https://" + account.getAppIp() + ":" + account.getAppPort() + "/mfid/requestSession_getAssociatedUser.action";
                }
                else{
                    currentUrl = "http://" + account.getAppIp() + ":" + account.getAppPort() + "/mfid/requestSession_getAssociatedUser.action";
                }
                if (url.equalsIgnoreCase(currentUrl)) {
                    allAccountsWithSameUrl.add(account);
                }

            }
            urlMap.put(url, allAccountsWithSameUrl);
        }

        // Hands control to the request chain. This method returns before any server has answered.
        requestNextSession(context, callback, urlMap.entrySet().iterator());
    }



    /**
     * Handles one server group per call and moves on by calling itself, either directly or from
     * the HTTP response handler, until the iterator is exhausted. Because each step is started
     * from the previous response, the requests run one after another and sessionKey still belongs
     * to the request being answered.
     */
    private void requestNextSession(final Context context, final ResultCallback callback, final Iterator<Map.Entry<String, ArrayList<AccountItem>>> iterator) {
        // Tokens are processed only if at least one server returned a list. If none did, the
        // callback receives no "success", only any failure messages already sent.
        if (!iterator.hasNext()) {
            // Every server has answered: what they sent is synced, even when the last one failed.
            if (fetchedTokens != null) {
                onTokensFetched(fetchedTokens, context, callback);
            }
            // Cleared so that the next sync run starts with an empty accumulator.
            fetchedTokens = null;
            return;
        }

        Map.Entry<String, ArrayList<AccountItem>> currentUrlAccounts = iterator.next();
        ArrayList<AccountItem> tmpAccountList = currentUrlAccounts.getValue();

        // An empty or null group is skipped by recursing straight to the next entry.
        if (tmpAccountList != null && tmpAccountList.size() != 0) {
            final AccountItem commonAccountDetails = tmpAccountList.get(0);


            if (commonAccountDetails == null) {
                // No accounts registered yet
                requestNextSession(context, callback, iterator);
                return;
            }

            // The POST goes to the "New" variant of the action, and its host, port and scheme come
            // from the first account in the group. A secure flag of 0 gives http and 1 gives
            // https; for any other value the URL stays empty.
            String url = "";
            if (commonAccountDetails.getSecureFlagInt() == 0) {
                url = "http://" + commonAccountDetails.getAppIp() + ":" + commonAccountDetails.getAppPort() + "/mfid/requestSession_getAssociatedUserNew.action";
            }
            if (commonAccountDetails.getSecureFlagInt() == 1) {
                url = "https://" + commonAccountDetails.getAppIp() + ":" + commonAccountDetails.getAppPort() + "/mfid/requestSession_getAssociatedUserNew.action";
            }
            // fresh session key, sent RSA-encrypted as the challenge response
            String challengeResponse;
            try {
                // A new 16-character key is generated for each server. It is RSA-encrypted with
                // that account's public key and sent Base64-encoded without line breaks, so the
                // server can recover the key and use it for the AES payload and reply.
                sessionKey = RandomKeyGen.generate(16, null);
                challengeResponse = Base64.encodeToString(new RsaCipher().rsaEncrypt(sessionKey, commonAccountDetails.getPublicKey()), Base64.NO_WRAP);


            } catch (Exception e) {
                if (AppConfig.debug) {
                    e.printStackTrace();
                }
                // If key generation or RSA encryption fails, the request is still sent with an
                // empty challengeResponse.
                challengeResponse = "";
            }
            String jsonPayload = "";
            // If the AES cipher cannot be created it stays null. The encrypt call below then
            // throws, that exception is caught, and the payload is sent empty.
            AesCipher aesCipher = null;
            try {
                aesCipher = new AesCipher();
            } catch (NoSuchAlgorithmException e) {
                if(AppConfig.debug)
                {
                    e.printStackTrace();
                }
            } catch (NoSuchPaddingException e) {
                if(AppConfig.debug)
                {
                    e.printStackTrace();
                }
            }
            // A final copy is needed so the anonymous response handler can use the cipher to
            // decrypt the reply.
            final AesCipher aesDecryptor = aesCipher;

            //encrypt json with sessionKey
            try {

                // The payload lists the username and appId of every account in the group. It is
                // AES-encrypted with a 32-length key derived from sessionKey, and the reply is
                // decrypted with the same derived key.
                JSONArray jsonArray = new JSONArray();

                for (int i = 0; i < tmpAccountList.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("username", tmpAccountList.get(i).getUsrName());
                    jsonObject.put("appId", tmpAccountList.get(i).getAppId());
                    jsonArray.put(jsonObject);
                }

                jsonPayload = aesCipher.encrypt(jsonArray.toString(), AesCipher.deriveKey(sessionKey, 32));

            } catch (Exception e) {
                if (AppConfig.debug) {
                    e.printStackTrace();
                }
            }


            HttpRequester httpRequest = new HttpRequester();
            RequestParams params = new RequestParams();

            // The first account's username and appId are sent in clear beside the encrypted list.
            // deviceId is the persistent id from getDeviceId().
            params.put("username", commonAccountDetails.getUsrName());
            params.put("appId", commonAccountDetails.getAppId());
            params.put("payload", jsonPayload);
            params.put("deviceId", getInstance().getDeviceId(context) + "");
            params.put("challengeResponse", challengeResponse);

            // The last argument passes the first account's secure flag on to HttpRequester.
            httpRequest.post(context, url, params, new AsyncHttpResponseHandler() {

                ProgressDialogHelper loadingDialog;

                @Override
                public void onStart() {
                    // The progress dialog is created when the request starts and dismissed in
                    // onFinish; errors while dismissing are ignored except for debug printing.
                    loadingDialog = new ProgressDialogHelper(context);
                }

                @Override
                public void onFinish() {
                    try {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    } catch (Exception e) {
                        if (AppConfig.debug) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {

                        // The body is turned into text with the platform default charset before it
                        // is compared or decrypted.
                        final String enc_content = new String(response);


                        // Each of these plain status strings means this server returned no tokens.
                        // The chain moves on without adding anything to fetchedTokens and without
                        // calling the callback.
                        if (enc_content.equalsIgnoreCase("Please enter username") || enc_content.equalsIgnoreCase("Please enter application Id")) {
                            // username or appid is absent. move on to the next request..
                            requestNextSession(context, callback, iterator);
                            return;

                        } else if (enc_content.equalsIgnoreCase("device id is empty")) {
                            requestNextSession(context, callback, iterator);
                            return;

                        } else if (enc_content.equalsIgnoreCase("Please enter challenge")) {
                            requestNextSession(context, callback, iterator);
                            return;

                        } else if (enc_content.equalsIgnoreCase("error")) {
                            requestNextSession(context, callback, iterator);
                            return;

                        } else if (enc_content.equalsIgnoreCase("Decryption failed")) {
                            requestNextSession(context, callback, iterator);
                            return;

                        } else if (enc_content.equalsIgnoreCase("Get Request Not Allowed")) {
                            requestNextSession(context, callback, iterator);
                            return;

                        } else if (enc_content.equalsIgnoreCase("default/exception")) {
                            requestNextSession(context, callback, iterator);
                            return;

                        } else if (enc_content.equalsIgnoreCase("User is not associated to PushToken")) {
                            requestNextSession(context, callback, iterator);
                            return;

                        } else if (enc_content.equalsIgnoreCase("Device not registered")) {
                            requestNextSession(context, callback, iterator);
                            return;
                        }
                        // Any other body is treated as AES ciphertext under the same derived key
                        // and parsed with Gson into a list of SeedInfo.
                        String jsonKey = AesCipher.deriveKey(sessionKey, 32);
                        String decryptedText = aesDecryptor.decrypt(enc_content, jsonKey);
                        ArrayList<SeedInfo> receivedList = new Gson().fromJson(decryptedText, new TypeToken<ArrayList<SeedInfo>>() {
                        }.getType());
                        // When Gson yields null, for example for an empty body, requestNextSession
                        // is not called again, so the chain stops here and onTokensFetched is
                        // never reached.
                        if (receivedList != null) {
                            // Cache to list
                            if (fetchedTokens == null) {
                                fetchedTokens = receivedList;
                            } else {
                                // Lists from several servers are concatenated. The first received
                                // list becomes the accumulator itself, so it is modified in place
                                // by later merges.
                                fetchedTokens.addAll(receivedList);
                            }

                            requestNextSession(context, callback, iterator);
                        }
                    } catch (Exception e) {
                        if (AppConfig.debug) {
                            e.printStackTrace();
                        }
                        // A decryption or parsing error skips this server's tokens but keeps the
                        // chain going.
                        requestNextSession(context, callback, iterator);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // A transport failure reports the exception message to the callback and then
                    // continues with the next server. One run can therefore call the callback
                    // several times: once per failure and once more with "success" at the end.
                    if (callback != null) {
                        callback.onResult(e.getMessage());
                    }
                    requestNextSession(context, callback, iterator);
                }

            },commonAccountDetails.getSecureFlagInt());
        } else {
            requestNextSession(context, callback, iterator);

        }
    }


    /**
     * Finishes a sync. It reconciles the tokens with local credentials, stores the resulting list,
     * records the fetch date and notifies listeners.
     */
    private void onTokensFetched(ArrayList<SeedInfo> receivedList, Context context, ResultCallback callback) {
        // Reconciling must run before the list is serialised, because reconcileTokens sets status
        // 0 on mismatched SeedInfo objects and that change has to be saved too.
        reconcileTokens(receivedList, context);
        getInstance().putStringPref(AppConfig.TOKENS_KEY, new Gson().toJson(receivedList), context);

        // Today's date in ddMMyyyy form is stored with itself as both key and value, so a later
        // lookup by date string can tell whether tokens were fetched that day.
        String tokenFetchDate = new SimpleDateFormat("ddMMyyyy", Locale.getDefault()).format(new Date());
        getInstance().putStringPref(tokenFetchDate, tokenFetchDate, context);

        // A local broadcast with action "OTPFILTER" lets registered receivers in this process
        // reload the tokens.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("OTPFILTER"));



        if (callback != null) {
            callback.onResult("success");
        }
    }

    /**
     * Pairs each local credential with each fetched SeedInfo that has the same appId, device name
     * and username, ignoring case. Each pair is then checked for seed mismatch and expiry. A
     * credential matching several SeedInfo entries is handled once per pair.
     */
    private void reconcileTokens(ArrayList<SeedInfo> latestTokens, final Context activity) {

        //get all accounts locally
        ArrayList<AccountItem> allAccounts = AuthDatabaseHelper.getInstance(activity).getAllCredentials();
        ArrayList<Integer> indexes = new ArrayList<>();
        ArrayList<Integer> seedInfoIndexes = new ArrayList<>();



        // Each match stores the two list positions side by side, so position k of indexes and
        // seedInfoIndexes together form one pair.
        for (int i = 0; i < allAccounts.size(); i++) {
            AccountItem ai = allAccounts.get(i);
            for (int j = 0; j < latestTokens.size(); j++) {
                SeedInfo si = latestTokens.get(j);
                // A SeedInfo with a null appId, device name or username never matches and is left
                // as received.
                if (si.getAppId() != null && si.getDeviceName() != null && si.getUsername() != null) {
                    if (si.getAppId().equalsIgnoreCase(ai.getAppId()) && si.getDeviceName().equalsIgnoreCase(ai.getDevice()) && si.getUsername().equalsIgnoreCase(ai.getUsrName())) {
                        indexes.add(i);
                        seedInfoIndexes.add(j);

                    }
                }
            }
        }

        for (int k = 0; k < indexes.size(); k++) {

            int currentSeedInfoIndex = seedInfoIndexes.get(k);
            int allAccountsCurrentIndex = indexes.get(k);

            SeedInfo seedInfo = latestTokens.get(currentSeedInfoIndex);
            AccountItem accountItem = allAccounts.get(allAccountsCurrentIndex);

            try {
                // Compares a hash of the local seed with the server's hash. A null seed is hashed
                // as the text "null" because of the string concatenation. On a mismatch the
                // SeedInfo status becomes 0, and that value is saved in onTokensFetched.
                if (!AesCipher.hash(accountItem.getSeed()+"").equalsIgnoreCase(seedInfo.getHash())) {
                    seedInfo.setStatus(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (currentSeedInfoIndex != -1) {
                // getAttempts() is read as days left. Only values of 3 or fewer lead to any
                // action.
                int daysLeft = seedInfo.getAttempts();
                if (daysLeft <= 3 ) {
                    // When the stage is -1, expiring tokens are not warned about: a credential is
                    // deleted only when its days left is 0 or below. For example, 2 days left in
                    // this stage does nothing.
                    if (AppUtils.getInstance().getDeleteExpiredTokenStage(activity) == -1) {
                        AccountItem accItem = allAccounts.get(allAccountsCurrentIndex);
                        if (daysLeft <= 0) {
                            AuthDatabaseHelper.getInstance(activity).deleteCredential(accItem);
                        }
                    } else {
                        // show alert dialogues here.
                        if (seedInfo.getRemindFlag().equalsIgnoreCase("true")) {
                            // When the stage is not -1 and the remind flag equals "true" in any
                            // case, a warning dialog is shown. For example, 2 days left gives
                            // "expire in 2 days" and 0 gives the expired message.
                            AccountItem expiringAccount = allAccounts.get(allAccountsCurrentIndex);
                            showExpiryWarning(expiringAccount, activity, daysLeft);
                        }
                    }
                }
            }
        }

        // After the first pass the stage moves from -1 to 0. Later calls that read 0 warn instead
        // of deleting.
        if (AppUtils.getInstance().getDeleteExpiredTokenStage(activity) == -1) {
            AppUtils.getInstance().setDeleteExpiredTokenStage(activity, 0);
        }

    }

    /**
     * A null message or context produces no toast instead of an exception.
     */
    public void showToast(Context context, String message) {
        if (message == null || context == null)
            return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null activity shows nothing; an exception while showing the update dialog is printed and
     * swallowed.
     */
    public void showUpdateDialog(Activity activity, String version) {
        if (activity == null) return;
        try {
            UpdateDialog updateDialog = new UpdateDialog(activity, version);
            updateDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a server status string to a toast. "success_0" also opens NotifyScreen in a new,
     * cleared task. An unrecognised string shows no toast. After the status, the email-launching
     * step below runs unless it was turned off.
     */
    public void showActivationResult(Context context, String enc_content, boolean isOpenEmailClientAvailable) {
        if (enc_content.equalsIgnoreCase("success_1")) {
            Toast.makeText(context, R.string.ip_update_success, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("success_0")) {
            // "success_0" turns off the email-launching step, since the app moves to NotifyScreen
            // instead.
            isOpenEmailClientAvailable = false;
            Toast.makeText(context, R.string.ip_update_success_0, Toast.LENGTH_SHORT).show();
            Intent i = new Intent(context, NotifyScreen.class);
            // NEW_TASK together with CLEAR_TASK starts NotifyScreen as the only activity of its
            // task, so this also works from a non-Activity context.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.putExtra("from", context.getString(R.string.widgetprovider));
            i.putExtra(context.getString(R.string.gotopull), true);
            context.startActivity(i);

        } else if (enc_content.equalsIgnoreCase("no_ipchange")) {
            Toast.makeText(context, R.string.ip_update_success, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("exception_occured")) {
            Toast.makeText(context, "Unable to connect with the server", Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("no_internet")) {
            // This branch reads the string through the application object itself, not the passed
            // context.
            Toast.makeText(context, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("Please enter license id")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("device id is empty")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("Please enter challenge")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("Decryption failed")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("Get Request Not Allowed")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("error")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("default/exception")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("Device not registered")) {
            Toast.makeText(context, R.string.device_not_registered, Toast.LENGTH_SHORT).show();
        } else if (enc_content.equalsIgnoreCase("starting_alarm")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        }
        // If a package name is stored under the packagenamekey preference, its launcher activity
        // is opened. Otherwise the email chooser is shown.
        if (isOpenEmailClientAvailable) {
            if (!getInstance().getStringPref(context.getString(R.string.packagenamekey), context).isEmpty()) {


                // A stored package that has no launch intent, for example because it was
                // uninstalled, has its preference cleared, shows "Package not found" and falls
                // back to the chooser.
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(getInstance().getStringPref(context.getString(R.string.packagenamekey), context));
                if (intent != null)
                    context.startActivity(intent);
                else {
                    getInstance().putStringPref(context.getString(R.string.packagenamekey), "", context);
                    Toast.makeText(context, "Package not found", Toast.LENGTH_SHORT).show();
                    openEmailChooser(context);
                }
            } else {
                openEmailChooser(context);
            }
        }
    }

    /**
     * Maps a registration response to a toast and reports whether registration counts as
     * successful. Checks run in order and the first match wins, so a response containing both
     * "User is locked" and "Success" is treated as locked and returns false.
     */
    public boolean handleRegistrationResult(Context context, String response) {
        boolean success = false;

        // The contains() checks match the phrase anywhere in the response and are case-sensitive.
        // The equalsIgnoreCase() checks further down need the whole response to match, in any
        // case.
        if (response.contains("Activation key field is empty.Please provide data to Activation key field")) {
            Toast.makeText(context, R.string.failed_activation, Toast.LENGTH_SHORT).show();
        } else if (response.contains("Activation key field is invalid.")) {
            Toast.makeText(context, R.string.failed_activation, Toast.LENGTH_SHORT).show();
        } else if (response.contains("Mobile type field is empty.Please provide data to Activation key field")) {
            Toast.makeText(context, R.string.failed_activation, Toast.LENGTH_SHORT).show();
        } else if (response.contains("device id is empty")) {
            Toast.makeText(context, R.string.failed_activation, Toast.LENGTH_SHORT).show();
        } else if (response.contains("User is not associated to license key")) {
            Toast.makeText(context, R.string.failed_activation, Toast.LENGTH_SHORT).show();
        } else if (response.contains("User is locked")) {
            Toast.makeText(context, R.string.locked_user, Toast.LENGTH_SHORT).show();
        } else if (response.contains("Token is locked")) {
            Toast.makeText(context, R.string.locked_token, Toast.LENGTH_SHORT).show();
        } else if (response.contains("Activation not completed.Try again later!")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("Server is busy.Try again later!")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("Default")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.contains("License key is already used.")) {
            Toast.makeText(context, R.string.license_already_assigned, Toast.LENGTH_SHORT).show();
        } else if (response.contains("OTP is incorrect")) {
            Toast.makeText(context, R.string.incorrect_otp, Toast.LENGTH_SHORT).show();
        } else if (response.contains("Success")) {
            // Any response containing "Success" with that exact capitalisation, and matching none
            // of the earlier checks, counts as registered.
            success = true;
            Toast.makeText(context, "Successfully Registered", Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("Please enter username")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("Please enter application Id")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("device id is empty")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("Please enter challenge")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("error")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("Decryption failed")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("Get Request Not Allowed")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("default/exception")) {
            Toast.makeText(context, R.string.activation_not_completed, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("User is not associated to PushToken")) {
            Toast.makeText(context, R.string.not_associated_user, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase("Device not registered")) {
            Toast.makeText(context, R.string.device_not_registered, Toast.LENGTH_SHORT).show();
        } else if (response.equalsIgnoreCase(context.getString(R.string.failedtoconnect))) {
            Toast.makeText(context, R.string.failedtoconnect, Toast.LENGTH_SHORT).show();
        } else if (response.contains(context.getString(R.string.notWhiteListed))) {
            Toast.makeText(context, R.string.notWhiteListed, Toast.LENGTH_SHORT).show();
        } else {
            // Any response not matched above also returns true, and no toast is shown.
            success = true;
        }
        return success;
    }

    /**
     * MultiDex.install must run here, right after super, so the secondary dex files are loaded
     * before any class in them is used.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        MultiDex.install(this);

    }

    /**
     * Stores the singleton, listens to activity lifecycle events and installs CrashHandler for
     * uncaught exceptions on every thread that has no handler of its own.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else in onCreate, so that getInstance() returns this object from now
        // on.
        sInstance = this;
        registerActivityLifecycleCallbacks(this);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this, null));
    }

    /**
     * Runs for every trim level without checking its value: it calls CertUtils.init and sets the
     * lowMemory flag before passing the call on.
     */
    @Override
    public void onTrimMemory(int level) {
        CertUtils.init(getApplicationContext());
        AppConfig.lowMemory = true;
        super.onTrimMemory(level);
    }


    /**
     * Returns a persistent device id of the form "android_" followed by 10 characters from
     * RandomKeyGen. It is created on first use and then read back from the "random_key"
     * preference, so it stays the same until app data is cleared.
     */
    public String getDeviceId(Context context) {
        String randomKey = "";
        try {
            // The empty string returned for a missing preference is what marks the id as not yet
            // created. If the preference read throws, the method returns "".
            if (getStringPref("random_key", context).isEmpty()) {
                randomKey = RandomKeyGen.generate(10, null);
                randomKey = "android_" + randomKey;
                putStringPref("random_key", randomKey, context);
            } else {
                randomKey = getStringPref("random_key", context);
            }
            Log.e("MyApplication", randomKey);
        } catch (Exception e) {
            if (AppConfig.debug)
                e.printStackTrace();
        }
        return randomKey;
    }

    /**
     * Compares dotted version names part by part as whole numbers, so "1.10" comes after "1.9"; a
     * missing part counts as 0. A part that is not a number throws NumberFormatException.
     */
    static int compareVersions(String first, String second) {
        // The whole string is trimmed, not each part. Example: "2.0.1" against "2.1" compares 2
        // with 2, then 0 with 1, and returns a negative number, so 2.0.1 is older.
        String[] a = first.trim().split("\\."), b = second.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Starts an asynchronous version lookup and returns false at once. The result is handled only
     * in the callback, which shows an update dialog and stores flags.
     */
    public boolean checkForUpdate(final Activity activity, boolean showProgressDialog) {

        try {
            VersionChecker versionChecker = new VersionChecker(activity, new UpdateCallback() {
                @Override
                public void onVersionFetched(String playstoreVersionName) {
                    String currentVersionName = null;
                    try {
                        currentVersionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                        if (playstoreVersionName != null && !playstoreVersionName.isEmpty()) {
                            // An update is offered only when the installed version compares lower
                            // than the fetched one. need_update is stored as "yes" or "no"
                            // accordingly.
                            if (compareVersions(currentVersionName, playstoreVersionName) < 0) {
                                showUpdateDialog(activity, playstoreVersionName);
                                putStringPref("need_update", "yes", activity);
                            } else {
                                putStringPref("need_update", "no", activity);

                            }
                            // appVersion and need_update are stored only when a non-empty version
                            // was fetched. A version part that is not a number lands in the catch
                            // below and nothing is stored.
                            putStringPref("appVersion", currentVersionName, activity);

                        }
                        Log.d("update", "Current version " + currentVersionName + "playstore version " + playstoreVersionName);
                    } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
            });
            // execute() returns before the callback runs; any exception while creating or starting
            // the checker is printed and ignored.
            versionChecker.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns the JSON object's top-level keys into a URL query string, URL-encoding keys and values
     * as UTF-8. Example: {"a":"x y"} gives "?a=x+y". An empty object gives "".
     */
    public String buildQueryString(JSONObject jsonObject) throws UnsupportedEncodingException, JSONException {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = jsonObject.keys();
        boolean firstKey = true;
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = jsonObject.get(key);
            // The first pair is prefixed with "?" and each later pair with "&".
            if (firstKey) {
                firstKey = false;
                sb.append("?");
            } else {
                sb.append("&");
            }

            sb.append(URLEncoder.encode(key, "UTF-8"));
            sb.append("=");
            // Nested objects and arrays are sent as their JSON text, encoded like any other value.
            sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        if (AppConfig.debug) {
            Log.e("params", sb.toString());
        }
        return sb.toString();
    }

    /**
     * Reads from the private "sp" preferences file that every pref helper here shares; a missing
     * key gives false.
     */
    public boolean getBooleanPref(String key, Context context) {
        return context.getSharedPreferences("sp", MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * A missing key gives "", which callers such as getDeviceId treat as "not set".
     */
    public String getStringPref(String key, Context context) {
        return context.getSharedPreferences("sp", MODE_PRIVATE).getString(key, "");
    }


    /**
     * Reads the photo's EXIF orientation and decodes it at half size on each side. It rotates the
     * bitmap upright and writes it as a JPEG at quality 50 into ProfilePhotoFile. It returns that
     * file on success and null on any failure, including out-of-memory.
     */
    public File rotateAndCompressImage(String imagePath, File ProfilePhotoFile) {
        String TAG = "TAG";

        try {
            File f = new File(imagePath);

            ExifInterface ei = new ExifInterface(f.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationAngle = 0;
            // Only the three pure rotations are handled; flipped or transposed orientations are
            // written without rotation.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
                default:
                    rotationAngle = 0;
                    break;
            }

            final Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Sample size 2 halves each side. For example, a 4000x3000 photo tagged ROTATE_90
            // decodes at 2000x1500 and is saved as 1500x2000.
            options.inSampleSize = 2;
            Bitmap bitmap;
            try (FileInputStream in = new FileInputStream(f)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // If decoding returned null, this line throws NullPointerException. The general catch
            // turns that into a null result.
            Bitmap sizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 50 trades detail for a smaller file; the bytes are buffered in memory before
            // the target file is written.
            sizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

            byte[] bitmapdata = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(ProfilePhotoFile)) {
                fos.write(bitmapdata);
                fos.flush();
            }

        } catch (IOException e) {
            Log.w(TAG, "-- Error com.ril.authshield setting image");
            // Returning null tells the caller that no usable file was written; the target file may
            // still exist from earlier.
            ProfilePhotoFile = null;
        } catch (OutOfMemoryError oe) {
            Log.w(TAG, "-- OOM Error com.ril.authshield setting image");
            ProfilePhotoFile = null;
        } catch (Exception e) {
            if (AppConfig.debug)
                e.printStackTrace();
            ProfilePhotoFile = null;
        }
        return ProfilePhotoFile;
    }


    /**
     * commit() writes to disk on the calling thread before returning; its success flag is ignored.
     */
    public void putBooleanPref(String key, boolean value, Context context) {
        context.getSharedPreferences("sp", MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    /**
     * Same synchronous commit as putBooleanPref, into the same "sp" file.
     */
    public void putStringPref(String key, String value, Context context) {
        context.getSharedPreferences("sp", MODE_PRIVATE).edit().putString(key, value).commit();
    }


    /**
     * Walks the view tree depth-first and sets the font on every leaf view; container views are
     * not styled themselves. Any exception stops the walk at that point with no output.
     */
    public void applyFontRecursively(Context context, View rootView) {
        try {
            if (rootView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) rootView;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    applyFontRecursively(context, child);
                }
            } else {
                // A new Typeface is loaded from assets for each leaf view.
                applyTypeface(context, "fonts/segoeuisl.ttf", rootView);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Loads the font asset and applies it only when the view is a TextView, a type that includes
     * EditText; other views are left unchanged. A missing asset is printed only in debug builds.
     */
    public void applyTypeface(Context context, String filePath, View view) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), filePath);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTypeface(typeface);
            } else if (view instanceof EditText) {
                EditText tv = (EditText) view;
                tv.setTypeface(typeface);
            }
        } catch (Exception e) {
            if (AppConfig.debug)
                e.printStackTrace();
        }
    }

    /**
     * Same as applyTypeface, but passes a style such as Typeface.BOLD together with the font.
     */
    public void applyTypefaceStyle(Context context, String filePath, View view, int style) {
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), filePath);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTypeface(typeface, style);
            } else if (view instanceof EditText) {
                EditText tv = (EditText) view;
                tv.setTypeface(typeface, style);
            }
        } catch (Exception e) {
            if (AppConfig.debug)
                e.printStackTrace();
        }
    }

    /**
     * Lists the apps that handle mailto links and shows a chooser among their launcher activities,
     * so the user can open an email app. It does not start a new message. If no app handles
     * mailto, nothing is shown.
     */
    public void openEmailChooser(Context context) {

        final String MAILTO = "mailto:";
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MAILTO));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
        if (resInfo.size() > 0) {
            // The first resolved app becomes the chooser's main intent, and every other app is
            // added through EXTRA_INITIAL_INTENTS.
            Intent launchIntent = pm.getLaunchIntentForPackage(resInfo.get(0).activityInfo.packageName);
            Intent chooserIntent = Intent.createChooser(launchIntent, context.getString(R.string.user_reg_email_client_chooser_title));
            // NEW_TASK allows this to start from a non-Activity context; CLEAR_TASK clears the
            // task the chooser starts in.
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            for (int i = 1; i < resInfo.size(); i++) {
                // Wrap every other email app in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                Intent intent = pm.getLaunchIntentForPackage(packageName);
                // Each LabeledIntent keeps the app's own label and icon so the chooser shows them.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }

            // convert intentList to array
            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            context.startActivity(chooserIntent);
        }
    }


    /**
     * Opens the Help screen with the given title and content. No NEW_TASK flag is set, so the
     * context should be an Activity.
     */
    public void openHelpScreen(Context context, String title, String content) {
        Intent i = new Intent(context, Help.class);
        // With SINGLE_TOP and CLEAR_TOP, an existing Help screen in the task is brought back, the
        // activities above it are cleared, and it receives the new extras instead of a second copy
        // being created.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("title", title);
        i.putExtra("content", content);
        context.startActivity(i);
    }


    /**
     * Decodes a barcode image file and returns its text. The result is null when nothing is found,
     * when the checksum or format is invalid, or on any other error such as a missing file.
     */
    public String decodeQrCode(Context c, String filePath) {
        String contents = null;
        try {
            // Sampling toward 400 pixels keeps decoding cheap while leaving enough detail for a
            // code that fills much of the picture.
            Bitmap bitmap = decodeSampledBitmap(c, Uri.fromFile(new File(filePath)), 400);
            // One int per pixel. For example, an 800x600 bitmap fills 480000 ARGB values, which
            // RGBLuminanceSource turns into grey levels.
            int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            try {
                Reader reader = new MultiFormatReader();

                Map<DecodeHintType, Object> hintsMap = new HashMap<DecodeHintType, Object>();
                // TRY_HARDER makes the reader spend more time searching, which helps with photos
                // that are tilted or small.
                hintsMap.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                contents = reader.decode(binaryBitmap, hintsMap).getText();
            } catch (NotFoundException e) {
                if (AppConfig.debug)
                    e.printStackTrace();
            } catch (ChecksumException e) {
                if (AppConfig.debug)
                    e.printStackTrace();
            } catch (FormatException e) {
                if (AppConfig.debug)
                    e.printStackTrace();
            }
        } catch (Exception e) {

        }

        // contents is null unless reader.decode completed.
        return contents;
    }

    /**
     * These callbacks are required because onCreate registers this object for activity lifecycle
     * events. Each of the seven has an empty body.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}

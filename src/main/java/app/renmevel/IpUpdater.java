/*
 * Detects the device's current private and public IPv4 addresses and reports them, encrypted, to
 * the account's server, and falls back to a retry alarm when a step fails. The constructor takes a
 * one-time snapshot of connectivity, of whether the active network is Wi-Fi, and of the current
 * credential. runCheck then picks the private address, fetchPublicIp looks up the public one on a
 * background thread, and its completion calls postIpUpdate, which posts an AES-encrypted JSON
 * payload together with an RSA-wrapped key. Outcomes reach the caller as status strings through
 * reportResult. The privateIp, publicIp, bssid and ssid fields carry values from one step to the
 * next.
 */
package app.renmevel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

import org.json.JSONObject;

import model.AccountItem;
import model.NotificationItem;
import app.network.ApiClient;
import auth.store.AuthDatabaseHelper;
import alarm.AlarmScheduler;
import cz.msebera.android.httpclient.Header;
import crypto.AesCipher;
import network.HttpRequester;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class IpUpdater {

    /**
     * Static, so each new instance overwrites it for every instance, including callbacks still
     * pending from an earlier one.
     */
    private static Context appContext = null;
    /**
     * Credential snapshot taken once in the constructor and used by runCheck and fetchPublicIp.
     * sendIpUpdate and postIpUpdate re-read the current credential from the database when they
     * send.
     */
    AccountItem credentials = null;

    /**
     * Starts true and is never changed in this class. When false, runCheck reports no_visibility
     * and does nothing else.
     */
    private boolean visible = true;
    /**
     * privateIp is set by runCheck and publicIp by the background lookup. After a successful
     * update both are written to shared preferences, so they must still hold this run's values
     * when the server replies.
     */
    private String privateIp = "", publicIp = "";
    /**
     * Set only in the constructor, so an instance reflects connectivity as it was when it was
     * built.
     */
    private boolean connected = false;
    /**
     * True only when connected and the active network is Wi-Fi, and left false otherwise. It
     * selects the private-address source in runCheck, the branch taken in onPostExecute, and the
     * bssidFlag value sent.
     */
    private boolean onWifi ;
    /**
     * Compared with the newly found address to choose between posting an update and reporting
     * no_ipchange.
     */
    private String lastPublicIp;
    private String lastPrivateIp;
    String ipAddress = "";
    /**
     * ssid and bssid are filled from the current Wi-Fi connection just before a Wi-Fi update and
     * are sent in the JSON payload. An empty string stands for a value the platform did not
     * report.
     */
    String ssid = "";
    String bssid = "";
    String[] keyPair = new String[2];
    /**
     * Holds the parsed update URL of the latest request built by either update method.
     */
    URL requestUrl;

    /**
     * Connection state and credentials are captured here once, so a caller needing fresh state
     * must build a new instance.
     */
    public IpUpdater(Context applicationContext) {
        appContext = applicationContext;
        try {
            Log.e("tag","starting log");
        } catch (Exception e) {
            if (AppConfig.debug) {
                e.printStackTrace();
            }
        }
        // getActiveNetworkInfo can return null when there is no network, so info is dereferenced
        // only inside the connected branch below.
        NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connected = isNetworkConnected(applicationContext);
        if(connected){
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                onWifi = true;
            } else {
                onWifi = false;
            }
        }
        credentials = AuthDatabaseHelper.getInstance(applicationContext).getCurrentCredential();
    }

    /**
     * Returns the Wi-Fi interface's IPv4 address in dotted form, or an empty string when the Wi-Fi
     * adapter is switched off.
     */
    public static String getWifiIp(Context context){
        String ip = "";
        WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.isWifiEnabled()) { // Wi-Fi adapter is ON

            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            // The platform packs the first octet into the lowest byte, so the bytes are read from
            // low to high. Masking with 0xff after each shift strips the sign bits that >> copies
            // in. Example: 0x0501A8C0 yields 0xC0, 0xA8, 0x01, 0x05, that is 192.168.1.5. A value
            // of 0 yields 0.0.0.0.
            int ipAddress = wifiInfo.getIpAddress();
            ip = String.format(
                    "%d.%d.%d.%d",
                    (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                    (ipAddress >> 16 & 0xff),
                    (ipAddress >> 24 & 0xff));
            Log.e("InternetReceiver",ip);
        }
        return ip;
    }

    /**
     * Walks the interfaces in the order the platform lists them and returns the first address that
     * is not loopback and is IPv4, so interfaces holding only IPv6 addresses add nothing. Returns
     * an empty string when nothing matches or when enumeration throws SocketException.
     */
    public static String getLocalIp(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.e("InternetReceiver","111 inetAddress.getHostAddress(): "+inetAddress.getHostAddress());
                    if (!inetAddress.isLoopbackAddress()) {
                        if(inetAddress instanceof Inet4Address){
                            Log.e("InternetReceiver","111 return inetAddress.getHostAddress(): "+inetAddress.getHostAddress());
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            if (AppConfig.debug) {
                ex.printStackTrace();
            }
        }
        return "";
    }

    /**
     * True when at least one Wi-Fi or mobile network reports itself both connected and available.
     * Networks of any other type never count, and a null array gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo[] info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo();

        boolean isWiFiNetworkAvailable = false;
        boolean isMobileNetworkAvailable = false;

        if (info != null) {
            for (NetworkInfo anInfo : info) {
                if (anInfo.getType() == ConnectivityManager.TYPE_WIFI && anInfo.isConnected() && anInfo.isAvailable()) {
                    isWiFiNetworkAvailable = true;
                }
                if (anInfo.getType() == ConnectivityManager.TYPE_MOBILE && anInfo.isConnected() && anInfo.isAvailable()) {
                    isMobileNetworkAvailable = true;
                }

            }
        }
        return (isMobileNetworkAvailable || isWiFiNetworkAvailable);
    }

    /**
     * Every status string leaves through here. A null callback is allowed, and in that case only
     * the log line is written.
     */
    public void reportResult(ResultCallback resultCallback, String statusString) {
        Log.e("InternetReceiver", "point callback : " + statusString);
        if (resultCallback != null) {
            resultCallback.onResult(statusString);
        }

    }

    /**
     * Checks its preconditions in a fixed order (connection, credential, visibility), then gets
     * the private address from a source that depends on onWifi. A valid address leads to
     * fetchPublicIp, whose result arrives later, so the callback fires after runCheck has
     * returned. An invalid address schedules the retry alarm and reports starting_alarm.
     */
    public void runCheck(ResultCallback resultCallback) {
        try {
            if (!connected) {
                Log.e("tag", "no internet connection");
                reportResult(resultCallback, "no_internet");
                return;
            }
            if (credentials == null) {
                Log.e("tag", "No Valid Credentials");
                reportResult(resultCallback, "no_credentials");
                return;
            }
            lastPublicIp = "";
            lastPrivateIp = "";
            if (visible) {
                if (onWifi) {
                    // Wi-Fi case: the address comes from WifiManager. A valid one goes straight to
                    // the public lookup with no private-address change test, because on this path
                    // the change is tested on the public address in onPostExecute.
                    privateIp = getWifiIp(appContext.getApplicationContext());
                    boolean isIpValid = IpValidator.isValid(privateIp);
                    if (isIpValid) {
                        //check public ip
                        fetchPublicIp(resultCallback);
                    } else {
                        Log.e("No Valid Ip", "No valid Ip ie" + privateIp);
                        Log.e("InternetReceiver", "starting alarm");
                        // The alarm is the retry mechanism for the failure paths in this class,
                        // and a later successful update cancels it.
                        AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                        reportResult(resultCallback, "starting_alarm");
                    }
                } else {
                    // Mobile case: the address comes from the first non-loopback IPv4 interface.
                    // The public lookup runs only when that address differs from lastPrivateIp;
                    // otherwise no_ipchange is reported.
                    privateIp = getLocalIp();
                    boolean isIpValid = IpValidator.isValid(privateIp);
                    if (isIpValid) {
                        if (!privateIp.equalsIgnoreCase(lastPrivateIp)) {
                            fetchPublicIp(resultCallback);
                        } else {
                            reportResult(resultCallback, "no_ipchange");
                        }
                    } else {
                        Log.e("No Valid Ip", "No valid Ip ie" + privateIp);
                        Log.e("InternetReceiver", "starting alarm");
                        AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                        reportResult(resultCallback, "starting_alarm");
                    }
                }
            } else {
                reportResult(resultCallback, "no_visibility");
            }
        } catch (Exception ex) {
            if (AppConfig.debug) {
                ex.printStackTrace();
            }
            // Only exceptions thrown synchronously here become exception_occured. Whatever happens
            // after fetchPublicIp has started its task is reported by that task.
            reportResult(resultCallback, "exception_occured");
        }
    }

    /**
     * Looks up the public address on an AsyncTask worker thread, then decides on the main thread
     * whether and how to post it. The connection check is repeated so that a direct call is
     * guarded as well.
     */
    public void fetchPublicIp(final ResultCallback resultCallback) {
        if (!connected) {
            Log.e("tag", "no internet connection");
            reportResult(resultCallback, "no_internet");
            return;
        }
        AsyncTask<Void, Void, String> loadIp = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                try {
                    publicIp = ""; // a failed lookup must not hand on an earlier run's address
                    String host = credentials.getAppIp();
                    String port = credentials.getAppPort();
                    int protocol = credentials.getSecureFlagInt();
                    // The lookup URL comes from the credential. An https URL goes through
                    // ApiClient.post and any other through postForm. In both cases the reply is
                    // parsed as a JSON object whose query field holds the address.
                    String url = credentials.getPi();
                    if (url.startsWith("https")) {
                        String result = ApiClient.getInstance().post(appContext, url, null);
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("query") && (jsonObject.getString("query") != null)) {
                            publicIp = jsonObject.getString("query");
                        }
                    } else {
                        String result = ApiClient.getInstance().postForm(appContext, url, null);
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("query") && (jsonObject.getString("query") != null)) {
                            publicIp = jsonObject.getString("query");
                        }
                    }
                    // If the reply lacks "query" or any step throws, publicIp stays "". That value
                    // then fails validation below and schedules the alarm.
                    publicIp = publicIp.trim();
                    Log.e("InternetReceiver", "public url : " + url);
                    Log.e("InternetReceiver", "mypublic ip"+publicIp);
                } catch (Exception e) {
                    if (AppConfig.debug) {
                        e.printStackTrace();
                    }
                }
                // Equal to the publicIp field, which onPostExecute reads directly instead of its
                // parameter.
                return publicIp;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    // Runs on the main thread after the lookup. Off Wi-Fi, any valid public
                    // address is posted with ipType 1 and no change test. On Wi-Fi it is posted
                    // only when it differs from lastPublicIp.
                    if (!onWifi) {
                        if (IpValidator.isValid(publicIp)) {
                            postIpUpdate(publicIp, 1, resultCallback);
                        } else {
                            Log.e("No Valid Ip", "No valid Ip ie" + privateIp);
                            Log.e("InternetReceiver", "starting alarm");
                            AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                            reportResult(resultCallback, "starting_alarm");
                        }
                    } else {
                        if (IpValidator.isValid(publicIp)) {
                            //check change in public ip
                            if (publicIp.equalsIgnoreCase(lastPublicIp)) {
                                reportResult(resultCallback, "no_ipchange");
                            } else {
                                // bssid and ssid are refreshed here, before postIpUpdate, because
                                // postIpUpdate copies these fields into the payload and does not
                                // read the Wi-Fi state itself.
                                WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
                                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                String mac = wifiInfo.getMacAddress();
                                if(wifiInfo.getBSSID() != null){
                                    bssid = wifiInfo.getBSSID();
                                }else {
                                    bssid = "";
                                }
                                if (wifiInfo.getSSID() != null) {
                                    ssid = wifiInfo.getSSID();
                                } else {
                                    ssid = "";
                                }
                                System.out.println("macaddress = " + mac+"  bssid = "+bssid+ " ssid = " + wifiInfo.getSSID() + " cont = " + wifiInfo.describeContents() + " rssi = " + wifiInfo.getRssi());
                                // ipType records whether the two addresses match: 0 when the
                                // public address differs from the private one, as behind a router,
                                // and 1 when they are equal.
                                if (!publicIp.equalsIgnoreCase(privateIp)) {
                                    postIpUpdate(publicIp, 0, resultCallback);
                                } else {
                                    postIpUpdate(publicIp, 1, resultCallback);
                                }
                            }
                        } else {
                            Log.e("No Valid Public Ip", "No valid Ip ie" + publicIp);
                            Log.e("InternetReceiver", "starting alarm");
                            AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                            reportResult(resultCallback, "starting_alarm");
                        }
                    }
                } catch (Exception ex) {
                    if (AppConfig.debug) {
                        ex.printStackTrace();
                    }
                    // Any exception while deciding on or starting the post ends as
                    // exception_occured and does not schedule the alarm.
                    reportResult(resultCallback, "exception_occured");
                }
            }
        };

        // execute() returns at once, so fetchPublicIp never reports synchronously after this
        // point. The status arrives from onPostExecute or from the HTTP handler.
        loadIp.execute();
    }

    /**
     * Posts an address update tied to a notification: userLogonId and appId come from
     * notificationItem instead of the account, and bssidFlag is 0. Unlike postIpUpdate, it refuses
     * to run off Wi-Fi and reads the Wi-Fi identifiers itself.
     */
    public void sendIpUpdate(final String ip, final int ipType,  int keypairNo, final ResultCallback resultCallback, final NotificationItem notificationItem) {
        // Every path through the connected branch returns before the final reportResult, so that
        // call reports only nowifi, no_credentials or no_internet.
        String statusString = "";

        if (!onWifi) {
            Log.e("InternetReceiver", "No wifi connection");
            statusString = "nowifi";
        } else if (credentials == null) {
            Log.e("tag", "No Valid Credentials");
            statusString = "no_credentials";
        }
        else {
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String mac = wifiInfo.getMacAddress();
            if(wifiInfo.getBSSID() != null){
                bssid = wifiInfo.getBSSID();
            }else {
                bssid = "";
            }
            if (wifiInfo.getSSID() != null) {
                ssid = wifiInfo.getSSID();
            } else {
                ssid = "";
            }
                if (connected) {
                    try {
                        HttpRequester request = new HttpRequester();
                        RequestParams rp = new RequestParams();
                        String host;
                        String port;
                        // The credential is re-read from the database at send time. If none
                        // exists, the alarm is scheduled and the method returns without invoking
                        // the callback.
                        AccountItem accountItem = AuthDatabaseHelper.getInstance(appContext).getCurrentCredential();
                        if (accountItem == null) {
                            Log.e("InternetReceiver", "credentials is null");
                            AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                            return;
                        }

                        String urlString;
                        URL pUrl;
                        // The secure flag picks only the scheme: 1 gives an https URL and any
                        // other value an http one, with the same host, port and path in both.
                        if (accountItem.getSecureFlagInt() == 1) {
                            host = accountItem.getAppIp();
                            port = accountItem.getAppPort();
                            urlString = "https://" + host + ":" + port + "/mfid/requestSession_updateDeviceIp.action";
                            pUrl = new URL(urlString);
                        } else {
                            host = accountItem.getAppIp();
                            port = accountItem.getAppPort();
                            urlString = "http://" + host + ":" + port + "/mfid/requestSession_updateDeviceIp.action";
                            pUrl = new URL(urlString);
                        }


                        //setting request params
                        requestUrl = pUrl;
                        // li and deviceId travel as plain form fields next to the encrypted
                        // payload.
                        rp.put("li", accountItem.getUserXml());
                        rp.put("deviceId", MyApplication.getInstance().getDeviceId(appContext));

                        //creating json for payload
                        JSONObject jsonObject = new JSONObject();

                        jsonObject.put("ip", ip);
                        jsonObject.put("ipType", ipType);
                        // Concatenation with an empty string sends whatever getUserLogonId returns
                        // in its string form.
                        jsonObject.put("userLogonId",""+notificationItem.getUserLogonId());
                        jsonObject.put("appId", notificationItem.getAppId());
                        if (onWifi) {
                            jsonObject.put("bssid", bssid);
                            jsonObject.put("ssid", ssid);
                            // bssidFlag tells the server which path sent the update: 0 from here,
                            // 1 from postIpUpdate on Wi-Fi, and 2 from postIpUpdate off Wi-Fi.
                            jsonObject.put("bssidFlag", 0);
                        } else {
                            jsonObject.put("bssid", bssid);
                            jsonObject.put("ssid", ssid);
                            jsonObject.put("bssidFlag", 2);
                        }

                        String payloadString = jsonObject.toString();
                        RsaCipher rsaCipher = new RsaCipher();
                        // Hybrid encryption: a fresh random key is made for each request, and an
                        // AES key derived from it encrypts the JSON. The random key itself is
                        // RSA-encrypted with the account's public key and sent as
                        // challengeResponse, so the holder of the private key can recover it and
                        // rebuild the AES key with the same derivation.
                        String ranKey = RandomKeyGen.generate(16, null);

                        AesCipher aes = new AesCipher();
                        String aesKey = AesCipher.deriveKey(ranKey, 32);

                        String payload1 = aes.encrypt(payloadString, aesKey);
                        rp.put("payload", payload1);
                        Log.e("payload", payload1);

                        byte[] key = rsaCipher.rsaEncrypt(ranKey, accountItem.getPublicKey());
                        // NO_WRAP keeps the Base64 text on one line, so no newline ends up inside
                        // the form value.
                        String challengeResponse = Base64.encodeToString(key, Base64.NO_WRAP);
                        rp.put("challengeResponse", challengeResponse);
                        Log.e("challengeResponse", challengeResponse);

                        if (urlString.isEmpty()) {
                            Log.e("InternetReceiver", "url field is coming empty");
                            AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                            reportResult(resultCallback, "starting_alarm");
                            return;
                        } else
                            request.post(appContext, urlString, rp, new AsyncHttpResponseHandler() {

                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onFinish() {
                                }

                                // A body containing success counts as accepted: the alarm is
                                // cancelled and the addresses are stored. Because success_1 also
                                // contains success, the finer check runs inside. Any other body
                                // schedules the alarm and is itself passed to the callback as the
                                // status.
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    try {
                                        // Decoded with the platform default charset.
                                        String response = new String(responseBody);
                                        if (response.contains("success")) {
                                            Log.e("InternetReceiver", "cancelling alarm");
                                            AlarmScheduler.getInstance().cancel(appContext.getApplicationContext());
                                            // Two separate edits, each committed synchronously,
                                            // store the posted ip and the current privateIp under
                                            // keys taken from string resources. A reader between
                                            // the two commits sees the new public value alongside
                                            // the old private one.
                                            appContext.
                                                    getSharedPreferences(
                                                            "sp",
                                                            Context.MODE_PRIVATE
                                                    )
                                                    .edit()
                                                    .putString(appContext.getString(R.string.publicip), ip)
                                                    .commit();
                                            appContext.
                                                    getSharedPreferences(
                                                            "sp",
                                                            Context.MODE_PRIVATE
                                                    )
                                                    .edit()
                                                    .putString(appContext.getString(R.string.privateip), privateIp)
                                                    .commit();
                                            if (response.contains("success_1")) {
                                                reportResult(resultCallback, "success_1");
                                            } else {
                                                reportResult(resultCallback, "success_0");
                                            }
                                        } else {
                                            Log.e("InternetReceiver", "starting alarm");
                                            AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                                            reportResult(resultCallback, response);
                                        }
                                        try {
                                            Log.e("tag","starting log");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (Exception ex) {
                                        // An exception inside the handler is printed only when
                                        // AppConfig.debug is set, and no status is reported, so
                                        // the callback is not invoked in that case.
                                        if (AppConfig.debug) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                                // The HTTP library routes transport errors and non-success status
                                // codes here. Both schedule the retry alarm, and neither the
                                // status code nor the body is inspected.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                                    Log.e("InternetReceiver", "starting alarm");
                                    AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                                    reportResult(resultCallback, "starting_alarm");
                                }

                            }, accountItem.getSecureFlagInt()
                            );

                    } catch (Exception e) {
                        // A request that cannot be built is retried by the alarm, as a failed one is.
                        e.printStackTrace();
                        AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                        reportResult(resultCallback, "starting_alarm");
                    }
                    // Returning here stops the final reportResult from sending a second status
                    // after the request has started or its setup has failed.
                    return;
                } else {
                    Log.e("tag", "no internet connection");
                    statusString = "no_internet";
                }
            }

            reportResult(resultCallback, statusString);

        }

            /**
             * Posts the address for the account itself: userLogonId repeats the li value, and
             * appId comes from the credential. Wi-Fi identifiers are not read here, so the bssid
             * and ssid fields must already be filled, as onPostExecute does before calling this
             * method.
             */
            public void postIpUpdate(final String ip, final int ipType, final ResultCallback resultCallback) {
                if (!connected) {
                    Log.e("tag", "no internet connection");
                    reportResult(resultCallback, "no_internet");
                    return;
                }
                try {
                    HttpRequester request = new HttpRequester();
                    RequestParams rp = new RequestParams();
                    String host;
                    String port;
                    AccountItem accountItem = AuthDatabaseHelper.getInstance(appContext).getCurrentCredential();
                    // With no stored credential the method returns silently, with no alarm and no
                    // callback, whereas sendIpUpdate schedules the alarm in this case.
                    if (accountItem == null) {
                        Log.e("InternetReceiver", "credentials is null");
                        return;
                    }
                    String urlString;
                    URL pUrl;
                    if (accountItem.getSecureFlagInt() == 1) {
                        host = accountItem.getAppIp();
                        port = accountItem.getAppPort();
                        urlString = "https://" + host + ":" + port + "/mfid/requestSession_updateDeviceIp.action";
                        pUrl = new URL(urlString);
                    } else {
                        host = accountItem.getAppIp();
                        port = accountItem.getAppPort();
                        urlString = "http://" + host + ":" + port + "/mfid/requestSession_updateDeviceIp.action";
                        pUrl = new URL(urlString);
                    }


                    //setting request params
                    requestUrl = pUrl;
                    rp.put("li", accountItem.getUserXml());
                    rp.put("deviceId", MyApplication.getInstance().getDeviceId(appContext));

                    //creating json for payload
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("ip", ip);
                    jsonObject.put("ipType", ipType);
                    // Carries the same getUserXml value as the li form field.
                    jsonObject.put("userLogonId", accountItem.getUserXml());
                    jsonObject.put("appId", accountItem.getAppId());
                    // Off Wi-Fi, bssid and ssid keep whatever an earlier Wi-Fi update left in
                    // them, which is empty strings in a fresh instance.
                    if (onWifi) {
                        jsonObject.put("bssid", bssid);
                        jsonObject.put("ssid", ssid);
                        jsonObject.put("bssidFlag", 1);
                    } else {
                        jsonObject.put("bssid", bssid);
                        jsonObject.put("ssid", ssid);
                        jsonObject.put("bssidFlag", 2);
                    }

                    String payloadString = jsonObject.toString();
                    RsaCipher rsaCipher = new RsaCipher();
                    // A new random key is generated for every request, and it is wrapped and sent
                    // exactly as in sendIpUpdate.
                    String ranKey = RandomKeyGen.generate(16, null);

                    AesCipher aes = new AesCipher();
                    String aesKey = AesCipher.deriveKey(ranKey, 32);

                    String payload1 = aes.encrypt(payloadString, aesKey);
                    rp.put("payload", payload1);
                    Log.e("payload", payload1);

                    byte[] key = rsaCipher.rsaEncrypt(ranKey, accountItem.getPublicKey());
                    String challengeResponse = Base64.encodeToString(key, Base64.NO_WRAP);
                    rp.put("challengeResponse", challengeResponse);
                    Log.e("challengeResponse", challengeResponse);

                    if (urlString.isEmpty()) {
                        Log.e("InternetReceiver", "url field is coming empty");
                        AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                        reportResult(resultCallback, "starting_alarm");
                        return;
                    } else
                        request.post(appContext, urlString, rp, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    String response = new String(responseBody);
                                    if (response.contains("success")) {
                                        Log.e("InternetReceiver", "cancelling alarm");
                                        AlarmScheduler.getInstance().cancel(appContext.getApplicationContext());
                                        // Stores the publicIp field rather than the ip parameter.
                                        // On the fetchPublicIp path the two are equal, since
                                        // onPostExecute passes publicIp in.
                                        appContext.
                                                getSharedPreferences(
                                                        "sp",
                                                        Context.MODE_PRIVATE
                                                )
                                                .edit()
                                                .putString(appContext.getString(R.string.publicip), publicIp)
                                                .commit();
                                        appContext.
                                                getSharedPreferences(
                                                        "sp",
                                                        Context.MODE_PRIVATE
                                                )
                                                .edit()
                                                .putString(appContext.getString(R.string.privateip), privateIp)
                                                .commit();
                                        if (response.contains("success_1")) {
                                            reportResult(resultCallback, "success_1");
                                        } else {
                                            reportResult(resultCallback, "success_0");
                                        }

                                    } else {
                                        Log.e("InternetReceiver", "starting alarm");
                                        AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                                        reportResult(resultCallback, response);
                                    }
                                } catch (Exception ex) {
                                    // As in sendIpUpdate, an exception here reaches no callback
                                    // and is printed only in debug mode.
                                    if (AppConfig.debug) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                                Log.e("InternetReceiver", "starting alarm");
                                // Any failure schedules a retry and reports starting_alarm,
                                // whatever the status code.
                                AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                                reportResult(resultCallback, "starting_alarm");
                            }

                        }, accountItem.getSecureFlagInt()
                        );

                } catch (Exception e) {
                    // A request that cannot be built is retried by the alarm, as a failed one is.
                    e.printStackTrace();
                    AlarmScheduler.getInstance().schedule(appContext.getApplicationContext());
                    reportResult(resultCallback, "starting_alarm");
                }
            }

}

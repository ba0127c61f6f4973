/*
 * Turns a QR code, scanned by camera or picked from the gallery, into a stored credential.
 * onActivityResult either runs ActivationTask on the raw text or, when the XML carries a launch
 * code, first fetches a server public key and exchanges an encrypted challenge to obtain the
 * activation XML. ActivationTask parses that XML in the background, measures the clock offset
 * against the server, then stores the account locally or activates it on the server. Fields such
 * as fcmToken, serverBaseUrl, sessionKey and activationResults are shared between these steps, so
 * parseQrData must run before fetchPublicKey, and fetchPublicKey before submitQrChallenge.
 */
package app.license;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.activity.SimpleScannerActivityZxing;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import crypto.AesCipher;
import app.codec.ResponseDecoder;
import listener.EulaListener;
import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import app.renmevel.CameraPermission;
import app.renmevel.IpUpdater;
import app.renmevel.Logger;
import app.renmevel.MediaPermission;
import app.renmevel.ProgressDialogHelper;
import app.renmevel.RandomKeyGen;
import app.renmevel.RequestTask;
import app.renmevel.ResultCallback;
import app.renmevel.RsaCipher;
import model.AccountItem;
import app.model.ApiResponse;
import app.network.ApiClient;
import auth.store.AuthDatabaseHelper;

import java.util.ArrayList;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseFragment extends Fragment implements OnClickListener {

    /**
     * Static, so every instance of this fragment shares one callback. onDetach sets it to null,
     * and the noqrCode click and a successful activation only call it while it is set.
     */
    static EulaListener listener;
    ImageView qrImage;
    View rootView;
    TextView uploadFromGalleryText;
    TextView qrStringText;
    TextView noQrCodeText;
    ArrayList<String> activationResults;
    String pendingText = null;
    String tag = LicenseFragment.class.getSimpleName();
    TextView titleText;
    RelativeLayout registerLayout;
    Button registerButton;
    ProgressDialog progressDialog;
    String[] keys = null;
    String unusedText = "";
    TextView gcmText;
    /**
     * Static and public, so the value outlives the fragment view. registerFcmToken fills it off
     * the main thread, and the register button and the delayed broadcast read it. Each
     * ActivationTask saves it as the registration id and sends it as device_token.
     */
    public static String fcmToken = "";

    /**
     * Records which control asked for permission, so that after a grant onRequestPermissionsResult
     * can reopen the camera scanner or repeat the gallery click.
     */
    boolean scanFromCamera = false;
    boolean smsOtpRequired = false;
    /**
     * Set only as a side effect of parseQrData. fetchPublicKey and submitQrChallenge build their
     * endpoint addresses from it, so it stays empty until a QR code with a launch code has been
     * parsed.
     */
    private String serverBaseUrl = "";

    /**
     * Kept as a field so the response handler in submitQrChallenge decrypts with the same cipher
     * instance that encrypted the request.
     */
    AesCipher cipher = null;
    /**
     * Random key created in fetchPublicKey. submitQrChallenge uses AesCipher.deriveKey(sessionKey,
     * 32) both to encrypt its request and to decrypt the reply, so the value must not change
     * between those two calls.
     */
    String sessionKey = "";
    String encryptedChallenge = "";
    /**
     * The last comma-separated field of the public-key response. submitQrChallenge hands it to
     * ActivationTask, which then encrypts its activation request with it.
     */
    private String serverPublicKey = "";
    private ApiResponse apiResponse;

    AppUtils appStore;
    Context context;
    RsaCipher cryptoHelper;
    /**
     * Set to this fragment in initViews and passed to the listener as the source of the noQRCode
     * and notifyScreen actions.
     */
    Object callbackTarget;

    /**
     * Receives the "fcm" broadcast that the register button posts after its delay. It acts only
     * while the progress dialog is showing, so a broadcast arriving after the dialog closed does
     * nothing. An extra of "yes" means a token arrived during the wait; the token is then saved as
     * the registration id and the QR controls are enabled. Any other value gives a busy-server
     * toast.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (intent.hasExtra("fcmkey")) {
                    if (intent.getStringExtra("fcmkey").equalsIgnoreCase("yes")) {
                        Toast.makeText(
                                context,
                                "Thank you for Registration with us.",
                                Toast.LENGTH_SHORT).show();
                        appStore.saveRegId(context, fcmToken);
                        registerLayout.setVisibility(View.GONE);
                        qrImage.setImageResource(R.drawable.qr3);
                        qrImage.setEnabled(true);
                        noQrCodeText.setEnabled(true);
                        uploadFromGalleryText.setEnabled(true);

                    } else {

                        Toast.makeText(
                                context,
                                "Push server is busy right now.Make sure you enabled Internet and try registering again after some time.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Stores the callback in the static field, so it replaces any callback set by another
     * instance.
     */
    public void setListener(EulaListener eListener) {
        listener = eListener;
    }

    /**
     * Binds the views and click handlers and caches the activity as context, which later code uses
     * for toasts, alerts and database access. When credentials already exist, the nav image
     * becomes a white back arrow; inside NotifyScreen the floating button is hidden and the arrow
     * triggers back navigation. With no credentials the nav image is hidden.
     */
    void initViews(View rootView) {
        context = getActivity();
        callbackTarget = this;
        uploadFromGalleryText = rootView.findViewById(R.id.tv_uploadfromgallery);
        uploadFromGalleryText.setOnClickListener(this);
        titleText = rootView.findViewById(R.id.title);
        qrStringText = rootView.findViewById(R.id.qrString1);
        noQrCodeText = rootView.findViewById(R.id.noqrCode);
        qrImage = rootView.findViewById(R.id.qrImg);
        registerButton = rootView.findViewById(R.id.but_regd);
        registerLayout = rootView.findViewById(R.id.regLayout);
        gcmText = rootView.findViewById(R.id.gcmText);
        appStore = AppUtils.getInstance();
        // Created once here so the register button and the token receiver share one dialog; the
        // receiver checks isShowing on this instance.
        progressDialog = new ProgressDialog(context);
        noQrCodeText.setOnClickListener(this);
        qrImage.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        ImageView nav = rootView.findViewById(R.id.nav);
        ArrayList<AccountItem> credentials = AuthDatabaseHelper.getInstance(context).getAllCredentials();
        if (credentials.size() > 0) {
            nav.setVisibility(View.VISIBLE);
            nav.setImageResource(R.drawable.ic_arrow_back_black_24dp);
            nav.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
            if (context instanceof NotifyScreen) {
                NotifyScreen activity = (NotifyScreen) context;
                activity.getFloatingButton().hide();

            }
            nav.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (context instanceof NotifyScreen) {

                        getActivity().onBackPressed();

                    }
                }
            });
        } else {
            nav.setVisibility(View.GONE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(rootView);
        Log.e("app", MyApplication.getInstance().getDeviceId(getActivity()));
        MyApplication.getInstance().applyFontRecursively(getActivity(),rootView.findViewById(R.id.license_screen));
        new Thread(new Runnable() {
            @Override
            public void run() {
                cryptoHelper = new RsaCipher();
                keys = cryptoHelper.generateKeyPair();
            }
        }).start();

        // A stored registration id means registration already happened, so the QR image is shown
        // in its active form and all three entry points are enabled. Otherwise they stay disabled
        // until the register button or the token receiver enables them.
        String regId = appStore.getRegId(context);
        if (regId != null && regId.length() > 0) {
            registerLayout.setVisibility(View.GONE);
            qrImage.setImageResource(R.drawable.qr3);
            qrImage.setEnabled(true);
            noQrCodeText.setEnabled(true);
            uploadFromGalleryText.setEnabled(true);



        } else {
            qrImage.setImageResource(R.drawable.qr3gray);
            qrImage.setEnabled(false);
            noQrCodeText.setEnabled(false);
            uploadFromGalleryText.setEnabled(false);



        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 0) {
                    try {
                        String qrCodeStr = data
                                .getStringExtra("SCAN_RESULT");

                        if (qrCodeStr != null && !qrCodeStr.isEmpty()) {

                            try {

                                // Text starting with the otpauth string resource goes straight to
                                // ActivationTask. Other text is treated as XML and routed by the
                                // launch code that parseQrData returns.
                                if (qrCodeStr
                                        .startsWith(getResources().getString(R.string.otpauth))) {
                                    // smsOtpRequired is passed as the showProgressDialog argument.
                                    // The otp code is empty, so the activation request built later
                                    // sends smsOTPFlag false.
                                    ActivationTask activationTask = new ActivationTask(
                                            this.context, new ResultCallback() {
                                        public void onResult(String text) {
                                        }
                                    }, "", smsOtpRequired);
                                    activationTask.execute(qrCodeStr);
                                } else {

                                    // An empty launch code means the XML itself carries the
                                    // activation data, so it is activated directly; otherwise the
                                    // launch code starts the key exchange. The else branch calls
                                    // parseQrData a second time, which parses the same text and
                                    // sets serverBaseUrl again to the same value.
                                    if (parseQrData(qrCodeStr).equalsIgnoreCase("")) {
                                        activateFromQr(qrCodeStr);

                                    } else {

                                        fetchPublicKey(parseQrData(qrCodeStr));
                                    }


                                }

                            } catch (Exception e) {

                                appStore.showAlert(
                                        this.context, context
                                                .getResources().getString(
                                                        R.string.tryLater));

                            }

                        } else {
                            appStore.showAlert(this.context,
                                    context.getResources().getString(R.string.tryLater));

                        }
                    } catch (Exception e) {

                        if (AppConfig.debug) {
                            e.printStackTrace();
                        }
                        appStore.showAlert(this.context, context
                                .getResources().getString(R.string.tryLater));

                    }
                } else if (requestCode == 256
                        && resultCode == Activity.RESULT_OK) {

                    if (requestCode == 256
                            && resultCode == Activity.RESULT_OK) {
                        // A pick without data, or without an image address, ends quietly with no
                        // alert.
                        if (data == null) {
                            return;
                        }

                        if (data.getData() == null) {
                            return;
                        }

                        try {
                            Uri imageUri = data.getData();

                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            // Resolves the picked image to a file path through the DATA column,
                            // because decodeQrCode takes a path. A null path shows the try-later
                            // alert.
                            Cursor cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);
                            cursor.moveToFirst();
                            String picturePath;
                            picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                            cursor.close();
                            if (picturePath != null) {
                                // A null result means no QR code was found in the image, and only
                                // a toast is shown. A decoded string takes the same launch-code
                                // routing as a camera scan, but without the otpauth check.
                                String qrstring = MyApplication.getInstance().decodeQrCode(context, picturePath);
                                try {

                                    if (qrstring != null) {
                                        if (parseQrData(qrstring).equalsIgnoreCase("")) {
                                            activateFromQr(qrstring);
                                        } else {

                                            fetchPublicKey(parseQrData(qrstring));

                                        }


                                    } else {

                                        Toast.makeText(context, "No QR-Code Found!", Toast.LENGTH_SHORT).show();

                                    }

                                } catch (Exception e) {

                                    appStore.showAlert(this.context, context
                                            .getResources().getString(R.string.tryLater));
                                }
                            } else {
                                appStore.showAlert(this.context, context
                                        .getResources().getString(R.string.tryLater));

                            }


                        } catch (Exception e) {
                            if (AppConfig.debug) {
                                e.printStackTrace();
                            }
                            appStore.showAlert(this.context, context
                                    .getResources().getString(R.string.tryLater));
                        }
                    }


                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                return;
            } else {
                appStore.showAlert(this.context, context
                        .getResources().getString(R.string.tryLater));

            }
        } catch (Exception e) {
            if (AppConfig.debug) {
                e.printStackTrace();
            }
            appStore.showAlert(this.context, context
                    .getResources().getString(R.string.tryLater));

        }
    }

    /**
     * Runs ActivationTask on the QR text with the activity as context. The result callback does
     * nothing, because the task reports through toasts, alerts and the listener.
     */
    private void activateFromQr(String qrCodeStr) {
        ActivationTask activationTask = new ActivationTask(
                getActivity(), new ResultCallback() {
            public void onResult(String text) {
            }
        }, "", smsOtpRequired);
        activationTask.execute(qrCodeStr);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {

            getActivity().registerReceiver(tokenReceiver,
                    new IntentFilter("fcm"));
        } catch (Exception e) {
            if (AppConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.license_screen, container, false);
        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

        try {
            getActivity().unregisterReceiver(tokenReceiver);
        } catch (Exception e) {
            if (AppConfig.debug) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.qrImg:
                // The flag is set before the permission check so that a grant arriving later in
                // onRequestPermissionsResult knows to open the camera.
                scanFromCamera = true;
                CameraPermission cameraPermission = new CameraPermission(context,
                        getActivity(), 121, this);
                if (cameraPermission.checkCameraPermission()) {
                    openScanner();
                }
                break;

            case R.id.tv_uploadfromgallery:

                scanFromCamera = false;
                Intent galleryIntent = null;
                // On Android 13 and later the gallery needs READ_MEDIA_IMAGES. When it is missing,
                // the request uses code 101, and the gallery opens only after the grant repeats
                // this click. Earlier versions go through MediaPermission, and the picker opens
                // only when checkAndRequest returns true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.READ_MEDIA_IMAGES)
                            != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                                101);


                    } else {
                        galleryIntent = new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(
                                galleryIntent,
                                256);
                    }
                } else {

                    MediaPermission permissionStorage = new MediaPermission(
                            context, getActivity(),
                            121, this);
                    if (permissionStorage.checkAndRequest()) {
                        galleryIntent = new Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(
                                galleryIntent,
                                256);
                    }
                }
                break;

            case R.id.but_regd:

                // With a token already present, registration completes at once. Without one, a
                // progress dialog is shown and a broadcast is posted 20000 ms later. It carries
                // "yes" if registerFcmToken filled fcmToken in the meantime and "no" otherwise,
                // and tokenReceiver then finishes registration or reports a busy server.
                if (IpUpdater.isNetworkConnected(context)) {
                    if (fcmToken == null || fcmToken.isEmpty()) {
                        if (progressDialog != null) {
                            progressDialog.setTitle("Please wait...");
                            progressDialog.setMessage("loading...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                        }
                        new Handler().postDelayed(new Runnable() {

                            public void run() {
                                Intent tokenIntent = new Intent("fcm");
                                String options = fcmToken == null || fcmToken.isEmpty() ? "no" : "yes";
                                tokenIntent.putExtra("fcmkey", options);
                                // If the fragment is no longer attached to an activity when the
                                // delay ends, no broadcast is sent.
                                if (getActivity() != null) {
                                    getActivity().sendBroadcast(tokenIntent);
                                }

                            }
                        }, 20000);

                    } else {
                        Toast.makeText(
                                context,
                                "Thank you for Registration with us.",
                                Toast.LENGTH_SHORT).show();
                        appStore.saveRegId(context, fcmToken);
                        registerLayout.setVisibility(View.GONE);
                        qrImage.setImageResource(R.drawable.qr3);
                        qrImage.setEnabled(true);
                        noQrCodeText.setEnabled(true);
                        uploadFromGalleryText.setEnabled(true);

                    }
                } else {

                    Toast.makeText(context, R.string.nointernet,
                            Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.noqrCode:
                // Hands the noQRCode action to the listener; without a listener the click does
                // nothing.
                if (listener != null) {
                    listener.onAction(callbackTarget, "noQRCode");
                }
        }
    }

    /**
     * Starts the scanner activity with request code 0, which onActivityResult reads as a camera
     * scan. Without a camera, only a toast is shown.
     */
    private void openScanner() {
        if (appStore.hasCamera(context)) {
            // Open Camera
            Intent i = new Intent(context, SimpleScannerActivityZxing.class);
            startActivityForResult(i, 0);
        } else {
            Toast.makeText(context, "Camera not available",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);

        switch (requestCode) {

            case 101: {
                if (grantResults.length > 0) {
                    boolean grantedPermission = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            grantedPermission = false;
                        }
                    }
                    if (grantedPermission) {
                        if (scanFromCamera) {
                            openScanner();
                        } else {
                            uploadFromGalleryText.performClick();
                        }
                    }
                }

                break;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // register FCM-token
        new Thread(this::registerFcmToken).start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }



    /**
     * When no registration id is stored, asks Firebase for a token. On failure a generated random
     * key is stored and used instead, so the stored id and fcmToken are both set whichever way the
     * task completes.
     */
    private void registerFcmToken() {
        final AppUtils appUtils = AppUtils.getInstance();
        if (appUtils.getRegId(getContext()).equals("")) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            String token;
                            if (!task.isSuccessful()) {
                                token = RandomKeyGen.generate(163, null);
                                appUtils.saveRegId(context, token);
                            } else {
                                appUtils.saveRegId(context, task.getResult().toString());
                                token = task.getResult();
                            }
                            fcmToken = token;
                        }
                    });
        } else {
            // After a restart the stored token is the one that activation sends and saves again.
            fcmToken = appUtils.getRegId(getContext());
        }
    }

    /**
     * First step of the launch-code exchange. Requests the server public key from serverBaseUrl,
     * which parseQrData must have set. A fresh session key is RSA-encrypted with that key,
     * Base64-encoded without line breaks, and passed together with the launch code to
     * submitQrChallenge.
     */
    private void fetchPublicKey(final String launchCode) {
        if (!IpUpdater.isNetworkConnected(context)) {
            MyApplication.getInstance().showToast(context, getString(R.string.nointernet));
            return;
        }
        try {
            String serviceUrl = serverBaseUrl + "/mfid/requestSession_getPublicKey.action";
            AsyncTask<String, Integer, String> task = new RequestTask(context,
                    serviceUrl, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            try {
                                // handleRegistrationResult decides whether the response may be
                                // processed; false stops here with no message from this method.
                                // After that, an empty response or the failed-to-connect text
                                // shows a toast.
                                if (!MyApplication.getInstance().handleRegistrationResult(context, result)) {
                                    return;
                                }
                                if (result.isEmpty()
                                        || result.equalsIgnoreCase(getString(R.string.failedtoconnect))) {
                                    MyApplication.getInstance().showToast(context,
                                            getString(R.string.failedtoconnect));
                                    return;
                                }
                                // A response made only of commas splits into an empty array and
                                // stops here. For "a,b,KEY", fields has three entries and "KEY" is
                                // used as the public key.
                                String[] fields = result.split(",");
                                if (fields == null || fields.length == 0) {
                                    return;
                                }

                                // A new session key is made for each exchange. submitQrChallenge
                                // reads it from the field both to encrypt the request and to
                                // decrypt the reply.
                                sessionKey = RandomKeyGen.generate(16, null);
                                RsaCipher rsaCipher = new RsaCipher();
                                byte[] encKey;
                                serverPublicKey = fields[fields.length - 1];
                                encKey = rsaCipher.rsaEncrypt(sessionKey, serverPublicKey);
                                encryptedChallenge = Base64.encodeToString(encKey, Base64.NO_WRAP);
                                submitQrChallenge(encryptedChallenge, launchCode);
                            } catch (Exception e) {
                                e.printStackTrace();
                                appStore.showAlert(context, context.getResources().getString(R.string.tryLater));
                            }
                        }
                    }, true, serviceUrl.startsWith("https"), true);

            task.execute(new JSONObject().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the first "data" element of the XML and returns the text of the tag named by entry 0
     * of the xmlDataTwo array. As a side effect, serverBaseUrl takes the text of entry 1. Entry 2
     * is read and its value discarded.
     */
    private String parseQrData(final String qrText) {
        String launchCode = "";
        Document document = appStore.parseXml(qrText);
        NodeList nodeList = document.getElementsByTagName("data");
        String[] tags = context.getResources().getStringArray(R.array.xmlDataTwo);

        Element element;
        element = (Element) nodeList.item(0);
        launchCode = appStore.getElementText(element, tags[0]);
        serverBaseUrl = (appStore.getElementText(element, tags[1]));
        appStore.getElementText(element, tags[2]);
        return launchCode;
    }

    /**
     * Second step of the exchange. Encrypts the launch code with AES under the key derived from
     * sessionKey and sends it as payload, with the RSA challenge and qrCodeStatus true, as query
     * parameters built by buildQueryString. The reply is decrypted with the same key and read as
     * ApiResponse.
     */
    private void submitQrChallenge(String messageToServer, String qrEncrypted) {
        String serviceUrl;

        try {
            cipher = new AesCipher();
            qrEncrypted = cipher.encrypt(qrEncrypted, AesCipher.deriveKey(sessionKey, 32));
            JSONObject obj = new JSONObject();
            obj.put("payload", qrEncrypted);
            obj.put("challenge", messageToServer);
            obj.put("qrCodeStatus", true);
            String url = MyApplication.getInstance().buildQueryString(obj);
            serviceUrl = (serverBaseUrl
                    + "/mfid/otp_getGenericQrCode.action");
            serviceUrl = serviceUrl + url;
            AsyncTask<String, Integer, String> task = new RequestTask(context,
                    serviceUrl.trim(), new ResultCallback() {
                @Override
                public void onResult(String result) {
                    try {

                        if (!MyApplication.getInstance().handleRegistrationResult(context, result)) {
                            return;
                        }
                        if (result.isEmpty()
                                || result.equalsIgnoreCase(getString(R.string.failedtoconnect))) {
                            MyApplication.getInstance().showToast(context,
                                    getString(R.string.failedtoconnect));
                            return;
                        }
                        String restoredText = cipher.decrypt(result,
                                AesCipher.deriveKey(sessionKey, 32));
                        apiResponse = new Gson().
                                fromJson(restoredText, ApiResponse.class);
                        // On status success, the response data is the activation XML. It goes to
                        // an ActivationTask that carries serverPublicKey, so the later activation
                        // request is encrypted as well.
                        if (apiResponse.getStatus().equalsIgnoreCase("success")) {
                            ActivationTask activationTask = new ActivationTask(
                                    getActivity(), new ResultCallback() {
                                @Override
                                public void onResult(String text) {


                                }
                            }, "", smsOtpRequired, serverPublicKey);
                            activationTask.execute(apiResponse.getData());

                        } else {
                            // Any other status text is shown to the user as it is, and no
                            // activation runs.
                            Toast.makeText(getActivity(), apiResponse.getStatus(), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, true, serviceUrl.startsWith("https"), true);
            // Only an empty JSON object is passed to the task; the fields are already in
            // serviceUrl.
            task.execute(new JSONObject().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns activation XML into an AccountItem and stores it. doInBackground parses the XML;
     * onPostExecute checks the network, the key pair and the registration id; TimeCheckTask
     * measures the clock offset; activateToken then stores the account locally or calls the
     * server, and handleActivationResponse stores the server's reply. Results travel through the
     * fragment's activationResults list, whose index 0 holds the account JSON or an error marker,
     * and through the AccountItem kept by appStore.setCallbackHandler.
     */
    private class ActivationTask extends
            AsyncTask<String, Void, ArrayList<String>> {

        String serverHost, serverPort;
        String domain, username, appName,
                deviceName;
        Context context;
        String timeStep, seed = "", secureFlag = null, appId,
                ipLookupUrl;
        public AppUtils appStore;
        /**
         * Stays -1 unless the XML supplies a numeric secure flag. A value of 0 selects http and 1
         * selects https for the activation address; any other value leaves the address empty.
         */
        int protocolType = -1;
        MyApplication app;
        String activationCode;
        String accountName;
        boolean showProgressDlg;
        ResultCallback resultCallback;
        String pendingValue = "";
        String[] keyPair = null;
        String otpString, sessionToken = "";

        ProgressDialogHelper activationAlertDialog;
        RsaCipher crypto;
        /**
         * Shadows the fragment field of the same name. Only the five-argument constructor sets it,
         * so only activations started from submitQrChallenge encrypt their request.
         */
        String serverPublicKey = "";

        /**
         * Both constructors run on the caller's thread, store fcmToken as the registration id, and
         * show the progress dialog at once. Each later exit path of the task is responsible for
         * dismissing that dialog.
         */
        public ActivationTask(Context context,
                              ResultCallback resultCallback, String otpCode,
                              boolean showProgressDialog) {
            this.context = context;
            this.resultCallback = resultCallback;
            this.otpString = otpCode;
            appStore = AppUtils.getInstance();
            app = MyApplication.getInstance();
            showProgressDlg = showProgressDialog;
            appStore.saveRegId(context, fcmToken);
            activationAlertDialog = new ProgressDialogHelper(context);
            activationAlertDialog.show();

        }

        public ActivationTask(Context context,
                              ResultCallback resultCallback, String otpCode,
                              boolean showProgressDialog, String publickey) {

            this.context = context;
            this.resultCallback = resultCallback;
            this.otpString = otpCode;
            appStore = AppUtils.getInstance();
            app = MyApplication.getInstance();
            showProgressDlg = showProgressDialog;
            this.serverPublicKey = publickey;
            appStore.saveRegId(context, fcmToken);

            activationAlertDialog = new ProgressDialogHelper(context);
            activationAlertDialog.show();


        }

        @Override
        protected void onPreExecute() {

        }


        @Override
        protected ArrayList<String> doInBackground(String... params) {
            // Assigns a new list to the fragment field on each run. The later steps of this task
            // read the field, not a local copy.
            activationResults = new ArrayList<String>();
            try {

                Document document;
                NodeList nodeList;

                String[] tags;

                // Generates the RSA key pair in the background. keyPair[0] later becomes the
                // stored public key and keyPair[1] goes into the request as privateKey. A first
                // entry equal to "ERROR GENERATING" marks failure, which onPostExecute checks.
                initKeyPair();
                document = appStore.parseXml(params[0]);

                nodeList = document.getElementsByTagName("data");
                // Tags are taken from the xmlData string array by position: 0 activation code, 1
                // host, 2 port, 5 secure flag, 6 to 8 domain, user and account name, and 9 to 14
                // the remaining account fields. Entries 3 and 4 are not read.
                tags = getResources().getStringArray(R.array.xmlData);
                Element element;
                // Every "data" element overwrites the same fields, so with several elements the
                // last one wins. With none, the fields keep their initial values and an
                // AccountItem is still built.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    element = (Element) nodeList.item(i);

                    activationCode = appStore.getElementText(element, tags[0]);
                    serverHost = (appStore.getElementText(element, tags[1]));
                    serverPort = (appStore.getElementText(element, tags[2]));

                    secureFlag = (appStore.getElementText(element, tags[5]));
                    try {

                        // A non-numeric flag throws inside this try and leaves protocolType at -1.
                        if (secureFlag != null) {
                            protocolType = Integer.valueOf(secureFlag);
                        }
                    } catch (Exception e) {
                        if (AppConfig.debug) {
                            e.printStackTrace();
                        }
                    }
                    // When a credential already exists, an Email tag takes precedence: its text is
                    // split at the last dot, so "team.alice" gives domain "team" and username
                    // "alice". Otherwise the domain tag is used and everything from its last
                    // underscore on is dropped, so "sales_eu" becomes "sales".
                    if (AuthDatabaseHelper.getInstance(context).getCurrentCredential() != null) {
                        String accEmail = null;
                        try {
                            accEmail = appStore.getElementText(element, "Email");
                        } catch (Exception e1) {
                            if (AppConfig.debug) {
                                e1.printStackTrace();
                            }
                        }
                        if (accEmail == null || accEmail.isEmpty()) {
                            domain = appStore.getElementText(element,
                                    tags[6]);

                            if (domain.contains("_")) {

                                int index = domain.lastIndexOf("_");

                                domain = domain.substring(0, index);
                            }
                            username = (appStore.getElementText(element,
                                    tags[7]));
                            accountName = (appStore.getElementText(element,
                                    tags[8]));
                        } else {
                            int index = accEmail.lastIndexOf(".");
                            // Without a dot the e-mail gives no domain; keep the previous values
                            if (index != -1) {
                                domain = accEmail.substring(0, index);
                                username = accEmail.substring(index + 1, accEmail.length());
                                accountName = "Examplecorp";
                            }

                        }
                    } else {
                        domain = appStore.getElementText(element,
                                tags[6]);

                        if (domain.contains("_")) {

                            int index = domain.lastIndexOf("_");

                            domain = domain.substring(0, index);
                        }
                        username = (appStore.getElementText(element,
                                tags[7]));
                        accountName = (appStore.getElementText(element,
                                tags[8]));

                    }
                    appName = (appStore.getElementText(element, tags[9]));

                    deviceName = (appStore.getElementText(element, tags[10]));
                    timeStep = (appStore.getElementText(element,
                            tags[11]));
                    seed = (appStore.getElementText(element, tags[12]));

                    appId = (appStore.getElementText(element, tags[13]));
                    ipLookupUrl = (appStore.getElementText(element, tags[14]));
                }
                // Built from the parsed fields. appStore keeps it as the shared current
                // activation, which activateToken and handleActivationResponse read back and
                // complete.
                AccountItem item = new AccountItem();
                item.setLicenseKey(activationCode);
                item.setAppIp(serverHost);
                item.setAppPort(serverPort);

                item.setSecureFlag(secureFlag);

                item.setDomainName(domain);

                item.setUsrName(username);
                item.setOrganisation(accountName);
                item.setApplication(appName);

                item.setDevice(deviceName);
                item.setC(timeStep);
                item.setSeed(seed);

                item.setAppId(appId);
                item.setPi((ipLookupUrl == null) ? ""
                        : ipLookupUrl);

                appStore.setCallbackHandler(item);
                String account = new Gson().
                        toJson(item, AccountItem.class);
                // Index 0 holds the account JSON on success and "exception" on any failure;
                // onPostExecute checks for that marker.
                activationResults.add(0, account);

            } catch (Exception e) {
                Logger.logInfo(tag, "background", e.getMessage());
                activationResults.add(0, "exception");

            }
            return activationResults;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {

            if (IpUpdater.isNetworkConnected(context)) {
                if (keyPair[0].equalsIgnoreCase("ERROR GENERATING")) {
                    keyPair = crypto.generateKeyPair();
                    Toast.makeText(
                            context,
                            "Please try again.There is some problem while connecting to server",
                            Toast.LENGTH_SHORT).show();
                    activationAlertDialog.dismiss();
                } else {
                    String regId = AppUtils.getInstance().getRegId(context);
                    if (regId.isEmpty()) {
                        AppUtils.getInstance().saveRegId(context, fcmToken);
                        Toast.makeText(
                                context,
                                "Please try again.There is some problem while connecting to server",
                                Toast.LENGTH_SHORT).show();
                        activationAlertDialog.dismiss();
                    } else if (activationResults != null && activationResults.size() > 0 && activationResults.get(0).equalsIgnoreCase("exception")) {
                        activationAlertDialog.dismiss();
                        Toast.makeText(context, "Invalid QR-Code!", Toast.LENGTH_SHORT).show();

                    } else {
                        new TimeCheckTask().execute();
                    }
                }
            } else {
                activationAlertDialog.dismiss();
                Toast.makeText(context, getString(R.string.nointernet),
                        Toast.LENGTH_SHORT).show();
            }
        }

        private void initKeyPair() {
            crypto = new RsaCipher();
            keyPair = crypto.generateKeyPair();
        }

        /**
         * Fetches the server time in the background. Any exception becomes the text "Exception",
         * so onPostExecute can treat it like a failed reply.
         */
        private class TimeCheckTask extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {
                String response;
                try {
                    response = ApiClient.getInstance().fetchServerDate(context);

                } catch (Exception e) {
                    response = "Exception";
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                try {
                    // A reply containing Exception or Bad Request counts as failure: the dialog
                    // closes and no activation happens.
                    if (response.contains("Exception") || response.contains("Bad Request")) {
                        if (activationAlertDialog != null) {
                            activationAlertDialog.dismiss();
                        }
                        Toast.makeText(context, "Unable to connect to the time server.Kindly check your network settings", Toast.LENGTH_LONG).show();

                    } else {
                        // Offset in seconds between the device clock and the server time
                        long time = System.currentTimeMillis() / 1000 - Long.parseLong(response) / 1000;
                        // Example: a device clock of 95000 ms and a server reply of "80000" give
                        // 95 - 80 = 15 seconds, which is stored before activation. Each value is
                        // truncated to whole seconds before the subtraction. A reply that is not a
                        // number throws and lands in the catch below.
                        AppUtils.setOffset(context, time);
                        activateToken();
                    }
                } catch (Exception e) {
                    if (activationAlertDialog != null) {
                        activationAlertDialog.dismiss();
                    }
                    if (AppConfig.debug) {
                        e.printStackTrace();
                    }
                    Toast.makeText(context, "Unable to connect to the time server.Kindly check your network settings", Toast.LENGTH_LONG).show();

                }
            }
        }

        /**
         * Chooses one of two paths by the license key of the stored AccountItem. Without a key,
         * the account is completed locally and stored only if another credential exists and no
         * conflicting one is found. With a key, existing accounts are checked for conflicts, the
         * host, port and key are validated, and the activation request is sent.
         */
        private void activateToken() {
            try {

                AuthDatabaseHelper dh = AuthDatabaseHelper
                        .getInstance(context);
                AccountItem currentActivation = appStore.getCallbackHandler();
                // The local path fills the fields that otherwise come from the server reply: the
                // domain as user XML, this device's id, no password or public key, and an empty
                // license key and session token.
                if (currentActivation.getLicenseKey() == null || currentActivation.getLicenseKey().isEmpty()) {
                    currentActivation.setUserXml(domain);
                    currentActivation.setDevice(app.getDeviceId(context));
                    currentActivation.setPassWd(null);
                    currentActivation.setPublicKey(null);
                    currentActivation.setAppIp(appStore.getCallbackHandler().getAppIp());
                    currentActivation.setAppPort(appStore.getCallbackHandler().getAppPort());
                    currentActivation.setLicenseKey("");
                    currentActivation.setSessionToken("");
                    currentActivation.setSecureFlagInt(protocolType);
                    currentActivation.setApplication(appStore.getCallbackHandler().getApplication());
                    // The counter is parsed from the C field, so "" gives 0 and "30" gives 30. A
                    // non-numeric value throws and reaches the outer catch.
                    currentActivation.setCounter(
                            appStore.getCallbackHandler().getC().isEmpty() ? 0 : Integer.valueOf(appStore.getCallbackHandler().getC()));
                    currentActivation.setNtpOffset(AppUtils.getOffset(context));
                    //check if current activation results into duplicate!
                    if (dh.getCurrentCredential() != null) {
                        boolean duplicate = false;
                        ArrayList<AccountItem> accounts = dh.getAllCredentials();
                        if (accounts != null) {
                            try {
                                for (int i = 0; i < accounts.size(); ++i) {
                                    AccountItem existing = accounts.get(i);
                                    // A stored account conflicts when it has the same non-empty
                                    // host and either the same user and app id, or a different
                                    // user; the same host and user with another app id is allowed.
                                    // Comparisons ignore case. A null field in a stored account
                                    // throws, and the surrounding try then ends the scan with
                                    // duplicate as it was set so far.
                                    if ((existing.getAppIp().equalsIgnoreCase(currentActivation.getAppIp())
                                            && existing.getUsrName().equalsIgnoreCase(currentActivation.getUsrName())
                                            && existing.getAppId().equalsIgnoreCase(currentActivation.getAppId())
                                            && (existing.getAppIp() != null && !existing.getAppIp().isEmpty())
                                            && existing.getAppIp().equalsIgnoreCase(currentActivation.getAppIp()))
                                            || (existing.getAppIp().equalsIgnoreCase(currentActivation.getAppIp())
                                            && (existing.getAppIp() != null && !existing.getAppIp().isEmpty())
                                            && existing.getAppIp().equalsIgnoreCase(currentActivation.getAppIp())
                                            && !existing.getUsrName().equalsIgnoreCase(currentActivation.getUsrName()))) {
                                        duplicate = true;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                if (AppConfig.debug) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Toast notifyToast;
                        if (!duplicate) {
                            // If insertCredential returns false, no message is shown.
                            if (dh.insertCredential(context, currentActivation)) {
                                app.syncAssociatedUsers(context, null);
                                notifyToast = Toast.makeText(context, getString(R.string.token_activated_successfully), Toast.LENGTH_SHORT);
                                notifyToast.show();
                            }
                        } else {
                            notifyToast = Toast.makeText(context, "QR code already existed!", Toast.LENGTH_SHORT);
                            notifyToast.show();
                        }

                    } else {
                        // Without any stored credential, the local path refuses the code.
                        Toast.makeText(context, "Not authorised to scan this code!", Toast.LENGTH_SHORT).show();
                    }

                    // The dialog is dismissed on every outcome of the local path.
                    if (activationAlertDialog != null) {
                        activationAlertDialog.dismiss();
                    }
                } else {
                    // Activate the token on the auth server
                    ArrayList<AccountItem> accounts = dh.getAllCredentials();
                    int matchIndex = -1;
                    boolean notAuthorised = false;
                    boolean licenseUsed = false;
                    if (accounts != null) {
                        for (int i = 0; i < accounts.size(); i++) {
                            AccountItem existing = accounts.get(i);
                            // Uses the same conflict rule as the local path. Within one iteration
                            // the conflict test runs first, so a stored account that both
                            // conflicts and shares the license key counts only as notAuthorised.
                            if ((existing.getAppIp().equalsIgnoreCase(currentActivation.getAppIp())
                                    && existing.getUsrName().equalsIgnoreCase(currentActivation.getUsrName())
                                    && existing.getAppId().equalsIgnoreCase(currentActivation.getAppId())
                                    && (existing.getAppIp() != null && !existing.getAppIp().isEmpty())
                                    && existing.getAppIp().equalsIgnoreCase(currentActivation.getAppIp()))
                                    || (existing.getAppIp().equalsIgnoreCase(currentActivation.getAppIp())
                                    && (existing.getAppIp() != null && !existing.getAppIp().isEmpty())
                                    && existing.getAppIp().equalsIgnoreCase(currentActivation.getAppIp())
                                    && !existing.getUsrName().equalsIgnoreCase(currentActivation.getUsrName()))) {
                                notAuthorised = true;
                                break;
                            }
                            if (existing.getLicenseKey().equalsIgnoreCase(currentActivation.getLicenseKey())
                                    && existing.getLicenseKey().equalsIgnoreCase(currentActivation.getLicenseKey())) {
                                licenseUsed = true;
                                matchIndex = i;
                                break;
                            }
                        }
                    }
                    // Both messages may show, but the method carries on. The request is skipped
                    // further down by the notAuthorised and licenseUsed test, while the key, host
                    // and port are still validated.
                    if (notAuthorised) {
                        activationAlertDialog.dismiss();
                        Toast.makeText(context, "Not authorised to scan this code!", Toast.LENGTH_SHORT).show();
                    }
                    if (licenseUsed) {
                        activationAlertDialog.dismiss();
                        if (matchIndex != -1) {
                            AccountItem existing = accounts.get(matchIndex);
                            String message = "This license is already used for user " + existing.getUsrName()
                                    + " in application " + existing.getApplication() + ".";
                            MyApplication.getInstance().showAlert(context, message);
                        }
                    }
                    JSONObject requestJson = new JSONObject();
                    // The host must be a valid domain or IP address. A failed host or port check
                    // puts a marker at index 0 and calls handleActivationResponse with empty text,
                    // which shows the matching alert and dismisses the dialog.
                    if (appStore.isValidLicenseKey(activationCode)) {
                        boolean validIp = appStore.isValidIpAddress(serverHost);
                        boolean validHost = appStore.isValidDomain(serverHost) || validIp;
                        boolean validPort = appStore.isValidPort(serverPort);
                        if (!validHost) {
                            activationResults.add(0, "inCorrectAuthIP");
                            handleActivationResponse("");
                        } else if (!validPort) {
                            activationResults.add(0, "inCorrectAuthPort");
                            handleActivationResponse("");
                        } else if (!notAuthorised && !licenseUsed) {
                            // A one-element array, so that the anonymous task can assign the
                            // response from its background method.
                            final String[] response = {""};
                            requestJson.put("imei", MyApplication.getInstance().getDeviceId(context));
                            requestJson.put("acti_code", activationCode);
                            requestJson.put("privateKey", keyPair[1]);
                            requestJson.put("device_token", fcmToken);
                            requestJson.put("mobile_type", "androidGCM");
                            requestJson.put("deviceId", MyApplication.getInstance().getDeviceId(context));
                            requestJson.put("appId", currentActivation.getAppId());
                            requestJson.put("username", currentActivation.getUsrName());
                            if (otpString != null && !otpString.isEmpty()) {
                                requestJson.put("otp", otpString);
                                requestJson.put("smsOTPFlag", true);
                            } else {
                                requestJson.put("smsOTPFlag", false);
                            }
                            // The fields go in the form body, never in the address.
                            JSONObject requestBody = requestJson;
                            String activationUrl;
                            if (protocolType == 0) {
                                activationUrl = "http://" + serverHost + ":" + serverPort
                                        + "/mfid/requestSession_activatePushTokenNew.action";
                            } else if (protocolType == 1) {
                                activationUrl = "https://" + serverHost + ":" + serverPort
                                        + "/mfid/requestSession_activatePushTokenNew.action";
                            } else {
                                activationUrl = "";
                            }
                            String payloadKey = "";
                            // When encryption is enabled and a server key came from the QR
                            // exchange, a fresh random key is RSA-encrypted as the challenge, the
                            // request JSON is AES-encrypted under the key derived from it, and the
                            // Generic endpoint replaces the New one. payloadKey keeps the derived
                            // key so the reply can be decrypted; otherwise it stays empty.
                            if (AppConfig.encryptionEnabled) {
                                if (serverPublicKey != null && !serverPublicKey.isEmpty()) {
                                    String randomKey = RandomKeyGen.generate(16, null);
                                    byte[] encKey = new RsaCipher().rsaEncrypt(randomKey, serverPublicKey);
                                    AesCipher aesCipher = new AesCipher();
                                    payloadKey = AesCipher.deriveKey(randomKey, 32);
                                    String payload = aesCipher.encrypt(requestJson.toString(), payloadKey);
                                    String challenge = Base64.encodeToString(encKey, Base64.NO_WRAP);
                                    JSONObject encryptedJson = new JSONObject();
                                    encryptedJson.put("challenge", challenge);
                                    encryptedJson.put("payload", payload);
                                    requestBody = encryptedJson;
                                    if (protocolType == 0) {
                                        activationUrl = "http://" + serverHost + ":" + serverPort
                                                + "/mfid/requestSession_activatePushTokenGeneric.action";
                                    } else if (protocolType == 1) {
                                        activationUrl = "https://" + serverHost + ":" + serverPort
                                                + "/mfid/requestSession_activatePushTokenGeneric.action";
                                    }
                                }
                            }
                            final String requestUrl = activationUrl;
                            final JSONObject requestFields = requestBody;
                            final String responseKey = payloadKey;
                            // The network call runs in its own AsyncTask because activateToken is
                            // reached from TimeCheckTask's onPostExecute on the main thread.
                            new AsyncTask<String, Void, String>() {
                                @Override
                                protected String doInBackground(String... params) {
                                    // protocolType 1 uses ApiClient.post; every other value uses
                                    // postForm.
                                    if (protocolType == 1) {
                                        response[0] = ApiClient.getInstance().post(context, requestUrl, requestFields);
                                    } else {
                                        response[0] = ApiClient.getInstance().postForm(context, requestUrl, requestFields);
                                    }
                                    // A reply of one character or less is returned undecoded and
                                    // is not recorded. A longer one passes through ResponseDecoder
                                    // and is inserted at index 1, behind the account JSON at index
                                    // 0.
                                    if (response[0] != null && response[0].length() > 1) {
                                        response[0] = ResponseDecoder.decode(response[0]);
                                        activationResults.add(1, response[0]);
                                    }
                                    return response[0];
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                    try {
                                        // A decryption failure is only printed, and the
                                        // undecrypted reply goes on to handleActivationResponse,
                                        // where JSON parsing decides the outcome.
                                        if (AppConfig.encryptionEnabled) {
                                            if (serverPublicKey != null && !serverPublicKey.isEmpty()) {
                                                result = new AesCipher().decrypt(result, responseKey);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    handleActivationResponse(result);
                                }
                            }.execute();
                        }
                    } else {
                        // An invalid license key appends its marker instead of setting index 0,
                        // and handleActivationResponse is not called; the dialog is closed and a
                        // retry toast is shown here.
                        activationResults.add("inCorrectLicKey");
                        activationAlertDialog.dismiss();
                        Toast.makeText(
                                context,
                                "Please try again.There is some problem while connecting to server",
                                Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
                if (AppConfig.debug) {
                    e.printStackTrace();
                }
                activationAlertDialog.dismiss();
                Toast.makeText(
                        context,
                        "Please try again.There is some problem while connecting to server",
                        Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Index 0 of activationResults selects the outcome. The markers inCorrectAuthIP,
         * inCorrectAuthPort, inCorrectLicKey and exception show the matching alert. Otherwise
         * resultText is read as the server's JSON reply with User, Password, Status and Device
         * fields, and a Status containing Success completes and stores the AccountItem.
         */
        private void handleActivationResponse(String resultText) {
            try {

                if (activationResults.get(0).equalsIgnoreCase(
                        "inCorrectAuthIP")
                        || activationResults.get(0).equalsIgnoreCase(
                        "inCorrectAuthPort")
                        || activationResults.get(0).equalsIgnoreCase(
                        "inCorrectLicKey") || activationResults.get(0).equalsIgnoreCase("exception")) {
                    if (activationResults.get(0).equalsIgnoreCase(
                            "inCorrectAuthIP")
                            || activationResults.get(0).equalsIgnoreCase("inCorrectXmppIP")) {

                        appStore.showAlert(this.context, context
                                .getResources().getString(R.string.errorDomain));

                    } else if (activationResults.get(0).equalsIgnoreCase(
                            "inCorrectAuthPort") || activationResults.get(0).equalsIgnoreCase("inCorrectXmppPort")) {

                        appStore.showAlert(this.context, context
                                .getResources().getString(R.string.errorPort));
                    } else if (activationResults.get(0).equalsIgnoreCase(
                            "inCorrectLicKey")) {

                        appStore.showAlert(this.context, context
                                .getResources().getString(R.string.error));
                    } else {
                        appStore.showAlert(this.context, context
                                .getResources().getString(R.string.inValideQR));
                    }
                    activationAlertDialog.dismiss();
                } else {
                    Log.e(tag, "" + activationResults.get(0));

                    // If handleRegistrationResult returns false, processing ends with the dialog
                    // closed.
                    if (!app.handleRegistrationResult(context, resultText)) {
                        if (activationAlertDialog != null) {
                            activationAlertDialog.dismiss();
                        }
                        return;
                    }

                    String mail = null;
                    String password = null;
                    String status = null;
                    JSONObject jobj;

                    jobj = new JSONObject(resultText);
                    // getString throws JSONException for a missing key, and an empty or non-JSON
                    // reply already fails in the constructor. Both reach the JSONException
                    // handler, which shows a retry toast.
                    mail = jobj.getString("User").trim();
                    password = jobj.getString("Password").trim();
                    status = jobj.getString("Status").trim();
                    String deviceId = jobj.getString("Device").trim();
                    if (status.contains("Success")) {


                        try {
                            // Completes the AccountItem stored by doInBackground with the server's
                            // user, device and password and with the public half of this task's
                            // key pair. The counter follows the same rule as on the local path.
                            AccountItem currentActivation = appStore.getCallbackHandler();
                            currentActivation.setUserXml(mail);
                            currentActivation.setDevice(deviceId);
                            currentActivation.setPassWd(password);
                            currentActivation.setPublicKey(keyPair[0]);
                            currentActivation.setAppIp(appStore.getCallbackHandler().getAppIp());
                            currentActivation.setAppPort(appStore.getCallbackHandler().getAppPort());
                            currentActivation.setLicenseKey("");
                            currentActivation.setSessionToken("");
                            currentActivation.setSecureFlagInt(protocolType);
                            currentActivation.setApplication(appStore.getCallbackHandler().getApplication());
                            currentActivation.setCounter(
                                    appStore.getCallbackHandler().getC().isEmpty() ? 0 : Integer.valueOf(appStore.getCallbackHandler().getC()));
                            currentActivation.setNtpOffset(AppUtils.getOffset(context));


                            AuthDatabaseHelper dh = AuthDatabaseHelper
                                    .getInstance(context);


                            if (dh.insertCredential(context, currentActivation)) {
                                Toast.makeText(context, getString(R.string.token_activated_successfully), Toast.LENGTH_SHORT).show();
                                app.syncAssociatedUsers(context, null);
                                ArrayList<AccountItem> credentials = dh.getAllCredentials();
                                // After a successful insert, multiTokenEnabled is cleared when
                                // there is exactly one account, and with two or more the activity
                                // goes back. IpUpdater then runs a check, the dialog closes and
                                // the listener gets notifyScreen, whether or not the insert
                                // succeeded.
                                if (credentials.size() == 1) {
                                    AppConfig.multiTokenEnabled = false;
                                } else if (credentials.size() >= 2) {
                                    getActivity().onBackPressed();
                                }
                            }
                            new IpUpdater(getActivity().getApplicationContext()).runCheck(null);
                            if (activationAlertDialog != null) {
                                activationAlertDialog.dismiss();
                            }

                            if (listener != null) {
                                listener.onAction(callbackTarget, "notifyScreen");
                            }
                        } catch (Exception ignored) {
                            Logger.logInfo(tag, "inside encryption test Exception", ignored.toString());
                            Toast.makeText(
                                    context,
                                    "Please try again.There is some problem while connecting to server",
                                    Toast.LENGTH_SHORT).show();
                            activationAlertDialog.dismiss();
                        }
                    } else {
                        // Any status without Success is shown as a toast, and nothing is stored.
                        try {
                            Toast.makeText(context, status, Toast.LENGTH_LONG)
                                    .show();
                        } catch (Exception ex) {
                            if (AppConfig.debug) {
                                ex.printStackTrace();
                            }
                        }
                        activationAlertDialog.dismiss();
                    }

                }

            } catch (JSONException e) {
                try {
                    if (AppConfig.debug) {
                        e.printStackTrace();
                    }
                    Toast.makeText(context,
                            "Please try again.There is some problem while connecting to server",
                            Toast.LENGTH_SHORT).show();
                    activationAlertDialog.dismiss();
                } catch (Exception ex) {
                    Toast.makeText(
                            context,
                            "Please try again.There is some problem while connecting to server.",
                            Toast.LENGTH_SHORT).show();
                    activationAlertDialog.dismiss();
                }
            } catch (Exception e) {
                Toast.makeText(
                        context,
                        "Please try again.There is some problem while connecting to server.",
                        Toast.LENGTH_SHORT).show();
                activationAlertDialog.dismiss();
            }
        }

    }
}

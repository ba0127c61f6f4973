/*
 * Drives a settings screen: onCreateView inflates the layout, and initViews binds its rows, sets
 * icons, labels and row visibility from stored preferences, and routes row clicks to onClick.
 * Clicks start the camera, a PIN screen, the host activity's scanner authentication or a
 * background server-time fetch. Their outcomes come back through onActivityResult,
 * onRequestPermissionsResult or ClockSyncTask.onPostExecute. State lives mostly in the
 * SharedPreferences files "My_Pref" and "sp", in flags read through MyApplication, and in static
 * fields that record which scanner path was started. initViews must run before the handlers
 * because it sets the context field they all use.
 */
package app.license;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.activity.SetPin;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import app.renmevel.AppConfig;
import app.renmevel.AppUtils;
import app.renmevel.CameraPermission2;
import app.renmevel.IpUpdater;
import app.network.ApiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import static android.app.Activity.RESULT_OK;

/**
 * Acts as the click listener for the settings rows wired in initViews; rows with other behaviour
 * get anonymous listeners there instead.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {
    private String tag = SettingsFragment.class.getSimpleName();
    ImageView userBgImage, userIcon, morphoIcon, muteIcon;
    TextView takePicText, muteText, defaultMailText, pinText, clockSyncText, fingerProtectText, morphoText;
    LinearLayout takePicLayout, muteLayout, defaultMailLayout, otpLayout, pinLayout, aboutLayout, fingerProtectLayout, morphoLayout;
    /**
     * Set from getActivity() in initViews, so it is null until onCreateView has run; every handler
     * and preference read goes through it.
     */
    Context context;
    View rootView;
    /**
     * Created in ClockSyncTask.onPreExecute and nulled once dismissed, so it holds a dialog only
     * while a clock sync is running.
     */
    ProgressDialog progressDialog;
    Object hostFragment;
    /**
     * Public static, so these values are shared by every instance and readable anywhere in the
     * process; each scanner path sets them just before startAuthentication().
     */
    public static int pendingNavigationCode;
    public static boolean pendingNavigation, fingerSetupInProgress;

    /**
     * File Uri of the capture target, written by launchCamera and read when result 1888 returns;
     * being static, it is kept across instances of this fragment within the process.
     */
    static Uri cameraImageUri;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 1888 && resultCode == RESULT_OK) {
                // cameraImageUri is a file Uri, so getPath() gives the filesystem path of
                // profile.jpg, the file the camera was told to write.
                if (cameraImageUri.getPath() == null) {
                    Toast.makeText(context, "Something went wrong uri", Toast.LENGTH_SHORT).show();
                    return;
                }
                File f = new File(cameraImageUri.getPath());
                // rotateAndCompressImage returns a replacement File or null, and null stops the
                // flow with a toast.
                f = MyApplication.getInstance().rotateAndCompressImage(f.getAbsolutePath(), f);
                if (f == null) {
                    Toast.makeText(context, "Something went wrong rot", Toast.LENGTH_SHORT).show();
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (bitmap == null) {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The bitmap is re-encoded as JPEG at quality 100 and decoded again, so the circle
                // crop works on a separate bitmap from the one saved as background.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] b = baos.toByteArray();
                if (b != null) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
                    // The sizes passed to cropToCircle are the stored width and height minus 10
                    // each; when neither is stored, both default to 250, giving 240 by 240.
                    Bitmap cropped = AppUtils.cropToCircle(bmp, context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getInt("width", 250) - 10, context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getInt("height", 250) - 10);
                    try {
                        // The profile gets the cropped circle and the background gets the
                        // uncropped bitmap; if saving throws, refreshUserIcon still runs and shows
                        // whatever hasProfileImage finds.
                        AppUtils.saveProfileImage(context, cropped);
                        AppUtils.saveBackgroundImage(context, bitmap);

                    } catch (IOException e) {
                        if (AppConfig.debug) e.printStackTrace();
                    }
                    refreshUserIcon();
                }
            } else {
                // Reached for every result that is not a successful 1888, including the other
                // request codes handled below, so this log line alone does not mean the user
                // cancelled.
                Log.i(tag, "oncancel");
            }

            // A successful return from SetPin opened with SET_PIN_KEY false (the pin row when a
            // PIN is stored) clears the stored PIN flag and turns off both scanner options in
            // "sp".
            if (resultCode == RESULT_OK && requestCode == 20) {
                MyApplication.getInstance().showAlert(context, "Pin removed successfully!");
                MyApplication.getInstance().putBooleanPref(SetPin.SET_PIN_KEY, false, context);
                context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.show_scanner_btn_option), false).commit();
                context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean(getString(R.string.show_scanner_popup), false).commit();
            }

            // Result of the PIN check started from the finger-protect row when the scanner option
            // is on and a PIN is stored.
            if (resultCode == RESULT_OK && requestCode == 21) {
                if (context instanceof NotifyScreen) {
                    // The code and flags are set before startAuthentication() so they are already in
                    // place for anything it triggers. fingerSetupInProgress is true only while it
                    // runs, but pendingNavigation stays true afterwards. Each scanner path uses
                    // its own code: 55 pin row, 56 after the PIN check, 57 and 58 from the
                    // finger-protect row.
                    pendingNavigationCode = 56;

                    fingerSetupInProgress = true;
                    pendingNavigation = true;
                    ((NotifyScreen) context).getScannerHelper().startAuthentication();
                    fingerSetupInProgress = false;
                }
            }

            if (resultCode == RESULT_OK && requestCode == 23) {
                updateFingerProtectText();
            }
            // Result 28 comes from the pin row's set-PIN branch; only an alert is shown, and this
            // method writes no preference for it.
            if (resultCode == RESULT_OK && requestCode == 28) {
                MyApplication.getInstance().showAlert(context, "Pin set successfully");
            }
        } catch (Exception e) {
            if (AppConfig.debug) e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Must stay paired with the unregister in onDestroy; both calls reach the same
        // application-wide LocalBroadcastManager through getActivity().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("custom-event-name"));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The font is applied to the setting_layout subtree first, then initViews binds and
        // configures the rows on that styled view.
        rootView = inflater.inflate(R.layout.mylayout, container, false);
        MyApplication.getInstance().applyFontRecursively(getActivity(), rootView.findViewById(R.id.setting_layout));
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.takePicLayout:
                // CameraPermission2 is given request code 111; when checkAndRequest returns true
                // the camera starts at once, otherwise nothing more happens in this branch.
                CameraPermission2 permission = new CameraPermission2(context, getActivity(), 111, this);
                if (permission.checkAndRequest())
                    launchCamera();
                break;
            case R.id.muteLayout:
                // Toggles "vibrate" in "My_Pref". When it is off, the phone vibrates for 1000 ms
                // as a sample, the flag is set true and the vibrate icon is shown; when it is on,
                // the flag is set false and the no-vibrate icon is shown. initViews reads the same
                // key to pick the starting icon.
                if (!context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE)
                        .getBoolean("vibrate", false)) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(1000);
                    SharedPreferences.Editor editor = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE)
                            .edit();
                    editor.putBoolean("vibrate", true);
                    editor.commit();
                    muteIcon.setImageResource(R.drawable.ic_vibrate_gray);

                } else {
                    SharedPreferences.Editor editor = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE)
                            .edit();
                    editor.putBoolean("vibrate", false);
                    editor.commit();
                    muteIcon.setImageResource(R.drawable.ic_novibrate_gray);

                }
                break;
            case R.id.otpLayout:
                // The server time is fetched only when a network connection exists; otherwise a
                // no-internet toast is shown and no task starts.
                if (IpUpdater.isNetworkConnected(context)) {
                    new ClockSyncTask().execute();
                } else {
                    Toast.makeText(context, getString(R.string.nointernet), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_select_defaultmail:
                if (context instanceof NotifyScreen) {
                    ((NotifyScreen) context).pullNotifications();
                }
                break;
            case R.id.ll_pin:

                // Chooses on two stored flags. Scanner option off: open SetPin in set mode (result
                // 28). Scanner on with a PIN stored: open SetPin with SET_PIN_KEY false (result
                // 20, which removes the PIN). Scanner on without a PIN: start scanner
                // authentication with code 55.
                if (!MyApplication.getInstance().getBooleanPref(getString(R.string.show_scanner_popup), context)) {
                    Intent intent = new Intent(getContext(), SetPin.class);
                    intent.putExtra(SetPin.SET_PIN_KEY, true);
                    startActivityForResult(intent, 28);
                } else if (MyApplication.getInstance().getBooleanPref(SetPin.SET_PIN_KEY, context)) {
                    Intent intent = new Intent(getContext(), SetPin.class);
                    intent.putExtra(SetPin.SET_PIN_KEY, false);
                    startActivityForResult(intent, 20);
                } else {
                    if (getActivity() instanceof NotifyScreen) {
                        pendingNavigationCode = 55;

                        fingerSetupInProgress = true;
                        pendingNavigation = true;
                        ((NotifyScreen) getActivity()).getScannerHelper().startAuthentication();
                        fingerSetupInProgress = false;
                    }
                }
                break;
            case R.id.fingerProtectLayout:
                // Uses the same flags as the pin row with different actions. Scanner option off:
                // authenticate with code 57. Scanner on with a PIN: check the PIN through SetPin
                // first, and result 21 then authenticates with code 56. Scanner on without a PIN:
                // authenticate with code 58.
                if (!MyApplication.getInstance().getBooleanPref(getString(R.string.show_scanner_popup), context)) {
                    if (getActivity() instanceof NotifyScreen) {
                        pendingNavigationCode = 57;

                        fingerSetupInProgress = true;
                        pendingNavigation = true;
                        ((NotifyScreen) getActivity()).getScannerHelper().startAuthentication();
                        fingerSetupInProgress = false;
                    }
                } else if (MyApplication.getInstance().getBooleanPref(SetPin.SET_PIN_KEY, context)) {
                    if (getActivity() instanceof NotifyScreen) {
                        Intent intent = new Intent(context, SetPin.class);
                        // If a SetPin instance is already in the task, CLEAR_TOP with SINGLE_TOP
                        // closes the activities above it and reuses it instead of stacking a
                        // second one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra(SetPin.SET_PIN_KEY, false);
                        startActivityForResult(intent, 21);
                    }
                } else {
                    pendingNavigationCode = 58;

                    fingerSetupInProgress = true;
                    pendingNavigation = true;
                    ((NotifyScreen) getActivity()).getScannerHelper().startAuthentication();
                    fingerSetupInProgress = false;
                }
                break;

        }
    }

    /**
     * Any "custom-event-name" local broadcast re-reads the scanner flag into the finger-protect
     * label; the contents of the intent are ignored.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateFingerProtectText();
        }
    };

    /**
     * The label names the action a click would take: "Turn off" while the scanner option is on,
     * "Turn on" otherwise. It is called from initViews, from the receiver and for result 23.
     */
    public void updateFingerProtectText() {
        if (MyApplication.getInstance().getBooleanPref(getString(R.string.show_scanner_popup), context))
            fingerProtectText.setText("Turn off Finger Protect");
        else
            fingerProtectText.setText("Turn on Finger Protect");
    }

    /**
     * Sets context first, which every other method uses. Where a row's visibility is set more than
     * once, the later call wins, so defaultMailLayout and pinLayout end up GONE.
     */
    void initViews(View rootView) {
        context = getActivity();
        hostFragment = this;
        ImageView historyImg = rootView.findViewById(R.id.nav);
        // The nav image is hidden here, so its listener can only fire if something makes the image
        // visible again.
        historyImg.setVisibility(View.GONE);
        historyImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (context instanceof NotifyScreen) {
                    ((NotifyScreen) context).getSession();
                    throw null;
                }
            }
        });


        if (getActivity() instanceof NotifyScreen) {
            final NotifyScreen notifyScreen = (NotifyScreen) getActivity();
            // The host's floating button becomes a back arrow that restarts the host's own launch
            // intent with CLEAR_TOP and SINGLE_TOP, which closes whatever is above the existing
            // instance instead of creating a new one.
            notifyScreen.getFloatingButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = getActivity().getIntent();
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                }
            });
            notifyScreen.getFloatingButton().setImageResource(R.drawable.ic_arrow_back_black_24dp);
            // Calling hide() then show() leaves the button visible; onResume repeats the same
            // three calls so the arrow is restored each time the fragment returns.
            notifyScreen.getFloatingButton().hide();
            notifyScreen.getFloatingButton().show();

        }
        userBgImage = rootView.findViewById(R.id.userBgImg);
        userIcon = rootView.findViewById(R.id.usrIconImg);
        takePicText = rootView.findViewById(R.id.takePic);

        muteIcon = rootView.findViewById(R.id.muteImg);
        muteText = rootView.findViewById(R.id.muteTxt);
        takePicLayout = rootView.findViewById(R.id.takePicLayout);
        muteLayout = rootView.findViewById(R.id.muteLayout);
        otpLayout = rootView.findViewById(R.id.otpLayout);
        defaultMailText = rootView.findViewById(R.id.tv_defaultmail);
        clockSyncText = rootView.findViewById(R.id.clockSync);
        fingerProtectLayout = rootView.findViewById(R.id.fingerProtectLayout);
        fingerProtectText = rootView.findViewById(R.id.fingerProtect);
        fingerProtectLayout.setOnClickListener(this);
        defaultMailLayout = rootView.findViewById(R.id.ll_select_defaultmail);

        // Set VISIBLE here but hidden again a few lines below, so the row's final state is GONE.
        defaultMailLayout.setVisibility(View.VISIBLE);
        pinLayout = rootView.findViewById(R.id.ll_pin);
        pinText = rootView.findViewById(R.id.tv_pin);

        pinLayout.setOnClickListener(this);
        pinLayout.setVisibility(View.GONE);
        defaultMailLayout.setVisibility(View.GONE);

        aboutLayout = rootView.findViewById(R.id.ll_about);
        // The about row replaces the contents of the host's frameLayout with a new AboutUsFragment
        // and makes the frame visible; the transaction is not added to the back stack.
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof NotifyScreen) {
                    NotifyScreen notifyScreen = (NotifyScreen) getActivity();
                    notifyScreen.frameLayout.setVisibility(View.VISIBLE);
                    AboutUsFragment aboutUsFragment = new AboutUsFragment();
                    notifyScreen.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, aboutUsFragment).commit();
                }
            }
        });


        morphoLayout = rootView.findViewById(R.id.ll_register_morpho);
        morphoLayout.setVisibility(View.GONE);
        morphoIcon = rootView.findViewById(R.id.img_register_morpho);
        morphoText = rootView.findViewById(R.id.tv_register_morpho);
        morphoLayout.setOnClickListener(this);


        updateFingerProtectText();

        // A true "otpVisible" argument hides the clock-sync row; missing arguments or a false
        // value leave the row shown.
        if (getArguments() != null) {
            boolean otpVisible = getArguments().getBoolean("otpVisible");
            if (otpVisible) {
                otpLayout.setVisibility(View.GONE);
            }
        }

        takePicLayout.setOnClickListener(this);
        muteLayout.setOnClickListener(this);
        otpLayout.setOnClickListener(this);
        defaultMailLayout.setOnClickListener(this);
        pinLayout.setOnClickListener(this);

        if (!context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE)
                .getBoolean("vibrate", false)) {
            muteIcon.setImageResource(R.drawable.ic_novibrate_gray);
        } else {
            muteIcon.setImageResource(R.drawable.ic_vibrate_gray);
        }
        // For NotifyScreen hosts, the finger-protect row becomes INVISIBLE, keeping its space,
        // below API 23 (M), when no fingerprint hardware is detected, or when the fingerprint
        // service throws. onResume later reapplies visibility with its own rules and overrides
        // this.
        if (getActivity() instanceof NotifyScreen) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                    if (!fingerprintManager.isHardwareDetected()) {
                        fingerProtectLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception e) {
                    fingerProtectLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                fingerProtectLayout.setVisibility(View.INVISIBLE);
            }
        }
        refreshUserIcon();
    }

    /**
     * Shows the saved profile image when AppUtils reports one and the bundled usericon drawable
     * otherwise; it also runs after a new photo is saved.
     */
    public void refreshUserIcon() {
        if (AppUtils.hasProfileImage(context)) {
            userIcon.setImageBitmap(AppUtils.loadProfileImage(context));
        } else {
            userIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.usericon));
        }
    }

    /**
     * Measures how far the device clock is from the server and stores the difference. The dialog
     * opens on the UI thread, the fetch runs in the background, and onPostExecute parses the
     * result and calls AppUtils.setOffset.
     */
    private class ClockSyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Please wait...");
            progressDialog.setMessage("loading...");
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Any failure in fetchServerDate leaves the marker "Exception", which onPostExecute's
            // filter rejects in the same way as an error reply.
            String serverDate = "Exception";
            try {
                serverDate = ApiClient.getInstance().fetchServerDate(context);
            } catch (Exception e) {
            }
            return serverDate;
        }

        @Override
        protected void onPostExecute(String serverDate) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            try {
                Toast toast = null;
                // A reply is parsed as milliseconds only if it contains none of the known error
                // texts and is not empty; a non-numeric reply makes parseLong throw, which is
                // caught below, so no toast appears.
                if (!serverDate.contains("Exception") && !serverDate.contains("Bad Request") && !serverDate.contains("Failed to connect") && !serverDate.isEmpty()) {
                    // Both clocks are cut to whole seconds before subtracting, so the offset is
                    // device minus server in seconds. For example, a device time of 10,500 ms and
                    // a server reply of "4200" give 10 - 4 = 6, and a device behind the server
                    // gives a negative value.
                    long clockSkew = System.currentTimeMillis() / 1000 - Long.parseLong(serverDate) / 1000;
                    AppUtils.setOffset(context, clockSkew);
                    toast = Toast.makeText(context, "Clock Synced Successfully", Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(context, "Unable to connect to the time server.Kindly check your network settings", Toast.LENGTH_LONG);
                }
                toast.show();
            } catch (Exception e) {
                if (AppConfig.debug) e.printStackTrace();
            }
        }
    }


    /**
     * Builds a capture intent that targets profile.jpg at the external storage root and creates
     * that directory if it is absent; any exception from FileProvider or startActivityForResult is
     * swallowed, so the click then shows nothing.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        try {
            File mediaFile = new File(imageStorageDir, "profile.jpg");
            // The file name is fixed, so each capture overwrites the previous profile.jpg. The Uri
            // is kept for onActivityResult to read; the camera gets a content Uri of the same file,
            // since from Android 7 a file Uri may not leave the app.
            cameraImageUri = Uri.fromFile(mediaFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "com.ril.rilpass.fileprovider", mediaFile));
            // Request code 1888 ties this capture to the image block in onActivityResult.
            startActivityForResult(intent, 1888);
        } catch (Exception e) {
            if (AppConfig.debug) e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                if (grantResults.length > 0) {
                    boolean allowed = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                        }
                    }
                    if (allowed) {
                        launchCamera();
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int currentApiVersion = Build.VERSION.SDK_INT;
        morphoLayout.setVisibility(View.GONE);
        if (currentApiVersion < Build.VERSION_CODES.M) {
            if (MyApplication.getInstance().getBooleanPref("REGISTER_MORPHO_SCANNER", getActivity())) {
                fingerProtectLayout.setVisibility(View.VISIBLE);
            } else {
                fingerProtectLayout.setVisibility(View.GONE);
            }
        } else {
            try {
                FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
                if (!fingerprintManager.isHardwareDetected() && !MyApplication.getInstance().getBooleanPref("REGISTER_MORPHO_SCANNER", getActivity())) {
                    fingerProtectLayout.setVisibility(View.GONE);
                } else {
                    fingerProtectLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                fingerProtectLayout.setVisibility(View.GONE);
            }
        }
        // The morpho label shows the de-register text while REGISTER_MORPHO_SCANNER is set and
        // AppConfig.registerSensorText otherwise, even though the row itself stays hidden.
        if (MyApplication.getInstance().getBooleanPref("REGISTER_MORPHO_SCANNER", getActivity()))
            morphoText.setText("De-Register External Sensor");
        else
            morphoText.setText(AppConfig.registerSensorText);

        morphoIcon.setImageResource(R.drawable.ic_fp_40px);

        if (getActivity() instanceof NotifyScreen) {
            final NotifyScreen notifyScreen = (NotifyScreen) getActivity();
            notifyScreen.getFloatingButton().setImageResource(R.drawable.ic_arrow_back_black_24dp);
            notifyScreen.getFloatingButton().hide();
            notifyScreen.getFloatingButton().show();
        }
    }
}

/*
 * Checks read access to external storage and, when it is missing, requests camera plus image read
 * access from the activity. The request goes out directly or after an explanation dialog. From API
 * 33 it asks for READ_MEDIA_IMAGES, and from 23 to 32 for READ_EXTERNAL_STORAGE. checkAndRequest
 * returns true only when READ_EXTERNAL_STORAGE is already granted. A request's outcome arrives
 * later in the activity's result callback for code 101. As in the camera class, mode is static and
 * only picks the dialog text.
 */
package app.renmevel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ril.rilpass.R;

public class MediaPermission {
    Context context;
    Fragment fragment;
    Activity activity;
    /**
     * Shared by all instances; 121 selects the QR wording, and anything else selects the upload
     * wording.
     */
    public static int mode = -1;

    public MediaPermission(Context context, Activity activity, int mode, Fragment fragment) {
        this.context = context;
        this.activity = activity;
        MediaPermission.mode = mode;
        this.fragment = fragment;
    }

    private void requestPermissions() {
        // Activity.requestPermissions needs API 23, so below that level this method sends no
        // request.
        int opos = Build.VERSION.SDK_INT;
        if (opos >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
            activity.requestPermissions(permissions, 101);
        } else if (opos >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
            activity.requestPermissions(permissions, 101);
        }
    }

    public boolean checkAndRequest() {
        // Only READ_EXTERNAL_STORAGE is checked here, whatever the API level, while the
        // permissions requested depend on it.
        if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == 0)) {
            // When either ActivityCompat.shouldShowRequestPermissionRationale call is true, the request waits for OK in the dialog; CANCEL
            // sends nothing.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES)) {
                requestPermissions();
            } else {
                String message = mode == 121 ? "To scan qr code successfully you need to allow these permissions." +
                        "Please allow these permission." : "To upload picture successfully you need to allow these permissions." +
                        "Please allow these permission.";
                new AlertDialog.Builder(context, R.style.Dialog_MyTheme)
                        .setCancelable(true)
                        .setTitle("Alert")
                        .setMessage(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestPermissions();
                            }
                        })
                        .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            }
            // false means the permission was absent at call time; any grant is reported later
            // through the activity.
            return false;
        } else {
            return true;
        }
    }

}

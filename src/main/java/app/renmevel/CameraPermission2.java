/*
 * Checks for camera and external-storage write permission and asks for them through the supplied
 * fragment when either is missing. checkAndRequest returns true only when both are already
 * granted. Otherwise it either requests directly or first shows an explanation dialog, and returns
 * false in both cases. The caller learns the outcome later from the fragment's permission result
 * for request code 101. The mode passed to the constructor is kept in a static field shared by
 * every instance and only picks the dialog wording.
 */
package app.renmevel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ril.rilpass.R;

public class CameraPermission2 {
    Context context;
    Fragment fragment;
    Activity activity;
    /**
     * Static, so each new instance overwrites the value seen by all others; 121 selects the
     * QR-scanning message, and any other value selects the picture-upload one.
     */
    public static int mode = -1;

    public CameraPermission2(Context context, Activity activity, int mode, Fragment fragment) {
        this.context = context;
        this.activity = activity;
        CameraPermission2.mode = mode;
        this.fragment = fragment;
    }

    private void requestPermissions() {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both permissions go in one request, and 101 is the request code the fragment's result
        // callback receives.
        fragment.requestPermissions(permissions, 101);
    }

    public boolean checkAndRequest() {
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when either permission is
        // not granted, as checked against the activity.
        if (!(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == 0 && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0)) {
            // When either ActivityCompat.shouldShowRequestPermissionRationale call is true, the dialog comes first and the request is sent
            // only on OK; CANCEL sends nothing.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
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
            // false means only that the permissions were not held at call time, not that the user
            // refused them.
            return false;
        } else {
            return true;
        }
    }

}

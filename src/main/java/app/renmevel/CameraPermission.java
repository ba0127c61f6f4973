/*
 * Checks the camera permission and, when it is missing, requests it from the activity with request
 * code 101. When the system says a rationale is due, an explanation dialog is shown first.
 * requestType is static, so the latest constructor call sets the dialog text for all instances.
 * The outcome of the request arrives later through the activity's permission-result callback.
 */
package app.renmevel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ril.rilpass.R;

public class CameraPermission {

    Activity activity;
    Context context;
    Fragment fragment;
    /**
     * Any value other than 121 selects the picture-upload text.
     */
    public static int requestType = -1;

    public CameraPermission(Context context, Activity activity, int requestType, Fragment fragment) {
        this.context = context;
        this.activity = activity;
        this.requestType = requestType;
        this.fragment = fragment;
    }

    private void requestCameraPermission() {
        // Below API 23 nothing is requested, because permissions are granted at install there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            activity.requestPermissions(
                    new String[]{Manifest.permission.CAMERA}
                    , 101);
        }
    }

    /**
     * True only when the permission is already granted; otherwise it starts the dialog or the
     * request and returns false at once.
     */
    public boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                String message = "";
                // 121 is the request type for QR code scanning
                if (requestType == 121)
                    message = "To scan qr code successfully you need to allow this permission" + "s" + "." + "Please allow this permission" + ".";
                else
                    message = "To upload picture successfully you need to allow this permission" + "s" + "." + "Please allow this permission" + ".";

                // The dialog is built on context, while the permission calls use activity.
                new AlertDialog.Builder(context, R.style.Dialog_MyTheme).setCancelable(true).setTitle("Alert").setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();
                        // OK dismisses and then requests; CANCEL only dismisses, so no request is
                        // made.
                        requestCameraPermission();
                    }
                }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();
                    }
                }).create().show();

            } else {

                // No explanation needed, we can request the permission.
                requestCameraPermission();

            }
            return false;
        } else {
            return true;
        }
    }
}

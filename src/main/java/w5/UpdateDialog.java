package w5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells that a newer version is in the store and opens its store page.
 */
public class UpdateDialog extends AlertDialog {

    public UpdateDialog(final Activity activity, String version) {
        super(activity);
        setTitle("Update available");
        setMessage("Version " + version + " is available. Please update the app.");
        // The click sends an ACTION_VIEW intent through the activity passed to the constructor, so
        // that activity has to still be usable when the user taps.
        setButton(BUTTON_POSITIVE, "UPDATE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        });
        // With a null listener the button only closes the dialog. The cast picks the listener
        // overload of setButton, because a bare null would also match the Message overload.
        setButton(BUTTON_NEGATIVE, "LATER", (OnClickListener) null);
    }
}

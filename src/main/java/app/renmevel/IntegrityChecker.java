/*
 * Updates the device's security provider through Google Play services and reports whether that
 * worked, returning false instead of throwing when Play services is missing or needs repair.
 */
package app.renmevel;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

public class IntegrityChecker {

    Context context;

    public IntegrityChecker(Context context) {
        this.context = context;
    }

    public boolean tryInit() {

        try {
            // Synchronous; it returns normally once the provider is current.
            ProviderInstaller.installIfNeeded(this.context);
            return true;
        } catch (GooglePlayServicesRepairableException e) {
            return false;
        } catch (GooglePlayServicesNotAvailableException e) {
            return false;
        }
    }
}

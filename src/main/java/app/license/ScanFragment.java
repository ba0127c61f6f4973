/*
 * Fragment holding the static scannerPending flag, which OtpFragment.openScanner sets to true.
 */
package app.license;

import android.view.View;

import androidx.fragment.app.Fragment;

public class ScanFragment extends Fragment implements View.OnClickListener {

    public static boolean scannerPending;



    @Override
    public void onClick(View v) {

    }
}

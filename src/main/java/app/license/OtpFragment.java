/*
 * Shows the stored OTP accounts in a list that redraws once a second, or first starts scanner
 * authentication when a stored scanner-popup preference and AppConfig.showScanner are both set.
 * onResume calls checkScannerAndLoad, which either shows the lock state (which calls openScanner)
 * or calls loadOtps. loadOtps clears AppConfig.showScanner, binds an AccountAdapter over all
 * credentials from AuthDatabaseHelper and starts a Handler loop that onPause stops. A local
 * "OTPFILTER" broadcast, registered in onAttach and unregistered in onDestroy, reloads the list,
 * opens the scanner, or restarts MainActivity when no credentials remain. With a NotifyScreen
 * host, onCreateView also routes the floating button to SettingsFragment and the add-account
 * button to LicenseFragment.
 */
package app.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.AccountAdapter;
import app.renmevel.AppConfig;
import auth.store.AuthDatabaseHelper;
import com.galsavo.authshield.activity.MainActivity;
import com.galsavo.authshield.activity.NotifyScreen;
import com.galsavo.authshield.activity.SetPin;
import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;
import model.AccountItem;

import java.util.ArrayList;

public class OtpFragment extends Fragment {
    ImageButton addAccountButton;

    RecyclerView recyclerView;

    ImageView navImage;

    ImageView navSecondImage;

    LinearLayout otpLayout;

    LinearLayout lockOtpLayout;

    ImageView lockImage;

    Context context;
    AccountAdapter adapter;
    /**
     * Set to this in onCreateView and handed to AccountAdapter.
     */
    Fragment fragment;
    View rootView;
    Handler handler;
    /**
     * Replaced on each loadOtps call together with handler. The runnable reposts whatever the
     * pollTask field holds at that moment.
     */
    Runnable pollTask;

    private void loadOtps() {
        // Clearing showScanner means the next checkScannerAndLoad goes straight to the list, even
        // if the popup preference is on.
        setLockVisible(false);
        AppConfig.showScanner = false;
        ArrayList<AccountItem> accounts =
                AuthDatabaseHelper.getInstance(context).getAllCredentials();
        // A null result keeps any adapter bound by an earlier call, and the refresh loop below
        // runs against that one.
        if (accounts != null) {
            adapter = new AccountAdapter(context, accounts, fragment);
            recyclerView.setAdapter(adapter);
        }

        handler = new Handler();
        // refresh the OTP list every second
        pollTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop stops reposting when no adapter was ever bound. In that case it
                    // runs once and ends.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        // Each pass schedules the next one 1000 ms later, so the list redraws
                        // about once per second until onPause removes the callback.
                        handler.postDelayed(pollTask, 1000);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "Something goes wrong", Toast.LENGTH_SHORT).show();
                    if (AppConfig.debug)
                        e.printStackTrace();
                }
            }
        };
        handler.post(pollTask);
    }

    /**
     * The lock path needs both flags. The stored show_scanner_popup defaults to false. For
     * example, preference true but showScanner false, as after any loadOtps, loads the list.
     */
    private void checkScannerAndLoad() {
        SharedPreferences prefs = getContext().getSharedPreferences("sp", Context
                .MODE_PRIVATE);
        if (prefs.getBoolean(getString(R.string.show_scanner_popup),
                false) && AppConfig.showScanner) {
            setLockVisible(true);
        } else {
            loadOtps();
        }
    }

    /**
     * true hides the OTP and lock layouts, calls openScanner and shows the lock image. false shows
     * only the OTP layout. lockImage is changed only in the true branch.
     */
    private void setLockVisible(boolean flag) {
        if (flag) {
            navSecondImage.setVisibility(View.GONE);
            otpLayout.setVisibility(View.GONE);
            lockOtpLayout.setVisibility(View.GONE);
            // From checkScannerAndLoad this runs only with the preference already true, so
            // openScanner takes its scanner branch rather than falling back to loadOtps.
            openScanner();
            lockImage.setVisibility(View.VISIBLE);
        } else {
            navSecondImage.setVisibility(View.GONE);
            otpLayout.setVisibility(View.VISIBLE);
            lockOtpLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions thrown by the superclass handling are swallowed; the trace prints only in
        // debug builds.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            if (AppConfig.debug)
                e.printStackTrace();
        }
    }

    /**
     * Listen for broadcasts for otps
     */
    public BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Credentials are reread on every broadcast. A null or empty list starts MainActivity
            // with NEW_TASK and CLEAR_TASK, which replaces the whole task instead of showing an
            // empty list.
            try {

                ArrayList<AccountItem> accounts = AuthDatabaseHelper
                        .getInstance(context).getAllCredentials();

                if (accounts != null && accounts.size() != 0) {
                    if (intent.hasExtra(SetPin.SET_PIN_KEY)) {

                        // A true extra opens the scanner. A false or absent extra reloads the list
                        // and restarts the refresh loop.
                        boolean isPinSet = intent.getBooleanExtra(SetPin.SET_PIN_KEY, false);
                        if (isPinSet) {
                            openScanner();
                        } else {
                            loadOtps();
                        }
                    } else {
                        loadOtps();
                    }
                } else {

                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                }

            } catch (Exception e) {
                if (AppConfig.debug)
                    e.printStackTrace();
            }

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered per attach rather than per view, so broadcasts still arrive while the view is
        // recreated. The matching unregister is in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(otpReceiver, new IntentFilter("OTPFILTER"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frag_otps, container, false);
        MyApplication.getInstance().applyFontRecursively(getContext(), rootView.findViewById(R.id.otps_layout));
        context = getContext();
        // Kept so the adapter and the anonymous listeners below can reach this fragment.
        fragment = this;
        addAccountButton = rootView.findViewById(R.id.btn_addaccount);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        navImage = rootView.findViewById(R.id.nav);
        navSecondImage = rootView.findViewById(R.id.navsecond);
        otpLayout = rootView.findViewById(R.id.ll_otplayout);
        lockOtpLayout = rootView.findViewById(R.id.ll_lockotplayout);
        lockImage = rootView.findViewById(R.id.image_lock_otp);

        // Tapping the lock image retries scanner authentication.
        lockImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanner();
            }
        });

        navSecondImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The floating button is rewired only when the host is NotifyScreen. It opens
        // SettingsFragment in the host's frame with "otpVisible" set to false.
        if (getContext() instanceof NotifyScreen) {
            ((NotifyScreen) getContext()).getFloatingButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The host is looked up at click time, not captured when the listener is set.
                    NotifyScreen activity = ((NotifyScreen) getContext());
                    SettingsFragment fragment = new SettingsFragment();
                    Bundle bundle = new Bundle();
                    // SettingsFragment receives otpVisible as false.
                    bundle.putBoolean("otpVisible", false);
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frameLayout, fragment);
                    fragmentTransaction.commit();
                    // The frame is made visible right after commit, which only schedules the
                    // replace.
                    activity.getFrameLayout().setVisibility(View.VISIBLE);
                }
            });
            ((NotifyScreen) getContext()).getFloatingButton().setImageResource(R.drawable.settings_icon);
            ((NotifyScreen) getContext()).getFloatingButton().hide();
            ((NotifyScreen) getContext()).getFloatingButton().show();
            navImage.setVisibility(View.GONE);
            navImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof NotifyScreen) {
                        ((NotifyScreen) context).getSession();
                        throw null;
                    }
                }
            });
        }
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With any host other than NotifyScreen, tapping add-account does nothing.
                if (context instanceof NotifyScreen) {
                    NotifyScreen activity = (NotifyScreen) context;
                    activity.frameLayout.setVisibility(View.VISIBLE);
                    // The frame layout's own id is the container, so LicenseFragment replaces
                    // whatever fragment that frame currently holds.
                    activity.getSupportFragmentManager().beginTransaction().replace(activity.getFrameLayout().getId(),
                            new LicenseFragment()).commit();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onAttach and stops the receiver from reloading after
        // the fragment is destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(otpReceiver);
    }


    @Override
    public void onPause() {
        super.onPause();
        // onResume loads the list again, which restarts the refresh.
        if (handler != null) {
            // Only pending posts of the current pollTask are removed.
            handler.removeCallbacks(pollTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scanner-or-list decision is made again on every resume, not only when the view is
        // first created.
        checkScannerAndLoad();
    }

    /**
     * If the scanner-popup pref is off, this falls back to loadOtps. If the pref is on but the
     * scanner-registration pref is already true, it does nothing. Both static flags are set before
     * startAuthentication is called.
     */
    public void openScanner() {
        SharedPreferences prefs = getContext().getSharedPreferences("sp", Context
                .MODE_PRIVATE);
        if (prefs.getBoolean(getString(R.string.show_scanner_popup),
                false)) {
            if (!MyApplication.getInstance().getBooleanPref("REGISTER_MORPHO_SCANNER", context)) {
                // Both flags are static, so every SettingsFragment and ScanFragment sees them and
                // they outlive this fragment.
                SettingsFragment.pendingNavigation = false;
                ScanFragment.scannerPending = true;
                // With another host the flags are still set, but no authentication starts.
                if (getContext() instanceof NotifyScreen) {
                    ((NotifyScreen) getContext()).getScannerHelper().startAuthentication();
                }
            }
        } else {
            loadOtps();
        }
    }
}

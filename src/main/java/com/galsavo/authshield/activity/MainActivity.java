/*
 * Entry screen. A stored credential sends the user straight to NotifyScreen and closes this
 * activity. Otherwise the EULA or the license step is shown in frameLayout, depending on the
 * "agree" flag in My_Pref. The fragments report back through onAction: "Agree" moves on to the
 * license step, "notifyScreen" opens the main screen, and "noQRCode" shows a help image pager,
 * which the back key hides.
 */
package com.galsavo.authshield.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import java.util.ArrayList;
import java.util.Arrays;

import adapters.ImagePagerAdapter;
import app.license.EulaFragment;
import app.license.LicenseFragment;
import auth.store.AuthDatabaseHelper;
import listener.EulaListener;

/**
 * The launcher: the EULA until it is accepted, then registration and activation. With a stored
 * credential it goes straight to NotifyScreen.
 */
public class MainActivity extends AppCompatActivity implements EulaListener {

    ViewPager helpPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The method returns before setContentView, so helpPager stays null on this path;
        // onBackPressed checks for that.
        if (AuthDatabaseHelper.getInstance(this).getCurrentCredential() != null) {
            openNotifyScreen();
            return;
        }
        setContentView(R.layout.activity_main);
        helpPager = findViewById(R.id.helpPager);
        MyApplication.getInstance().checkForUpdate(this, false);
        // Once "agree" is true, the EULA is skipped and the license step shows directly.
        if (getSharedPreferences("My_Pref", Context.MODE_PRIVATE).getBoolean("agree", false)) {
            showLicense();
        } else {
            EulaFragment eulaFragment = new EulaFragment();
            eulaFragment.setListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, eulaFragment).commit();
        }
    }

    private void showLicense() {
        LicenseFragment licenseFragment = new LicenseFragment();
        licenseFragment.setListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, licenseFragment).commit();
    }

    private void openNotifyScreen() {
        startActivity(new Intent(this, NotifyScreen.class));
        // Finishing removes this screen from the back stack, so back from NotifyScreen does not
        // return here.
        finish();
    }

    @Override
    public void onAction(Object sender, String action) {
        // Actions are matched without regard to case; any other action is ignored.
        if (action.equalsIgnoreCase("Agree")) {
            showLicense();
        } else if (action.equalsIgnoreCase("notifyScreen")) {
            openNotifyScreen();
        } else if (action.equalsIgnoreCase("noQRCode")) {
            // A new adapter with the three help images is set each time help is asked for.
            helpPager.setAdapter(new ImagePagerAdapter(this, new ArrayList<>(Arrays.asList(
                    R.drawable.help_register, R.drawable.help_scan, R.drawable.help_gallery))));
            helpPager.setVisibility(View.VISIBLE);
        }
    }

    /** LicenseFragment asks for its permissions through this activity: the answer is handed on. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result goes only to the fragment shown in frameLayout; with none shown it is
        // dropped.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        if (shown != null) {
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        // While the help pager is showing, back hides it instead of leaving the activity.
        if (helpPager != null && helpPager.getVisibility() == View.VISIBLE) {
            helpPager.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}

/*
 * Shows the details of a sign-in push notification and lets the user request an update based on
 * them. The activity reads a JSON string from the "Notification_Details" intent extra and copies
 * its fields into text views. Only after that does it enable the two update buttons. Either button
 * shows a progress dialog and starts an IpUpdater check. The answer returns through onResult,
 * which passes it to MyApplication together with the remembered launch choice and then closes the
 * screen. A new intent delivered to a running instance replaces the old one, and every field is
 * read again.
 */
package com.galsavo.authshield.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.renmevel.AppConfig;
import app.renmevel.IpUpdater;
import app.renmevel.ProgressDialogHelper;
import app.renmevel.ResultCallback;

import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

import org.json.JSONObject;

public class UpdateMail extends AppCompatActivity implements
		ResultCallback, OnClickListener {

	String className = getClass().getSimpleName();
	/**
	 * Set by requestUpdate and read later in onResult, so the choice made by the tapped button
	 * survives the asynchronous check.
	 */
	boolean launch = false;
	Context context;
	String user;
	String organization;
	String appName;
	String ip;
	String location;

	ProgressDialogHelper progressDialog;
	String city, country;
	String date;

	TextView userText, organizationText, appNameText,
	 ipText, locationText,
	 timeText, updateTextView1,
			updateTextView2, updateButtonText,
	 updateLaunchButtonText;
	LinearLayout updateButton, updateLaunchButton, helpLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_mail);
		context = this;
		MyApplication.getInstance().applyFontRecursively(context,
				findViewById(R.id.updatemail_screen));
		// Views must be bound before initScreen, because a successful parse writes into them
		// straight away.
		bindViews();
		initScreen();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would keep returning the first intent and the screen would
		// show the old details.
		setIntent(intent);
		initScreen();
	}

	private void initScreen() {

		// A new dialog helper is created on every pass, including each delivered intent.
		progressDialog = new ProgressDialogHelper(context);

		readNotificationDetails();
	}

	@Override
	public void onResult(String response) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (context != null) {
			MyApplication.getInstance().showActivationResult(context, response,
					launch);
		}
		// The screen closes after every result, whatever the response holds.
		finish();
	}

	private void requestUpdate(boolean launchMail) {
		// Stored before the check starts, because onResult needs it once the response arrives.
		launch = launchMail;
		if (progressDialog != null) {
			progressDialog.show();
		}
		IpUpdater ipUpdater = new IpUpdater(context);
		ipUpdater.runCheck(UpdateMail.this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.updatemail_updatebtn:
			requestUpdate(false);
			break;
		case R.id.updatemail_updatelaunchbtn:
			requestUpdate(true);
			break;

			case R.id.ll_help:
				MyApplication.getInstance().openHelpScreen(context,getString(R.string.updatemail_help_title), AppConfig.helpUpdateMail);
				break;

		}
	}

	private void bindViews() {
		userText = findViewById(R.id.updatemail_user);
		organizationText = findViewById(R.id.updatemail_organisation);
		appNameText = findViewById(R.id.updatemail_appname);
		ipText = findViewById(R.id.updatemail_ip);
		locationText = findViewById(R.id.updatemail_location);
		timeText = findViewById(R.id.updatemail_time);
		updateButton = findViewById(R.id.updatemail_updatebtn);
		updateLaunchButton = findViewById(R.id.updatemail_updatelaunchbtn);
		updateTextView1 = findViewById(R.id.updateemail_textview1);
		updateTextView2 = findViewById(R.id.updateemail_textview2);
		updateButtonText = findViewById(R.id.updateemail_tv_update_btn);
		updateLaunchButtonText = findViewById(R.id.updateemail_tv_updatelnch_btn);
		helpLayout= findViewById(R.id.ll_help);
		// Only the help area is wired here; the update buttons get their listener in
		// populateViews.
		helpLayout.setOnClickListener(this);
	}

	@SuppressLint("SetTextI18n")
	public void readNotificationDetails() {
		try {

			// Clearing every field first keeps values from an earlier intent out of the new
			// screen.
			user = organization = appName = ip = date = "";
			location = city = country = "";

			if (getIntent().hasExtra("Notification_Details")) {
				String notificationDetails = getIntent().getStringExtra(
						"Notification_Details");

				if (notificationDetails != null) {
					JSONObject json = new JSONObject(notificationDetails);

					// org.json getString throws JSONException when a key is absent, so a missing
					// User, IP, Date, AppName or Organization sends control to the catch block and
					// its toast.
					user = (json.getString("User") != null) ? (json
							.getString("User").trim()) : (""); //$NON-NLS-1$ //$NON-NLS-2$

					ip = (json.getString("IP") != null) ? (json.getString("IP")
							.trim()) : (""); //$NON-NLS-1$ //$NON-NLS-2$
					date = (json.getString("Date") != null) ? (json
							.getString("Date").trim()) : (""); //$NON-NLS-1$ //$NON-NLS-2$
					appName = (json.getString("AppName") != null) ? (json
							.getString("AppName").trim()) : (""); //$NON-NLS-1$ //$NON-NLS-2$
					organization = (json.getString("Organization") != null) ? (json
							.getString("Organization").trim()) : (""); //$NON-NLS-1$ //$NON-NLS-2$

					// City is taken only when the raw value is non-empty and is trimmed
					// afterwards, so " " passes the test and ends up as ""; an empty value keeps
					// the blank set above.
					if (!((json.getString("city") != null) && (!json.getString(
							"city").isEmpty()))) { //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						city = json.getString("city").trim(); //$NON-NLS-1$
					}
					if (!((json.getString("country") != null) && (!json
							.getString("country").isEmpty()))) { //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						country = json.getString("country").trim(); //$NON-NLS-1$

					}
					populateViews();
				} else {
					Toast.makeText(context, "No valid credentials",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "No valid credentials",
						Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			// The stack trace prints only when AppConfig.debug is set; the user sees the same
			// toast as when the extra is missing.
			if (AppConfig.debug) {
				e.printStackTrace();
			}
			Toast.makeText(context, "No valid credentials",
					Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("SetTextI18n")
	private void populateViews() {
		// The parts are joined with a bare comma, e.g. city "Paris" and country "France" give
		// "Paris,France". When both are empty the location view is cleared.
		if (!city.isEmpty()) {
			if (!country.isEmpty()) {
				location = city + "," + country;
				locationText.setText(city + "," + country);
			} else {
				location = city;
				locationText.setText(city);
			}
		} else {
			if (!country.isEmpty()) {
				location = country;
				locationText.setText(country);
			} else {
				location = "";
				locationText.setText(location);
			}
		}

		userText.setText(user);
		organizationText.setText(organization);
		appNameText.setText(appName);
		ipText.setText(ip);
		timeText.setText(date);

		// Wiring the buttons here means they respond only after every required key has parsed.
		updateButton.setOnClickListener(this);
		updateLaunchButton.setOnClickListener(this);
	}
}

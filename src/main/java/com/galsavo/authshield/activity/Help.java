/*
 * Shows a title and body text taken from the "title" and "content" extras of the launching intent,
 * with the title set in a bold font. A missing extra keeps the previous value, which is empty at
 * first. onNewIntent stores the new intent and redraws, so a reused instance shows the latest
 * text.
 */
package com.galsavo.authshield.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galsavo.authshield.app.MyApplication;
import com.ril.rilpass.R;

public class Help extends AppCompatActivity {
	Context context;
	TextView titleView;
	TextView contentView;
	LinearLayout dialogLayout;
	String title = "", content = "";

	private void populateContent() {
		if (getIntent() != null) {
			if (getIntent().hasExtra("title"))
				title = getIntent().getStringExtra("title");
			if (getIntent().hasExtra("content"))
				content = getIntent().getStringExtra("content");
		}
		titleView.setText(title);
		MyApplication.getInstance().applyTypefaceStyle(context, "fonts/segoeuisl.ttf", titleView, Typeface.BOLD);
		contentView.setText(content);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_help_layout);
		// context must be set and the views bound before populateContent, which uses both.
		context = this;
		titleView = findViewById(R.id.tv_title);
		contentView = findViewById(R.id.tv_content);
		dialogLayout = findViewById(R.id.ll_dialog);
		MyApplication.getInstance().applyFontRecursively(context, dialogLayout);
		populateContent();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		populateContent();
	}
}

/*
 * Shows a contact-us reply as HTML, with an OK button that closes the screen. The text comes from
 * the "response" intent extra, or from the stored "contactUsResponse" preference when the extra is
 * absent.
 */
package com.rh.ui.contactus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rh.databinding.ActivityContactUsResponseBinding;
import com.rh.utils.Logger;

public class ContactUsResponseActivity extends AppCompatActivity {

	private ActivityContactUsResponseBinding binding;

	private TextView textResponse;
	private Button buttonOk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info("ContactUsResponseActivity", "onCreate()");
		super.onCreate(savedInstanceState);

		SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
		pref.edit();

		binding = ActivityContactUsResponseBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		textResponse = binding.textResponse;
		buttonOk = binding.buttonOk;

		Integer contactUsId = getIntent().getIntExtra("contactUsId", -1);
		String response = getIntent().getStringExtra("response");
		// Without the extra, the stored reply is used; with neither, the literal "error" is
		// rendered.
		if (response == null) {
			response = pref.getString("contactUsResponse", "error");
		}
		// Markup in the reply becomes styled text, so tags are rendered rather than shown as text.
		Spanned fromHtml = Html.fromHtml(response);
		textResponse.setText(fromHtml);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.info("ContactUsResponseActivity", "onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("ContactUsResponseActivity", "onResume()");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.info("ContactUsResponseActivity", "onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info("ContactUsResponseActivity", "onDestroy()");
	}
}

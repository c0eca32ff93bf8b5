/*
 * Screen where the user sends a free-text message to the authenticated contact-us endpoint. On
 * creation it shows any stored reply from the "contactUsResponse" preference as HTML. The send
 * button checks the text, starts a POST on a background executor and shows a loader.
 * UpdateContactUs then records the returned id under "contactUsId", clears the stored reply and
 * closes the screen.
 */
package com.rh.ui.contactus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.databinding.ActivityContactUsBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.ContactUs;
import com.rh.pojo.model.ContactUsId;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.Logger;
import com.rh.utils.UIUtils;

public class ContactUsActivity extends AppCompatActivity {

	private ActivityContactUsBinding binding;

	private EditText messageInput;
	private Button buttonSend;

	private LinearLayout contResponse;
	private TextView textResponse;

	private ConstraintLayout contLoader;
	private ProgressBar progressBarLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info("ContactUsActivity", "onCreate()");
		super.onCreate(savedInstanceState);

		SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
		pref.edit();

		binding = ActivityContactUsBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		messageInput = binding.messageInput;
		buttonSend = binding.buttonSend;
		contResponse = binding.contResponse;
		textResponse = binding.textResponse;
		contLoader = binding.contLoader;
		progressBarLoading = binding.progressBarLoading;

		// A stored reply is shown only while present; once a new message is accepted,
		// UpdateContactUs removes it.
		if (pref.contains("contactUsResponse")) {
			contResponse.setVisibility(View.VISIBLE);
			Spanned fromHtml = Html.fromHtml(pref.getString("contactUsResponse", "error"));
			textResponse.setText(fromHtml);
		}
		else {
			contResponse.setVisibility(View.GONE);
		}

		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty text is rejected with a toast and nothing is sent; whitespace-only text is
				// not empty and passes.
				if (messageInput.getText().toString().isEmpty()) {
					Toast.makeText(ContactUsActivity.this, getResources().getString(R.string.contact_us_enter_message),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// The listener runs on the main thread, so the new Handler is bound to the main
				// looper; it reaches the callback through getHandler.
				OkHttpHandler<ContactUsId> okHttpHandler = new OkHttpHandler<ContactUsId>(ContactUsActivity.this,
						pref, new UpdateContactUs(ContactUsActivity.this, new Handler()),
						new TypeReference<ContactUsId>(){}, ContactUsId.class);
				ContactUs contactUs = ContactUs.builder().message(messageInput.getText().toString()).build();
				okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						OkHttpParams.
						builder().
						method(Method.POST).
						url("https://api.stations-app.example/v1/contactus").
						postBody(contactUs).
						isAuth(true).
						build()
						);
				// The loader appears after the request is queued and stays up until the screen
				// finishes or resumes.
				showLoading();
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.info("ContactUsActivity", "onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.info("ContactUsActivity", "onResume()");
		// Hides the loader on every resume, including the first start and a return while a request
		// may still be pending.
		contLoader.setVisibility(View.GONE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.info("ContactUsActivity", "onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.info("ContactUsActivity", "onDestroy()");
	}

	private void showLoading() {
		contLoader.setVisibility(View.VISIBLE);
	}

	private static class UpdateContactUs implements UpdateUI<ContactUsId> {

		private ContactUsActivity activity;
		private Handler handler;

		public UpdateContactUs(ContactUsActivity activity, Handler handler) {
			this.activity = activity;
			this.handler = handler;
		}

		@Override
		public void update(ContactUsId contactUs) {

			// The request can outlive the screen; when the activity is already inactive, the
			// result is dropped and nothing is stored.
			if (UIUtils.isActivityInactive(activity)) {
				return;
			}
			Logger.info("ContactUsActivity", "UpdateContactUs.contactUsId="+contactUs);

			SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			// Storing the new id and removing the old reply in one commit keeps a previous answer
			// from being shown for the new message.
			edit.putInt("contactUsId", contactUs.getContactUsId());
			edit.remove("contactUsResponse");
			edit.commit();

			activity.finish();
		}

		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public Context getApplicationContext() {
			return activity.getApplicationContext();
		}

	}
}

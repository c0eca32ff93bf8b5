/*
 * Polls the backend for a reply to a contact-us message that was already submitted, and when a
 * reply has arrived it saves the reply and opens the reply screen. checkForResponses sends an
 * authenticated GET only while the preferences hold a contactUsId but no contactUsResponse. The
 * nested callback writes both keys once reply text is present, which stops later polling.
 */
package com.rh.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.backend.UpdateUI;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.model.ContactUsResponse;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.ui.contactus.ContactUsResponseActivity;

public class ContactUsUtils {

  public static void checkForResponses(Activity activity, SharedPreferences pref) {

    // No request is sent when there is no stored id to ask about, or when a reply is already
    // saved.
    if (pref.contains("contactUsId") && !pref.contains("contactUsResponse")) {
      // new Handler() binds to the calling thread's Looper, so checkForResponses must run on a
      // thread that has one, such as the main thread.
      OkHttpHandler<ContactUsResponse> okHttpHandler =
          new OkHttpHandler<>(
              activity,
              pref,
              new UpdateContactUsResponse(activity, new Handler()),
              new TypeReference<ContactUsResponse>() {},
              ContactUsResponse.class);

      // The contains check above guarantees the id exists, so the -1 default is not reached here.
      String url = "https://api.app-backend.example/v1/contactus/" + pref.getInt("contactUsId", -1);

      okHttpHandler.executeOnExecutor(
          AsyncTask.THREAD_POOL_EXECUTOR,
          OkHttpParams.builder().method(Method.GET).url(url).isAuth(true).build());
    }
  }

  private static class UpdateContactUsResponse implements UpdateUI<ContactUsResponse> {
    private Activity activity;
    private Handler handler;

    public UpdateContactUsResponse(Activity activity, Handler handler) {
      this.activity = activity;
      this.handler = handler;
    }

    @Override
    public void update(ContactUsResponse contactUsResponse) {

      if (UIUtils.isActivityInactive(activity)) {
        return;
      }

      Logger.info("ContactUsUtils", "UpdateContactUsResponse.contactUsResponse=" + contactUsResponse);

      // A reply without response text means the message is still unanswered, so nothing is stored
      // and the next check asks again.
      if (contactUsResponse.getResponse() == null) {
        return;
      }

      SharedPreferences pref =
          this.activity
              .getApplicationContext()
              .getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
      SharedPreferences.Editor editPrefs = pref.edit();

      editPrefs.putInt("contactUsId", contactUsResponse.getContactUsId());
      editPrefs.putString("contactUsResponse", contactUsResponse.getResponse());

      // commit writes synchronously, so the saved reply is in place before the reply screen
      // starts.
      editPrefs.commit();

      Intent intent =
          new Intent(this.activity, ContactUsResponseActivity.class);
      intent.putExtra("contactUsId", contactUsResponse.getContactUsId());
      intent.putExtra("response", contactUsResponse.getResponse());
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.activity.startActivity(intent);
    }

    @Override
    public Handler getHandler() {
      return this.handler;
    }

    @Override
    public Context getApplicationContext() {
      return this.activity.getApplicationContext();
    }
  }
}

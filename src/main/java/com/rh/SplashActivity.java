/*
 * Decides at start whether this install still needs a backend user and, if so, registers one.
 * onStart looks for a stored username in the private preferences file. When there is none, it
 * sends an unauthenticated GET to the register endpoint through OkHttpHandler on the thread-pool
 * executor, carrying the device manufacturer, SDK level and model. The UpdateRegister callback
 * passed to that handler stores the returned username, password and country, marks the preferences
 * as version 3 and opens MainActivity in a cleared task. With a username already stored, onStart
 * only logs the stored values.
 */
package com.rh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.backend.UpdateUI;
import com.rh.consts.Consts;
import com.rh.databinding.ActivitySplashBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.model.User;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.Logger;
import com.rh.utils.UIUtils;

import java.net.URLEncoder;

public class SplashActivity extends AppCompatActivity {

    private ConstraintLayout container;
    private ActivitySplashBinding binding;

    /**
     * onCreate()
     * @param savedInstanceState: Bundle with the saved state of the app
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info("SplashActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        //set the content view
        binding = ActivitySplashBinding.inflate(getLayoutInflater());
        // The content view must be set before the container lookup below, because findViewById
        // searches the view set here.
        setContentView(binding.getRoot());

        //set the container
        container = findViewById(R.id.container);
    }

    /**
     * onStart()
     * Registers a new user if none is stored; the MainActivity is started after registration
     */
    @Override
    protected void onStart() {
        super.onStart(); //call super
        // The null default makes a missing username the trigger for registration, so every onStart
        // sends the request again until a response stores one.
        SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences(Consts.SHARED_PREF, Context.MODE_PRIVATE);
        //test existence of username
        if (sharedPreferences.getString(Consts.PREF_USERNAME, null) == null) {
            //if no user exists create a new one
            OkHttpHandler<User> okHttpHandler = new OkHttpHandler<User>(this, sharedPreferences,
                    new UpdateRegister(this, new Handler()), new TypeReference<User>(){}, User.class);
            //build the url
            String url = Consts.BACKEND_URL + "/register2?manufacturer="
                    + URLEncoder.encode(Build.MANUFACTURER) + "&sdkApi=" + Build.VERSION.SDK_INT
                    + "&model=" + URLEncoder.encode(Build.MODEL);
            // Example: manufacturer "Acme Co", SDK 33 and model "X 1" give
            // /register2?manufacturer=Acme+Co&sdkApi=33&model=X+1, since URLEncoder turns spaces
            // into plus signs. The thread-pool executor lets this task run alongside other
            // AsyncTasks instead of queuing behind them.
            okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                OkHttpParams.builder()
                        .method(Method.GET)
                        .url(url)
                        .isAuth(false)
                        .build());
        } else {
            // Nothing in this branch starts MainActivity.
            Logger.info("MainActivity", "username=" + sharedPreferences.getString(Consts.PREF_USERNAME, null));
            Logger.info("MainActivity", "country=" + sharedPreferences.getString(Consts.PREF_SEARCH_COUNTRY, null));
        }
    }

    @Override
    protected void onResume() {
        super.onResume(); //call super
        Logger.info("SplashActivity", "onResume()");
    }

    @Override
    protected void onStop() {
        super.onStop(); //call super
        Logger.info("SplashActivity", "onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy(); //call super
    }

    //update: store the registered user and start the main page
    private static class UpdateRegister implements UpdateUI<User> {

        /**
         * Kept so that update can check whether the activity is still usable, reach its
         * preferences and start MainActivity from it.
         */
        private SplashActivity activity;
        /**
         * Created with new Handler() in onStart, so it is bound to the main thread's looper, and
         * UpdateUI.preUpdate posts its error toast through it.
         */
        private Handler handler;

        //constructor
        public UpdateRegister(SplashActivity activity, Handler handler) {
            this.activity = activity;
            this.handler = handler;
        }

        /**
         * If the activity is already inactive nothing is stored, so the next onStart registers
         * again.
         */
        @Override
        public void update(User user) {
            //check if activity is inactive
            if (UIUtils.isActivityInactive(activity))
                return;
            //update shared preferences
            SharedPreferences sharedPreferences = activity.getApplicationContext()
                    .getSharedPreferences(Consts.SHARED_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(Consts.PREF_USERNAME, user.getUsername());
            editor.putString(Consts.PREF_PASSWORD, user.getPassword());
            editor.putString(Consts.PREF_SEARCH_COUNTRY, user.getCountryCode());
            editor.putString(Consts.PREF_SEARCH_COUNTRY_TEXT, user.getCountryText());
            editor.putInt(Consts.PREF_VERSION, 3); //put version
            // commit writes synchronously on the calling thread, so the credentials are saved
            // before MainActivity starts.
            editor.commit();

            //start the main page
            Intent intent = new Intent(activity, MainActivity.class);
            // Clearing the task removes this splash screen from the back stack, so pressing back
            // in MainActivity does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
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

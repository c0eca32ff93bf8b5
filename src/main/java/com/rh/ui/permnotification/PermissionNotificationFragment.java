/*
 * Asks the user once for the notification-posting permission when this screen's view is created,
 * and tells MainActivity to show its notification if the user grants it. A flag in the
 * "rhpreferences" store records that the question was asked, so later creations skip the request
 * even after a denial. The screen's view comes from FragmentPlayerBinding, and the binding is held
 * only from onCreateView until onDestroyView.
 */
package com.rh.ui.permnotification;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.rh.MainActivity;
import com.rh.databinding.FragmentPlayerBinding;
import com.rh.utils.Logger;

public class PermissionNotificationFragment extends Fragment {

    private FragmentPlayerBinding binding;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        PermissionNotificationViewModel permModel = new ViewModelProvider(this).get(PermissionNotificationViewModel.class);

        binding = FragmentPlayerBinding.inflate(inflater, container, false);
        LinearLayout root = binding.getRoot();
        // Same preferences file that SearchFragment reads and writes.
        SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Logs whether the permission is already granted at the moment the view is created.
        Logger.info("PermissionNotificationFragment", "onCreateView() [isGranted:" + (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) + "]");
        // Registration must happen before the fragment is started; onCreateView satisfies that.
        // It is made on every creation, so a fragment recreated while the dialog shows still
        // receives the result.
        ActivityResultLauncher<String> requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    // A denial does nothing here, and because the asked flag is already stored,
                    // this fragment does not offer the dialog again.
                    if (isGranted) {
                        ((MainActivity) getActivity()).showNotificationAfterPermission();
                    }
                });
        // ask for the notification permission only once
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                && !prefs.getBoolean("isAskedForPermissionPostNotification", false)) {
            // The flag is written with the synchronous commit before the dialog is launched, so it
            // is stored even if the process ends while the dialog is up.
            editor.putBoolean("isAskedForPermissionPostNotification", true);
            editor.commit();
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("PermissionNotificationFragment", "onStart()");

    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("PermissionNotificationFragment", "onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the binding is dropped here to stop holding the
        // destroyed views.
        binding = null;
    }
}

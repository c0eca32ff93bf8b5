/*
 * Loads a fixed web page only while no id is stored. After each page finishes loading, it copies
 * the "_ouid" cookie value into the "orbId" shared preference. Once "orbId" exists, later visits
 * load nothing into the web view. If the binding fails to inflate, an empty layout is returned and
 * no web view is set up.
 */
package com.rh.ui.webpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.rh.R;
import com.rh.databinding.FragmentWebpageBinding;
import com.rh.utils.Logger;
import com.rh.utils.UIUtils;

/**
 * WebpageFragment is represented  by onlineradiobox.com page.
 * This fragment act as user id storage
 */
public class WebpageFragment extends Fragment {

  private FragmentWebpageBinding binding;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState
  ) {
      Logger.info("WebpageFragment", "onCreateView()");
    WebpageViewModel webpageViewModel =
            new ViewModelProvider(this).get(WebpageViewModel.class);

      ConstraintLayout rootView;
    try {
      binding = FragmentWebpageBinding.inflate(inflater, container, false);
    } catch (Exception e) {
        return getActivity().getLayoutInflater().inflate(R.layout.fragment_empty, null);
    }
    rootView = binding.getRoot();

    WebView webView = binding.webview;

    webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // A page can finish loading after the user has left, when the activity may be gone, so
            // such late callbacks are dropped.
            if (UIUtils.isFragmentInactive(WebpageFragment.this)) {
                return;
            }
            CookieManager cookieManager = CookieManager.getInstance();
            //getting the cookies from a webpage and storing it a string.
            String cookies = cookieManager.getCookie(url);
            Logger.info("WebpageFragment", "Cookies received:" + (cookies != null));
            SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE).edit();
            String result = null;
            try {
                // extract the value of the _ouid cookie
                String cookie[] = cookies.split(";");
                for (String c : cookie) {
                    String pair[] = c.split("=");
                    String name = pair[0].trim();
                    if (name.equals("_ouid")) {
                        result = pair[1];
                        break;
                    }
                }
                // When no "_ouid" cookie is present, result stays null and that null is what gets
                // written.
                editor.putString("orbId", result);
                editor.commit();
            } catch (Exception e) {
                Logger.info("WebpageFragment", e.getMessage());
            }
        }
    });

    String orbId =
            getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE).getString("orbId", null);
    Logger.info("WebpageFragment", "onCreateView() [orbId:" + orbId + "]");
    // Once an id has been stored, the web view is returned without loading anything.
    if (orbId == null) {
        webView.loadUrl("https://onlineradiobox.com");
    }

    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    binding = null;
  }
}

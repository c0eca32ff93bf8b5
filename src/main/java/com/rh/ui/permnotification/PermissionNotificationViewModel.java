/*
 * Keeps a single LiveData string, given a fixed text in the constructor and exposed read-only by
 * getText; no other code here updates it.
 */
package com.rh.ui.permnotification;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PermissionNotificationViewModel extends ViewModel {

    private final MutableLiveData<String> mText;

    public PermissionNotificationViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}

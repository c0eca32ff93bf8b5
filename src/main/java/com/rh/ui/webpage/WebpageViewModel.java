/*
 * Holds one fixed text value, exposed to observers as read-only LiveData; it is set once in the
 * constructor and nothing here changes it.
 */
package com.rh.ui.webpage;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class WebpageViewModel extends ViewModel {

    private final MutableLiveData<String> mText;

    public WebpageViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}

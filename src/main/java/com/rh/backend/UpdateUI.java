/*
 * Callback contract for backend responses. preUpdate passes a response whose isOk is TRUE to
 * update. Otherwise it posts a toast through getHandler, skipped when the handler is null, showing
 * the error's message or a generic resource string when error is null. It then calls onError,
 * which does nothing by default.
 */
package com.rh.backend;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.rh.R;
import com.rh.pojo.backend.ApiErrorResponse;
import com.rh.pojo.backend.ApiResponse;

public interface UpdateUI<T extends ApiResponse> {

    void update(T response);

    default void preUpdate(final T response, final ApiErrorResponse error) {
        // Boolean.TRUE.equals counts a null isOk as a failure.
        if ((response != null) && Boolean.TRUE.equals(response.getIsOk())) {
            update(response);
            return;
        }
        if (getHandler() != null) {
            // Shows the error toast on the handler's thread.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String message = (error != null) ? error.getMessage() : getApplicationContext().getResources().getString(R.string.toast_internet_problem);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (NullPointerException ex) {
                        //ignored
                    }
                }
            });
        }
        onError(error);
    }

    Handler getHandler();

    Context getApplicationContext();

    default void onError(final ApiErrorResponse error) {}
}

/*
 * A WorkManager worker that performs no work and reports success as soon as it runs.
 */
package com.rh.service.worker;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class PlayerWorker extends Worker {

    public PlayerWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        return Result.success();
    }
}

/*
 * Stand-in for the ADM client library's job handler base: a job service whose job carries a
 * message (the intent's extras as the job's transient extras) to onMessage; ADM hands it a new
 * registration id through onRegistered.
 */
package com.amazon.device.messaging;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        onMessage(this, new Intent().putExtras(params.getTransientExtras()));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onRegistrationError(Context context, String errorId);

    protected abstract void onUnregistered(Context context, String registrationId);
}

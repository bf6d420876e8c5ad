/*
 * Declares callbacks for finishing or stopping scheduled jobs and for handling intents.
 */
package app.config;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallback {
    void finishJob(JobParameters params, boolean isLooping);

    boolean stopJob(int jobId);

    void handleIntent(Intent intent);
}

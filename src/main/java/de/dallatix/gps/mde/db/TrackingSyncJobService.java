/*
 * Runs the tracking upload as a scheduled job. onStartJob hands the work to an AsyncTask on the
 * thread pool and returns true, so the job stays active until jobFinished is called from
 * onPostExecute. The task calls performSync on the TrackingDataSource singleton and maps the
 * result to a status code, which decides whether the scheduler retries.
 */
package de.dallatix.gps.mde.db;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;

import de.dallatix.gps.mde.tools.Logger;

public class TrackingSyncJobService extends JobService {

    // logger tag
    public static final String TAG = "TrackingSyncJobService";

    // statuscodes
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR_PARSER = 1;
    public static final int STATUS_ERROR_CONNECTION = 2;
    public static final int STATUS_ERROR_AT_LEAST_ONE_FAILED = 3;
    public static final int STATUS_ERROR_UNKNOWN = 4;
    public static final int STATUS_NOT_INIT = 5;


    @Override
    public boolean onStartJob(JobParameters params) {
        JobSyncTask syncTask = new JobSyncTask(getApplicationContext(), params);
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to reschedule a job that was stopped before it
        // finished.
        return false;
    }


    private class JobSyncTask extends AsyncTask<String, Integer, Integer> {
        /**
         * Kept for jobFinished; the varargs parameter of doInBackground shadows this name.
         */
        private JobParameters params;
        private Context context;

        JobSyncTask(Context context, JobParameters params) {
            this.params = params;
            this.context = context;
        }


        @Override
        protected Integer doInBackground(String... params) {
            try {
                // A false from performSync, whether from a failed row, a closed database or a sync
                // already running, becomes STATUS_ERROR_AT_LEAST_ONE_FAILED and is therefore
                // rescheduled.
                return (TrackingDataSource.getInstance().performSync() ? STATUS_OK : STATUS_ERROR_AT_LEAST_ONE_FAILED);
            } catch (NullPointerException e) {
                // data source not initialised yet
                return STATUS_NOT_INIT;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // no reschedule if the sync succeeded or the data source is not initialised
            boolean needsReschedule = (result != STATUS_OK && result != STATUS_NOT_INIT);

            Logger.d(TAG, "job finished. needsReschedule: " + needsReschedule);
            // Runs on the main thread after doInBackground; for example,
            // STATUS_ERROR_AT_LEAST_ONE_FAILED gives needsReschedule true, so the scheduler
            // retries the job with its backoff.
            jobFinished(params, needsReschedule);
        }
    }

}

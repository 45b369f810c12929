/*
 * Runs a scheduled job that posts a device check-in with model, serial, licence, location and sync
 * settings to a metrics endpoint. onStartJob hands the work to a MetricTask on the thread-pool
 * executor and returns true, so the job stays open until that task calls jobFinished. The boolean
 * from sendMetric decides whether the scheduler retries.
 */
package de.dallatix.gps.mde.tools;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Calendar;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MetricJobService extends JobService {

    private static final String ROUTINE_TAG = "Metrics";

    @Override
    public boolean onStartJob(JobParameters params) {
        new MetricTask(getApplicationContext(), params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the scheduler not to reschedule a job that the system stops early.
        return false;
    }


    /**
     * Non-static, so it can call the enclosing service's jobFinished from the background thread.
     */
    private class MetricTask extends AsyncTask<Void, Void, Void> {

        private JobParameters params;
        private Context context;

        public MetricTask(Context context, JobParameters params) {
            this.context = context;
            this.params = params;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String url = "https://metrics.example/api/checkin";
            if(TextUtils.isEmpty(url)) {

                Logger.d(ROUTINE_TAG, "No URL!");

                jobFinished(params, false);
                return null;
            }

            boolean result = sendMetric(context);

            jobFinished(params, !result); // reschedule only if sending failed

            return null;
        }
    }

    private static boolean sendMetric(Context context) {

        // Reads the same "gps" preferences file that the parking providers use; an absent key is
        // sent as an empty string.
        SharedPreferences prefs = context.getSharedPreferences("gps", Context.MODE_PRIVATE);

        OkHttpClient client = new OkHttpClient();

        // Spaces in the model name become underscores and the text is uppercased, e.g. "Pixel 4a"
        // gives "PIXEL_4A".
        FormBody formBody = new FormBody.Builder()
                .add("Nautiztyp", android.os.Build.MODEL.replaceAll(" ", "_").toUpperCase())
                .add("Seriennummer", Consts.getSerial(context))
                .add("Lizenzkey", prefs.getString("license_key", ""))
                .add("MobileParkVersion", "1.17.8.a2dfcc23")
                .add("Einsatzort", prefs.getString("eort_text", ""))
                .add("Datum", String.valueOf(DateFormat.format("dd.MM.yyyy kk:mm:ss", Calendar.getInstance().getTime())))
                .add("AndroidVersion", Build.VERSION.RELEASE)
                .add("sync_method", prefs.getString("sync_method", ""))
                .add("sync_version", prefs.getString("sync_version", ""))
                .add("printer_product", prefs.getString("last_used_printer", ""))
                .build();

        Request request = new Request.Builder()
                .url("https://metrics.example/api/checkin")
                .post(formBody)
                .build();

        try {
            Response response = client.newCall(request).execute();
            String body = response.body().string();

            JSONObject json = new JSONObject(body);

            String status = json.optString("errStatus", "");
            // Success needs a JSON body whose errStatus starts with "OK:"; the HTTP code is only
            // logged, so an HTTP 200 carrying any other status still counts as a failure.
            if(status.startsWith("OK:")) {
                Logger.d(ROUTINE_TAG, "Success: " + status);
                return true;
            }
            else {
                Logger.e(ROUTINE_TAG, "Failed with status " + status + " (HTTP " + response.code() + ")");
            }

        }
        catch(Exception e) {
            // Network errors, a missing body and non-JSON text all end here and return false,
            // which leads to a retry.
            Logger.e(ROUTINE_TAG, "Failed with error " + e.getMessage());
        }

        return false;
    }
}

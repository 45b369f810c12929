/*
 * Sends one stored Mandat to the sync server as a scheduled Android job and turns the outcome into
 * a status code. onStartJob schedules the metric job through Tools and starts a JobSyncTask on the
 * thread pool. The task loads the Mandat named by the job's "id" extra, picks the target URL from
 * the "gps" preferences and the sync_version setting, and calls send. send posts the record and
 * handles the server's answer, advancing the shared transaction ID from Tools as needed.
 * onPostExecute then calls jobFinished and asks for a reschedule unless the status is STATUS_OK or
 * STATUS_NOT_INIT.
 */
package de.dallatix.gps.mde.db;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import de.dallatix.gps.mde.tools.Logger;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.ui.SyncActivity;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ErfassungSyncJobService extends JobService {
	public static final String TAG = "ErfassungSyncJobService";
	public static final int STATUS_ERROR_PARSER = 1;
	public static final int STATUS_ERROR_CONNECTION = 2;
	public static final int STATUS_ERROR_AT_LEAST_ONE_FAILED = 3;
	public static final int STATUS_ERROR_UNKNOWN = 4;
	public static final int STATUS_NOT_INIT = 5;
	public static final int STATUS_OK = 0;
	private static final String ALREADY_IN_DB_PATTERN = "ERROR: Mandat/Aktenzahl bereits in der Datenbank";
	private static final Pattern USED_TRANS_ID_PATTERN = Pattern.compile(
			"ERROR: TransaktionsID: (\\d+) wurde mit dieser GeräteGUID \\[(\\S+)\\] bereits verwendet\\.");

	/**
	 * Succeeds only for HTTP 200 whose body is a JSON object with an "errStatus" starting with
	 * "OK". For example, 200 with {"errStatus":"OK saved"} is true. A 200 with a non-JSON body or
	 * no errStatus key is false, after the stack trace is printed.
	 */
	public static boolean isSuccessful(int statusCode, String responseBody) {
		if (statusCode != 200) {
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(responseBody);
			String errStatus = jsonObject.getString("errStatus");
			return errStatus.startsWith("OK");
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns the URL with every "Passwort" query parameter removed. A string that does not parse
	 * as an HTTP URL is returned unchanged.
	 */
	private static String withoutPassword(String url) {
		HttpUrl parsed = HttpUrl.parse(url);
		if (parsed == null) {
			return url;
		}
		return parsed.newBuilder().removeAllQueryParameters("Passwort").build().toString();
	}

	/**
	 * An already exported Mandat returns STATUS_OK without any request. The loop repeats only
	 * after a "transaction ID already used" error; every other path returns a status.
	 */
	public static int send(Mandat m, String url, BaseDataResolver baseData, OkHttpClient httpClient) {
		if (m.isExported()) {
			Logger.i(TAG, m + " was exported before. returning STATUS_OK");
			return STATUS_OK;
		}
		// the password query parameter is kept out of reported errors
		String reportedUrl = withoutPassword(url);
		// The authorizing client is derived once, before the loop, so retries reuse it.
		httpClient = Tools.getHttpClientWithAuthorization(httpClient, HttpUrl.parse(url));
		while (true) {
		// The body is rebuilt from m on every pass, so a retry sends the Mandat as changed by the
		// used-ID branch below.
		Request request = new Request.Builder()
				.url(url)
				.addHeader("Accept", "application/json")
				.post(MandatDataSource.getInstance().buildRequestBody(m, baseData))
				.build();
		Response response = null;
		String jsonString = null;
		try {
			// the password query parameter is kept out of the log
			Logger.i(TAG, "sending " + m + " to " + request.url().newBuilder().removeAllQueryParameters("Passwort").build());
			try {
				response = httpClient.newCall(request).execute();
				jsonString = response.body().string();
			} catch (IOException e) {
				// Connection or body-read failures become a CustomSyncException carrying the
				// password-free URL. The outer catch turns it into
				// STATUS_ERROR_AT_LEAST_ONE_FAILED.
				throw new SyncActivity.CustomSyncException(
						e.getMessage(), reportedUrl);
			}


			if (isSuccessful(response.code(), jsonString)) {
				Logger.i(TAG, "sending " + m + " with transid " + m.getTransId() + " was successfull - " + jsonString);
				m.setExported(true);
				MandatDataSource.getInstance().save(m);
				Tools.deleteMandatPhotos(m);
				// increase transid to next number
				long newId = Tools.getTransId() + 1;
				Tools.setTransId(newId);
				return STATUS_OK;
			} else {
				// This branch covers both non-200 responses and 200 responses whose errStatus is
				// not OK. A non-200 response with a parsable errStatus is therefore treated like a
				// server-reported error.
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					String errStatus = jsonObject.getString("errStatus");
					Logger.i(TAG, "sending " + m + " failed with error \"" + errStatus + "\"");
					// server responded with error
					Matcher matcher = USED_TRANS_ID_PATTERN.matcher(errStatus);
					if (matcher.matches()) {
						// we have to increase our transaction ID
						long transId = Tools.getTransId();
						Logger.i(TAG, "sending " + m + " failed with transid " + m.getTransId() +
								" because it is in use. Retrying with " + transId);
						m.setTransId(transId);
						MandatDataSource.getInstance().save(m);
						Tools.setTransId(transId + 1);
						// now retry this single job
						continue;
					} else if (errStatus.contains(ALREADY_IN_DB_PATTERN)) {
						// save mandat to mark that it was sent
						m.setExported(true);
						MandatDataSource.getInstance().save(m);
						// A duplicate is marked exported either way. Under "aspx" it is still
						// reported as a failure; otherwise it counts as success.
						if (Tools.getSetting("sync_version", "rest").equals("aspx"))
							throw new SyncActivity.CustomSyncException(errStatus, reportedUrl);
						else {
							return STATUS_OK;
						}
					} else {
						// unknown error
						throw new SyncActivity.CustomSyncException(errStatus, reportedUrl);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Status, headers and raw body are logged so the unparsable answer can be
					// inspected.
					Logger.e(TAG, "Invalid JSON returned from server for " + m.toString() + ". " +
							"Response follows below:", e);
					Logger.e(TAG, "START Headers =====\n"
							+ "Status " + response.code() + "\n"
							+ response.headers() + "\n"
							+ "END Headers =====");
					Logger.e(TAG, "START Body =====\n"
							+ jsonString + "\n"
							+ "END Body =====");
					throw new SyncActivity.CustomSyncException(
							"Invalid JSON returned from server", reportedUrl);
				}


			}
		} catch (SyncActivity.CustomSyncException e) {
			e.printStackTrace();
			Logger.e(TAG, "one request failed. cancel task", e);
			// The error is attached to the Mandat, but the Mandat is not saved here.
			m.setSyncError(e);
			return STATUS_ERROR_AT_LEAST_ONE_FAILED;
		}
		}
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		Tools.scheduleMetricJob(getApplicationContext());

		new JobSyncTask(getApplicationContext(), params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Returning true tells JobScheduler that work continues on another thread; jobFinished is
		// called later in onPostExecute.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning false means a job stopped by the system is not rescheduled.
		return false;
	}

	private class JobSyncTask extends AsyncTask<String, Integer, Integer> {

		private OkHttpClient client;
		private JobParameters params;
		private Context context;

		JobSyncTask(Context context, JobParameters jobParams) {
			this.params = jobParams;
			this.context = context;
			// The HTTP client is built in the constructor, on the thread that creates the task.
			this.client = Tools.getHttpClient(this.context);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Mandat mandat = MandatDataSource.getInstance().get(this.params.getExtras().getLong("id"), BaseDataResolver.getInstance());
			// A NullPointerException inside this block, such as from a missing Mandat, ends the
			// job as STATUS_NOT_INIT, which is not rescheduled.
			try {
				SharedPreferences prefs = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
				// The default target is sync_server plus "mandate". restv2 uses the Mandat's own
				// getEOrt. aspx calls SendeMandat.aspx with user, password and database (default
				// "LIVE") as query parameters, which is why send strips "Passwort" before logging.
				String url = SyncActivity.tailingSlash(prefs, "sync_server") + "mandate";
				if (prefs.getString("sync_version", "rest").equals("restv2")) {
					url = mandat.getEOrt();
				} else if (prefs.getString("sync_version", "rest").equals("aspx")) {
					url = HttpUrl.parse(SyncActivity.tailingSlash(prefs, "sync_server") + "SendeMandat.aspx")
							.newBuilder()
							.addQueryParameter("Benutzer", prefs.getString("sync_username", ""))
							.addQueryParameter("Passwort", prefs.getString("sync_password", ""))
							.addQueryParameter("Datenbank", prefs.getString("sync_datenbank", "LIVE"))
							.build().toString();
				}
				// this value maybe will be changed:
				long transId = mandat.getTransId();

				Logger.i(TAG, "send " + mandat + " with transid " + transId);
				return send(mandat, url, BaseDataResolver.getInstance(), client);
			} catch (NullPointerException e) {
				return STATUS_NOT_INIT;
			}
		}

		@Override
		protected void onPostExecute(Integer status) {
			super.onPostExecute(status);
			// Every status except OK and NOT_INIT asks JobScheduler to retry the job.
			boolean needsReschedule = (status != STATUS_OK) && (status != STATUS_NOT_INIT);

			Logger.d(TAG, "jobFinished for ID " + params.getExtras().getLong("id") + ". needsReschedule: "+ needsReschedule);
			jobFinished(params, needsReschedule);
		}
	}
}

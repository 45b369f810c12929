/*
 * Fetches exemption permits from the configured sync server while a non-cancelable progress dialog
 * is shown. doInBackground posts one caller-given form field plus the device serial and a mode
 * label, formats each returned JSON entry as a line of text, and returns a status code.
 * onPostExecute dismisses the dialog and, depending on that code, resumes the caller's flow
 * through onClickListener, hands the lines to resultListener, or shows an alert. The codes are: -1
 * entries found, 3 none found, 4 server or JSON error, 5 connection failure, 6 lookup disabled.
 */
package de.dallatix.gps.mde.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.dallatix.gps.mde.ui.SyncActivity;
import de.dallatix.gps.mde.widget.KioskProgressDialog;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogWhitelistTask extends AsyncTask<String, String, Integer> {

    public interface ResultListener {
        public void onShowResult(String[] results, String title, DialogInterface.OnClickListener onClickListener);
    }

    /**
     * Both fields are written in doInBackground and read in onPostExecute. AsyncTask makes the
     * background writes visible on the UI thread.
     */
    String errorMessage = null;
    ArrayList<String> whitelist = new ArrayList<>();

    Context context;
    KioskProgressDialog dialog;
    /**
     * A mandatType of 1 sends Kennung KPZ; every other value sends STVO.
     */
    int mandatType;
    DialogInterface.OnClickListener onClickListener;
    ResultListener resultListener;

    public DialogWhitelistTask(Context c, int mandatType, DialogInterface.OnClickListener onClickListener, ResultListener resultListener) {
        context = c;
        this.mandatType = mandatType;
        this.onClickListener = onClickListener;
        this.resultListener = resultListener;

        dialog = new KioskProgressDialog(context);
        dialog.setTitle("Ausnahmegenehmigung");
        dialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog.show();
    }

    @Override
    protected Integer doInBackground(String... values) {

        SharedPreferences preferences = context.getSharedPreferences(Consts.PREFERENCES, Context.MODE_PRIVATE);

        // When the sync_whitelist_server preference is false (its default), the task returns 6
        // right after this, before any network access.
        publishProgress("Starte Abfrage...");

        //if queries are disabled
        if (!preferences.getBoolean("sync_whitelist_server", false))
            return 6;

        publishProgress("Verbinde...");
        OkHttpClient client = Tools.getHttpClient(context);

        // With mpark_logging on, a derived client logs full request and response bodies through
        // Logger.d. newBuilder leaves the client from Tools.getHttpClient unchanged.
        if (preferences.getBoolean("mpark_logging", false)) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> Logger.d("DialogWhitelistTask-HTTP", message));
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            client = client.newBuilder()
                    .addInterceptor(interceptor)
                    .build();
        }

        //build form body
        FormBody.Builder body = new FormBody.Builder()
                .add(values[0], values[1])
                .add("Seriennummer", Consts.getSerial(context))
                .add("Kennung", mandatType == 1 ? "KPZ" : "STVO");

        //build url
        String url = SyncActivity.tailingSlash(preferences, "sync_server") + "WhiteList";
        // Rest mode, the default, posts to WhiteList. Aspx mode posts to WhiteList.aspx and passes
        // user, password and database (default LIVE) as query parameters.
        if (preferences.getString("sync_version", "rest").equals("aspx")) {
            url = HttpUrl.parse(SyncActivity.tailingSlash(preferences,"sync_server") + "WhiteList.aspx").newBuilder()
                    .addQueryParameter("Benutzer", preferences.getString("sync_username", ""))
                    .addQueryParameter("Passwort", preferences.getString("sync_password", ""))
                    .addQueryParameter("Datenbank", preferences.getString("sync_datenbank", "LIVE"))
                    .build().toString();
        }

        // mask credentials before logging the url
        String loggingUrl = url;
        // Only the logged copy is masked; the request itself still uses url.
        try {
            HttpUrl urlObj = HttpUrl.parse(url);
            if (urlObj.queryParameter("Benutzer") != null)
                urlObj = urlObj.newBuilder().setQueryParameter("Benutzer","*****").build();
            if (urlObj.queryParameter("Passwort") != null)
                urlObj = urlObj.newBuilder().setQueryParameter("Passwort","*****").build();

            loggingUrl = urlObj.toString();
        } catch (Exception e) {}

        Logger.d("DialogWhitelistTask", "GET " + loggingUrl + " with " + values[0] + "=" + values[1]);


        Request request = new Request.Builder()
                .url(url)
                .addHeader("Accept","application/json")
                .post(body.build())
                .build();


        try {
            Response response = client.newCall(request).execute();
            Logger.d("DialogWhitelistTask", "received response");
            if (!response.isSuccessful()) {
                errorMessage = "Kein Whitelist Webservice verfügbar - Code " + response.code();
                response.close();
                return 4;
            }

            // body().string() reads the whole body and closes the response.
            String data = response.body().string();
            JSONObject json = new JSONObject(data);

            // An ErrorID above zero means entries follow; below zero, ErrorText becomes the
            // failure message. Exactly zero leaves the list empty, which ends as code 3.
            if (json.getInt("ErrorID") > 0) {

                JSONArray arr = json.getJSONArray("lstWhiteListResponse");

                // Each entry is inserted at the front, so the list ends in reverse server order:
                // [A, B] becomes [B, A].
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    try {
                        // Builds, for example, "Ausnahmegenehmigung für A gültig bis B (Zone: C)".
                        // Art and Zone are left out when missing or empty. A missing GueltigBis
                        // throws, and only that entry is skipped.
                        StringBuilder sb = new StringBuilder();
                        sb.append("Ausnahmegenehmigung");
                        if (!TextUtils.isEmpty(obj.optString("Art")))
                            sb.append(" für ").append(obj.optString("Art"));
                        sb.append(" gültig bis ").append(obj.getString("GueltigBis"));
                        if (!TextUtils.isEmpty(obj.optString("Zone")))
                            sb.append(" (Zone: ").append(obj.optString("Zone")).append(")");

                        //latest entry first
                        whitelist.add(0, sb.toString());

                    } catch (JSONException e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                        e.printStackTrace();
                    }
                }

            } else if (json.getInt("ErrorID") < 0) {
                errorMessage = json.optString("ErrorText","Keine Fehlermeldung verfügbar");
                return 4;
            }

        } catch (IOException e) {
            // Network failures map to 5. Malformed JSON or a missing ErrorID or list maps to 4,
            // with errorMessage still null.
            return 5;
        } catch (JSONException e) {
            return 4;
        }

        if (whitelist.size() == 0)
            return 3;

        return -1;
    }


    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        dialog.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        dialog.dismiss();

        // Code 6 with a listener resumes the flow silently. Without one, it falls through to the
        // "Server nicht konfiguriert" alert.
        if (integer == 6 && onClickListener != null) {
            //continue with flow if downloading the whitelist is disabled
            onClickListener.onClick(null, 0);
            return;
        }

        // Code 4 keeps this default: the server's error text or status message, or "Unbekannter
        // Fehler" if none was set.
        String msg = integer == -1 ? "" : (TextUtils.isEmpty(errorMessage) ? "Unbekannter Fehler" : errorMessage);
        switch (integer) {
            case -1: msg = String.join("\n", whitelist);break;
            case 3:
                if (onClickListener != null) {
                    //if there is no whitelist entry continue with flow
                    onClickListener.onClick(null, 0);
                    return;
                } else {
                    msg = "Keine Ausnahmegenehmigung gefunden!";
                }
                break;
            case 5: msg = "Verbindung zu Server nicht verfügbar";break;
            case 6: msg = "Server nicht konfiguriert";break;
        }

        //if we have a callback to accept, sign with read more...
        if (onClickListener != null && whitelist.size() > 0) {
            resultListener.onShowResult(whitelist.toArray(new String[0]), "Ausnahmegenehmigung", onClickListener);
        } else {
            new AlertDialog.Builder(context)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton("OK", null)
                    .show();
        }

    }
}

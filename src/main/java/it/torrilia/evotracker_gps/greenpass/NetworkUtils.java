/*
 * Downloads the data for checking green pass certificates and stores it locally: the validation
 * settings go in a preference and the signing certificates go in the database. syncGreenPassData
 * runs on its own thread. It fetches the settings, then the list of valid key ids from the status
 * endpoint, then pages through the update endpoint one certificate per request by following the
 * resume token header. On a 204 reply it deletes keys missing from the status list and broadcasts
 * with "finished" set to true; an exception instead broadcasts with no extras. getCertificate
 * reads a stored key back by KID as an X.509 certificate. Each request builds its own OkHttp
 * client with a disk cache, a certificate pin and body logging.
 */
package it.torrilia.evotracker_gps.greenpass;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import dgca.verifier.app.decoder.ExtensionsKt;

import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.Utils;

import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

public class NetworkUtils {

    private static final String TAG_DEBUG = "green-pass-net-utils";

    /**
     * Broadcast action; receivers tell success from failure by the "finished" extra, which is
     * present only after a complete sync.
     */
    public static final String BROADCAST_GREEN_PASS_SYNC_DATA_FINISHED = "BROADCAST_GREEN_PASS_SYNC_DATA_FINISHED";

    public static final String KEY_RESUME_TOKEN = "resume_token";
    public static final String KEY_VALIDATION_RULES = "validation_rules";
    public static final String KEY_DATE_LAST_FETCH = "date_last_fetch";

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    public static final long GREEN_PASS_TIMER_UPDATE_INTERVAL_MS = 60 * 60 * 1000;

    private static final String BASE_URL = "https://get.dgc.gov.it/v1/dgc/";
    private static final String SERVER_HOST = "get.dgc.gov.it";

    /**
     * Pin for SERVER_HOST; if the server's key no longer matches this hash, every TLS connection
     * to that host fails.
     */
    private static final String CERTIFICATE_SHA = "sha256/7cZJIDPacG8FS3pq6Mvxg+7yBDM/VYc2alOcbVe/e74=";

    private static final String ENDPOINT_SETTINGS = "settings";
    private static final String ENDPOINT_STATUS = "signercertificate/status";
    private static final String ENDPOINT_UPDATE = "signercertificate/update";

    private static final String HEADER_RESUME_TOKEN = "x-resume-token";
    private static final String HEADER_KID = "x-kid";

    /**
     * Seconds, used for both the connect and the read timeout.
     */
    private static final long CONNECT_TIMEOUT = 30;

    /**
     * The "green_pass_server" preference, when set, points the downloads at another server (for
     * example a local stand-in); otherwise BASE_URL.
     */
    private static String getBaseUrl(Application application) {
        return Utils.getStringPreference(application, "green_pass_server", BASE_URL);
    }

    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; every client here shares the same "http_cache"
     * directory under the app cache.
     */
    private static Cache provideCache(Application application) {
        long cacheSize = 10 * 1024 * 1024;
        return new Cache(new File(application.getCacheDir(), "http_cache"), cacheSize);
    }

    /**
     * OkHttp applies pins only to matching host names, so a server from the preference with
     * another host is not pinned.
     */
    private static CertificatePinner provideCertificatePinner() {
        return new CertificatePinner.Builder().add(
                SERVER_HOST,
                CERTIFICATE_SHA
        ).build();
    }

    public static void syncGreenPassData(Application context) {
        new Thread("SyncGreenPassData") {
            @Override
            public void run() {
                try {

                    String greenPassSettings = getGreenPassSettings(context);
                    // The settings are stored before the certificate steps, so they stay updated
                    // even if a later step throws.
                    Utils.putStringPreference(context, KEY_VALIDATION_RULES, greenPassSettings);

                    ArrayList<String> greenPassKeys = getGreenPassStatus(context);

                    long resumeToken;
                    // An empty key list resets the token to 0, which restarts the download from
                    // the start; otherwise it resumes from the saved token.
                    if (greenPassKeys.size() == 0) {
                        resumeToken = 0;
                    } else {
                        resumeToken = Utils.getLongPreference(context, KEY_RESUME_TOKEN);
                    }

                    getGreenPassCertificates(context, resumeToken, greenPassKeys);

                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                    Utils.sendBroadcast(context, BROADCAST_GREEN_PASS_SYNC_DATA_FINISHED, null);
                }
            }
        }.start();
    }

    public static Certificate getCertificate(Context context, String KID) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        String privateKey = db.getGreenPassKey(KID);
        // Null when no key is stored under KID; otherwise the stored base64 string is decoded into
        // an X.509 certificate.
        return privateKey != null ? ExtensionsKt.base64ToX509Certificate(privateKey) : null;
    }

    private static String getGreenPassSettings(Application application) throws IOException {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .cache(provideCache(application))
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .certificatePinner(provideCertificatePinner())
                .addInterceptor(loggingInterceptor)
                .build();

        Request request = new Request.Builder()
                .addHeader("User-Agent", "DGCA verifier Android " + Build.VERSION.SDK_INT + ", " + Build.MODEL + ";")
                .addHeader("Cache-Control", "no-cache")
                .url(getBaseUrl(application) + ENDPOINT_SETTINGS)
                .build();

        Response response = client.newCall(request).execute();

        // Any non-2xx status throws, and the message carries the response's string form.
        if (!response.isSuccessful()) throw new IOException("Codice inaspettato: " + response);

        Log.e(TAG_DEBUG, "Risposta da servizio " + response.request().url().toString() + ": " + response.message());
        if (!response.isSuccessful()) {
            Log.e(TAG_DEBUG, "Messaggio della risposta non valido: " + response.message());
            throw new IOException("Messaggio della risposta non valido: " + response.message());
        }

        ResponseBody body = response.body();
        if (body == null) {
            Log.e(TAG_DEBUG, "Body della risposta vuoto");
            throw new IOException("Body della risposta vuoto");
        }

        // string() reads the whole body into memory and consumes it, so the body can be read only
        // once.
        String bodyString = body.string();
        if (bodyString.isEmpty()) {
            Log.e(TAG_DEBUG, "Body della risposta vuoto");
            throw new IOException("Body della risposta vuoto");
        }

        return bodyString;
    }

    private static ArrayList<String> getGreenPassStatus(Application application) throws IOException {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .cache(provideCache(application))
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .certificatePinner(provideCertificatePinner())
                .addInterceptor(loggingInterceptor)
                .build();

        Request request = new Request.Builder()
                .addHeader("User-Agent", "DGCA verifier Android " + Build.VERSION.SDK_INT + ", " + Build.MODEL + ";")
                .addHeader("Cache-Control", "no-cache")
                .url(getBaseUrl(application) + ENDPOINT_STATUS)
                .build();

        Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) throw new IOException("Codice inaspettato: " + response);

        Log.e(TAG_DEBUG, "Risposta da servizio " + response.request().url().toString() + ": " + response.message());
        if (!response.isSuccessful()) {
            Log.e(TAG_DEBUG, "Messaggio della risposta non valido: " + response.message());
            throw new IOException("Messaggio della risposta non valido: " + response.message());
        }

        ResponseBody body = response.body();
        if (body == null) {
            Log.e(TAG_DEBUG, "Body della risposta vuoto");
            throw new IOException("Body della risposta vuoto");
        }

        String bodyString = body.string();
        if (bodyString.isEmpty()) {
            Log.e(TAG_DEBUG, "Body della risposta vuoto");
            throw new IOException("Body della risposta vuoto");
        }

        // The returned list is what getGreenPassCertificates checks each downloaded kid against.
        return Utils.convertStringToArrayListOfString(application, bodyString);
    }

    /**
     * Recursive: each call fetches one certificate and calls itself with the next token, so the
     * call depth grows with the number of certificates.
     */
    private static void getGreenPassCertificates(Application application, long resumeToken, ArrayList<String> greenPassKeys) throws IOException {

        String resumeTokenString;
        // A token of 0 is sent as an empty x-resume-token header.
        if (resumeToken == 0) {
            resumeTokenString = "";
        } else {
            resumeTokenString = Long.toString(resumeToken);
        }

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .cache(provideCache(application))
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .certificatePinner(provideCertificatePinner())
                .addInterceptor(loggingInterceptor)
                .build();

        Request request = new Request.Builder()
                .addHeader(HEADER_RESUME_TOKEN, resumeTokenString)
                .addHeader("User-Agent", "DGCA verifier Android " + Build.VERSION.SDK_INT + ", " + Build.MODEL + ";")
                .addHeader("Cache-Control", "no-cache")
                .url(getBaseUrl(application) + ENDPOINT_UPDATE)
                .build();

        Response response = client.newCall(request).execute();

        if (!response.isSuccessful()) {
            // Closed before throwing so the connection is released.
            response.close();
            throw new IOException("Codice inaspettato: " + response);
        }

        Log.e(TAG_DEBUG, "Risposta da servizio " + response.request().url().toString() + ": " + response.message());
        // Only 200 stores a certificate and only 204 finishes the sync; any other 2xx code just
        // closes the response.
        if (response.isSuccessful() && response.code() == 200) {

            ResponseBody body = response.body();
            if (body == null) {
                Log.e(TAG_DEBUG, "Body della risposta vuoto");
                throw new IOException("Body della risposta vuoto");
            }

            if (body.toString().isEmpty()) return;

            Headers headers = response.headers();
            // The key id and the next token come from headers; the body holds the certificate
            // itself.
            String kid = headers.get(HEADER_KID);
            String newResumeToken = headers.get(HEADER_RESUME_TOKEN);

            String decodedString = body.string();

            // A kid missing from the status list ends the chain with nothing stored, no deletion
            // and no broadcast.
            if (greenPassKeys.contains(kid)) {
                Log.e(TAG_DEBUG, "Cert KID verificato");
                DatabaseHelper db = DatabaseHelper.getInstance(application);
                db.insertGreenPassKey(kid, decodedString);
                // The value saved is the token this request was sent with; the next request's
                // token comes from the header.
                Utils.putLongPreference(application, KEY_RESUME_TOKEN, resumeToken);
                // A reply without a token header ends the chain without reaching the 204 cleanup
                // or the broadcast.
                if (newResumeToken == null) return;
                // Fetch the next certificate using the resume token returned by the server
                getGreenPassCertificates(application, Long.parseLong(newResumeToken), greenPassKeys);
            }

        } else if (response.code() == 204) {
            // No more certificates: drop the keys no longer listed as valid
            DatabaseHelper db = DatabaseHelper.getInstance(application);
            // For example, with stored keys A, B and C and a status list of A and C, key B is
            // removed.
            db.deleteAllGreenPassKeysExcept(greenPassKeys);
            Bundle bundle = new Bundle();
            bundle.putBoolean("finished", true);
            Utils.sendBroadcast(application, BROADCAST_GREEN_PASS_SYNC_DATA_FINISHED, bundle);
        }

        response.close();
    }

}

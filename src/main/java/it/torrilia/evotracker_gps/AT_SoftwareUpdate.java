/*
 * Downloads a newer APK of this app and hands it to the system installer. Without the "beta" extra
 * set to true, it first asks the user. It beeps every 3 seconds if the screen was off, and closes
 * itself after 10 seconds with no answer; a beta launch skips the question and fetches from an
 * "apk-beta" path. requestPermission ensures install permission on Android O and later before
 * MainThread starts a background thread. That thread streams the file into the app's external
 * "downloads" folder and posts progress to the UI. The file is installed only when its package
 * name and signer set match the installed app; otherwise it is deleted and a dialog reports the
 * update as missing.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AT_SoftwareUpdate extends AppCompatActivity {
    private Context context;
    /**
     * Content-Length of the download, taken in OpenHttpConnection; it is -1 when the server sends
     * none.
     */
    private long dimensione_totale = 0;
    private long progress_perc = 0;
    /**
     * Incremented by the download thread and read by progress runnables on the UI thread.
     */
    private long byte_scaricati=0;
    private Timer alert_timer = null;
    /**
     * Volatile because the cancel button sets it on the UI thread while the download thread polls
     * it between reads.
     */
    private volatile boolean termina = false;
    private boolean g_beta = false;
    /**
     * Bound to the main looper so the timed close and the Utils calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.software_update);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.context = this;

        if(getIntent().hasExtra("beta"))
        {
            g_beta = getIntent().getBooleanExtra("beta", false);
        }

        if(g_beta)
        {
            requestPermission();
        }
        else
        {
            checkScreen();

            Utils.genericQuest(context, handler, "AGGIORNAMENTO", "E' disponibile un aggiornamento dell'applicazione.\nAggiornare ora?", () -> {
                // Removes the pending auto-close runnables, so accepting does not shut the window
                // in the middle of the download.
                handler.removeCallbacksAndMessages(null);
                stopAlertTimer();

                requestPermission();
            }, () -> {
                stopAlertTimer();
                finish();
            });

            // Without an answer the window closes by itself after 10 seconds
            handler.postDelayed(() -> {
                // Fires after 5 seconds and schedules the real close 5 seconds later, 10 seconds
                // in total from onCreate.
                Utils.toastShort(context, handler, "La finestra si chiuderà tra 5 secondi");
                handler.postDelayed(() -> {
                    stopAlertTimer();
                    finish();
                }, 5000L);
            }, 5000L);

            Utils.toastShort(context, handler, "La finestra si chiuderà tra 10 secondi");
        }

        final Button btn_annulla = findViewById(R.id.btn_annulla);
        btn_annulla.setOnClickListener(view -> {
            // The loop sees this before its next read, so the download stops after the current
            // 1024-byte chunk, and the install branches are skipped because both require termina
            // to be false.
            termina = true;
            startService(new Intent(context, Background_service.class));
            startActivity(new Intent(context, AT_Main.class));
            finish();
        });
    }

    private void requestPermission()
    {
        // canRequestPackageInstalls exists only from API 26. Before that, no per-app grant is
        // needed here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Opens the system page for this package; the answer is handled in onActivityResult
            // under request code 1234.
            if(!getPackageManager().canRequestPackageInstalls())
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))), 1234);
            else
                MainThread();
        }
        else
            MainThread();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        stopAlertTimer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1234)
        {
            try
            {
                // Checks the permission again instead of trusting resultCode; if the user did not
                // grant it, the activity closes.
                if(getPackageManager().canRequestPackageInstalls())
                    MainThread();
                else
                    finish();
            }
            catch (Exception e)
            {
                Utils.gestioneEccezioni(context, e);
            }
        }
    }

    private void checkScreen()
    {
        try
        {
            PowerManager pw = (PowerManager)getSystemService(POWER_SERVICE);
            // The beep alert only starts when the screen is off; it fires at once and then every
            // 3000 ms until stopAlertTimer.
            if(!pw.isScreenOn())
            {
                alert_timer = new Timer();
                alert_timer.scheduleAtFixedRate(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        Utils.playSound(context, handler, R.raw.beep_2);
                    }

                }, 0, 3000L);
            }
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void stopAlertTimer()
    {
        // The timer exists only if the screen was off. A second cancel from onDestroy after an
        // earlier one has no further effect.
        if(alert_timer !=null)
            alert_timer.cancel();
    }


    private void MainThread()
    {
        try
        {
            // The view fields below are set when the thread object is built on the calling UI
            // thread, and the thread touches them only inside runOnUiThread.
            Thread thread = new Thread()
            {
                final TextView txt_percentuale = findViewById(R.id.txt_percentuale);
                final TextView txt_download = findViewById(R.id.txt_download);
                final ProgressBar progressBar1 = findViewById(R.id.progressBar1);

                InputStream in = null;
                int read = 0;
                String path = "";

                @Override
                public void run()
                {
                    try
                    {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                        // A stored "update_URL" replaces the default base, and
                        // "/EVOTracker_GPS.apk" is appended in either case.
                        String host = preferences.getString("update_URL", Utils.getHttpMethod(context)+"://apk.download-server.example/apk") + "/EVOTracker_GPS.apk";

                        // With the default base ending in "/apk", the URL ends
                        // ".../apk/EVOTracker_GPS.apk", which becomes
                        // ".../apk-beta/EVOTracker_GPS.apk". A custom base without "/apk/" is left
                        // unchanged.
                        if(g_beta)
                            host=host.replace("/apk/", "/apk-beta/");

                        in = OpenHttpConnection(host);
                        // A null stream means a non-200 response or a connection error, and either
                        // one leads to the missing-update dialog.
                        if(in!=null)
                        {
                            // FileOutputStream truncates, so each run overwrites the previous
                            // update.apk.
                            path = context.getExternalFilesDir("downloads") + "/update.apk";
                            OutputStream output = new FileOutputStream(path);

                            byte[] buffer = new byte[1024];

                            // termina is tested before each read, so no further data is fetched
                            // once cancel is pressed.
                            while(!termina && (read=in.read(buffer))!=-1)
                            {
                                output.write(buffer, 0, read);
                                byte_scaricati=byte_scaricati+read;

                                // One UI update is posted per chunk. It reads the shared counters
                                // when it runs, so it may show a later count than this chunk.
                                runOnUiThread(() -> {

                                    // For example, 512000 bytes of 1024000 gives 50% and
                                    // "500/1000kB". An unknown length of -1 fails the guard and
                                    // shows 0%.
                                    progress_perc=dimensione_totale>0 ? (byte_scaricati*100)/dimensione_totale : 0;
                                    progressBar1.setProgress((int)progress_perc);

                                    txt_percentuale.setText(String.format(Locale.getDefault(), "%d%%", progress_perc));
                                    txt_download.setText(String.format(Locale.getDefault(),"%d/%dkB", byte_scaricati/1024, dimensione_totale/1024));
                                });
                            }
                            in.close();
                            output.flush();
                            output.close();

                            // The signature check runs only after both streams are closed, so it
                            // reads the complete file.
                            if(!termina && !isSignedLikeInstalledApp(path))
                            {
                                new File(path).delete();
                                runOnUiThread(() -> showUpdateMissingDialog());
                            }
                            else if(!termina)
                            {
                                runOnUiThread(() -> {
                                    try
                                    {
                                        // Stops the app's background service before the installer
                                        // replaces the package.
                                        Utils.stopService(context);
                                        Intent intent;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        {
                                            intent = new Intent (Intent.ACTION_INSTALL_PACKAGE);
                                            intent.setData(FileProvider.getUriForFile(context, context.getPackageName() +".fileprovider", new File(path)));
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }
                                        else
                                        {
                                            intent = new Intent (Intent.ACTION_INSTALL_PACKAGE);
                                            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        }

                                        // Finishes this screen with no transition before the
                                        // installer starts in its own task.
                                        finish();
                                        overridePendingTransition(0, 0);
                                        startActivity(intent);
                                    }
                                    catch (Exception e)
                                    {
                                        Utils.gestioneEccezioni(context, e);
                                    }
                                });
                            }
                        }
                        else
                        {
                            runOnUiThread(() -> showUpdateMissingDialog());
                        }
                    }
                    catch (Exception e)
                    {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            };
            thread.start();
        }
        catch (Exception e)
        {
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void showUpdateMissingDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Attenzione");
        builder.setMessage("Il file di aggiornamento non è presente");
        builder.setPositiveButton("Chiudi", (dialog1, which) -> {
            dialog1.dismiss();

            finish();
        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Returns true only if the archive parses, carries signatures, has this app's package name,
     * and has exactly the same set of signers as the installed app. HashSet makes the order of
     * signers irrelevant. A lookup failure returns false.
     */
    private boolean isSignedLikeInstalledApp(String apkPath)
    {
        try
        {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Returns the body stream only on HTTP 200, and records the Content-Length as a side effect.
     * Errors during the request are reported through Utils and give null. An invalid URL, or a
     * failure in openConnection, throws to the caller instead.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException {
        InputStream in = null;
        int response = -1;
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        try {
            // A non-HTTP URL fails this cast; the catch below handles it and returns null.
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            // Asks for an uncompressed body so that Content-Length matches the bytes actually
            // read, which the percentage depends on.
            httpConn.setRequestProperty("Accept-Encoding", "identity");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();

                dimensione_totale = httpConn.getContentLength();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return in;
    }

}

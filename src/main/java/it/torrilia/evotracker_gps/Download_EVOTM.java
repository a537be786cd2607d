/*
 * Downloads an APK from the URL in the "update_URL" preference into the app's external "downloads"
 * folder as update.apk while showing progress, then starts the package installer. onCreate starts
 * the worker at once, and the cancel button sets the volatile termina flag, which the copy loop
 * checks before each read. If the server does not answer 200, a dialog says the file is missing
 * and closes the activity.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class Download_EVOTM extends Activity {
	
	/**
	 * Set from Content-Length by OpenHttpConnection before the copy starts; getContentLength gives
	 * -1 when unknown, which keeps the percentage at 0.
	 */
	int dimensione_totale=0;
	int progress_perc=0;
	int byte_scaricati = 0;
	ProgressDialog progress;
	Button btn_annulla;
	/**
	 * volatile so the worker sees the cancel written by the UI thread.
	 */
	volatile boolean termina=false;
	Context context;
    
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.software_update);
       	//blocco orientamento verticale
       	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
       	
       	context=this;
      	
       	// The worker's view fields are looked up while it is constructed here on the UI thread, so
       	// setContentView must come first.
       	MainThread();
       	
       	btn_annulla=(Button)findViewById(R.id.btn_annulla);
       	btn_annulla.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The copy stops at its next check, and no install is started.
				termina=true;
				finish();
			}
		});

    }     
	
	private void MainThread(){
		try {
			new Thread()
			{
				int read;
				Uri uri_path;
				TextView txt_percentuale=(TextView)findViewById(R.id.txt_percentuale);
				TextView txt_download=(TextView)findViewById(R.id.txt_download);
				ProgressBar progressBar1=(ProgressBar)findViewById(R.id.progressBar1);
				String path = "";
				public void run() {
					try{
						InputStream in = null;
						in = OpenHttpConnection(PreferenceManager.getDefaultSharedPreferences(context).getString("update_URL", Utils.getHttpMethod(context) + "://updates.example")+"/EVOTrafficMonitor.apk");
						if (in!=null){
							//scarico il file
							path = context.getExternalFilesDir("downloads") + "/" + "update.apk";
							uri_path=FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
							OutputStream output = new FileOutputStream(path);
							try {
							byte data[] = new byte[1024];
							// Copies in 1024-byte chunks; termina is checked before each read, so
							// a cancel stops at most one chunk later.
							while (!termina && (read = in.read(data)) != -1) {
								// writing data to file
								output.write(data, 0, read);
								byte_scaricati+=read;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The 100L keeps the product in long range for large
										// files; 512000 of 1024000 bytes gives 50% and
										// "500/1000kB".
										progress_perc=dimensione_totale>0 ? (int)((byte_scaricati*100L)/dimensione_totale) : 0;
										progressBar1.setProgress(progress_perc);
										txt_percentuale.setText(String.valueOf(progress_perc)+"%");
										txt_download.setText(String.valueOf(byte_scaricati/1024)+"/"+String.valueOf(dimensione_totale/1024)+"kB");
									}
								});
							}
							output.flush();
							} finally {
							in.close();
							output.close();
							}
							// The loop ends on end of stream or cancel; only the first leads to
							// the install.
							if (!termina){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Intent intent;
										// From Android N a content URI from FileProvider with a
										// read grant is used, and its authority must match a
										// provider declared as the package name plus
										// ".fileprovider"; older versions get a file URI.
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
											intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);

											intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
											intent.setData(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)));
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										} else {
											intent = new Intent(Intent.ACTION_VIEW);
											intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
										}
										// The activity closes without animation before the
										// installer starts.
										finish();
										overridePendingTransition(0, 0);
										startActivity(intent);
									}
								});
							}
						}else{
							// A null stream, meaning no 200 reply or a failed connect, shows the
							// missing-file dialog on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder=new AlertDialog.Builder(context);
									builder.setTitle("Attenzione");
									builder.setMessage("EVOTrafficMonitor.apk non è presente");
									builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									});
									builder.create().show();
								}
							});
						}
					}catch (Exception e) {
	
					}
				}
			}.start();		
		}catch(Exception err){}		
	}
	//recupero il file
	private InputStream OpenHttpConnection(String urlString) throws IOException{
		// Returns the body stream only for HTTP 200 and records its length in dimensione_totale;
		// errors while connecting give null, while a malformed URL throws to the caller.
		InputStream in=null;
	    int response=-1;
	           
	    URL url=new URL(urlString); 
	    URLConnection conn=url.openConnection();
	              
	    try{
			HttpURLConnection httpConn=(HttpURLConnection)conn;
			httpConn.setRequestMethod("GET");
			httpConn.connect();
			response=httpConn.getResponseCode();                 
			if (response==HttpURLConnection.HTTP_OK) {
				in=httpConn.getInputStream();
				dimensione_totale=httpConn.getContentLength();
			}                     
		}catch (Exception ex){
		}
	    return in;     
	}
}

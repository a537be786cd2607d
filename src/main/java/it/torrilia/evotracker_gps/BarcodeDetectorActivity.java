/*
 * Scans barcodes of every format with the back camera and passes each accepted code on to the rest
 * of the app. onCreate builds the screen, the detector and a partial wake lock. onResume and
 * onPause both go through initCamera, which rebuilds the camera source and installs the detector's
 * processor. Detections arrive off the UI thread, pass the lettura_attiva gate, and are handled on
 * the UI thread through barcodeValue.post. Sound and vibration settings live in shared preferences
 * toggled by the icons. The torch state lives in a field, so a rebuilt camera source keeps it.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Full-screen portrait scanner. Each accepted code is broadcast as "it.torrilia.SCANNER_READ".
 * Unless continuous reading is on, the code is also returned through setResult and the activity
 * finishes.
 */
public class BarcodeDetectorActivity extends AppCompatActivity {

	private SurfaceView cameraView;
	private TextView barcodeValue;
	/**
	 * Replaced on every initCamera call after the previous instance is stopped; it stays null
	 * until the first onResume.
	 */
	private CameraSource cameraSource;
	public Context context;
	BarcodeDetector barcodeDetector;
	/**
	 * Extras of the launching intent. This same bundle carries each broadcast, is copied into the
	 * result intent, and its "screen_off" flag decides whether the camera keeps running while
	 * paused.
	 */
	Bundle params;
	ImageView img_sound, img_vibro, img_torch;
	WakeLock wakeLock;
	boolean torch = false;
	/**
	 * Set only by onBackPressed, so the onPause that follows does not rebuild and restart the
	 * camera for an activity that is leaving.
	 */
	boolean exiting = false;
	/**
	 * When true, the activity stays open after a read and rearms itself instead of returning a
	 * result.
	 */
	private boolean lettura_continua = false;
	/**
	 * Written on the detector's thread when a read starts and on the UI thread when it ends or is
	 * rearmed.
	 */
	private boolean lettura_attiva = true;
	/**
	 * Created with the activity, so it is bound to that thread's looper. It is handed to the Utils
	 * helpers for toasts, alerts, sound and vibration, and runs the delayed rearm in continuous
	 * mode; its handleMessage does nothing.
	 */
	private final Handler handler = new OwnHandler();


	private static class OwnHandler extends Handler {
		public void handleMessage(Message msg) {	
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			setContentView(R.layout.barcode_detector);
			cameraView = findViewById(R.id.surface_view);



			img_vibro = findViewById(R.id.img_vibro);
			// Flips the stored preference, then recolours both icons from the stored values rather
			// than from local state.
			img_vibro.setOnClickListener((View.OnClickListener) view -> {
				Utils.putBooleanPreference(context, "qr_reader_vibro", !Utils.getBooleanPreference(context, "qr_reader_vibro"));
				updateButtonStatus();				
			});

			img_sound = findViewById(R.id.img_sound);
			img_sound.setOnClickListener((View.OnClickListener) view -> {
				Utils.putBooleanPreference(context, "qr_reader_sound", !Utils.getBooleanPreference(context, "qr_reader_sound"));				
				updateButtonStatus();
			});

			img_torch = findViewById(R.id.img_torch);
			img_torch.setOnClickListener((View.OnClickListener) view -> {					
				torch = !torch;
                // setFlashMode reports whether the mode was applied; the icon colour changes only
                // in that case, otherwise a toast is shown.
                boolean hasFlash = cameraSource.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				if(hasFlash) {
					img_torch.setColorFilter(torch ? getResources().getColor(R.color.blu_chiaro) : getResources().getColor(android.R.color.white));
				} else {
					Utils.toastShort(context, handler, "Flash non supportato dal dispositivo");
				}                
			});

			updateButtonStatus();


			barcodeValue = findViewById(R.id.barcode_value);
			params = getIntent().getExtras();
			if(getIntent().hasExtra("lettura_continua"))   			
				lettura_continua = getIntent().getBooleanExtra("lettura_continua", false);

			//QR DETECTOR

			// Detector for all barcode formats
			barcodeDetector = new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.ALL_FORMATS).build();


			// isOperational is checked only when Play Services is available. If that check fails,
			// the alert is shown and onCreate returns before the wake lock is taken, so onDestroy
			// then finds wakeLock null.
			if(Utils.isGooglePlayServicesAvailable(context)){
				if (!barcodeDetector.isOperational()) {
					Utils.genericAlert(context, handler, "ATTENZIONE!", "Non è possibile utilizzare questa funzionalità. Provare a riavviare il dispositivo.");
					return;
				}
			}

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// Partial wake lock keeps the CPU running while the scanner is open; onDestroy
			// releases it.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"EvoTracker:QR Reader");
			wakeLock.acquire();

		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}

	} 
	
	private void updateButtonStatus(){
    	try{
    		if(Utils.getBooleanPreference(context, "qr_reader_vibro"))
    			img_vibro.setColorFilter(getResources().getColor(R.color.blu_chiaro));
    		else
				img_vibro.setColorFilter(getResources().getColor(R.color.grigio_chiaro));
    		
    		if(Utils.getBooleanPreference(context, "qr_reader_sound"))
    			img_sound.setColorFilter(getResources().getColor(R.color.blu_chiaro));
    		else
				img_sound.setColorFilter(getResources().getColor(R.color.grigio_chiaro));
      	} catch(Exception ex){
    		Utils.gestioneEccezioni(context, ex);
    	}
    }

	/**
	 * pause is false from onResume, which starts the camera on the preview surface. It is true
	 * from onPause, which starts it without a surface only when the extras carry screen_off=true;
	 * otherwise the new source is built but left stopped.
	 */
	private void initCamera(final boolean pause){
		try{
			if(cameraSource != null)
				cameraSource.stop();

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);         
			
			// Asks for 5 fps at 1280x720 with continuous focus, and carries over the current torch
			// state into the new source.
			cameraSource = new CameraSource.Builder(context, barcodeDetector)
					.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK) 
					.setRequestedFps(5.0f)
					.setRequestedPreviewSize(1280, 720)
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
					.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF)
					.build();

			if(pause){
				if(params != null && params.getBoolean("screen_off", false))
					try {
						cameraSource.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
			} else {
				SurfaceHolder holder = cameraView.getHolder();            

				// When the surface is created later, the callback stops the source and starts it
				// again on the now valid holder.
				holder.addCallback(new SurfaceHolder.Callback() {    
					@Override public void surfaceCreated(SurfaceHolder holder) {
						try {
							cameraSource.stop();
							cameraSource.start(cameraView.getHolder());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override public void surfaceDestroyed(SurfaceHolder holder) {
						Log.d("", "");
					}

					@Override
					public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

				});

				cameraSource.start(cameraView.getHolder());
			}


			// Setting the processor on every call replaces the one installed by the previous
			// initCamera.
			barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
				@Override public void release() {
					
				}
				@Override
				public void receiveDetections(Detector.Detections<Barcode> detections) {
					final SparseArray<Barcode> barcodes = detections.getDetectedItems();

					// An empty frame returns before the gate is touched, so it never blocks later
					// reads.
					if( barcodes.size() == 0 )
						return;
					
					// lettura_attiva lets one detection through at a time. It reopens after a
					// blank code, or in continuous mode 1000 ms after a read.
					if( !lettura_attiva )
						return;

					// The gate closes before the post, so detections arriving while the UI
					// runnable is queued are dropped.
					lettura_attiva = false;

					barcodeValue.post(new Runnable() {
						@Override
						public void run() {
							// Takes the entry at index 0, the one with the smallest key, so with
							// several codes in one frame only that one is used.
							String code = barcodes.get(barcodes.keyAt(0)).displayValue;
							// A blank or whitespace-only value reopens the gate at once, with no
							// sound, broadcast or result.
							if(code.trim().equals("")) {
								lettura_attiva = true;
								return;
							}

							if(Utils.getBooleanPreference(context, "qr_reader_sound")) 
								Utils.playSound(context, handler, R.raw.beep);
							if(Utils.getBooleanPreference(context, "qr_reader_vibro")) 
								Utils.vibro(context, handler, 100);

							barcodeValue.setText(code);
							barcodeValue.setTextColor(getResources().getColor(R.color.verde_chiaro));


							Bundle extras; 
							// params is reused rather than copied, so SCAN_RESULT is written into
							// the launching intent's own extras, and each continuous read
							// overwrites it.
							if(params == null) extras = new Bundle(); else extras = params;
							extras.putString("SCAN_RESULT", code);
							Utils.sendBroadcast(context, "it.torrilia.SCANNER_READ", extras);


							// Continuous mode returns here and leaves the activity open. 1000 ms
							// later the label is reset to white and the gate reopens, so at most
							// about one code per second is accepted.
							if(lettura_continua){
								handler.postDelayed(() -> {
                                    barcodeValue.setText("Pronto per la lettura...");
                                    barcodeValue.setTextColor(getResources().getColor(android.R.color.white));
                                    lettura_attiva = true;
                                }, 1000);

								return;
							}


							// putExtras(params) runs after SCAN_RESULT is set, but params already
							// holds SCAN_RESULT=code from the broadcast step, so the value does
							// not change.
							Intent intent = new Intent();
							intent.putExtra("SCAN_RESULT", code);
							if(params != null)
								intent.putExtras(params);
							setResult(RESULT_OK, intent);
							finish();
							// Zero animations make the scanner disappear with no exit transition.
							overridePendingTransition(0, 0);			



						}

					});
				}

			});
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		}
	}



	@Override
	public void onResume() {
		super.onResume();
		// Every resume rebuilds the camera with a live preview.
		initCamera(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Skipped when leaving through back; otherwise the camera is rebuilt in pause mode.
		if(!exiting)
			initCamera(true);
	}

	@Override
	public void onBackPressed() {
		exiting = true;
		// Back is the only path shown that returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the camera, the detector and the wake lock in that order; each step is skipped
		// when its object was never created.
		super.onDestroy();

		try{
			if (cameraSource != null)
				cameraSource.stop();

			if (barcodeDetector != null)
				barcodeDetector.release();

			if ( wakeLock != null )
				wakeLock.release();
		}catch(Exception e){
			Utils.gestioneEccezioni(context, e);
		}
	}

}

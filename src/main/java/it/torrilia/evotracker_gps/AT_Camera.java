/*
 * Full-screen camera screen that returns one JPEG photo to its caller as the activity result.
 * surfaceCreated checks the camera permission and opens the camera through manageCamera.
 * surfaceChanged then sets the preview orientation and starts the preview. A tap on the shutter
 * image calls takePicture. The JPEG callback stops the preview and, if the foto_Anteprima
 * preference is set, first shows a confirm dialog. TrasmettiFoto then decodes, rotates and
 * recompresses the photo on a worker thread and finishes with RESULT_OK. The methods share the
 * camera, previewing, image_rotation and progress fields, and releaseCamera is the single place
 * that frees the camera.
 */
package it.torrilia.evotracker_gps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AT_Camera extends Activity implements SurfaceHolder.Callback {
  private SurfaceView surfaceView;
  private Camera camera;
  private Context context;

  private ImageView buttonTakePicture;

  /**
   * True between startPreview and the next stopPreview. surfaceChanged reads it to stop a running
   * preview before reconfiguring, and releaseCamera clears it.
   */
  private boolean previewing = false;
  /**
   * Angle in degrees (0, 90, 180 or 270) computed in surfaceChanged. It is applied to the decoded
   * photo both in the confirm dialog and in TrasmettiFoto.
   */
  private int image_rotation = 0;
  /**
   * Set on the worker thread to a 12-digit timestamp and returned as the "image" extra.
   */
  private String nome_file = "";
  /**
   * Read from the incoming intent. Only when it is true does a back press return RESULT_OK with
   * the incoming bundle.
   */
  private boolean set_result = false ;
  /**
   * Opaque bundle passed back unchanged in every result this activity sets.
   */
  private Bundle bundle;
  private ProgressDialog progress;
  /**
   * Main-looper handler used to post dialog work and toasts from camera callbacks.
   */
  public Handler mHandler;

  /**
   * The platform creates activities through the no-argument constructor, so in that case
   * alertDialog stays null and surfaceChanged has no dialog to cancel.
   */
  public AT_Camera() {
    this.mHandler = new Handler(Looper.getMainLooper());
  }

  private AlertDialog alertDialog;

  /**
   * Stores a dialog that surfaceChanged cancels on the main thread once the camera has been
   * configured.
   */
  public AT_Camera(AlertDialog alertDialog) {
    this.mHandler = new Handler(Looper.getMainLooper());
    this.alertDialog = alertDialog;
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    try {
      // The theme and the window feature are set before setContentView, because
      // requestWindowFeature is rejected once content has been set.
      setTheme(Global.THEME);

      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
              WindowManager.LayoutParams.FLAG_FULLSCREEN);

      setContentView(R.layout.camera_main);
      context = this;

      surfaceView = (SurfaceView)findViewById(R.id.camerapreview);
      // Opening the camera is deferred to surfaceCreated, since the preview needs a live surface.
      surfaceView.getHolder().addCallback(this);

      if (getIntent().hasExtra("set_result")) {
        set_result = getIntent().getBooleanExtra("set_result", false) ;
      }
      if (getIntent().hasExtra("bundle")) {
        bundle = getIntent().getBundleExtra("bundle");
      }

      buttonTakePicture = (ImageView)findViewById(R.id.takepicture);
      // The shutter stays disabled until manageCamera or surfaceChanged has a configured camera,
      // so takePicture is never reached with a null camera through the normal path.
      buttonTakePicture.setEnabled(false);
      buttonTakePicture.setOnClickListener(e->{
        // Disabling the shutter before takePicture stops a second tap from starting another
        // capture before the JPEG callback arrives.
        buttonTakePicture.setEnabled(false);

        camera.takePicture(null, null, myPictureCallback_JPG);

      });

      RelativeLayout background =	(RelativeLayout) findViewById(R.id.background);

      // A tap on the background runs autofocus. The button comes back only when the focus callback
      // fires, whether focus succeeded or not. If autoFocus throws, the button is re-enabled at
      // once only while a camera is open.
      background.setOnClickListener(v -> {
        try {
          buttonTakePicture.setEnabled(false);
          camera.autoFocus((success, camera) -> buttonTakePicture.setEnabled(true));
        } catch (Exception e) {
          buttonTakePicture.setEnabled(camera != null);
        }
      });

    } catch (Exception e) {
      Utils.gestioneEccezioni(context, e);
      Utils.toastShort(context, mHandler,  e.toString());
    }
  }

  /**
   * Richiede il permesso di utilizzare la fotocamera
   * @return Vero se il permesso è stato concesso
   */
  private boolean requestCameraPermission() {
    String[] permissions = new String[]{
            Manifest.permission.CAMERA
    };

    // Request code 2 must match the case handled in onRequestPermissionsResult.
    return PermissionsRequestManager.requestPermission(
            context,
            permissions,
            new Handler(Looper.getMainLooper()),
            2,
            context.getString(R.string.request_camera_msg),
            context.getString(R.string.request_camera_title),
            R.drawable.ic_camera_blu);
  }

  /**
   * Opens the default camera, applies the resolution and flash preferences, and writes the
   * parameters back in one setParameters call. Any failure releases the camera, so camera is null
   * afterwards and surfaceChanged skips its setup.
   */
  private void manageCamera() {
    try {
      camera = Camera.open();
      Camera.Parameters parameters = camera.getParameters();

      // Preference 1 searches for the size below, 2 forces 640x480, and any other value leaves the
      // camera's default picture size.
      int res = Utils.getIntPreference(context, "foto_Risoluzione", 1);

      if (res == 1) {
        List<Camera.Size> ssize = parameters.getSupportedPictureSizes();
        // An exact 1280x960 wins at once. Otherwise the loop keeps the smallest size that is
        // larger than 1280x960 in both sides and within 3000 wide and under 2000 high. Example:
        // sizes 4000x3000, 2592x1944, 1600x1200 end with 1600x1200. If no size qualifies,
        // the camera's default size stays.
        int dx = 3000, dy = 2000;
        boolean found = false;
        for (int ax=0; ax < ssize.size(); ax++) {
          int cx = ssize.get(ax).width;
          int cy = ssize.get(ax).height;
          if (cx == 1280 && cy == 960) {
            dx = cx ;
            dy = cy ;
            found = true;
            break ;
          }

          if (cx <= dx
                  && cx > 1280
                  && cy < dy
                  && cy > 960) {
            dx = cx ;
            dy = cy ;
            found = true;
          }

        }

        if (found) parameters.setPictureSize(dx, dy);
      } else if (res == 2) {
        parameters.setPictureSize(640, 480);
      }

      // When the preference is false, the flash mode is not touched and the camera default stays.
      // When it is true, the mode is auto if the device reports a flash and off otherwise.
      boolean flash = Utils.getBooleanPreference(context, "foto_Flash", true);
      if (flash) {
        boolean check = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (check) {
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        } else {
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
      }
      camera.setParameters(parameters);

      buttonTakePicture.setEnabled(true);
    } catch (Exception e) {
      releaseCamera();
      Utils.gestioneEccezioni(context, e);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Hiding the SurfaceView releases its surface. Making it visible again in
    // onRequestPermissionsResult creates a new surface, so surfaceCreated runs again and retries
    // the permission check and camera opening.
    if (requestCameraPermission()) {
      manageCamera();
    } else {
      surfaceView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode) {
      case 2:
        // An empty grantResults array, as delivered when the request is interrupted, counts as a
        // denial and closes the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          surfaceView.setVisibility(View.VISIBLE);
        } else {
          Utils.toastShort(context, mHandler, "Devi concedere il permesso alla fotocamera prima di poter utilizzare la funzione");
          finish();
        }
        break;
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    try {
      // The preview must be stopped before parameters and display orientation change. The shutter
      // stays off until the preview runs again.
      if (previewing) {
        camera.stopPreview();
        previewing = false;
        buttonTakePicture.setEnabled(false);
      }

      // camera is null when the permission is missing or opening failed, and then the surface
      // change is ignored.
      if (camera != null) {

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(0, cameraInfo);

        int rotation = 0;
        Camera.Parameters parameters = camera.getParameters();
        int displayRotation = ((WindowManager)getWindowManager())
                .getDefaultDisplay().getRotation();

        switch (displayRotation) {
          case Surface.ROTATION_0:
            parameters.set("orientation", "portrait");
            rotation = 0;
            break;
          case Surface.ROTATION_90:
            parameters.set("orientation", "landscape");
            rotation = 90;
            break;
          case Surface.ROTATION_180:
            parameters.set("orientation", "portrait");
            rotation = 180;
            break;
          case Surface.ROTATION_270:
            parameters.set("orientation", "landscape");
            rotation = 270;
            break;
        }

        // Adding 360 keeps the result non-negative. Example: sensor orientation 90 with ROTATION_0
        // gives 90. With ROTATION_270 it gives (90-270+360)%360 = 180 rather than -180.
        rotation = (cameraInfo.orientation - rotation + 360) % 360;

        mHandler.post(() -> {
          if (alertDialog != null && alertDialog.isShowing())
                    alertDialog.cancel();
        });

        // The JPEG rotation parameter stays 0, so the pixels arrive unrotated. The angle sets the
        // preview orientation and is stored in image_rotation, which rotateBitmap later uses on
        // the decoded photo.
        parameters.setRotation(0);
        camera.setParameters(parameters);

        camera.setDisplayOrientation(rotation);
        image_rotation=rotation ;

        // The preview display has to be attached before startPreview, or no frames reach the
        // surface.
        camera.setPreviewDisplay(holder);
        surfaceView.setVisibility(View.VISIBLE);
        camera.startPreview();
        previewing = true;
        buttonTakePicture.setEnabled(true);
      }
    }
    catch (Exception e) {
      Utils.gestioneEccezioni(context, e);
      releaseCamera();
      Utils.toastShort(context, mHandler,   e.toString());
    }

  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    // Frees the camera whenever the surface goes away; a new surface reopens it through
    // surfaceCreated.
    releaseCamera();
  }

  @Override
  public void onBackPressed() {
    SetResultAndFinish();

  }

  /**
   * When set_result is false, finish is called without setResult, so the caller receives
   * RESULT_CANCELED.
   */
  public void SetResultAndFinish() {
    try {
      if (set_result) {
        Intent data = new Intent();

        data.putExtra("bundle", bundle);

        setResult(Activity.RESULT_OK, data);
      }
      finish();
    } catch (Exception e) {
      Utils.gestioneEccezioni(context, e);
    }
  }

  private void TrasmettiFoto(byte[] byte_foto) {
    // The decode, rotate and compress work runs off the UI thread. Dialog creation and dismissal
    // are posted back with runOnUiThread.
    Thread tTrasmissione = new Thread("atCameraTrasmettiFoto") {

      Bitmap bmp_orientata = null ;
      public void run() {
        try {

          runOnUiThread(() -> {
                    progress = ProgressDialog.show(context, "", "Elaborazione foto in corso...");
                  }
          );

          // Two digits each for year, month, day, hour, minute and second, in the device locale.
          SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
          Date now = new Date();
          nome_file = sdf.format(now.getTime());

          BitmapFactory.Options opt = new BitmapFactory.Options();
          // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888. A 1280x960 photo
          // therefore decodes to about 2.4 MB instead of 4.9 MB. inSampleSize 1 keeps full
          // resolution.
          opt.inPreferredConfig = Bitmap.Config.RGB_565;
          opt.inSampleSize = 1;
          opt.inDither = false;
          opt.inScaled = false;

          Bitmap foto_orig = BitmapFactory.decodeByteArray(byte_foto, 0, byte_foto.length, opt);

          // If rotateBitmap fails it returns null, and the compress call then throws, which leads
          // to the catch branch below.
          if (image_rotation != 0)
            bmp_orientata = rotateBitmap( foto_orig , image_rotation);
          else
            bmp_orientata = foto_orig;

          // The preference is stored as a string and parsed into the JPEG quality, 0 to 100, with
          // 50 as the default. A non-numeric value throws and takes the catch path.
          int co_value = Integer.parseInt(Utils.getStringPreference(context, "pref_compressione_foto", "50"));

          ByteArrayOutputStream outStream = new ByteArrayOutputStream();
          bmp_orientata.compress(Bitmap.CompressFormat.JPEG, co_value, outStream);
          byte[] data_complete = outStream.toByteArray();

          Intent i = new Intent();

          // Result extras are the timestamp name, the recompressed JPEG bytes, an empty
          // description and the pass-through bundle.
          i.putExtra("image", nome_file);
          i.putExtra("data", data_complete);
          i.putExtra("descrizione", "");
          i.putExtra("bundle", bundle);

          runOnUiThread(() -> {
                    try {
                      if (progress != null && progress.isShowing()) {
                        progress.cancel();
                      }
                    } catch (Exception e) {
                      Utils.gestioneEccezioni(context, e);
                    }
                  }
          );

          setResult(Activity.RESULT_OK, i);
          finish();
        } catch (Exception e) {
          Utils.gestioneEccezioni(context, e);
          Utils.toastShort(context, mHandler,  e.toString());
          // On failure the camera is reopened and the preview restarted by calling surfaceChanged
          // directly. The zero sizes are harmless because that method never reads them.
          runOnUiThread(() -> {
            if (progress != null && progress.isShowing()) {
              progress.cancel();
            }
            manageCamera();
            surfaceChanged(surfaceView.getHolder(), 0, 0, 0);
          });
        }
      }
    };

    tTrasmissione.start();

  }

  /**
   * Can be called repeatedly: with no camera it only clears previewing. stopPreview runs before
   * release.
   */
  private void releaseCamera() {
    try {
      if (camera != null) {
        camera.stopPreview();
        camera.release();
        camera = null;
      }
      previewing = false;

    } catch (Exception e) {
      Utils.gestioneEccezioni(context, e);
    }
  }

  /**
   * Rotates about the origin with filtering. For 90 or 270 degrees the sides swap, so 1280x960
   * becomes 960x1280. Returns null if creation throws.
   */
  private Bitmap rotateBitmap(Bitmap source, int rotate) {
    Bitmap rotated = null;
    try {
      int w = source.getWidth();
      int h = source.getHeight();

      Matrix mtx = new Matrix();
      mtx.postRotate(rotate);

      rotated = Bitmap.createBitmap(source, 0, 0, w, h, mtx, true);
    } catch (Exception e) {
      Utils.gestioneEccezioni(context, e);
      Utils.toastShort(context, mHandler,  e.toString());

    }
    return rotated;
  }

  /**
   * The callback's camera parameter shadows the field, so the field is reached through
   * AT_Camera.this. Both branches hand the original JPEG bytes, not the preview bitmap, to
   * TrasmettiFoto, which rotates them again itself.
   */
  Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {

    @Override
    public void onPictureTaken(final byte[] pic_jpg, Camera camera) {

      try {
        AT_Camera.this.camera.stopPreview();

        if (Utils.getBooleanPreference(context, "foto_Anteprima")) {

          mHandler.post(() -> {
                    ImageView imageView = new ImageView(context);

                    Bitmap bmp_orientata = null ;

                    // This decode and rotation serve only the dialog image and use the default
                    // bitmap config, separate from the RGB_565 decode in TrasmettiFoto.
                    bmp_orientata = rotateBitmap( BitmapFactory.decodeByteArray(pic_jpg, 0, pic_jpg.length) , image_rotation);

                    imageView.setImageBitmap(bmp_orientata);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Anteprima");
                    builder.setView(imageView);

                    builder.setPositiveButton("Ok", (dialog, id)-> {
                              // The camera is released before processing starts, so the failure
                              // path in TrasmettiFoto has to reopen it.
                              releaseCamera();

                              TrasmettiFoto(pic_jpg);

                              dialog.dismiss();
                            }
                    );

                    builder.setNegativeButton("Annulla", (dialog, id)-> {
                              try {
                                // Restarts the preview on the camera that is still open and allows
                                // another shot.
                                AT_Camera.this.camera.startPreview();
                                previewing = true;
                                buttonTakePicture.setEnabled(true);

                                // Lets the system choose the screen orientation again.
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                                dialog.dismiss();
                              } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                              }

                            }
                    );

                    AlertDialog alert = builder.create();
                    alert.show();
                  }
          );
        } else {
          // Without the confirm dialog, the photo goes straight to processing.
          releaseCamera();

          TrasmettiFoto(pic_jpg);
        }
      } catch (Exception e) {
        Utils.gestioneEccezioni(context, e);
        Utils.toastShort(context, mHandler,  e.toString());
      }
    }
  };
}

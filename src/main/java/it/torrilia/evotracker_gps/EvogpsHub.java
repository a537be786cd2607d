/*
 * Shows a hub web page in landscape inside a WebView, choosing the page from the "type" intent
 * extra. For the contact manager, the URL is the server_hub_link preference plus
 * contactmanager.aspx, with the web token and operator id as query parameters. setWebViewHandler
 * gives every WebView, popups included, the same settings, link handling and a JavaScript bridge
 * named Evotracker. Through that bridge the page reads the last known location, asks for section
 * titles, opens the maintenance screen or closes this activity. Windows the page opens appear in a
 * dialog built by openPopup.
 */
package it.torrilia.evotracker_gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

public class EvogpsHub extends Activity {

    public Context context;

    /**
     * Value of the "type" extra that selects the contact manager; any other value, including the
     * default 0, only logs an error.
     */
    public static final int TYPE_CONTACT_MANAGER = 1;

    DatabaseHelper databaseHelper;

    WebView mWebView;

    /**
     * Stays empty when the type is not recognised, and loadUrl then loads that empty address.
     */
    String main_url = "";

    LocationManager locationManager;

    /**
     * Created with the activity, so it is bound to the main thread's looper; openPopup posts to it
     * and it is passed to Utils.genericAlert.
     */
    private final Handler handler = new OwnHandler();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            databaseHelper = DatabaseHelper.getInstance(this);
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // The theme must be set before setContentView so the inflated layout uses it.
            setTheme(Global.THEME);
            setContentView(R.layout.evogpslink);
            ActionBar ab = getActionBar();
            if (ab != null) ab.hide();

            mWebView = (WebView) findViewById(R.id.webView);
            // Settings, clients and the bridge are installed before loadUrl so they apply to the
            // first page.
            setWebViewHandler(mWebView);
            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            int type = getIntent().getIntExtra("type", 0);
            String hub_url = Utils.getStringPreference(context, "server_hub_link");

            switch (type) {
                case TYPE_CONTACT_MANAGER:
                    Uri base_uri = Uri.parse(hub_url + "contactmanager.aspx");
                    base_uri = base_uri.buildUpon().appendQueryParameter("token", Utils.getStringPreference(context, "token_utente_web")).appendQueryParameter("id_operatore", String.valueOf(Utils.getIdOperatore(context))).build();
                    main_url = base_uri.toString();
                    setTitle(databaseHelper.getCustomSezione("sezione_contact_manager", "Contact Manager"));
                    break;
                default:
                    Log.e("EVOTracker", "Nessun tipo rilevato per EVOGPS HUB");
                    break;
            }
            loadUrl();
        } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
        }
    }

    public void onResume() {
        super.onResume();

    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Back walks the page history first and leaves the activity only when there is nothing left to
     * go back to.
     */
    public void onBackPressed() {
        if (mWebView.canGoBack()) mWebView.goBack();
        else super.onBackPressed();
    }

    private void loadUrl() {
        mWebView.loadUrl(main_url);
    }

    /**
     * mWebView can still be null if onCreate failed before finding the view.
     */
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
        Log.d("EVOTracker", "Chisura WebView");
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    private static class OwnHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    }

    private class WebAppInterface {
        Context context;

        WebAppInterface(Context c) {
            context = c;

        }

        /**
         * Gives "latitude,longitude" as text, or "0.0,0.0" when no fix is available.
         */
        @JavascriptInterface
        public String getLocation() {
            return getUserLocation();
        }

        @JavascriptInterface
        public String getManName() {
            return databaseHelper.getCustomSezione("sezione_manutenzioni", "Manutenzioni");
        }

        @JavascriptInterface
        public void screenOrientation() {
            ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @JavascriptInterface
        public void openManutenzioni() {
            try {
                Intent intent = new Intent(getApplicationContext(), ManutenzioniActivity.class);
                startActivityForResult(intent, 0);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        @JavascriptInterface
        public void closePage() {
            finish();
        }
    }

    private void callJs(String function) {
        mWebView.loadUrl("javascript:" + function);
    }

    private void dataReader(String data) {
        callJs("window.onDataReaded('" + data + "');");
    }

    private void setWebViewHandler(WebView browser) {
        try {
            browser.getSettings().setJavaScriptEnabled(true); // enable javascript
            browser.getSettings().setAllowContentAccess(true);
            browser.getSettings().setAllowFileAccess(true);
            browser.getSettings().setDomStorageEnabled(true);
            browser.getSettings().setGeolocationEnabled(true);
            // Together with setSupportMultipleWindows, this lets window.open and target=_blank
            // links reach onCreateWindow even without a user gesture.
            browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            browser.getSettings().setLoadsImagesAutomatically(true);
            browser.getSettings().setDatabaseEnabled(true);
            browser.getSettings().setSupportMultipleWindows(true);
            browser.getSettings().setPluginState(WebSettings.PluginState.ON);
            browser.getSettings().setSupportMultipleWindows(true);
            browser.addJavascriptInterface(new WebAppInterface(context), "Evotracker");
            browser.setClickable(true);
            browser.setWebChromeClient(new WebChromeClient() {

                public boolean onJsAlert(WebView view, String url, String message,
                                         final JsResult result) {
                    return super.onJsAlert(view, url, message, result);
                }

                // Returning true promises the WebView that a new window will be supplied through
                // resultMsg, which openPopup does.
                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog,
                                              boolean isUserGesture, Message resultMsg) {

                    openPopup(resultMsg);
                    return true;
                }

                public void onRequestFocus(WebView view) {
                }
            });
            browser.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {

                }

                // Returning true means the app handled the link and the WebView stays on the
                // current page; false lets the WebView load it itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A blanked link falls through to the last branch, which cancels it, so
                    // "tel:n/d" neither dials nor navigates.
                    if (url.contains("n/d")) url = "";
                    if (url.startsWith("mailto:")) {
                        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    } else if (url.startsWith("tel:")) {
                        // ACTION_DIAL only fills the number into the dialer and does not place the
                        // call.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                    } else if (url.startsWith("geo:")) {
                        Log.d("EVOTracker", "Geolocation Found");
                        Uri uri = Uri.parse(url);

                        // geo links go only to Google Maps; if that app cannot be resolved, the
                        // link is dropped while still returning true.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        // Make the Intent explicit by setting the Google Maps package
                        intent.setPackage("com.google.android.apps.maps");

                        // Attempt to start an activity that can handle the Intent
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } else {
                        // Ordinary web links return false and load inside this WebView.
                        return url.isEmpty();
                    }
                    return true;
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                }
            });
            browser.requestFocus(View.FOCUS_DOWN);
            // Requesting focus on press and release lets text fields in the page take keyboard
            // focus; returning false leaves the event to the WebView for clicks and scrolling.
            browser.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
            // Downloads are handed to any app that opens the URL; if none can, an alert is shown
            // instead.
            browser.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Utils.genericAlert(context, handler, "Errore", "Impossibile continuare nell'azione");
                    }
                }
            });

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

    }

    /**
     * Uses only cached fixes and never requests a new one, preferring GPS over network. For 45.07
     * and 7.68 the result is "45.07,7.68", because String.valueOf always uses a dot whatever the
     * locale.
     */
    private String getUserLocation() {
        try {
            String position = "0.0,0.0";
            // The early return happens only when all three permissions are missing.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
                return position;
            Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gpsLocation != null) {
                double latitude = gpsLocation.getLatitude();
                double longitude = gpsLocation.getLongitude();
                position = String.valueOf(latitude) + "," + String.valueOf(longitude);
            } else if (networkLocation != null) {
                double latitude = networkLocation.getLatitude();
                double longitude = networkLocation.getLongitude();
                position = String.valueOf(latitude) + "," + String.valueOf(longitude);
            }
            return position;
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return "0.0,0.0";
    }

    /**
     * Builds the popup on the main thread through the handler: a non-cancelable dialog holding a
     * new WebView configured like the main one. It closes via the Chiudi button or when the page
     * calls window.close.
     */
    private void openPopup(Message resultMsg) {
        handler.post(new Runnable() {
            AlertDialog popup_dialog;
            WebView newWebView;

            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                newWebView = new WebView(context);
                setWebViewHandler(newWebView);
                // This client replaces the one setWebViewHandler installed, so the popup has no
                // onCreateWindow override and window.open from inside it opens nothing.
                WebChromeClient chrome_client = new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        // popup_dialog is assigned before the transport is sent, so it is already
                        // set when the page can close itself.
                        popup_dialog.dismiss();
                    }

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                        return super.onJsAlert(view, url, message, result);
                    }

                };
                newWebView.setWebChromeClient(chrome_client);
                dialog.setCancelable(false);
                dialog.setView(newWebView);
                dialog.setNegativeButton("Chiudi", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                popup_dialog = dialog.create();
                popup_dialog.show();

                // The new WebView must go into the transport before sendToTarget, which hands it
                // to the opener so the requested page loads there.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

            }
        });
    }

}

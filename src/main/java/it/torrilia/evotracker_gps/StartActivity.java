/*
 * Shows a splash screen at launch, resets a set of session preferences and broadcasts a stop
 * request. After three seconds it applies the chosen launcher alias and walks the user through a
 * chain of runtime permission requests before opening ConfigActivity. Each chiediPermesso* method
 * asks for one permission group and calls the next step directly only when
 * PermissionsRequestManager.requestPermission returns true. Otherwise the chain resumes in
 * onRequestPermissionsResult, which switches on the request code passed to requestPermission. The
 * shared handler drives both the delayed start and the alert dialogs, and onDestroy clears it.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;

import androidx.core.app.ActivityCompat;

import java.util.Locale;

public class StartActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set to this activity in onCreate; the delayed lambda and the alert callbacks use it as their
     * Context.
     */
    private Context context;
    /**
     * Created along with the activity on the main thread, so posted work runs there; onDestroy
     * drops anything still pending.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A launcher MAIN intent arriving when this activity is not the task root means the
            // app's task already exists, so this instance closes instead of running a second
            // splash and permission flow on top of it.
            if (!isTaskRoot() && getIntent().hasCategory("android.intent.category.LAUNCHER")) {
                if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.MAIN")) {
                    finish();
                    return;
                }
            }
            context = this;
            Utils.setDefaultExceptionHandler(this);
            // Stores the platform light theme in the shared Global.THEME for other screens: Holo
            // below API 21, Material from API 21 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Global.THEME = android.R.style.Theme_Holo_Light;
            } else {
                Global.THEME = android.R.style.Theme_Material_Light;
            }
            // The feature must be requested before setContentView or the call throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.splash_screen_2);
            Utils.writeLog(context, "Evotracker avviato");
            Utils.createEvoDirectory(context);
            // Resets session state kept in preferences so every launch starts the same way:
            // selection ids go to 0 with empty descriptions, and the Bluetooth, tracking and edit
            // flags go to false. apply writes in the background without blocking onCreate.
            SharedPreferences.Editor edit = Utils.getPreference(this.context).edit();
            edit.putInt("Cens_ubicazione_id", 0);
            edit.putString("Cens_ubicazione_desc", "");
            edit.putInt("Cens_articolo_id", 0);
            edit.putString("Cens_articolo_desc", "");
            edit.putBoolean("Bluetooth_connesso", false);
            edit.putBoolean("tracking_euristica_attivo", false);
            edit.putBoolean("rapportini_edit", false);
            edit.apply();
            // Sends the custom STOP_SERVICE action so any receiver registered for it can stop
            // before setup continues.
            Intent intent = new Intent();
            intent.setAction("it.torrilia.STOP_SERVICE");
            sendBroadcast(intent);
            // Runs 3000 ms later, which keeps the splash layout on screen for that time.
            this.handler.postDelayed(() -> {
                try {
                    int customInterface = PreferenceManager.getDefaultSharedPreferences(StartActivity.this.context).getInt("custom_Interface", -1);
                    // Aliases are switched only when custom_Interface differs from the value
                    // recorded after the last switch; both default to -1, so with neither set
                    // nothing is toggled. Example: custom_Interface 2 with last value 0 enables
                    // the third alias, disables the other two and records 2.
                    if (customInterface != PreferenceManager.getDefaultSharedPreferences(StartActivity.this.context).getInt("last_custom_Interface", -1)) {
                        String packageName = StartActivity.this.context.getPackageName();
                        if (customInterface != 0) {
                            if (customInterface != 1) {
                                if (customInterface == 2) {
                                    // Each branch leaves exactly one of the three aliases enabled.
                                    StartActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, packageName + ".StartActivity_Evo"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                    StartActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, packageName + ".StartActivity_Leghorn"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                    StartActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, packageName + ".StartActivity_Renana"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                }
                            } else {
                                // Value 1 also sets the default locale and the base context's
                                // resource configuration to Russian before toggling the aliases;
                                // this runs only on a launch where the value has changed.
                                Locale locale = new Locale("ru");
                                Locale.setDefault(locale);
                                Configuration configuration = new Configuration();
                                configuration.locale = locale;
                                StartActivity.this.getBaseContext().getResources().updateConfiguration(configuration, StartActivity.this.getBaseContext().getResources().getDisplayMetrics());
                                StartActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, packageName + ".StartActivity_Evo"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                                StartActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, packageName + ".StartActivity_Leghorn"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                                StartActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, packageName + ".StartActivity_Renana"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            }
                        } else {
                            // DONT_KILL_APP keeps the running process alive while the enabled
                            // launcher component changes.
                            StartActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, packageName + ".StartActivity_Evo"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                            StartActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, packageName + ".StartActivity_Leghorn"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            StartActivity.this.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, packageName + ".StartActivity_Renana"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        }
                        // Recorded even for values other than 0, 1 and 2, which toggle nothing, so
                        // the comparison above stays equal on later launches.
                        Utils.putIntPreference(StartActivity.this.context, "last_custom_Interface", customInterface);
                    }
                    // The permission chain starts only after any alias change has been applied.
                    StartActivity.this.chiediPermessoPosizione();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(this.context, e);
                }
            }, 3000);
        } catch (Exception e) {
            // A failure before postDelayed means the delayed step never runs, so neither the alias
            // switch nor the permission chain starts and the splash stays up.
            Utils.gestioneEccezioni(this.context, e);
        }
    }

    /**
     * Resumes the permission chain by request code: 0 coarse and fine location, 5 background
     * location, 3 phone state, 10 external storage, 6 Bluetooth scan and connect. A result of 0 is
     * PERMISSION_GRANTED, and an empty result array counts as a refusal. Refusing either location
     * step shows an alert and then closes the activity. The other refusals move on to the next
     * step, after an alert, except storage above API 30.
     */
    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        super.onRequestPermissionsResult(i, strArr, iArr);
        if (i != 0) {
            if (i != 3) {
                if (i != 10) {
                    if (i != 5) {
                        if (i == 6) {
                            if (iArr.length <= 0 || iArr[0] != 0) {
                                Utils.genericAlert(this.context, this.handler, getString(R.string.no_bluetooth_scan_title), getString(R.string.no_bluetooth_scan_msg), this::proseguiEsecuzione);
                            } else {
                                proseguiEsecuzione();
                            }
                        }
                    } else if (iArr.length <= 0 || iArr[0] != 0) {
                        Utils.genericAlert(this.context, this.handler, getString(R.string.no_location_title), getString(R.string.no_location_msg), this::finish);
                    } else {
                        chiediPermessoPhoneState();
                    }
                } else if (iArr.length <= 0 || iArr[0] != 0) {
                    // Up to API 30 the storage refusal is explained in an alert before the
                    // Bluetooth step; on newer versions the chain moves on without an alert.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                        Utils.genericAlert(this.context, this.handler, getString(R.string.no_write_external_title), getString(R.string.no_write_external_msg), this::chiediPermessoBluetoothScan);
                    } else {
                        chiediPermessoBluetoothScan();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    chiediPermessoBluetoothScan();
                } else {
                    proseguiEsecuzione();
                }
            } else {
                // Phone state counts as granted only if every returned entry is 0; for example
                // results {-1} set z to false, which shows the alert before moving on to storage.
                boolean z = true;
                int i2 = 0;
                while (true) {
                    if (i2 < iArr.length) {
                        if (iArr[i2] != 0) {
                            z = false;
                            break;
                        }
                        i2++;
                    } else {
                        break;
                    }
                }
                if (iArr.length <= 0 || !z) {
                    Context context = this.context;
                    Handler handler = this.handler;
                    String string = getString(R.string.no_phone_title);
                    String string2 = getString(R.string.no_phone_msg_gsm);
                    Utils.genericAlert(context, handler, string, string2, this::chiediPermessoExternalStorage);
                    return;
                }
                chiediPermessoExternalStorage();
            }
        } else if (iArr.length <= 0 || iArr[0] != 0) {
            Utils.genericAlert(this.context, this.handler, getString(R.string.no_location_title), getString(R.string.no_location_msg), this::finish);
        } else {
            chiediPermessoBackgroundLocation();
        }
    }

    /**
     * First step, request code 0: coarse and fine location are asked together.
     */
    private void chiediPermessoPosizione() {
        if (PermissionsRequestManager.requestPermission(this.context, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, this.handler, 0, getString(R.string.request_location_msg), getString(R.string.request_location_title), R.drawable.ic_location_blu)) {
            chiediPermessoBackgroundLocation();
        }
    }

    /**
     * Background location is a separate permission only from API 29, so earlier versions skip this
     * request and continue with phone state.
     */
    private void chiediPermessoBackgroundLocation() {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) || PermissionsRequestManager.requestPermission(this.context, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, this.handler, 5, getString(R.string.request_location_msg), getString(R.string.request_location_title), R.drawable.ic_location_blu)) {
            chiediPermessoPhoneState();
        }
    }

    /**
     * Phone state uses request code 3; a true return moves on to external storage.
     */
    private void chiediPermessoPhoneState() {
        if (PermissionsRequestManager.requestPermission(this.context, new String[]{"android.permission.READ_PHONE_STATE"}, this.handler, 3, getString(R.string.request_phone_msg_gsm), getString(R.string.request_phone_title), R.drawable.ic_phone_blu)) {
            chiediPermessoExternalStorage();
        }
    }

    /**
     * Storage uses request code 10; from API 31 the Bluetooth step follows, while on older
     * versions the chain ends here.
     */
    private void chiediPermessoExternalStorage() {
        if (PermissionsRequestManager.requestPermission(this.context, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.handler, 10, getString(R.string.request_write_external_storage), getString(R.string.request_write_external_storage_title), R.drawable.ic_file_blu)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                chiediPermessoBluetoothScan();
            } else {
                proseguiEsecuzione();
            }
        }
    }

    /**
     * Last request, code 6; scan and connect are asked together, but onRequestPermissionsResult
     * looks only at the first result.
     */
    private void chiediPermessoBluetoothScan() {
        if (PermissionsRequestManager.requestPermission(this.context, new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, this.handler, 6, getString(R.string.request_bluetooth_scan_msg), getString(R.string.request_bluetooth_scan_title), R.drawable.ic_bluetooth_simple)) {
            proseguiEsecuzione();
        }
    }

    /**
     * Ends the flow by opening ConfigActivity with no transition animation and finishing this
     * activity, which removes the splash from the back stack.
     */
    private void proseguiEsecuzione() {
        Intent intent = new Intent(this.context, ConfigActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    /**
     * Removing every callback and message cancels the pending three-second start, so it cannot
     * switch aliases or request permissions after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

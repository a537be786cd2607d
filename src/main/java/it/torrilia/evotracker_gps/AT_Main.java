/*
 * Serves as the app's start screen. onCreate wires each menu button to a feature screen and hides
 * any button whose section flag in shared preferences is off. It then applies one of three
 * branding and locale profiles, runs the startup checks in checkFirst, and schedules the
 * background service five seconds later. Stored reports are sent by TrasmettiRapportiniThread: it
 * calls GENERIC_WEBSERVICE_CONSUMER once per stored URL, deletes each row whose reply is "OK", and
 * drives one notification through the three notification helpers, while the
 * trasmissione_rapp_in_corso flag is shared between the UI thread and that worker. A long press on
 * the logo opens a hidden service menu (licence reset, server address, database backup through
 * threadDBBackup, database deletion), and the account dialog switches accounts by clearing
 * preferences and database before restarting.
 */
package it.torrilia.evotracker_gps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.firebase.installations.FirebaseInstallations;

import it.torrilia.evotracker_gps.consegne.Consegne;
import it.torrilia.evotracker_gps.gestione_attivita.GestioneAttivitaActivity;
import it.torrilia.evotracker_gps.manutenzioni_smart.ActivityManutenzioniSmart;
import it.torrilia.evotracker_gps.pedometer.PedometerActivity;
import it.torrilia.type.AccountEvo;
import it.torrilia.type.WebServiceURL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class AT_Main extends Activity {

	/**
	 * Assigned to this activity at the start of onCreate. The helpers, dialogs and worker threads
	 * read it, so nothing that uses it may run before onCreate sets it.
	 */
	private Context context;
	/**
	 * Set by checkRapportini and by TrasmettiRapportiniThread. It is cleared when the user
	 * cancels, when no reports are stored, or when the thread finishes. It is written from both
	 * the UI thread and the worker thread, and a newly created activity starts with false.
	 */
	private boolean trasmissione_rapp_in_corso = false;
	/**
	 * Non-null only while a report-sending notification is active. GenerateNotificationRapportini
	 * creates it only when it is null, and CancelNotificationRapportini resets it to null, so the
	 * next transfer posts a fresh notification.
	 */
	private NotificationManager myNotificationManager;
	/**
	 * Last notification posted for report sending. UpdateNotificationRapportini replaces it only
	 * while both this field and the manager are set.
	 */
	private Notification notification_rapportini;
	/**
	 * One id is used to post, update and cancel the report notification, so each update replaces
	 * the previous one instead of adding a new entry.
	 */
	private final static int NOTIFICATION_ID_3 = 3;
	private final EvoUtils evo = new EvoUtils();
	private TextView txt_title;
	/**
	 * 30 * 1000 = 30000 milliseconds.
	 */
	public int timeout = 30 * 1000;
	/**
	 * Holds the password dialog built by OpzioniDialog so that its Ok handler can cancel it after
	 * opening setup. It stays null until that dialog is first created.
	 */
	public Dialog dialog_setup = null;
	/**
	 * Request code that links the document picker started from the hidden menu to the backup
	 * branch of onActivityResult.
	 */
	private final static int DATABASE_BACKUP_RESULT = 1780;
	private DatabaseHelper databaseHelper;
	/**
	 * These ids are also passed as the order argument in onCreateOptionsMenu, so the menu lists
	 * items by these values, 0 to 4, not by the order of the add calls: transmit comes before
	 * settings.
	 */
	private static final int MENU_TX = 0;
	private static final int MENU_SETUP = 1;
	private static final int MENU_AGG = 2;
	private static final int MENU_PRIVACY = 3;
	private static final int MENU_CHIUDI = 4;
	/**
	 * Cleared when a result with request code 10258 reaches onActivityResult.
	 */
	private boolean sosStarted = false;
	/**
	 * Milliseconds between the end of onCreate and the background service launch: 5000 ms, which
	 * is five seconds.
	 */
	private static final int BACKGROUND_SERVICE_START_DELAY = 5000;
	public static final int GPS_PREC = 43;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it reacts only while this activity
	 * exists. Action names are compared case-insensitively: the update action runs
	 * Utils.verificaUpdate, and the bring-to-front action starts AT_BringToFront with
	 * FLAG_ACTIVITY_BROUGHT_TO_FRONT. An intent with no action, or with any other action, is
	 * ignored.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equalsIgnoreCase("it.torrilia.VERIFICA_AGGIORNAMENTO")) {
					Utils.verificaUpdate(context);
				} else if (action.equalsIgnoreCase("it.torrilia.BRINGTOFRONT")) {
					Intent i = new Intent(context, AT_BringToFront.class);
					i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					startActivity(i);
				}
			}
		}
	};
	/**
	 * Bound to the main looper. It runs the delayed service start and is passed to
	 * Utils.toastShort and Utils.genericQuest.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All of the setup sits inside one try. An exception at any step stops the configuration
		// of the remaining buttons and skips checkFirst and the delayed service start, and
		// Utils.gestioneEccezioni receives the exception.
		try {
			// Must come first, because every preference lookup below goes through context.
			context = this;
			// Shared instance from getInstance. It supplies the custom section labels and the
			// credential count used below.
			databaseHelper = DatabaseHelper.getInstance(this);
			// The theme is applied before setContentView so that the inflated layout uses it.
			setTheme(Global.THEME);
			setContentView(R.layout.start_layout);

			// Registration happens early, so update-check and bring-to-front broadcasts are
			// handled as soon as the screen exists.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("it.torrilia.VERIFICA_AGGIORNAMENTO");
			intentFilter.addAction("it.torrilia.BRINGTOFRONT");
			registerReceiver(receiver, intentFilter);
			// Kept in a field because onResume rewrites it with the device description and the
			// operator name.
			txt_title = findViewById(R.id.title_left_text);

			ImageView img_logo = findViewById(R.id.img_logo);
			// A long press opens the hidden service menu. Returning true consumes the event, so
			// the plain click listener does not also fire.
			img_logo.setOnLongClickListener(v -> {
                selectActivity();
                return true;
            });
			// A plain tap requests operator selection, which startRichiestaOperatore may refuse
			// depending on two preferences.
			img_logo.setOnClickListener(v -> startRichiestaOperatore());
			
			// Runs after the listeners are attached. It only replaces the logo bitmap, so both
			// listeners stay in place.
			setCustomLogo();

			Button btn_0 = findViewById(R.id.btn_0);
			// An empty selected-account preference shows the plain label. Otherwise the name is
			// appended in brackets: a stored name "Depot" gives "Account (Depot)".
			if (Utils.getStringPreference(context, "Account_selezionato").equals("")) {
				btn_0.setText("Account");
			} else {
				btn_0.setText("Account" + " (" + Utils.getStringPreference(context, "Account_selezionato") + ")");
			}
			btn_0.setOnClickListener(v -> selezioneLogin());

			// se non sono ammessi account multipli e non ce n'è nessuno configurato, nascondi il pulsante account
			if (!Utils.getBooleanPreference(context, "Account_Multipli")) {
				if (databaseHelper.getcountCredenziali() == 0) {
					btn_0.setVisibility(View.GONE);
				}
			}

			// Pattern for most buttons below: a click starts a screen, some labels come from
			// databaseHelper.getCustomSezione with a section key and a default text, and the
			// button is set to GONE when its preference flag is off. GONE also frees the space the
			// button would take in the layout.
			Button btn_1a = findViewById(R.id.btn_1a);
			btn_1a.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), Tracking_main.class);
                startActivityForResult(intent, 0);
            });
			btn_1a.setText(databaseHelper.getCustomSezione("sezione_tracking", "Tracking"));
			// Either condition is enough to hide tracking: the section flag is off, or
			// Utils.nascondiTracking returns true.
			if (!Utils.getBooleanPreference(context, "sezione_Tracker")||Utils.nascondiTracking(context)) {
				btn_1a.setVisibility(View.GONE);
			}
			
			Button btn_20 = findViewById(R.id.btn_20);
			// Deliveries require API 21 (Lollipop) or newer. On older devices the button is hidden
			// whatever its flag says and gets no click listener, matching the same check in
			// avviaModulo case 11.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				btn_20.setOnClickListener(v -> {
                    Intent intent = new Intent(getApplicationContext(), Consegne.class);
                    startActivityForResult(intent, 0);
                });
				btn_20.setText(databaseHelper.getCustomSezione("sezione_consegne", "Consegne"));
				if (!Utils.getBooleanPreference(context, "sezione_Consegne")) {
					btn_20.setVisibility(View.GONE);
				}
			} else {
				btn_20.setVisibility(View.GONE);
			}

			Button btn_21 = findViewById(R.id.btn_21);
			btn_21.setOnClickListener(v -> {
                // The preference is read at click time, so changing gestione_distribuzione_GPS
                // switches between the lite and full distribution screens without rebuilding this
                // activity.
                if (Utils.getBooleanPreference(context, "gestione_distribuzione_GPS")) {
                    Intent intent = new Intent(getApplicationContext(), GestioneDistribuzioneLite.class);
                    startActivityForResult(intent, 0);
                } else {
                    Intent intent = new Intent(getApplicationContext(), GestioneDistribuzione.class);
                    startActivityForResult(intent, 0);
                }
            });
			if (!Utils.getBooleanPreference(context, "sezione_Gestione_Distribuzione")) {
				btn_21.setVisibility(View.GONE);
			}

			Button btn_1 = findViewById(R.id.btn_1);
			btn_1.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), AT_MainEventi.class);
                startActivityForResult(intent, 0);
            });
			// Visibility and label are independent: the button is relabelled when
			// modulo_redemption is set, even if the events flag has hidden it.
			if (!Utils.getBooleanPreference(context, "sezione_Eventi")) {
				btn_1.setVisibility(View.GONE);
			}
			if(Utils.getBooleanPreference(context, "modulo_redemption")){
				btn_1.setText("Redemption");
			}

			Button btn_2 = findViewById(R.id.btn_2);
			btn_2.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), AT_MainAzioniAvanzate.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_Azioni_Avanzate")) {
				btn_2.setVisibility(View.GONE);
			}

			Button btn_4 = findViewById(R.id.btn_4);
			btn_4.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), AT_MainPresenze.class);
                startActivityForResult(intent, 0);
            });
			btn_4.setText(databaseHelper.getCustomSezione("sezione_presenze", "Presenze"));
			// Read directly from the default SharedPreferences, with false when the key is absent.
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Presenze", false)) {
				btn_4.setVisibility(View.GONE);
			}
			
			Button btn_15 = findViewById(R.id.btn_15);
			btn_15.setOnClickListener(v -> {
                Intent browserIntent = new Intent("android.intent.action.VIEW");
                // The scheme returned by Utils.getHttpMethod is joined with "://" and the fixed
                // host to form the address the browser opens.
                browserIntent.setData(Uri.parse(Utils.getHttpMethod(context)+"://presenze.service.example/"));
                startActivity(browserIntent);
            });
			if (!Utils.getBooleanPreference(context, "sezione_Presenze_Web")) {
				btn_15.setVisibility(View.GONE);
			}

			Button btn_39 = findViewById(R.id.btn_39);
			btn_39.setOnClickListener(v -> {
                // Started with plain startActivity, so, unlike most buttons here, this screen is
                // not started for a result.
                Intent intent = new Intent(context, GestioneAttivitaActivity.class);
                context.startActivity(intent);
            });
			btn_39.setText(databaseHelper.getCustomSezione("sezione_gestione_attivita", "Gestione attività"));
			if (!Utils.getBooleanPreference(context, "sezione_gestione_attivita")) {
				btn_39.setVisibility(View.GONE);
			}
			
			Button btn_41 = findViewById(R.id.btn_41);
			btn_41.setOnClickListener(v -> Utils.startEvogpsHub(context, 1));
			btn_41.setText(databaseHelper.getCustomSezione("sezione_contact_manager", "Contact Manager"));
			if (!Utils.getBooleanPreference(context, "sezione_contact_manager")) {
				btn_41.setVisibility(View.GONE);
			}

			Button btn_5 = findViewById(R.id.btn_5);
			btn_5.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), AT_MainParatoie.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_Paratoie")) {
				btn_5.setVisibility(View.GONE);
			}

			Button btn_6 = findViewById(R.id.btn_6);
			btn_6.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), AT_MainInspector.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_Ispezioni")) {
				btn_6.setVisibility(View.GONE);
			}

			// Its listener is set but the button is hidden unconditionally. Update checks stay
			// reachable through the options menu, the broadcast receiver and the hidden menu.
			Button btn_8 = findViewById(R.id.btn_8);
			btn_8.setOnClickListener(v -> Utils.verificaUpdate(context));
			btn_8.setVisibility(View.GONE);

			Button btn_9 = findViewById(R.id.btn_9);
			btn_9.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), ManutenzioniActivity.class);
                startActivityForResult(intent, 0);
            });
			btn_9.setText(databaseHelper.getCustomSezione("sezione_manutenzioni", "Manutenzioni"));
			if (!Utils.getBooleanPreference(context, "sezione_Manutenzioni")) {
				btn_9.setVisibility(View.GONE);
			}
			
			Button btn_38 = findViewById(R.id.btn_38);
			btn_38.setOnClickListener(v -> {
                Intent intent = new Intent(context, ArticoliInterventi.class);
                // Passes the boolean extra anagrafica with the value true.
                intent.putExtra("anagrafica", true);
                context.startActivity(intent);
            });
			if (!Utils.getBooleanPreference(context, "sezione_anagrafica")) {
				btn_38.setVisibility(View.GONE);
			}

			Button btn_42 = findViewById(R.id.btn_42);
			btn_42.setOnClickListener(v -> {
                Intent intent = new Intent(context, ActivityManutenzioniSmart.class);
                context.startActivity(intent);
            });
			if (!Utils.getBooleanPreference(context, "sezione_manutenzioni_smart")) {
				btn_42.setVisibility(View.GONE);
			}
			
			Button btn_10 = findViewById(R.id.btn_10);
			btn_10.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), Inspector_cc_main.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_Ispezioni_CC")) {
				btn_10.setVisibility(View.GONE);
			}

			Button btn_11 = findViewById(R.id.btn_11);
			btn_11.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), ManPA_main.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_ManPA")) {
				btn_11.setVisibility(View.GONE);
			}

			Button btn_13 = findViewById(R.id.btn_13);
			btn_13.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), DispositiviCredenziali.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_Dispositivi")) {
				btn_13.setVisibility(View.GONE);
			}

			Button btn_14 = findViewById(R.id.btn_14);
			btn_14.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), ContatoriActivity.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_contatori")) {
				btn_14.setVisibility(View.GONE);
			}
			
			Button btn_16 = findViewById(R.id.btn_16);
			btn_16.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), LetturistiActivity.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_Servizio_Letturisti")) {
				btn_16.setVisibility(View.GONE);
			}
			
			Button btn_17 = findViewById(R.id.btn_17);
			btn_17.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), BinsLocator.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_Locator")) {
				btn_17.setVisibility(View.GONE);
			}
			
			Button btn_18 = findViewById(R.id.btn_18);
			btn_18.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), WebPost.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_WebPost")) {
				btn_18.setVisibility(View.GONE);
			}
			
			Button btn_19 = findViewById(R.id.btn_19);
			btn_19.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), Censimento.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_Censimento")) {
				btn_19.setVisibility(View.GONE);
			}
			
			Button btn_22 = findViewById(R.id.btn_22);
			btn_22.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), Contabilizza_Percorsi.class);
                startActivityForResult(intent, 0);
            });
			if (!Utils.getBooleanPreference(context, "sezione_contabilizza_percorsi")) {
				btn_22.setVisibility(View.GONE);
			}
			
			Button btn_23 = findViewById(R.id.btn_23);
			btn_23.setOnClickListener(v -> startActivity(new Intent(context, AT_ConsegnaCarburante.class)));
			if (!Utils.getBooleanPreference(context, "sezione_consegna_carburante")) {
				btn_23.setVisibility(View.GONE);
			}

			
			Button btn_24 = findViewById(R.id.btn_24);
			btn_24.setOnClickListener(v -> {
                Intent browserIntent = new Intent("android.intent.action.VIEW");
                browserIntent.setData(Uri.parse("http://webportal.example/"));
                startActivity(browserIntent);
            });
			if (!Utils.getBooleanPreference(context, "sezione_evoxmweb")) {
				btn_24.setVisibility(View.GONE);
			}
			
			Button btn_25 = findViewById(R.id.btn_25);
			btn_25.setOnClickListener(v -> startActivity(new Intent(context,GeoLogger.class)));
			if (!Utils.getBooleanPreference(context, "sezione_geo_logger")) {
				btn_25.setVisibility(View.GONE);
			}
			
			Button btn_27 = findViewById(R.id.btn_27);
			btn_27.setOnClickListener(v -> startActivity(new Intent(context,GeoLogger_Service.class)));
			if (!Utils.getBooleanPreference(context, "sezione_geo_logger_config")) {
				btn_27.setVisibility(View.GONE);
			}

			Button btn_28 = findViewById(R.id.btn_28);
			btn_28.setOnClickListener(v -> startActivity(new Intent(context,AT_ConsegnaCertaTouch.class)));
			if (!Utils.getBooleanPreference(context, "modulo_certa_touch")) {
				btn_28.setVisibility(View.GONE);
			}
			
			Button btn_29 = findViewById(R.id.btn_29);
			btn_29.setOnClickListener(v -> startActivity(new Intent(context,PubbliciEventi.class)));
			if (!Utils.getBooleanPreference(context, "sezione_pubblici_eventi")) {
				btn_29.setVisibility(View.GONE);
			}

			Button btn_30 = findViewById(R.id.btn_30);
			btn_30.setOnClickListener(v -> startActivity(new Intent(context,RifiutiActivity.class)));
			if (!Utils.getBooleanPreference(context, "sezione_rifiuti")) {
				btn_30.setVisibility(View.GONE);
			}

			Button btn_31 = findViewById(R.id.btn_31);
			btn_31.setOnClickListener(v -> startActivity(new Intent(context,GestioneVeicoli.class)));
			if (!Utils.getBooleanPreference(context, "sezione_gestione_veicoli")) {
				btn_31.setVisibility(View.GONE);
			}

			Button btn_32 = findViewById(R.id.btn_32);
			btn_32.setOnClickListener(v -> startActivity(new Intent(context,GestioneRifornimenti.class)));
			if (!Utils.getBooleanPreference(context, "sezione_gestione_rifornimenti")) {
				btn_32.setVisibility(View.GONE);
			}

			Button btn_35 = findViewById(R.id.btn_35);
			btn_35.setOnClickListener(v -> startActivity(new Intent(context,GestioneRifornimentiConsegna.class)));
			if (!Utils.getBooleanPreference(context, "sezione_consegna_rifornimenti")) {
				btn_35.setVisibility(View.GONE);
			}

			Button btn_rifornimento_cisterna = findViewById(R.id.btn_gestione_rifornimento_da_cisterna);
			btn_rifornimento_cisterna.setOnClickListener(v -> startActivity(new Intent(context,GestioneRifornimentiDaCisterna.class)));
			if (!Utils.getBooleanPreference(context, "gestione_rifornimento_ble")) {
				btn_rifornimento_cisterna.setVisibility(View.GONE);
			}

			Button btn_33 = findViewById(R.id.btn_33);
			btn_33.setOnClickListener(v -> startActivity(new Intent(context,Segnalazioni.class)));
			btn_33.setText(databaseHelper.getCustomSezione("sezione_segnalazioni_avanzate", "Segnalazioni avanzate"));
			if (!Utils.getBooleanPreference(context, "sezione_segnalazioni_av")) {
				btn_33.setVisibility(View.GONE);
			}

			Button btn_34 = findViewById(R.id.btn_34);
			btn_34.setOnClickListener(v -> startActivity(new Intent(context,GestioneCapigruppoDispositivi.class)));
			if (!Utils.getBooleanPreference(context, "sezione_capigruppo_dispositivi")) {
				btn_34.setVisibility(View.GONE);
			}

			Button btn_36 = findViewById(R.id.btn_36);
			// btn_36 and btn_37 both open EvogpsLink and differ only in the int extra "type": 1
			// here and 2 for btn_37.
			btn_36.setOnClickListener(v -> {
                Intent intent = new Intent(context, EvogpsLink.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            });
			btn_36.setText(databaseHelper.getCustomSezione("sezione_cruscotto", "Cruscotto"));
			if (!Utils.getBooleanPreference(context, "sezione_cruscotto")) {
				btn_36.setVisibility(View.GONE);
			}

			Button btn_37 = findViewById(R.id.btn_37);
			btn_37.setOnClickListener(v -> {
                Intent intent = new Intent(context, EvogpsLink.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 2);
                intent.putExtras(bundle);
                startActivity(intent);
            });
			if (!Utils.getBooleanPreference(context, "sezione_prenotazione_risorse")) {
				btn_37.setVisibility(View.GONE);
			}

			Button btn_scan_gps_veicolare_pompa = findViewById(R.id.btn_scan_gps_veicolare_pompa);
			// Same API 21 gate as the deliveries button: on older devices this button is hidden
			// without a listener.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				btn_scan_gps_veicolare_pompa.setOnClickListener(v -> startActivity(new Intent(context,GPS_Veicolare_Pompa.class)));
				if (!Utils.getBooleanPreference(context, "sezione_gps_info")) {
					btn_scan_gps_veicolare_pompa.setVisibility(View.GONE);
				}
			} else {
				btn_scan_gps_veicolare_pompa.setVisibility(View.GONE);
			}

			Button btn_censimento_ubicazioni = findViewById(R.id.btn_censimento_ubicazioni);
			btn_censimento_ubicazioni.setOnClickListener(v -> startActivity(new Intent(context,CensimentoUbicazioniActivity.class)));
			if (!Utils.getBooleanPreference(context, "censimento_ubicazioni")) {
				btn_censimento_ubicazioni.setVisibility(View.GONE);
			}

			Button btn_40 = findViewById(R.id.btn_40);
			btn_40.setOnClickListener(v -> startActivity(new Intent(context,GestioneUbicazioni.class)));
			btn_40.setText(databaseHelper.getCustomSezione("sezione_gestione_ubicazioni", "Gestione ubicazioni"));
			if (!Utils.getBooleanPreference(context, "sezione_gestione_ubicazioni")) {
				btn_40.setVisibility(View.GONE);
			}

			Button btn_26 = findViewById(R.id.btn_26);
			btn_26.setOnClickListener(v -> Utils.launchEvoMessenger(context));
			if (!Utils.getBooleanPreference(context, "modulo_notifiche")) {
				btn_26.setVisibility(View.GONE);
			}



			Button btn_esci = findViewById(R.id.btn_esci);
			// The exit button, the back key and the menu's exit item all go through the same
			// confirmation dialog.
			btn_esci.setOnClickListener(v -> {
                chiudiApplicazioneDialog();
            });

			Button btn_test = findViewById(R.id.btn_test);
			btn_test.setOnClickListener(v -> startActivity(new Intent(context,AT_Test.class)));
			
			Button btn_pedometer = findViewById(R.id.btn_pedometer);
			btn_pedometer.setOnClickListener(v -> startActivity(new Intent(context, PedometerActivity.class)));

			// The pedometer and test buttons stay visible only if a debugger is attached when
			// onCreate runs. Attaching one later does not reveal them until the activity is
			// created again.
			if(!Debug.isDebuggerConnected()){ // se il debugger non è collegato... nascondi!
				btn_pedometer.setVisibility(View.GONE);
				btn_test.setVisibility(View.GONE);
			}

			// custom_Interface selects the branding. 0 sets the default title and icon. 1 sets its
			// own title, icon, action bar colour, Russian locale and button backgrounds. 2 sets
			// its own title and icon with an Italian locale. Any other value leaves the layout's
			// defaults.
			ActionBar actionBar = getActionBar();
			switch (Utils.getIntPreference(context, "custom_Interface")) {
				case 0:
					setTitle("EVOTracker Mobile");
					actionBar.setIcon(R.drawable.icon);
					actionBar.setDisplayHomeAsUpEnabled(false);
					break;
				case 1:
					setTitle("SEAL TRACK");
					actionBar.setIcon(R.drawable.icon_leghorn);
					actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.leghorn_actionbar)));
					actionBar.setDisplayHomeAsUpEnabled(false);
					// passa a lingua russo
					Locale locale_lr = new Locale("ru");
					// Changing the default Locale and the base resources configuration affects
					// strings looked up afterwards, such as menu titles and dialog texts, and also
					// the Locale.getDefault() used by convertiDataXML. Texts already set on views
					// keep their current language.
					Locale.setDefault(locale_lr);
					Configuration config_lr = new Configuration();
					config_lr.locale = locale_lr;
					getBaseContext().getResources().updateConfiguration(config_lr, getBaseContext().getResources().getDisplayMetrics());
					// carica i bottoni per l'interfaccia personalizzata
					btn_0.setBackgroundResource(R.drawable.menu_button_1);
					btn_1a.setBackgroundResource(R.drawable.menu_button_1);
					btn_1.setBackgroundResource(R.drawable.menu_button_1);
					btn_2.setBackgroundResource(R.drawable.menu_button_1);
					btn_4.setBackgroundResource(R.drawable.menu_button_1);
					btn_5.setBackgroundResource(R.drawable.menu_button_1);
					btn_6.setBackgroundResource(R.drawable.menu_button_1);
					btn_8.setBackgroundResource(R.drawable.menu_button_1);
					btn_9.setBackgroundResource(R.drawable.menu_button_1);
					btn_10.setBackgroundResource(R.drawable.menu_button_1);
					btn_11.setBackgroundResource(R.drawable.menu_button_1);
					btn_13.setBackgroundResource(R.drawable.menu_button_1);
					btn_14.setBackgroundResource(R.drawable.menu_button_1);
					btn_15.setBackgroundResource(R.drawable.menu_button_1);
					btn_16.setBackgroundResource(R.drawable.menu_button_1);
					btn_17.setBackgroundResource(R.drawable.menu_button_1);
					btn_esci.setBackgroundResource(R.drawable.menu_button_1);
					break;
				case 2:
					setTitle("AIDA");
					actionBar.setIcon(R.drawable.icon_aida);
					actionBar.setDisplayHomeAsUpEnabled(false);
					// passa a lingua italiana
					Locale locale = new Locale("it");
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
					break;
				 default: break;
			}

			// Runs after every button is configured, so a module that checkFirst opens starts on
			// top of a complete menu.
			checkFirst();
			// Posted to the main looper with a 5000 ms delay. It is queued even when checkFirst
			// has already opened another screen, because the handler does not depend on this
			// screen being visible.
			mHandler.postDelayed(() -> Utils.launchBackgroundService(context), BACKGROUND_SERVICE_START_DELAY);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on every return here, including after each feature screen closes, so the
		// service status check and the title refresh repeat each time.
		Utils.checkServiceBackgroundStatus(context.getApplicationContext());
		// The title is the device description, with " - " and the operator name appended when one
		// is stored: "Van 3" and "OP1" give "Van 3 - OP1".
		txt_title.setText(Utils.getStringPreference(context, "desc_dispositivo"));
		if (!Utils.getStringPreference(context, "Nome_Operatore").equals("")) {
			txt_title.setText(String.format("%s - %s", txt_title.getText().toString(), Utils.getStringPreference(context, "Nome_Operatore")));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Pairs with the registerReceiver call in onCreate. Utils.stopService is also called
			// whenever this activity is destroyed.
			unregisterReceiver(receiver);
			Utils.stopService(context);
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	@Override
	public void onBackPressed() {
		// Back never closes the screen directly: the user has to choose exit, restart or cancel in
		// the dialog.
		chiudiApplicazioneDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, MENU_SETUP, MENU_SETUP, getResources().getString(R.string.impostazioni));
		menu.add(0, MENU_TX, MENU_TX, getResources().getString(R.string.trasmetti_dati));
		menu.add(0, MENU_AGG, MENU_AGG, getResources().getString(R.string.aggiornamento));
		// The privacy title is a literal string, not a resource, so the locale switch in onCreate
		// does not change it.
		menu.add(0, MENU_PRIVACY, MENU_PRIVACY, "Informativa privacy");
		menu.add(0, MENU_CHIUDI, MENU_CHIUDI, getResources().getString(R.string.esci));
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids come from the MENU_ constants. Any other id falls through to the superclass.
		switch (item.getItemId()) {
			case MENU_PRIVACY:
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://apk.service.example/privacy/app_mobile.html")));
				return true;
			case MENU_SETUP:
				OpzioniDialog();
				return true;
			case MENU_TX:
				// Transmitting only sends a broadcast; nothing here waits for a reply.
				trasmetti_buffer();
				return true;
			case MENU_CHIUDI:
				chiudiApplicazioneDialog();
				return true;
			case MENU_AGG:
				Utils.verificaUpdate(context);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void checkFirst() {
		try {
			// avvio_Modulo holds the module number to open at startup. 0 or a missing key means
			// none, and avviaModulo ignores numbers it does not map.
			if(PreferenceManager.getDefaultSharedPreferences(context).getInt("avvio_Modulo",0)>0){
				avviaModulo(PreferenceManager.getDefaultSharedPreferences(context).getInt("avvio_Modulo",0));
			}

			// The flag starts false in a new activity, so this guard only matters within one
			// instance.
			if (!trasmissione_rapp_in_corso) {
				checkRapportini();
			}

			// Automatic update happens only when update_Automatico is true and
			// Utils.verificaAggiornamentoApp returns true. It runs on the UI thread as part of
			// onCreate.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("update_Automatico", false)) {
				if (Utils.verificaAggiornamentoApp(context)) {
					Utils.launchUpdate(context);
				}
			}

		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Maps a stored module number to a screen and opens it only if that section's flag is still
	 * on, so a module disabled after it was chosen is skipped without any message. For example, 10
	 * with sezione_Gestione_Distribuzione and gestione_distribuzione_GPS both on opens the lite
	 * distribution screen. Case 1 starts tracking through Utils.startTrackingActivity and leaves
	 * intent null. Every other match is started with request code 0.
	 */
	private void avviaModulo(int modulo) {
		try{
			Intent intent = null;
			switch(modulo){
				case 1:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Tracker", false)) {
						Utils.startTrackingActivity(context);
					}
					break;
				case 2:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Eventi", false)) {
						intent = new Intent(getApplicationContext(), AT_MainEventi.class);
					}
					break;
				case 3:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Azioni_Avanzate", false)) {
						intent = new Intent(getApplicationContext(), AT_MainAzioniAvanzate.class);
					}
					break;
				case 4:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Presenze", false)) {
						intent = new Intent(getApplicationContext(), AT_MainPresenze.class);
					}
					break;
				case 5:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Paratoie", false)) {
						intent = new Intent(getApplicationContext(), AT_MainParatoie.class);
					}
					break;
				case 6:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Ispezioni", false)) {
						intent = new Intent(getApplicationContext(), AT_MainInspector.class);
					}
					break;
				case 7:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Manutenzioni", false)) {
						intent = new Intent(getApplicationContext(), ManutenzioniActivity.class);
					}
					break;
				case 8:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Ispezioni_CC", false)) {
						intent = new Intent(getApplicationContext(), Inspector_cc_main.class);
					}
					break;
				case 9:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_ManPA", false)) {
						intent = new Intent(getApplicationContext(), ManPA_main.class);
					}
					break;
				case 10:
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sezione_Gestione_Distribuzione", false)) {
						if (Utils.getPreference(context).getBoolean("gestione_distribuzione_GPS", false)) {
							intent = new Intent(getApplicationContext(), GestioneDistribuzioneLite.class);
						} else {
							intent = new Intent(getApplicationContext(), GestioneDistribuzione.class);
						}
					}
					break;
				case 11:
					// Same API 21 requirement as the deliveries button in onCreate.
					if (Utils.getBooleanPreference(context, "sezione_Consegne") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						intent = new Intent(context, Consegne.class);
					}
					break;
				case 12:
					// Module 12 has no button on this screen, so it can only be opened through the
					// startup setting.
					if (Utils.getBooleanPreference(context, "sezione_consegna_euristica")) {
						intent = new Intent(context, ConsegneWaypoint.class);
					}
					break;
				case 13:
					if (Utils.getBooleanPreference(context, "sezione_rifiuti")) {
						intent = new Intent(context, RifiutiActivity.class);
					}
					break;
				default:
					break;
			}
			if (intent != null) {
				startActivityForResult(intent, 0);
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Backup branch: the Uri chosen in the document picker becomes the output target. A
		// cancelled picker returns null data, and then no backup starts. The copy runs on
		// threadDBBackup, keeping file I/O off the UI thread.
		if (requestCode == DATABASE_BACKUP_RESULT) {
			if (data != null) {
				Uri currentFileUri = data.getData();
				try {
					threadDBBackup t = new threadDBBackup(currentFileUri);
					t.start();
				} catch (Exception ex) {
					Utils.gestioneEccezioni(context, ex);
				}
			}
		} else if (requestCode == 10258) {
			sosStarted = false;
		}
	}

	private void checkRapportini() {
		try {
			// The flag is set before counting. It is cleared when nothing is stored or when the
			// user taps Annulla. After Ok it stays set until TrasmettiRapportiniThread clears it
			// in its finally block.
			trasmissione_rapp_in_corso = true;
			int num_rapp = databaseHelper.getNumeroRapportini();

			if (num_rapp > 0) {
				Builder msgBox = new Builder(context);
				msgBox.setTitle("Gestione Rapportini");
				msgBox.setMessage("Sono stati archiviati " + num_rapp + " rapportini.\r\nTrasmetterli ora?");
				msgBox.setPositiveButton("Ok", (dialog, which) -> {
                    // The count only labels the thread. The thread reloads the actual rows from
                    // the database itself.
                    TrasmettiRapportiniThread t_rapp = new TrasmettiRapportiniThread(num_rapp);
                    t_rapp.start();
                    dialog.dismiss();
                });

				msgBox.setNegativeButton("Annulla", (dialog, which) -> {
                    dialog.dismiss();
                    trasmissione_rapp_in_corso = false;
                });

				msgBox.setNeutralButton("Elimina archivio", (dialog, which) -> {
                    dialog.dismiss();
                    // Removes every stored report without sending it.
                    databaseHelper.deleteAllRapportini();
                });
				msgBox.create().show();
			} else {
				trasmissione_rapp_in_corso = false;
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Performs a blocking GET, so it must run off the UI thread, since Android rejects network
	 * calls on the main thread. Utils.getTimeoutWs is used for both the connect and the read
	 * timeout. The body is parsed as XML and the text of the first child of the document's first
	 * node is returned. Any exception instead returns that exception's toString, so callers can
	 * only recognise success by comparing the returned text.
	 */
	private String GENERIC_WEBSERVICE_CONSUMER(String URL) {

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try {
			URL url = new URL(URL);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(Utils.getTimeoutWs(context));
			urlConnection.setReadTimeout(Utils.getTimeoutWs(context));
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			in = urlConnection.getInputStream();
			String ritorno;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = builder.parse(in);
			// For a body such as <string>OK</string>, the first node is the string element and its
			// first child is the text node, so "OK" is returned.
			ritorno = xmlDoc.getFirstChild().getFirstChild().getNodeValue();
			return ritorno;

		} catch (Exception ex) {
			try {
				Utils.gestioneEccezioni(context, ex);
				return ex.toString();
			} catch (Exception ex2) {
				Utils.gestioneEccezioni(context, ex2);
				return ex2.toString();
			}
		} finally {
			try {
				// The stream is closed before disconnecting. A failed close is ignored so that
				// disconnect still runs.
				if (in != null) in.close();
			} catch (Exception ignored) {
			}
			if (urlConnection != null) urlConnection.disconnect();
		}
	}

	/**
	 * Lists the stored accounts in a dialog that cannot be cancelled. A tap switches account, a
	 * long press asks to delete, and Aggiungi opens nuovoAccount. After a confirmed deletion the
	 * dialog closes and this method runs again, rereading the list.
	 */
	private void selezioneLogin() {
		try {
			Builder msgBox = new Builder(context);
			msgBox.setTitle("Account");
			ArrayList<AccountEvo> l_account = getAccount();
			ListView st = new ListView(context);
			st.setAdapter(new CustomAdapterAccount(context, android.R.layout.simple_expandable_list_item_1, l_account));

			st.setOnItemClickListener((parent, arg1, selected, id) -> {
                final AccountEvo account = (AccountEvo) parent.getItemAtPosition(selected);
                // The switch runs on a background thread in this order: unsubscribe device and
                // operator notifications, delete the Firebase installation, clear preferences and
                // database, write the chosen account's note, client and device id with an empty
                // Server_Web, then restart. The writes must come after the clearing, or the
                // clearing would erase them.
                Thread d = new Thread("") {
                    @Override
                    public void run() {
						Utils.unsubscriveNotificheDispositivo(context);
						Utils.unsubscriveNotificheOperatore(context);
						try {
							// FirebaseInstallations.delete returns a Task that is not awaited
							// here. The catch only covers exceptions thrown by the call itself.
							FirebaseInstallations.getInstance().delete();
						} catch (Exception ex) {
							Utils.gestioneEccezioni(context, ex);
						}
						Utils.clearAllPreference(context);
						Utils.clearDB(context);
						Utils.putStringPreference(context, "Account_selezionato", account.Note);
						Utils.putStringPreference(context, "Server_Web", "");
						Utils.putStringPreference(context, "login_name", account.Cliente);
						Utils.putStringPreference(context, "id_dispositivo", account.ID_Dispositivo);
						Utils.riavviaApplicazione(context);
                    }
                };
                d.start();
            });

			msgBox.setView(st);
			// Back and outside taps do nothing, so Annulla, Aggiungi or picking an account are the
			// only ways out.
			msgBox.setCancelable(false);
			msgBox.setPositiveButton("Aggiungi", (dialog, which) -> nuovoAccount());
			msgBox.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
			AlertDialog d = msgBox.create();
			d.show();
			
			// Attached after show, on the same UI-thread call. It captures d so that a confirmed
			// deletion can close the list before it is rebuilt.
			st.setOnItemLongClickListener((parent, arg1, selected, id) -> {
                AccountEvo account = (AccountEvo) parent.getItemAtPosition(selected);
                Builder msg = new Builder(context);
                msg.setTitle("Account");
                msg.setMessage("Eliminare l'account " + account.Note + "?");
                msg.setPositiveButton("Ok", (dialog, which) -> {
                    databaseHelper.deleteCredenziali(account.ID_DB);
                    d.dismiss();
                    dialog.dismiss();
                    selezioneLogin();
                });
                msg.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
                msg.create().show();
                return true;
            });

		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Collects device id, client and description, then saves them with inserisciCredenziali
	 * exactly as typed, empty fields included. The account list is then reopened so the new entry
	 * appears.
	 */
	private void nuovoAccount() {
		try {
			Builder msgBox = new Builder(context);
			msgBox.setTitle("Nuovo account");
			final View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nuovo_account, (ViewGroup) findViewById(R.id.layout_root_nuovo_account));
			final TextView txt_descrizione = v.findViewById(R.id.txt_descrizione);
			final TextView txt_account_id_dispositivo = v.findViewById(R.id.txt_account_id_dispositivo);
			final TextView txt_account_cliente = v.findViewById(R.id.txt_account_cliente);
			msgBox.setView(v);
			msgBox.setPositiveButton("Salva", (dialog, which) -> {
                databaseHelper.inserisciCredenziali(txt_account_id_dispositivo.getText().toString(), txt_account_cliente.getText().toString(), txt_descrizione.getText().toString());
                selezioneLogin();
                dialog.dismiss();
            });
			msgBox.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
			msgBox.create().show();
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Reads each credential row into an AccountEvo from columns 0 to 3 in order. If reading fails
	 * partway, the list is emptied, so the dialog shows no accounts rather than a partial list.
	 * try-with-resources closes the cursor on both paths.
	 */
	private ArrayList<AccountEvo> getAccount() {
		ArrayList<AccountEvo> l_account = new ArrayList<>();
		try (Cursor c = databaseHelper.getCredenziali()){
			while (c.moveToNext()) {
				AccountEvo a_account = new AccountEvo(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
				l_account.add(a_account);
			}
		} catch(Exception ex) {
            l_account.clear();
        }
		return l_account;
	}

	/**
	 * Copies the app's evotracker.db file byte for byte. The destination is the picker's Uri or,
	 * when that is null, a file of the same name at the root of external storage. run executes on
	 * a worker thread, so the progress dialog and the toasts are posted to the UI thread.
	 */
	public class threadDBBackup extends Thread {
		Uri outFilePathUri;
		ProgressDialog progress;
		public threadDBBackup(Uri outFilePathUri) {
			this.outFilePathUri = outFilePathUri;
		}
		
		public void run() {
			FileInputStream is_currentDB = null;
			OutputStream os_backupDB = null;
			try {
				// Posted, not run at once, so progress may still be unset when this line returns.
				// The dismiss posted in finally goes to the same UI queue later, so the show
				// always runs before it.
				runOnUiThread(() -> progress = ProgressDialog.show(AT_Main.this.context, "DB Backup", "Backup del database in corso..."));	
				
				String currentFilePath = context.getDatabasePath("evotracker.db").getAbsolutePath();
			    File currentFile = new File(currentFilePath);
			    is_currentDB = new FileInputStream(currentFile);
			    if (outFilePathUri == null) {
					String outFilePath = Environment.getExternalStorageDirectory()+"/evotracker.db";
				    os_backupDB = new FileOutputStream(outFilePath);
			    } else {
			    	os_backupDB = context.getContentResolver().openOutputStream(outFilePathUri);
			    }
			    // 1024-byte buffer. read returns -1 at the end of the file, which ends the loop.
			    // For example, a 2500-byte file is written in chunks of 1024, 1024 and 452 bytes.
			    byte[] buffer = new byte[1024];
			    int length;
			    while ((length = is_currentDB.read(buffer)) > 0)
			        os_backupDB.write(buffer, 0, length);
			    // Flush and close happen before the success toast. The finally block closes both
			    // streams again to cover the exception path, ignoring any error from close.
			    os_backupDB.flush();
			    os_backupDB.close();
			    is_currentDB.close();
			    runOnUiThread(() -> Toast.makeText(AT_Main.this.context, "Backup completato", Toast.LENGTH_LONG).show());
			} catch (Exception ex) {
				Utils.gestioneEccezioni(context, ex);
				runOnUiThread(() -> Toast.makeText(AT_Main.this.context, ex.toString(), Toast.LENGTH_LONG).show());				    
			} finally {
				try {
					if (os_backupDB != null) os_backupDB.close();
				} catch (Exception ignored) {
				}
				try {
					if (is_currentDB != null) is_currentDB.close();
				} catch (Exception ignored) {
				}
				runOnUiThread(() -> progress.dismiss());				
			}
		}
	}

	/**
	 * Sends each stored report URL in turn, deletes each row whose reply is "OK", and counts
	 * successes and failures. Failed rows stay in the database for a later attempt. Progress is
	 * shown in one notification through the UI thread, and the final counts, or the exception
	 * text, appear as a toast.
	 */
	public class TrasmettiRapportiniThread extends Thread {

		ArrayList<WebServiceURL> url_array = new ArrayList<>();
		/**
		 * rapp_ok + rapp_error equals the number of URLs processed, unless an exception ends the
		 * loop early.
		 */
		int num_rapp, rapp_ok = 0, rapp_error = 0;
		String msg, ret = "";

		public TrasmettiRapportiniThread(int num_rapp) {
			this.num_rapp = num_rapp;
		}

		public void run() {
			try {
				// Set again at the start of run, so the flag covers the whole transfer even if the
				// thread is started from somewhere other than checkRapportini.
				trasmissione_rapp_in_corso = true;
				runOnUiThread(AT_Main.this::GenerateNotificationRapportini);

				// All rows are loaded and the cursor closed before any network call, so deleting
				// rows inside the loop never touches an open cursor.
				try (Cursor c = databaseHelper.getRapportini()) {
					while (c.moveToNext()) {
						WebServiceURL url = new WebServiceURL(c.getLong(0), c.getString(1));
						url_array.add(url);
					}
				}

				// The counter starts at zero out of the number of rows loaded, for example 0/5.
				runOnUiThread(() -> UpdateNotificationRapportini("Trasmissione rapportini in corso...0/" + url_array.size()));

				int i;
				for (i = 0; i < url_array.size(); i++) {
					String currentUrl = url_array.get(i).URL;
					ret = GENERIC_WEBSERVICE_CONSUMER(currentUrl);
					if (ret.equalsIgnoreCase("OK")) {
						databaseHelper.deleteIndexRapportini(url_array.get(i).ID);
						rapp_ok++;
						int finalI = i;
						// finalI copies i because the lambda needs an effectively final value. The
						// number shown is the URL's position, not the success count: with 5 URLs,
						// the third one succeeding shows 3/5 even if the second failed.
						runOnUiThread(() -> UpdateNotificationRapportini("Trasmissione rapportini in corso..." + (finalI + 1) + "/" + url_array.size()));
					} else {
						final String errore = ret;
						// errore is the raw reply text or the exception text from
						// GENERIC_WEBSERVICE_CONSUMER, shown as a short toast.
						runOnUiThread(() -> Utils.toastShort(context, mHandler, errore));
						rapp_error++;
					}
				}

				// For example, 5 URLs with 4 "OK" replies give "4 rapportini inviati
				// correttamente." and "1 errori." on two lines.
				msg = rapp_ok + " rapportini inviati correttamente.\r\n"
						+ rapp_error + " errori.";

			} catch (Exception ex) {
				msg = ex.toString();
			} finally {
				// The notification removal and the summary toast are posted to the UI thread. The
				// flag below is cleared on this thread straight after posting, possibly before the
				// UI has run them.
				runOnUiThread(() -> {
                    CancelNotificationRapportini();
                    Utils.toastShort(context, mHandler, msg);
                });
				trasmissione_rapp_in_corso = false;
			}
		}
	}

	/**
	 * Shows each account's Note in the android.R.id.text1 view of the given layout, inflating a
	 * row only when no view is passed in for reuse. It reads its own copy of the list made in the
	 * constructor, so later changes to the caller's list are not shown.
	 */
	public class CustomAdapterAccount extends ArrayAdapter<AccountEvo> {

		ArrayList<AccountEvo> l_array_tipo;
		int textViewResourceId;

		public CustomAdapterAccount(Context context, int textViewResourceId, ArrayList<AccountEvo> objects) {
			super(context, textViewResourceId, objects);
			this.l_array_tipo = new ArrayList<>(objects);
			this.textViewResourceId = textViewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(this.textViewResourceId, parent, false);
			}
			AccountEvo c = l_array_tipo.get(position);
			TextView name = convertView.findViewById(android.R.id.text1);
			name.setText(c.Note);
			return convertView;
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests a 32-bit RGBA format for this window once it is attached.
		Window window = AT_Main.this.getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Opens operator selection unless no_cambio_operatore is true or Richiesta_Operatore is false.
	 * The first check runs first, so with both settings blocking, the user sees only the "cannot
	 * change" message.
	 */
	protected void startRichiestaOperatore() {
		if (Utils.getBooleanPreference(context, "no_cambio_operatore")) {
			Utils.toastShort(context, mHandler, "Non è possibile cambiare operatore");
			return;
		}
		if (!Utils.getBooleanPreference(context, "Richiesta_Operatore")) {
			Utils.toastShort(context, mHandler, "Non è richiesto l'operatore");
			return;
		}
		Intent intent = new Intent(context, OperatoreActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * Builds the hidden service menu from the start_menu layout and attaches one listener per
	 * button. The info, log, licence, backup, diagnostics, upload, photo check, recovery and
	 * changelog buttons close the menu. The server, GPS, AGPS, sentinel, delete, update and
	 * configuration buttons leave it open.
	 */
	public void selectActivity() {

		View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.start_menu, (ViewGroup) findViewById(R.id.LinearLayout01));
		AlertDialog.Builder m = new Builder(context);
		m.setView(v);
		AlertDialog d = m.create();

		// The dialog is shown before the listeners are attached, but all of this happens in one
		// UI-thread call, so no tap can arrive in between.
		d.show();
		((Button) v.findViewById(R.id.btn_1)).setOnClickListener(v1 -> {
            startInfoActivity();
            d.dismiss();
        });

		((Button) v.findViewById(R.id.btn_2)).setOnClickListener(v12 -> {
            startLogActivity();
            d.dismiss();
        });

		((Button) v.findViewById(R.id.btn_3)).setOnClickListener(v13 -> {
            d.dismiss();
            AlertDialog.Builder msgBox = new AlertDialog.Builder(context);
            msgBox.setTitle("Configura dispositivo");
            msgBox.setMessage("Associare il dispositivo ad una nuova licenza? ATTENZIONE: Tutti i dati verranno cancellati!");
            // Empties the two server addresses, the login name and the device id, then restarts
            // the app.
            msgBox.setPositiveButton("Conferma", (dialog, which) -> {
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Server_Web", "").apply();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Server_Web_2", "").apply();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("login_name", "").apply();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("id_dispositivo", "").apply();
                Utils.riavviaApplicazione(context);
            });
            msgBox.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());
            msgBox.create().show();
        });

		((Button) v.findViewById(R.id.btn_4)).setOnClickListener(v14 -> {
            AlertDialog.Builder msgBox = new AlertDialog.Builder(context);
            msgBox.setTitle("Server Web Service");
            // The message shows the current scheme, "://" and the stored address, followed by a
            // prompt for the new one.
            msgBox.setMessage(Utils.getHttpMethod(context)+"://" + PreferenceManager.getDefaultSharedPreferences(context).getString("Server_Web_2", "") + "\r\n\r\nNuovo URL:");
            EditText input_url = new EditText(context);
            input_url.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("Server_Web_2", ""));
            msgBox.setView(input_url);
            // The button pressed picks the scheme: HTTP saves "http" and HTTPS saves "https". Both
            // store the typed address unchanged, even when it is empty. Annulla keeps everything
            // as it was.
            msgBox.setPositiveButton("HTTP", (dialog, which) -> {
                String url = input_url.getText().toString();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Server_Web_2", url).apply();
                EvoUtils.saveHttpMethod(context,"http");
            });
            msgBox.setNeutralButton("HTTPS", (dialog, which) -> {
                String url = input_url.getText().toString();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Server_Web_2", url).apply();
                EvoUtils.saveHttpMethod(context,"https");
            });
            msgBox.setNegativeButton("Annulla", (dialog, which) -> {
            });
            msgBox.create().show();
        });

		((Button) v.findViewById(R.id.btn_5)).setOnClickListener(v15 -> {
            try {
                // ACTION_CREATE_DOCUMENT lets the user choose where to save a file suggested as
                // evotracker.db. The chosen Uri comes back to onActivityResult under
                // DATABASE_BACKUP_RESULT.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_TITLE, "evotracker.db");
                startActivityForResult(intent, DATABASE_BACKUP_RESULT);
            } catch (Exception ex) {
                Utils.gestioneEccezioni(context, ex);
            }
            d.dismiss();
        });

		((Button) v.findViewById(R.id.btn_6)).setOnClickListener(v16 -> {
            Intent intent = new Intent();
            // Only sends the broadcast. The menu stays open and nothing here waits for an answer.
            intent.setAction("it.torrilia.evotracker_gps.RESET_GPS");
            sendBroadcast(intent);

        });

		((Button) v.findViewById(R.id.btn_7)).setOnClickListener(v17 -> {
            Intent intent = new Intent();
            intent.setAction("it.torrilia.evotracker_gps.RESET_AGPS");
            sendBroadcast(intent);
        });

		((Button) v.findViewById(R.id.btn_8)).setOnClickListener(v18 -> {
            Intent intent = new Intent();
            intent.setAction("it.torrilia.evotracker_gps.SENTINEL");
            sendBroadcast(intent);
        });

		((Button) v.findViewById(R.id.btn_9)).setOnClickListener(v19 -> {
            Intent intent = new Intent(context, Diagnostica.class);
            startActivityForResult(intent, 0);
            d.dismiss();
        });

		((Button) v.findViewById(R.id.btn_10)).setOnClickListener(v110 -> {
            Intent intent = new Intent(context, UploadActivity.class);
            startActivityForResult(intent, 0);
            d.dismiss();
        });

		((Button) v.findViewById(R.id.btn_11)).setOnClickListener(v111 -> {
            Intent intent = new Intent(context, FotoCheck.class);
            startActivityForResult(intent, 0);
            d.dismiss();
        });

		Button btn_12 = v.findViewById(R.id.btn_12);
		btn_12.setOnClickListener(v112 -> {
            Intent intent = new Intent(context, RecuperoDati.class);
            startActivityForResult(intent, 0);
            d.dismiss();
        });
		// The recovery button is shown only when recupero_dati is true.
		if (!Utils.getPreference(context).getBoolean("recupero_dati", false)) {
			btn_12.setVisibility(View.GONE);
		}

		((Button) v.findViewById(R.id.btn_13)).setOnClickListener(v113 -> {
            Intent intent = new Intent(context, ChangelogActivity.class);
            startActivityForResult(intent, 0);
            d.dismiss();
        });

		((Button) v.findViewById(R.id.btn_14)).setOnClickListener(v114 -> Utils.genericQuest(context, mHandler, "DATABASE","Sicuro di voler eliminare il database? Questa operazione cancellera in modo definitivo tutti i dati salvati.", () -> {
            DatabaseHelper.getInstance(context).deleteDB();
            Utils.toastShort(context, mHandler,"Database cancellato");
        }, null));

		((Button) v.findViewById(R.id.btn_15)).setOnClickListener(v115 -> Utils.launchUpdate(context, true));

		((Button) v.findViewById(R.id.btn_16)).setOnClickListener(v116 -> Utils.aggiornaConfigurazione(context));
	}

	public void startLogActivity() {
		Intent myIntent = new Intent(getApplicationContext(), AT_Log.class);
		startActivityForResult(myIntent, 0);
	}

	public void startInfoActivity() {
		Intent myIntent = new Intent(getApplicationContext(), AT_Info.class);
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Asks for a masked numeric password and opens setup only when the entry equals
	 * Password_Opzioni, which reads as an empty string if the preference is missing. A wrong entry
	 * shows a toast.
	 */
	private void OpzioniDialog() {
		try {
			Builder msgBox = new Builder(this);
			msgBox.setTitle("Impostazioni");
			msgBox.setMessage("Inserisci password:");
			final EditText password = new EditText(this);
			password.setTransformationMethod(new PasswordTransformationMethod());
			// setRawInputType brings up the numeric keyboard without replacing the password
			// transformation set on the line above.
			password.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			FrameLayout frameLayout = new FrameLayout(context);
			// The FrameLayout wrapper holds the EditText with side margins taken from
			// dialog_margin.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
			params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
			password.setLayoutParams(params);
			frameLayout.addView(password);
			msgBox.setView(frameLayout);
			msgBox.setPositiveButton("Ok", (dialog, which) -> {
                String passUser = password.getText().toString();
                String passConfig = PreferenceManager.getDefaultSharedPreferences(context).getString("Password_Opzioni", "");
                if (passUser.equals(passConfig)) {
                    start_setup_activity();
                    dialog_setup.cancel();
                } else
                    Toast.makeText(context, "Password errata", Toast.LENGTH_SHORT).show();
                // The field is cleared after every attempt, right or wrong.
                password.setText("");
            });
			msgBox.setNegativeButton("Annulla", (dialog, which) -> {
			});
			dialog_setup = msgBox.create();
			dialog_setup.show();
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Exit confirmation with exit, restart and cancel buttons. On exit, if stato_tracking is above
	 * 0, a second confirmation appears unless avviso_GPS_tracking is true or
	 * Utils.nascondiTracking hides tracking; in those cases the app closes immediately. Example:
	 * stato_tracking 1, avviso_GPS_tracking false and tracking not hidden shows the tracking
	 * warning first.
	 */
	private void chiudiApplicazioneDialog() {
		Builder msgBox = new Builder(this);
		msgBox.setTitle(getResources().getString(R.string.attenzione));
		msgBox.setMessage(getResources().getString(R.string.uscita_app));
		msgBox.setCancelable(false);
		msgBox.setPositiveButton(getResources().getString(R.string.esci), (dialog, which) -> {
            try {
				if (Utils.getIntPreference(context, "stato_tracking", 0) > 0) {
					if (Utils.getBooleanPreference(context, "avviso_GPS_tracking",false) || Utils.nascondiTracking(context)) {
						Utils.chiudiApplicazione(context);
					} else {
						Builder msgBox1 = new Builder(context);
						msgBox1.setTitle(getResources().getString(R.string.attenzione));
						msgBox1.setMessage(getResources().getString(R.string.tracking_attivo_conferma));
						msgBox1.setCancelable(true);
						msgBox1.setPositiveButton(getResources().getString(R.string.esci), (dialog1, which1) -> {
                            Utils.chiudiApplicazione(context);
                            dialog1.dismiss();
                        });
						msgBox1.setNegativeButton(getResources().getString(R.string.annulla), (dialog12, which12) -> dialog12.dismiss());
						msgBox1.create().show();
					}
				} else {
					Utils.chiudiApplicazione(context);
				}
			} catch (Exception e) {
				Utils.gestioneEccezioni(context,e);
			}
        });

		msgBox.setNeutralButton(getResources().getString(R.string.riavvia), (dialog, which) -> Utils.riavviaApplicazione(context));
		msgBox.setNegativeButton(getResources().getString(R.string.annulla), (dialog, which) -> dialog.dismiss());
		AlertDialog d = msgBox.create();
		d.show();
	}

	public void start_setup_activity() {
		Intent myIntent = new Intent(getApplicationContext(), OP_MainActivity.class);
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Runs on the UI thread when a transfer starts. It creates the manager and posts the initial
	 * upload notification only if no transfer notification exists yet.
	 * Utils.createNotificationChannel supplies the channel id.
	 */
	private void GenerateNotificationRapportini() {
		try {
			if (myNotificationManager == null) {
				myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notification_rapportini = new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.rapp", "Rapportini"))
						.setContentTitle("EVOTracker Mobile")
						.setContentText("Trasmissione rapportini in corso...")
						.setSmallIcon(android.R.drawable.stat_sys_upload).build();
				myNotificationManager.notify(NOTIFICATION_ID_3, notification_rapportini);
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Rebuilds the notification with the new text under the same id, replacing the one shown. Once
	 * CancelNotificationRapportini has cleared the manager, any update still queued does nothing.
	 */
	private void UpdateNotificationRapportini(String msg) {
		try {
			if (myNotificationManager != null && notification_rapportini != null) {
				notification_rapportini = new NotificationCompat.Builder(context, Utils.createNotificationChannel(context, "it.torrilia.evotracker_gps.rapp", "Rapportini"))
						.setContentTitle("EVOTracker Mobile")
						.setContentText(msg)
						.setSmallIcon(android.R.drawable.stat_sys_upload).build();
				myNotificationManager.notify(NOTIFICATION_ID_3, notification_rapportini);
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Cancels the notification and clears the manager so the next transfer posts a new one.
	 * notification_rapportini keeps its last value.
	 */
	private void CancelNotificationRapportini() {
		try {
			if (myNotificationManager != null) {
				myNotificationManager.cancel(NOTIFICATION_ID_3);
				myNotificationManager = null;
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * The custom logo replaces the layout image only when logo_Attiva is true and
	 * evo.getCustomLogo returns a bitmap.
	 */
	private void setCustomLogo() {
		try {
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("logo_Attiva", false)) {
				Bitmap b = evo.getCustomLogo(context);
				if (b != null) {
					ImageView img_logo = findViewById(R.id.img_logo);
					img_logo.setImageBitmap(b);
				}
			}
		} catch (Exception ex) {
			Utils.gestioneEccezioni(context, ex);
		}
	}

	/**
	 * Sends the buffer-transmit action as a broadcast. No result returns to this screen.
	 */
	private void trasmetti_buffer() {

		Intent intent = new Intent();
		intent.setAction("it.torrilia.TRASMETTI_BUFFER");
		sendBroadcast(intent);

	}
	
	/**
	 * Converts an XML-style timestamp to day/month/year form. The text before the first "+" is
	 * kept, "T" becomes a space, and the result is parsed and reformatted; an input shaped
	 * yyyy-MM-ddTHH:mm:ss+01:00 comes out as dd/MM/yyyy HH:mm:ss, with the offset dropped rather
	 * than applied. Input without "+" makes indexOf return -1, so substring throws
	 * StringIndexOutOfBoundsException. A parse failure is reported and an empty string is
	 * returned.
	 */
	public String convertiDataXML(String dataXML) {

		String dataIn = dataXML.substring(0, dataXML.indexOf("+"));
		String dataOut = "";

		// Both formats use Locale.getDefault(), which the branding switch in onCreate may have
		// changed to Russian or Italian.
		SimpleDateFormat sdfIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		SimpleDateFormat sdfOut = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
		try {
			dataOut = sdfOut.format(Objects.requireNonNull(sdfIn.parse(dataIn.replace("T", " "))));

		} catch (ParseException ex) {
			Utils.gestioneEccezioni(context, ex);
		}

		return dataOut;

	}
}

/*
 * Runs a maintenance screen for one selected item ("articolo"): the item is found through a manual
 * filter dialog, an NFC broadcast or a QR scan result, and its interventions then fill three
 * ViewPager2 tabs (due, scheduled, completed) that a search box filters live. The selected item
 * JSON, the current city, the insertion popup view and the photo list are activity fields that the
 * menu, the FAB, the row context menu and onActivityResult all read and change. Camera and gallery
 * photos are decoded on worker threads and posted through the main-thread handler into listaFoto,
 * which drives a photo pager with dot indicators. sendAllFoto later saves those photos to SQLite
 * for sync. Public methods such as setArticoloSelezionato, showLoader, hideLoader, hideOverlay and
 * updateInterventi are the entry points for changing the screen's state from outside the activity.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.nambimobile.widgets.efab.ExpandableFab;
import com.nambimobile.widgets.efab.ExpandableFabLayout;
import com.nambimobile.widgets.efab.FabOption;

import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.Global;
import it.torrilia.evotracker_gps.NfcReader;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.RapportiniActivity;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.WebServiceResponse;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds the shared screen state in fields and keeps view references found once in onCreate and
 * gestisciPager, so most public methods need onCreate to have run first.
 */
public class ActivityManutenzioniSmart extends AppCompatActivity {

    /**
     * Bitmaps picked for the open insertion popup, in pager order: index i is pager page i and dot
     * "dot_i". sendAllFoto replaces it with an empty list.
     */
    private ArrayList<Bitmap> listaFoto;
    /**
     * JSON of the current item, null until setArticoloSelezionato is called; the documents menu
     * action and caricaListaInterventi stop early while it is null. Its "id" selects the default
     * image, and "context_tipo" is written into this same object before it is serialized for the
     * documents screen.
     */
    private JSONObject articolo_selezionato;
    /**
     * Assigned in gestisciPager and made visible by hideOverlay once an item's data is shown.
     */
    AppBarLayout appBarLayout;
    /**
     * Kept so selezionaFiltro does not open a second filter dialog while one is showing, and so
     * closeDialogFiltro can dismiss it.
     */
    private AlertDialog dialogRicerca;

    /**
     * Last city received from the GPS broadcast, passed to every insertion popup; it stays ""
     * until a broadcast carrying a "city" extra arrives.
     */
    private String city = "";
    /**
     * Status labels, a parallel array to stati_colors: label i is drawn with colour i, so both
     * must keep seven entries in the same order.
     */
    public static String[] stati_str = new String[]{
            "In attesa",
            "Inoltrata",
            "In esecuzione",
            "Terminata",
            "Annullata",
            "Da verificare",
            "Presa in carico",
    };
    /**
     * Colour resources matching stati_str index by index, e.g. index 3 "Terminata" pairs with the
     * dark green colour.
     */
    public static int[] stati_colors = new int[]{
            R.color.rosso_scuro,
            R.color.blu_scuro,
            R.color.giallo,
            R.color.verde_scuro,
            R.color.grigio,
            R.color.arancione,
            R.color.viola_scuro,
    };

    /**
     * The activity itself, set first in onCreate so the lambdas, threads and helper calls below
     * can use it.
     */
    private Context context;

    /**
     * If it is showing, it is dismissed once onActivityResult has added a returned checklist row.
     */
    public AlertDialog listaRapportiniDialog;
    public DatabaseHelper databaseHelper;
    /**
     * Recreated on every showBottomSheet call, so hideBottomSheet dismisses only the most recent
     * sheet.
     */
    private ManutenzioniSmartBottomSheet addPhotoBottomDialogFragment;

    /**
     * Reads NFC only while the activity is in the foreground: started in onResume and stopped in
     * onPause and onDestroy.
     */
    private NfcReader nfcReader;

    /**
     * Handles the two app actions registered in onCreate: an NFC read hands its "result" extra to
     * the item search, and a GPS update refreshes city. Errors go to Utils.gestioneEccezioni and
     * are not rethrown.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            try {
                String azione = intent.getAction();

                // A broadcast with no action is ignored, so equalsIgnoreCase below is never called
                // on null.
                if (azione == null) {
                    return;
                }

                if (azione.equalsIgnoreCase("it.torrilia.NFC_READED")) {
                    //recupero i parametri del QRCode dal tag nfc

                    ManutenzioniSmartRicercaArticolo.ricercaArticoloSmart(intent.getStringExtra("result"),context,handler);

                } else if (azione.equalsIgnoreCase("it.torrilia.GPS")) {
                    try {
                        // A GPS broadcast without a "city" extra leaves the previous city
                        // unchanged.
                        if (!intent.hasExtra("city")) {
                            return;
                        }
                        city = intent.getStringExtra("city");
                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                        // On a failed read the city is cleared, so a stale value is not passed to
                        // the next insertion popup.
                        city = "";
                    }
                }

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
    };

    /**
     * Request code checked in onActivityResult: an OK result's "SCAN_RESULT" extra is searched
     * like an NFC payload.
     */
    static final int RESULT_QR = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        // Needed before setTitle, which reads a custom section name and falls back to
        // "Manutenzioni Smart".
        databaseHelper = DatabaseHelper.getInstance(this);
                        
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_manutenzioni_smart);
        setTitle(databaseHelper.getCustomSezione("sezione_manutenzioni_smart","Manutenzioni Smart"));
        nfcReader = new NfcReader(context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("it.torrilia.NFC_READED");
        intentFilter.addAction("it.torrilia.GPS");
        // Not exported, so only broadcasts from this app reach the receiver; it is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Opens the filter dialog at once, and the FABs stay hidden until hideOverlay calls
        // showFabButton after an item is loaded.
        selezionaFiltro();
        hideFabButton();
        // These loader, list and pager views must be found here before showLoader, hideLoader or
        // hideOverlay can be called.
        ll_loader = findViewById(R.id.ll_loader);
        ll_lista_interventi = findViewById(R.id.ll_lista_interventi);
        ll_pager = findViewById(R.id.ll_pager);

        ll_overlay = findViewById(R.id.ll_overlay);
        //intercetto il click sull'overlay
        ll_overlay.setOnClickListener(v -> caricaListaInterventi());

        ll_main_overlay = findViewById(R.id.ll_main_overlay);
        // Tapping the main overlay reopens the filter dialog, but only if it is not already
        // showing.
        ll_main_overlay.setOnClickListener((View view) -> {
            selezionaFiltro();
        });
        ll_main = findViewById(R.id.ll_main);
        final EditText et_search = findViewById(R.id.et_search);
        // Each text change filters all three tab adapters with the same text; clearing the text in
        // caricaListaInterventi restores the full lists the same way.
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {

                // Fragment references are fetched from the collection adapter on first use and
                // cached; updateInterventi shares the same cache.
                if (fatteFragment == null) {
                    fatteFragment = manutenzioniCollectionAdapter.getFatteFragment();
                }

                fatteFragment.getAdapter().getFilter().filter(text.toString());

                if (programmateFragment == null) {
                    programmateFragment = manutenzioniCollectionAdapter.getProgrammateFragment();
                }

                programmateFragment.getAdapter().getFilter().filter(text.toString());

                if (scadenzaFragment == null) {
                    scadenzaFragment = manutenzioniCollectionAdapter.getScadenzaFragment();
                }

                scadenzaFragment.getAdapter().getFilter().filter(text.toString());

            }
        });
        // Starts empty; settaFotoInserimento adds to it and sendAllFoto replaces it.
        listaFoto = new ArrayList<>();

        // cancello i rapportini offline non collegati a una chiamata
        databaseHelper.deleteAllUnTxRapportiniNoChiamata();
        iv_img_articolo = findViewById(R.id.iv_img_articolo);
        // Builds the tabs last, after every view reference above has been assigned.
        gestisciPager();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so NFC reading runs only while the screen is visible.
        if(nfcReader != null){
            nfcReader.startNfc();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(nfcReader != null){
            nfcReader.stopNfc();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; the NFC reader is stopped only if it is still
        // active after onPause.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        if(nfcReader != null && nfcReader.isActive()){
            nfcReader.stopNfc();
        }
    }

    @Override
    public void onBackPressed() {

        // Back never finishes directly: "Esci" finishes the activity, while "Annulla" or
        // cancelling the dialog keeps the screen open.
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
        builderSingle.setTitle("Attenzione");

        builderSingle.setMessage("Uscire dal modulo?");
        builderSingle.setCancelable(true);
        builderSingle.setPositiveButton("Esci", (dialog, which) -> {
            ActivityManutenzioniSmart.this.finish();
            dialog.dismiss();

        });

        builderSingle.setNegativeButton("Annulla", (dialog, which) -> dialog.dismiss());

        AlertDialog builderDialog = builderSingle.create();
        builderDialog.show();

    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.manutenzioni_smart, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Unlike selezionaFiltro, this always builds a new filter dialog and replaces the stored
        // reference, even if one is showing.
        if (id == R.id.action_ricerca) {
            dialogRicerca = ManutenzioniSmartFiltroManuale.selezionaFiltro(context, handler);
            return true;
        } else if (id == R.id.action_show_docs) {
            try {
                // Documents need a selected item; without one a toast is shown and the event still
                // counts as handled.
                if (articolo_selezionato == null) {
                    Utils.toastShort(context, handler, "Ricarca prima un articolo");
                    return true;
                }

                Intent i = new Intent(context, ManutenzioniSmartListaDocumenti.class);
                // Writes context_tipo -1 into the shared item JSON itself, so the key stays on
                // articolo_selezionato after this call.
                articolo_selezionato.put("context_tipo", -1);
                i.putExtra("articolo", articolo_selezionato.toString());
                context.startActivity(i);

                return true;
            } catch (Exception e) {
                // After an exception the method falls through to the superclass handler instead of
                // returning true.
                Utils.gestioneEccezioni(context, e);
            }

        } else if (id == android.R.id.home) {
            // The toolbar home button goes through the same exit confirmation as the back key.
            onBackPressed();
            return true;

        } else if (id == R.id.action_show_default_img) {
            showDefaultImage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the item's default photo URL on a worker thread and loads it with Glide. Any
     * transport error, null JSON, non-empty "error", missing "result" or empty "url" leaves the
     * image empty and the tag null, so showDefaultImage then reports no image. fotoSfondo is not
     * updated here, so this request repeats on each caricaListaInterventi while fotoSfondo is "".
     */
    private void getMainImageArticoloUbicato(final int id_articolo_ubicato) {
        try {
            Thread t = new Thread("getMainImageArticoloUbicato") {
                @Override
                public void run() {
                    try {
                        runOnUiThread(() -> iv_img_articolo.setImageDrawable(null));
                        // The tag is cleared first, so a failed lookup leaves no earlier item's
                        // URL for showDefaultImage.
                        iv_img_articolo.setTag(null);

                        HashMap<String, String> params = new HashMap<>();
                        params.put("par", "");
                        params.put("cliente", Utils.getIdCliente(context));
                        params.put("tabella_tipo", "articoli_ubicati");
                        params.put("tabella_id", String.valueOf(id_articolo_ubicato));

                        EvoWebService srv = new EvoWebService(context);
                        WebServiceResponse resp = srv.CALL_WS_JSON("GET_FOTO_PREDEFINITA", params);

                        if (resp.error) {
                            return;
                        }

                        if (resp.json == null) {
                            return;
                        }

                        // optString returns "" for a missing key, so a response with no "error"
                        // field counts as success.
                        if (!resp.json.optString("error").equals("")) {
                            return;
                        }

                        if (!resp.json.has("result")) {
                            return;
                        }

                        // resp.json is replaced by its nested "result" object, which holds the
                        // "url".
                        resp.json = resp.json.getJSONObject("result");
                        String url = resp.json.optString("url");

                        if (url.equals("")) {
                            return;
                        }

                        // The tag keeps the URL for showDefaultImage, which downloads the file
                        // instead of reading the ImageView.
                        iv_img_articolo.setTag(url);

                        runOnUiThread(() -> Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(iv_img_articolo));

                    } catch (Exception e) {
                        Utils.gestioneEccezioni(context, e);
                    }
                }
            };
            t.start();
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Resolves a content Uri to a file path through MediaStore and passes it to
     * Utils.rotateAndScalePhoto for rotation and scaling. Returns null when a query gives no
     * cursor or any step throws.
     */
    private Bitmap getBitmapFromUri(Context context, Uri path) {

        Cursor cursor = null;
        try {

            String res;
            if (Utils.isMediaDocument(path)) {
                // In the media-document branch, column 0 of the first query gives a document id,
                // and its numeric part fills this _id selection against the external images table.
                String selection = "_id = ? ";
                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String[] selectionArgs = new String[1];

                cursor = getContentResolver().query(path, null, null, null, null);
                if (cursor == null) {
                    return null;
                }

                cursor.moveToFirst();

                String path_real = cursor.getString(0);

                // una stringa tipo: "image:31427"
                // prendo l'ultimo substring dopo :
                selectionArgs[0] = path_real.substring(path_real.lastIndexOf(":") + 1);

                // The first cursor is closed before the variable is reused, because the catch
                // block can only close the cursor it currently holds.
                cursor.close();
                cursor = getContentResolver()
                        .query(contentUri, null, selection, selectionArgs, null);

                if (cursor == null) {
                    return null;
                }

                //recupero il path vero e proprio di dove si trova il file
                cursor.moveToFirst();
                // The DATA column of the matched MediaStore row is the file path given to
                // rotateAndScalePhoto.
                res = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
            } else {
                // Other URIs are queried directly for the DATA column on the passed context's
                // resolver.
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(path, proj, null, null, null);

                if (cursor == null) {
                    return null;
                }

                cursor.moveToFirst();
                res = cursor.getString(cursor.getColumnIndex(proj[0]));
                cursor.close();
            }

            //ridimensiono la bitmap
            return Utils.rotateAndScalePhoto(context, res, false);

        } catch (Exception e) {
            // On any failure the cursor that was still open is closed before the error is reported
            // and null is returned.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            Utils.gestioneEccezioni(context, e);
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A non-OK scan result or one without "SCAN_RESULT" is ignored silently.
            if (requestCode == RESULT_QR) {
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("SCAN_RESULT")) {
                        ManutenzioniSmartRicercaArticolo.ricercaArticoloSmart(data.getStringExtra("SCAN_RESULT"),context,handler);
                    }
                }
            } else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {

                Thread t = new Thread("manutenzioniCameraSetFoto") {
                    private ProgressDialog progress;

                    @Override
                    public void run() {
                        try {
                            // All UI work goes through the main-looper handler in posting order,
                            // so the dialog is created before the photo is added and before it is
                            // dismissed.
                            handler.post(() -> progress = ProgressDialog.show(context, "", "Elaborazione foto in corso..."));
                            Bitmap bitmap = getBitmapFromUri(context, imageUri);
                            handler.post(() -> {
                                if (bitmap == null) {
                                    return;
                                }

                                settaFotoInserimento(bitmap);
                            });
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }

                        handler.post(() -> progress.dismiss());
                    }
                };
                t.start();
            } else if (requestCode == GALLERY_REQUEST
                    && resultCode == RESULT_OK
                    && data != null) {

                // Several gallery picks arrive as ClipData. Each URI is decoded in turn and each
                // non-null bitmap is posted on its own, so pages appear one by one; one failing
                // URI is reported and the loop goes on.
                if (data.getClipData() != null) {
                    Thread t = new Thread("manutenzioniGalleryMultipleSetFoto") {
                        private ProgressDialog progress;

                        @Override
                        public void run() {
                            try {
                                handler.post(() -> progress = ProgressDialog.show(context, "", "Elaborazione foto in corso..."));

                                int size = data.getClipData().getItemCount();

                                for (int i = 0; i < size; i++) {
                                    final Uri uri = data.getClipData().getItemAt(i).getUri();
                                    try {
                                        Bitmap bitmap = getBitmapFromUri(context, uri);
                                        handler.post(() -> {
                                            if (bitmap == null) {
                                                return;
                                            }
                                            settaFotoInserimento(bitmap);
                                        });
                                    } catch (Exception e) {
                                        Utils.gestioneEccezioni(context, e);
                                    }
                                }
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }

                            handler.post(() -> progress.dismiss());
                        }
                    };
                    t.start();
                } else if (data.getData() != null) {
                    Thread t = new Thread("manutenzioniGalleryMultipleSetFoto") {
                        private ProgressDialog progress;

                        @Override
                        public void run() {
                            try {
                                handler.post(() -> progress = ProgressDialog.show(context, "", "Elaborazione foto in corso..."));
                                final Uri uri = data.getData();

                                Bitmap bitmap = getBitmapFromUri(context, uri);
                                handler.post(() -> {
                                    if (bitmap == null) {
                                        return;
                                    }
                                    settaFotoInserimento(bitmap);
                                });
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }
                            handler.post(() -> progress.dismiss());
                        }
                    };
                    t.start();
                }

            } else if (requestCode == 12) {

                // This branch handles a returned checklist: without a "desc_rapportino" extra a
                // "not saved" toast is shown; otherwise a row is inflated into the checklist list
                // of the open insertion popup.
                if (resultCode == RESULT_OK) {
                    Bundle extras = data.getExtras();

                    if (extras == null || !extras.containsKey("desc_rapportino")) {
                        Utils.toastShort(context, handler, "Rapportino NON salvato");
                        return;
                    }

                    final String desc_rapportino = extras.getString("desc_rapportino");

                    final LinearLayout ll_lista_rapportini = popupWindowIns.findViewById(R.id.ll_lista_rapportini);

                    LinearLayout lista_rapportini = (LinearLayout)
                            LayoutInflater.from(context).inflate(R.layout.rapportino_singolo, null);
                    TextView txt_desc = lista_rapportini.findViewById(R.id.txt_desc);
                    txt_desc.setText(desc_rapportino);
                    // Tapping the description reads the row's id from its sibling txt_id, loads
                    // that record from the local database and reopens it for editing with request
                    // code 16; nothing opens if no record matches.
                    txt_desc.setOnClickListener(view -> {
                        LinearLayout ll = (LinearLayout) view.getParent();

                        //recupero l'id di tx_rapportino
                        TextView txt_id = ll.findViewById(R.id.txt_id);

                        if (txt_id == null) {
                            return;
                        }

                        String id = txt_id.getText().toString();
                        Cursor c = databaseHelper.getRapportinoById(Long.parseLong(id));

                        if (c.moveToNext()) {
                            Intent i = new Intent(context, RapportiniActivity.class);
                            i.putExtra("id_rapportino", id);
                            i.putExtra("from_local_db", true);
                            i.putExtra("id_cliente_rap", c.getInt(c.getColumnIndex("id_cliente_rap")));
                            i.putExtra("id_chiamata", c.getInt(c.getColumnIndex("id_chiamata")));
                            i.putExtra("rapportino_offline", false);
                            i.putExtra("manutenzioni_offline", false);
                            i.putExtra("id_manutenzione_detail", c.getInt(c.getColumnIndex("id_manutenzione_detail")));
                            i.putExtra("edit", true);
                            ((ActivityManutenzioniSmart) context).startActivityForResult(i, 16);
                        }
                        c.close();
                    });

                    // The id goes into both the row tag and txt_id: the tag lets the delete step
                    // find the row with findViewWithTag, and the text lets the click handlers read
                    // it. For example id 42 gives tag "42" and text "42"; getLongExtra falls back
                    // to -1.
                    if (data.hasExtra("id")) {
                        // salvo l'id del rapportino come tag e nel campo txt_id
                        lista_rapportini.setTag(String.valueOf(data.getLongExtra("id", -1)));
                        TextView tv_id = lista_rapportini.findViewById(R.id.txt_id);
                        tv_id.setText(String.valueOf(data.getLongExtra("id", -1)));
                    }
                    ImageView iv_remove = lista_rapportini.findViewById(R.id.iv_remove);
                    // Delete asks for confirmation, removes the record by id from the local
                    // database, then removes the row tagged with that id from the popup list.
                    iv_remove.setOnClickListener(view -> {

                        Utils.genericQuest(context,
                                handler,
                                "Eliminare la checklist?",
                                "Sei sicuro di voler eliminare in maniera definitiva la checklist " + desc_rapportino + "?",
                                () -> {
                                    LinearLayout ll = (LinearLayout) view.getParent();

                                    //recupero l'id di tx_rapportino
                                    TextView txt_id = ll.findViewById(R.id.txt_id);

                                    if (txt_id == null) {
                                        return;
                                    }

                                    String id = txt_id.getText().toString();

                                    LinearLayout ll_lista_rapportini2 = popupWindowIns.findViewById(R.id.ll_lista_rapportini);

                                    //recupero il rapportino da eliminare tramite il TAG
                                    LinearLayout rapportino = ll_lista_rapportini2.findViewWithTag(id);

                                    //cancello il rapportino
                                    int res = databaseHelper.deleteTableRapportinoTx(Long.parseLong(id));
                                    // Any non-negative result from deleteTableRapportinoTx is
                                    // treated as success.
                                    if (res >= 0) {
                                        //rimuovo il rapportino dalla lista
                                        ll_lista_rapportini2.removeView(rapportino);
                                        // One child or fewer is treated as the empty state, and
                                        // the "no checklist" label is shown again.
                                        if (ll_lista_rapportini2.getChildCount() <= 1) {
                                            //mostro la scritta non ci sono checklist collegate
                                            TextView txt_no_rapportini = ll_lista_rapportini2.findViewById(R.id.txt_no_rapportini);
                                            txt_no_rapportini.setVisibility(View.VISIBLE);
                                        }
                                        Utils.toastShort(context, handler, "Checklist eliminata");
                                    } else {
                                        Utils.toastShort(context, handler, "Errore durante il tentativo di rimozione della checklist");
                                    }

                                },
                                null
                        );
                    });

                    //se visibile nascondo la label No checklist collegate
                    TextView txt_no_rapportini = popupWindowIns.findViewById(R.id.txt_no_rapportini);
                    // The empty-list label is hidden before the new row is appended, so the label
                    // and rows are never both visible.
                    if (txt_no_rapportini.getVisibility() == View.VISIBLE) {
                        txt_no_rapportini.setVisibility(View.GONE);
                    }

                    //aggiungo il rapportino alla lista
                    ll_lista_rapportini.addView(lista_rapportini);

                    if (listaRapportiniDialog != null && listaRapportiniDialog.isShowing()) {
                        listaRapportiniDialog.dismiss();
                    }
                }

            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public void hideBottomSheet() {
        if (addPhotoBottomDialogFragment != null) {
            addPhotoBottomDialogFragment.dismiss();
        }
    }

    public void showBottomSheet() {
        // A new sheet is built on every call and replaces the stored reference used by
        // hideBottomSheet.
        addPhotoBottomDialogFragment = new ManutenzioniSmartBottomSheet(context);
        addPhotoBottomDialogFragment.show(((ActivityManutenzioniSmart) context).getSupportFragmentManager(),
                "add_photo_dialog_fragment");
    }

    public void setPagerTab(Global.MANUTENZIONI tab) {
        // Maps the enum to the page order built in gestisciPager (due 0, scheduled 1, completed
        // 2); null is ignored, and so is any other value the switch does not list.
        if (tab == null) {
            return;
        }

        switch (tab) {
            case MANUTENZIONI_SCADENZA:
                viewPager.setCurrentItem(0);
                break;
            case MANUTENZIONI_PROGRAMMATE:
                viewPager.setCurrentItem(1);
                break;
            case MANUTENZIONI_FATTE:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    /**
     * Saves every non-null photo in listaFoto for sync, then triggers a transmission. Each bitmap
     * is compressed to JPEG at quality 100, stored under a generated name, recycled, and linked to
     * the given reference table and id. A failure on one photo is reported and the loop moves on.
     */
    public void sendAllFoto(final String id_cliente_rap, final String id_riferimento, final String tabella_riferimento) {

        String id_dispositivo = Utils.getIdDispositivo(context);

        //formatto la data per renderla univoca
        SimpleDateFormat imageFormat;
        // A single `now` formats every name in the loop, so within one call the trailing index is
        // what tells the photos apart.
        imageFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        Date now = Calendar.getInstance().getTime();
        byte[] bytes;
        //aggiunge tutte le foto in database per la sincronizzazione
        for (int i = 0; i < listaFoto.size(); i++) {
            try {

                Bitmap bmp = listaFoto.get(i);
                if (bmp == null) {
                    continue;
                }

                //converto la bitmap in bytes
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                bytes = stream.toByteArray();

                // The name joins the device id, "_", the formatted time, the day count since the
                // epoch, the index and ".jpg" with no separators after "_". For example device
                // "AB", time "X", day count 19500 and index 3 give "AB_X195003.jpg".
                String nome_foto =
                        id_dispositivo
                                + "_"
                                + imageFormat.format(now)
                                + TimeUnit.DAYS.convert(Calendar.getInstance().getTime().getTime(), TimeUnit.MILLISECONDS)
                                + i
                                + ".jpg";

                // Writes a track entry with action code 10 and the file name as its note; tracker
                // appends "&".
                tracker(10, nome_foto);

                sendFoto(bytes, nome_foto);
                // Recycled after its bytes are stored, so the bitmap must not be drawn again; the
                // list is replaced right after the loop.
                bmp.recycle();

                Utils.chiamateSetFoto(context,
                        id_cliente_rap,
                        tabella_riferimento,
                        id_riferimento,
                        nome_foto,
                        "",
                        false);

            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }
        //si cancella la lista
        listaFoto = new ArrayList<>();

        Utils.forzaTrasmissioneDati(context);
    }

    public void tracker(int azione, String azione_note) {
        // A non-empty note gets "&" appended, e.g. "a.jpg" becomes "a.jpg&"; an empty note stays
        // empty. It is saved with the last known location and 0.
        if (!azione_note.equals("")) {
            azione_note += "&";
        }
        Utils.saveTrack(context, azione, Utils.getLastKnownLocation(context), 0, azione_note);
    }

    private void sendFoto(byte[] foto, String nome_foto) {

        try {
            //salvo la foto nel database sqlite
            //in modo che poi la potro recuperare e inviare al server
            String identifier = "*%*" + nome_foto + "*#*";
            databaseHelper.inserisciFoto(identifier, foto);

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Adds one decoded photo to the open insertion popup: it appends the bitmap, registers the
     * page-change callback once, shows the pager, wires the add and delete buttons, rebuilds the
     * adapter with the whole list and adds one dot. It must run on the main thread, which is why
     * the worker threads post it through handler.
     */
    private void settaFotoInserimento(final Bitmap bmp) {
        try {

            // With no insertion popup open the photo is dropped before it reaches listaFoto, so
            // the list and the pager stay in step.
            if (popupWindowIns == null) {
                return;
            }

            //aggiungo la bitmap alla lista
            listaFoto.add(bmp);

            ViewPager2 vp_foto = popupWindowIns.findViewById(R.id.vp_foto);

            if (vp_foto == null) {
                return;
            }

            //gestisco il cambiamento per scambiare i pallini relativi alla pagina
            if (vp_foto.getTag(R.string.id) == null) {

                //registro l'evento del cambiamento della pagina
                vp_foto.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);

                        //effettuo il setting del background dei cerchietti a seconda della posizione
                        LinearLayout ll_foto_dot_container = popupWindowIns.findViewById(R.id.ll_foto_dot_container);
                        int size = ll_foto_dot_container.getChildCount();

                        for (int i = 0; i < size; i++) {
                            View v = ll_foto_dot_container.findViewWithTag("dot_" + i);
                            if (v == null) {
                                continue;
                            }

                            if (position == i) {
                                v.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.circle, context.getTheme()));
                            } else {
                                v.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.circle_grey, context.getTheme()));
                            }
                        }
                    }
                });
                vp_foto.setTag(R.string.id, "ok");

            }

            RelativeLayout rl_pager = popupWindowIns.findViewById(R.id.rl_pager);

            if (rl_pager == null) {
                return;
            }

            if (rl_pager.getVisibility() == View.GONE) {
                rl_pager.setVisibility(View.VISIBLE);
            }

            ImageButton ib_add = popupWindowIns.findViewById(R.id.ib_add);
            ib_add.setOnClickListener(v -> showBottomSheet());

            ImageButton ib_delete = popupWindowIns.findViewById(R.id.ib_delete);
            ib_delete.setOnClickListener(v -> cancellaFotoInserimento(vp_foto.getCurrentItem()));

            LinearLayout ll_foto_overlay = popupWindowIns.findViewById(R.id.ll_foto_overlay);
            if (ll_foto_overlay.getVisibility() == View.VISIBLE) {
                ll_foto_overlay.setVisibility(View.GONE);
            }

            //notifico l'adapter
            vp_foto.setAdapter(new ManutenzioniSmartFotoAdapter(this, listaFoto));

            //aggiungo il numero di pallini necessari a visualizzare
            //quante foto a disposizione ci sono
            LinearLayout ll_foto_dot_container = popupWindowIns.findViewById(R.id.ll_foto_dot_container);

            // The new dot's index is the new photo's index, e.g. after the third photo size is 3,
            // so "dot_2" is added with a left margin; only "dot_0" starts filled.
            setDot(listaFoto.size() - 1, ll_foto_dot_container);

            if (ll_foto_dot_container.getVisibility() == View.GONE) {
                ll_foto_dot_container.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    /**
     * Deletes one photo after confirmation; a position beyond the list is ignored. When the list
     * becomes empty, the pager and dots are hidden and the empty overlay is shown again before the
     * adapter is rebuilt.
     */
    public void cancellaFotoInserimento(final int position) {

        if (position >= listaFoto.size()) {
            return;
        }
        Utils.genericQuest(context,
                handler,
                "Cancellare la foto?",
                "Sei sicuro di voler cancellare la foto?",
                () -> {
                    //rimuovo la foto dalla lista
                    listaFoto.remove(position);

                    ViewPager2 vp_foto = popupWindowIns.findViewById(R.id.vp_foto);

                    if (vp_foto == null) {
                        return;
                    }

                    //Nascondo il pager se non ci sono foto disponibili
                    if (listaFoto.size() == 0) {
                        RelativeLayout rl_pager = popupWindowIns.findViewById(R.id.rl_pager);

                        if (rl_pager == null) {
                            return;
                        }

                        rl_pager.setVisibility(View.GONE);
                        LinearLayout ll_foto_overlay = popupWindowIns.findViewById(R.id.ll_foto_overlay);
                        ll_foto_overlay.setVisibility(View.VISIBLE);
                        LinearLayout ll_foto_dot_container = popupWindowIns.findViewById(R.id.ll_foto_dot_container);
                        ll_foto_dot_container.setVisibility(View.GONE);
                    }

                    //aggiorno l'adapter
                    vp_foto.setAdapter(new ManutenzioniSmartFotoAdapter((ActivityManutenzioniSmart) context, listaFoto));

                    //recupero il container dei dot
                    LinearLayout ll_foto_dot_container = popupWindowIns.findViewById(R.id.ll_foto_dot_container);

                    //elimino l'ultimo dot
                    deleteDot(ll_foto_dot_container, position, vp_foto);

                },
                null
        );
    }

    private void selezionaFiltro() {
        // Opens the filter dialog only when none is showing, so repeated overlay taps do not stack
        // dialogs.
        if (dialogRicerca == null || !dialogRicerca.isShowing()) {
            dialogRicerca = ManutenzioniSmartFiltroManuale.selezionaFiltro(context, handler);
        }
    }

    private void showFabButton() {

        //controllo se la create è abilitata per mostrare il button
        if (Utils.getBooleanPreference(context, "manutenzioni_smart_aggiungi_programmata")) {
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
            ExpandableFab expFab = findViewById(R.id.expandable_fab);
            expFab.setVisibility(View.VISIBLE);

            FabOption fabOptNew = findViewById(R.id.fab_opt_new);
            fabOptNew.setOnClickListener(view -> popupWindowIns = ManutenzioniSmartInserisciManutenzione.InserisciManutenzione(context,
                    handler, ManutenzioniSmartInserisciManutenzione.MAN_NEW, ll_main, articolo_selezionato, null, city));

        } else {
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(view -> popupWindowIns = ManutenzioniSmartInserisciManutenzione.InserisciManutenzione(context,
                    handler, ManutenzioniSmartInserisciManutenzione.MAN_NEW, ll_main, articolo_selezionato, null, city));

            ExpandableFab expFab = findViewById(R.id.expandable_fab);
            expFab.setVisibility(View.GONE);
        }

    }

    private void hideFabButton() {
        // Both buttons start hidden in onCreate; only showFabButton makes one of them visible
        // again.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        ExpandableFab expFab = findViewById(R.id.expandable_fab);
        expFab.setVisibility(View.GONE);
    }

    /**
     * Root view of the last insertion popup, null until one is opened; photo and checklist results
     * are attached to whichever popup this points to.
     */
    private View popupWindowIns;

    private ImageView iv_img_articolo;

    /**
     * "" means no background URL has been given; it changes only through setBackgroundImage.
     */
    private String fotoSfondo = "";

    private LinearLayout ll_overlay;
    private LinearLayout ll_main_overlay;

    private LinearLayout ll_lista_interventi;
    private ExpandableFabLayout ll_main;
    private LinearLayout ll_loader;
    private LinearLayout ll_pager;

    /**
     * Reloads the interventions for the selected item, and does nothing without one. It then shows
     * the background from fotoSfondo or, when that is "", requests the item's default image.
     */
    public void caricaListaInterventi() {

        if (articolo_selezionato == null) {
            return;
        }

        // Clearing the search text runs afterTextChanged with "", which removes any filter left on
        // the three lists.
        if (fatteFragment != null && programmateFragment != null) {
            EditText et_search = findViewById(R.id.et_search);
            et_search.setText("");
        }

        //carica la lista degli interventi associati all'articolo selezionato
        ManutenzioniSmartCaricaInterventi.caricaListaInterventi(context, handler, articolo_selezionato);

        //carico l'immagine di sfondo: se non ancora settata la richiedo al webservice
        if (fotoSfondo.equals("")) {
            // optInt gives 0 when the item has no "id", and that 0 is sent as tabella_id.
            getMainImageArticoloUbicato(articolo_selezionato.optInt("id"));
        } else {
            // gia inizializzata
            Glide.with(context).load(fotoSfondo).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(iv_img_articolo);
        }
    }

    public void closeDialogFiltro() {
        if (dialogRicerca != null && dialogRicerca.isShowing()) {
            dialogRicerca.dismiss();
        }
    }

    /**
     * The loader replaces both the tap-to-reload overlay and the pager; hideLoader(true) brings
     * back the overlay, hideLoader(false) the pager.
     */
    public void showLoader() {
        ll_overlay.setVisibility(View.GONE);
        ll_pager.setVisibility(View.GONE);
        ll_loader.setVisibility(View.VISIBLE);
    }

    public void hideLoader(boolean showOverlay) {
        ll_loader.setVisibility(View.GONE);
        if (showOverlay) {
            ll_overlay.setVisibility(View.VISIBLE);
        } else {
            ll_pager.setVisibility(View.VISIBLE);
        }
    }

    public void hideOverlay() {
        // Shows the app bar, the intervention list and the right FAB once the main overlay is
        // removed.
        ll_main_overlay.setVisibility(View.GONE);
        appBarLayout.setVisibility(View.VISIBLE);
        ll_lista_interventi.setVisibility(View.VISIBLE);
        showFabButton();
    }

    private void deleteDot(LinearLayout ll_foto_dot_container, int position, ViewPager2 vp_foto) {
        if (ll_foto_dot_container == null) {
            return;
        }

        try {

            //elimino l'ultimo pallino dopo aver eliminato la foto
            ll_foto_dot_container.removeViewAt(ll_foto_dot_container.getChildCount() - 1);

            // Photos and dots stay equal in number, so a non-empty adapter means dot 0 exists to
            // be filled when the pager returns to page 0.
            if (vp_foto.getAdapter().getItemCount() > 0) {
                //setto la pagina a 0
                vp_foto.setCurrentItem(0);
                ll_foto_dot_container.getChildAt(0).setBackgroundResource(R.drawable.circle);
            }

        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    public void deleteDots(LinearLayout ll_foto_dot_container) {

        if (ll_foto_dot_container == null) {
            return;
        }

        // Removes every dot, so later setDot calls start again from "dot_0".
        ll_foto_dot_container.removeAllViews();
    }

    /**
     * Adds one 5dp dot tagged "dot_" + position. Position 0 gets no margin and a filled circle;
     * any other position gets a 5dp left margin and no background until onPageSelected paints it.
     */
    public void setDot(int position, LinearLayout ll_foto_dot_container) {

        if (ll_foto_dot_container == null) {
            return;
        }

        final View v;
        LinearLayout.LayoutParams params;

        v = new View(context);
        params = new LinearLayout.LayoutParams(Utils.dpToPx(context, 5), Utils.dpToPx(context, 5));
        if (position != 0) {
            params.setMargins(Utils.dpToPx(context, 5), 0, 0, 0);
        } else {
            v.setBackgroundResource(R.drawable.circle);
        }

        v.setLayoutParams(params);
        v.setTag("dot_" + position);
        ll_foto_dot_container.addView(v);
    }

    public void setArticoloSelezionato(JSONObject articolo_selezionato) {
        this.articolo_selezionato = articolo_selezionato;
    }

    /**
     * Once set to a non-empty URL, caricaListaInterventi loads this URL instead of requesting the
     * default image.
     */
    public void setBackgroundImage(String fotoSfondo){
        this.fotoSfondo = fotoSfondo;
    }

    private void showDefaultImage() {
        // Only getMainImageArticoloUbicato sets this tag here, so an image loaded from fotoSfondo
        // leaves it null and a toast is shown.
        String url = (String) iv_img_articolo.getTag();
        if (url == null || url.equals("")) {
            Utils.toastShort(context, handler, "Nessuna immagine predefinita per l'articolo");
            return;
        }
        Utils.downloadViewFile(context, handler, url);
    }

    /**
     * Built in gestisciPager; it also provides the three fragments that are cached on first use
     * below.
     */
    ManutenzioniSmartCollectionAdapter manutenzioniCollectionAdapter;
    ViewPager2 viewPager;

    FragmentManutenzioniSmartFatte fatteFragment;
    FragmentManutenzioniSmartProgrammate programmateFragment;
    FragmentManutenzioniSmartScadenza scadenzaFragment;

    /**
     * True while a row context popup is open, so createPopupWindow ignores further requests until
     * that popup is dismissed.
     */
    private boolean contextMenu = false;

    private void gestisciPager() {
        // This order fixes the page indexes that setPagerTab and the tab indicator colours rely
        // on.
        ArrayList<Global.MANUTENZIONI> manutenzioni = new ArrayList<>();
        manutenzioni.add(Global.MANUTENZIONI.MANUTENZIONI_SCADENZA);
        manutenzioni.add(Global.MANUTENZIONI.MANUTENZIONI_PROGRAMMATE);
        manutenzioni.add(Global.MANUTENZIONI.MANUTENZIONI_FATTE);

        manutenzioniCollectionAdapter = new ManutenzioniSmartCollectionAdapter((AppCompatActivity) context, manutenzioni);
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(manutenzioniCollectionAdapter);
        // A limit of 3 keeps all three tab pages alive once created, so their lists and filters
        // persist when the user switches tabs.
        viewPager.setOffscreenPageLimit(3);

        LinearLayout ll_props = findViewById(R.id.ll_props);
        View vv_shadow = findViewById(R.id.vv_shadow);

        ll_props.setOnClickListener(v -> {
            Utils.toastShort(context, handler, "Mantieni premuto per aggiornare i dati");
            showDefaultImage();
        });

        // A long press reloads the selected item's data, while a plain tap only shows a hint and
        // opens the default image.
        ll_props.setOnLongClickListener(v -> {
            ManutenzioniSmartCaricaArticolo.caricaArticoloSmart(context, articolo_selezionato, handler);
            return false;
        });

        appBarLayout = findViewById(R.id.htab_appbar);
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, verticalOffset) -> {
            // getY runs from 0 to minus the scroll range as the bar collapses, so the negated
            // ratio goes from 0 to 1. For example a range of 200 and y -50 give alpha 0.25: the
            // properties fade to 0.75 while the shadow rises to 0.25.
            float alpha = appBarLayout1.getY() / appBarLayout1.getTotalScrollRange();
            alpha *= -1;
            ll_props.setAlpha(1 - alpha);
            vv_shadow.setAlpha(alpha);
        });

        final TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Indicator colours match the tab text colours set by the mediator: blue for due,
                // red for scheduled, green for completed.
                int pos = tab.getPosition();
                if (pos == 0) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.blu_1));
                } else if (pos == 1) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.material_red_base));
                } else if (pos == 2) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(context, R.color.material_green));
                }

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> {
                    RelativeLayout rl_tab_layout = (RelativeLayout)
                            LayoutInflater.from(context).inflate(R.layout.custom_tab_layout, null);
                    TextView tv_tab = rl_tab_layout.findViewById(R.id.tv_tab);
                    Global.MANUTENZIONI item = manutenzioni.get(position);
                    tv_tab.setTag(item);
                    tv_tab.setText(
                            item == Global.MANUTENZIONI.MANUTENZIONI_FATTE ? "TERMINATE" :
                                    item == Global.MANUTENZIONI.MANUTENZIONI_PROGRAMMATE ? "PROGRAMMATE" :
                                            "A SCADENZA");
                    tv_tab.setTextColor(item == Global.MANUTENZIONI.MANUTENZIONI_FATTE ?
                            ContextCompat.getColor(context, R.color.material_green) :
                            item == Global.MANUTENZIONI.MANUTENZIONI_PROGRAMMATE ?
                                    ContextCompat.getColor(context, R.color.material_red_base) :
                                    ContextCompat.getColor(context, R.color.blu_1));
                    tv_tab.setCompoundDrawablesWithIntrinsicBounds(
                            item == Global.MANUTENZIONI.MANUTENZIONI_FATTE ? R.drawable.ic_checkmark_green :
                                    item == Global.MANUTENZIONI.MANUTENZIONI_PROGRAMMATE ? R.drawable.ic_calendar_question :
                                            R.drawable.ic_calendar_square, 0, 0, 0);
                    tab.setCustomView(rl_tab_layout);
                }
        ).attach();

    }

    /**
     * Sends each list to its fragment, fetching any fragment not yet cached from the collection
     * adapter.
     */
    public void updateInterventi(ArrayList<JSONObject> programmateList,
                                 ArrayList<JSONObject> fatteList,
                                 ArrayList<JSONObject> scadenzaList) {

        if (programmateFragment == null) {
            programmateFragment = manutenzioniCollectionAdapter.getProgrammateFragment();
        }

        programmateFragment.updateList(context, programmateList);

        if (fatteFragment == null) {
            fatteFragment = manutenzioniCollectionAdapter.getFatteFragment();
        }

        fatteFragment.updateList(context, fatteList);

        if (scadenzaFragment == null) {
            scadenzaFragment = manutenzioniCollectionAdapter.getScadenzaFragment();
        }

        scadenzaFragment.updateList(context, scadenzaList);
    }

    /**
     * Opens one row context popup, 500px wide and focusable. context_tipo 1 hides the close action
     * and any other value hides the details action, and the value is also written into the item
     * JSON for the documents screen.
     */
    public void createPopupWindow(View view,
                                  final int x,
                                  final int y,
                                  final JSONObject item,
                                  final int context_tipo) {

        if (contextMenu) {
            return;
        }

        contextMenu = true;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.manutenzioni_list_context_menu, null);
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                500,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        popupWindow.setAnimationStyle(R.style.ScaleAnimation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20f);
        }

        final LinearLayout ll_dettagli = popupView.findViewById(R.id.ll_dettagli);
        ll_dettagli.setOnClickListener((View v) -> {
            ManutenzioniSmartMostraDettagliIntervento.visualizzaDettagli(context, handler, item);
            popupWindow.dismiss();
        });

        final LinearLayout ll_documenti = popupView.findViewById(R.id.ll_documenti);
        ll_documenti.setOnClickListener((View v) -> {
            try {
                Intent i = new Intent(context, ManutenzioniSmartListaDocumenti.class);
                // context_tipo is written into the shared selected-item JSON before it is
                // serialized together with the row item.
                articolo_selezionato.put("context_tipo", context_tipo);
                i.putExtra("articolo", articolo_selezionato.toString());
                i.putExtra("item", item.toString());
                context.startActivity(i);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
            popupWindow.dismiss();
        });

        final LinearLayout ll_chiudi = popupView.findViewById(R.id.ll_chiudi);
        ll_chiudi.setOnClickListener((View v) -> {
            try {
                // MAN_CLOSE opens the insertion popup for closing the given item.
                popupWindowIns = ManutenzioniSmartInserisciManutenzione.InserisciManutenzione(context,
                        handler,
                        ManutenzioniSmartInserisciManutenzione.MAN_CLOSE,
                        ll_main,
                        articolo_selezionato,
                        item,
                        city);
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }

            popupWindow.dismiss();
        });
        if (context_tipo == 1) {
            ll_chiudi.setVisibility(View.GONE);
        } else {
            ll_dettagli.setVisibility(View.GONE);
        }

        final int[] l = new int[2];
        view.getLocationOnScreen(l);

        // The popup's right edge is placed at the touch point: with the view at (100, 300), x 400,
        // y 50 and width 500 it opens at (0, 350).
        popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, l[0] + x - popupWindow.getWidth(), l[1] + y);

        popupWindow.setOnDismissListener(() -> {

            // Clearing the flag on dismiss, including outside taps, lets the next long press open
            // a new popup.
            contextMenu = false;
        });

    }

    public ArrayList<Bitmap> getListaFoto() {
        // Returns the live list itself, so changes made by the caller show up in the pager's next
        // adapter.
        return listaFoto;
    }

    /**
     * Bound to the main looper: worker threads post UI changes through it, and it is passed to the
     * helper calls for toasts and dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public static final int CAMERA_PERMISSION_CODE = 100;
    /**
     * Camera and gallery request codes matched in onActivityResult; the gallery branch also
     * requires non-null data.
     */
    public static final int CAMERA_REQUEST = 1888;
    public static final int GALLERY_REQUEST = 2000;
    /**
     * Read by the camera branch of onActivityResult as the location of the captured photo.
     */
    public Uri imageUri;
}

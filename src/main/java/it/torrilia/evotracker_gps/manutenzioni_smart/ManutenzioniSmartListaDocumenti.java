/*
 * An activity that lists the attachments of an item whose JSON arrives in the launching intent,
 * grouped by source table and filtered by file kind. onCreate reads the ids from the intent extras
 * and picks a starting table. Each chip rewrites mTipoTabella or mTipoDocumenti and calls
 * caricaListaDocumenti. That method queries the web service on a worker thread, filters the rows
 * and swaps in mArrayDocumenti. It then posts one of the bind methods to the main-thread handler,
 * and its finally block switches between the list and the empty panel. Search text goes to
 * whichever adapter matches the current file kind.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.chip.Chip;

import it.torrilia.evotracker_gps.EvoWebService;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.WebServiceResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManutenzioniSmartListaDocumenti extends AppCompatActivity {
  /**
   * The numeric value is sent to the service as "tabella_tipo" and compared with each row's
   * "tabella_tipo". MANUTENZIONI_ARTICOLO_UBICATO (23) is never sent: caricaListaDocumenti turns
   * it into an ARTICOLO_UBICATO request filtered to MANUTENZIONI rows.
   */
  public enum TIPO_TABELLA {
    CHIAMATA(1),
    MANUTENZIONI(2),
    ARTICOLO_UBICATO(3),
    ARTICOLO(4),
    MANUTENZIONI_TIPO(5),
    UBICAZIONE(6),
    MANUTENZIONI_ARTICOLO_UBICATO(23);

    private final int value;

    TIPO_TABELLA(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }

    public String getStringValue() {
      return String.valueOf(this.value);
    }
  }

  /**
   * Chooses which bind method builds the list, and how getCountFilesByType classifies each link by
   * extension.
   */
  public enum TIPO_DOCUMENTI {
    TUTTI(0), IMMAGINI(1), PDF(2), ALTRO(3);

    private final int value;

    TIPO_DOCUMENTI(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  /**
   * The ids are filled with optInt from the intent JSON, so a missing key leaves 0, and 0 is what
   * gets sent as tabella_id.
   */
  private int mIdManDetail;
  private int mIdArticoloUb;
  private int mIdMan;
  private int mIdChiamata;
  private int mIdArticolo;
  private int mIdCliente;
  private TIPO_TABELLA mTipoTabella;
  private TIPO_DOCUMENTI mTipoDocumenti = TIPO_DOCUMENTI.TUTTI;
  private Context context;
  /**
   * The worker thread replaces this as a whole list, and main-thread code reads it. volatile makes
   * the new reference visible across the threads.
   */
  private volatile ArrayList<JSONObject> mArrayDocumenti;

  private LinearLayout pb_progress;

  private RecyclerView recyclerView;

  private LinearLayout ll_empty;
  private LottieAnimationView lottie_loading_doc;
  private LottieAnimationView lottie_empty;

  private DividerItemDecoration dividerItemDecoration;
  private CustomDocumentiAdapter docAdapter;
  private CustomDocumentiImmaginiAdapter imgAdapter;
  private SearchView sv_search;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = this;
    setRequestedOrientation((ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    setContentView(R.layout.activity_manutenzioni_lista_documenti);

    mArrayDocumenti = new ArrayList<>();

    // Without the "articolo" extra only a toast is shown: no chip is wired and no view field is
    // assigned.
    if (getIntent().hasExtra("articolo")) {
      try {
        String itemArticolo = getIntent().getStringExtra("articolo");
        // Returning here skips every view setup, so sv_search stays null and the refresh menu item
        // does nothing.
        if (itemArticolo == null) {
          return;
        }
        JSONObject jo = new JSONObject(itemArticolo);
        mIdArticoloUb = jo.optInt("id");
        mIdCliente = jo.optInt("id_cliente");
        mIdArticolo = jo.optInt("id_articolo");
        // optInt gives 0 for a missing key. So -1 selects ARTICOLO_UBICATO, 1 selects
        // MANUTENZIONI, and any other value, including 0, selects MANUTENZIONI_TIPO.
        int contextTipo = jo.optInt("context_tipo");
        if (contextTipo != -1) {
          mTipoTabella = (contextTipo == 1) ? TIPO_TABELLA.MANUTENZIONI : TIPO_TABELLA.MANUTENZIONI_TIPO;
        } else {
          mTipoTabella = TIPO_TABELLA.ARTICOLO_UBICATO;
        }

        // The "item" extra is optional. When it is absent, the call and maintenance ids stay 0.
        String manutenzioneDetail = getIntent().getStringExtra("item");
        if (manutenzioneDetail != null) {
          jo = new JSONObject(manutenzioneDetail);
          mIdChiamata = jo.optInt("id_chiamata");
          mIdMan = jo.optInt("id_man");
          mIdManDetail = jo.optInt("id_man_detail");
        }

        Chip tuttiTutti = findViewById(R.id.cp_tutti);
        // The assignment inside the argument stores the new file kind before loading, while the
        // current table is kept.
        tuttiTutti.setOnClickListener(view -> caricaListaDocumenti(mTipoTabella, mTipoDocumenti = TIPO_DOCUMENTI.TUTTI));

        Chip tuttiImmagini = findViewById(R.id.cp_immagini);
        tuttiImmagini.setOnClickListener(view -> caricaListaDocumenti(mTipoTabella, mTipoDocumenti = TIPO_DOCUMENTI.IMMAGINI));

        Chip tuttiPdf = findViewById(R.id.cp_pdf);
        tuttiPdf.setOnClickListener(view -> caricaListaDocumenti(mTipoTabella, mTipoDocumenti = TIPO_DOCUMENTI.PDF));

        Chip tuttiAltro = findViewById(R.id.cp_altro);
        tuttiAltro.setOnClickListener(view -> caricaListaDocumenti(mTipoTabella, mTipoDocumenti = TIPO_DOCUMENTI.ALTRO));

        Chip chiamata = findViewById(R.id.cp_chiamata);
        // Table chips work the other way round: they store the new table and keep the current file
        // kind.
        chiamata.setOnClickListener(view -> caricaListaDocumenti(mTipoTabella = TIPO_TABELLA.CHIAMATA, mTipoDocumenti));

        // In the contextTipo -1 case the item is not tied to a call, so the call chip is hidden.
        if (contextTipo == -1) {
          chiamata.setVisibility(View.GONE);
        }

        Chip manutenzione = findViewById(R.id.cp_manutenzione);
        // In the -1 case this chip loads MANUTENZIONI_ARTICOLO_UBICATO, meaning maintenance
        // attachments of the located item, and it is relabelled "Interventi" below.
        manutenzione.setOnClickListener(view -> {
          if (contextTipo == -1) {
            mTipoTabella = TIPO_TABELLA.MANUTENZIONI_ARTICOLO_UBICATO;
          } else {
            mTipoTabella = TIPO_TABELLA.MANUTENZIONI;
          }
          caricaListaDocumenti(mTipoTabella, mTipoDocumenti);
        });

        if (contextTipo == -1) {
          manutenzione.setText("Interventi");
        }

        Chip ubicazione = findViewById(R.id.cp_ubicazione);
        ubicazione.setOnClickListener(view -> caricaListaDocumenti(mTipoTabella = TIPO_TABELLA.UBICAZIONE, mTipoDocumenti));

        Chip articolo = findViewById(R.id.cp_articolo);
        articolo.setOnClickListener(view -> caricaListaDocumenti(mTipoTabella = TIPO_TABELLA.ARTICOLO, mTipoDocumenti));

        Chip articoloUbicato = findViewById(R.id.cp_articolo_ubicato);
        articoloUbicato.setOnClickListener(view -> caricaListaDocumenti(mTipoTabella = TIPO_TABELLA.ARTICOLO_UBICATO, mTipoDocumenti));

        Chip manutenzioneTipo = findViewById(R.id.cp_manutenzione_tipo);
        manutenzioneTipo.setOnClickListener(view -> caricaListaDocumenti(mTipoTabella = TIPO_TABELLA.MANUTENZIONI_TIPO, mTipoDocumenti));
        if (contextTipo == -1) {
          manutenzioneTipo.setVisibility(View.GONE);
        }

        // Checks the chip matching the starting table. Only MANUTENZIONI, MANUTENZIONI_TIPO or
        // ARTICOLO_UBICATO can be set at this point.
        switch (mTipoTabella) {
          case CHIAMATA:
            chiamata.setChecked(true);
            break;
          case MANUTENZIONI:
            manutenzione.setChecked(true);
            break;
          case ARTICOLO_UBICATO:
            articoloUbicato.setChecked(true);
            break;
          case ARTICOLO:
            articolo.setChecked(true);
            break;
          case MANUTENZIONI_TIPO:
            manutenzioneTipo.setChecked(true);
            break;
          case UBICAZIONE:
            ubicazione.setChecked(true);
            break;
        }

        // A single instance is kept so the bind methods can add and remove the very same
        // decoration object.
        dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);

        pb_progress = findViewById(R.id.pb_progress);
        recyclerView = findViewById(R.id.rv_lista_documenti);

        ll_empty = findViewById(R.id.ll_empty);
        lottie_loading_doc = findViewById(R.id.lottie_loading_doc);
        lottie_empty = findViewById(R.id.lottie_empty);

        sv_search = findViewById(R.id.sv_search);
        // Submitting is consumed and does nothing. Filtering happens as the text changes.
        sv_search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
          @Override
          public boolean onQueryTextSubmit(String s) {
            return true;
          }

          @Override
          public boolean onQueryTextChange(String s) {
            // Images use imgAdapter and every other kind uses docAdapter. Before the first bind
            // both are null, so typed text is ignored.
            if (mTipoDocumenti == TIPO_DOCUMENTI.IMMAGINI && imgAdapter != null) {
              imgAdapter.getFilter().filter(s);
            } else if (mTipoDocumenti != TIPO_DOCUMENTI.IMMAGINI && docAdapter != null) {
              docAdapter.getFilter().filter(s);
            }
            return true;
          }
        });

        // Runs after every view has been looked up, because the worker thread touches them through
        // runOnUiThread.
        caricaListaDocumenti(mTipoTabella, mTipoDocumenti);
      } catch (JSONException e) {
        Utils.gestioneEccezioni(context, e);
        Utils.toastShort(context, handler, "Errore durante il caricamento degli allegati");
      }
    } else {
      Utils.toastShort(context, handler, "Nessun intervento identificato");
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.documenti_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // sv_search is set only when onCreate reached the view setup. This keeps a reload from
    // touching views that were never found.
    if (item.getItemId() == R.id.action_refresh && sv_search != null) {
      caricaListaDocumenti(mTipoTabella, mTipoDocumenti);
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Each call starts a new thread, and an earlier load is not cancelled. With overlapping calls,
   * whichever finishes last decides mArrayDocumenti.
   */
  private void caricaListaDocumenti(final TIPO_TABELLA pTabellaTipo, final TIPO_DOCUMENTI pDocumentiTipo) {
    try {
      Thread thread = new Thread("CaricaListaDocumenti") {
        @Override
        public void run() {
          try {

            // Clearing the query also resets any adapter filter. The progress panel is shown while
            // the list is hidden. A repeat count of -1 loops the animation until the panel is
            // hidden.
            runOnUiThread(() -> {
              sv_search.setQuery("", false);
              sv_search.clearFocus();
              ll_empty.setVisibility(View.GONE);
              recyclerView.setVisibility(View.GONE);
              pb_progress.setVisibility(View.VISIBLE);
              lottie_loading_doc.setProgress(0.0f);
              lottie_loading_doc.playAnimation();
              lottie_loading_doc.setRepeatCount(-1);
            });

            HashMap<String, String> values = new HashMap<>();
            values.put("par", "");
            values.put("cliente", Utils.getIdCliente(context));

            // tabella_tipo_filter set to -1 means no row filtering on the client side. tipoTabella
            // can differ from the requested table.
            int id_tabella = 0;
            int tabella_tipo_filter = -1;
            TIPO_TABELLA tipoTabella = pTabellaTipo;
            switch (pTabellaTipo) {
              case CHIAMATA:
                id_tabella = mIdChiamata;
                break;
              case UBICAZIONE:
                id_tabella = mIdCliente;
                break;
              case ARTICOLO:
                id_tabella = mIdArticolo;
                break;
              case ARTICOLO_UBICATO:
                id_tabella = mIdArticoloUb;
                // The service can return rows of other types for this id, so only rows whose
                // tabella_tipo is 3 are kept.
                tabella_tipo_filter = TIPO_TABELLA.ARTICOLO_UBICATO.getValue();
                break;
              case MANUTENZIONI:
                id_tabella = mIdManDetail;
                break;
              case MANUTENZIONI_TIPO:
                id_tabella = mIdMan;
                break;
              case MANUTENZIONI_ARTICOLO_UBICATO:
                // Example: the request sends tabella_id mIdArticoloUb with tabella_tipo "3". Only
                // rows whose tabella_tipo is 2 survive the loop below.
                id_tabella = mIdArticoloUb;
                tabella_tipo_filter = TIPO_TABELLA.MANUTENZIONI.getValue();
                tipoTabella = TIPO_TABELLA.ARTICOLO_UBICATO;
                break;
            }

            values.put("tabella_id", String.valueOf(id_tabella));
            values.put("tabella_tipo", tipoTabella.getStringValue());

            EvoWebService evows_nolog = new EvoWebService(context);
            WebServiceResponse response = evows_nolog.CALL_WS_JSON("MANUTENZIONI_SMART_GET_DOCUMENTI", values);
            if (!response.error && response.json != null) {
              // A non-empty "error" field is shown as a toast, and mArrayDocumenti keeps the
              // previous load's rows.
              if (!response.json.optString("error").equals("")) {
                Utils.toastShort(context, handler, !response.json.optString("error").equals("") ? response.json.optString("error") : "Errore recupero allegati");
              } else if (response.json.has("result")) {
                JSONArray jsonArray = response.json.getJSONArray("result");

                ArrayList<JSONObject> documenti = new ArrayList<>();
                // x caches the length so it is read only once.
                for (int i = 0, x = jsonArray.length(); i < x; i++) {
                  if (tabella_tipo_filter > -1) {
                    if (jsonArray.getJSONObject(i).optInt("tabella_tipo") == tabella_tipo_filter) {
                      documenti.add(jsonArray.getJSONObject(i));
                    }
                  } else {
                    documenti.add(jsonArray.getJSONObject(i));
                  }
                }
                // The list is filled locally and then swapped in, so the main thread never sees it
                // half built.
                mArrayDocumenti = documenti;
              }
            } else {
              Utils.toastShort(context, handler, "Errore recupero allegati");
            }
            // This runs even after a service error, so the adapter is rebuilt from whatever list
            // mArrayDocumenti still holds.
            BindListDocumenti(pTabellaTipo, pDocumentiTipo);
          } catch (Exception ex) {
            // An exception empties the list but skips binding. The old adapter stays, and the
            // finally block hides it because the count is 0.
            mArrayDocumenti = new ArrayList<>();
            Utils.gestioneEccezioni(context, ex);
          } finally {
            // Runs on success and on failure. Both this post and the bind post go to the main
            // looper from the worker thread, so the adapter is set before these visibility
            // changes.
            runOnUiThread(() -> {
              if (getCountFilesByType(mArrayDocumenti, pDocumentiTipo) == 0) {
                ll_empty.setVisibility(View.VISIBLE);
                lottie_empty.setProgress(0.0f);
                lottie_empty.playAnimation();
                recyclerView.setVisibility(View.GONE);
              } else {
                ll_empty.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
              }
              pb_progress.setVisibility(View.GONE);
            });
          }
        }
      };
      thread.start();
    } catch (Exception ex) {
      Utils.gestioneEccezioni(context, ex);
    }
  }

  private void BindListDocumenti(final TIPO_TABELLA pTabellaTipo, final TIPO_DOCUMENTI pDocumentiTipo) {
    switch (pDocumentiTipo) {
      case TUTTI:
        bindTutti();
        break;
      case IMMAGINI:
        bindImmagini();
        break;
      case PDF:
        bindPdf();
        break;
      case ALTRO:
        bindAltro();
        break;
    }
  }

  /**
   * The extension is everything from the last dot onwards, dot included, and a link without a dot
   * gives "". Example: "foto.JPG" yields ".JPG", which counts under IMMAGINI because the match
   * ignores case. "report" yields "", which counts under ALTRO. TUTTI counts every row.
   */
  private int getCountFilesByType(ArrayList<JSONObject> list, TIPO_DOCUMENTI pDocumentiTipo) {
    int count = 0;
    for (JSONObject jsonObject : list) {
      String link = jsonObject.optString("link");
      String ext = "";

      if (link.lastIndexOf(".") > -1) {
        ext = link.substring(link.lastIndexOf("."));
      }

      switch (pDocumentiTipo) {
        case IMMAGINI:
          if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".gif")) {
            count++;
          }
          break;
        case PDF:
          if (ext.equalsIgnoreCase(".pdf")) {
            count++;
          }
          break;
        case ALTRO:
          if (!ext.equalsIgnoreCase(".jpg") && !ext.equalsIgnoreCase(".png") && !ext.equalsIgnoreCase(".gif") && !ext.equalsIgnoreCase(".pdf")) {
            count++;
          }
          break;
        default:
          count++;
          break;
      }
    }
    return count;
  }

  /**
   * A vertical list of all documents. The divider is added only when no decoration exists, so
   * repeated binds do not stack dividers.
   */
  private void bindTutti() {
    handler.post(() -> {
      docAdapter = new CustomDocumentiAdapter(context, handler, mArrayDocumenti);
      RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
      recyclerView.setLayoutManager(mLayoutManager);
      recyclerView.setAdapter(docAdapter);
      if (recyclerView.getItemDecorationCount() == 0) {
        recyclerView.addItemDecoration(dividerItemDecoration);
      }
    });
  }

  /**
   * The images are laid out in wrapping rows. The divider is removed because it would draw lines
   * across the grid.
   */
  private void bindImmagini() {
    handler.post(() -> {
      FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(context);
      layoutManager.setFlexDirection(FlexDirection.ROW);
      layoutManager.setJustifyContent(JustifyContent.FLEX_START);
      recyclerView.setLayoutManager(layoutManager);
      imgAdapter = new CustomDocumentiImmaginiAdapter(context, handler, mArrayDocumenti);
      recyclerView.setAdapter(imgAdapter);
      if (recyclerView.getItemDecorationCount() > 0) {
        recyclerView.removeItemDecoration(dividerItemDecoration);
      }
    });
  }

  private void bindPdf() {
    handler.post(() -> {
      // The full list is passed together with the ".pdf" marker string. The empty check uses the
      // same ".pdf" extension test.
      docAdapter = new CustomDocumentiAdapter(context, handler, mArrayDocumenti, ".pdf");
      RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
      recyclerView.setLayoutManager(mLayoutManager);
      recyclerView.setAdapter(docAdapter);
      if (recyclerView.getItemDecorationCount() == 0) {
        recyclerView.addItemDecoration(dividerItemDecoration);
      }
    });
  }

  private void bindAltro() {
    handler.post(() -> {
      // The full list is passed with the ".other" marker. getCountFilesByType counts as ALTRO any
      // extension other than .jpg, .png, .gif or .pdf.
      docAdapter = new CustomDocumentiAdapter(context, handler, mArrayDocumenti, ".other");
      RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
      recyclerView.setLayoutManager(mLayoutManager);
      recyclerView.setAdapter(docAdapter);
      if (recyclerView.getItemDecorationCount() == 0) {
        recyclerView.addItemDecoration(dividerItemDecoration);
      }
    });
  }

  /**
   * Its handleMessage does nothing. The handler is used only to post runnables and is passed to
   * Utils and to the adapters.
   */
  private static class OwnHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
    }
  }

  /**
   * The handler is created while the activity is being built, so it binds to the main looper and
   * posted runnables may touch views.
   */
  private final Handler handler = new OwnHandler();
}

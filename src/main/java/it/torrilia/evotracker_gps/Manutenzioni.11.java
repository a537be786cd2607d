package it.torrilia.evotracker_gps;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import it.torrilia.type.Ricambio_Articolo;
import it.torrilia.type.Soglie;
import it.torrilia.type.WebServiceResponse;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class Manutenzioni {
  static ArrayList<Ricambio_Articolo> arrayRicambiGlobal;
  static int chipNumbers = 0;

  // ---------- Classe sezione ricambi ---------- //---------- Classe sezione ricambi ---------- //---------- Classe sezione ricambi ----------
  // ---------- Classe sezione ricambi ---------- //---------- Classe sezione ricambi ---------- //---------- Classe sezione ricambi ----------
  public static class Ricambi {
    static ArrayList<String> arrayTipoRicambi = new ArrayList<>();
    static ArrayList<Soglie> arraySoglie = new ArrayList<>();
    static ArrayList<Ricambio_Articolo> ricambiArticoliSelezionati;
    /**
     * This is the next free id for a manually entered part. Ids below -1 mark manual parts, and
     * salvaRicambi sends each of them as -1.
     */
    static int idNegativo = -2;
    static boolean filtraTipologie = false;
    static boolean manutenzioni_selezionate = false;
    private ManutenzioniRicambiAdapter mManutenzioniRicambiAdapter;
    public SearchView searchView;
    public Chip cp_veicolo, cp_ricambi, cp_consumi, cp_catture, cp_cist_carb, cp_fornit_carb, cp_tip_gen_cont, cp_tip_generica, cp_ricambi_generici;
    ImageButton ricambi_btn_manuale;
    Handler handler;
    String p_descrizione = "";
    Double p_quantita = 0.0;
    boolean riepilogo = false;
    ArrayList<Ricambio_Articolo> array_temp = new ArrayList<>();
    Context context;
    boolean p_offline;
    int p_id_manutenzione;

    // Creo tutti i chips per filtrare i ricambi
    private void getChipsFiltriTipologie(LayoutInflater inflater, View custom_view, ArrayList<String> arrayTipologie, boolean mostra_ricambi_generici) {
      HorizontalScrollView ll_chips = custom_view.findViewById(R.id.ll_chips_tipologia);
      ll_chips.setVisibility(View.VISIBLE);
      ChipGroup chipGroupTipologia = custom_view.findViewById(R.id.chipGroupTipologia);
      // Clearing is posted before the adds below, so the handler runs it first and only removes
      // chips from an earlier build.
      handler.post(chipGroupTipologia::removeAllViews);
      Chip cp_tutti = (Chip) inflater.inflate(R.layout.chip_layout, chipGroupTipologia, false);
      cp_tutti.setText("Tutti");
      cp_tutti.setChecked(true);
      cp_tutti.setOnClickListener(this::chipClick);

      cp_ricambi_generici = (Chip) inflater.inflate(R.layout.chip_layout, chipGroupTipologia, false);
      cp_ricambi_generici.setText("Ricambio generico");
      cp_ricambi_generici.setChecked(false);
      cp_ricambi_generici.setOnClickListener(this::chipClick);
      // The chip starts hidden and is added only when mostra_ricambi_generici is set. It becomes
      // visible once the first manual part is created.
      cp_ricambi_generici.setVisibility(View.GONE);

      // With a null list the group is only cleared, and not even the "Tutti" chip is added.
      if (arrayTipologie != null) {
        handler.post(() -> {
          chipGroupTipologia.addView(cp_tutti);
          if (mostra_ricambi_generici)
            chipGroupTipologia.addView(cp_ricambi_generici);
        });
        for (int i = 0; i < arrayTipologie.size(); i++) {
          if (!arrayTipologie.get(i).equals("")) {
            Chip cp_custom = (Chip) inflater.inflate(R.layout.chip_layout, chipGroupTipologia, false);
            cp_custom.setText(arrayTipologie.get(i));
            cp_custom.setOnClickListener(this::chipClick);
            handler.post(() -> chipGroupTipologia.addView(cp_custom));
          }
        }
      }
    }

    private static void addItemsArray(JSONArray array, int arrayLength, int p_ID_Tipologia,
                                      final Context ctx, Handler h) {
      if (arrayLength != 0) {
        try {
          ArrayList<Soglie> thisSoglie = new ArrayList<>();
          // This counts every non-empty array, even one whose rows are all skipped or that fails
          // midway.
          chipNumbers++;
          for (int i = 0; i < arrayLength; i++) {
            JSONObject row = array.getJSONObject(i);
            int id_tipo = row.optInt("id_tipo");
            String descTipo = row.optString("desc_tipo", "");
            String desc = row.optString("descrizione", "");
            double quantita = row.optDouble("quantita", 0);
            int idRicambio = row.optInt("id");

            String um = row.optString("um", "");

            int idCr = row.optInt("id_cr");

            // When maintenance parts are already selected, loaded rows start at quantity 0 and
            // never count as preselected, whatever id_cr holds.
            if (manutenzioni_selezionate) // nel caso manutenzioni ricambi selezionati non devono essere considerate con una quantita di default... imposto a 0...
              quantita = 0;
            boolean selezionato = !manutenzioni_selezionate && idCr > 0;

            // "Ricambio generico" rows are skipped here, and salvaRicambi skips them again when
            // saving. The same text is also the label of the generic chip.
            if (!desc.equals("Ricambio generico")) {
              // aggiorno il prossimo id negativo disponibile per i ricambi manuali
              if ((idRicambio < -1) && (idRicambio == idNegativo))
                idNegativo--;
              // p_ID_Tipologia is the same for every row of one call. So either every row gets its
              // own threshold lookup, or all rows share the single empty list created above.
              if (p_ID_Tipologia == 2 || p_ID_Tipologia == 3) {
                thisSoglie = Soglie.getSoglieArticolo(id_tipo, descTipo, arraySoglie);
              }
              // optString returns the text "null" for a JSON null, so both that text and an empty
              // value become "-".
              if (um.equals("") || um.equals("null")) {
                um = "-";
              }

              double costo = row.optDouble("costo", 0);
              double prezzo_vendita = row.optDouble("prezzo", 0);
              int iva = row.optInt("iva", 22);
              int ID_Manutenzioni_Detail = row.optInt("id_manutenzione_detail");
              int ID = row.optInt("id");
              String tipo_man = row.optString("desc_tipo_man", "");
              String barcode = row.optString("barcode", "");

              Ricambio_Articolo ra = new Ricambio_Articolo(ID, desc, id_tipo, descTipo, p_ID_Tipologia, um, costo, prezzo_vendita, iva, quantita, idRicambio, ID_Manutenzioni_Detail, tipo_man, idCr, barcode, selezionato, thisSoglie);
              arrayRicambiGlobal.add(ra);
              if(selezionato) {
                ricambiArticoliSelezionati.add(ra);
              }
            }
          }
        } catch (Exception deserialize) {
          Utils.gestioneEccezioni(ctx, deserialize);
          Utils.toastShort(ctx, h, "Errore deserializzazione JSON");
        }
      }
    }

    // filtro i ricambi richiamando l filter a seconda della selezione chip
    private void chipClick(View view) {
      Chip chip_click = (Chip) view;
      final String[] desc_chip = {""};
      if (chip_click.isChecked())
        desc_chip[0] = chip_click.getText().toString();
      // The match is on the chip's label text, so renaming "Tutti" changes which branch runs. An
      // unchecked chip gives "", which takes the else branch: it stores "" and filters with
      // filtraTipologie set to true.
      if (desc_chip[0].equals("Tutti")) {
        searchView.setQuery("", false);
        Utils.putStringPreference(context, "cp_azioni_ricambi", "Tutti");
        filtraTipologie = false;
        mManutenzioniRicambiAdapter.getFilter().filter("");
      } else {
        searchView.setQuery("", false);
        Utils.putStringPreference(context, "cp_azioni_ricambi", desc_chip[0]);
        filtraTipologie = true;
        mManutenzioniRicambiAdapter.getFilter().filter(desc_chip[0]);
      }
    }

    /**
     * Builds a new list of the parts with the given typology. An element that throws is logged and
     * skipped.
     */
    private ArrayList<Ricambio_Articolo> filtraRicambi(int id_tipo, ArrayList<Ricambio_Articolo> ricambi) {
      ArrayList<Ricambio_Articolo> ricambi_filtered = new ArrayList<>();
      int listSize = ricambi.size();
      for (int i = 0; i < listSize; i++) {
        try {
          if (ricambi.get(i).ID_Tipologia_Articolo == id_tipo)
            ricambi_filtered.add(ricambi.get(i));
        } catch (Exception ex) {
          Utils.gestioneEccezioni(context, ex);
        }
      }
      return ricambi_filtered;
    }

    protected void ricambiManuale() {
      handler.post(() -> {
        try {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setTitle(context.getString(R.string.man_rep_con));
          final EditText input = new EditText(context);
          input.setHint(context.getString(R.string.man_insert_description));
          input.setLines(4);
          input.setGravity(Gravity.TOP); // set cursor on start line of EditText
          builder.setView(input);

          builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> {
            dialog.dismiss();
            ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));
            // Offline, cancelling calls ricambi(true) again.
            if (p_offline)
              ricambi(true);
          });

          builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, whichButton) -> {
            p_descrizione = input.getText().toString();
            if (p_offline) {
              ricambiQuantita();
            } else {
              ricambi_btn_manuale.setBackgroundColor(context.getResources().getColor(R.color.grigio_chiaro));
              filtraTipologie = false;
              // Online, the full array_temp is reloaded before filtering by the typed description.
              // The match count then decides what happens next.
              mManutenzioniRicambiAdapter.refreshListaRicambi(array_temp, true, riepilogo);
              mManutenzioniRicambiAdapter.getFilter().filter(p_descrizione, count -> {
                // Exactly one match adds 1 to its quantity and selects its typology chip. No match
                // creates a manual part. More than one match leaves the filtered list as it is.
                if (count == 1) {
                  Ricambio_Articolo ra = mManutenzioniRicambiAdapter.listaRicambiFiltered.get(0);
                  ra.setQuantita(ra.Quantita + 1);
                  switch (ra.ID_Tipologia_Articolo) {
                    case 1:
                      selectChipFiltered(cp_ricambi, 1);
                      break;
                    case 2:
                      selectChipFiltered(cp_consumi, 2);
                      break;
                    case 3:
                      selectChipFiltered(cp_catture, 3);
                      break;
                    case 4:
                      selectChipFiltered(cp_cist_carb, 4);
                      break;
                    case 5:
                      selectChipFiltered(cp_fornit_carb, 5);
                      break;
                    case 6:
                      selectChipFiltered(cp_tip_generica, 6);
                      break;
                    case 7:
                      selectChipFiltered(cp_tip_gen_cont, 7);
                      break;
                    case 8:
                      selectChipFiltered(cp_veicolo, 8);
                      break;
                  }
                  searchView.setQuery(p_descrizione, true);
                } else if (count == 0) {
                  // A manual part gets typology 1, unit "-", VAT 22, quantity 1, and is selected.
                  // idNegativo is then lowered so the next one gets a new id.
                  Ricambio_Articolo ricambio_articolo_manuale = new Ricambio_Articolo(idNegativo, p_descrizione, 0, "Ricambio generico", 1, "-", 0, 0, 22, 1, 0, p_id_manutenzione, "", 0, "", true, new ArrayList<>());
                  idNegativo--;
                  array_temp.add(ricambio_articolo_manuale);
                  if (!arrayTipoRicambi.contains("Ricambio generico")) {
                    arrayTipoRicambi.add("Ricambio generico");
                    cp_ricambi_generici.setVisibility(View.VISIBLE);
                  }
                  // If cp_ricambi is already checked, the typology 1 list is refreshed here.
                  // Otherwise the chip is only checked.
                  if (cp_ricambi.isChecked()) {
                    ArrayList<Ricambio_Articolo> ricambi_filtered = filtraRicambi(1, array_temp);
                    mManutenzioniRicambiAdapter.refreshListaRicambi(ricambi_filtered, true, riepilogo);
                  } else {
                    cp_ricambi.setChecked(true);
                  }
                  searchView.setQuery(p_descrizione, true);
                }
              });
            }
          });
          builder.setCancelable(false);
          builder.create().show();
        } catch (Exception ex) {
          Utils.gestioneEccezioni(context, ex);
        }
      });
    }

    protected void ricambiQuantita() {
      handler.post(new Runnable() {
        AlertDialog dialog_qta;
        @Override
        public void run() {
          try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(p_descrizione);

            // Set up the input
            final EditText input = new EditText(context);
            input.setHint("0");
            // tastiera numerica con decimali
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setOnFocusChangeListener((view, b) -> {
              if (b) {
                dialog_qta.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
              }
            });
            builder.setView(input);
            builder.setNegativeButton(context.getString(R.string.common_cancel), (dialog, whichButton) -> {
              dialog.dismiss();
              ricambi(true);
            });

            builder.setPositiveButton(context.getString(R.string.common_ok), (dialog, whichButton) -> {
              // Empty text counts as 0. A parse failure sets -1, so the check below skips
              // ricambiThread.
              p_quantita = 0.0;
              if (!input.getText().toString().equals("")) {
                try {
                  p_quantita = Double.parseDouble(input.getText().toString());
                } catch (Exception exception1) {
                  Utils.toastShort(context, handler, context.getString(R.string.common_insert_numeric_value));
                  p_quantita = -1.0;
                }
              }

              // Only zero or positive quantities go on to ricambiThread.
              if (p_quantita >= 0) {
                dialog.dismiss();
                ricambiThread();
              }
            });
            builder.setCancelable(false);
            dialog_qta = builder.create();
            dialog_qta.show();
            dialog_qta.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            input.requestFocus();

          } catch (Exception ex) {
            Utils.gestioneEccezioni(context, ex);
          }
        }
      });
    }

    /**
     * With get set, only the built URL is returned and no request is made. Otherwise the answer is
     * the text of the root element's first child.
     */
    public String CHIAMATE_SET_RICAMBI(int idChiamata, int manutenzione, String descrizione, String barcode, double qta, int id_articolo, boolean chiusura, boolean get) {
      String risposta;
      try {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String uri = Utils.getHttpMethod(context) + "://" + Utils.getServerWs(context) + "/";
        String id_cliente = preferences.getString("id_cliente", "");
        String p_Cliente = "p_Cliente=" + id_cliente + "&";
        String p_ID_Chiamata = "p_ID_Chiamata=" + idChiamata + "&";
        String p_Barcode = "p_Barcode=" + URLEncoder.encode(String.valueOf(barcode), "UTF-8").replace("+", "%20") + "&";
        String p_ID_Manutenzione = "p_ID_Manutenzione=" + manutenzione + "&";
        String p_Quantita = "p_Quantita=" + qta + "&";
        String p_Descrizione = "p_Descrizione=" + URLEncoder.encode(String.valueOf(descrizione), "UTF-8").replace("+", "%20") + "&";
        String p_id_articolo = "p_id_articolo=" + id_articolo + "&";
        String p_manutenzioni_ricambi_chiusura = "p_manutenzioni_ricambi_chiusura=" + chiusura;

        String parameters = p_Cliente + "p_Username=&p_Password=&" + p_ID_Chiamata + p_Barcode + p_ID_Manutenzione + p_Quantita + p_Descrizione + p_id_articolo + p_manutenzioni_ricambi_chiusura;

        String url1 = uri + "CHIAMATE_SET_RICAMBI_3?" + parameters;
        // This replaces spaces and newlines left in the parts that were not encoded, such as the
        // client id.
        url1 = url1.replace(" ", "%20").replace(String.valueOf('\n'), "%0d");
        URL url = new URL(url1);

        if (get) {
          return url.toString();
        } else {
          HttpURLConnection con = (HttpURLConnection) url.openConnection();
          con.setConnectTimeout(Utils.getTimeoutWs(context));
          con.setReadTimeout(Utils.getTimeoutWs(context));
          con.setRequestMethod("GET");
          con.setDoOutput(false);
          con.setDoInput(true);

          DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
          DocumentBuilder builder = factory.newDocumentBuilder();
          Document doc = builder.parse(con.getInputStream());
          risposta = doc.getFirstChild().getFirstChild().getNodeValue();
        }
      } catch (Exception e) {
        // Any failure is returned as the exception text rather than thrown, so callers receive it
        // in place of an answer.
        risposta = e.toString();
      }
      return risposta;
    }

    private static WebServiceResponse salvaRicambi(Handler h, Context ctx, ArrayList<Ricambio_Articolo> array_Ricambi, int id_manutenzione, int p_id_chiamata, boolean p_close) {
      try {
        int size = array_Ricambi.size();
        EvoWebService ws = new EvoWebService(ctx);
        HashMap<String, String> parms = new HashMap<>();
        parms.put("par", "");
        parms.put("cliente", Utils.getIdCliente(ctx));
        parms.put("id_manutenzione_detail", String.valueOf(id_manutenzione));
        parms.put("id_chiamata", String.valueOf(p_id_chiamata));
        parms.put("dataora", "");
        parms.put("manutenzioni_ricambi_chiusura", String.valueOf(p_close));
        JSONArray jsonArrayRicambi = new JSONArray();
        for (int i = 0; i < size; i++) {
          JSONObject row = new JSONObject();
          if (!array_Ricambi.get(i).Descrizione.equals("Ricambio generico")) {
            // Manual parts carry ids of -2 or lower, which are sent as -1. Ids of -1 and above are
            // sent unchanged.
            row.put("id_ricambio", ((array_Ricambi.get(i).ID >= -1) ? array_Ricambi.get(i).ID : -1));
            row.put("qta", array_Ricambi.get(i).Quantita);
            row.put("costo", array_Ricambi.get(i).Prezzo_Costo);
            row.put("prezzo_vendita", array_Ricambi.get(i).Prezzo_Vendita);
            row.put("descrizione", array_Ricambi.get(i).Descrizione);
            row.put("iva_vendita", array_Ricambi.get(i).iva);
            jsonArrayRicambi.put(row);
          }
        }
        parms.put("ricambi", jsonArrayRicambi.toString());
        WebServiceResponse resp = ws.CALL_WS_JSON("MANUTENZIONI_SMART_SET_RICAMBI", parms);
        // A server "error" key is only shown as a toast, and the response is still returned. The
        // method returns null only after an exception.
        if (resp != null && !resp.error && resp.json != null) {
          if (resp.json.has("error")) {
            Utils.toastShort(ctx, h, resp.json.optString("error"));
          }
        } else {
          Utils.toastShort(ctx, h, (resp != null && resp.response != null) ? resp.response : "Errore di risposta dal server");
        }
        return resp;
      } catch (Exception ex) {
        Utils.gestioneEccezioni(ctx, ex);
      }
      return null;
    }

  }
}

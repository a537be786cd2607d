/*
 * Shows the current CC account and reloads the inspection groups of its client each time the
 * activity resumes. An account picked in Inspector_cc_account comes back through onActivityResult,
 * which stores its ID and client code in preferences; the next onResume reads the ID back, looks
 * up the alias in the local database and, if one is found, fetches the groups on a worker thread.
 * The reply is XML, parsed into a list and posted to the main thread, where the list backs both
 * the rows and the tap handlers.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.torrilia.type.InspectorCC_Account;
import it.torrilia.type.InspectorCC_Gruppi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Entry of the "Ispezioni CC" module. "Account" opens Inspector_cc_account; the chosen account
 * becomes the current one (preferences "id_account_CC" and "id_cliente_CC", its client code). The
 * inspection groups of that client (ISPEZIONI_CC_GET_GRUPPI on the CC server) are listed: a tap
 * opens the group's inspections in Inspector_cc_ispezioni, a long press its non-conformities.
 */
public class Inspector_cc_main extends Activity {

    /**
     * Request code that marks results coming back from Inspector_cc_account.
     */
    private static final int REQUEST_ACCOUNT = 1;

    private Context context;
    private DatabaseHelper databaseHelper;
    private ListView lv_gruppi;
    /**
     * Kept in the same order as the rows shown, so a row position indexes this list directly; it
     * is changed only on the main thread.
     */
    private final ArrayList<InspectorCC_Gruppi> gruppi = new ArrayList<>();
    /**
     * Main-thread handler used to post the loaded groups from the worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            databaseHelper = DatabaseHelper.getInstance(context);
            // The theme is applied before setContentView, since views inflated earlier would keep
            // the default theme.
            setTheme(Global.THEME);
            setContentView(R.layout.inspector_cc_main);

            findViewById(R.id.btn_cc_account).setOnClickListener(v ->
                    startActivityForResult(new Intent(context, Inspector_cc_account.class), REQUEST_ACCOUNT));

            lv_gruppi = findViewById(R.id.lv_cc_gruppi);
            // A tap opens the group's inspections and a long press opens the same screen in
            // non-conformity mode; returning true keeps a long press from also firing the tap.
            lv_gruppi.setOnItemClickListener((parent, view, position, id) -> apriIspezioni(gruppi.get(position), false));
            lv_gruppi.setOnItemLongClickListener((parent, view, position, id) -> {
                apriIspezioni(gruppi.get(position), true);
                return true;
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including right after onActivityResult, so a newly
        // chosen account and its groups show at once.
        mostraAccount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == REQUEST_ACCOUNT && resultCode == RESULT_OK && data != null) {
                // A missing or null account extra leaves the stored preferences unchanged.
                InspectorCC_Account account = (InspectorCC_Account) data.getSerializableExtra("account");
                if (account != null) {
                    // The client code is parsed before either preference is written, so a code
                    // that is not an integer, such as "A12", keeps the previous account and shows
                    // the toast below.
                    int id_cliente = Integer.parseInt(account.Cliente.trim());
                    Utils.putLongPreference(context, "id_account_CC", account.ID);
                    Utils.putIntPreference(context, "id_cliente_CC", id_cliente);
                }
            }
        } catch (Exception e) {
            Utils.toastShort(context, handler, "Codice cliente dell'account non valido");
            Utils.gestioneEccezioni(context, e);
        }
    }

    private void mostraAccount() {
        TextView txt_account = findViewById(R.id.txt_cc_account);
        // 0 when no account has been chosen yet.
        long id_account = Utils.getPreference(context).getLong("id_account_CC", 0);
        String alias = "";
        // The cursor is closed by try-with-resources; any failure in the lookup leaves alias
        // empty.
        try (Cursor c = databaseHelper.getAccountInspectorCCbyID(id_account)) {
            if (c.moveToFirst())
                alias = c.getString(c.getColumnIndex(DatabaseHelper.TableAccountInspectorCC.ALIAS));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        // No alias means no usable account: the list is cleared and no request is sent.
        if (alias.equals("")) {
            txt_account.setText("Nessun account selezionato");
            gruppi.clear();
            lv_gruppi.setAdapter(null);
            return;
        }
        txt_account.setText(alias);
        caricaGruppi();
    }

    private void caricaGruppi() {
        new Thread("InspectorCcGruppi") {
            public void run() {
                // The request runs off the main thread; the list and its adapter are touched only
                // inside the posted block.
                final ArrayList<InspectorCC_Gruppi> l_array = ISPEZIONI_CC_GET_GRUPPI();
                handler.post(() -> {
                    gruppi.clear();
                    gruppi.addAll(l_array);
                    ArrayList<String> descrizioni = new ArrayList<>();
                    for (InspectorCC_Gruppi g : gruppi)
                        descrizioni.add(g.Gruppo);
                    lv_gruppi.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, descrizioni));
                    // An empty result, including one from a failed request, shows the toast.
                    if (gruppi.size() == 0)
                        Utils.toastShort(context, handler, "Nessun gruppo trovato");
                });
            }
        }.start();
    }

    private void apriIspezioni(InspectorCC_Gruppi gruppo, boolean non_conformita) {
        Intent intent = new Intent(context, Inspector_cc_ispezioni.class);
        // Passed as an extra, so InspectorCC_Gruppi must be Serializable or Parcelable.
        intent.putExtra("gruppo", gruppo);
        intent.putExtra("non_conformita", non_conformita);
        startActivity(intent);
    }

    /**
     * Answer: NewDataSet with one GRUPPI element per group, holding ID_Fornitore and Gruppo. Any
     * failure gives an empty list.
     */
    private ArrayList<InspectorCC_Gruppi> ISPEZIONI_CC_GET_GRUPPI() {
        ArrayList<InspectorCC_Gruppi> l_array = new ArrayList<>();
        try {
            // The client code comes from Utils.getIdClienteCC, and username and password are sent
            // empty.
            String url = Utils.getHttpMethod(context) + "://" + Utils.getServerWsCC(context) + "/ISPEZIONI_CC_GET_GRUPPI?"
                    + "p_Cliente=" + Utils.getIdClienteCC(context) + "&p_Username=&p_Password=";
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            Document document;
            try {
                // The same timeout applies to connecting and to reading.
                con.setConnectTimeout(Utils.getTimeoutWs(context));
                con.setReadTimeout(Utils.getTimeoutWs(context));
                con.setRequestMethod("GET");
                con.connect();

                // The stream is closed before disconnect, and disconnect runs even when parsing
                // throws.
                try (InputStream is = con.getInputStream()) {
                    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
                }
            } finally {
                con.disconnect();
            }
            // Only the first NewDataSet element is read; without one the list stays empty.
            if (document.getElementsByTagName("NewDataSet").item(0) != null) {
                NodeList risp = document.getElementsByTagName("NewDataSet").item(0).getChildNodes();
                for (int i = 0; i < risp.getLength(); i++) {
                    // Whitespace text nodes and any other elements between GRUPPI entries are
                    // skipped by the name check.
                    if (!risp.item(i).getNodeName().equals("GRUPPI"))
                        continue;
                    NodeList campi = risp.item(i).getChildNodes();
                    int id_fornitore = 0;
                    String gruppo = "";
                    for (int j = 0; j < campi.getLength(); j++) {
                        // An empty field element has no text child and keeps its default, 0 for
                        // ID_Fornitore or empty for Gruppo.
                        if (!campi.item(j).hasChildNodes())
                            continue;
                        // A non-numeric ID_Fornitore throws in parseInt, and the catch below then
                        // empties the whole list.
                        if (campi.item(j).getNodeName().equals("ID_Fornitore"))
                            id_fornitore = Integer.parseInt(campi.item(j).getFirstChild().getNodeValue());
                        else if (campi.item(j).getNodeName().equals("Gruppo"))
                            gruppo = campi.item(j).getFirstChild().getNodeValue();
                    }
                    l_array.add(new InspectorCC_Gruppi(id_fornitore, gruppo));
                }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
            // Cleared so a failure partway through never returns a partial list.
            l_array.clear();
        }
        return l_array;
    }
}

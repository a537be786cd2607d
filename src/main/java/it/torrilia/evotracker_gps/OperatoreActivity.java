/*
 * Lets the user choose or confirm the current operator, keeps it in the default shared
 * preferences, and reports the outcome through the activity result. At start, a saved positive
 * ID_Operatore opens a confirmation dialog, which may ask for a password; otherwise a filter
 * dialog opens, and its text drives a background web-service search whose results fill a list.
 * Clicking an item in that list saves the chosen operator. Every exit goes through
 * SetResultAndFinish, which sends the current operator through Utils.sendSentinel, subscribes or
 * unsubscribes operator notifications, and finishes. An options menu item edits the web-service
 * host and scheme.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import it.torrilia.type.Operatore;

import java.util.ArrayList;

public class OperatoreActivity extends AppCompatActivity
{
    /**
     * Created with no looper argument while the activity is built, so it is bound to that thread's
     * looper; it is handed to the Utils toast helpers.
     */
    private final Handler mHandler = new Handler();
    /**
     * Assigned in onCreate and used as the Context for every dialog, preference read and Utils
     * call, so none of the methods below may run before onCreate sets it.
     */
    private Context context;
    /**
     * Item ID of the only options menu entry; onOptionsItemSelected compares against it.
     */
    private static final int MENU_WS = 0;


    // EVENTI

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Assigned before anything else so that the catch block and the dialogs opened below
            // already have a non-null context.
            context = OperatoreActivity.this;
            setContentView(R.layout.list_operatori_full);

            ((Button) findViewById(R.id.btn_ricerca)).setOnClickListener(v -> NuovoOperatore());

            // Controllo se gia' esiste un operatore corrente
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            // 0 is the default when no operator has ever been saved; SelezionaOperatore writes
            // this key.
            int ID_Operatore = myPrefs.getInt("ID_Operatore", 0);

            // Any positive ID counts as an operator already chosen; 0 or a negative value goes
            // straight to a new search.
            if (ID_Operatore > 0) { ConfermaOperatore(); }
            else { NuovoOperatore(); }
        }
        catch (Exception e) { Utils.gestioneEccezioni(context, e); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Added with group 0, item ID MENU_WS and order 0.
        menu.add(0, MENU_WS, 0, "Impostazioni WS");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == MENU_WS)
        {
            wsDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the current scheme and host and lets the user edit the host. The HTTP and HTTPS
     * buttons both store the typed text in Server_Web_2 exactly as entered, and then record the
     * scheme through EvoUtils.saveHttpMethod. Annulla changes nothing.
     */
    private void wsDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle("Server Web Service");
        alert.setMessage(Utils.getHttpMethod(context) + "://" + PreferenceManager.getDefaultSharedPreferences(context).getString("Server_Web_2","") + "\r\n\r\nNuovo URL:");

        final EditText txt = new EditText(context);
        txt.setText(PreferenceManager.getDefaultSharedPreferences(context).getString("Server_Web_2",""));
        alert.setView(txt);

        alert.setPositiveButton("HTTP", (dlg_conf, btn1) ->
        {
            String url = txt.getText().toString();
            // apply() updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Server_Web_2", url).apply();
            EvoUtils.saveHttpMethod(context, "http");
        });

        alert.setNeutralButton("HTTPS", (dlg_conf, btn1) ->
        {
            String url = txt.getText().toString();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Server_Web_2", url).apply();
            EvoUtils.saveHttpMethod(context, "https");
        });

        alert.setNegativeButton("Annulla", (dlg_conf, btn1) -> { });
        alert.create().show();
    }

    /**
     * Back counts as a cancellation, but it still runs the full sentinel and subscription flow
     * before finishing.
     */
    @Override
    public void onBackPressed() { SetResultAndFinish(RESULT_CANCELED); }

    /**
     * Single exit point for the activity. The operator bundle is sent first, then notification
     * subscription is decided on whether Utils.getIdOperatore is above 0, and only then is the
     * given result set and the activity finished.
     */
    public void SetResultAndFinish(int RESULT)
    {
        try
        {
            // Invio del messaggio relativo all'operatore corrente
            Bundle bnd = new Bundle();
            // The ID is sent as a string, and 0 is sent as "0" when no operator is chosen.
            bnd.putString("id_operatore_corrente", String.valueOf(Utils.getIdOperatore(context)));
            bnd.putString("operatore_corrente", Utils.getDescOperatore(context));
            Utils.sendSentinel(context, bnd);

            // Sottoscrizione/de-sottoscrizione per le notifiche
            // in base al fatto che sia stato scelto o meno un operatore
            if (Utils.getIdOperatore(context) > 0)
            {
                // *** SUBSCRIVE ***
                Utils.subscriveNotificheOperatore(context);
            }
            else
            {
                // *** UNSUBSCRIVE ***
                Utils.unsubscriveNotificheOperatore(context);
            }

            // Return result
            setResult(RESULT);
            finish();
            // Called right after finish() so that the closing transition runs with no animation.
            overridePendingTransition(0, 0);
        }
        catch (Exception e) { Utils.gestioneEccezioni(context, e); }
    }


    // METODI

    private void NuovoOperatore()
    {
        // Asks for an optional filter and hands it to BindOperatori. The search runs only on
        // Ricerca; an empty filter is passed on unchanged.
        try
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Ricerca operatore");
            alert.setMessage("Inserire un eventuale filtro per la ricerca dell'operatore:");

            // Edit Filtro operatore
            final EditText txt = new EditText(context);
            txt.setHint("Filtro");
            // The EditText is wrapped in a FrameLayout because its margins come from
            // FrameLayout.LayoutParams, and those are honoured only inside a FrameLayout parent.
            FrameLayout container = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
            txt.setLayoutParams(params);
            container.addView(txt);

            alert.setView(container);

            // Bottoni
            alert.setPositiveButton("Ricerca", (dlg_conf, btn1) ->
                    BindOperatori(txt.getText().toString()));

            // Cancelling here closes the whole activity with RESULT_CANCELED, not just the dialog.
            alert.setNeutralButton("Annulla", (dlg_conf, btn2) ->
                    SetResultAndFinish(RESULT_CANCELED));

            // Not cancelable, so back or an outside touch cannot dismiss the dialog and leave the
            // user on an empty screen; the user must press Ricerca or Annulla.
            alert.setCancelable(false);
            alert.create().show();
        }
        catch (Exception e) { Utils.gestioneEccezioni(context, e); }
    }

    /**
     * Asks the user to confirm the saved operator. Conferma gives RESULT_OK at once when no
     * password is saved or when Richiesta_Password is false; otherwise it asks for the password
     * first. Cambia opens a new search, and Annulla cancels.
     */
    private void ConfermaOperatore()
    {
        try
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle("Operatore");
            alert.setMessage(PreferenceManager.getDefaultSharedPreferences(context).getString("Nome_Operatore","") + " è selezionato come operatore corrente. Confermare?");

            alert.setPositiveButton("Conferma", (dlg_conf, btn1) ->
            {
                String psw = PreferenceManager.getDefaultSharedPreferences(context).getString("Password", "");

                // The saved Password comes from the Operatore that SelezionaOperatore stored, so
                // an empty string means that operator has no password.
                if (psw.equals(""))
                {
                    // Se non c'è una password il result e' OK
                    SetResultAndFinish(RESULT_OK);
                }
                else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("Richiesta_Password", false))
                {
                    // Richiedo la password per la conferma
                    AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                    alert2.setTitle("Password operatore");
                    alert2.setMessage("Inserite la password associata all'operatore:");

                    final EditText txt2 = new EditText(context);
                    txt2.setHint("Password");
                    FrameLayout container = new FrameLayout(context);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                    params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                    txt2.setLayoutParams(params);
                    container.addView(txt2);

                    alert2.setView(container);

                    alert2.setPositiveButton("Ok", (dlg_conf2, btn2) ->
                    {
                        // The stored password is read again at click time and compared by exact,
                        // case-sensitive string equality.
                        if (txt2.getText().toString().equals(PreferenceManager.getDefaultSharedPreferences(context).getString("Password", "")))
                        {
                            SetResultAndFinish(RESULT_OK);
                            dlg_conf2.dismiss();
                        }
                        else
                        {
                            Utils.hideSoftKeyboardUsingView(context, txt2);
                            Utils.toastShort(context, mHandler, "Password errata");
                            // A wrong password reopens the whole confirmation dialog rather than
                            // only the password prompt, so the user can also switch operator or
                            // cancel.
                            ConfermaOperatore();
                        }
                    });

                    alert2.setNeutralButton("Annulla", (dlg_conf2, btn3) ->
                    {
                        dlg_conf2.dismiss();
                        SetResultAndFinish(RESULT_CANCELED);
                    });

                    alert2.setCancelable(false);
                    alert2.create().show();
                }
                else
                {
                    // Se non è richiesta la password il result e' OK
                    SetResultAndFinish(RESULT_OK);
                }
            });

            // The saved operator stays in the preferences unless a new one is picked from the
            // search list.
            alert.setNeutralButton("Cambia", (dlg_conf, btn2) -> NuovoOperatore());
            alert.setNegativeButton("Annulla", (dlg_conf, btn2) -> SetResultAndFinish(RESULT_CANCELED));
            alert.setCancelable(false);
            alert.create().show();
        }
        catch (Exception e) { Utils.gestioneEccezioni(context, e); }
    }

    /**
     * Runs the operator search off the main thread and switches to it with runOnUiThread for the
     * progress dialog and the list. An empty result is replaced by one placeholder with ID 0,
     * which the click handler ignores. A real operator is selected directly, or after its password
     * is typed correctly.
     */
    private void BindOperatori(final String filtro)
    {
        try
        {
            // The thread's fields hold the progress dialog and the result list, which the lambdas
            // passed to runOnUiThread read.
            Thread thread = new Thread("bindOperatori")
            {
                ProgressDialog progress;
                ArrayList<Operatore> l_array_operatori = new ArrayList<>();

                @Override
                public void run()
                {
                    try
                    {
                        // Waiting Dialog
                        runOnUiThread(() -> progress = ProgressDialog.show(context, "", "Ricerca operatori..."));

                        // chiamata a web-service
                        l_array_operatori = new EvoWebService(context).OPERATORI_GET(filtro);

                        // Example: a filter that matches nothing yields a single row, "Nessun
                        // operatore trovato", with ID_Operatore 0.
                        if (l_array_operatori.size() == 0)
                        { l_array_operatori.add(new Operatore(0, "Nessun operatore trovato", 0, "")); }

                        // Popolamento lista
                        runOnUiThread(() ->
                        {
                            try
                            {
                                ListView operatori = (ListView) findViewById(R.id.listview_operatori);

                                // Each search installs a new adapter, replacing the previous
                                // results.
                                operatori.setAdapter(new CustomAdapterOperatori(context, R.layout.list_operatori_item_2, l_array_operatori));
                                operatori.setOnItemClickListener((parent, view, position, id) ->
                                {
                                    Operatore operatore = (Operatore) parent.getItemAtPosition(position);
                                    // Rows with an ID of 0 or less, such as the placeholder, do
                                    // nothing when clicked.
                                    if (operatore.ID_Operatore > 0)
                                    {
                                        if (operatore.Password.equals(""))
                                        {
                                            SelezionaOperatore(operatore);
                                        }
                                        else
                                        {
                                            AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                                            alert2.setTitle("Password operatore");
                                            alert2.setMessage("Inserite la password associata all'operatore selezionato:");

                                            final EditText txt3 = new EditText(context);
                                            txt3.setHint("Password");
                                            FrameLayout container = new FrameLayout(context);
                                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                                            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
                                            txt3.setLayoutParams(params);
                                            container.addView(txt3);

                                            alert2.setView(container);

                                            alert2.setPositiveButton("Ok", (dlg_conf, btn1) ->
                                            {
                                                // The typed text is compared with the password
                                                // carried in the Operatore returned by the web
                                                // service, not with the saved preference.
                                                if (txt3.getText().toString().equals(operatore.Password))
                                                {
                                                    SelezionaOperatore(operatore);
                                                    dlg_conf.dismiss();
                                                }
                                                else
                                                {
                                                    // On a wrong password nothing is saved; the list
                                                    // stays visible, so the user can click the operator
                                                    // again.
                                                    Utils.hideSoftKeyboardUsingView(context, txt3);
                                                    Utils.toastShort(context, mHandler, "Password errata");
                                                }
                                            });

                                            // Here Annulla closes only the password dialog; the
                                            // activity stays open on the list.
                                            alert2.setNegativeButton("Annulla", (dlg_conf, btn1) -> dlg_conf.dismiss());
                                            alert2.setCancelable(false);
                                            alert2.create().show();
                                        }
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                                // A failure while building the list is logged through
                                // gestioneEccezioni and also shown to the user as a long toast.
                                Utils.gestioneEccezioni(context, e);
                                Utils.toastLong(context, mHandler, e.toString());
                            }
                        });
                    }
                    catch (Exception e) { Utils.gestioneEccezioni(context, e); }

                    // chiusura waiting dialog
                    runOnUiThread(() -> progress.cancel());
                }
            };

            // start della chiamata/thread
            thread.start();
        }
        catch (Exception e) { Utils.gestioneEccezioni(context, e); }
    }

    /**
     * Saves four keys (ID, name, role ID and password) that onCreate and ConfermaOperatore read on
     * the next launch, shows a toast, and then leaves with RESULT_OK.
     */
    private void SelezionaOperatore(final Operatore operatore)
    {
        try
        {
            SharedPreferences.Editor mPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            mPrefsEditor.putInt("ID_Operatore", operatore.ID_Operatore);
            mPrefsEditor.putString("Nome_Operatore", operatore.Nome_Operatore);
            mPrefsEditor.putInt("Mansione_Operatore", operatore.ID_Mansione);
            mPrefsEditor.putString("Password", operatore.Password);
            // All four values are committed together in one apply(), so they are never seen partly
            // updated in memory.
            mPrefsEditor.apply();

            // Messaggio in chiaro
            Utils.toastShort(context, mHandler, operatore.Nome_Operatore + " selezionato");

            SetResultAndFinish(RESULT_OK);
        }
        catch (Exception e) { Utils.gestioneEccezioni(context, e); }
    }
}

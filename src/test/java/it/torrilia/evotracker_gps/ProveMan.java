package it.torrilia.evotracker_gps;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import it.torrilia.stubws.WsStub;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Aiuti dei test delle manutenzioni: dispositivo configurato, voci di menu del server, dialoghi. */
final class ProveMan {

    private ProveMan() {
    }

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Dispositivo configurato con il modulo manutenzioni, operatore 5, archivio articoli aggiornato. */
    static void configura(WsStub ws) {
        // Prove.configura riparte dal database del proprio contesto (DatabaseHelper è un singleton statico).
        Prove.configura(ctx(), ws).putInt("ID_Operatore", 5).putBoolean("sezione_Manutenzioni", true)
                .putBoolean("sezione_manutenzioni_smart", true).putBoolean("manutenzioni_update_articoli_auto", true).commit();
    }

    /** Fine del test: attende che i thread dell'app abbiano finito (fanno ancora post sul thread principale), poi ferma il server. */
    static void fine(WsStub ws) {
        int[] libero = {0};
        Prove.attendi(() -> (libero[0] = Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("it.torrilia.evotracker_gps."))) ? libero[0] + 1 : 0) > 5, 10000);
        ws.ferma();
    }

    /**
     * Voci dei menu come le riceve un dispositivo: la chiamata di configurazione al server stand-in
     * (custom_menu); poi di nuovo le preferenze del dispositivo configurato, perché la risposta rifiuta la licenza.
     */
    static void menu(WsStub ws) {
        if (!new EvoWebService(ctx()).ANDROID_GET_CONFIGURAZIONE("0000012345", ws.getServer(), "C001", ""))
            throw new AssertionError("configurazione non ricevuta");
        configura(ws);
    }

    /** Testi del dialogo: quelli visibili, le voci dei suoi elenchi e i tasti. */
    static List<String> testi(Dialog d) {
        List<String> l = Prove.testi(d.getWindow().getDecorView());
        for (ListView lv : elenchi(d.getWindow().getDecorView(), new ArrayList<>()))
            if (lv.getAdapter() != null)
                for (int i = 0; i < lv.getAdapter().getCount(); i++) l.add(String.valueOf(lv.getAdapter().getItem(i)));
        return l;
    }

    private static List<ListView> elenchi(View v, List<ListView> l) {
        if (v instanceof ListView) l.add((ListView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) elenchi(((ViewGroup) v).getChildAt(i), l);
        return l;
    }

    /** Attende (al massimo 8 s) un dialogo aperto che mostri il testo e lo restituisce. */
    static Dialog dialogo(String testo) {
        Dialog[] trovato = new Dialog[1];
        Prove.attendi(() -> {
            List<Dialog> aperti = ShadowDialog.getShownDialogs();
            for (int i = aperti.size() - 1; i >= 0; i--) {
                Dialog d = aperti.get(i);
                if (d.isShowing() && testi(d).stream().anyMatch(t -> t.contains(testo))) {
                    trovato[0] = d;
                    return true;
                }
            }
            return false;
        }, 8000);
        if (trovato[0] == null) throw new AssertionError("nessun dialogo con \"" + testo + "\"");
        return trovato[0];
    }

    /** Sceglie la voce di un elenco del dialogo che la mostra. */
    static void voce(String testo) {
        for (ListView lv : elenchi(dialogo(testo).getWindow().getDecorView(), new ArrayList<>())) {
            ListAdapter a = lv.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++)
                if (String.valueOf(a.getItem(i)).contains(testo)) {
                    lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
                    Prove.attendi(() -> true, 0);
                    return;
                }
        }
        throw new AssertionError("nessuna voce \"" + testo + "\"");
    }

    /** Scrive il valore nel primo campo del dialogo che mostra il testo. */
    static void scrivi(String testo, String valore) {
        Prove.digita(campo(dialogo(testo).getWindow().getDecorView()), valore);
    }

    private static EditText campo(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = campo(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /** Tocca la riga dell'elenco nel dialogo che mostra il testo. */
    static void riga(String testo, int posizione) {
        ListView lv = elenchi(dialogo(testo).getWindow().getDecorView(), new ArrayList<>()).get(0);
        lv.performItemClick(lv.getAdapter().getView(posizione, null, lv), posizione, posizione);
        Prove.attendi(() -> true, 0);
    }

    /** Preme il tasto con il testo nel dialogo che lo mostra. */
    static void premi(String testo) {
        Dialog d = dialogo(testo);
        for (int quale : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(quale)
                    : ((androidx.appcompat.app.AlertDialog) d).getButton(quale);
            if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equals(testo)) {
                b.performClick();
                Prove.attendi(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("nessun tasto \"" + testo + "\"");
    }

    /** Fa girare il thread principale finché il server riceve il metodo; restituisce l'ultima chiamata. */
    static WsStub.Chiamata chiamata(WsStub ws, String metodo) {
        if (!Prove.attendi(() -> !ws.getChiamate(metodo).isEmpty(), 8000)) throw new AssertionError("nessuna chiamata " + metodo);
        List<WsStub.Chiamata> l = ws.getChiamate(metodo);
        return l.get(l.size() - 1);
    }

    static String str(int id) {
        return ctx().getString(id);
    }
}

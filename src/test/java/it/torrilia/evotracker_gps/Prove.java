package it.torrilia.evotracker_gps;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Aiuti comuni dei test: preferenze di un dispositivo configurato, testi visibili, attese. */
final class Prove {

    private Prove() {
    }

    /** DatabaseHelper è un singleton statico: ogni test apre il database della propria cartella. */
    static void nuovoDatabase() {
        try {
            java.lang.reflect.Field f = DatabaseHelper.class.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Le preferenze che la configurazione scrive su un dispositivo abilitato, con il server stand-in. */
    static SharedPreferences.Editor configura(Context context, WsStub ws) {
        nuovoDatabase();
        return Utils.getPreference(context).edit()
                .putString("Server_Web_2", ws.getServer())
                .putString("server_web_http_method", "http")
                .putString("id_cliente", "C001")
                .putString("id_dispositivo", "0000012345")
                .putString("login_name", "C001")
                .putString("desc_dispositivo", "Tablet 1")
                .putString("Password_Opzioni", "1234")
                .putString("tipo_scanner", "0")
                .putString("Server_TCP", "127.0.0.1")
                .putString("Porta_TCP", "1")
                .putBoolean("licenza_disattivata", false);
    }

    /** Testi visibili (in ordine di albero) della vista; un campo vuoto mostra il suo suggerimento tra []. */
    static List<String> testi(View v) {
        List<String> l = new ArrayList<>();
        raccogli(v, l);
        return l;
    }

    private static void raccogli(View v, List<String> l) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().toString().trim();
            if (s.isEmpty() && v instanceof EditText && t.getHint() != null) s = "[" + t.getHint() + "]";
            if (!s.isEmpty()) l.add(s);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                raccogli(((ViewGroup) v).getChildAt(i), l);
    }

    /** La prima vista del tipo dato nell'albero, o null. */
    static <T extends View> T trova(View v, Class<T> tipo) {
        if (tipo.isInstance(v)) return tipo.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = trova(((ViewGroup) v).getChildAt(i), tipo);
                if (t != null) return t;
            }
        return null;
    }

    /** Scrive nel campo come un utente: lo tocca e digita il testo con la tastiera; un campo che non accetta testo fa fallire il test. */
    static void digita(View campo, String testo) {
        campo.requestFocus();
        android.view.inputmethod.InputConnection tastiera = campo.onCreateInputConnection(new android.view.inputmethod.EditorInfo());
        if (tastiera == null) throw new AssertionError("il campo " + campo + " non accetta testo digitato");
        tastiera.performContextMenuAction(android.R.id.selectAll);
        tastiera.commitText(testo, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Preme un tasto (AlertDialog.BUTTON_*) del dialogo mostrato per ultimo. */
    static void premi(int tasto) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(tasto).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Testi del dialogo mostrato per ultimo se è ancora aperto, altrimenti una lista vuota. */
    static List<String> dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? testi(d.getWindow().getDecorView()) : new ArrayList<>();
    }

    /** Fa girare il thread principale finché la condizione vale (i lavori dell'app girano su Thread propri). */
    static boolean attendi(BooleanSupplier condizione, long millis) {
        long fine = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condizione.getAsBoolean()) return true;
            if (System.currentTimeMillis() > fine) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}

package it.torrilia.evotracker_gps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Aiuti dei test di consegne, rifiuti, carburante e veicoli: fix GPS e dialoghi. */
final class ProveCampo {

    private ProveCampo() {
    }

    /**
     * Le preferenze di un dispositivo configurato (Prove.configura) con l'operatore 1, e Firebase avviato come
     * all'avvio dell'app sul dispositivo.
     */
    static android.content.SharedPreferences.Editor configura(Context c, it.torrilia.stubws.WsStub ws) {
        UtilsFirebase.initFirebase(c);
        try { // FileProvider tiene le radici del primo test (cartelle temporanee di Robolectric): si ricomincia
            java.lang.reflect.Field f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return Prove.configura(c, ws).putInt("ID_Operatore", 1).putString("Nome_Operatore", "Rossi Mario");
    }

    /** L'ultima chiamata del metodo arrivata allo stand-in, facendo intanto girare il thread principale (null se non arriva). */
    static it.torrilia.stubws.WsStub.Chiamata chiamata(it.torrilia.stubws.WsStub ws, String metodo) {
        Prove.attendi(() -> !ws.getChiamate(metodo).isEmpty(), 8000);
        java.util.List<it.torrilia.stubws.WsStub.Chiamata> l = ws.getChiamate(metodo);
        return l.isEmpty() ? null : l.get(l.size() - 1);
    }

    /** A fine test: lascia finire i lavori in corso (attesa che nessun ProgressDialog resti aperto), poi ferma lo stand-in. */
    static void fine(it.torrilia.stubws.WsStub ws) {
        Prove.attendi(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing(), 5000);
        ws.ferma();
    }

    /** Un fix come lo diffonde Background_service con il broadcast it.torrilia.GPS. */
    static Location gps(Context c, double lat, double lon, boolean tracking) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(8);
        l.setTime(System.currentTimeMillis());
        c.sendBroadcast(new Intent("it.torrilia.GPS").putExtra("locationFix", l)
                .putExtra("tracking", tracking).putExtra("time_invalid", 0));
        ShadowLooper.idleMainLooper();
        return l;
    }

    /** Attende che il dialogo aperto per ultimo contenga il testo e lo restituisce. */
    static AlertDialog dialogo(String testo) {
        if (!Prove.attendi(() -> Prove.dialogo().toString().contains(testo), 8000))
            throw new AssertionError("Nessun dialogo con \"" + testo + "\": " + Prove.dialogo());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Tocca la voce della lista del dialogo che contiene il testo. */
    static void voce(String testo, int indice) {
        shadowOf(dialogo(testo)).clickOnItem(indice);
        ShadowLooper.idleMainLooper();
    }

    /** Scrive nel campo del dialogo (il primo EditText) e preme il bottone. */
    static void scrivi(String testo, String valore, int bottone) {
        Dialog d = dialogo(testo);
        EditText e = trova(d.getWindow().getDecorView());
        if (e != null) Prove.digita(e, valore);
        premi(testo, bottone);
    }

    static void premi(String testo, int bottone) {
        dialogo(testo).getButton(bottone).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** La fotocamera avviata per ultima scatta: una JPEG nel file chiesto, poi RESULT_OK. Restituisce il nome del file. */
    static String scatta(Activity a) throws Exception {
        ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
        Uri uri = f.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.io.File file = new java.io.File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        return file.getName();
    }

    private static EditText trova(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = trova(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }
}

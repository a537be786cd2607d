package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.torrilia.stubws.WsStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Aiuti dei test di eventi, presenze e attività: dispositivo configurato, posizione GPS, eventi in coda. */
final class ProvePres {

    private ProvePres() {
    }

    static android.app.Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Dispositivo configurato con il server stand-in; database del contesto di questo test. */
    static void configura(WsStub ws) {
        try {
            java.lang.reflect.Field f = DatabaseHelper.class.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
            // i percorsi del FileProvider restano in memoria con la cartella del test precedente
            f = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
            // stato statico delle presenze (condiviso tra le istanze della schermata): ogni test parte da un dispositivo appena avviato
            for (String campo : new String[]{"g_coordinate", "g_richiesta_ristorante"}) {
                f = AT_MainPresenze.class.getDeclaredField(campo);
                f.setAccessible(true);
                f.set(null, f.getType() == int.class ? (Object) 0 : "");
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Prove.configura(ctx(), ws).putInt("ID_Operatore", 1).putString("Nome_Operatore", "Rossi Mario").commit();
    }

    /** La posizione che il servizio GPS dell'app diffonde (it.torrilia.GPS). */
    static Location gps(double lat, double lon, float precisione) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(precisione);
        l.setTime(System.currentTimeMillis());
        ctx().sendBroadcast(new Intent("it.torrilia.GPS").putExtra("locationFix", l).putExtra("data", new Date()).putExtra("time_invalid", 0));
        Prove.attendi(() -> false, 50);
        return l;
    }

    /** Gli eventi in coda per il server TCP, come "id_evento|dato". */
    static List<String> eventi() {
        List<String> l = new ArrayList<>();
        try (Cursor c = DatabaseHelper.getInstance(ctx()).getDati()) {
            while (c.moveToNext())
                if (c.getInt(c.getColumnIndex("id_evento")) > 0)
                    l.add(c.getInt(c.getColumnIndex("id_evento")) + "|" + c.getString(c.getColumnIndex("dato")));
        }
        return l;
    }

    /** Fa girare il thread principale (i tasti dei dialoghi passano dal suo Handler). */
    static void gira() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** Sceglie, nel dialogo aperto per ultimo, la voce dell'elenco che mostra questo testo (attende che compaia). */
    static void scegli(String testo) {
        Object[] voce = new Object[3];
        boolean trovata = Prove.attendi(() -> {
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            android.widget.ListView l = d == null || !d.isShowing() ? null : Prove.trova(d.getWindow().getDecorView(), android.widget.ListView.class);
            for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
                View v = l.getAdapter().getView(i, null, l);
                if (Prove.testi(v).contains(testo)) {
                    voce[0] = l;
                    voce[1] = v;
                    voce[2] = i;
                    return true;
                }
            }
            return false;
        }, 5000);
        if (!trovata) throw new AssertionError("Nessuna voce " + testo + " in " + Prove.dialogo());
        android.widget.ListView l = (android.widget.ListView) voce[0];
        l.performItemClick((View) voce[1], (int) voce[2], l.getItemIdAtPosition((int) voce[2]));
        gira();
    }

    /** Attende il dialogo di ricerca che elenca anche la voce da scartare, digita nella ricerca e attende che l'elenco mostri una voce e non più l'altra. */
    static void cerca(String testo, String resta, String sparisce) {
        android.app.Dialog[] d = new android.app.Dialog[1];
        List<String> voci = new ArrayList<>();
        if (!Prove.attendi(() -> {
            d[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            return d[0] != null && d[0].isShowing() && voci(d[0], voci).contains(sparisce);
        }, 5000)) throw new AssertionError("Nessun elenco con " + sparisce + " in " + Prove.dialogo());
        Prove.digita(Prove.trova(d[0].getWindow().getDecorView(), android.widget.EditText.class), testo);
        if (!Prove.attendi(() -> voci(d[0], voci).contains(resta) && !voci.contains(sparisce), 5000))
            throw new AssertionError("Cercando " + testo + " l'elenco mostra " + voci);
    }

    static List<String> voci(android.app.Dialog d, List<String> voci) {
        voci.clear();
        android.widget.ListView l = Prove.trova(d.getWindow().getDecorView(), android.widget.ListView.class);
        for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++) voci.addAll(Prove.testi(l.getAdapter().getView(i, null, l)));
        return voci;
    }

    /** Vero se un dialogo aperto mostra questo testo. */
    static boolean aperto(String testo) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (d.isShowing() && Prove.testi(d.getWindow().getDecorView()).contains(testo)) return true;
        return false;
    }

    /** Preme il tasto con questo testo nel dialogo aperto più recente che lo mostra. */
    static void premi(String tasto) {
        List<android.app.Dialog> d = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = d.size() - 1; i >= 0; i--) {
            View b = d.get(i).isShowing() ? conTesto(d.get(i).getWindow().getDecorView(), tasto) : null;
            if (b != null) {
                b.performClick();
                gira();
                return;
            }
        }
        throw new AssertionError("Nessun tasto " + tasto + " in " + Prove.dialogo());
    }

    /** Sceglie la voce di un menu a comparsa (la finestra aperta per ultima sulla schermata). */
    static void voceMenu(Activity a, String testo) {
        List<View> finestre = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(a.getWindowManager())).getViews();
        android.widget.ListView l = Prove.trova(finestre.get(finestre.size() - 1), android.widget.ListView.class);
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            if (Prove.testi(v).contains(testo)) {
                l.performItemClick(v, i, l.getItemIdAtPosition(i));
                gira();
                return;
            }
        }
        throw new AssertionError("Nessuna voce " + testo + " in " + Prove.testi(l));
    }

    /** La prima vista con questo testo (un pulsante senza id), o null. */
    static View conTesto(View v, String testo) {
        if (v instanceof TextView && testo.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = conTesto(((ViewGroup) v).getChildAt(i), testo);
                if (t != null) return t;
            }
        return null;
    }

    private static final List<Runnable> aperte = new ArrayList<>();

    /** Avvia la schermata come la avvia Android (con l'intent dato, o senza); fine() la chiude. */
    static <T extends Activity> T apri(Class<T> classe, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(classe, intent);
        aperte.add(() -> c.pause().stop().destroy());
        return c.setup().get();
    }

    /** Avvia il servizio con l'intent che l'app gli ha mandato; fine() lo ferma. */
    static <T extends android.app.Service> T servizio(Class<T> classe, Intent intent) {
        org.robolectric.android.controller.ServiceController<T> c = Robolectric.buildService(classe, intent);
        aperte.add(c::destroy);
        return c.create().startCommand(0, 1).get();
    }

    static <T extends Activity> T apri(Class<T> classe) {
        return apri(classe, null);
    }

    /** Fine del test: chiude le schermate aperte, attende i thread dell'app (fanno ancora post sul thread principale), poi ferma il server. */
    static void fine(WsStub ws) {
        for (Runnable c : aperte)
            try {
                c.run();
            } catch (RuntimeException ignorata) {
            }
        aperte.clear();
        if (!Prove.attendi(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && java.util.Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("it.torrilia.evotracker_gps."))), 5000))
            Thread.getAllStackTraces().forEach((t, st) -> {
                if (t != Thread.currentThread() && java.util.Arrays.stream(st).anyMatch(f -> f.getClassName().startsWith("it.torrilia.evotracker_gps.")))
                    System.out.println("Thread dell'app ancora attivo: " + t.getName() + " " + java.util.Arrays.asList(st).subList(0, Math.min(8, st.length)));
            });
        ws.ferma();
    }
}

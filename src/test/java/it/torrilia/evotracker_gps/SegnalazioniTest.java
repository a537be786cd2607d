/*
 * Exercises the advanced report screens: choosing an event type, attaching a photo, an address and
 * notes, drawing a path, linking a report form, ending the report and searching for reports near a
 * position. Each test starts a web-service stub, enables the section and clears the global last
 * location so that every GPS fix has to be given explicitly; the stub is stopped afterwards.
 * segnalazioni opens the main screen, which first starts the permission activity and then loads
 * two event types from the server. Saved events are read back through ProvePres.eventi in the
 * order they were saved and are checked as text fragments.
 */
package it.torrilia.evotracker_gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import it.torrilia.stubws.WsStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Segnalazioni avanzate: tipo e lavorazione, foto, tratto/area, rapportino, trasmissione, ricerca in zona. */
@RunWith(RobolectricTestRunner.class)
public class SegnalazioniTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WsStub ws;

    @Before
    public void avvia() throws Exception {
        ws = WsStub.avvia();
        ProveCampo.configura(app, ws).putBoolean("sezione_segnalazioni_av", true).commit();
        // Clearing the shared last location keeps a fix from an earlier test from counting as a
        // valid position here.
        Global.last_location = null;
    }

    @After
    public void ferma() {
        ProveCampo.fine(ws);
    }

    private static String testo(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean visibile(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Segnalazioni segnalazioni() {
        Segnalazioni s = Robolectric.buildActivity(Segnalazioni.class).setup().get();
        // Opening the screen starts the permission activity first; the assertion fails if anything
        // else was started.
        assertEquals(PermissionActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        ListView l = s.findViewById(R.id.list_eventi);
        // Two event types must arrive from the server before any row can be tapped.
        assertTrue(Prove.attendi(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2, 8000));
        return s;
    }

    @Test
    public void segnalazioneConFotoIndirizzoENotePoiTrattoSequenziale() throws Exception {
        Segnalazioni s = segnalazioni();
        assertEquals("2", ws.getChiamate("EVENTI_GET_3").get(0).get("p_Mansione")); // mansione dell'operatore dal server
        ListView l = s.findViewById(R.id.list_eventi);
        // With no fix, tapping an event only shows a toast; once a fix is given, the same tap
        // moves to the second panel.
        l.performItemClick(null, 0, 0);
        assertEquals("In attesa di una coordinata valida...", InspectorTest.toast());
        ProveCampo.gps(app, 43.71, 10.40, false);
        l.performItemClick(null, 0, 0);
        // Waiting on a condition that never holds only lets up to 50 ms pass, so posted view
        // changes are applied.
        Prove.attendi(() -> false, 50);
        assertTrue(visibile(s, R.id.ll_2) && !visibile(s, R.id.ll_1));
        assertEquals("Buca stradale", testo(s, R.id.txt_evento));

        s.findViewById(R.id.ll_foto_principale).performClick();
        // Dashes are removed because the photo name saved in the event has none.
        String foto = ProveCampo.scatta(s).replace("-", "");
        assertTrue(Prove.attendi(() -> testo(s, R.id.txt_foto).equals("Foto inserita"), 5000));
        ((EditText) s.findViewById(R.id.txt_indirizzo_via)).setText("Via Roma");
        ((EditText) s.findViewById(R.id.txt_indirizzo_comune)).setText("Pisa");
        ((EditText) s.findViewById(R.id.txt_note_principale)).setText("profonda");
        Prove.attendi(() -> false, 50);
        assertEquals("Indirizzo specificato", testo(s, R.id.txt_indirizzo_label));
        s.findViewById(R.id.btn_2_conferma).performClick();
        // Confirming opens a dialog that repeats the note; accepting it saves the event and moves
        // the screen to the third panel.
        ProveCampo.premi("profonda", AlertDialog.BUTTON_POSITIVE);
        assertTrue(Prove.attendi(() -> visibile(s, R.id.ll_3), 5000));
        List<String> ev = ProvePres.eventi();
        assertEquals(1, ev.size());
        // The saved event is type 71 and carries the photo name, the note and the typed street and
        // town with empty fields between them; the photo itself is queued separately, so one photo
        // is counted.
        assertTrue(ev.get(0), ev.get(0).startsWith("71|") && ev.get(0).contains(";" + foto + "&1@profonda^0§Via Roma,,,Pisa,£1¥¥*"));
        assertEquals(1, DatabaseHelper.getInstance(app).getNumeroFoto());

        s.findViewById(R.id.ll_tracking_principale).performClick();
        // The path screen is started for a result, and its result is sent back by hand with type 1
        // and two points.
        Intent t = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(SegnalazioniTracking.class.getName(), t.getComponent().getClassName());
        ArrayList<LatLng> punti = new ArrayList<>(List.of(new LatLng(43.71, 10.4), new LatLng(43.72, 10.41)));
        shadowOf(s).receiveResult(t, Activity.RESULT_OK, new Intent().putExtra("tipo", 1).putExtra("coordinate", punti));
        // A description is asked for once the path arrives; the saved event 9 lists both points in
        // the order given.
        ProveCampo.scrivi("Descrizione", "aiuola", AlertDialog.BUTTON_POSITIVE);
        ev = ProvePres.eventi();
        assertTrue(ev.get(1), ev.get(1).startsWith("9|") && ev.get(1).contains(";43.71,10.4;43.72,10.41&1@aiuola^0§£1¥¥*"));
        assertTrue(Prove.attendi(() -> testo(s, R.id.txt_n_track_sequenziali).equals("1 tracciati sequenziali"), 5000));

        s.findViewById(R.id.btn_3_termina).performClick();
        // Ending asks for confirmation, after which the screen returns to the first panel.
        ProveCampo.premi("terminare la segnalazione", AlertDialog.BUTTON_POSITIVE);
        assertTrue(Prove.attendi(() -> visibile(s, R.id.ll_1), 5000));
    }

    /** Il geocoder del dispositivo: un indirizzo senza provincia. */
    @Implements(Geocoder.class)
    public static class IndirizzoSenzaProvincia {
        /**
         * Reporting the geocoder as present lets the screen ask it for an address.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Returns one address with a street and a town but no province, for any position.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address a = new Address(Locale.ITALY);
            a.setThoroughfare("Via Roma");
            a.setLocality("Pisa");
            return List.of(a);
        }
    }

    @Test
    @Config(shadows = IndirizzoSenzaProvincia.class)
    public void fotoIlleggibileEIndirizzoSenzaProvincia() {
        Segnalazioni s = segnalazioni();
        ProveCampo.gps(app, 43.71, 10.40, false);
        ((ListView) s.findViewById(R.id.list_eventi)).performItemClick(null, 0, 0);
        s.findViewById(R.id.ll_foto_principale).performClick();
        // The camera result comes back OK but carries no data, so no image can be read; the screen
        // shows a toast and keeps asking for a photo.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(CensimentoTest.toast("Bitmap non processato"));
        // Waits until the latest dialog is not a progress dialog or is no longer showing.
        assertTrue(Prove.attendi(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing(), 3000));
        assertEquals("Inserisci una foto", testo(s, R.id.txt_foto));
        // Refreshing the address takes the town from the shadow geocoder and leaves the province
        // empty.
        s.findViewById(R.id.img_indirizzo_refresh).performClick();
        assertTrue(Prove.attendi(() -> testo(s, R.id.txt_indirizzo_comune).equals("Pisa"), 5000));
        assertEquals("", testo(s, R.id.txt_indirizzo_provincia));
    }

    @Test
    public void semiPercorsoConRapportinoSequenzialeENoteDalComune() {
        Segnalazioni s = segnalazioni();
        ProveCampo.gps(app, 43.71, 10.40, true);
        ((ListView) s.findViewById(R.id.list_eventi)).performItemClick(null, 1, 0); // Inizio pulizia tratto
        s.findViewById(R.id.img_note_add).performClick();
        // Entry index 1 adds the town, Pisa, to the notes.
        ProveCampo.voce("Aggiungi a note", 1); // Comune
        assertTrue(Prove.attendi(() -> testo(s, R.id.txt_note_principale).equals("Pisa"), 5000));
        s.findViewById(R.id.btn_2_conferma).performClick();
        ProveCampo.premi("Pisa", AlertDialog.BUTTON_POSITIVE);
        assertTrue(Prove.attendi(() -> testo(s, R.id.btn_3_termina).equals("Fine pulizia tratto"), 5000));

        s.findViewById(R.id.ll_rapportino_sequenziale).performClick();
        // The list of report forms is requested for event 72, the type chosen at row 1.
        assertEquals("72", ProveCampo.chiamata(ws, "RAPPORTINI_MODELLO_GET_2").get("p_Evento"));
        ListView r = ProveCampo.dialogo("Rapportini").findViewById(R.id.listview);
        // Choosing the second form starts the form screen for a result, passing form id 13, its
        // description and a new event id: 2345 followed by twelve digits.
        r.performItemClick(null, 1, 0);
        Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(RapportiniActivity.class.getName() + " 13 Verbale intervento", i.getComponent().getClassName() + " "
                + i.getStringExtra("id_rapportino") + " " + i.getStringExtra("desc_rapportino"));
        assertTrue(i.getStringExtra("id_ev_rapp").matches("2345\\d{12}"));
        // Handing that id back counts one sequential form.
        shadowOf(s).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("id_ev_rapp", i.getStringExtra("id_ev_rapp")));
        assertTrue(Prove.attendi(() -> testo(s, R.id.txt_n_rapp_sequenziali).equals("1 rapportini sequenziali"), 5000));

        s.findViewById(R.id.btn_3_termina).performClick();
        ProveCampo.premi("terminare la segnalazione", AlertDialog.BUTTON_POSITIVE);
        // Ending saves three events in order: event 72 with the note, event 24 referring to the
        // form's event id, then event 73.
        List<String> ev = ProvePres.eventi();
        assertEquals(3, ev.size());
        assertTrue(ev.get(0), ev.get(0).startsWith("72|") && ev.get(0).contains(";&1@Pisa^0§£1¥¥*"));
        assertTrue(ev.get(1), ev.get(1).startsWith("24|") && ev.get(1).contains(";" + i.getStringExtra("id_ev_rapp") + "&1@"));
        assertTrue(ev.get(2), ev.get(2).startsWith("73|"));
        // il tracking era già attivo: il semi-percorso lo lascia acceso
        assertEquals(true, shadowOf(app).getBroadcastIntents().stream().filter(b -> "it.torrilia.GESTIONE_TRACKER".equals(b.getAction()))
                .allMatch(b -> b.getBooleanExtra("attivo", false)));
    }

    @Test
    public void menuTrasmissioneMansioneLavorazioniERicerca() {
        Segnalazioni s = segnalazioni();
        // Menu items are picked by position: 0 broadcasts a request to transmit the buffer, 3
        // changes the task, 4 reloads the work types and 6 opens the search.
        shadowOf(s).clickMenuItem(0);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(b -> "it.torrilia.TRASMETTI_BUFFER".equals(b.getAction())));
        shadowOf(s).clickMenuItem(3);
        ListView m = (ListView) ((android.view.ViewGroup) ProveCampo.dialogo("Seleziona mansione").findViewById(android.R.id.custom)).getChildAt(0);
        // Choosing the second task loads the event types again with mansione 3.
        m.performItemClick(null, 1, 0); // Operatore ecologico
        assertTrue(Prove.attendi(() -> ws.getChiamate("EVENTI_GET_3").size() == 2, 5000));
        assertEquals("3", ws.getChiamate("EVENTI_GET_3").get(1).get("p_Mansione"));
        shadowOf(s).clickMenuItem(4);
        ProveCampo.chiamata(ws, "LAVORAZIONI_GET_3");
        assertTrue(Prove.attendi(() -> "Lavorazioni aggiornate".equals(InspectorTest.toast()), 5000));
        shadowOf(s).clickMenuItem(6);
        assertEquals(SegnalazioniRicercaActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ricercaSegnalazioniInZona() {
        SegnalazioniRicercaActivity r = Robolectric.buildActivity(SegnalazioniRicercaActivity.class).setup().get();
        // The filter dialog opens together with the screen; without a fix, confirming it only
        // shows a toast.
        ProveCampo.premi("Filtro", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Attendere una coordinata valida", InspectorTest.toast());
        ProveCampo.gps(app, 43.71, 10.40, false);
        shadowOf(r).clickMenuItem(1);
        android.app.Dialog f = ProveCampo.dialogo("Filtro");
        ((android.widget.SeekBar) f.findViewById(R.id.seek_raggio)).setProgress(9);
        assertEquals("1000m", ((TextView) f.findViewById(R.id.txt_raggio)).getText().toString());
        ProveCampo.premi("Filtro", AlertDialog.BUTTON_POSITIVE);
        WsStub.Chiamata c = ProveCampo.chiamata(ws, "SEGNALAZIONI_GET_ZONA");
        assertEquals("43.71 10.4 1000", c.get("p_lat") + " " + c.get("p_lon") + " " + c.get("p_raggio"));
        // The end of the period is sent as the last second of a day.
        assertTrue(c.get("p_data_fine").endsWith(" 23:59:59"));
        assertEquals(1000, Utils.getIntPreference(app, "ricerca_segnalazioni_raggio"));
        androidx.recyclerview.widget.RecyclerView l = r.findViewById(R.id.recycler_list);
        // Both counts are awaited because the rows are read as laid-out child views.
        assertTrue(Prove.attendi(() -> l.getAdapter().getItemCount() == 2 && l.getChildCount() == 2, 5000));
        assertTrue(Prove.testi(l.getChildAt(0)).containsAll(List.of("Buca stradale", "Via Roma 12, Pisa", "profonda", "IN ESECUZIONE")));
        l.getChildAt(1).performClick();
        android.app.Dialog d = ProveCampo.dialogo("Rifiuti abbandonati");
        assertTrue(Prove.dialogo().contains("IN ATTESA"));
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Mappa
        assertTrue(Prove.attendi(() -> ((androidx.viewpager.widget.ViewPager) r.findViewById(R.id.viewPager)).getCurrentItem() == 1, 5000));
    }

    @Test
    public void ricercaDopoLaRotazioneMostraIRisultati() {
        org.robolectric.android.controller.ActivityController<SegnalazioniRicercaActivity> c = Robolectric.buildActivity(SegnalazioniRicercaActivity.class).setup();
        // The first filter dialog is dismissed and the activity is recreated as on rotation; the
        // recreated screen opens its filter again, and its search must still fill the list.
        ProveCampo.premi("Filtro", AlertDialog.BUTTON_NEGATIVE);
        SegnalazioniRicercaActivity r = c.recreate().get();
        ProveCampo.gps(app, 43.71, 10.40, false);
        ProveCampo.premi("Filtro", AlertDialog.BUTTON_POSITIVE);
        androidx.recyclerview.widget.RecyclerView l = r.findViewById(R.id.recycler_list);
        assertTrue(Prove.attendi(() -> l.getAdapter().getItemCount() == 2, 5000));
        // The test only checks that this click does not throw.
        r.findViewById(R.id.btn_type).performClick(); // la mappa non è ancora pronta
    }

    @Test
    public void trattoOAreaSenzaPlayServicesSiChiudeSenzaRisultato() {
        SegnalazioniTracking t = Robolectric.buildActivity(SegnalazioniTracking.class).setup().get();
        // Without Play services the screen shows a dialog naming them, yet its menu still works.
        assertTrue(String.join(" ", Prove.dialogo()).contains("Google Play services"));
        shadowOf(t).clickMenuItem(1);
        ProveCampo.voce("Tipo mappa", 1); // Satellite, anche senza mappa
        // Menu item 1 with type index 1 stores map mode 2.
        assertEquals(2, Utils.getPreference(app).getInt("segnalazioni_map_mode", 0));
        t.findViewById(R.id.btn_termina).performClick();
        // Ending with no path drawn closes the screen with RESULT_CANCELED.
        assertTrue(t.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
    }
}

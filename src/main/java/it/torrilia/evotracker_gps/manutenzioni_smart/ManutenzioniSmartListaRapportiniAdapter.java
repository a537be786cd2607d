/*
 * Adapts a list of Rapportino records to a ListView, leaving the complete list untouched and
 * keeping a separate filtered list that drives getCount, getView and getRapportino. findRapportino
 * replaces the filtered list by criterion (all, article link, maintenance-type link, or either)
 * and rebuilds the text-search filter over the result, so a later getFilter call works on what the
 * criterion kept. Each row shows the description, the note and an icon chosen by which link the
 * record has. hasSpecificRapportino checks the complete list for a record tied to both a given
 * article and a given type.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.Rapportino;

import java.util.ArrayList;

public class ManutenzioniSmartListaRapportiniAdapter extends ArrayAdapter<Rapportino> {

    /**
     * TUTTI restores the full list; the others keep the records whose positive link equals the
     * requested value.
     */
    public enum CRITERIO_RICERCA{
        TUTTI,
        ARTICOLO,
        INTERVENTO,
        ARTICOLO_O_INTERVENTO
    }
    private final Context context;
    /**
     * The complete list passed by the caller; it is never reassigned or modified here, so TUTTI
     * can always restore it.
     */
    private final ArrayList<Rapportino> rapportiniList;
    /**
     * What the ListView sees; it starts as the same object as rapportiniList and is swapped, never
     * edited, by findRapportino and setItems.
     */
    private ArrayList<Rapportino> rapportiniListFiltered;

    // Filter
    ManutenzioniSmartRapportiniCustomFilter filter;

    public ManutenzioniSmartListaRapportiniAdapter(Context context, ArrayList<Rapportino> rapportiniList) {
        // super receives the complete list, so the inherited getItem reads from it rather than
        // from the filtered list; resolve positions with getRapportino.
        super(context, 0, rapportiniList);
        this.context = context;
        this.rapportiniList = rapportiniList;
        this.rapportiniListFiltered = rapportiniList;
    }

    @Override
    public int getCount() {
        // Counting the filtered list is what makes the ListView show only filtered rows.
        return rapportiniListFiltered.size();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        try {
            // Check if exist
            Rapportino rapportino = rapportiniListFiltered.get(i);
            // A null entry gets an empty placeholder view instead of a row.
            if (rapportino == null) return new View(context);

            // Se é null carico l'adapter
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.adapter_manutenzioni_rapportini, parent, false);
            }

            // Recupero le textview
            TextView txt_descrizione, txt_note;
            ImageView iv_icon;
            txt_descrizione = convertView.findViewById(R.id.txt_descrizione);
            txt_note = convertView.findViewById(R.id.txt_note);
            iv_icon = convertView.findViewById(R.id.iv_icon);

            // Setto le textview
            txt_descrizione.setText(rapportino.Descrizione);
            // An empty note is shown as the placeholder text.
            txt_note.setText(rapportino.Note.equals("") ? "Nessuna descrizione" : rapportino.Note);
            iv_icon.setImageDrawable(getIcon(rapportino));
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        // If anything above fails, the recycled or new view is still returned, so the list keeps
        // drawing.
        return convertView != null ? convertView : new View(context);
    }

    /**
     * A maintenance-type link wins over an article link: articolo 42 with type 3 gets the wrench,
     * article 42 alone gets the car, and neither gets the checklist icon, which is also the
     * fallback after an error.
     */
    private Drawable getIcon(Rapportino rapportino){
        try {
            if (rapportino.tipoManutenzioneCollegato != 0) return ContextCompat.getDrawable(context, R.drawable.ic_wrench_blu);
            if (rapportino.articoloCollegato != 0) return ContextCompat.getDrawable(context, R.drawable.ic_car);
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return ContextCompat.getDrawable(context, R.drawable.ic_checklist_blu);
    }

    // Ricerca specifica
    public void findRapportino(int tipoManutenzione, int articolo, CRITERIO_RICERCA opzione, boolean mainFilterOnly){
        try {
            // Veloce
            if (opzione == CRITERIO_RICERCA.TUTTI) {
                rapportiniListFiltered = rapportiniList;
            } else if (opzione == CRITERIO_RICERCA.ARTICOLO) { // ricerco solo per articolo
                ArrayList<Rapportino> rapportini = new ArrayList<>();

                int length = rapportiniListFiltered.size();
                for (int i = 0; i < length; i++) {
                    Rapportino rapportino = rapportiniListFiltered.get(i);
                    // A link of 0 or less never matches, so unlinked records drop out.
                    if (rapportino.articoloCollegato > 0) {
                        if (rapportino.articoloCollegato == articolo)
                            rapportini.add(rapportino);
                    }
                }

                rapportiniListFiltered = rapportini;
            } else if (opzione == CRITERIO_RICERCA.INTERVENTO) { // ricerco solo per tipo di manutenzione
                ArrayList<Rapportino> rapportini = new ArrayList<>();

                int length = rapportiniListFiltered.size();
                for (int i = 0; i < length; i++) {
                    Rapportino rapportino = rapportiniListFiltered.get(i);
                    if (rapportino.tipoManutenzioneCollegato > 0) {
                        if (rapportino.tipoManutenzioneCollegato == tipoManutenzione)
                            rapportini.add(rapportino);
                    }
                }

                rapportiniListFiltered = rapportini;
            } else if (opzione == CRITERIO_RICERCA.ARTICOLO_O_INTERVENTO) { // ricerca per articolo o tipo di manutenzione
                ArrayList<Rapportino> rapportini = new ArrayList<>();

                int length = rapportiniListFiltered.size();
                for (int i = 0; i < length; i++) {
                    Rapportino rapportino = rapportiniListFiltered.get(i);

                    if (rapportino.articoloCollegato > 0) {
                        if (rapportino.articoloCollegato == articolo){
                            rapportini.add(rapportino);
                            // The continue keeps a record linked to both the article and the type
                            // from being added twice.
                            continue;
                        }
                    }
                    if (rapportino.tipoManutenzioneCollegato > 0) {
                        if (rapportino.tipoManutenzioneCollegato == tipoManutenzione)
                            rapportini.add(rapportino);
                    }
                }

                rapportiniListFiltered = rapportini;
            }

            // The new filter wraps the list just built, so search text applies within this
            // criterion.
            filter = new ManutenzioniSmartRapportiniCustomFilter(rapportiniListFiltered, this);

            if (!mainFilterOnly) {
                // Aggiorno listview
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
    }

    // Ricerco nel caso specifico articolo-intervento
    public boolean hasSpecificRapportino(int tipoManutenzione, int articolo) {
        boolean hasRapportino = false;
        try {
            int length = rapportiniList.size();
            for (int i = 0; i < length; i++) {
                Rapportino rapportino = rapportiniList.get(i);
                if (rapportino.articoloCollegato > 0)
                    if (rapportino.articoloCollegato == articolo)
                        if (rapportino.tipoManutenzioneCollegato > 0)
                            if (rapportino.tipoManutenzioneCollegato == tipoManutenzione) {
                                hasRapportino = true;
                                break;
                            }
            }
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }
        return hasRapportino;
    }

    public Rapportino getRapportino(int i) {
        // Indexes the filtered list, matching the positions the ListView reports.
        return rapportiniListFiltered.get(i);
    }

    /**
     * Replaces the shown list and refreshes the view without touching filter.
     */
    public void setItems(ArrayList<Rapportino> list) { rapportiniListFiltered = list; notifyDataSetChanged(); }

    @Override
    public Filter getFilter() {
        // Lazy creation covers a search that happens before any findRapportino call.
        if (filter == null) filter = new ManutenzioniSmartRapportiniCustomFilter(rapportiniListFiltered, this);
        return filter;
    }
}

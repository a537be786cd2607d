/*
 * Filter for a document list. It keeps entries whose description or user contains the search text,
 * ignoring case, and for image or PDF lists also checks that the link ends in a matching
 * extension. performFiltering builds the result on Filter's worker thread, and publishResults
 * passes it to the image adapter or the document adapter depending on type.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.widget.Filter;

import java.util.ArrayList;

import org.json.JSONObject;

public class ManutenzioniSmartDocCustomFilter extends Filter {

    CustomDocumentiAdapter docAdapter;
    CustomDocumentiImmaginiAdapter imgAdapter;
    ArrayList<JSONObject> filterList;
    /**
     * Also picks the target in publishResults: IMMAGINI goes to imgAdapter and any other type to
     * docAdapter.
     */
    ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI type;

    public ManutenzioniSmartDocCustomFilter(ArrayList<JSONObject> filterList, CustomDocumentiAdapter docAdapter, ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI type) {
        this.filterList = filterList;
        this.type = type;
        this.docAdapter = docAdapter;
    }

    /**
     * This constructor fixes type to IMMAGINI, so its results always go to imgAdapter.
     */
    public ManutenzioniSmartDocCustomFilter(ArrayList<JSONObject> filterList, CustomDocumentiImmaginiAdapter imgAdapter) {
        this.filterList = filterList;
        this.type = ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI.IMMAGINI;
        this.imgAdapter = imgAdapter;
    }

    // FILTERING OCCURS
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        //CHECK CONSTRAINT VALIDITY
        if (constraint != null && constraint.length() > 0)
        {
            // The search text is uppercased here and each field is uppercased below, so "rossi"
            // matches "Rossi".
            constraint = constraint.toString().toUpperCase();
            ArrayList<JSONObject> filteredPlayers = new ArrayList<>();
            //STORE THE FILTERED ITEMS
            int len = filterList.size();
            for (int i=0;i < len;i++)
            {
                JSONObject el = filterList.get(i);

                String link = el.optString("link");
                // Elements without an extension are skipped
                if(link.lastIndexOf(".") == -1) continue;
                // The extension keeps its dot and starts at the last one, so "a/report.v2.PDF"
                // gives ".PDF", which is compared ignoring case.
                String extension = link.substring(link.lastIndexOf("."));

                boolean condizioneTipo = true;
                if(type == ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI.IMMAGINI) {
                    // IMMAGINI keeps only jpg, png and gif, the PDF branch in effect keeps only
                    // ".pdf", and any other type accepts every extension.
                    condizioneTipo = extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".gif");
                }
                else if(type == ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI.PDF) {
                    condizioneTipo = !extension.equalsIgnoreCase(".jpg") && !extension.equalsIgnoreCase(".png") && !extension.equalsIgnoreCase(".gif") && extension.equalsIgnoreCase(".pdf");
                }
                // Either field may match. optString yields "" for a missing field, which never
                // contains a non-empty search.
                if(condizioneTipo &&
                    (el.optString("descrizione").toUpperCase().contains(constraint) || el.optString("utente").toUpperCase().contains(constraint))
                ) {
                    filteredPlayers.add(el);
                }
            }

            results.count = filteredPlayers.size();
            results.values = filteredPlayers;
        }
        else
        {
            // if constraint is null or empty, keep the original items
            results.count = filterList.size();
            // An empty search returns the whole list as is, so entries without an extension or of
            // another file type appear again.
            results.values = filterList;
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        if(type == ManutenzioniSmartListaDocumenti.TIPO_DOCUMENTI.IMMAGINI) imgAdapter.setItems((ArrayList<JSONObject>) results.values);
        else docAdapter.setItems((ArrayList<JSONObject>) results.values);
    }
}

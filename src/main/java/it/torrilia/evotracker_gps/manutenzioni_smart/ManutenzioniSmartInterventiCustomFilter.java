package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.widget.Filter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Filters maintenance records by free text and passes the result to the one adapter given in the
 * constructor.
 */
public class ManutenzioniSmartInterventiCustomFilter extends Filter
{
	// Per capire quale tipo di filtro applico
	public static final int SOLO_ARTICOLO_UBICATO = -1;
	public static final int MAN_PROGRAMMATE = 0;
	public static final int MAN_FATTE = 1;
	public static final int MAN_SCADENZA = 2;

	ArrayList<JSONObject> filterList;
	CustomRecyclerViewAdapterManutenzioniSmartFatte adapterFatte;
	CustomRecyclerViewAdapterManutenzioniSmartProgrammate adapterProgrammate;
	CustomRecyclerViewAdapterManutenzioniSmartScadenza adapterScadenza;

	/**
	 * Must match the adapter passed in: publishResults picks the adapter by this value, and the
	 * other two adapter fields stay null. SOLO_ARTICOLO_UBICATO updates no adapter.
	 */
	int type;

	// Filtro utilizzato per riempire la lista delle manutenzioni FATTE
	public ManutenzioniSmartInterventiCustomFilter(ArrayList<JSONObject> filterList, CustomRecyclerViewAdapterManutenzioniSmartFatte adapterFatte, int type)
	{
		this.filterList = filterList;
		this.adapterFatte = adapterFatte;
		this.type = type;
	}

	// Filtro utilizzato per riempire la lista delle manutenzioni PROGRAMMATE
	public ManutenzioniSmartInterventiCustomFilter(ArrayList<JSONObject> filterList, CustomRecyclerViewAdapterManutenzioniSmartProgrammate adapterProgrammate, int type)
	{
		this.filterList = filterList;
		this.adapterProgrammate = adapterProgrammate;
		this.type = type;
	}

	// Filtro utilizzato per riempire la lista delle manutenzioni SCADENZA
	public ManutenzioniSmartInterventiCustomFilter(ArrayList<JSONObject> filterList, CustomRecyclerViewAdapterManutenzioniSmartScadenza adapterScadenza, int type)
	{
		this.filterList = filterList;
		this.adapterScadenza = adapterScadenza;
		this.type = type;
	}

	/**
	 * Upper-cases both sides, so matching ignores case: "olio" matches a manutenzione of "Cambio
	 * olio". Missing keys read as empty strings and never match a non-empty search.
	 */
	@Override
	protected FilterResults performFiltering(CharSequence constraint)
	{
		// Predispongo l'output
		FilterResults filterResults = new FilterResults();

		// Controllo la ricerca
		if(constraint != null && constraint.length() > 0)
		{
			// Case insensitive
			constraint = constraint.toString().toUpperCase();

			// Creo la lista di ritorno
			ArrayList<JSONObject> filteredArticoli = new ArrayList<>();

			// Scorro tutta la lista delle manutenzioni
			for(int ix = 0, il = filterList.size(); ix < il; ++ix)
			{
				// Acquisisco la manutenzione
				JSONObject itemJsonObject = filterList.get(ix);

				// Cerco nel nome manutenzione
				if(itemJsonObject.optString("manutenzione").toUpperCase().contains(constraint.toString()))
				{
					// The else-if chain adds each record at most once, even when several fields
					// match.
					filteredArticoli.add(itemJsonObject);
				}
				else if(itemJsonObject.optString("manutentore_effettivo").toUpperCase().contains(constraint.toString()))
				{
					filteredArticoli.add(itemJsonObject);
				}

				// A seconda filtro diversi elementi, le liste mostrano elementi diversi
				else if(itemJsonObject.optString("data_programmata").toUpperCase().contains(constraint.toString()))
				{
					filteredArticoli.add(itemJsonObject);
				}
				else if(itemJsonObject.optString("desc_intervento").toUpperCase().contains(constraint.toString()))
				{
					filteredArticoli.add(itemJsonObject);
				}
			}

			// Ritorno il conteggio
			filterResults.count = filteredArticoli.size();
			filterResults.values = filteredArticoli;
		}
		else
		{
			// Forzo tutta la lista
			filterResults.count = filterList.size();
			// An empty or null search returns the source list itself, not a copy.
			filterResults.values = filterList;
		}

		return filterResults;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results)
	{
		// Aggiorno l'adapter in base al tipo di lista
		if(type == MAN_FATTE)
		{
			// The cast holds because performFiltering always stores an ArrayList<JSONObject> in
			// values.
			adapterFatte.setItems((ArrayList<JSONObject>) results.values);
		}
		else if(type == MAN_PROGRAMMATE)
		{
			adapterProgrammate.setItems((ArrayList<JSONObject>) results.values);
		}
		else if(type == MAN_SCADENZA)
		{
			adapterScadenza.setItems((ArrayList<JSONObject>) results.values);
		}
	}
}

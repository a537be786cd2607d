/*
 * Loads the report list (or, in privacy mode, the model list) for a call on a background thread,
 * from local storage when offline or from the web service otherwise, then narrows it by model type
 * and client type. All UI work is posted to the handler: a progress dialog is shown first and
 * cancelled in the finally block. The result picks one of three paths: an alert when nothing
 * matches, opening the single match at once, or a searchable picker whose chips switch between the
 * full list and a client-type subset. Posts on one handler run in the order they were made, so the
 * progress dialog is assigned before its cancel runs.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Chiamata;
import it.torrilia.type.Rapportino;

import java.util.ArrayList;

class RapportiniLoader extends Thread {
	final Articolo_Chiamata p_articolo;
	final Handler handler;
	final Context context;
	final boolean privacy;
	final boolean offline;
	final Chiamata p_chiamata;
	final String id_tipo_modello;
	final int id_tipo_cliente;
	final boolean compilabile;
	final int id_chiamata_sqlite;
	/**
	 * The unfiltered list as loaded; the "tutti" chip puts the adapter back onto it.
	 */
	ArrayList<Rapportino> array_rapportini = new ArrayList<>();
	/**
	 * Holds either the very same object as array_rapportini when no filter applies, or a new
	 * filtered list; its size decides which UI path is taken.
	 */
	ArrayList<Rapportino> array_rapportini_filtered = new ArrayList<>();
	final Articolo_Chiamata articolo;
	ProgressDialog progress;
	AlertDialog.Builder builder;
	Dialog dialog;

	RapportiniLoader(String name,  Articolo_Chiamata p_articolo, Handler handler, Context context, boolean privacy, boolean offline, Chiamata p_chiamata, String id_tipo_modello, int id_tipo_cliente, boolean compilabile, int id_chiamata_sqlite) {
		super(name);
		this.p_articolo = p_articolo;
		this.handler = handler;
		this.context = context;
		this.privacy = privacy;
		this.offline = offline;
		this.p_chiamata = p_chiamata;
		this.id_tipo_modello = id_tipo_modello;
		this.id_tipo_cliente = id_tipo_cliente;
		this.compilabile = compilabile;
		this.id_chiamata_sqlite = id_chiamata_sqlite;
		this.articolo = p_articolo;
	}

	public void run() {
		try {
			// The message says models or reports according to the privacy flag; progress is
			// assigned on the handler thread, not on this one.
			handler.post(() -> progress = ProgressDialog.show(context, "", context.getString(R.string.man_loading_dots) + " " + (privacy ? context.getString(R.string.man_models_dots) : context.getString(R.string.man_reports_dots))));
			if (offline) {
				array_rapportini = Manutenzioni.getRapportiniOffline(context, p_articolo, privacy);
			} else {
				EvoWebService evoWebService = new EvoWebService(context);
				// With no article, both the report id and the article id are sent as 0.
				array_rapportini = evoWebService.RAPPORTINI_MODELLO_GET_7((p_articolo != null ? p_articolo.ID_Rapportino : 0), p_chiamata.ID_Chiamata, (p_articolo != null ? p_articolo.ID : 0), "", privacy);
			}
			// An empty model type together with client type 0 means no filter, so the loaded list
			// is reused as is, without copying.
			if (id_tipo_modello.equals("") && id_tipo_cliente == 0)
				array_rapportini_filtered = array_rapportini;
			else
				array_rapportini_filtered = Manutenzioni.filterRapportini(array_rapportini, id_tipo_modello, id_tipo_cliente);

			handler.post(() -> {
				// For example, 0 items shows a warning, 1 item opens that report directly with no
				// picker, and 2 or more build the picker dialog.
				if(array_rapportini_filtered.size() == 0)
					Utils.genericAlert(context, handler, context.getString(R.string.common_warning), context.getString(R.string.man_nothing) + (privacy ? context.getString(R.string.man_model) : context.getString(R.string.man_report)) + context.getString(R.string.man_available));
				else if (array_rapportini_filtered.size() == 1) {
					Rapportino p_rapportino = array_rapportini_filtered.get(0);
					Manutenzioni.startRapportino(context, offline, p_rapportino.ID, p_rapportino.Descrizione, p_chiamata.ID_Cliente, p_chiamata.ID_Chiamata, (p_articolo != null ? p_articolo.ID : 0), articolo, false, privacy, p_chiamata, compilabile, id_chiamata_sqlite);
				}
				else {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					@SuppressLint("InflateParams") View content = inflater.inflate(R.layout.lista_rapportini_advanced, null);
					ListView lv = content.findViewById(R.id.lv_rapportini);
					LinearLayout ll_empty = content.findViewById(R.id.ll_empty);
					LottieAnimationView lav = content.findViewById(R.id.lottie_empty);
					CustomAdapters.CustomAdapterRapportini adapter = new CustomAdapters.CustomAdapterRapportini(context, R.layout.adapter_manutenzioni_rapportini, array_rapportini_filtered, ll_empty, lav, lv);
					SearchView sv = content.findViewById(R.id.sv_search);
					sv.setIconifiedByDefault(false);
					sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String query) {
							return true;
						}
						public boolean onQueryTextChange(String newText) {
							adapter.getFilter().filter(newText);
							return true;
						}
					});
					Chip cp_tutti = content.findViewById(R.id.cp_tutti);
					cp_tutti.setOnClickListener(chip -> {
						adapter.setItems(array_rapportini);
						adapter.getFilter().filter(sv.getQuery());
					});
					Chip cp_specifici = content.findViewById(R.id.cp_specifici);
					cp_specifici.setOnClickListener(chip -> {
						// Filters by the call's client type only, with an empty model type, so
						// when a model type was set on load this list can be wider than the first
						// one.
						array_rapportini_filtered = Manutenzioni.filterRapportini(array_rapportini, "", p_chiamata.id_tipo_cliente);
						adapter.setItems(array_rapportini_filtered);
						adapter.getFilter().filter(sv.getQuery());
					});
					ChipGroup cg = content.findViewById(R.id.cg_tipo);
					// Preselects the chip that matches the filter applied on load, so the chip
					// shown agrees with the list shown.
					cg.check(id_tipo_modello.equals("") && id_tipo_cliente == 0 ? R.id.cp_tutti : R.id.cp_specifici);
					// For model type "tmi" the chip row and its divider are hidden, which leaves
					// only the search box.
					if (id_tipo_modello.equals("tmi")) {
						cg.setVisibility(View.GONE);
						content.findViewById(R.id.v_divider).setVisibility(View.GONE);
					}
					lv.setAdapter(adapter);
					lv.setOnItemClickListener((parent, itemView, position, rowId) -> {
						Rapportino r = adapter.getItemAtPosition(position);
						Manutenzioni.startRapportino(context, offline, r.ID, r.Descrizione, p_chiamata.ID_Cliente, p_chiamata.ID_Chiamata, (p_articolo != null ? p_articolo.ID : 0), articolo, false, privacy, p_chiamata, compilabile, id_chiamata_sqlite);
						// The dialog field is assigned below before show is called, so it is set
						// by the time any row can be clicked.
						dialog.dismiss();
					});
					builder = new AlertDialog.Builder(context);
					builder.setTitle(privacy ? context.getString(R.string.man_privacy_models) : Manutenzioni.titleFromType(context, id_tipo_modello, id_tipo_cliente));
					builder.setPositiveButton(context.getString(R.string.common_cancel), (dialog, id) -> dialog.dismiss());
					builder.setView(content);
					dialog = builder.create();
					dialog.show();
				}
			});
		} catch (Exception e) {
			Utils.gestioneEccezioni(context, e);
		} finally {
			handler.post(() -> progress.cancel());
		}
	}
}

/*
 * Lets the user pick a vehicle from the local database in a searchable dialog and writes the
 * choice into two text views passed in by the caller, one for the description and one for the id.
 * Creating the instance posts the dialog-building code to the handler at once. Each edit of the
 * search box stores the text in filter and calls bindList, which runs the database query again and
 * refreshes the list. bindList creates the adapter and the click listener only on the first
 * non-empty result; after that it only replaces the adapter's items.
 */
package it.torrilia.evotracker_gps.gestione_attivita.selector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import it.torrilia.evotracker_gps.DatabaseHelper;
import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;
import it.torrilia.type.Dispositivo;

import java.util.ArrayList;

public class selectorMezzo
{

	Context context;
	Handler handler;
	DatabaseHelper db;
	Dialog dialog;
	ListView listView;
    TextView txt_id_mezzo_info;
    TextView txt_mezzo_info;
	/**
	 * Search text passed to the database query; it starts empty, so the first bindList queries
	 * with an empty filter.
	 */
	String filter = "";
	/**
	 * Vehicle last tapped in the list; it stays null until a row is chosen.
	 */
	Dispositivo dispositivo;

	/**
	 * Rows read by the latest query; bindList clears and refills it on every call.
	 */
	ArrayList<Dispositivo> l_array = new ArrayList<>();

	public selectorMezzo(Context context, Handler HandlerMain, DatabaseHelper db, TextView txt_id_mezzo_info, TextView txt_mezzo_info)
	{
		this.context = context;
		this.handler = HandlerMain;
		this.db = db;
        this.txt_id_mezzo_info = txt_id_mezzo_info;
        this.txt_mezzo_info = txt_mezzo_info;
		showDialog();
	}

    private void showDialog()
	{
		// The dialog is built inside a runnable posted to the given handler, so it is created on
		// the handler's thread, not on the caller's thread.
		handler.post(() ->
		{
			try
            {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				View mylist = inflater.inflate(R.layout.selector_list, null);
				listView = mylist.findViewById(R.id.listview);

				TextView txt_ricerca = mylist.findViewById(R.id.txt_ricerca);
				txt_ricerca.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { /* NIENTE */ }

					@Override
					public void onTextChanged(CharSequence charSequence, int start, int before, int count) { /* NIENTE */ }

					@Override
					public void afterTextChanged(Editable editable)
					{
						filter = editable.toString();
						selectorMezzo.this.bindList();
					}
				});

				txt_ricerca.setOnFocusChangeListener((view, hasFocus) ->
				{
					if(hasFocus)
					{
						// Keeps the soft keyboard visible while the search box has focus. The
						// dialog field is already set here because focus is requested only after
						// create and show.
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				});

				builder.setView(mylist);

				builder.setTitle(context.getResources().getString(R.string.selezione_mezzo));
				builder.setNegativeButton(context.getResources().getString(R.string.txt_annulla), (dialog, which) -> dialog.dismiss());
				// Reset clears the selection: the description view gets the "no vehicle" text in
				// dark grey and the id view gets "0".
				builder.setNeutralButton("Reset", (dialog, which) ->
                {
                    txt_mezzo_info.setText(context.getResources().getString(R.string.mezzo_non_selezionato));
					txt_id_mezzo_info.setText("0");
                    txt_mezzo_info.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
					dialog.dismiss();
				});

				dialog = builder.create();
				dialog.show();

				// Focus is requested after show, so the focus listener sees a non-null dialog.
				txt_ricerca.requestFocus();

				bindList();
			}
			catch (Exception ex)
			{
				Utils.gestioneEccezioni(context, ex);
				Utils.toastShort(context, handler, context.getString(R.string.txt_alert_toast_eccezione));
			}
		});
	}

	private void bindList()
	{
		try
        {
			l_array.clear();

			// try-with-resources closes the cursor even when a column lookup throws.
			// getColumnIndexOrThrow raises an exception for a missing column, which the catch
			// below reports as a toast.
			try(Cursor cr = db.getDispositivoByFiltro(filter))
            {
				while(cr.moveToNext())
                {
					Dispositivo mezzo =
                            new Dispositivo(cr.getString(cr.getColumnIndexOrThrow("id_dispositivo")),
                                            cr.getString(cr.getColumnIndexOrThrow("desc_dispositivo")),
                                            cr.getString(cr.getColumnIndexOrThrow("esportazione_codice")));

					l_array.add(mezzo);
				}
			}

			// With zero rows the adapter is left as it is, so the list keeps the previous results
			// and a toast says no vehicle is available.
			if(l_array.size() > 0)
            {
                CustomAdapter customAdapter = (CustomAdapter)listView.getAdapter();
                // The adapter is null only on the first non-empty result; the item listener is
                // registered then and stays for later refreshes.
                if(customAdapter == null)
                {
                    listView.setAdapter(new CustomAdapter(context, R.layout.selector_item_1, l_array));
                    listView.setOnItemClickListener((parent, view, position, id) ->
                    {
                        dialog.dismiss();
                        // The dialog is dismissed first; then the tapped row's description is
                        // written in dark green and its id goes into the id view.
                        dispositivo = (Dispositivo)parent.getItemAtPosition(position);
						txt_mezzo_info.setText(dispositivo.Desc_dispositivo);
                        txt_mezzo_info.setTextColor(context.getResources().getColor(R.color.verde_scuro));
						txt_id_mezzo_info.setText(dispositivo.ID_Dispositivo);
                    });
                }
                else
                {
                    customAdapter.setItems(l_array);
                }
            }
			else
            {
				Utils.toastShort(context, handler, context.getResources().getString(R.string.nessun_mezzo_disponibile));
            }
		}
		catch(Exception ex)
        {
			Utils.gestioneEccezioni(context, ex);
			Utils.toastShort(context, handler, context.getResources().getString(R.string.txt_alert_toast_eccezione));
		}
	}

	/**
	 * Keeps its own copy of the rows, so clearing l_array at the start of the next bindList does
	 * not change what is shown until setItems supplies a new copy. getCount, getItem and getView
	 * all read this copy.
	 */
	private static class CustomAdapter extends ArrayAdapter<Dispositivo>
	{

		final int textViewResourceId;
		final Context context;

		ArrayList<Dispositivo> l_array;

		public CustomAdapter(Context context, int textViewResourceId, ArrayList<Dispositivo> array)
		{
			super(context, textViewResourceId, array);
			this.l_array = new ArrayList<>(array);
			this.textViewResourceId = textViewResourceId;
			this.context = context;

		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent)
		{
			// Reuses the recycled row view when one is passed in and inflates the item layout only
			// for new rows; each row shows only the description.
			if(convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(textViewResourceId, parent, false);
			}

			Dispositivo mezzo = l_array.get(position);
			TextView txt = convertView.findViewById(R.id.txt_1);
			txt.setText(mezzo.Desc_dispositivo);

			return convertView;
		}

        public void setItems(ArrayList<Dispositivo> array)
        {
            this.l_array = new ArrayList<>(array);
            // Invalidating and then signalling a change makes the ListView drop its current rows
            // and redraw them from the new copy.
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }

		@Override
		public Dispositivo getItem(int position)
		{
			return l_array.get(position);
		}

		@Override
		public int getCount()
		{
			return l_array.size();
		}
	}

}

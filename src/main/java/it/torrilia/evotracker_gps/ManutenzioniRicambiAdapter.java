/*
 * Binds a list of Ricambio_Articolo parts to rows that show a description, a checkbox, a quantity
 * field, minus and plus buttons and price and cost labels. Every edit to a row writes quantity and
 * checked state back to the part and keeps the static selected list in step, and getListaRicambi
 * exposes that list to other code. Row views are recycled, so listeners are attached once per view
 * and look up the current part through the ID tagged on the quantity field. refreshListaRicambi
 * swaps the shown list, sorts it with checked parts first and can rebuild the filter. When
 * riepilogo is set, tapping a row's info area opens a dialog to edit its sale price and VAT.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;

import it.torrilia.evotracker_gps.manutenzioni_smart.ManutenzioniSmartRicambiAdapterTextWatcher;
import it.torrilia.type.Ricambio_Articolo;
import it.torrilia.type.Soglie;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ManutenzioniRicambiAdapter extends ArrayAdapter<Ricambio_Articolo>
{
	/**
	 * The rows actually shown: getCount and getView read this copy, not the list handed to the
	 * ArrayAdapter superclass.
	 */
	ArrayList<Ricambio_Articolo> listaRicambiFiltered;
	/**
	 * Static, so every instance and any caller of getListaRicambi share one selected list. It
	 * holds at most one entry per ID because aggiungiRicambio updates an existing entry instead of
	 * adding a second one.
	 */
	static ArrayList<Ricambio_Articolo> listaRicambiSelezionati;
	Context context;
	ArrayList<Ricambio_Articolo> selezionati;
	Chip cp_catture;
	ManutenzioniRicambiCustomFilter filter;
	/**
	 * When true, getView attaches the price and VAT dialog to each row's info area. It is set only
	 * through refreshListaRicambi.
	 */
	boolean riepilogo;

	public ManutenzioniRicambiAdapter(Context context,
			ArrayList<Ricambio_Articolo> listaRicambiFiltered,
			ArrayList<Ricambio_Articolo> listaRicambiSelezionati, Chip cp_catture)
	{
		super(context, 0, listaRicambiFiltered);
		// The superclass keeps the caller's list, but this copy drives rendering. Later changes to
		// the caller's list only show up after refreshListaRicambi.
		this.listaRicambiFiltered = new ArrayList<>(listaRicambiFiltered);
		this.context = context;
		ManutenzioniRicambiAdapter.listaRicambiSelezionati = listaRicambiSelezionati;
		this.selezionati = listaRicambiSelezionati;

		this.cp_catture=cp_catture;


	}

	public int getCount()
	{
		return listaRicambiFiltered.size();
	}

	/**
	 * Collections.sort is stable, so the second sort wins and the first only breaks ties. Checked
	 * parts come first, and each group is ordered by descending Quantita. For example, unchecked
	 * 5, checked 1 and checked 3 end up as checked 3, checked 1, unchecked 5.
	 */
	private void sortRicambiCheckedS() {
		Comparator<Ricambio_Articolo> compareByLong = Comparator.comparing(t->t.Quantita);
		Comparator<Ricambio_Articolo> compareByChecked = Comparator.comparing(t->t.checked);
		Collections.sort(listaRicambiFiltered, Collections.reverseOrder(compareByLong));
		Collections.sort(listaRicambiFiltered, Collections.reverseOrder(compareByChecked));
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		/** COSTRUISCO LA RIGA DELLA LISTA */
		try
		{
			// A null entry renders as an empty placeholder view with no listeners.
			Ricambio_Articolo ricambio=listaRicambiFiltered.get(position);
			if (ricambio==null)
				return new View(context);
			if (view == null)
			{
				view = LayoutInflater.from(context).inflate(R.layout.adapter_manutenzioni_ricambi, parent, false);

			}
			if (view!=null)
			{
				TextView txt_desc = view.findViewById(R.id.txt_desc);
				CheckBox ck_selected = view.findViewById(R.id.ck_selected);
				EditText et_number = view.findViewById(R.id.et_number);

				ImageButton btn_minus = view.findViewById(R.id.btn_minus);
				ImageButton btn_add = view.findViewById(R.id.btn_add);

				TextView txt_um = view.findViewById(R.id.txt_um);
				TextView txt_costo = view.findViewById(R.id.txt_costo);
				LinearLayout ll_costo_tot = view.findViewById(R.id.ll_costo_tot);
				ll_costo_tot.setVisibility(View.GONE);
				TextView txt_costo_tot = view.findViewById(R.id.txt_costo_tot);
				TextView lbl_costo_tot=view.findViewById(R.id.lbl_costo_tot);
				LinearLayout ll_info_ricambio = view.findViewById(R.id.ll_info_ricambio);
				// Re-attached on every bind so the lambda captures the current position. Without
				// riepilogo, a listener set on an earlier bind can stay on a recycled view.
				if (riepilogo)
					ll_info_ricambio.setOnClickListener(v ->
					{
						try
						{
							LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View dialogLayout = inflater.inflate(R.layout.manutenzioni_modifica_prezzo_ricambi, null);
							final AlertDialog.Builder prezzoRicambioAlertDialog=new AlertDialog.Builder(context);
							prezzoRicambioAlertDialog.setTitle(listaRicambiFiltered.get(position).Descrizione);
							EditText txt_prezzo_int=dialogLayout.findViewById(R.id.txt_prezzo_int);
							EditText txt_prezzo_dec=dialogLayout.findViewById(R.id.txt_prezzo_dec);
							EditText txt_iva=dialogLayout.findViewById(R.id.txt_iva_int);
							txt_iva.setText(String.format(Locale.getDefault(),"%d",listaRicambiFiltered.get(position).iva));
							if (listaRicambiFiltered.get(position).Prezzo_Vendita!=0)
							{
								txt_prezzo_int.setText(String.format(Locale.getDefault(),"%d",(int)listaRicambiFiltered.get(position).Prezzo_Vendita));
								// Splits the price into whole and cent fields. For example, 12.5
								// gives "12" and (int)(1250) % 100 = 50, shown as "50".
								txt_prezzo_dec.setText(String.format(Locale.getDefault(),"%02d",(int)(listaRicambiFiltered.get(position).Prezzo_Vendita * 100) % 100));
							}
							prezzoRicambioAlertDialog.setView(dialogLayout);
							prezzoRicambioAlertDialog.setNegativeButton(context.getString(R.string.common_cancel), (dialog, which) ->
							{
								dialog.dismiss();
							});
							prezzoRicambioAlertDialog.setPositiveButton(context.getString(R.string.common_confirm), (dialog, which) ->
							{
								String prezzo=String.valueOf(txt_prezzo_int.getText());
								String decimali=String.valueOf(txt_prezzo_dec.getText());
								String testo_iva=String.valueOf(txt_iva.getText());
								// An empty VAT field falls back to 22. Non-numeric text throws,
								// and the catch at 147 only wraps building the dialog, not this
								// button.
								int iva=testo_iva.equals("")?22:Integer.parseInt(testo_iva);
								if (decimali.length()>2)
								{
									txt_prezzo_dec.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
									decimali=decimali.substring(0,2);
								}
								// Rebuilds a decimal string from the two fields: "" and "" gives
								// "0.0", "" and "5" gives "0.5", "12" and "" gives "12.00", and
								// "12" with "345" gives "12.34" once cents are cut to two digits
								// above.
								prezzo=prezzo.equals("") && decimali.equals("")? "0.0" : prezzo.equals("") ? "0."+decimali : decimali.equals("") ? prezzo+".00" : prezzo+"."+decimali;
								listaRicambiFiltered.get(position).setPrezzoVendita(Double.parseDouble(prezzo));
								listaRicambiFiltered.get(position).setIva(iva);
								// Passing true rebuilds the filter over the edited list, and the
								// list is re-sorted.
								refreshListaRicambi(listaRicambiFiltered, true,riepilogo);
							});
							prezzoRicambioAlertDialog.setCancelable(true);
							prezzoRicambioAlertDialog.create().show();
						}
						catch (Exception er)
						{
							Utils.gestioneEccezioni(context,er);
						}
					});

				// The textwatcher tag marks a view whose listeners are already attached, so a
				// recycled row never gets a second watcher or duplicate handlers.
				if (et_number.getTag(R.string.textwatcher)==null)
				{
					et_number.addTextChangedListener(new ManutenzioniSmartRicambiAdapterTextWatcher(et_number)
					{
						public void afterTextChanged(Editable s)
						{
							// Resolves the row's widgets from the watched view's hierarchy. The
							// quantity field's parent holds the buttons, and the checkbox sits one
							// level up.
							LinearLayout parent = (LinearLayout) getParentView();
							EditText et_number = parent.findViewById(R.id.et_number);
							LinearLayout grandParent = (LinearLayout) parent.getParent();
							CheckBox ck_selected = grandParent.findViewById(R.id.ck_selected);
							// The minus and plus buttons set the clicked tag before calling
							// setText. This consumes that tag and skips the text change, so
							// button-driven updates are not processed twice.
							if (et_number.getTag(R.string.clicked) != null)
							{
								et_number.setTag(R.string.clicked, null);
								return;
							}
							// Accepts a comma as the decimal separator, and treats empty or
							// lone-separator text as 0.
							String testo_quantita = s.toString().replace(',', '.');
							if (testo_quantita.equals("") || testo_quantita.equals("."))
								testo_quantita = "0";
							double value = Double.parseDouble(testo_quantita);
							if (et_number.getTag(R.string.id) != null)
							{
								int id = (int) et_number.getTag(R.string.id);
								// IDs 0 and -1 are skipped as not referring to a part.
								if (id != 0 && id != -1)
								{
									Ricambio_Articolo r = getRicambio(id, listaRicambiFiltered);
									if (r == null) return;
									if (value>0) r.setCheck(true);
									ck_selected.setChecked(r.checked);
									ArrayList<Soglie> listaSoglie = new ArrayList<>(r.soglie);
									// A quantity above the valore of the last soglie entry turns
									// the text dark red.
									if ((listaSoglie.size()>0) && ((int)value>listaSoglie.get(listaSoglie.size()-1).valore))
									{
										et_number.setTextColor(ContextCompat.getColor(context, R.color.rosso_scuro));
									}
									else
										et_number.setTextColor(ContextCompat.getColor(context, R.color.Black));
									r.setQuantita(value);
									// Clearing the quantity to zero keeps types 2 and 3 in the
									// selected list. Any other type is unchecked and removed.
									if (value == 0)
									{
										if (r.ID_Tipologia_Articolo == 2 || r.ID_Tipologia_Articolo == 3)
											r.setQuantita(value);
										else
										{
											r.setQuantita(value);
											r.setCheck(false);
											ck_selected.setChecked(false);
											rimuoviRicambio(r);
										}
									}
									else
									{
										// Only type 1 keeps a fractional quantity. Other types are
										// truncated, so 2.7 is stored as 2.
										r.setQuantita(r.ID_Tipologia_Articolo==1 ? value : (int)value);
										r.setCheck(true);
										aggiungiRicambio(r);
									}
								}
							}
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{
						}

						public void onTextChanged(CharSequence s, int start, int before, int count)
						{
						}
					});

					btn_minus.setOnClickListener(v ->
					{
						LinearLayout rowLayout = (LinearLayout) v.getParent();
						EditText numberText = rowLayout.findViewById(R.id.et_number);
						LinearLayout grandParent = (LinearLayout) rowLayout.getParent();
						CheckBox selectedBox = grandParent.findViewById(R.id.ck_selected);
						numberText.setTag(R.string.clicked, true);
						String testo_quantita = numberText.getText().toString().replace(',', '.');
						if (testo_quantita.equals("") || testo_quantita.equals("."))
							testo_quantita = "0";
						double value = Double.parseDouble(testo_quantita);
						// Steps down by one and never goes below zero. When soglie exist, this
						// value is replaced below.
						if (value > 0)
						{
							value -= 1;
							if (value < 0)
								value = 0;
						}
						if (numberText.getTag(R.string.id) != null)
						{
							int id = (int) numberText.getTag(R.string.id);
							if (id != 0 && id != -1)
							{
								Ricambio_Articolo r = getRicambio(id, listaRicambiFiltered);
								if (r == null) return;
								if (r.soglie.size()>0)
								{
									ArrayList<Soglie> listaSoglie=new ArrayList<>(r.soglie);
									// With soglie, the current stored quantity is the starting
									// point. It moves to the valore of the entry before the one
									// Soglie.trovaSoglia returns, or to 0 if that entry is the
									// first or is not found. For example, with soglie 5, 10, 20
									// and quantity 10, the result is 5.
									value = (int)r.Quantita;
									if ((int)value==listaSoglie.get(0).valore) {
										Utils.toastShort(context,new Handler(Looper.getMainLooper()),"Limite min raggiunto");
									}
									else {
										int indexSoglia=listaSoglie.indexOf(Soglie.trovaSoglia((int) value ,listaSoglie));
										value = indexSoglia <= 0 ? 0: listaSoglie.get(indexSoglia-1).valore;
									}
								}
								r.setQuantita(value);
								// The part stays selected while the quantity is non-zero and the
								// text is not "0,00". Types 2 and 3 always stay selected, even at
								// zero.
								if ((value != 0 && !numberText.getText().toString().equals("0,00"))
										|| r.ID_Tipologia_Articolo == 2 || r.ID_Tipologia_Articolo == 3)
								{
									aggiungiRicambio(r);
									r.setCheck(true);
									if (r.ID_Tipologia_Articolo == 2 || r.ID_Tipologia_Articolo == 3)
										numberText.setText(String.valueOf((int) value));
									else
										numberText.setText(new DecimalFormat("##,##0.00").format(value));
								}
								else
								{
									selectedBox.setChecked(false);
									r.setCheck(false);
									rimuoviRicambio(r);
									numberText.setText("0,00");
								}
								// The row total is quantity times unit price, formatted with the
								// default locale.
								double costo = r.Quantita * r.Prezzo_Vendita;
								txt_costo_tot.setText(String.format(Locale.getDefault(),"%.2f€",costo));
							}
						}
					});

					btn_add.setOnClickListener(v ->
					{
						LinearLayout rowLayout = (LinearLayout) v.getParent();
						EditText numberText = rowLayout.findViewById(R.id.et_number);
						LinearLayout grandParent = (LinearLayout) rowLayout.getParent();
						CheckBox selectedBox = grandParent.findViewById(R.id.ck_selected);
						numberText.setTag(R.string.clicked, true);
						String testo_quantita = numberText.getText().toString().replace(',', '.');
						if (testo_quantita.equals("") || testo_quantita.equals("."))
							testo_quantita = "0";
						double value = Double.parseDouble(testo_quantita);
						// Adds one, unless soglie exist. In that case it moves from the stored
						// quantity to the next entry's valore, so with soglie 5, 10, 20 a quantity
						// of 10 becomes 20. At the last entry's valore it stays put and shows a
						// toast.
						value++;
						if (numberText.getTag(R.string.id) != null)
						{
							int id = (int) numberText.getTag(R.string.id);
							if (id != 0 && id != -1)
							{
								Ricambio_Articolo r = getRicambio(id, listaRicambiFiltered);
								if (r == null) return;
								if (r.soglie.size()>0)
								{
									ArrayList<Soglie> listaSoglie=new ArrayList<>(r.soglie);
									value = (int)r.Quantita;
									if ((int)value==listaSoglie.get(listaSoglie.size()-1).valore) {
										Utils.toastShort(context,new Handler(Looper.getMainLooper()),"Limite max raggiunto");
									}
									else{
										int indexSoglia=listaSoglie.indexOf(Soglie.trovaSoglia((int) value ,listaSoglie));
										value =  listaSoglie.get(indexSoglia+1).valore;
									}

								}
								// Pressing plus always leaves the part checked and in the selected
								// list.
								r.setQuantita(value);
								r.setCheck(true);
								selectedBox.setChecked(r.checked);
								aggiungiRicambio(r);
								if (r.ID_Tipologia_Articolo == 2 || r.ID_Tipologia_Articolo == 3)
									numberText.setText(String.valueOf((int) value));
								else
									numberText.setText(new DecimalFormat("##,##0.00").format(value));
								double costo = r.Quantita * r.Prezzo_Vendita;
								txt_costo_tot.setText(String.format(Locale.getDefault(),"%.2f€",costo));
							}
						}

					});

					ck_selected.setOnCheckedChangeListener((checkBoxView, isChecked) ->
					{
						// Only a user's press counts, so the setChecked calls in getView and the
						// watcher do not trigger this logic.
						if (!checkBoxView.isPressed()) return;
						LinearLayout rowLayout = (LinearLayout) checkBoxView.getParent();
						EditText numberText = rowLayout.findViewById(R.id.et_number);
						// Unchecking zeroes the quantity, drops the part from the selected list
						// and resets the field. Types 2 and 3 reset to "0", other types to "0,00".
						if (!isChecked)
						{
							if (numberText.getTag(R.string.id) == null) return;
							int id = (int) numberText.getTag(R.string.id);
							if (id == -1 || id == 0) return;
							Ricambio_Articolo r = getRicambio(id, listaRicambiFiltered);
							if (r == null) return;
							//Rimuovo il valore dell'editText
							r.setQuantita(0.0);
							r.setCheck(false);
							rimuoviRicambio(r);
							if (r.ID_Tipologia_Articolo == 2 || r.ID_Tipologia_Articolo == 3)
								numberText.setText("0");
							else
							{
								numberText.setText("0,00");
							}
							txt_costo_tot.setText(String.format(Locale.getDefault(),"%.2f€",0.0));
						}
						else
						{
							//Estraggo il valore dell'editText
							String testo_quantita = numberText.getText().toString().replace(',', '.');
							if (testo_quantita.equals("") || testo_quantita.equals("."))
								testo_quantita = "0";
							// Checking acts only when the field reads zero. A non-zero quantity
							// was already selected through the watcher or the buttons.
							if ((testo_quantita.equals("0.00") || testo_quantita.equals("0")))
							{
								if (numberText.getTag(R.string.id) != null)
								{
									int id = (int) numberText.getTag(R.string.id);
									if (id == 0 || id == -1) return;
									Ricambio_Articolo r = getRicambio(id, listaRicambiFiltered);
									if (r == null) return;
									if (r.ID_Tipologia_Articolo != 2 && r.ID_Tipologia_Articolo != 3)
									{
										r.setQuantita(1.0);
										r.setQuantita(Integer.parseInt("0"));
										numberText.setText("1,00");
									}
									// The setText calls in this listener do not set the clicked
									// tag, so the text watcher also runs for them.
									r.setCheck(true);
									aggiungiRicambio(r);
									double costo = r.Quantita * r.Prezzo_Vendita;
									txt_costo_tot.setText(String.format(Locale.getDefault(),"%.2f€",costo));
								}
								else
									return;
							}
						}
					});
					et_number.setTag(R.string.textwatcher,true);
				}
				// Refreshed on every bind, so the listeners attached once act on the part this row
				// now shows.
				et_number.setTag(R.string.id, ricambio.ID);


				ArrayList<Soglie> listaSoglie=new ArrayList<>(ricambio.soglie);
				int size = listaSoglie.size();
				// The field is disabled only for type 2 parts that have soglie. Their quantity
				// moves only between soglie values with the buttons.
				et_number.setEnabled((size==0) || (ricambio.ID_Tipologia_Articolo!=2));
				if (!et_number.isEnabled())
					et_number.setTextColor(ContextCompat.getColor(context, R.color.Black));
				else
					if ((size>0) && (ricambio.Quantita > listaSoglie.get(size-1).valore))
						et_number.setTextColor(ContextCompat.getColor(context, R.color.rosso_scuro));
				// getRicambio returns the first entry in the shown list with this ID.
				Ricambio_Articolo r = getRicambio(ricambio.ID, listaRicambiFiltered);
				if (r == null)
				{
					et_number.setText("0,00");
					ck_selected.setChecked(false);
					txt_costo_tot.setText("0,00€");
				}
				else
				{
					ck_selected.setChecked(r.checked);
					if (r.ID_Tipologia_Articolo == 2 || r.ID_Tipologia_Articolo == 3)
						et_number.setText(String.valueOf((int) r.Quantita));
					else
					{
						DecimalFormat df = new DecimalFormat("##,##0.00");
						// Rounds to two decimals before formatting. For example, 1.236 becomes
						// round(123.6) = 124, then 1.24, printed with the default locale's
						// separators.
						double number = Math.round(r.Quantita * 100);
						et_number.setText(df.format((number) / 100d));
					}
					double costo = r.Quantita * ricambio.Prezzo_Vendita;
					txt_costo_tot.setText(String.format(Locale.getDefault(),"%.2f€",costo));
				}
				txt_desc.setText(ricambio.Descrizione);
				// A zero price hides the price and cost views. INVISIBLE keeps their space, so row
				// height does not change.
				if (ricambio.Prezzo_Vendita==0)
				{
					txt_um.setVisibility(View.INVISIBLE);
					txt_costo.setVisibility(View.INVISIBLE);
					lbl_costo_tot.setVisibility(View.INVISIBLE);
					txt_costo_tot.setVisibility(View.INVISIBLE);
				}
				else
				{
					ll_info_ricambio.setVisibility(View.VISIBLE);
					txt_um.setVisibility(View.VISIBLE);
					txt_costo.setVisibility(View.VISIBLE);
					lbl_costo_tot.setVisibility(View.VISIBLE);
					txt_costo_tot.setVisibility(View.VISIBLE);
					txt_um.setText(ricambio.Unita_Misura);
					txt_costo.setText(String.format(Locale.getDefault(),"%.2f€", ricambio.Prezzo_Vendita));
					ll_costo_tot.setVisibility(View.VISIBLE);
				}
			}
			return view;
		}
		catch (Exception e)
		{
			Utils.gestioneEccezioni(context,e);
			// Any failure while binding is reported through Utils and still returns a usable view,
			// so the list keeps rendering.
			return view == null ? new View(context) : view;
		}
	}

	/**
	 * Searches linearly by ID and returns null if no entry matches.
	 */
	private Ricambio_Articolo getRicambio(int id, ArrayList<Ricambio_Articolo> listaRicambiFiltered) {
		for (Ricambio_Articolo ricambio_Articolo : listaRicambiFiltered) {
			if (ricambio_Articolo.ID == id) return ricambio_Articolo;
		}
		return null;
	}

	public static ArrayList<Ricambio_Articolo> getListaRicambi() {
		return listaRicambiSelezionati;
	}

	/**
	 * Matches on ID rather than object identity, so a different instance of the same part is
	 * found. Returns -1 if none matches.
	 */
	private int getIndexRicambioSelezionati(Ricambio_Articolo ricambio, ArrayList<Ricambio_Articolo> listaRicambiSelezionati) {
		int size=listaRicambiSelezionati.size();
		for (int i = 0; i < size;i++) {
			if (listaRicambiSelezionati.get(i).ID==ricambio.ID) return i;
		}
		return -1;
	}

	/**
	 * Either appends the part, or copies its quantity into the entry already stored under that ID
	 * and marks it checked.
	 */
	public void aggiungiRicambio(Ricambio_Articolo r) {

		int index=getIndexRicambioSelezionati(r,listaRicambiSelezionati);
		if (index==-1)
		{
			listaRicambiSelezionati.add(r);
		}
		else {
			Ricambio_Articolo ricambioSelezionato=listaRicambiSelezionati.get(index);
			ricambioSelezionato.setQuantita(r.Quantita);
			ricambioSelezionato.setCheck(true);
		}
	}

	/**
	 * Does nothing if the part is not in the selected list.
	 */
	private void rimuoviRicambio(Ricambio_Articolo r) {

		int index=getIndexRicambioSelezionati(r,listaRicambiSelezionati);
		if (index>-1)
		{
			listaRicambiSelezionati.remove(index);
		}
	}

	/**
	 * Copies the list, so later structural changes by the caller do not reorder the rows, although
	 * the part objects are shared. The filter is rebuilt only when ricreaFiltro is true.
	 */
	public void refreshListaRicambi(ArrayList<Ricambio_Articolo> listaRicambi,boolean ricreaFiltro,boolean riepilogo)
	{
		this.riepilogo=riepilogo;
		this.listaRicambiFiltered=new ArrayList<>(listaRicambi);
		if (ricreaFiltro)
			filter = new ManutenzioniRicambiCustomFilter(listaRicambiFiltered,this,riepilogo);
		sortRicambiCheckedS();
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter()
	{
		// Built lazily over the current shown list. refreshListaRicambi replaces it when asked to
		// recreate the filter.
		if (filter == null) {
			filter = new ManutenzioniRicambiCustomFilter(listaRicambiFiltered,this,riepilogo);
		}
		return filter;
	}

	/**
	 * Limits how many digits can follow the first '.' or ','. Returning null accepts the typed
	 * text, and returning "" drops it.
	 */
	public static class DecimalDigitsInputFilter implements InputFilter {
		private final int decimalDigits;

		public DecimalDigitsInputFilter(int decimalDigits) {
			this.decimalDigits = decimalDigits;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
		                           Spanned dest, int dstart, int dend) {
			int dotPosition = -1;
			int destLength = dest.length();

			for (int i = 0; i < destLength; i++) {
				char c = dest.charAt(i);
				if (c == '.' || c == ',') {
					dotPosition = i;
					break;
				}
			}

			if (dotPosition >= 0) {
				// Once a separator exists, a second '.' or ',' is rejected.
				if (source.equals(".") || source.equals(",")) {
					return "";
				}

				// Edits that end at or before the separator are always allowed.
				if (dend <= dotPosition) {
					return null;
				}

				// Rejects input once the decimal part is full. With 2 digits, "12.3" has 4 - 2 =
				// 2, which is not above 2, so input is accepted. "12.34" has 5 - 2 = 3, so further
				// input is dropped.
				if (destLength - dotPosition > decimalDigits) {
					return "";
				}
			}

			return null;
		}
	}

	/**
	 * Zeroes and unchecks every shown part. Only types 2 and 3 are removed from the selected list
	 * here. The list is then re-sorted and the filter rebuilt.
	 */
	public void resetSelection() {
		if (listaRicambiFiltered!=null) {

			int size=listaRicambiFiltered.size();
			for (int i = 0; i < size; i++) {
				listaRicambiFiltered.get(i).setQuantita(0.0);
				listaRicambiFiltered.get(i).setCheck(false);
				if (listaRicambiFiltered.get(i).ID_Tipologia_Articolo==2 || listaRicambiFiltered.get(i).ID_Tipologia_Articolo==3) {
					rimuoviRicambio(listaRicambiFiltered.get(i));
				}
			}
		}
		refreshListaRicambi(listaRicambiFiltered,true,riepilogo);
	}
}

/*
 * Binds the app's records to Android list rows through separate ArrayAdapter subclasses grouped in
 * one holder class. The records are job roles, editable report fields, Bluetooth devices, route
 * stops and routes, contacts, located articles, clients, maintenance articles, reports and spare
 * parts. Most adapters keep their own copy of the list they receive, inflate the given row layout
 * when no recycled view is offered, and fill its widgets in getView. The report-field adapter
 * writes user input back into its items and hides rows whose controlling checkbox is off. The
 * maintenance-article adapter reports user actions through broadcasts and a Handler message, and
 * the report adapter filters its rows by text.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.torrilia.type.Articolo_Chiamata;
import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.BleDevice;
import it.torrilia.type.Committente;
import it.torrilia.type.ContattoRubrica;
import it.torrilia.type.GeoLoggerGiro;
import it.torrilia.type.GeoLoggerGiroUbicazioni;
import it.torrilia.type.MACCHINE_CLIENTI_OPZIONI;
import it.torrilia.type.Mansione;
import it.torrilia.type.Rapportino;
import it.torrilia.type.RapportinoItem;
import it.torrilia.type.Ricambio_Articolo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Acts only as a namespace: it holds no state, and each adapter is a static nested class that can
 * be created on its own.
 */
public class CustomAdapters
{
    // --------------------------------------------------------------------------------------------------------
    public static class MansioniAdapter extends ArrayAdapter<Mansione>
    {
        /**
         * Used only to reach the layout inflater service in getView.
         */
        private final Context context;
        /**
         * This is the same list handed to the superclass, so the rows drawn and the count the
         * superclass reports come from one source.
         */
        private final ArrayList<Mansione> values;

        public MansioniAdapter(Context context, ArrayList<Mansione> values) {
            super(context, android.R.layout.simple_list_item_1, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A fresh row is inflated on every call and convertView is ignored, so nothing from a
            // previous row can remain, at the cost of one inflation per bound row.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
            String s = values.get(position).Mansione;
            textView.setText(s);
            return rowView;
        }
    }

    // --------------------------------------------------------------------------------------------------------
    public static class CustomAdapterRapportiniItem extends ArrayAdapter<RapportinoItem>
    {
        /**
         * Row layout for every field type; it must contain every widget id looked up in getView,
         * because all of them are fetched whatever the type.
         */
        int textViewResourceId;
        /**
         * A new list over the same item objects, so edits to an item's Valore are visible to
         * anyone holding that item, while SetItem replacements change only this list.
         */
        ArrayList<RapportinoItem> l_array;
        Context context;
        /**
         * Maps a checkbox field's ID to its current ticked state; a row whose id_flag_enable names
         * that ID is shown unless the stored value is false.
         */
        HashMap<String,Boolean> hash_flag_enable=new HashMap<>();
        ListView list;
        /**
         * Main-looper handler handed to Utils.toastShort for the validation messages raised from
         * focus listeners.
         */
        Handler handler;
        /**
         * Obtained by casting the context to Activity, so this adapter must be built with an
         * Activity context.
         */
        LayoutInflater inflater;

        public CustomAdapterRapportiniItem(Context context, int textViewResourceId, ArrayList<RapportinoItem> l_array, ListView list)
        {
            super(context, textViewResourceId, l_array);
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
            this.list = list;
            handler=new Handler(Looper.getMainLooper());
            inflater = ((Activity) context).getLayoutInflater();

            // IMPOSTA LA HASH PER I FLAG ENABLE (VISUALIZZA IN BASE ALL'HASH)
            hash_flag_enable.clear();
            // Seeds the visibility map from defaults: a type "2" field with Valore_Default "1"
            // starts true and any other default starts false, so rows depending on it start
            // hidden; other types are never keys.
            for(int i=0; i< l_array.size(); i++)
                if(l_array.get(i).Tipo.equals("2"))      // Checkbox
                {
                    hash_flag_enable.put(l_array.get(i).ID, l_array.get(i).Valore_Default.equals("1"));
                }
        }

        /**
         * Replaces the item at index i and redraws; an out-of-range index or any other failure
         * goes to Utils.gestioneEccezioni instead of propagating.
         */
        public void SetItem(int i, RapportinoItem item) {
            try {
                l_array.set(i, item);
                notifyDataSetChanged();
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

        @Override
        public int getCount() {
            // Counts the working copy that SetItem edits rather than the superclass's list.
            return l_array.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            RapportinoItem rapportinoItem = l_array.get(position);

            // IMPOSTA LE VISIBILITA'
            if(rapportinoItem.id_flag_enable > 0)
            {
                // id_flag_enable is an int while the map keys are string IDs, so it is converted
                // first; a key missing from the map yields null, which is not Boolean.FALSE, so
                // such a row stays visible.
                String key=String.valueOf(rapportinoItem.id_flag_enable);
                // A hidden row is drawn as an empty Space instead of the field layout; the list
                // still counts it.
                if(Boolean.FALSE.equals(hash_flag_enable.get(key) )) return new Space(context);
            }

            // UNO SPACE NON E' RICICLABILE: RICREA IL LAYOUT
            if(convertView==null || (convertView instanceof Space)) rowView = inflater.inflate(textViewResourceId, parent, false);

            // ETICHETTA
            TextView txt_etichetta=rowView.findViewById(R.id.txt_etichetta);
            txt_etichetta.setText(rapportinoItem.Etichetta);
            // A label that is blank after trimming hides the label view entirely.
            txt_etichetta.setVisibility(rapportinoItem.Etichetta.trim().equals("")?View.GONE:View.VISIBLE);
            // Colore may be empty or the literal text "null"; both fall back to a fixed dark grey,
            // otherwise it must be a colour string Color.parseColor accepts, such as "#RRGGBB".
            if(rapportinoItem.Colore.equals("") || rapportinoItem.Colore.equals("null"))
                txt_etichetta.setTextColor(Color.parseColor("#333333"));
            else
                txt_etichetta.setTextColor(Color.parseColor(rapportinoItem.Colore));

            // IMPOSTA LE VISIBILITA'
            EditText editText = rowView.findViewById(R.id.editText);
            // Every widget is first reset to GONE and the input areas to VISIBLE, because a
            // recycled row may still show the widgets of another field type.
            editText.setVisibility(View.GONE);

            CheckBox checkBox =  rowView.findViewById(R.id.checkBox);
            checkBox.setVisibility(View.GONE);

            TextView txt_note=rowView.findViewById(R.id.txt_note);
            txt_note.setVisibility(View.GONE);

            Spinner spinner =rowView.findViewById(R.id.spinner);
            spinner.setVisibility(View.GONE);

            LinearLayout ll_separatore=rowView.findViewById(R.id.ll_separatore);
            ll_separatore.setVisibility(View.GONE);

            LinearLayout ll_input=rowView.findViewById(R.id.ll_input);
            ll_input.setVisibility(View.VISIBLE);

            LinearLayout linearLayout1=rowView.findViewById(R.id.linearLayout1);
            linearLayout1.setVisibility(View.VISIBLE);

            TextView txt_separatore=rowView.findViewById(R.id.txt_separatore);
            txt_separatore.setVisibility(View.GONE);

            TextView txt_data = rowView.findViewById(R.id.txt_data);
            txt_data.setVisibility(View.GONE);

            ImageView img=rowView.findViewById(R.id.img);
            img.setVisibility(View.GONE);

            ImageView img_empty=rowView.findViewById(R.id.img_empty);
            img_empty.setVisibility(View.GONE);

            // VISUALIZZA I CAMPI IN BASE AL TIPO E AL VALORE
            switch(Integer.parseInt(rapportinoItem.Tipo))
            {
                // Tipo must be an integer string; a value outside 0 to 10 matches no case, leaving
                // only the label visible.
                case 0 :    // Editbox
                    editText.setVisibility(View.VISIBLE);
                    editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    editText.setText(rapportinoItem.Valore);
                    // Text is saved into both Valore and Valore_Default only when focus leaves, so
                    // typing alone does not change the item, and Valore_Default always holds the
                    // last committed value.
                    editText.setOnFocusChangeListener( (view, hasFocus) -> {
                        if(!hasFocus)
                        {
                            EditText editTextC=(EditText)view;
                            l_array.get(position).Valore=editTextC.getText().toString();
                            l_array.get(position).Valore_Default = l_array.get(position).Valore;
                        }
                    });
                    // Runs after setText, so a null Valore is filled from the default for later
                    // reads, but this bind still shows the unfilled value.
                    if(rapportinoItem.Valore==null)rapportinoItem.Valore=rapportinoItem.Valore_Default;
                    break;

                case 1 :   // Numerico
                    editText.setVisibility(View.VISIBLE);
                    // Numeric keyboard with decimals; the focus-loss check below still validates
                    // the text and accepts ',' as the decimal separator.
                    editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    editText.setText(rapportinoItem.Valore);
                    editText.setOnFocusChangeListener( (view, hasFocus) -> {
                        if(!hasFocus)
                        {
                            EditText editTextC=(EditText)view;

                            // Empty text, or text equal to the stored value, leaves the item
                            // untouched and skips validation and toasts.
                            if( editTextC.getText().toString().equals("") )return;
                            if( editTextC.getText().toString().equals(l_array.get(position).Valore) )return;

                            // A comma is treated as the decimal point, so "3,5" is parsed as 3.5.
                            if(Utils.isDouble( editTextC.getText().toString().replace(",", ".")) )
                            {
                                double dd =Double.parseDouble( editTextC.getText().toString().replace(",", ".") ) ;
                                String elenco_item=l_array.get(position).Elenco;
                                // A non-empty Elenco supplies "min;max" bounds; without a ';' the
                                // wide default bounds apply. Example: Elenco "1;10" and input "15"
                                // give 15 > 10, a toast says the value must be at most 10, and the
                                // value is clamped to 10.
                                if( !elenco_item.equals("") )
                                {
                                    double min=-999999999.;
                                    double max=999999999.;
                                    if( elenco_item.contains(";") )
                                    {
                                        min=Double.parseDouble( elenco_item.split(";")[0].trim() );
                                        max=Double.parseDouble( elenco_item.split(";")[1].trim() );
                                    }

                                    if( dd < min)
                                    {
                                        String sss=String.valueOf(min);
                                        // String.valueOf(10.0) is "10.0"; dropping the ".0" shows
                                        // whole bounds without decimals, so the message reads
                                        // "10".
                                        if(sss.endsWith(".0"))sss=sss.replace(".0","");
                                        Utils.toastShort(context, handler, "Il valore deve essere maggiore o uguale a "+sss );
                                        dd=min;
                                    }
                                    if(dd > max)
                                    {
                                        String sss=String.valueOf(max);
                                        if(sss.endsWith(".0"))sss=sss.replace(".0","");
                                        Utils.toastShort(context, handler, "Il valore deve essere minore o uguale a "+sss );
                                        dd=max;
                                    }
                                }
                                // The accepted value is normalised the same way: "7,0" becomes 7.0
                                // and then "7", while "2,5" becomes "2.5". It is stored as Valore
                                // and Valore_Default and written back so the box shows the clamped
                                // text.
                                String sss=String.valueOf(dd);
                                if(sss.endsWith(".0"))sss=sss.replace(".0","");
                                l_array.get(position).Valore = sss;
                                l_array.get(position).Valore_Default = l_array.get(position).Valore;
                                Log.d("rapp",position+" | "+l_array.get(position).Valore);
                                editTextC.setText(l_array.get(position).Valore_Default);
                            }
                            else
                            {
                                // Non-numeric text is rejected and the box is reset to the last
                                // committed value.
                                Utils.toastShort(context, handler, "Il valore deve essere numerico" );
                                editTextC.setText(l_array.get(position).Valore_Default);
                            }
                        }
                        else
                        {
                            // On gaining focus the whole text is selected, so the first keystroke
                            // replaces it.
                            EditText editTextC=(EditText)view;
                            editTextC.setSelectAllOnFocus(true);
                            editTextC.selectAll();
                        }
                    });
                    if(rapportinoItem.Valore==null)rapportinoItem.Valore=rapportinoItem.Valore_Default;
                    break;

                case 2 :    // Checkbox
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setText("");
                    if(rapportinoItem.Valore==null)rapportinoItem.Valore=rapportinoItem.Valore_Default;
                    // Only Valore "1" shows as ticked; any other value shows unticked.
                    checkBox.setChecked( rapportinoItem.Valore.equals("1") );
                    checkBox.setOnClickListener((view) -> {
                        CheckBox checkBoxC=(CheckBox)view;
                        // A click stores "1" or "0", records the new state under this field's ID
                        // and redraws the whole list, so rows that depend on this checkbox appear
                        // or disappear at once.
                        l_array.get(position).Valore=checkBoxC.isChecked()?"1":"0";
                        l_array.get(position).Valore_Default = l_array.get(position).Valore;
                        hash_flag_enable.put(l_array.get(position).ID,checkBoxC.isChecked());
                        notifyDataSetChanged();
                    });
                    if(rapportinoItem.Valore==null)rapportinoItem.Valore=rapportinoItem.Valore_Default;
                    break;

                case 3 :    // Note
                    // Visualizzo un Text semplice
                    if(rapportinoItem.Elenco.equals("") || rapportinoItem.Elenco.equals("null"))
                    {
                        // Note type shows the Elenco text as fixed text, hidden when Elenco is
                        // empty or "null"; a null Valore defaults to that text.
                        txt_note.setVisibility(View.GONE);
                    }
                    else
                    {
                        txt_note.setVisibility(View.VISIBLE);
                        txt_note.setText(rapportinoItem.Elenco);
                    }
                    if(rapportinoItem.Valore==null)rapportinoItem.Valore=rapportinoItem.Elenco;
                    break;

                case 4 :    // Tendina (Lista)
                    // Visualizzo uno spinner
                    spinner.setVisibility(View.VISIBLE);
                    // The options are the ';'-separated entries of Elenco, and the spinner starts
                    // on the entry equal to Valore, or on the first when none matches. Example:
                    // Elenco "A;B;C" with Valore "B" selects index 1.
                    String[] lista = rapportinoItem.Elenco.split(";");
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                            android.R.layout.simple_spinner_item, lista);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    int ind = 0;
                    for (int i = 0; i < lista.length; i++)
                        if (rapportinoItem.Valore.equals(lista[i]))
                        {
                            ind = i;
                            // Moving i past the end stops the loop at the first match.
                            i = lista.length;
                        }

                    spinner.setSelection(ind);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position_1, long id) {
                            // Each selection becomes both Valore and Valore_Default of the field
                            // at the captured position.
                            l_array.get(position).Valore=parent.getItemAtPosition(position_1).toString();
                            l_array.get(position).Valore_Default = l_array.get(position).Valore;
                            Log.d("rapp",position+"->"+rapportinoItem.Valore);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }

                    });
                    break;

                case 5 :    // Data (LETTURA)
                case 7 :    // Data e ora (LETTURA)
                    // Data
                    txt_data.setVisibility(View.VISIBLE);
                    // Date and date-time types are read-only text; an empty Valore shows "-".
                    txt_data.setText(rapportinoItem.Valore.equals("") ? "-" : rapportinoItem.Valore);
                    break;

                case 6 :    // Separatore
                    // A separator without text is a 10-pixel bar; with text the bar wraps the
                    // label. The input area is hidden below, so only the bar shows.
                    if (rapportinoItem.Elenco.equals("") || rapportinoItem.Elenco.equals("null"))
                    {
                        txt_separatore.setVisibility(View.GONE);
                        ll_separatore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10));
                    }
                    else
                    {
                        txt_separatore.setVisibility(View.VISIBLE);
                        txt_separatore.setText(rapportinoItem.Elenco);
                        ll_separatore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }

                    // The bar uses blu_scuro when Colore is empty or "null", otherwise the parsed
                    // Colore.
                    if(rapportinoItem.Colore.equals("") || rapportinoItem.Colore.equals("null"))
                        ll_separatore.setBackgroundColor(context.getResources().getColor(R.color.blu_scuro));
                    else
                        ll_separatore.setBackgroundColor(Color.parseColor(rapportinoItem.Colore));

                    ll_separatore.setVisibility(View.VISIBLE);
                    ll_input.setVisibility(View.GONE);
                    break;

                case 8 :    // Editbox PIVA
                    editText.setVisibility(View.VISIBLE);
                    // On focus loss the text turns green when Utils.ControlloPartitaIva accepts it
                    // and red otherwise. Empty text turns red with no message, and the
                    // invalid-value toast appears only when the text differs from the stored
                    // value, so leaving an already saved invalid value does not repeat it. The
                    // text is stored whether valid or not.
                    editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setText(rapportinoItem.Valore);
                    editText.setOnFocusChangeListener( (view, hasFocus) -> {
                        if(!hasFocus)
                        {
                            EditText editTextC=(EditText)view;
                            String piva=editTextC.getText().toString();
                            if (piva.equals(""))
                                editTextC.setTextColor(Color.RED);
                            else if (Utils.ControlloPartitaIva(piva))
                                editTextC.setTextColor(Color.parseColor("#00A20A"));
                            else
                            {
                                editTextC.setTextColor(Color.RED);
                                if (!l_array.get(position).Valore.equals(piva))
                                    Utils.toastShort(context, handler, "Il valore inserito non è una Partita IVA Italiana valida.");
                            }
                            l_array.get(position).Valore = piva;
                            l_array.get(position).Valore_Default = l_array.get(position).Valore;
                            Log.d("rapp", position+" | " + l_array.get(position).Valore);
                        }
                    });
                    // Sets the starting colour from the stored value's validity, before any edit.
                    if (Utils.ControlloPartitaIva(rapportinoItem.Valore) )
                        editText.setTextColor(Color.parseColor("#00A20A"));
                    else
                        editText.setTextColor(Color.RED);
                    break;

                case 9 :    // Firma
                case 10 :   // Foto
                    // Signature and photo share one layout: without a value, a placeholder
                    // drawable chosen by type is shown.
                    if (rapportinoItem.Valore == null || rapportinoItem.Valore.equals(""))
                    {
                        if(rapportinoItem.Tipo.equals("9"))img_empty.setImageResource(R.drawable.signature);
                        else if(rapportinoItem.Tipo.equals("10"))img_empty.setImageResource(R.drawable.photo);
                        img_empty.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Bytes already held in the item take precedence; otherwise Glide fetches
                        // the image from a remote path built from the client id and Valore,
                        // caching it on disk.
                        if(rapportinoItem.byte_img!=null)
                        {
                            img.setImageBitmap( BitmapFactory.decodeByteArray( rapportinoItem.byte_img, 0, rapportinoItem.byte_img.length) );
                        }
                        else
                        {
                            String url = "https://foto.tracker-media.example/" + Utils.getIdCliente(context) + "/" + rapportinoItem.Valore;
                            Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.ALL).into(img);
                        }
                        img.setVisibility(View.VISIBLE);
                        img_empty.setVisibility(View.GONE);
                    }
                    break;
            }

            return rowView;
        }
    }

    // --------------------------------------------------------------------------------------------------------
    public static class CustomAdapterBle extends ArrayAdapter<BleDevice>
    {
        int textViewResourceId;
        ArrayList<BleDevice> l_array;
        Context context;

        /**
         * Sorts the caller's list in place by signal before copying it, so the caller's own list
         * order changes too.
         */
        public CustomAdapterBle(Context context, int textViewResourceId, ArrayList<BleDevice> l_array) {
            super(context, textViewResourceId, l_array);
            Collections.sort(l_array, new RssiComparator() );
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        /**
         * Replaces the rows with a sorted copy and sends both invalidated and changed
         * notifications so the list rebinds from scratch. The superclass list is not touched,
         * which is why getItem and getCount are overridden to read this copy.
         */
        public void setItems(ArrayList<BleDevice> l_array)
        {
            Collections.sort(l_array, new RssiComparator() );
            this.l_array = new ArrayList<>(l_array);
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewResourceId, parent, false);
            }
            BleDevice m = l_array.get(position);

            TextView txt_name =  rowView.findViewById(R.id.txt_name);
            // A null name is shown as empty text so a recycled row does not keep the previous
            // device's name.
            if(m.name!=null)txt_name.setText(m.name);else txt_name.setText("");

            TextView txt_mac =  rowView.findViewById(R.id.txt_mac);
            txt_mac.setText(m.address);

            TextView txt_distanza =  rowView.findViewById(R.id.txt_distanza);
            // Signal bands: above -65 is very near (dark green), above -80 is near (orange),
            // anything else is far (dark red). Example: -65 is not above -65, so it shows
            // "Vicino", and -80 shows "Distante".
            if (m.rssi > -65) {
                txt_distanza.setText("Molto vicino (" + m.rssi + "db)");
                txt_distanza.setTextColor(context.getResources().getColor(R.color.verde_scuro));
            } else if (m.rssi > -80) {
                txt_distanza.setText("Vicino (" + m.rssi + "db)");
                txt_distanza.setTextColor(context.getResources().getColor(R.color.arancione));
            } else {
                txt_distanza.setText("Distante (" + m.rssi + "db)");
                txt_distanza.setTextColor(context.getResources().getColor(R.color.rosso_scuro));
            }

            TextView txt_dispositivo =  rowView.findViewById(R.id.txt_dispositivo);
            // A device with no associated dispositivo shows an empty description.
            if(m.dispositivo!=null)txt_dispositivo.setText(m.dispositivo.Desc_dispositivo);else txt_dispositivo.setText("");

            // New devices get orange name and address; others are reset to black and dark grey,
            // which also clears colour left on a recycled row.
            if(m.nuovo)
            {
                txt_name.setTextColor(context.getResources().getColor(R.color.arancione));
                txt_mac.setTextColor(context.getResources().getColor(R.color.arancione));
            }
            else
            {
                txt_name.setTextColor(context.getResources().getColor(android.R.color.black));
                txt_mac.setTextColor(context.getResources().getColor(R.color.grigio_scuro));
            }

            return rowView;

        }

        /**
         * Sorts strongest signal first: for rssi -50 and -70, compare(-50 device, -70 device)
         * returns -70 - (-50) = -20, which is negative, so -50 comes before -70.
         */
        public static class RssiComparator implements Comparator<BleDevice>
        {
            @Override
            public int compare(BleDevice o1, BleDevice o2)
            {
                //for depending order descending
                return (o2.rssi - o1.rssi);
            }
        }


        /**
         * Reads the sorted copy, matching getCount, so positions from clicks map to the rows
         * actually drawn after setItems.
         */
        @Override
        public BleDevice getItem(int i) {
            return l_array.get(i);
        }

        @Override
        public int getCount() {
            return l_array.size();
        }
    }

    // --------------------------------------------------------------------------------------------------------
    public static class CustomAdapterGiro extends ArrayAdapter<GeoLoggerGiroUbicazioni>
    {
        int textViewResourceId;
        ArrayList<GeoLoggerGiroUbicazioni> l_array;
        Context context;

        public CustomAdapterGiro(Context context, int textViewResourceId, ArrayList<GeoLoggerGiroUbicazioni> l_array)
        {
            super(context, textViewResourceId, l_array);
            // Row data is read from this copy in getView.
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewResourceId, parent, false);
            }
            GeoLoggerGiroUbicazioni geoLoggerGiroUbicazioni = l_array.get(position);

            TextView txt_index = rowView.findViewById(R.id.txt_index);
            // Shows a 1-based stop number: position 0 displays "1".
            txt_index.setText(String.valueOf(position+1));

            TextView txt_1 =  rowView.findViewById(R.id.txt_1);
            txt_1.setText(geoLoggerGiroUbicazioni.ragione_sociale);

            TextView txt_2 =  rowView.findViewById(R.id.txt_2);
            txt_2.setText(geoLoggerGiroUbicazioni.indirizzo);

            TextView txt_3 =  rowView.findViewById(R.id.txt_3);
            txt_3.setText(geoLoggerGiroUbicazioni.esportazione_codice);

            TextView txt_4 =  rowView.findViewById(R.id.txt_4);
            // The fourth text line exists in the layout but is always hidden for route stops.
            txt_4.setVisibility(View.GONE);

            return rowView;
        }
    }

    // --------------------------------------------------------------------------------------------------------
    public static class CustomAdapterGiri extends ArrayAdapter<GeoLoggerGiro>
    {
        int textViewResourceId;
        ArrayList<GeoLoggerGiro> l_array;
        Context context;

        public CustomAdapterGiri(Context context, int textViewResourceId, ArrayList<GeoLoggerGiro> l_array)
        {
            super(context, textViewResourceId, l_array);
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewResourceId, parent, false);
            }
            GeoLoggerGiro geoLoggerGiro = l_array.get(position);

            // Uses android.R.id.text1, so the given row layout must contain that id, as the
            // platform's simple_list_item_1 does.
            TextView name =  rowView.findViewById(android.R.id.text1);
            name.setText(geoLoggerGiro.descrizione);

            return rowView;
        }
    }

    // --------------------------------------------------------------------------------------------------------
    public static class CustomAdapterRubrica extends ArrayAdapter<ContattoRubrica>
    {
        int textViewResourceId;
        ArrayList<ContattoRubrica> l_array;
        Context context;

        public CustomAdapterRubrica(Context context, int textViewResourceId, ArrayList<ContattoRubrica> l_array)
        {
            super(context, textViewResourceId, l_array);
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            if (convertView == null) {
                // Casts the context to Activity for its inflater, so this adapter needs an
                // Activity context.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                rowView = inflater.inflate(textViewResourceId, parent, false);
            }
            ContattoRubrica rubrica = l_array.get(position);

            TextView txt_ragione_sociale =  rowView.findViewById(R.id.txt_ragione_sociale);
            txt_ragione_sociale.setText(rubrica.Ragione_Sociale);

            TextView txt_indirizzo =  rowView.findViewById(R.id.txt_indirizzo);
            txt_indirizzo.setText(rubrica.Indirizzo);

            // Note and Note_Esposte are joined by a newline and trimmed. If both are empty only
            // "\n" remains and trims to "", which hides the view; if one is empty the other is
            // shown alone.
            String s=(rubrica.Note+"\n"+rubrica.Note_Esposte).trim();
            TextView txt_note=rowView.findViewById(R.id.txt_note);
            txt_note.setText(s);
            txt_note.setVisibility( s.equals("") ? View.GONE : View.VISIBLE);

            TextView txt_riferimento =  rowView.findViewById(R.id.txt_riferimento);
            txt_riferimento.setText(rubrica.Persona_Riferimento);

            TextView txt_telefono =  rowView.findViewById(R.id.txt_telefono);
            txt_telefono.setText(rubrica.Telefono);

            TextView txt_cellulare =  rowView.findViewById(R.id.txt_cellulare);
            txt_cellulare.setText(rubrica.Cellulare);

            TextView txt_mail =  rowView.findViewById(R.id.txt_mail);
            txt_mail.setText(rubrica.eMail);

            TextView txt_operatore =  rowView.findViewById(R.id.txt_operatore);
            txt_operatore.setText(rubrica.Operatore_Descrizione);

            TextView txt_tipo =  rowView.findViewById(R.id.txt_tipo);
            txt_tipo.setText(rubrica.Tipo_Descrizione);

            TextView txt_zona =  rowView.findViewById(R.id.txt_zona);
            txt_zona.setText(rubrica.Zona_Descrizione);

            ImageView img_alert = rowView.findViewById(R.id.img_alert);
            // The alert icon is shown only for contacts flagged with payment problems.
            img_alert.setVisibility(rubrica.Problemi_Pagamento?View.VISIBLE:View.GONE);

            return rowView;
        }

    }

    // --------------------------------------------------------------------------------------------------------
    public static class ArticoliCustomAdapter extends ArrayAdapter<Articolo_Ubicato>
    {
        int textViewResourceId;
        ArrayList<Articolo_Ubicato> l_array;
        Context context;

        public ArticoliCustomAdapter(Context context, int textViewResourceId, ArrayList<Articolo_Ubicato> l_array)
        {
            super(context, textViewResourceId, l_array);
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewResourceId, parent, false);
            }
            Articolo_Ubicato articolo_ubicato = l_array.get(position);

            TextView txt_matricola = rowView.findViewById(R.id.txt_matricola);
            txt_matricola.setText(articolo_ubicato.Matricola);

            TextView txt_note=rowView.findViewById(R.id.txt_note);
            txt_note.setText(articolo_ubicato.Note);
            // Note, Area_Ubicazione, Linea and Reparto are each hidden when empty; equals is
            // called on them, so these fields are expected to be non-null.
            txt_note.setVisibility( articolo_ubicato.Note.equals("") ? View.GONE : LinearLayout.VISIBLE);

            TextView txt_codice_targa=rowView.findViewById(R.id.txt_codice_targa);
            txt_codice_targa.setText(articolo_ubicato.codice_targa);

            TextView txt_descrizione=rowView.findViewById(R.id.txt_descrizione);
            txt_descrizione.setText(articolo_ubicato.Articolo);

            TextView txt_area_ub = rowView.findViewById(R.id.txt_area_ub);
            txt_area_ub.setText(articolo_ubicato.Area_Ubicazione);
            txt_area_ub.setVisibility( articolo_ubicato.Area_Ubicazione.equals("") ? View.GONE : View.VISIBLE);

            TextView txt_linea = rowView.findViewById(R.id.txt_linea);
            txt_linea.setText(articolo_ubicato.Linea);
            txt_linea.setVisibility( articolo_ubicato.Linea.equals("") ? View.GONE : View.VISIBLE);

            TextView txt_reparto = rowView.findViewById(R.id.txt_reparto);
            txt_reparto.setText(articolo_ubicato.Reparto);
            txt_reparto.setVisibility( articolo_ubicato.Reparto.equals("") ? View.GONE : View.VISIBLE);

            return rowView;
        }
    }

      // --------------------------------------------------------------------------------------------------------

    public static class CustomAdapterCommittenti extends ArrayAdapter<Committente>
    {
        int textViewResourceId;
        ArrayList<Committente> l_array;
        Context context;
        /**
         * Clients ticked through this adapter, in click order. It starts empty, so items passed in
         * with Selezionato already true are absent until clicked.
         */
        ArrayList<Committente> l_array_selezionati=new ArrayList<>();

        public CustomAdapterCommittenti(Context context, int textViewResourceId, ArrayList<Committente> l_array) {
            super(context, textViewResourceId, l_array);
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        /**
         * Returns the adapter's live list, which later clicks keep changing.
         */
        public ArrayList<Committente> getSelected() {
            return l_array_selezionati;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewResourceId, parent, false);
            }

            Committente committente = l_array.get(position);

            TextView txt_consegne_comm = rowView.findViewById(R.id.txt_consegne_comm);
            // The deliveries marker appears only when the client has at least one delivery.
            txt_consegne_comm.setVisibility(committente.Consegne > 0 ?  TextView.VISIBLE : TextView.GONE);

            CheckBox checkBox =  rowView.findViewById(R.id.checkBox1);
            checkBox.setText(committente.Descrizione);
            // The checked state comes from the item each bind, so recycled rows show the right
            // tick.
            checkBox.setChecked(l_array.get(position).Selezionato);
            checkBox.setOnClickListener( (view) -> {
                l_array.get(position).Selezionato = ((CheckBox) view).isChecked();

                // The contains check keeps a client from being added twice when ticked again;
                // unticking removes it.
                if (((CheckBox) view).isChecked() && !l_array_selezionati.contains(l_array.get(position)))
                    l_array_selezionati.add(l_array.get(position));
                else if (!((CheckBox) view).isChecked())
                    l_array_selezionati.remove(l_array.get(position));
            });
            return rowView;
        }
    }

    // --------------------------------------------------------------------------------------------------------

    public static class CustomAdapterArticoli extends ArrayAdapter<Articolo_Chiamata>
    {
        /**
         * Message code posted to the caller's handler every time an article's checkbox changes.
         */
        private final static int CHECK_CONVALIDA = 5;
        int textViewResourceId;
        ArrayList<Articolo_Chiamata> l_array;
        Context context;
        /**
         * When true, the checkbox and the report and processing buttons are hidden.
         */
        boolean sola_lettura;
        Handler handler;
        /**
         * ID of the article whose row gets the highlight tint; set through setLastIdSelected.
         */
        int last_id_selected=0;
        /**
         * Field options are loaded once per ID_Macchina and then reused for every article of that
         * machine. A null result is cached as an empty list, so it is not fetched again.
         */
        Hashtable<Integer, ArrayList<MACCHINE_CLIENTI_OPZIONI>> hash_MACCHINE_CLIENTI_OPZIONI=new Hashtable<>();
        /**
         * Both preferences are read once in the constructor, so a change takes effect only in a
         * new adapter.
         */
        boolean manutenzioni_azioni_barcode;
        boolean anteprima_foto;

        public CustomAdapterArticoli(Context context, int textViewResourceId, ArrayList<Articolo_Chiamata> l_array,Handler handler_,boolean sola_lettura)
        {
            super(context, textViewResourceId, l_array);
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
            this.handler = handler_;
            this.sola_lettura = sola_lettura;
            this.manutenzioni_azioni_barcode = Utils.getBooleanPreference(context,"manutenzioni_azioni_barcode");
            this.anteprima_foto = Utils.getBooleanPreference(context, "manutenzioni_anteprima_foto");
        }

        /**
         * Replaces the working copy with a copy of the given list and redraws.
         */
        public void setArray(ArrayList<Articolo_Chiamata> l_array){
            this.l_array = new ArrayList<>(l_array);
            notifyDataSetChanged();
        }

        public void setLastIdSelected(int ID){
            last_id_selected=ID;
            notifyDataSetChanged();
        }

        /**
         * Clears the checked flag on every article in the copy, then redraws.
         */
        public void cleanCheck(){
            for(int  i=0; i < l_array.size();i++ )
                l_array.get(i).setChecked(false);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return l_array.size();
        }

        /**
         * Returns the article at a position in the working copy, for callers that need the shown
         * item directly.
         */
        public Articolo_Chiamata getItemAtPosition(int position){
            return l_array.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewResourceId, parent, false);
            }
            Articolo_Chiamata articolo=l_array.get(position);

            TextView txt_1 = rowView.findViewById(R.id.txt_1);
            txt_1.setText( articolo.DescArticolo );

            TextView txt_descrizione=rowView.findViewById(R.id.txt_descrizione);
            // An empty Descrizione hides its line.
            if( articolo.Descrizione.equalsIgnoreCase(""))
            {
                txt_descrizione.setVisibility(TextView.GONE);
            } else {
                txt_descrizione.setVisibility(TextView.VISIBLE);
                txt_descrizione.setText(articolo.Descrizione);
            }

            ImageView img_lavorazione=rowView.findViewById(R.id.image_lavorazione);
            // Tapping the processing icon broadcasts MANUTENZIONI_LAVORAZIONE with the article
            // serialized in the bundle; the article is read from l_array at click time, so it is
            // whatever occupies that position then.
            img_lavorazione.setOnClickListener( (view) -> {
                    Articolo_Chiamata articolo_chiamata = l_array.get(position);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("articolo",articolo_chiamata);
                    Utils.sendBroadcast(context,"it.torrilia.evotracker_gps.MANUTENZIONI_LAVORAZIONE",bundle);
            });
            TextView txt_lavorazione = rowView.findViewById(R.id.txt_lavorazione);
            // The icon tint signals whether processing text exists: blu_1 when empty, dark green
            // otherwise.
            if( articolo.Lavorazione.equals("") ) {
                txt_lavorazione.setVisibility( TextView.GONE );
                img_lavorazione.setColorFilter( ContextCompat.getColor(context, R.color.blu_1));
            }
            else {
                txt_lavorazione.setText( articolo.Lavorazione );
                txt_lavorazione.setVisibility( TextView.VISIBLE );
                img_lavorazione.setColorFilter( ContextCompat.getColor(context, R.color.verde_scuro));
            }

            LinearLayout ll_item = rowView.findViewById(R.id.ll_item);
            LinearLayout ll = rowView.findViewById(R.id.ll_master_1);
            // The parameter container is emptied on every bind, because a recycled row still holds
            // the parameter views added for the previous article.
            ll.removeAllViews();
            ArrayList<MACCHINE_CLIENTI_OPZIONI> macchine_clienti_opzioniList =  null;

            if(hash_MACCHINE_CLIENTI_OPZIONI.containsKey(articolo.ID_Macchina))
            {
                macchine_clienti_opzioniList = hash_MACCHINE_CLIENTI_OPZIONI.get(articolo.ID_Macchina);
            } else {
                macchine_clienti_opzioniList = Utils.getCampiArticoliUbicati(context,articolo.ID_Macchina);
                hash_MACCHINE_CLIENTI_OPZIONI.put(articolo.ID_Macchina, macchine_clienti_opzioniList != null ? macchine_clienti_opzioniList : new ArrayList<>());
            }

            // After a first fetch that returned null the local variable stays null and no
            // parameters are shown; later binds read the cached empty list instead.
            if (macchine_clienti_opzioniList != null)
            {
                for(int i = 0; i < macchine_clienti_opzioniList.size(); i++ )
                {
                    MACCHINE_CLIENTI_OPZIONI macchine_clienti_opzioni = macchine_clienti_opzioniList.get(i);
                    // Each option names an article field whose value is read through
                    // Utils.getField. Null, "" and "0" values and disabled options are skipped.
                    // The label falls back to the field name with underscores turned into spaces,
                    // for example "Numero_Serie" becomes "Numero Serie".
                    Object value = Utils.getField(articolo, macchine_clienti_opzioni.Descrizione_Campo);
                    if (value != null)
                    {
                        String s = String.valueOf(value);
                        if( s.equals("") || s.equals("0") || !macchine_clienti_opzioni.Abilitato) continue;
                        String label= macchine_clienti_opzioni.Label.equals("")?macchine_clienti_opzioni.Descrizione_Campo.replace("_", " "):macchine_clienti_opzioni.Label;
                        ll.addView(getParameterView(label, s));
                    }
                }
            }

              ImageView img_rapportino = rowView.findViewById(R.id.image_rapportino);
              CheckBox checkBox =  rowView.findViewById(R.id.checkBox);
              if (!sola_lettura)
              {
                  // The selected article gets a translucent tint (alpha 40 of 255); every other
                  // row is set transparent to clear a tint left on a recycled row.
                  if(articolo.ID==last_id_selected)
                      ll_item.setBackgroundColor(Color.argb(40,245, 136, 31));
                  else
                      ll_item.setBackgroundColor(Color.TRANSPARENT);

                  // A report is required when the article demands one or when the
                  // "manutenzioni_chiudi_con_rapportino" preference is on, which is read on every
                  // bind. In that case the report button replaces the checkbox and broadcasts
                  // MANUTENZIONI_RAPPORTINO with the serialized article.
                  if (articolo.obbligo_rapportino || Utils.getBooleanPreference(context,"manutenzioni_chiudi_con_rapportino"))
                  {
                      checkBox.setVisibility(CheckBox.GONE);
                      img_rapportino.setVisibility(ImageView.VISIBLE);
                      img_rapportino.setOnClickListener(  (view) -> {
                              Articolo_Chiamata articolo_chiamata = l_array.get(position);
                              Bundle bundle = new Bundle();
                              bundle.putSerializable("articolo",articolo_chiamata);
                              Utils.sendBroadcast(context,"it.torrilia.evotracker_gps.MANUTENZIONI_RAPPORTINO",bundle);

                      });
                  }
                  else
                  {
                      checkBox.setVisibility(CheckBox.VISIBLE);
                      img_rapportino.setVisibility(ImageView.GONE);
                      if (!manutenzioni_azioni_barcode)
                      {
                          // The listener stores the new state and posts CHECK_CONVALIDA with zero
                          // arguments. It is attached before setChecked, so restoring a recycled
                          // row's state can fire it with this row's own value.
                          checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                              l_array.get(position).setChecked(isChecked);
                              handler.obtainMessage(CHECK_CONVALIDA, 0, 0).sendToTarget();
                          });

                          checkBox.setChecked(articolo.isChecked());
                          checkBox.setEnabled(true);

                          // State 2 hides the checkbox, states 0, 1 and 3 show it, and any other
                          // state keeps the VISIBLE set above.
                          switch (articolo.Stato) {
                              case 0:
                              case 1:
                                  checkBox.setVisibility(CheckBox.VISIBLE);
                                  break;
                              case 2:
                                  checkBox.setVisibility(CheckBox.GONE);
                                  break;
                              case 3:
                                  checkBox.setVisibility(CheckBox.VISIBLE);
                                  break;
                          }
                      }
                      else
                      {
                          // In barcode mode the checkbox only mirrors the stored state and is
                          // disabled, so it cannot be ticked from the list.
                          checkBox.setChecked(articolo.isChecked());
                          checkBox.setEnabled(false);

                      }
                  }
            }
            else
            {
                // Read-only mode hides all three action widgets.
                checkBox.setVisibility(View.GONE);
                img_rapportino.setVisibility(View.GONE);
                img_lavorazione.setVisibility(View.GONE);
            }

            TextView txt_stato =rowView.findViewById(R.id.txt_stato);
            // Maps the state to a label and colours: 0 and 1 are to do (dark blue), 2 is running
            // (yellow), 3 is finished (dark green, and the report icon also turns green).
            switch (articolo.Stato)
            {
                case 0:
                case 1:
                    txt_stato.setText("Da eseguire");
                    txt_stato.setBackgroundColor(context.getResources().getColor(R.color.blu_scuro));
                    img_rapportino.setColorFilter( ContextCompat.getColor(context, R.color.blu_1));
                    break;
                case 2:
                    txt_stato.setText("In esecuzione");
                    txt_stato.setBackgroundColor(context.getResources().getColor(R.color.giallo));
                    img_rapportino.setColorFilter( ContextCompat.getColor(context, R.color.blu_1));
                    break;
                case 3:
                    txt_stato.setText("Terminata");
                    txt_stato.setBackgroundColor(context.getResources().getColor(R.color.verde_scuro));
                    img_rapportino.setColorFilter(ContextCompat.getColor(context, R.color.verde_scuro));
                     break;
            }

            ImageView image_report=rowView.findViewById(R.id.image_report);
            // Marks articles whose report has been printed.
            if( articolo.report_stampato )
                image_report.setVisibility(ImageView.VISIBLE);
            else
                image_report.setVisibility(ImageView.GONE);

            ImageView img_articolo=rowView.findViewById(R.id.img_articolo);
            // The photo preview needs a non-empty foto_articolo and the preview preference on. A
            // value without "http" is a relative name and becomes
            // "<method>://<server_doc>/<id_cliente>/<name>", using Utils.getHttpMethod and two
            // stored preferences; a value containing "http" anywhere is loaded as given.
            if(!articolo.foto_articolo.equals("") && anteprima_foto)
            {
                String s;
                if( !articolo.foto_articolo.contains("http") ){

                    s = articolo.foto_articolo;
                    s= Utils.getHttpMethod(context)+"://"+
                            PreferenceManager.getDefaultSharedPreferences(context).getString("server_doc","")+"/"+
                            PreferenceManager.getDefaultSharedPreferences(context).getString("id_cliente","")+"/"+s;
                }
                else
                    s = articolo.foto_articolo;

                Glide.with(context).load(s).diskCacheStrategy(DiskCacheStrategy.ALL).into(img_articolo);
                img_articolo.setVisibility(ImageView.VISIBLE);
            }
            else
            {
                img_articolo.setVisibility(ImageView.GONE);
            }

            RelativeLayout rl_links=rowView.findViewById(R.id.rl_num_rapportini);
            // Shows a badge with the count of linked reports only when there is at least one.
            if( articolo.rapportini_collegati>0 )
            {
                TextView txt_rapp_badge=rowView.findViewById(R.id.txt_rapp_badge);
                txt_rapp_badge.setText(String.valueOf(articolo.rapportini_collegati));
                rl_links.setVisibility(View.VISIBLE);
            }
            else
            {
                rl_links.setVisibility(View.GONE);
            }

            return rowView;
        }

        /**
         * Builds one parameter row: a bold label with a 16-pixel right margin, and a value with
         * weight 1 that takes the remaining width and is right-aligned, so values line up along
         * the right edge.
         */
        private LinearLayout getParameterView( String label, String value) {
            LinearLayout ll=new LinearLayout(context);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.setLayoutParams(lp);

            TextView txt_label=new TextView(context);
            txt_label.setTextColor(context.getResources().getColor(R.color.blu_scuro));
            txt_label.setTypeface(null, Typeface.BOLD);
            txt_label.setText(label);
            LinearLayout.LayoutParams llp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            llp.setMargins(0, 0, 16, 0);
            txt_label.setLayoutParams(llp);
            ll.addView(txt_label);

            TextView txt_value=new TextView(context);
            txt_value.setTextColor(Color.BLACK);
            txt_value.setText(value);
            txt_value.setGravity(Gravity.RIGHT);
            LinearLayout.LayoutParams llp_value= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            txt_value.setLayoutParams(llp_value);
            ll.addView(txt_value);

            return ll;
        }

    }

    // --------------------------------------------------------------------------------------------------------
    public static class CustomAdapterRapportini extends ArrayAdapter<Rapportino> implements Filterable
    {
        int textViewResourceId;
        /**
         * Unfiltered rows that the filter searches.
         */
        ArrayList<Rapportino> completeList;
        /**
         * Rows currently shown; getCount, getView and getItemAtPosition all read this list.
         */
        ArrayList<Rapportino> filteredList;
        Context context;
        /**
         * The overlay, its animation view and the list are set only by the six-argument
         * constructor.
         */
        LottieAnimationView laView;
        LinearLayout layout;
        ListView list;

        /**
         * Builds the adapter without empty-state views, so setOverlay has nothing to toggle.
         */
        public CustomAdapterRapportini(Context context, int textViewResourceId, ArrayList<Rapportino> l_array)
        {
            super(context, textViewResourceId, l_array);
            this.completeList = new ArrayList<>(l_array);
            this.filteredList = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        public CustomAdapterRapportini(Context context, int textViewResourceId, ArrayList<Rapportino> l_array, LinearLayout layout, LottieAnimationView laView, ListView list)
        {
            super(context, textViewResourceId, l_array);
            this.completeList = new ArrayList<>(l_array);
            this.filteredList = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
            this.laView = laView;
            this.layout = layout;
            this.list = list;
        }

        @Override
        public int getCount() {
            return filteredList.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewResourceId, parent, false);
            }

            Rapportino rapportino = filteredList.get(position);

            TextView txt_descrizione = rowView.findViewById(R.id.txt_descrizione);
            txt_descrizione.setText(rapportino.Descrizione);

            TextView txt_note = rowView.findViewById(R.id.txt_note);
            // Empty notes show a fixed placeholder message instead of a blank line.
            txt_note.setText(rapportino.Note.equals("") ? "Nessuna nota disponibile" : rapportino.Note);

            return rowView;

        }

        /**
         * Both fields point at the given list object, so a later filter searches the new items and
         * an empty query shows all of them.
         */
        public void setItems(ArrayList<Rapportino> filteredList)
        {
            this.filteredList=filteredList;
            this.completeList =filteredList;
            notifyDataSetInvalidated();
            notifyDataSetChanged();
        }

        /**
         * Shows the overlay and hides the list when no row is shown, and does the reverse
         * otherwise; it uses layout and list, which the six-argument constructor sets.
         */
        public void setOverlay(){
            if( getCount() == 0 ) {
                layout.setVisibility(LinearLayout.VISIBLE);
                list.setVisibility(ListView.GONE);

            }
            else {
                layout.setVisibility(LinearLayout.GONE);
                list.setVisibility(ListView.VISIBLE);

            }
        }

        public Rapportino getItemAtPosition(int position){
            return filteredList.get(position);
        }

        @Override
        public Filter getFilter() {
            // Returns a new Filter on each call; all of them share completeList and filteredList.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    final FilterResults oReturn = new FilterResults();
                    try {
                        // Matching is a case-insensitive substring test on Descrizione or Note;
                        // for example the query "pomp" keeps a report described as "Pompa acqua".
                        // A null or empty query returns the complete list unchanged.
                        if (charSequence != null && charSequence.length() > 0) {
                            CharSequence l_charSequence = charSequence.toString().toLowerCase();
                            final ArrayList<Rapportino> results = new ArrayList<>();
                            String sRplc;
                            sRplc = l_charSequence.toString().toLowerCase();
                            int i=completeList.size();
                            for (int p=0;p<i;p++)
                            {
                                Rapportino item = completeList.get(p);

                                if (item.Descrizione.toLowerCase().contains(sRplc) || item.Note.toLowerCase().contains(sRplc))
                                {
                                    results.add(item);
                                }

                            }
                            oReturn.count = results.size();
                            oReturn.values = results;
                        }
                        else {
                            oReturn.count = completeList.size();
                            oReturn.values = completeList;
                        }

                    } catch (Exception ex) {

                        // Any exception during the search yields zero rows, which then shows the
                        // empty overlay.
                        oReturn.count = 0;
                        oReturn.values = new ArrayList<>();
                    }
                    return oReturn;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence charSequence,
                                              FilterResults filterResults) {
                    // Swaps in the result list, updates the empty overlay to match the new count,
                    // then redraws.
                    filteredList = (ArrayList<Rapportino>) filterResults.values;
                    setOverlay();
                    notifyDataSetChanged();
                }
            };
        }

    }

    // --------------------------------------------------------------------------------------------------------
    public static class CustomAdapterRicambi extends ArrayAdapter<Ricambio_Articolo> {
        int textViewResourceId;
        ArrayList<Ricambio_Articolo> l_array;
        Context context;


        public CustomAdapterRicambi(Context context, int textViewResourceId, ArrayList<Ricambio_Articolo> l_array) {
            super(context, textViewResourceId, l_array);
            this.l_array = new ArrayList<>(l_array);
            this.textViewResourceId = textViewResourceId;
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(textViewResourceId, parent, false);
            }
            Ricambio_Articolo ricambio = l_array.get(position);

            TextView txt_1 = rowView.findViewById(R.id.txt_1);
            String  desc = l_array.get(position).Descrizione;
            // The unit of measure is appended in parentheses when set: Descrizione "Filtro" with
            // unit "pz" shows "Filtro (pz)", and an empty unit shows just "Filtro".
            txt_1.setText( desc + (ricambio.Unita_Misura.equals("")?"":" ("+ricambio.Unita_Misura+")") );

            return rowView;
        }

    }

}

/*
 * Binds a list of scheduled-maintenance JSON objects to RecyclerView rows. Each row shows a
 * description, operator, note and type icon, plus a remaining amount coloured blue, amber or red,
 * worked out from either a counter or a pair of dates. Rows are read from l_array_cloned, the list
 * currently displayed, while getFilter builds its filter on l_array and setItems swaps the
 * displayed list. A touch release on a row marks it as selected, asks the host
 * ActivityManutenzioniSmart for a popup, and re-binds the old and new rows so only the new one is
 * highlighted.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CustomRecyclerViewAdapterManutenzioniSmartProgrammate extends RecyclerView.Adapter<CustomRecyclerViewAdapterManutenzioniSmartProgrammate.ViewHolder> implements Filterable {

    /**
     * Adapter position of the highlighted row, -1 when none; prevSelectedItem holds the row
     * highlighted before, which the next tap re-binds to clear it.
     */
    int selectedItem = -1;
    int prevSelectedItem = -1;
    ManutenzioniSmartInterventiCustomFilter filter;

    /**
     * The list given to the constructor; the filter is built on it.
     */
    ArrayList<JSONObject> l_array;
    /**
     * The list rows are drawn from and counted by. At first it is the very same object as l_array,
     * and setItems replaces it.
     */
    ArrayList<JSONObject> l_array_cloned;


    Context context;


    /**
     * The context must be an ActivityManutenzioniSmart, since the touch handler casts it to that
     * type to open the popup.
     */
    public CustomRecyclerViewAdapterManutenzioniSmartProgrammate(Context context, ArrayList<JSONObject> l_array) {
        this.l_array = l_array;
        this.l_array_cloned = l_array;
        this.context = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manutenzioni_programmate_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // The highlight follows selectedItem, so a row turns highlighted only after the touch
        // handler has set it and called notifyItemChanged. Selecting the note TextView is what a
        // TextView set to marquee needs before it scrolls.
        if (selectedItem == position) {
            holder.itemView.setBackgroundColor(Color.parseColor("#e1f5fe"));
            holder.getTextNote().setSelected(true);
        } else {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        // A new listener is set on every bind and keeps this bind's position. Returning true
        // consumes every touch event, so the row acts only on the release, and performClick is
        // called by hand because the listener takes the events.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    selectedItem = position;
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    ActivityManutenzioniSmart activityManutenzioniSmart = ((ActivityManutenzioniSmart) context);
                    // The popup is anchored at the touch point in the row's own coordinates and
                    // gets this row's JSON object; this adapter passes 0 as the last argument.
                    activityManutenzioniSmart.createPopupWindow(view, x, y, l_array_cloned.get(position), 0);


                    // Re-binding the previous row repaints it white and re-binding this one paints
                    // the highlight; the previous row is skipped while it is still -1.
                    if (prevSelectedItem >= 0) {
                        notifyItemChanged(prevSelectedItem);
                    }
                    notifyItemChanged(position);

                    prevSelectedItem = position;
                    view.performClick();
                }
                return true;
            }
        });

        final JSONObject item = l_array_cloned.get(position);
        holder.getTextDescrizione().setText(item.optString("manutenzione"));
        String unta="";
        // tipo picks the unit label and icon: 0 and 3 are days, 1 hours, 2 km, and 4 has no unit.
        // A missing or other tipo leaves unta empty and sets no icon, and an empty unit drops the
        // label from the counter texts below.
        switch (item.optInt("tipo")) {
            case 0:
                unta = "GG";
                holder.getIvIcon().setImageResource(R.drawable.ic_calendar__1_);
                holder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                break;
            case 1:
                unta = "Ore";
                holder.getIvIcon().setImageResource(R.drawable.ic_time);
                holder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                break;
            case 2:
                unta = "Km";
                holder.getIvIcon().setImageResource(R.drawable.ic_speed);
                holder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                break;

            case 3:
                unta = "GG";
                holder.getIvIcon().setImageResource(R.drawable.ic_calendar);
                holder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                break;
            case 4:
                unta = "";
                holder.getIvIcon().setImageResource(R.drawable.ic_baseline_refresh_24);
                holder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                break;
        }

        holder.getTextManutentore().setText(item.optString("operatore"));

        // optString gives an empty string for a missing key, so a missing or empty note shows
        // "Nessuna nota".
        if(!item.optString("note").equals("")) {
            holder.getTextNote().setText(item.optString("note").trim());
        } else {
            holder.getTextNote().setText("Nessuna nota");
        }

        // An empty or "0" contatore leaves this label empty. Otherwise it must be an integer string:
        // Integer.valueOf throws on text such as "1500.5". Example: tipo 2 with 15000 gives "A Km
        // 15,000" where the default locale groups with commas.
        if (!item.optString("contatore").equals("") && !item.optString("contatore").equals("0")) {
            String contatoreString = String.format(Locale.getDefault(), "%,d", Integer.valueOf(item.optString("contatore")));
            if (!unta.equals("")) {
                holder.getTextContatore().setText(String.format(Locale.getDefault(), "A %s %s", unta, contatoreString));
            } else {
                holder.getTextContatore().setText(contatoreString);
            }
        } else {
            holder.getTextContatore().setText("");
        }

        // Visibility is reset here because a recycled holder may have had txt_dataora hidden by
        // the last branch of an earlier bind.
        holder.getTextDataora().setVisibility(View.VISIBLE);
        // Counter mode applies when both attuali and contatore_preavviso are present; otherwise
        // the dates are tried. attuali may be fractional and is rounded: contatore 15000 with
        // attuali 12345.6 gives int_attuali 12346 and residui 2654. optInt yields 0 for a missing
        // contatore.
        if (!item.optString("attuali").equals("") && !item.optString("contatore_preavviso").equals("")) {
            int int_attuali = (int) Math.round(item.optDouble("attuali"));
            int contatore_preavviso = item.optInt("contatore_preavviso");
            int contatore = item.optInt("contatore");
            int residui = contatore - int_attuali;
            TextView textDataora = holder.getTextDataora();
            // txt_conteggio is hidden when id_man_detail is 0 or missing, or when both dates are
            // empty. Otherwise it shows the text before the first space of data_preavviso, or of
            // data_programmata when there is no preavviso date.
            if(item.optInt("id_man_detail") == 0 || (item.optString("data_programmata").equals("") && item.optString("data_preavviso").equals(""))) {
                holder.getTextConteggio().setVisibility(View.GONE);
            } else {
                if (item.optString("data_preavviso").equals("")) {
                    holder.getTextConteggio().setText(item.optString("data_programmata").split(" ")[0]);
                } else {
                    holder.getTextConteggio().setText(item.optString("data_preavviso").split(" ")[0]);
                }
                holder.getTextConteggio().setVisibility(View.VISIBLE);
            }

            // The threshold is contatore minus contatore_preavviso. Example: 15000 and 14000 give
            // 1000, so residui 2654 is blue, 1000 down to 1 is amber, and 0 or below is red.
            if (residui > (contatore - contatore_preavviso)) {
                //Valore regolare (BLU)
                textDataora.setTextColor(context.getResources().getColor(R.color.blu_1));
            } else {
                if (residui > 0) {
                    //Valore in preavviso (GIALLO)
                    textDataora.setTextColor(context.getResources().getColor(R.color.material_amber));
                } else {
                    //Valore al limite o passato (ROSSO)
                    textDataora.setTextColor(context.getResources().getColor(R.color.material_red));
                }
            }
            // With tipo 2 and residui 2654 this reads "Residui Km 2,654" where the locale groups
            // with commas; tipo 4 shows only the number.
            if (!unta.equals("")) {
                textDataora.setText(String.format(Locale.getDefault(), "Residui %s %,d", unta, residui));
            } else {
                textDataora.setText(String.format(Locale.getDefault(), "%,d", residui));
            }
        } else {
            // Date mode needs both dates. When either is missing, the else branch hides both count
            // views and only the counter label set above stays.
            if(!item.optString("data_programmata").equals("") && !item.optString("data_preavviso").equals("")) {
                // This overwrites the counter label. data_programmata must hold a space after the
                // date: with none, indexOf returns -1 and substring throws.
                holder.getTextContatore().setText(String.format("Entro il %s", item.optString("data_programmata").substring(0, item.optString("data_programmata").indexOf(" "))));

                // DateFormat.parse reads only the leading day, month and year and ignores a time
                // after them, so every comparison below is between midnights in the default time
                // zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Date dataPreavviso, dataProgrammata, dataCorrente;
                try {
                    dataPreavviso = sdf.parse(item.optString("data_preavviso"));
                    long millisPreavviso = dataPreavviso.getTime();
                    dataProgrammata = sdf.parse(item.optString("data_programmata"));
                    long millisProgrammata = dataProgrammata.getTime();
                    // Formatting today and parsing it back drops the time of day, giving today's
                    // midnight, so a maintenance due today counts as reached.
                    String data = sdf.format(Calendar.getInstance().getTime().getTime());
                    dataCorrente = sdf.parse(data);
                    long millisCorrente = dataCorrente.getTime();
                    long diff = millisProgrammata - millisCorrente;
                    // The span is rounded to whole days, so a daylight-saving hour does not
                    // change it. Example: 259,200,000 ms gives 3. A
                    // maintenance two days overdue gives -2.
                    long giorni = Math.round((double) diff / TimeUnit.DAYS.toMillis(1));
                    holder.getTextConteggio().setVisibility(View.GONE);

                    // The due date is checked before the notice date, so an item past both is red,
                    // not amber.
                    if(millisProgrammata <= millisCorrente) { //Manutenzione scaduta
                        holder.getTextDataora().setTextColor(context.getResources().getColor(R.color.material_red));
                    } else {
                        if(millisPreavviso <= millisCorrente) { //Manutenzione in preavviso
                            holder.getTextDataora().setTextColor(context.getResources().getColor(R.color.material_amber));
                        } else { //Manutenzione regolare
                            holder.getTextDataora().setTextColor(context.getResources().getColor(R.color.blu_1));
                        }
                    }
                    if (!unta.equals("")) {
                        holder.getTextDataora().setText(String.format(Locale.getDefault(), "Residui %s %,d", unta, giorni));
                    } else {
                        holder.getTextDataora().setText(String.format(Locale.getDefault(), "%,d", giorni));
                    }
                } catch (ParseException e) {
                    // On an unparseable date the exception goes to Utils.gestioneEccezioni, and
                    // txt_dataora keeps the colour and text left from its last binding.
                    Utils.gestioneEccezioni(context, e);
                }

            } else {
                holder.getTextConteggio().setVisibility(View.GONE);
                holder.getTextDataora().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is created once, on l_array with type MAN_PROGRAMMATE. Later setItems calls do not rebuild
        // it.
        if (filter == null) {
            filter = new ManutenzioniSmartInterventiCustomFilter(l_array, this, ManutenzioniSmartInterventiCustomFilter.MAN_PROGRAMMATE);
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        // Counts the displayed list, which after setItems may differ from l_array.
        return l_array_cloned.size();
    }


    /**
     * Replaces the displayed list and clears the selection, since old positions may now point at
     * other objects; notifyDataSetChanged then re-binds every row. l_array and any filter already
     * built on it stay as they were.
     */
    public void setItems(ArrayList<JSONObject> l_array_cloned){
        prevSelectedItem = -1;
        selectedItem = -1;
        this.l_array_cloned = l_array_cloned;
        notifyDataSetChanged();
    }


    /**
     * Looks up the row's seven child views once, when the holder is made, so binding does not
     * search the view tree each time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView txt_descrizione;
        private final ImageView iv_icon;
        private final TextView txt_manutentore;
        private final TextView txt_note;
        private final TextView txt_conteggio;
        private final TextView txt_contatore;
        private final TextView txt_dataora;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            txt_descrizione = itemView.findViewById(R.id.txt_descrizione);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            txt_manutentore = itemView.findViewById(R.id.txt_manutentore);
            txt_note = itemView.findViewById((R.id.txt_note));
            txt_conteggio = itemView.findViewById(R.id.txt_conteggio);
            txt_contatore = itemView.findViewById(R.id.txt_contatore);
            txt_dataora = itemView.findViewById(R.id.txt_dataora);
        }

        public TextView getTextDescrizione() {
            return txt_descrizione;
        }
        public ImageView getIvIcon() {
            return iv_icon;
        }
        public TextView getTextManutentore() {
            return txt_manutentore;
        }
        public TextView getTextNote() {
            return txt_note;
        }
        public TextView getTextConteggio() {
            return txt_conteggio;
        }
        public TextView getTextContatore() {
            return txt_contatore;
        }
        public TextView getTextDataora() {
            return txt_dataora;
        }

    }
}

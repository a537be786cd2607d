/*
 * Binds a list of due or overdue maintenance JSON objects to RecyclerView rows. The row layout,
 * type icons and date logic follow the scheduled list, but a counter-based remainder is only ever
 * amber or red. Rows are read from l_array_cloned, the displayed list, while getFilter builds its
 * filter on l_array and setItems swaps the displayed list. A touch release selects a row, opens
 * the host activity's popup for it, and re-binds the old and new rows to move the highlight.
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

public class CustomRecyclerViewAdapterManutenzioniSmartScadenza extends RecyclerView.Adapter<CustomRecyclerViewAdapterManutenzioniSmartScadenza.ViewHolder> implements Filterable {

    /**
     * Adapter position of the highlighted row, -1 when none; prevSelectedItem holds the one to
     * un-highlight on the next tap.
     */
    int selectedItem = -1;
    int prevSelectedItem = -1;
    ManutenzioniSmartInterventiCustomFilter filter;

    /**
     * The constructor's list, used as the filter's source.
     */
    ArrayList<JSONObject> l_array;
    /**
     * The list rows are drawn from; it starts as the same object as l_array, and setItems replaces
     * it.
     */
    ArrayList<JSONObject> l_array_cloned;


    Context context;


    /**
     * The context must be an ActivityManutenzioniSmart, since the touch handler casts it to that
     * type.
     */
    public CustomRecyclerViewAdapterManutenzioniSmartScadenza(Context context, ArrayList<JSONObject> l_array) {
        this.l_array = l_array;
        this.l_array_cloned = l_array;
        this.context = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manutenzioni_scadenza_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // A row is painted highlighted only once the touch handler has stored its position and
        // re-bound it. Selecting the note TextView is what a marquee TextView needs to scroll.
        if (selectedItem == position) {
            holder.itemView.setBackgroundColor(Color.parseColor("#e1f5fe"));
            holder.getTextNote().setSelected(true);
        } else {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        // Set anew on each bind, capturing this bind's position. Returning true consumes every
        // event, so only ACTION_UP does anything, and performClick is called by hand.
        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    selectedItem = position;
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    ActivityManutenzioniSmart activityManutenzioniSmart = ((ActivityManutenzioniSmart) context);
                    // Opens the popup at the touch point with this row's JSON object; this list
                    // passes 2 as the last argument.
                    activityManutenzioniSmart.createPopupWindow(view, x, y, l_array_cloned.get(position), 2);


                    // Re-binding both rows moves the highlight; a previous row of -1 means nothing
                    // to clear.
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
        // tipo picks unit and icon: 0 and 3 days, 1 hours, 2 km, 4 no unit. Any other value leaves
        // unta empty and sets no icon.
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

        // A missing key gives an empty string through optString, which shows "Nessuna nota".
        if(!item.optString("note").equals("")) {
            holder.getTextNote().setText(item.optString("note").trim());
        } else {
            holder.getTextNote().setText("Nessuna nota");
        }

        // Empty or "0" leaves the label blank. Otherwise the value must be an integer string for
        // Integer.valueOf. For example, 15000 with tipo 2 shows "A Km 15,000" in a comma-grouping
        // locale.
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

        // Reset because a recycled holder may have had txt_dataora hidden by an earlier bind.
        holder.getTextDataora().setVisibility(View.VISIBLE);
        // Counter mode needs attuali and contatore_preavviso both present. attuali is rounded, and
        // a missing contatore counts as 0 through optInt.
        if (!item.optString("attuali").equals("") && !item.optString("contatore_preavviso").equals("")) {
            int int_attuali = (int) Math.round(item.optDouble("attuali"));
            int contatore = item.optInt("contatore");
            int residui = contatore - int_attuali;
            TextView textDataora = holder.getTextDataora();
            // The date line is hidden for id_man_detail 0 or when both dates are empty. Otherwise
            // it shows the part before the first space, preferring data_preavviso.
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

            // This list has no blue state, and contatore_preavviso sets no threshold here.
            // Example: contatore 15000 with attuali 15200 gives residui -200, shown red as
            // "Residui Km -200" for tipo 2.
            if (residui > 0) {
                textDataora.setTextColor(context.getResources().getColor(R.color.material_amber));
            } else {
                textDataora.setTextColor(context.getResources().getColor(R.color.material_red));
            }
            if (!unta.equals("")) {
                textDataora.setText(String.format(Locale.getDefault(), "Residui %s %,d", unta, residui));
            } else {
                textDataora.setText(String.format(Locale.getDefault(), "%,d", residui));
            }
        } else {
            // Date mode needs both dates; if either is missing, the else branch hides both count
            // views.
            if(!item.optString("data_programmata").equals("") && !item.optString("data_preavviso").equals("")) {
                // Overwrites the counter label. data_programmata must contain a space, or indexOf
                // gives -1 and substring throws.
                holder.getTextContatore().setText(String.format("Entro il %s", item.optString("data_programmata").substring(0, item.optString("data_programmata").indexOf(" ")))        );

                // Only the leading date is parsed and any following time is ignored, so
                // comparisons are between midnights in the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                Date dataPreavviso, dataProgrammata, dataCorrente;
                try {
                    dataPreavviso = sdf.parse(item.optString("data_preavviso"));
                    long millisPreavviso = dataPreavviso.getTime();
                    dataProgrammata = sdf.parse(item.optString("data_programmata"));
                    long millisProgrammata = dataProgrammata.getTime();
                    // Round-tripping today through the pattern drops the time of day, so an item
                    // due today counts as reached.
                    String data = sdf.format(Calendar.getInstance().getTime().getTime());
                    dataCorrente = sdf.parse(data);
                    long millisCorrente = dataCorrente.getTime();
                    long diff = millisProgrammata - millisCorrente;
                    // The span is rounded to whole days, so a daylight-saving hour does not
                    // change it. Example: 172,800,000 ms gives 2, and overdue items give negative
                    // days.
                    long giorni = Math.round((double) diff / TimeUnit.DAYS.toMillis(1));
                    holder.getTextConteggio().setVisibility(View.GONE);

                    // The due date is tested first, so an item past both dates is red.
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
                    // On a parse failure the exception is passed on, and txt_dataora keeps its
                    // previous colour and text.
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
        // The filter is built once, on l_array with type MAN_SCADENZA.
        if (filter == null) {
            filter = new ManutenzioniSmartInterventiCustomFilter(l_array, this, ManutenzioniSmartInterventiCustomFilter.MAN_SCADENZA);
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        // Counts the displayed list rather than l_array.
        return l_array_cloned.size();
    }


    /**
     * Swaps the displayed list and clears the selection, because old positions may no longer
     * match; all rows are re-bound. The filter keeps its source.
     */
    public void setItems(ArrayList<JSONObject> l_array_cloned){
        prevSelectedItem = -1;
        selectedItem = -1;
        this.l_array_cloned = l_array_cloned;
        notifyDataSetChanged();
    }


    /**
     * Finds the row's seven child views once per holder, so binding does not repeat the lookups.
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

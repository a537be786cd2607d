/*
 * Lists maintenance entries held as JSON objects in a RecyclerView, one row each with a
 * description, a type icon, the maintainer, notes, a date and meter readings. l_array is the list
 * handed to the filter, while l_array_cloned is the displayed list read by binding, touch handling
 * and getItemCount. Both start as the same list, and setItems swaps only the displayed one.
 * Touching a row marks it as selected and asks the hosting ActivityManutenzioniSmart to open a
 * popup for that entry. It then redraws the previous and new selected rows, so only one row is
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

import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.evotracker_gps.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class CustomRecyclerViewAdapterManutenzioniSmartFatte extends RecyclerView.Adapter<CustomRecyclerViewAdapterManutenzioniSmartFatte.ViewHolder> implements Filterable {
    ArrayList<JSONObject> l_array;
    ArrayList<JSONObject> l_array_cloned;

    /**
     * Adapter positions of the current and last highlighted rows, with -1 meaning none. setItems
     * resets both so that an index from an old list is not highlighted.
     */
    int selectedItem=-1;
    int prevSelectedItem=-1;
    Context context;
    ManutenzioniSmartInterventiCustomFilter filter;

    public CustomRecyclerViewAdapterManutenzioniSmartFatte(Context context, ArrayList<JSONObject> l_array) {
        this.l_array=l_array;
        // No copy is made: both fields refer to the caller's list until setItems replaces
        // l_array_cloned.
        this.l_array_cloned=l_array;
        this.context=context;
    }

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder)
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView txt_descrizione;
        private final ImageView iv_icon;
        private final TextView txt_manutentore;
        private final TextView txt_note;
        private final TextView txt_dataora;
        private final TextView txt_conteggio;
        private final TextView txt_ore;

        public ViewHolder(View view) {
            super(view);
            txt_descrizione = (TextView) view.findViewById(R.id.txt_descrizione);
            iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
            txt_manutentore = (TextView) view.findViewById(R.id.txt_manutentore);
            txt_note = (TextView) view.findViewById(R.id.txt_note);
            txt_dataora = (TextView) view.findViewById(R.id.txt_dataora);
            txt_conteggio = (TextView) view.findViewById(R.id.txt_conteggio);
            txt_ore = (TextView) view.findViewById(R.id.txt_ore);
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

        public TextView getTextData() {
            return txt_dataora;
        }

        public TextView getTextConteggio() {
            return txt_conteggio;
        }

        public TextView getTextOre() {
            return txt_ore;
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Create a new view, which defines the UI of the list item
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.manutenzioni_fatte_item, viewGroup, false);

        return new ViewHolder(view);
    }
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // The background is set in both branches because holders are reused. Without the white
        // branch, a recycled row would keep the highlight.
        if (selectedItem == position) {
            viewHolder.itemView.setBackgroundColor(Color.parseColor("#e1f5fe"));
            viewHolder.getTextNote().setSelected(true);
        } else {
            viewHolder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // The listener captures the position at bind time. It returns true, consuming every touch,
        // so the row reacts only on ACTION_UP.
        viewHolder.itemView.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                selectedItem = position;

                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                ((ActivityManutenzioniSmart) context).createPopupWindow(view,x,y,l_array_cloned.get(position),1);

                //clic
                if (prevSelectedItem >= 0) { notifyItemChanged(prevSelectedItem); }
                notifyItemChanged(position);
                prevSelectedItem = position;
                // Since onTouch consumes the event, performClick is called explicitly so that
                // click handling and accessibility still see a click.
                view.performClick();
            }
            return true;
        });

        JSONObject obj = l_array_cloned.get(position);

        // When luogo is present it is appended to the notes as " - luogo"; otherwise nothing is
        // added.
        String str_luogo=obj.optString("luogo").equals("") ? "" : " - "+ obj.optString("luogo");

        String icona_boundesk_desc="";
        viewHolder.getTextDescrizione().setText(obj.optString("manutenzione"));

        // tipo 1 and 2 also set the unit label used before the contatore value. Any tipo outside 0
        // to 4 sets no icon, so the view keeps what it showed before.
        switch (obj.optInt("tipo")) {
            case 0:
                viewHolder.getIvIcon().setImageResource(R.drawable.ic_calendar__1_);
                viewHolder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                break;
            case 1:
                viewHolder.getIvIcon().setImageResource(R.drawable.ic_time);
                viewHolder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                icona_boundesk_desc="Ore";
                break;
            case 2:
                viewHolder.getIvIcon().setImageResource(R.drawable.ic_speed);
                viewHolder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                icona_boundesk_desc="Km";
                break;
            case 3:
                viewHolder.getIvIcon().setImageResource(R.drawable.ic_calendar);
                viewHolder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                break;
            case 4:
                viewHolder.getIvIcon().setImageResource(R.drawable.ic_baseline_refresh_24);
                viewHolder.getIvIcon().setColorFilter(context.getResources().getColor(R.color.material_green));
                break;
        }

        // Shows operatore whenever manutentore_effettivo is empty.
        String str_utente=obj.optString("manutentore_effettivo").equals("") ? obj.optString("operatore") : obj.optString("manutentore_effettivo");

        viewHolder.getTextManutentore().setText(str_utente);

        //Note
        String str_note = obj.optString("desc_intervento").trim();
        // A trailing dash is removed before the place is appended. For example, "Cambio olio -"
        // becomes "Cambio olio". With no notes but a luogo, the text becomes " - luogo".
        if(str_note.endsWith("-")){
            str_note=str_note.substring(0, str_note.length()-1).trim();
        }
        str_note+=str_luogo;
        if(!str_note.equals("")){
            viewHolder.getTextNote().setText(str_note);
        }
        else{
            viewHolder.getTextNote().setText("Nessuna nota");
        }

        //Data (solo giorno se l'ora è 00:00:00)
        String data=obj.optString("fine");
        // fine is read as a date and a time separated by a space. If the time part after the first
        // space is 00:00:00, only the date is kept. Otherwise the text up to the last colon is
        // kept, so "day 14:30:15" shows "day 14:30".
        if(!obj.optString("fine").equals("")) {
            viewHolder.getTextData().setVisibility(View.VISIBLE);
            if (obj.optString("fine").substring(obj.optString("fine").indexOf(" ") + 1).equals("00:00:00")) {
                data = obj.optString("fine").substring(0, obj.optString("fine").indexOf(" "));
            }
            else {
                data = obj.optString("fine").substring(0, obj.optString("fine").lastIndexOf(":"));
            }

            viewHolder.getTextData().setText(data);

        }
        else if(!obj.optString("data_programmata").equals("")){
            viewHolder.getTextData().setVisibility(View.VISIBLE);
            // Applies the same date-only or drop-the-seconds rule to data_programmata, used only
            // when fine is empty.
            String data_prog=obj.optString("data_programmata").substring(obj.optString("data_programmata").indexOf(" ") + 1).equals("00:00:00") ? obj.optString("data_programmata").substring(0, obj.optString("data_programmata").indexOf(" ")) : obj.optString("data_programmata").substring(0, obj.optString("data_programmata").lastIndexOf(":"));
            data=data_prog;
            viewHolder.getTextData().setText(data);
        }
        else{
            // INVISIBLE rather than GONE keeps the date's space in the row.
            viewHolder.getTextData().setVisibility(View.INVISIBLE);
        }

        String conteggio_str="";
        // A km reading takes precedence over contatore, and "0" counts as no reading. %,d groups
        // digits by the default locale, so 12500 shows as "Km 12.500" in Italian or "Km 12,500" in
        // English.
        if(!obj.optString("km_lettura").equals("") && !obj.optString("km_lettura").equals("0")) {
            viewHolder.getTextConteggio().setVisibility(View.VISIBLE);
            conteggio_str=String.format(Locale.getDefault(),"Km %,d", Integer.valueOf(obj.optString("km_lettura")));
            viewHolder.getTextConteggio().setText(conteggio_str);
        }
        else if(!obj.optString("contatore").equals("") && !obj.optString("contatore").equals("0")){
            viewHolder.getTextConteggio().setVisibility(View.VISIBLE);
            String base=String.format(Locale.getDefault(),"%,d", Integer.valueOf(obj.optString("contatore")));
            // The unit comes from tipo: 1 gives "Ore 1.250", 2 gives "Km 1.250", and any other
            // tipo shows the bare number.
            if(!icona_boundesk_desc.equals("")){
                conteggio_str=String.format("%s %s",icona_boundesk_desc, base);
            }
            else {
                 conteggio_str = base;
            }

            viewHolder.getTextConteggio().setText(conteggio_str);
        }
        else{
            viewHolder.getTextConteggio().setVisibility(View.GONE);
        }

        //Ore
        TextView obj_text_ore;
        // Hours use txt_ore only when the counter line is shown. Otherwise they take
        // txt_conteggio's place and txt_ore is hidden.
        if(viewHolder.getTextConteggio().getVisibility()==View.VISIBLE){
            obj_text_ore=viewHolder.getTextOre();
        }
        else{
            obj_text_ore=viewHolder.getTextConteggio();
            viewHolder.getTextOre().setVisibility(View.GONE);
        }

        // The chosen view is shown or hidden here. With neither a counter nor an hours reading,
        // txt_conteggio and txt_ore both end up GONE.
        if(!obj.optString("ore_lettura").equals("") && !obj.optString("ore_lettura").equals("0")) {
            obj_text_ore.setVisibility(View.VISIBLE);
            obj_text_ore.setText(String.format(Locale.getDefault(),"Ore %,d", Integer.valueOf(obj.optString("ore_lettura"))));
        }
        else{
            obj_text_ore.setVisibility(View.GONE);
        }
    }

    @Override
    public Filter getFilter() {
        // The filter is built once and given l_array, the list from the constructor, not the list
        // currently displayed.
        if(filter==null){
            // MAN_FATTE is passed to the shared intervention filter.
            filter=new ManutenzioniSmartInterventiCustomFilter(l_array, this, ManutenzioniSmartInterventiCustomFilter.MAN_FATTE);
        }

        return filter;
    }

    @Override
    public int getItemCount() {
        return l_array_cloned.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(ArrayList<JSONObject> arrayList){
        // The selection is cleared because the old positions no longer refer to the same entries
        // in the new list.
        prevSelectedItem=-1;
        selectedItem=-1;
        this.l_array_cloned = arrayList;
        notifyDataSetChanged();
    }
}

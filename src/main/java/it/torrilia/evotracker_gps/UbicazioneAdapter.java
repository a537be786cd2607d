/*
 * Shows a JSONArray of location objects in a list. getView fills each row with ragione_sociale,
 * the indirizzo or a fallback text, and an optional distance in metres. setItems swaps in a new
 * array and refreshes the list, and getFilter creates an UbicazioniCustomFilter once, giving it
 * the array and this adapter.
 */
package it.torrilia.evotracker_gps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UbicazioneAdapter extends BaseAdapter implements Filterable
{

    Context context;
    private JSONArray ubicazioni;
    UbicazioniCustomFilter filter;

    public UbicazioneAdapter(Context c, JSONArray ubicazioni)
    {
        this.ubicazioni = ubicazioni;
        this.context = c;
    }

    @Override
    public int getCount()
    {
        return ubicazioni.length();
    }

    @Override
    public JSONObject getItem(int position)
    {
        try
        {
            return ubicazioni.getJSONObject(position);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // An out-of-range position or non-object entry yields an empty object, so the row shows a
        // blank name, the fallback address and no distance.
        return new JSONObject();
    }

    @Override
    public long getItemId(int position)
    {
        // The position serves as the id, so ids do not stay stable across setItems().
        return position;
    }

    @SuppressLint({"ViewHolder", "DefaultLocale"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        if (v == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.ubicazione_adapter, parent, false);
        }

        JSONObject ubicazione = getItem(position);

        TextView textRagioneSociale = v.findViewById(R.id.txt_ub_ragione_sociale);
        textRagioneSociale.setText(ubicazione.optString("ragione_sociale"));

        String indirizzo = ubicazione.optString("indirizzo");
        if (indirizzo.equals("")) indirizzo = "Nessun indirizzo";

        TextView textIndirizzo = v.findViewById(R.id.txt_ub_indirizzo);
        textIndirizzo.setText(indirizzo);


        // Distance is a numeric string in metres, and a non-numeric value makes parseDouble throw
        // out of getView. For example, 850 shows 850m, 999.6 rounds to 1000m because the test uses
        // the unrounded value, and 1234 shows 1.2km with the locale's decimal separator.
        String distanza = ubicazione.optString("distanza");
        if (distanza.equals(""))
        {
            View layout = v.findViewById(R.id.ll_ub_distance);
            layout.setVisibility(View.GONE);
        }
        else
        {
            v.findViewById(R.id.ll_ub_distance).setVisibility(View.VISIBLE);
            double distanzaMetri = Double.parseDouble(distanza);

            if (distanzaMetri < 1000)
            {
                TextView textDistance = v.findViewById(R.id.txt_ub_distance);
                textDistance.setText(String.format(Locale.getDefault(),"%dm",Math.round(distanzaMetri)));
            }
            else
            {
                TextView textDistance = v.findViewById(R.id.txt_ub_distance);
                textDistance.setText(String.format(Locale.getDefault(),"%.1fkm",(distanzaMetri / 1000)));
            }

        }

        return v;
    }

    public void setItems(JSONArray currentUbicazioni)
    {
        this.ubicazioni = currentUbicazioni;
        this.notifyDataSetInvalidated();
        this.notifyDataSetChanged();
    }

    public Filter getFilter()
    {
        if (filter == null)
        {
            // Built only on the first call, with the array current at that time; a later
            // setItems() does not pass the new array to an existing filter.
            filter = new UbicazioniCustomFilter(ubicazioni, this);
        }
        return filter;
    }
}

/*
 * Binds a list of JSON objects to the rows of a plain list view. Each row is inflated from the
 * layout id passed to the constructor, and its three text views show the entry's "articolo",
 * "matricola" and "ubicazione" fields.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.torrilia.evotracker_gps.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomAdapterListaArticoli extends ArrayAdapter<JSONObject> {

        Context context;
        ArrayList<JSONObject> l_array;

        int textViewResourceId;

        public CustomAdapterListaArticoli(Context context, int textViewResourceId, ArrayList<JSONObject> l_array) {
            super(context, textViewResourceId, l_array);
            this.context=context;
            this.l_array=l_array;
            this.textViewResourceId=textViewResourceId;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so a new layout is inflated only when no old view is passed in.
            // Any layout given to the constructor must contain txt_1, txt_2 and txt_3, because
            // every row looks them up.
            if (convertView == null) {
                // inflate the layout
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because the list view adds the returned row to the parent
                // itself.
                convertView = inflater.inflate(textViewResourceId, parent, false);

            }

            JSONObject obj=l_array.get(position);

            TextView txt_1=(TextView) convertView.findViewById(R.id.txt_1);
            TextView txt_2=(TextView) convertView.findViewById(R.id.txt_2);
            TextView txt_3=(TextView) convertView.findViewById(R.id.txt_3);

            // optString gives an empty string for an absent key, so a missing field shows blank
            // text instead of throwing.
            txt_1.setText(obj.optString("articolo"));
            txt_2.setText(obj.optString("matricola"));
            txt_3.setText(obj.optString("ubicazione"));

            return convertView;
        }

    }

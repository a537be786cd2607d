/*
 * Shows the ragione_sociale and articolo texts of one item, read from a JSON string passed in the
 * fragment arguments under "articolo", plus km and ore rows that appear only when their value is
 * non-zero. Everything happens in onViewCreated after the layout is inflated. Any failure, such as
 * unparsable JSON, is printed and stops the filling, so the views not yet reached keep what the
 * layout defines.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart.proprieta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import it.torrilia.evotracker_gps.R;

import java.util.Locale;

import org.json.JSONObject;

public class FragmentProprieta1 extends Fragment {

    public FragmentProprieta1() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manutenzioni_proprieta_1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            Bundle args = this.getArguments();

            // Without arguments nothing is filled in.
            if (args == null) {
                return;
            }

            JSONObject articoloJsonObj = new JSONObject(args.getString("articolo"));

            TextView txtTemp = view.findViewById(R.id.txt_ragione_sociale);
            txtTemp.setText(articoloJsonObj.optString("ragione_sociale"));
            txtTemp = view.findViewById(R.id.txt_articolo);
            txtTemp.setText(articoloJsonObj.optString("articolo"));
            LinearLayout ll = view.findViewById(R.id.ll_km);
            txtTemp = view.findViewById(R.id.txt_km);

            // A missing or non-numeric km value reads as 0 and hides the row.
            if (articoloJsonObj.optDouble("km", 0) == 0) {
                ll.setVisibility(View.GONE);
            } else {
                ll.setVisibility(View.VISIBLE);
                // Rounds to a whole number and adds grouping separators for the device locale,
                // e.g. 12345.6 becomes 12,346 in an English locale.
                txtTemp.setText(String.format(Locale.getDefault(), "%,d", Math.round(articoloJsonObj.optDouble("km"))));
            }

            ll = view.findViewById(R.id.ll_ore);
            txtTemp = view.findViewById(R.id.txt_ore);

            // optInt gives 0 for a missing value, so the ore row is hidden in that case too.
            if (articoloJsonObj.optInt("ore") == 0) {
                ll.setVisibility(View.GONE);
            } else {
                ll.setVisibility(View.VISIBLE);
                txtTemp.setText(String.format(Locale.getDefault(), "%,d", articoloJsonObj.optInt("ore")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Fills up to five title/value rows from the keys and values of a JSON object passed in the
 * fragment arguments under "articolo". For slot n it looks up the views named txt_tit_n, txt_n and
 * ll_n by resource name at run time, writes the key and its value into them, and makes the row
 * visible. Slots left without a key keep the layout's own state. Any failure is printed and stops
 * the filling.
 */
package it.torrilia.evotracker_gps.manutenzioni_smart.proprieta;

import android.content.Context;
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

import java.util.Iterator;

import org.json.JSONObject;

public class FragmentProprietaGeneric extends Fragment {
    /**
     * Number of numbered row slots the loop fills; keys beyond this are not shown.
     */
    private static final int MAX_PROPERTIES = 5;

    public FragmentProprietaGeneric() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manutenzioni_proprieta_generic, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            Bundle args = this.getArguments();

            if (args == null) {
                return;
            }

            JSONObject articoloJsonObj = new JSONObject(args.getString("articolo", ""));

            Iterator<String> articoloIterator = articoloJsonObj.keys();

            TextView txtTemp;

            Context ctx = this.getContext();

            // Thrown so that the catch below ends the method before any slot is filled.
            if (ctx == null) {
                throw new Exception("Context null!");
            }

            // idx advances even when a slot is skipped, so a missing view leaves that slot
            // unfinished and its key is not moved to the next slot; e.g. with keys a and b and no
            // txt_tit_1, b goes into slot 2.
            for (int idx = 1; articoloIterator.hasNext() && (idx <= MAX_PROPERTIES); idx++) {
                String keyProperty = articoloIterator.next();
                txtTemp = view.findViewById(
                        getResources().getIdentifier("txt_tit_" + idx, "id", ctx.getPackageName())
                );

                if (txtTemp == null) {
                    continue;
                }

                txtTemp.setText(keyProperty);
                txtTemp.setOnClickListener((v) -> v.requestFocus());
                txtTemp = view.findViewById(
                        getResources().getIdentifier("txt_" + idx, "id", ctx.getPackageName())
                );

                if (txtTemp == null) {
                    continue;
                }

                txtTemp.setText(articoloJsonObj.getString(keyProperty));
                txtTemp.setOnClickListener((v) -> v.requestFocus());
                LinearLayout ll = view.findViewById(
                        getResources().getIdentifier("ll_" + idx, "id", ctx.getPackageName())
                );

                if (ll == null) {
                    continue;
                }

                ll.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

/*
 * Turns a list of device JSON objects into list rows, each showing the device's desc_dispositivo
 * name plus a type label and icon. The type comes from
 * GestioneRifornimentiDaCisterna.recuperaTipoDispositivo, and a row view passed in by the list is
 * reused instead of being inflated again.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONObject;

public class RifornimentoDispositiviAdapter extends ArrayAdapter<JSONObject>
{
    Context context;

    public RifornimentoDispositiviAdapter(Context context, ArrayList<JSONObject> user)
    {
        // The row layout is also handed to ArrayAdapter; the context is kept for inflating rows
        // and for string and drawable lookups.
        super(context, R.layout.adapter_dispositivi_rifornimento, user);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container)
    {
        try
        {
            // Get the data item for this position
            JSONObject dispositivo = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null)
            {
                // With attachToRoot false, the parent supplies layout params but the list attaches
                // the row itself.
                convertView = LayoutInflater.from(context).inflate(R.layout.adapter_dispositivi_rifornimento, container, false);
            }
            // Lookup view for data population
            TextView tv_nome_dispositivo = (TextView) convertView.findViewById(R.id.tv_nome_dispositivo);
            TextView tv_tipo_dispositivo = (TextView) convertView.findViewById(R.id.tv_tipo_dispositivo);
            ImageView iv_dispositivo = (ImageView) convertView.findViewById(R.id.iv_dispositivo);
            // Populate the data into the template view using the data object
            tv_nome_dispositivo.setText(dispositivo.optString("desc_dispositivo"));
            switch(GestioneRifornimentiDaCisterna.recuperaTipoDispositivo(dispositivo))
            {
                // A device whose type is not defined is shown as a vehicle.
                case VEICOLO:
                case NON_DEFINITO:
                    tv_tipo_dispositivo.setText(context.getString(R.string.rif_cisterna_veicolo_main));
                    iv_dispositivo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_car));
                    break;
                case CISTERNA:
                    tv_tipo_dispositivo.setText(context.getString(R.string.rif_cisterna_cisterna));
                    iv_dispositivo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_oil_barrel));
                    break;
                case CISTERNA_RIFORNIMENTO:
                    tv_tipo_dispositivo.setText(context.getString(R.string.rif_cisterna_rifornimento));
                    iv_dispositivo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_gas));
                    break;
            }
        }
        catch(Exception ex)
        {
            // The error is reported and convertView is returned as it stands, possibly only partly
            // filled.
            Utils.gestioneEccezioni(context, ex);
        }
        // Return the completed view to render on screen
        return convertView;
    }
}

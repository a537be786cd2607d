/*
 * Renders each scanned BLE device as a list row showing its label, MAC address and signal strength
 * in dBm. The label comes from ricercaDescrizioneDispositivoBle, which looks the scanned name up
 * in the dispositivi JSON array and uses the matching desc_dispositivo, otherwise keeping the
 * scanned name. When a cistern is selected, the row whose name matches that cistern's
 * ble_dispositivo is tinted green and the other rows are set transparent.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DispositiviBleAdapter extends ArrayAdapter<GestioneRifornimentiDaCisterna.BleDevice> {
    Context context;
    JSONObject cisternaSelezionata;
    JSONArray dispositivi;
    public DispositiviBleAdapter(Context context, ArrayList<GestioneRifornimentiDaCisterna.BleDevice> objects, JSONObject p_cisternaSelezionata, JSONArray p_dispositivi) {
        super(context, 0, objects);
        this.context = context;
        this.cisternaSelezionata= p_cisternaSelezionata;
        this.dispositivi= p_dispositivi;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Ottieni l'istanza BleDevice corrente
            GestioneRifornimentiDaCisterna.BleDevice device = getItem(position);

            // Se convertView è null, inflate un nuovo layout da utilizzare
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.adapter_dispositivi_ble, parent, false);
            }

            // carico stai dispositivi abilitati per abilitare alla selezione nella listview
            if (this.cisternaSelezionata!=null && this.cisternaSelezionata.has("desc_dispositivo")) {
                LinearLayout ll_dispositivo= convertView.findViewById(R.id.ll_dispositivo);

                if(this.cisternaSelezionata.getString("ble_dispositivo").equalsIgnoreCase(device.getName())){
                    // abilito il devices
                    ll_dispositivo.setBackgroundColor(ContextCompat.getColor(this.context,R.color.verde_chiaro_alpha));
                } else {
                    // disattivo il devices
                    ll_dispositivo.setBackgroundColor(ContextCompat.getColor(this.context,R.color.transparent));
                }
            }


            // Popolare il layout con i dati del dispositivo
            TextView nameTextView = convertView.findViewById(R.id.tv_nome_dispositivo);
            TextView macTextView = convertView.findViewById(R.id.tv_mac_dispositivo);
            TextView rssiTextView = convertView.findViewById(R.id.tv_rssi);

            nameTextView.setText(ricercaDescrizioneDispositivoBle(device));
            macTextView.setText(device.getMac());
            // Formatted with the default locale, e.g. an RSSI of -67 gives "-67 dBm".
            rssiTextView.setText(String.format(Locale.getDefault(), "%d dBm", device.getRssi()));
        } catch (Exception e){
            // Errors are reported through Utils.gestioneEccezioni and the row is still returned,
            // possibly only partly filled.
            Utils.gestioneEccezioni(this.context, e);
        }
        return convertView;
    }

    /**
     * imposto la descrizione inserita dall'utente per il dispositivo
     */
    private String ricercaDescrizioneDispositivoBle(GestioneRifornimentiDaCisterna.BleDevice device){
        String Nome_Dispositivo= device.getName();
        try {
            // Linear scan where the first entry whose ble_dispositivo equals the name, ignoring
            // case, wins; optString gives an empty string for a missing key, so a matching entry
            // without desc_dispositivo yields an empty label.
            for (int i = 0; i < dispositivi.length(); i++) {
                JSONObject Dispositivo = dispositivi.getJSONObject(i);
                if (Dispositivo.optString("ble_dispositivo").equalsIgnoreCase(Nome_Dispositivo)) {
                    Nome_Dispositivo= Dispositivo.optString("desc_dispositivo");
                    break;
                }
            }
        } catch (Exception ex){
            Utils.gestioneEccezioni(this.context,ex);
        }

        // With no match, or an empty array, the scanned device name is returned unchanged.
        return Nome_Dispositivo;
    }
}

/*
 * Shows device and connection details taken from the default shared preferences and from Utils:
 * device id and description, app version, protocol, and the configured TCP, photo and web servers.
 */
package it.torrilia.evotracker_gps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AT_Info extends AppCompatActivity {

	public String id_dispositivo;
	public String desc_dispositivo;
	public String vers_software;
	public String vers_num_software;
	public int tipo_scanner;

	public String Server_TCP;
	/**
	 * Set when the version name ends in "b", which adds a BETA prefix to the version line.
	 */
	public  boolean beta=false;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info);

		SharedPreferences sharedPref;
		sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        vers_software = String.valueOf(Utils.getVersionCode(this));
        vers_num_software = Utils.getVersionName(this);
		id_dispositivo = sharedPref.getString("id_dispositivo", "");
        desc_dispositivo = sharedPref.getString("desc_dispositivo", "");
		// "tipo_scanner" must hold an integer string; when the key is missing or not a number,
		// tipo_scanner keeps its field default.
		try {
			tipo_scanner = Integer.parseInt(sharedPref.getString("tipo_scanner", ""));
		} catch (NumberFormatException e) {
			// keep the field default
		}

        if (vers_num_software.endsWith("b"))
			beta = true;

        TextView txt_id_dispositivo = (TextView) findViewById(R.id.txt_id_dispositivo);
        txt_id_dispositivo.setText(id_dispositivo);

        TextView txt_descrizione = (TextView) findViewById(R.id.txt_descrizione);
        txt_descrizione.setText(desc_dispositivo);

		TextView txt_vers_software = (TextView) findViewById(R.id.txt_vers_software);
		// For a beta build this gives, for example, "BETA 57 [#2.3b]". Otherwise the prefix is
		// empty and the line starts with a space.
		txt_vers_software.setText(String.format("%s %s [#%s]", beta ? "BETA" : "", vers_software, vers_num_software));

		TextView txt_protocollo = (TextView) findViewById(R.id.txt_protocollo);
		txt_protocollo.setText(Utils.getHttpMethod(this));

		TextView txt_server = (TextView) findViewById(R.id.txt_server);
		// Shown as host:port; each part reads "0" when its key is missing.
		txt_server.setText(String.format("%s:%s",
				PreferenceManager.getDefaultSharedPreferences(this).getString("Server_TCP", "0"),
				PreferenceManager.getDefaultSharedPreferences(this).getString("Porta_TCP", "0")));

		TextView txt_server_foto = (TextView) findViewById(R.id.txt_server_foto);
		txt_server_foto.setText(Utils.getServerFoto(this));

		TextView txt_server_ws2 = (TextView) findViewById(R.id.txt_server_ws_2);
		// Like the lines below, this falls back to "0" when the key is absent.
		txt_server_ws2.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("Server_Web_2", "0"));

		TextView txt_server_cc = (TextView) findViewById(R.id.txt_server_ws_cc);
		txt_server_cc.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("server_web_cc_2", "0"));
	}

}

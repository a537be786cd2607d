/*
 * Shows read-only details of a Chiamata received as the serializable extra "chiamata". onCreate
 * locks portrait, sets the layout and calls BindingDati, which fills one text view per field and
 * colours the status label by its code. Both methods catch every exception silently, so a failure
 * stops binding at the failing field and leaves later views as the layout defines them. A map
 * button is wired to build a Location from the coordinates but is then hidden.
 */
package it.torrilia.evotracker_gps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.torrilia.type.Chiamata;

public class AT_DettagliChiamata extends Activity {

	private Context context;
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent bIntent) {
			bIntent.getAction();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		try{
			setTheme(Global.THEME);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.dettagli_chiamata);
			context = this;

			// The extra may be absent, giving null. BindingDati then throws at its first field
			// access, and nothing is bound.
			Chiamata chiamata = (Chiamata) getIntent().getSerializableExtra("chiamata");

			BindingDati(chiamata);
		}

		catch (Exception e){
			
			
		}
	}

	private void BindingDati(Chiamata p_chiamata){
		try{
			TextView tv;

			tv =(TextView)findViewById(R.id.txt_dettaglio_chiamata_ragione_sociale);
			tv.setText(p_chiamata.RagioneSociale);

			tv =(TextView)findViewById(R.id.txt_dettaglio_chiamata_coordinate);
			// The alternative coordinates win unless they equal the empty string. A null
			// alternative also passes this check and is used instead of Coordinate.
			tv.setText(!"".equals(p_chiamata.Coordinate_Alternative) ? p_chiamata.Coordinate_Alternative: p_chiamata.Coordinate);

			tv =(TextView)findViewById(R.id.txt_telefono);
			tv.setText(p_chiamata.telefono);

			tv =(TextView)findViewById(R.id.txt_cellulare);
			tv.setText(p_chiamata.cellulare);

			tv =(TextView)findViewById(R.id.txt_id_chiamata);
			// The id is converted to a string because setText with an int is read as a string
			// resource id.
			tv.setText(String.valueOf(p_chiamata.ID_Chiamata));

			tv =(TextView)findViewById(R.id.txt_indirizzo);
			tv.setText(p_chiamata.indirizzo);

			tv =(TextView)findViewById(R.id.txt_indirizzo_alternativo);
			// trim() is applied only to non-null fields. A null field is shown empty, and the
			// binding goes on.
			tv.setText(p_chiamata.Indirizzo_Alternativo == null ? "" : p_chiamata.Indirizzo_Alternativo.trim());

			tv =(TextView)findViewById(R.id.txt_note);
			tv.setText(p_chiamata.Note_Aggiuntive == null ? "" : p_chiamata.Note_Aggiuntive.trim());

			tv =(TextView)findViewById(R.id.txt_mail);
			tv.setText(p_chiamata.eMail);

			tv =(TextView)findViewById(R.id.txt_referente);
			tv.setText(p_chiamata.persona_riferimento);

			tv =(TextView)findViewById(R.id.txt_priorita_desc);
			tv.setText(p_chiamata.priorita_desc);

			tv =(TextView)findViewById(R.id.txt_destinatari_mail);
			tv.setText(p_chiamata.Destinatari_mail);

			tv =(TextView)findViewById(R.id.txt_descrizione_richiesta);
			tv.setText(p_chiamata.Note == null ? "" : p_chiamata.Note.trim());

			tv =(TextView)findViewById(R.id.txt_odl);
			tv.setText(p_chiamata.Ordine_Cliente);

			tv =(TextView)findViewById(R.id.txt_richiedente);
			tv.setText(p_chiamata.Richiedente);

			tv =(TextView)findViewById(R.id.txt_data_inizio);
			tv.setText(p_chiamata.data_inizio);

			tv =(TextView)findViewById(R.id.txt_data_fine);
			tv.setText(p_chiamata.data_fine);

			tv =(TextView)findViewById(R.id.txt_stato);

			// Codes 0, 1, 2, 3 and 6 map to a label and colour, and code 2 splits on Pausa. Any
			// other code keeps the layout's text and colour.
			switch (p_chiamata.Stato) {
			
			case 0:
				tv.setText("In attesa");
				tv.setTextColor(getResources().getColor(R.color.rosso_scuro));
				break;

			case 1:
				tv.setText("Inoltrata");
				tv.setTextColor(getResources().getColor(R.color.blu_scuro));
				break;

			case 2:
				if (p_chiamata.Pausa) {
					tv.setText("Pausa");
					tv.setTextColor(getResources().getColor(R.color.arancione));	
				} else {
					tv.setText("In esecuzione");
					tv.setTextColor(getResources().getColor(R.color.giallo));
				}
				break;
			case 3:
				tv.setText("Terminata");
				tv.setTextColor(getResources().getColor(R.color.verde_scuro));
				break;

			case 6:
				tv.setText("Presa in carico");
				tv.setTextColor(getResources().getColor(R.color.viola_scuro));
				break;

			default:
				break;
			}

			Button btnMappa; 
			btnMappa = (Button)findViewById(R.id.btn_mappa);

			btnMappa.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Location loc = new Location("EVO");

					// Coordinates are expected as "lat,lon". For example "45.07, 7.68" splits into
					// 45.07 and 7.68, since parseDouble trims spaces. A value without a comma
					// throws inside this click handler, outside the try of BindingDati.
					String coor = !"".equals(p_chiamata.Coordinate_Alternative) ? p_chiamata.Coordinate_Alternative: p_chiamata.Coordinate;

					loc.setLatitude(Double.parseDouble( coor.split(",")[0]));
					loc.setLongitude(Double.parseDouble(coor.split(",")[1]));

					startMiniMap(loc, p_chiamata.RagioneSociale);
				}
			});

			// A view set to GONE receives no clicks, so the listener above is not reached while
			// the button stays hidden.
			btnMappa.setVisibility(View.GONE);

		} catch (Exception e) {
			
			
		}
	}

	public void startMiniMap(Location pLocation, String pTitle) {
	
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Sets a 32-bit RGBA format for the window once it is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}
}

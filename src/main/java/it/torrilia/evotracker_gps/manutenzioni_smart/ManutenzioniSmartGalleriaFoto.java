package it.torrilia.evotracker_gps.manutenzioni_smart;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import it.torrilia.evotracker_gps.R;

public class ManutenzioniSmartGalleriaFoto
{
	/**
	 * Opens the photo gallery of the given activity as a full-screen popup.
	 */
	public static void ShowGallery(ActivityManutenzioniSmart activity)
	{
		// Con il puntamento alla activity, creo la window
		createPopupWindow(activity);
	}

	/**
	 * Crea il PopUp della galleria foto
	 */
	private static void createPopupWindow(ActivityManutenzioniSmart activity)
	{
		// Preparo il layout inflater
		LayoutInflater layoutInflater = (LayoutInflater) activity.getApplicationContext().getSystemService(activity.getApplicationContext().LAYOUT_INFLATER_SERVICE);
		// Without an inflater service the gallery is simply not shown, with no error.
		if(layoutInflater == null)
		{
			return;
		}

		// Definisco la vista
		View popupWindowView = layoutInflater.inflate(R.layout.manutenzioni_gallery_window, null);

		// Creo la popup
		final PopupWindow popup_gallery = new PopupWindow(popupWindowView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				true);

		// Tipo di effetto in apertura
		popup_gallery.setAnimationStyle(R.style.ScaleFromPointAnimation);

		// Mostro la finestra
		popup_gallery.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.NO_GRAVITY, 0, 0);

		// Gestisco il bottone di chiusura
		TextView text_close = popupWindowView.findViewById(R.id.txt_close);
		// The popup is created focusable and full-screen, so this label is the visible way to
		// close it.
		text_close.setOnClickListener(v -> popup_gallery.dismiss());

		// Inizializzo il PAGER
		gestisciPager(activity, popupWindowView);

		// Alla chiusura stacco l'adapter, così le pagine escono dal fragment manager della activity
		popup_gallery.setOnDismissListener(() ->
				((ViewPager2) popupWindowView.findViewById(R.id.vp_foto_pager)).setAdapter(null));
	}

	/**
	 * The pager shows the list returned by getListaFoto at the moment the popup opens.
	 */
	private static void gestisciPager(ActivityManutenzioniSmart activity, View popupWindowView)
	{
		// Definisco viewpager
		ViewPager2 viewPage = popupWindowView.findViewById(R.id.vp_foto_pager);

		// Costruisco l'adapter
		ManutenzioniSmartGalleriaAdapter adapter =
				new ManutenzioniSmartGalleriaAdapter(activity, activity.getListaFoto());

		// Assegno l'adapter al pager
		viewPage.setAdapter(adapter);
	}
}

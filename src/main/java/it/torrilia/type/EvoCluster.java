/*
 * Point item for the Google Maps clustering utility: a LatLng built from the given coordinates
 * plus either an Articolo_Ubicato or an Articolo_Chiamata. The constructor chosen decides which
 * getter returns the object; the other getter returns null. Title and snippet are always null.
 */
package it.torrilia.type;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class EvoCluster implements ClusterItem {
	private LatLng mPosition;
	private Articolo_Ubicato mArticolo;
	private Articolo_Chiamata mArticoloChiamata;




	public EvoCluster(double lat, double lng, Articolo_Ubicato articolo) {
		mPosition = new LatLng(lat, lng);
		mArticolo = articolo;
	}

	public EvoCluster(double lat, double lng, Articolo_Chiamata articolo) {
		mPosition = new LatLng(lat, lng);
		mArticoloChiamata = articolo;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public Articolo_Ubicato getArticolo() {
		return mArticolo;
	}

	public Articolo_Chiamata getArticoloChiamata() { return mArticoloChiamata;	}

	@Override
	public String getSnippet() {
		return null;
	}


	@Override
	public String getTitle() {
		return null;
	}


}

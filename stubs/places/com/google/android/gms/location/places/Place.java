// Stand-in for play-services-places' Place (a Google service not served here), written from the app's calls in GestioneRifornimenti.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** A place chosen by whoever answered the picker intent: its position and address. */
public class Place {

    private final LatLng latLng;
    private final CharSequence address;

    public Place(LatLng latLng, CharSequence address) {
        this.latLng = latLng;
        this.address = address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public CharSequence getAddress() {
        return address;
    }
}

// Stand-in for play-services-places' PlacePicker (a Google service not served here), written from the app's calls in GestioneRifornimenti.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * There is no Google picker here: build() gives a plain ACTION_PICK intent that carries the
 * bounds, and getPlace() reads the place from the result of whatever activity answered it
 * (EXTRA_LAT_LNG and EXTRA_ADDRESS), or null when the result holds none.
 */
public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_BOUNDS = "latlng_bounds";
    public static final String EXTRA_LAT_LNG = "latlng";
    public static final String EXTRA_ADDRESS = "address";

    public static Place getPlace(Context context, Intent intent) {
        LatLng latLng = intent != null ? intent.getParcelableExtra(EXTRA_LAT_LNG) : null;
        return latLng != null ? new Place(latLng, intent.getCharSequenceExtra(EXTRA_ADDRESS)) : null;
    }

    public static class IntentBuilder {

        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Intent build(Activity activity) {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            if (bounds != null) intent.putExtra(EXTRA_BOUNDS, bounds);
            return intent;
        }
    }
}

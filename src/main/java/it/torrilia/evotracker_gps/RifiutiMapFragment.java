/*
 * Shows located waste articles as clustered, custom-drawn pins on a Google map, with an optional
 * orange circle for the last search area, and moves the camera according to three toggle
 * preferences. Data can arrive through updateItems and updateUltimaRicerca before the map exists.
 * It is kept in g_array and the g_ricerca_* fields, then replayed once onMapReady has built the
 * ClusterManager. Map updates from the public methods are posted to one Handler, so they run one
 * after another on the thread that owns its looper. The renderer draws each pin from a label and
 * an optional image that is downloaded on a background thread and cached by article id, after
 * which the items are pushed again to redraw. A tap on a single pin is reported to the host
 * activity through OnFragmentInteractionListener.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import it.torrilia.type.Articolo_Ubicato;
import it.torrilia.type.RifiutiArticoliUbicati;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RifiutiMapFragment extends Fragment {
    /**
     * Keys under which newInstance stores its two strings in the argument Bundle, read back in
     * onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    ClusterManager<EvoCluster> mClusterManager;
    Context context;
    HashMap<Marker, Articolo_Ubicato> MarkerMap = new HashMap<Marker, Articolo_Ubicato>();
    ToggleButton toggle_utente;
    ToggleButton toggle_orientamento;
    ToggleButton toggle_articoli;
    GoogleMap map;
    /**
     * Centre of the last drawn search circle, rebuilt from g_ricerca_latitudine and
     * g_ricerca_longitudine each time areaRicercaToMap runs.
     */
    LatLng coordinate_utente_ricerca;
    /**
     * Last search area: radius in metres for the circle, plus its centre; a latitude or longitude
     * of exactly 0, the initial value, counts as no search yet, so no circle is drawn.
     */
    int g_ricerca_raggio = 0;
    double g_ricerca_latitudine = 0;
    double g_ricerca_longitudine = 0;
    /**
     * Created on the first draw and reused afterwards; it is hidden, not removed, when the radius
     * preference is off.
     */
    Circle g_ricerca_circle;
    /**
     * Latest non-null list given to putItemToMap; kept so onMapReady, centraMappa and a finished
     * image download can rebuild pins from it.
     */
    List<RifiutiArticoliUbicati> g_array;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    public RifiutiMapFragment() {
        // Required empty public constructor
    }

    /**
     * Packs both strings into the argument Bundle, which the framework keeps across fragment
     * recreation, instead of passing them through a constructor.
     */
    public static RifiutiMapFragment newInstance(String param1, String param2) {
        RifiutiMapFragment fragment = new RifiutiMapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the bare constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_rifiuti_map, container, false);
        context = v.getContext();
        toggle_utente = (ToggleButton)v.findViewById(R.id.toggle_utente);
        // Each toggle gets its saved state before its listener is set, so restoring the state
        // neither writes the preference back nor moves the camera.
        toggle_utente.setChecked(Utils.getBooleanPreference(context, "rifiuti_map_center_utente"));
        toggle_utente.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                      @Override
                                                      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                          // Centring on the user and fitting all articles
                                                          // exclude each other. If toggle_articoli was on,
                                                          // unchecking it fires its own listener, which saves
                                                          // false and calls centraMappa. As a result,
                                                          // centraMappa does nothing here, and the camera
                                                          // follows the user only from the next location
                                                          // update.
                                                          if(isChecked)
                                                          {
                                                              toggle_articoli.setChecked(false);
                                                          }
                                                          Utils.putBooleanPreference(context, "rifiuti_map_center_utente", isChecked);
                                                          centraMappa();
                                                      }
                                                 });
        toggle_orientamento = (ToggleButton)v.findViewById(R.id.toggle_orientamento);
        // Only read inside onMyLocationChange, so a change takes effect at the next location fix.
        toggle_orientamento.setChecked(Utils.getBooleanPreference(context, "rifiuti_map_center_rotazione"));
        toggle_orientamento.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                         @Override
                                                         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                             Utils.putBooleanPreference(context, "rifiuti_map_center_rotazione", isChecked);
                                                         }
                                                     });
        toggle_articoli = (ToggleButton)v.findViewById(R.id.toggle_articoli);
        toggle_articoli.setChecked(Utils.getBooleanPreference(context, "rifiuti_map_center_cassonetti"));
        toggle_articoli.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                        @Override
                                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                            // Turning this on first clears toggle_utente through
                                                            // that toggle's listener, whose centraMappa call
                                                            // still sees this preference as off. Then true is
                                                            // saved, so the centraMappa call below fits the
                                                            // camera to every article with non-zero coordinates.
                                                            if(isChecked)
                                                            {
                                                                toggle_utente.setChecked(false);
                                                            }
                                                            Utils.putBooleanPreference(context, "rifiuti_map_center_cassonetti", isChecked);
                                                            centraMappa();
                                                        }
                                                   });
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives asynchronously. map and mClusterManager stay null until onMapReady has
        // run; until then the methods below keep the data and leave the map alone.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.setMyLocationEnabled(true);
                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setZoomControlsEnabled(true);
                uiSettings.setCompassEnabled(true);
                uiSettings.setMapToolbarEnabled(true);
                // Both preferences are re-read on every fix, so the toggles act at once without
                // re-registering this listener.
                map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener()
                {
                    @Override
                    public void onMyLocationChange(Location location)
                    {
                        if(!Utils.getBooleanPreference(context, "rifiuti_map_center_utente"))
                        {
                            return;
                        }
                        // Defaults give a flat, north-up view. With rotation on, the camera tilts
                        // 30 degrees and, when the fix has a bearing, turns to it; for example,
                        // bearing 90 puts east at the top.
                        float bearing = 0;
                        float angle = 0;
                        if(Utils.getBooleanPreference(context, "rifiuti_map_center_rotazione"))
                        {
                            angle = 30;
                            if (location.hasBearing()) {
                                bearing = location.getBearing();
                            }
                        }
                        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                        CameraPosition camPos = new CameraPosition(
                                latLng,
                                19,         // zoom
                                angle,                // tilt
                                bearing        // bearing
                        );
                        // The animation lasts 200 ms; a null callback means its completion or
                        // cancellation is not observed.
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(camPos), 200, null);
                    }
                });
                // The renderer needs the manager, so the manager is created first and the renderer
                // attached to it afterwards.
                mClusterManager = new ClusterManager<EvoCluster>(context, map);
                mClusterManager.setRenderer(new ClusterRenderer(context, map, mClusterManager));
                mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<EvoCluster>()
                {
                    @Override
                    public boolean onClusterClick(final Cluster<EvoCluster> cluster)
                    {
                        // Fits the camera to the items inside the tapped cluster; returning false
                        // does not mark the tap as consumed.
                        final ArrayList<LatLng> array_bounds = new ArrayList<LatLng>();
                        for(EvoCluster evo:cluster.getItems())
                        {
                            array_bounds.add(evo.getPosition());
                        }
                        centraMappaArray(array_bounds);
                        return false;
                    }
                });
                mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<EvoCluster>()
                {
                    @Override
                    public boolean onClusterItemClick(EvoCluster item)
                    {
                        // Hands the article behind the tapped pin to the host activity; mListener
                        // is set in onAttach and cleared in onDetach.
                        mListener.onArticleSelected(item.getArticolo());
                        return false;
                    }
                });

                // With these two registrations the manager reclusters whenever the camera stops,
                // and marker taps reach the two click listeners above.
                map.setOnCameraIdleListener(mClusterManager);
                map.setOnMarkerClickListener(mClusterManager);
                // Replays items and the search circle that arrived before the map was ready;
                // putItemToMap returns at once if g_array is still null.
                putItemToMap(g_array);
                areaRicercaToMap();

            }
        });
        return v;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time, instead of at the
        // first pin tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The area is stored before drawing, so if the map is not ready the values wait for
     * onMapReady; for example, updateUltimaRicerca(300, lat, lng) later gives a 300 m circle.
     */
    public void updateUltimaRicerca(int raggio, double latitude, double longitude)
    {
        g_ricerca_raggio = raggio;
        g_ricerca_latitudine = latitude;
        g_ricerca_longitudine = longitude;
        areaRicercaToMap();
    }

    /**
     * handleMessage is empty and the handler is used only through post. A Handler built with no
     * arguments binds to the looper of the thread constructing the fragment, and posted Runnables
     * run there in the order they were posted.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };


    private void areaRicercaToMap()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With the radius preference off, an existing circle is only hidden, so switching
                // the preference back on shows the same circle again.
                if(!Utils.getBooleanPreference(context, "rifiuti_map_ricerca_raggio_abilita"))
                {
                    if(g_ricerca_circle != null)
                    {
                        g_ricerca_circle.setVisible(false);
                    }
                    return;
                }
                if ((g_ricerca_latitudine == 0) || (g_ricerca_longitudine == 0)) {
                    return;
                }
                coordinate_utente_ricerca = new LatLng(g_ricerca_latitudine, g_ricerca_longitudine);
                // The centre is stored before this check; without a map nothing is drawn, and
                // onMapReady calls this method again later.
                if (map == null) return;
                // The first call creates the circle with a 1 px orange outline; later calls move
                // and resize the same circle.
                if (g_ricerca_circle == null) {
                    CircleOptions circleOptions = new CircleOptions()
                            .center(coordinate_utente_ricerca)
                            .radius(g_ricerca_raggio)
                            .strokeWidth(1f)
                            .strokeColor(getResources().getColor(R.color.arancione));
                    g_ricerca_circle = map.addCircle(circleOptions);
                } else {
                    g_ricerca_circle.setVisible(true);
                    g_ricerca_circle.setCenter(coordinate_utente_ricerca);
                    g_ricerca_circle.setRadius(g_ricerca_raggio);
                }
                // Refits the camera to the articles if that toggle is on; the circle itself is not
                // part of the bounds.
                centraMappa();
            }
        });
    }

    public void updateItems(List<RifiutiArticoliUbicati> array)
    {
        putItemToMap(array);
    }

    /**
     * A null list is dropped before posting, so g_array keeps the previous list.
     */
    private void putItemToMap(final List<RifiutiArticoliUbicati> array)
    {
        if(array == null)
        {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // g_array is set even while mClusterManager is null, so onMapReady can rebuild the
                // pins from it.
                g_array = array;
                if (mClusterManager == null) return;
                // Emptying the manager first makes each call replace the pins rather than add to
                // them; articles with a latitude or longitude of exactly 0 get no pin.
                mClusterManager.clearItems();
                for (RifiutiArticoliUbicati articolo : array) {
                    if ((articolo.latitudine != 0) && (articolo.longitudine != 0)) {
                        final EvoCluster item = new EvoCluster(articolo.latitudine, articolo.longitudine, articolo);
                        mClusterManager.addItem(item);
                    }
                }
                // Recomputes the clusters for the new items so ClusterRenderer draws them.
                mClusterManager.cluster();

                centraMappa();

            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * Called with the article of a tapped single pin; a tap on a cluster only moves the
         * camera.
         */
        void onArticleSelected(RifiutiArticoliUbicati item);
    }

    /**
     * This fits the camera to every item in g_array that has a pin, but only while the articoli toggle preference
     * is on. Before the first updateItems it does nothing.
     */
    private void centraMappa()
    {
        try
        {
            // Stays null until the first non-null list has been posted through putItemToMap.
            if(g_array == null)
            {
                return;
            }
            ArrayList<LatLng> array_bounds = new ArrayList<LatLng>();
            // With the articoli preference off, the list stays empty and the camera is left where
            // it is.
            if(Utils.getBooleanPreference(context, "rifiuti_map_center_cassonetti"))
            {
                for (RifiutiArticoliUbicati articolo : g_array) {
                    if ((articolo.latitudine != 0) && (articolo.longitudine != 0)) {
                        array_bounds.add(new LatLng(articolo.latitudine, articolo.longitudine));
                    }
                }
            }
            if(array_bounds.size() > 0)
            {
                centraMappaArray(array_bounds);
            }
        }
        catch(Exception ex)
        {
            // Exceptions go to Utils.gestioneEccezioni instead of reaching the toggle listener or
            // Runnable that called this method.
            Utils.gestioneEccezioni(context, ex);
        }
    }

    private void centraMappaArray(final ArrayList<LatLng> array_bounds)
    {
        // Posted so the camera moves only after item and circle updates queued earlier have run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try
                {
                    // LatLngBounds.Builder.build throws IllegalStateException when no point was
                    // included, so an empty list returns first.
                    if(array_bounds.size() == 0)
                    {
                        return;
                    }
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng latLng : array_bounds) {
                        builder.include(latLng);
                    }
                    LatLngBounds bounds = builder.build();
                    // The bounds are padded by 100 px, so pins at the edge of the bounds stay at
                    // least that far inside the map view.
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                    map.animateCamera(cu);
                }
                catch(Exception ex)
                {
                    Utils.gestioneEccezioni(context, ex);
                }
            }
        });
    }

    public void centraMappaArticolo (final RifiutiArticoliUbicati art)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Sets the rifiuti_center preference to false, then zooms to level 20 on the
                // article when the map exists; an article with zero coordinates is still centred
                // here.
                Utils.putBooleanPreference(context, "rifiuti_center", false);

                LatLng coordinate = new LatLng(art.latitudine, art.longitudine);
                if (map != null)
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinate, 20));
            }
        });

    }

    /**
     * Wraps one article as a ClusterItem so the manager can place it and the listeners and
     * renderer can read the article back; the position is fixed at construction.
     */
    static class EvoCluster implements ClusterItem
    {
        private final LatLng mPosition;
        private final RifiutiArticoliUbicati mArticolo;

        public EvoCluster(double lat, double lng, RifiutiArticoliUbicati articolo)
        {
            mPosition = new LatLng(lat, lng);
            mArticolo = articolo;
        }

        @Override
        public LatLng getPosition()
        {
            return mPosition;
        }

        public RifiutiArticoliUbicati getArticolo()
        {
            return mArticolo;
        }

        /**
         * A null title and snippet leave the marker with no info-window text.
         */
        @Override
        public String getTitle()
        {
            return null;
        }

        @Override
        public String getSnippet()
        {
            return null;
        }
    }

    /**
     * Builds each single pin's bitmap from rifiuti_icon_layout and keeps downloaded images in
     * fetched_images across redraws.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<EvoCluster>
    {
        /**
         * Keyed by article id. A failed download is stored as null, so that id counts as fetched
         * and is not requested again.
         */
        private final HashMap<Integer, Drawable> fetched_images = new HashMap<Integer, Drawable>();

        public ClusterRenderer(Context context, GoogleMap map, ClusterManager<EvoCluster> clusterManager)
        {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(final EvoCluster item, MarkerOptions markerOptions)
        {
            IconGenerator iconFactory = new IconGenerator(context);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, rowView is the new LinearLayout wrapping the inflated
            // layout, which gives the layout a parent to be measured in.
            View rowView = inflater.inflate(R.layout.rifiuti_icon_layout, new LinearLayout(context), true);

            TextView pin_label = (TextView) rowView.findViewById(R.id.pin_label);
            pin_label.setText(item.getArticolo().matricola);

            ImageView pin_image = (ImageView) rowView.findViewById(R.id.pin_image);
            // Only links ending exactly in .jpg or .png get an image; the check is case-sensitive,
            // so a link ending in .JPG shows none.
            if ((item.getArticolo().link.endsWith(".jpg")) || (item.getArticolo().link.endsWith(".png")))
            {
                    if (fetched_images.containsKey(item.getArticolo().id))
                    {
                        pin_image.setVisibility(View.VISIBLE);
                        pin_image.setImageDrawable(fetched_images.get(item.getArticolo().id));
                    }
                    else
                    {
                        // The image stays hidden until the download finishes and a later render
                        // finds the id in fetched_images.
                        pin_image.setVisibility(View.GONE);
                        fetchImage(item, pin_image);
                    }
            }
            else
            {
                pin_image.setVisibility(View.GONE);
            }

            // The label colours below are set after setContentView but still show, because
            // makeIcon measures and draws the view only when it is called.
            iconFactory.setContentView(rowView);
            iconFactory.setStyle(2);

            // State 0 gives dark grey text. Otherwise a negative quantita gives white on dark red,
            // and a non-negative one picks the background by state; for example, state 2 with
            // quantita 4 gives white on orange, and a state other than 1, 2 or 3 keeps the
            // layout's colours.
            if(item.getArticolo().stato_manutenzione == 0)
            {
                pin_label.setTextColor(getResources().getColor(R.color.grigio_scuro));
            }
            else if(item.getArticolo().quantita >= 0)
            {
                switch(item.getArticolo().stato_manutenzione) {
                    case 1:
                        pin_label.setTextColor(getResources().getColor(android.R.color.white));
                        pin_label.setBackgroundColor(getResources().getColor(R.color.blu_scuro));
                        break;
                    case 2:
                        pin_label.setTextColor(getResources().getColor(android.R.color.white));
                        pin_label.setBackgroundColor(getResources().getColor(R.color.arancione));
                        break;
                    case 3:
                        pin_label.setTextColor(getResources().getColor(android.R.color.white));
                        pin_label.setBackgroundColor(getResources().getColor(R.color.verde_scuro));
                        break;
                }

            }
            else
            {
                pin_label.setTextColor(getResources().getColor(android.R.color.white));
                pin_label.setBackgroundColor(getResources().getColor(R.color.rosso_scuro));
            }


            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()));
        }

        private void fetchImage(final EvoCluster item, final ImageView pin_image)
        {
            // Each uncached image gets its own thread, because Android does not allow network
            // access on the main thread.
            Thread thread = new Thread("fetchImage") {
                @Override
                public void run() {
                    try {
                        // The address joins the HTTP method, server, client id and the article's
                        // link; afterwards only spaces are escaped, as %20.
                        URL url_immagine = new URL(Utils.getHttpMethod(context) + "://" + Utils.getServerDoc(context) + "/" + Utils.getIdCliente(context) + "/" + item.getArticolo().link);
                        Bitmap bitmap = getBitmapFromURL(url_immagine.toString().replace(" ", "%20"));
                        final Drawable d;
                        // A null bitmap means the request or decoding failed; d then stays null
                        // and is still cached, so this pin is not fetched again.
                        if (bitmap != null) {
                            d = getResizedDrawableBitmap(bitmap, 96, 96);
                        }
                        else
                        {
                            d = null;
                        }
                        final boolean trovata = bitmap != null;
                        // Store the image on the handler thread, then re-render the markers so the fetched image is shown
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fetched_images.put(item.getArticolo().id, d);
                                // Only a found image triggers a redraw. putItemToMap re-posts the
                                // whole g_array, so every pin is rebuilt and this one now hits the
                                // cache.
                                if (trovata) {
                                    putItemToMap(g_array);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Utils.gestioneEccezioni(context, ex);
                    }
                }
            };
            thread.start();
        }

        /**
         * Returns null on any IOException; BitmapFactory.decodeStream also yields null for data it
         * cannot decode. The nested finally blocks close the stream before disconnecting, on
         * success and on error alike.
         */
        public Bitmap getBitmapFromURL(String strURL)
        {
            try
            {
                URL url = new URL(strURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try
                {
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    try
                    {
                        Bitmap myBitmap = BitmapFactory.decodeStream(input);
                        return myBitmap;
                    }
                    finally
                    {
                        input.close();
                    }
                }
                finally
                {
                    connection.disconnect();
                }
            }
            catch (IOException e)
            {
                return null;
            }
        }

        public Drawable getResizedDrawableBitmap(Bitmap image, int newWidth, int newHeight)
        {
            try
            {
                // Worked cases with a 96x96 target: 192x96 gives ratios 0.5 and 1.0, keeps 0.5 and
                // makes 96x48. 96x192 gives 1.0 and 0.5, takes 0.5 and makes 48x96. 50x40 gives
                // 1.92 and 2.4, uses 1 and keeps the size.
                int width = image.getWidth();
                int height = image.getHeight();
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;

                // Only scale down, using the smaller of the two ratios
                if (!(scaleWidth < 1 && scaleWidth <= scaleHeight))
                {
                    if (scaleHeight < 1 && scaleHeight < scaleWidth)
                    {
                        scaleWidth = scaleHeight;
                    }
                    else
                    {
                        scaleWidth = 1;
                    }
                }

                // "RECREATE" THE NEW BITMAP
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(image, Math.round(width * scaleWidth), Math.round(height * scaleWidth), true);

                return new BitmapDrawable(context.getResources(), resizedBitmap);
            }
            catch(Exception ex)
            {
                // The error is reported and null is returned; fetchImage caches that null as the
                // pin's image and still redraws, leaving the image area empty.
                Utils.gestioneEccezioni(context, ex);
                return null;
            }
        }
    }

}

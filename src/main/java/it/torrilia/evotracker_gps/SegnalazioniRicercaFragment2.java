/*
 * Shows the same search results on a Google map as clustered markers, with a circle marking the
 * search area. The host calls updateMappa with results, radius and centre; these are kept in
 * fields and showMappa redraws everything on the handler's thread, but only once onMapReady has
 * set map, and onMapReady calls showMappa itself when results arrived first. Tapping a single
 * marker sends its JSONObject to the host through OnFragmentInteractionListener.
 * centraSegnalazione narrows the map to one report until btn_all restores the full set, and
 * ClusterRenderer colours each marker from the report's colore_shape.
 */
package it.torrilia.evotracker_gps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SegnalazioniRicercaFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SegnalazioniRicercaFragment2 extends Fragment implements OnMapReadyCallback {

    /**
     * Set in onAttach and cleared in onDetach; marker taps call it.
     */
    private OnFragmentInteractionListener mListener;
    private GoogleMap map;

    /**
     * Created in onMapReady, so it is null until the map is ready.
     */
    ClusterManager<EvoCluster> mClusterManager;

    Context context;

    /**
     * Last results from updateMappa, kept so onMapReady can draw them if they arrived before the
     * map.
     */
    JSONArray segnalazioni;

    ImageButton btn_all;

    /**
     * Search radius in metres, the unit CircleOptions.radius takes, with lat and lon as the
     * circle's centre.
     */
    int raggio;
    double lat;
    double lon;

    Circle g_ricerca_circle;

    public SegnalazioniRicercaFragment2() {
        // Required empty public constructor
    }

    public static SegnalazioniRicercaFragment2 newInstance() {
        SegnalazioniRicercaFragment2 fragment = new SegnalazioniRicercaFragment2();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_segnalazioni_ricerca_fragment2, container, false);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then map stays null, which the type button
        // and showMappa check.
        mapFragment.getMapAsync(this);

        ImageButton btn_change_type = (ImageButton) v.findViewById(R.id.btn_type);
        btn_change_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map == null) return;
                // Toggles only between normal and hybrid; any other type, such as one read from
                // the preference, turns into normal on the first tap.
                if(map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                // Saved so onMapReady restores the chosen type the next time the map is built.
                Utils.putIntPreference(context, "segnalazioni_mappa_type", map.getMapType());
            }
        });

        btn_all = (ImageButton) v.findViewById(R.id.btn_all);
        btn_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back from the single-report view of centraSegnalazione to the full result
                // set.
                showMappa();
            }
        });

        return v;
    }

    public void onButtonPressed(Uri uri) {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Needs location permission to be granted, otherwise the Maps SDK throws
        // SecurityException.
        this.map.setMyLocationEnabled(true);
        this.map.getUiSettings().setMapToolbarEnabled(true);
        this.map.setMapType(Utils.getIntPreference(context, "segnalazioni_mappa_type"));
        // Owns the markers: items are added to it, not to the map, and it decides whether they
        // show singly or grouped.
        mClusterManager = new ClusterManager<EvoCluster>(context, map);
        mClusterManager.setRenderer(new ClusterRenderer(context, this.map, mClusterManager));
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<EvoCluster>() {
            @Override
            public boolean onClusterClick(final Cluster<EvoCluster> cluster) {
                final ArrayList<LatLng> latLngs = new ArrayList<>();
                for (EvoCluster evoCluster : cluster.getItems()) {
                    latLngs.add(evoCluster.getPosition());
                }
                // Returning false leaves the click unconsumed, so the map's default marker
                // handling still runs.
                return false;
            }
        });
        mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<EvoCluster>() {
            @Override
            public boolean onClusterItemClick(final EvoCluster item) {
                // SOURCE_MAPPA tells the host that the click came from the map rather than the
                // list.
                mListener.gestioneAzioni(item.getItem(), SegnalazioniRicercaActivity.SOURCE_MAPPA);
                return false;
            }
        });

        // Without these two lines clusters would not regroup when the camera stops and marker taps
        // would never reach the click listeners above.
        this.map.setOnCameraIdleListener(mClusterManager);
        this.map.setOnMarkerClickListener(mClusterManager);
        // Draws results that updateMappa delivered before the map was ready.
        if (segnalazioni != null) showMappa();

    }

    HashMap<Marker, JSONObject> MarkerMap = new HashMap<Marker, JSONObject>();


    /**
     * Created with the fragment, so Runnables posted here run on that thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Stores everything before drawing, so a later onMapReady or btn_all tap can redraw the same
     * results and circle.
     */
    public void updateMappa(final JSONArray segnalazioni, final int raggio,
                            double lat, double lon) {
        this.segnalazioni = segnalazioni;
        this.raggio = raggio;
        this.lat = lat;
        this.lon = lon;
        showMappa();
    }

    private void showMappa(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Hidden because the full set is on screen; centraSegnalazione shows it again.
                btn_all.setVisibility(View.GONE);
                // Until onMapReady there is no map to draw on; the results stay in segnalazioni.
                if (map == null) return;

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                boolean incluso = false;

                // map.clear removes markers and the previous circle as well, so both are rebuilt
                // below on every call.
                mClusterManager.clearItems();
                map.clear();

                if(segnalazioni.length()>0) {

                    for(int i=0; i<segnalazioni.length(); i++){
                        try{
                            JSONObject item = segnalazioni.getJSONObject(i);

                            // coordinate is latitude,longitude, e.g. 45.1,9.2 gives 45.1 and 9.2;
                            // these local lat and lon shadow the fields only inside this try
                            // block, so the circle below still uses the search centre.
                            String y_x[] = item.getString("coordinate").split(",");
                            double lat = Double.parseDouble(y_x[0]);
                            double lon = Double.parseDouble(y_x[1]);
                            EvoCluster offsetItem = new EvoCluster(lat, lon, item);
                            mClusterManager.addItem(offsetItem);
                            builder.include(new LatLng(lat, lon));
                            incluso = true;

                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }

                    // LatLngBounds.Builder.build throws when nothing was included, so the camera
                    // moves only if at least one point parsed; 100 is the padding in pixels around
                    // the bounds.
                    if (incluso) {
                        CameraUpdate line = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                        map.animateCamera(line);
                    }
                }

                // Puts the added items on the map as single markers or clusters; until it runs the
                // new items are not drawn.
                mClusterManager.cluster();

                // Drawn whether or not any result parsed, so the search area stays visible with no
                // results.
                CircleOptions circleOptions = new CircleOptions()
                        .center(new LatLng(lat, lon))
                        .radius(raggio)
                        .strokeWidth(2)
                        .strokeColor(getResources().getColor(R.color.arancione));
                g_ricerca_circle = map.addCircle(circleOptions);

            }
        });
    }


    /**
     * Shows one report at zoom level 21; it does not redraw the circle that map.clear removes, and
     * it uses map and mClusterManager without a null check, so onMapReady must have run.
     */
    public void centraSegnalazione(final JSONObject item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try{

                    // Lets the user return to the full result set through showMappa.
                    btn_all.setVisibility(View.VISIBLE);

                    mClusterManager.clearItems();
                    map.clear();

                    String y_x[] = item.getString("coordinate").split(",");
                    double lat = Double.parseDouble(y_x[0]);
                    double lon = Double.parseDouble(y_x[1]);
                    EvoCluster offsetItem = new EvoCluster(lat, lon, item);
                    mClusterManager.addItem(offsetItem);

                    mClusterManager.cluster();

                    CameraUpdate line = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 21);
                    map.animateCamera(line);

                } catch (Exception e){
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }


    public interface OnFragmentInteractionListener {
        public void gestioneAzioni(JSONObject segnalazione, int source);
    }



    /**
     * Ties a map position to its report JSONObject so a tapped marker can hand the report back to
     * the host.
     */
    class EvoCluster implements ClusterItem {
        private LatLng mPosition;
        private JSONObject mItem;

        public EvoCluster(double lat, double lng, JSONObject item) {
            mPosition = new LatLng(lat, lng);
            mItem = item;
        }

        @Override
        public LatLng getPosition() {
            return mPosition;
        }

        public JSONObject getItem() {
            return mItem;
        }

        public int getId() {
            // optInt returns 0 when the report has no id.
            return mItem.optInt("id");
        }

        /**
         * Null title and snippet leave the rendered marker without either.
         */
        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }
    }

    /**
     * Changes only single markers; groups keep the default cluster look.
     */
    private class ClusterRenderer extends DefaultClusterRenderer<EvoCluster> {

        public ClusterRenderer(Context context, GoogleMap map, ClusterManager<EvoCluster> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(EvoCluster item, MarkerOptions markerOptions) {
            try{
                IconGenerator gen = new IconGenerator(context);
                // Each marker gets a bubble icon tinted with the report's colore_shape; if the key
                // is missing or not a colour, the exception is reported and the marker keeps its
                // default icon.
                gen.setColor(Color.parseColor("#" + item.getItem().getString("colore_shape")));
                Bitmap icon = gen.makeIcon();
                BitmapDescriptor iconDescriptor = BitmapDescriptorFactory.fromBitmap(icon);
                markerOptions.icon(iconDescriptor);
            } catch (Exception e){
                Utils.gestioneEccezioni(context, e);
            }
        }
    }
}

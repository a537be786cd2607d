/*
 * Draws the same request records on a Google Map as clustered markers, adds a destination marker
 * taken from preferences and an optional route polyline, then fits the camera around everything
 * drawn. Data arrives through updateRichieste, which stores the array and route and calls
 * updateMap. updateMap does nothing until both the data and the ClusterManager exist, and the
 * manager is created only in onMapReady. onMapReady then calls updateMap itself, so data that
 * arrived before the map was ready still gets drawn. A tap on a single marker goes to the host's
 * gestioneAzioni unless it is the destination, while a tap on a cluster opens a dialog that lists
 * the cluster's members.
 */
package it.torrilia.evotracker_gps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GestioneRifornimentiMapFragment extends Fragment {
    Context context;
    GoogleMap map;

    /**
     * This stays null until onMapReady runs, and updateMap treats null as meaning the map is not
     * ready yet.
     */
    ClusterManager<EvoCluster> mClusterManager;

    HashMap<Marker,JSONObject> MarkerMap = new HashMap<Marker,JSONObject>();

    /**
     * The request array is null until the first updateRichieste call. A null route means no
     * polyline is drawn.
     */
    JSONArray g_richieste;
    JSONObject g_route;

    private OnFragmentInteractionListener mListener;

    /**
     * As in the list fragment, this handler serves only post() and Utils.genericAlert, and its
     * handleMessage does nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Both parameters are ignored and no arguments are stored.
     */
    public static GestioneRifornimentiMapFragment newInstance(String param1, String param2) {
        GestioneRifornimentiMapFragment fragment = new GestioneRifornimentiMapFragment();

        return fragment;
    }

    public GestioneRifornimentiMapFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_gestione_rifornimenti_map, container, false);

        try {
            // The map fragment is found by id in the child fragment manager of the inflated
            // layout. If the lookup or registration throws, the error is reported and the view is
            // returned without a map callback.
            final SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    // This needs location permission already granted, because the Maps SDK throws
                    // SecurityException without it.
                    map.setMyLocationEnabled(true);

                    mClusterManager = new ClusterManager<EvoCluster>(context, map);
                    // The custom renderer draws the per-item icons, because EvoCluster supplies no
                    // title or snippet.
                    mClusterManager.setRenderer(new ClusterRenderer(context, map, mClusterManager));

                    mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<EvoCluster>() {
                        @Override
                        public boolean onClusterClick(Cluster<EvoCluster> cluster) {
                            ArrayList<LatLng> positions = new ArrayList<LatLng>();
                            for(EvoCluster element : cluster.getItems()) {
                                positions.add(element.getPosition());
                            }

                            clusterInfobox(cluster);

                            // Returning false leaves the click unconsumed, so the default
                            // marker-click handling also runs after the dialog has been queued.
                            return false;
                        }
                    });

                    mClusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<EvoCluster>() {
                        @Override
                        public boolean onClusterItemClick(EvoCluster item) {
                            try {
                                // Only the destination item built in updateMap carries a
                                // "destinazione" key. It shows its address in an alert instead of
                                // being sent to the host.
                                if(item.getItem().has("destinazione")) {
                                    Utils.genericAlert(context,handler,"Ultima tappa", item.getItem().getString("indirizzo"));
                                }
                                else {
                                    mListener.gestioneAzioni(item.getItem());
                                }
                            } catch (Exception e) {
                                Utils.gestioneEccezioni(context, e);
                            }

                            return false;
                        }
                    });

                    // The cluster manager needs camera-idle events to re-cluster after zooming,
                    // and marker clicks so it can call the two listeners set above.
                    map.setOnCameraIdleListener(mClusterManager);
                    map.setOnMarkerClickListener(mClusterManager);

                    // Draws any requests that arrived before the map was ready.
                    updateMap();
                }
            });
        } catch (Exception e) {
            Utils.gestioneEccezioni(context, e);
        }

        return view;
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

    /**
     * Pairs a map position with the JSON object it was built from, so a click can hand that object
     * back. The null title and snippet mean no default info window text.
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

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String getSnippet() {
            return null;
        }

    }

    private class ClusterRenderer extends DefaultClusterRenderer<EvoCluster> {
        public ClusterRenderer(
                Context context, GoogleMap map, ClusterManager<EvoCluster> clusterManager) {
            super(context, map, clusterManager);
        }

        /**
         * Picks the marker icon by kind. The destination gets orange "U", waiting gets blue "R",
         * in charge gets purple with its ordering number, and completed gets green "C".
         */
        @Override
        protected void onBeforeClusterItemRendered(EvoCluster cluster, MarkerOptions markerOptions) {
            try {
                IconGenerator iconFactory = new IconGenerator(context);
                Bitmap bitmap=null;
                JSONObject element=cluster.getItem();
                if(element.has("destinazione")) {
                    iconFactory.setStyle(IconGenerator.STYLE_ORANGE);
                    bitmap = iconFactory.makeIcon("U");
                }
                else {
                    switch (element.getInt("rifornimento_stato")) {
                        case GestioneRifornimenti.STATO_IN_ATTESA:
                            iconFactory.setStyle(IconGenerator.STYLE_BLUE);
                            bitmap = iconFactory.makeIcon("R");
                            break;
                        case GestioneRifornimenti.STATO_PRESA_IN_CARICO:
                            iconFactory.setStyle(IconGenerator.STYLE_PURPLE);
                            bitmap = iconFactory.makeIcon(String.valueOf(element.getInt("rifornimento_ordinamento")));
                            break;
                        case GestioneRifornimenti.STATO_COMPLETATA:
                            iconFactory.setStyle(IconGenerator.STYLE_GREEN);
                            bitmap = iconFactory.makeIcon("C");
                            break;
                    }
                }

                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            } catch (Exception e) {
                Utils.gestioneEccezioni(context, e);
            }
        }

    }

    /**
     * Each run is a full redraw rather than an incremental update. It removes all cluster items
     * and everything on the map, then adds the requests, the destination and the route again.
     */
    private void updateMap() {
        // Nothing is drawn or cleared until requests have arrived and the map is ready.
        if(g_richieste == null || mClusterManager == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    mClusterManager.clearItems();
                    // Clearing the map also removes the previous polyline, so an earlier route
                    // never stays behind a new one.
                    map.clear();

                    for(int i = 0; i < g_richieste.length(); i++){
                        // The try sits inside the loop, so a request with missing or bad
                        // coordinates is reported and skipped while the other requests are still
                        // drawn.
                        try {
                            JSONObject element = g_richieste.getJSONObject(i);

                            double latitudine=element.getDouble("richiesta_latitudine");
                            double longitudine=element.getDouble("richiesta_longitudine");

                            EvoCluster item=new EvoCluster(latitudine,longitudine,element);
                            mClusterManager.addItem(item);

                            builder.include(new LatLng(latitudine,longitudine));
                        } catch (Exception e) {
                            Utils.gestioneEccezioni(context, e);
                        }
                    }

                    Float destLatitude=Utils.getFloatPreference(context,"rifornimenti_destinazione_latitudine");
                    Float destLongitude=Utils.getFloatPreference(context,"rifornimenti_destinazione_longitudine");
                    // Both stored coordinates must be strictly positive. A zero or negative value
                    // on either axis means no destination marker is added and the destination is
                    // left out of the bounds.
                    if(destLatitude>0 && destLongitude>0) {
                        JSONObject destinazione=new JSONObject();
                        destinazione.put("destinazione",true);
                        destinazione.put("indirizzo",Utils.getStringPreference(context,"rifornimenti_destinazione_indirizzo"));

                        EvoCluster item=new EvoCluster(destLatitude,destLongitude,destinazione);
                        mClusterManager.addItem(item);
                        builder.include(new LatLng(destLatitude,destLongitude));
                    }
                    // Items are added in a batch, and cluster() recomputes the groups once after
                    // all of them are in.
                    mClusterManager.cluster();

                    if(g_route != null) {
                        // Points are separated by ";" and each point is written "lat,lng". For
                        // example, "45.1,9.2;45.2,9.3" gives two points. Any entry without a
                        // comma, such as an empty trailing piece, is skipped.
                        String[] coords = TextUtils.split(g_route.getString("route_polyline"), "\\;");

                        ArrayList<LatLng> path = new ArrayList();

                        for (String coord : coords) {
                            if (coord.contains(",")) {
                                String[] latlong = coord.split("\\,");

                                LatLng element = new LatLng(Double.parseDouble(latlong[0]), Double.parseDouble(latlong[1]));
                                path.add(element);
                                builder.include(element);
                            }
                        }

                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        // The line width in pixels grows with screen density, using integer
                        // division. At 480 dpi, 320/50 is 6, plus 2 gives 8. At 320 dpi the result
                        // is 5. At 160 dpi and 120 dpi it is 2, because -40/50 truncates to 0.
                        int spessore = (dm.densityDpi - 160) / 50 + 2;

                        map.addPolyline(new PolylineOptions().
                                width(spessore).
                                color(getResources().getColor(R.color.viola_scuro)).
                                addAll(path));
                    }

                    // The bounds cover requests, destination and route points, with 100 pixels of
                    // padding. If nothing was included, build() throws IllegalStateException,
                    // which is caught below, so the camera does not move.
                    LatLngBounds bounds = builder.build();
                    CameraUpdate movimento = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                    map.animateCamera(movimento);
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });


    }

    /**
     * The array and route are replaced by reference with no null check. A null array makes
     * updateMap return early, which leaves the previous drawing in place.
     */
    public void updateRichieste(JSONArray richieste, JSONObject route) {
        g_richieste=richieste;
        g_route=route;
        updateMap();
    }

    /**
     * Opens a dialog that lists a cluster's members. Picking a request sends it to the host, and
     * picking the destination shows its address.
     */
    protected void clusterInfobox(final Cluster<EvoCluster> cluster) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // toArray fixes one order for the members. Both the labels and the click
                    // lookup index into arr, so the chosen position always maps back to the same
                    // item.
                    final EvoCluster[] arr = new EvoCluster[cluster.getItems().size()];
                    cluster.getItems().toArray(arr);

                    String[] items=new String[cluster.getItems().size()];
                    for(int m=0;m<cluster.getItems().size();m++) {
                        // Each label is "rifornimento_ordinamento - veicolo". The destination item
                        // is labelled with its address instead.
                        if(arr[m].getItem().has("destinazione")) {
                            items[m]="Ultima tappa - "+arr[m].getItem().optString("indirizzo");
                            continue;
                        }
                        // A request without rifornimento_ordinamento or veicolo throws here. The
                        // outer catch then reports it, and no dialog is shown.
                        items[m]=String.valueOf(arr[m].getItem().getInt("rifornimento_ordinamento"))+" - "+arr[m].getItem().getString("veicolo");
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Richieste");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int item) {
                            dialog.dismiss();

                            if(arr[item].getItem().has("destinazione")) {
                                try {
                                    Utils.genericAlert(context,handler,"Ultima tappa", arr[item].getItem().optString("indirizzo"));
                                } catch (Exception e) {
                                    Utils.gestioneEccezioni(context, e);
                                }
                                return;
                            }
                            mListener.gestioneAzioni(arr[item].getItem());
                        }
                    });
                    // The negative button only dismisses. Setting the dialog as cancelable also
                    // lets the user close it with back or an outside tap.
                    builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(true);
                    builder.create().show();
                } catch (Exception e) {
                    Utils.gestioneEccezioni(context, e);
                }
            }
        });
    }

    /**
     * Only gestioneAzioni is called from this fragment, and it receives the JSON of the request
     * that was tapped or picked.
     */
    public interface OnFragmentInteractionListener {
        void updateRichieste();
        void gestioneAzioni(JSONObject element);
    }
}
